/*
 * Shared helper for account screens that reads the stored user info string, reports login state
 * from the Info singleton and opens the access or user info activity.
 */
package com.dordano.accountsdk;

import android.app.Activity;
import android.content.Intent;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.renravio.launcher.model.bean.Info;
import com.renravio.launcher.util.PrefsManager;
import com.dordano.accountsdk.ui.InformationActivity;

public class AccountAccess {
    private static AccountAccess mInstanse = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static AccountAccess getInstanse() {
        if (mInstanse == null) {
            synchronized (AccountAccess.class) {
                if (mInstanse == null) {
                    mInstanse = new AccountAccess();
                }
            }
        }
        return mInstanse;
    }

    public String getUserInfo() {
        return PrefsManager.getInstance().getString("infomation", "");
    }

    /**
     * Finishes the caller after starting the next screen, so Back does not return to it;
     * gotoUserInfo leaves the caller on the stack.
     */
    public void gotoAccessActivity(Activity activity) {
        Intent intent = new Intent(activity, NcyGoogleUnityActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public void gotoUserInfo(Activity activity) {
        Intent intent = new Intent(activity, InformationActivity.class);
        activity.startActivity(intent);
    }

    public boolean isLogin() {
        return Info.getInstance().hasLogin();
    }
}
