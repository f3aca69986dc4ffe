// Stand-in for the Chromium content shell's Shell (not served by any registry): one browser tab.
// b(url) makes a typed address loadable.
package org.chromium.content_shell;

import android.content.Context;

import org.chromium.content.browser.ContentViewCore;

public class Shell {
    private final ContentViewCore mContentViewCore;

    public Shell(Context context, String url) {
        mContentViewCore = new ContentViewCore(context, url);
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    public static String b(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        return url.contains("://") || url.startsWith("about:") ? url : "http://" + url;
    }
}
