/*
 * Keeps the signed-in user's profile in a process-wide singleton and mirrors it in preferences
 * under one key, as a '#'-joined string. setInfo copies a UserInfo in and saves it, initInfo
 * reloads the fields from that string, getUserInfo copies them back out, and clearInfo removes the
 * saved string and blanks the fields. hasLogin treats a positive id as signed in.
 */
package com.renravio.launcher.model.bean;

import com.renravio.launcher.util.PrefsManager;
import com.dordano.accountsdk.aidl.UserInfo;

public class Info {

    public static Info mInstance;
    public long id;
    public String nick;
    public String phone;
    public String avatarAccess;
    public String sex;
    public String qq;
    public String wechat;
    public String sina;
    public String signature;

    public static Info getInstance() {
        if (mInstance == null) {
            synchronized (Info.class) {
                if (mInstance == null) {
                    mInstance = new Info();
                }
            }
        }
        return mInstance;
    }

    public void clearInfo() {
        // Removes the saved record before blanking the fields, so a later initInfo will not
        // restore this user.
        PrefsManager.getInstance().remove("infomation");
        this.id = 0;
        this.nick = "";
        this.phone = "";
        this.sex = "";
        this.avatarAccess = "";
        this.qq = "";
        this.wechat = "";
        this.sina = "";
        this.signature = "";

    }

    public UserInfo getUserInfo() {

        UserInfo userInfo = new UserInfo();
        userInfo.id = this.id;
        userInfo.nick = this.nick;
        userInfo.phone = this.phone;
        userInfo.sex = this.sex;
        userInfo.avatarAccess = this.avatarAccess;
        userInfo.qq = this.qq;
        userInfo.wechat = this.wechat;
        userInfo.sina = this.sina;
        userInfo.signature = this.signature;


        return userInfo;
    }

    public boolean hasLogin() {
        // clearInfo sets id to 0, so a cleared profile counts as signed out.
        if (this.id > 0) {
            return true;
        }
        return false;
    }

    public void initInfo() {
        // Call only after a record was saved: the default empty string leaves infos[0] empty, and
        // Long.parseLong then throws NumberFormatException.
        String info = PrefsManager.getInstance().getString("infomation", "");
        // keep trailing empty fields so later indexes stay valid
        String infos[] = info.split("#", -1);
        this.id = Long.parseLong(infos[0]);
        this.nick = infos[1];
        this.phone = infos[2];
        this.sex = infos[3];
        this.avatarAccess = infos[4];
        // A record holding only the first five fields leaves qq, wechat, sina and signature as
        // they were.
        if (infos.length > 5) {
            this.qq = infos[5];
            this.wechat = infos[6];
            this.sina = infos[7];
            this.signature = infos[8];
        }
    }

    public void setInfo(UserInfo userInfo) {

        this.id = userInfo.id;
        this.nick = userInfo.nick;
        this.phone = userInfo.phone;
        this.sex = userInfo.sex;
        this.avatarAccess = userInfo.avatarAccess;
        this.qq = userInfo.qq;
        this.wechat = userInfo.wechat;
        this.sina = userInfo.sina;
        this.signature = userInfo.signature;
        // Saves nine fields in a fixed order, and a null field is written as the text null.
        // Example: id 42, nick "a" and empty strings elsewhere give "42#a#######", which initInfo
        // splits back into nine entries.
        PrefsManager.getInstance().putString("infomation",
                this.id + "#" +
                        this.nick + "#" +
                        this.phone + "#" +
                        this.sex + "#" +
                        this.avatarAccess + "#" +
                        this.qq + "#" +
                        this.wechat + "#" +
                        this.sina + "#" +
                        this.signature
        );
    }
}
