// Stand-in for the Chromium content shell's ShellManager (not served by any registry): it holds the
// shells (tabs) and the listeners. When the browser has started it opens a shell on its startup
// URL and, once that page has painted, tells the empty-paint listener; a(view) is that view's
// index, b() and c() resume and pause the pages.
package org.chromium.content_shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.ui.base.ActivityWindowAndroid;

import java.util.ArrayList;
import java.util.List;

public class ShellManager extends FrameLayout {
    public interface a {}

    private static final List<ShellManager> sWaiting = new ArrayList<ShellManager>();

    private final List<Shell> mShells = new ArrayList<Shell>();
    private final ContentViewRenderView mRenderView;
    private Shell mActiveShell;
    private String mStartupUrl = "about:blank";
    private ActivityWindowAndroid mWindow;
    private ContentViewCore.i mEmptyPaintListener;

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderView = new ContentViewRenderView(context);
        addView(mRenderView);
        sWaiting.add(this);
    }

    public static void onBrowserStarted() {
        List<ShellManager> managers = new ArrayList<ShellManager>(sWaiting);
        sWaiting.clear();
        for (ShellManager manager : managers) {
            manager.launchShell(manager.mStartupUrl);
        }
    }

    public void launchShell(String url) {
        Log.i("ShellManager", "open " + url);
        final Shell shell = new Shell(getContext(), url);
        mShells.add(shell);
        mActiveShell = shell;
        addView(shell.getContentViewCore().getContainerView());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mEmptyPaintListener != null) {
                    mEmptyPaintListener.a(shell.getContentViewCore());
                }
            }
        });
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    public int a(ContentViewCore view) {
        for (int index = 0; index < mShells.size(); index++) {
            if (mShells.get(index).getContentViewCore() == view) {
                return index;
            }
        }
        return -1;
    }

    public void b() {
        for (Shell shell : mShells) {
            shell.getContentViewCore().setPaused(false);
        }
    }

    public void c() {
        for (Shell shell : mShells) {
            shell.getContentViewCore().setPaused(true);
        }
    }

    public void setStartupUrl(String url) {
        mStartupUrl = url;
    }

    public void setWindow(ActivityWindowAndroid window) {
        mWindow = window;
    }

    public ContentViewRenderView getContentViewRenderView() {
        return mRenderView;
    }

    public void setEmptyPaintListener(ContentViewCore.i listener) {
        mEmptyPaintListener = listener;
    }

    public void setVideoListener(ContentViewCore.a listener) {}

    public void setProgressListener(ContentViewCore.b listener) {}

    public void setTextInputListener(ContentViewCore.c listener) {}

    public void setFaviconListener(ContentViewCore.e listener) {}

    public void setScreenshotListener(ContentViewCore.f listener) {}

    public void setNetworkErrorListener(ContentViewCore.g listener) {}

    public void setSelectPopUpListener(ContentViewCore.h listener) {}

    public void setManageTabListener(a listener) {}

    public void setNavigationEntryCommitListener(ContentViewCore.l listener) {}

    public void setUpdateTitleListener(ContentViewCore.m listener) {}

    public void setFinishLoadingListener(ContentViewCore.n listener) {}
}
