package com.dordano.accountsdk.authentication;

import com.dordano.accountsdk.aidl.UserInfo;

/**
 * Authorize.authorize calls this at once, on the calling thread.
 */
public interface IAuthorizeResponse {
    /**
     * userInfo is the signed-in user, or null when nobody is signed in.
     */
    void onResponse(UserInfo userInfo);
}
