/*
 * Carries one account profile across process or Intent boundaries as a Parcelable. The Parcel
 * constructor reads the nine fields in exactly the order writeToParcel writes them, and CREATOR is
 * how Android rebuilds one of these, or an array of them, from a Parcel.
 */
package com.dordano.accountsdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account's profile, as the account server sends it. It travels in Intent extras.
 */
public class UserInfo implements Parcelable {
    public long id;
    public String nick;
    public String phone;
    public String sex;
    public String avatarAccess;
    public String qq;
    public String wechat;
    public String sina;
    public String signature;

    public UserInfo() {
    }

    /**
     * Reads must stay in writeToParcel's order: id as a long, then eight strings. Adding or moving
     * a field on one side only would shift every later value.
     */
    protected UserInfo(Parcel in) {
        id = in.readLong();
        nick = in.readString();
        phone = in.readString();
        sex = in.readString();
        avatarAccess = in.readString();
        qq = in.readString();
        wechat = in.readString();
        sina = in.readString();
        signature = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(nick);
        dest.writeString(phone);
        dest.writeString(sex);
        dest.writeString(avatarAccess);
        dest.writeString(qq);
        dest.writeString(wechat);
        dest.writeString(sina);
        dest.writeString(signature);
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
