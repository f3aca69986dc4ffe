/*
 * Application class that keeps a static reference to itself for getAppContext and, at process
 * start, sets up the account API, ShareSDK and Fresco in that order.
 */
package com.dordano;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.util.LogUtils;

import org.chromium.content_shell_apk.ContentShellApplication;

public class StarApp extends ContentShellApplication {
    private static StarApp sInstance;
    public static boolean sEnabled = false;
    /**
     * Works only after onCreate has run, because that is where sInstance gets set.
     */
    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d("StarApp","onCreate");
        sInstance = this;

        NcyAccountApi.init(this,"");
        ShareSDK.initSDK(getApplicationContext());
        Fresco.initialize(getApplicationContext());
    }

}
