// Stand-in for the Chromium content shell's ContentApplication (not served by any registry):
// a(context) initialises the browser's command line.
package org.chromium.content.app;

import android.app.Application;
import android.content.Context;

import org.chromium.base.CommandLine;

public class ContentApplication extends Application {
    public static void a(Context context) {
        if (!CommandLine.b()) {
            CommandLine.init(null);
        }
    }
}
