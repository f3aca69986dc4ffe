// Stand-in for ShareSDK (not served by any registry), a sign-in service that is not rebuilt. A phone
// here has none of the QQ, WeChat or Weibo apps, so sign-in fails, unless signIn() has handed it the
// person who signs in on that platform.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, PlatformDb> sSignedIn = new HashMap<String, PlatformDb>();

    public static void initSDK(Context context) {
        Log.i("ShareSDK", "initSDK");
    }

    public static synchronized void signIn(String platformName, PlatformDb user) {
        if (user == null) {
            sSignedIn.remove(platformName);
        } else {
            sSignedIn.put(platformName, user);
        }
    }

    static synchronized PlatformDb signedIn(String platformName) {
        return sSignedIn.get(platformName);
    }
}
