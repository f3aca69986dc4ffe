// Stand-in for the Chromium content shell's application (not served by any registry): `a` is the
// application, `b` the bound WorkspotService, d() lets go of it when the browser closes.
package org.chromium.content_shell_apk;

import android.content.Context;
import android.util.Log;

import org.chromium.content.app.ContentApplication;

public class ContentShellApplication extends ContentApplication {
    public static Context a;
    public WorkspotService b;

    @Override
    public void onCreate() {
        super.onCreate();
        a = this;
    }

    public void d() {
        Log.i("ContentShellApplication", "browser closed, workspot service released");
        b = null;
    }
}
