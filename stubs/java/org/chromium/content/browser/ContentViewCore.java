// Stand-in for the Chromium content shell's ContentViewCore (not served by any registry): one page
// and its view, made by TouchContentView.createContentView. The listener interfaces are those the
// shell manager takes; i is the one told of a view's first non-empty paint.
package org.chromium.content.browser;

import android.content.Context;
import android.util.Log;
import android.view.ViewStructure;

import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.TouchContentView;

public class ContentViewCore {
    public interface a {}
    public interface b {}
    public interface c {}
    public interface e {}
    public interface f {}
    public interface g {}
    public interface h {}
    public interface i {
        void a(ContentViewCore view);
    }
    public interface l {}
    public interface m {}
    public interface n {}

    private final WebContents mWebContents;
    private final TouchContentView mContainerView;
    private boolean mShown;
    private boolean mPaused;

    public ContentViewCore(Context context, String url) {
        mWebContents = new WebContents(url);
        mContainerView = TouchContentView.createContentView(context, this);
    }

    public WebContents c() {
        return mWebContents;
    }

    public TouchContentView getContainerView() {
        return mContainerView;
    }

    public void k() {
        mShown = true;
        Log.i("ContentViewCore", "shown: " + mWebContents.k());
    }

    public boolean isShown() {
        return mShown;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        Log.i("ContentViewCore", (paused ? "paused: " : "resumed: ") + mWebContents.k());
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void onProvideVirtualStructure(ViewStructure structure) {
        structure.setClassName(getClass().getName());
        // The URL is the text; Chromium fills the structure from the page's accessibility
        // snapshot.
        structure.setText(mWebContents.k());
    }
}
