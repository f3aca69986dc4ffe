// Stand-in for ShareSDK (not served by any registry): one sign-in platform. showUser answers on
// another thread, as the platform's app would: onComplete with the user handed to ShareSDK.signIn,
// or onError when there is none (the app is not on this phone).
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    private static final PlatformDb NO_USER = new PlatformDb(null, null, null, null);

    private PlatformActionListener mListener;
    private PlatformDb mDb = NO_USER;

    public Platform(Context context) {
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void SSOSetting(boolean disabled) {
        Log.i("ShareSDK", getName() + " SSOSetting " + disabled);
    }

    /**
     * account is ignored; the answer always concerns the user handed to ShareSDK.signIn.
     */
    public void showUser(String account) {
        Log.i("ShareSDK", getName() + " showUser");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlatformDb user = ShareSDK.signedIn(getName());
                if (mListener == null) {
                    return;
                }
                if (user == null) {
                    mListener.onError(Platform.this, ACTION_USER_INFOR, new Throwable(getName() + " client is not installed"));
                } else {
                    mDb = user;
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("nickname", user.getUserName());
                    mListener.onComplete(Platform.this, ACTION_USER_INFOR, result);
                }
            }
        }).start();
    }

    public void removeAccount() {
        mDb = NO_USER;
    }

    public PlatformDb getDb() {
        return mDb;
    }
}
