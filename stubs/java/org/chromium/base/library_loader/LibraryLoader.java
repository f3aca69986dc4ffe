// Stand-in for the Chromium content shell's LibraryLoader (not served by any registry). There is no
// browser library to load here: a(context) marks it loaded, so that the browser can start.
package org.chromium.base.library_loader;

import android.content.Context;
import android.util.Log;

public class LibraryLoader {
    private static LibraryLoader sInstance;
    private boolean mLoaded;

    /**
     * processType is ignored; Chromium rejects a change of type.
     */
    public static LibraryLoader a(int processType) {
        if (sInstance == null) {
            sInstance = new LibraryLoader();
        }
        return sInstance;
    }

    public static boolean isLoaded() {
        return sInstance != null && sInstance.mLoaded;
    }

    public void a(Context context) throws ProcessInitException {
        if (context == null) {
            throw new ProcessInitException("no context to load the library for");
        }
        Log.i("LibraryLoader", "browser library loaded");
        mLoaded = true;
    }
}
