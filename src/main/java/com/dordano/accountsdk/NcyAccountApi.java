/*
 * Static entry point for account operations. init stores the application context and the app id.
 * Each operation then checks that context, reads the app id back from the ncy_account preferences
 * and runs a fresh Login, Register or Information worker on a new thread, handing it the caller's
 * AccountCallBack. Before init, or after exit has cleared the context, the operations return
 * without doing anything or calling back. authorize instead calls the Authorize singleton
 * directly, without a new thread.
 */
package com.dordano.accountsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordano.accountsdk.account.Information;
import com.dordano.accountsdk.account.Login;
import com.dordano.accountsdk.account.Register;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.authentication.Authorize;
import com.dordano.accountsdk.authentication.IAuthorizeResponse;

import java.util.Map;

public class NcyAccountApi {
    public static String BROADCAST = "com.dordano.accountsdk.broadcast";
    public static String KEY_LOGIN = "login";
    public static String KEY_LOGOUT = "logout";
    /**
     * Pairs each gender with a fixed string that getValue returns; modify and modifySex pass these
     * constants on to Information.
     */
    public enum Gender {
        MALE("MALE"),
        UNKNOWN(""),
        FEMALE("FEMALE");
        private final String value;

        private Gender(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Chooses the worker that identify uses: REGISTER goes to Register and RESETPASSWORD goes to
     * Login.
     */
    public enum IdentifyCode {
        REGISTER,
        RESETPASSWORD
    }

    /**
     * Result callback for every operation. authorize calls success(UserInfo) when it has a user
     * and failed otherwise, while the other operations pass the callback on to their worker.
     */
    public interface AccountCallBack {
        void success(UserInfo userInfo);

        void success();

        void failed(String s);
    }

    /**
     * Set by init and cleared by exit, and checked first by every operation. It holds the
     * application context, so no Activity is kept alive through this static field.
     */
    public static Context mContext;

    /**
     * Runs on the calling thread; a null user from Authorize becomes failed with a blank message.
     */
    public static void authorize(final AccountCallBack callBack) {
        if (mContext != null) {
            Authorize.getInstance().authorize(mContext, getAppid(mContext), new IAuthorizeResponse() {

                @Override
                public void onResponse(UserInfo userInfo) {
                    if (userInfo == null) {
                        callBack.failed("");
                    } else {
                        callBack.success(userInfo);
                    }
                }
            });
        }
    }

    /**
     * After this, the operations do nothing until init is called again.
     */
    public static void exit() {
        Authorize.getInstance().exit();
        mContext = null;
    }

    /**
     * MODE_MULTI_PROCESS makes the read reload the file when another process has changed it; if
     * nothing was saved, the app id comes back blank.
     */
    private static String getAppid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ncy_account", Context.MODE_MULTI_PROCESS);
        String appid = preferences.getString("account_appid", "");
        return appid;
    }

    /**
     * Sends the verification code for phone through the worker that type selects, on a new thread.
     */
    public static void identify(final String phone, final IdentifyCode type, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    switch (type) {
                        case REGISTER:
                            new Register(getAppid(mContext), mContext).identify(phone, callBack);
                            break;
                        case RESETPASSWORD:
                            new Login(getAppid(mContext), mContext).identify(phone, callBack);
                            break;
                        default:break;
                    }
                }
            }).start();
        }
    }

    /**
     * Saving with apply updates the in-memory preferences at once and writes to disk in the
     * background, so a later getAppid already sees the new id.
     */
    public static void init(Context context, String appId) {
        mContext = context.getApplicationContext();
        saveAppid(context, appId);
    }

    public static void login(final String phone, final String password, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Login(getAppid(mContext), mContext).login(phone, password, callBack);
                }
            }).start();
        }
    }

    /**
     * Unlike the phone and password overload, this one passes a map built by the caller straight
     * to Login.
     */
    public static void login(final Map<String, String> params, final AccountCallBack callBack) {
        Log.d("NcyAccountApi", "login");
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.d("NcyAccountApi", "login run");
                    new Login(getAppid(mContext), mContext).login(params, callBack);
                }
            }).start();
        }
    }

    /**
     * The server logout and then Authorize.logout run in order on the same thread;
     * Authorize.logout runs whatever the first call reported.
     */
    public static void logout(final long id, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Login(getAppid(mContext), mContext).logout(id, callBack);
                    Authorize.getInstance().logout();
                }
            }).start();
        }
    }

    /**
     * Changes avatar and gender together for the given account id; modifyName and modifySex each
     * change only one field.
     */
    public static void modify(final long id, final String avatar, final Gender gender, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Information(getAppid(mContext), mContext).modify(id, avatar, gender, callBack);
                }
            }).start();
        }
    }

    /**
     * Takes a local avatar path and no account id, unlike the other modify calls.
     */
    public static void modifyAvatar(final String avatarPath, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Information(getAppid(mContext), mContext).modifyAvatar(avatarPath, callBack);
                }
            }).start();
        }
    }

    public static void modifyName(final long id, final String nickName, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Information(getAppid(mContext), mContext).modifyName(id, nickName, callBack);
                }
            }).start();
        }
    }

    public static void modifySex(final long id, final Gender sex, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Information(getAppid(mContext), mContext).modifySex(id, sex, callBack);
                }
            }).start();
        }
    }

    public static void register(final String phone, final String identifyCode, final String password, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Register(getAppid(mContext), mContext).register(phone, identifyCode, password, callBack);
                }
            }).start();
        }
    }

    public static void resetPassword(final String phone, final String code, final String password, final AccountCallBack callBack) {
        if (mContext != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new Login(getAppid(mContext), mContext).resetPassword(phone, code, password, callBack);
                }
            }).start();
        }
    }

    /**
     * Writes to the same file and key, ncy_account and account_appid, that getAppid reads.
     */
    private static void saveAppid(Context context, String appid) {
        SharedPreferences preferences = context.getSharedPreferences("ncy_account", Context.MODE_MULTI_PROCESS);
        preferences.edit().putString("account_appid", appid).apply();
    }
}
