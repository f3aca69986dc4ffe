package com.dordano.accountsdk;

import com.renravio.launcher.network.ApiUrls;

/**
 * Endpoint URLs are built once, when the class loads, from ApiUrls.host. A host changed later does
 * not reach these constants.
 */
public class Address {

    public static final String REGISTER_CODE = "https://" + ApiUrls.host + "/sendRegisterCode";
    public static final String REGISTER = "https://" + ApiUrls.host + "/register";
    public static final String LOGIN = "https://" + ApiUrls.host + "/login";
    public static final String USER_LOGIN = "https://" + ApiUrls.host + "/userLogin";
    public static final String LOGOUT = "https://" + ApiUrls.host + "/logout";
    public static final String RESET_CODE = "https://" + ApiUrls.host + "/sendResetCode";
    public static final String RESET_PASSWORD = "https://" + ApiUrls.host + "/resetPassword";
    public static final String MODIFYINFO = "https://" + ApiUrls.host + "/changeAccountInfo";
}
