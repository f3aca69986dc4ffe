// Stand-in for the Chromium content shell's ContentViewRenderView (not served by any registry): the
// surface the pages are drawn on.
package org.chromium.content.browser;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class ContentViewRenderView extends FrameLayout {
    private final SurfaceView mSurfaceView;

    public ContentViewRenderView(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}
