// Stand-in for the Chromium content shell's ContentView (not served by any registry): the view that
// shows a page; the touches and hovers it takes go to the page, which logs them.
package org.chromium.content.browser;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ContentView extends FrameLayout {
    protected final ContentViewCore mContentViewCore;

    public ContentView(Context context, ContentViewCore contentViewCore) {
        super(context);
        mContentViewCore = contentViewCore;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("ContentView", "page touch " + event.getActionMasked() + " at " + (int) event.getX() + "," + (int) event.getY());
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        Log.i("ContentView", "page hover " + event.getActionMasked() + " at " + (int) event.getX() + "," + (int) event.getY());
        return true;
    }
}
