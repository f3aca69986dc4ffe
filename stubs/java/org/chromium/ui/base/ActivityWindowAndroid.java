// Stand-in for the Chromium content shell's ActivityWindowAndroid (not served by any registry): the
// browser's window. It takes the render surface, the activity results, and saves and restores the
// number of results it has had.
package org.chromium.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class ActivityWindowAndroid {
    private static final String KEY_RESULTS = "window_android.results";
    private final Activity mActivity;
    private SurfaceView mSurfaceView;
    private int mResults;

    public ActivityWindowAndroid(Activity activity, boolean listenToActivityState) {
        mActivity = activity;
    }

    public void a(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        mResults++;
        Log.i("ActivityWindowAndroid", "result " + requestCode + " " + resultCode + " for " + mActivity.getLocalClassName());
        // Never claims a result; Chromium's window handles results of intents it started.
        return false;
    }

    public void a(Bundle outState) {
        outState.putInt(KEY_RESULTS, mResults);
    }

    public void b(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mResults = savedInstanceState.getInt(KEY_RESULTS);
        }
    }
}
