// Stand-in for the Chromium content shell's WebContents (not served by any registry): the page of a
// content view; k() is its URL.
package org.chromium.content_public.browser;

public class WebContents {
    private final String mUrl;

    public WebContents(String url) {
        mUrl = url;
    }

    public String k() {
        return mUrl;
    }
}
