/*
 * Holds the signed-in profile in one process-wide instance. login stores it, logout and exit both
 * clear it, and authorize passes whatever is stored to the response, so the response gets null
 * until login runs.
 */
package com.dordano.accountsdk.authentication;

import android.content.Context;

import com.dordano.accountsdk.aidl.UserInfo;

/**
 * Keeps the user signed in through the account API, and answers who that is.
 */
public class Authorize {
    private static Authorize mInstance;
    private UserInfo mUserInfo;

    public static synchronized Authorize getInstance() {
        if (mInstance == null) {
            mInstance = new Authorize();
        }
        return mInstance;
    }

    public void authorize(Context context, String appid, IAuthorizeResponse response) {
        response.onResponse(mUserInfo);
    }

    public void login(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void logout() {
        mUserInfo = null;
    }

    public void exit() {
        mUserInfo = null;
    }
}
