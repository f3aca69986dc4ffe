// Stand-in for the Chromium content shell's BrowserStartupController (not served by any registry).
// a(callback) starts the browser on the main looper: the shell managers made since the last start
// open their shells, then the callback hears a(alreadyStarted), or a() when the start fails
// (no library loaded, or `failStartup` set, standing for a native start that fails).
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.base.library_loader.ProcessInitException;
import org.chromium.content_shell.ShellManager;

public class BrowserStartupController {
    public interface a {
        void a();

        void a(boolean alreadyStarted);
    }

    public static boolean failStartup = false;
    private static BrowserStartupController sInstance;
    private boolean mStarted;

    public static BrowserStartupController a(Context context, int processType) {
        if (sInstance == null) {
            sInstance = new BrowserStartupController();
        }
        return sInstance;
    }

    public void a(final a callback) throws ProcessInitException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked each call, so a retry may succeed; Chromium hands later callbacks the
                // first start's failure.
                if (failStartup || !LibraryLoader.isLoaded()) {
                    Log.e("BrowserStartup", "browser start failed");
                    callback.a();
                    return;
                }
                boolean alreadyStarted = mStarted;
                mStarted = true;
                Log.i("BrowserStartup", "browser started");
                ShellManager.onBrowserStarted();
                callback.a(alreadyStarted);
            }
        });
    }
}
