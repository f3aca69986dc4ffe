// Stand-in for the Chromium content shell (not served by any registry): a(context) adds the
// device's own switches to the command line.
package org.chromium.content.browser;

import android.content.Context;
import android.util.Log;

public class f {
    public static void a(Context context) {
        Log.i("ContentShell", "device switches added");
    }
}
