/*
 * Hosts a Chromium content shell inside a Unity-based activity, and reports shell events to Unity
 * scenes through UnitySendMessage calls. onCreate sets up the command line, loads the native
 * library, binds WorkspotService and builds a ShellManager with this activity registered as every
 * listener. It then starts the browser process asynchronously. Later lifecycle callbacks pause and
 * resume the shell on the UI thread, save the active URL and window state, and unbind and stop the
 * service on destroy. Headphone key presses become Unity EventSystem messages.
 */
package com.ZenreRen.VRBrowser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.tabs.TabState;
import com.google.unity.GoogleUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import ncy.lib.headphonelib.Headphone;
import ncy.lib.headphonelib.HeadphoneClickListener;

import org.chromium.base.CommandLine;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.base.library_loader.ProcessInitException;
import org.chromium.content.app.ContentApplication;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.f;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.content_shell_apk.ContentShellApplication;
import org.chromium.content_shell_apk.WorkspotService;
import org.chromium.ui.base.ActivityWindowAndroid;

//
// This class is a modded mix of ContentShellActivity and GoogleUnityActivity

public class NcyGoogleUnityActivity extends GoogleUnityActivity implements ContentViewCore.a,
							    ContentViewCore.b,
                                ContentViewCore.c,
							    ContentViewCore.e,
							    ContentViewCore.f,
							    ContentViewCore.g,
                                ContentViewCore.h,
							    ContentViewCore.i,
                                ContentViewCore.l,
                                ContentViewCore.m,
                                ContentViewCore.n,
							    ShellManager.a {

    /**
     * Created in onCreate only after the native library loads; getActiveShell checks it for null,
     * but resumeShell, pauseShell and the paint callback assume it exists.
     */
    private ShellManager mShellManager;
    /**
     * Receives activity results and saved instance state, and is given the render surface view in
     * onCreate.
     */
    private ActivityWindowAndroid mWindowAndroid;

    private TabState mActiveTab = null;
    private TabState mPendingTab = null;
    private HashMap<Integer, TabState> mTabsById = new HashMap<Integer, TabState>();
    /**
     * Set at once by pauseShell and resumeShell, which may be before their ShellManager call has
     * run on the UI thread.
     */
    private boolean mShellPaused = false;
    private boolean mInitialized = false;
    private boolean mFinishing = false;

    public int mActiveIndex = 0;
    private int mPendingIndex = 0;
    private AudioManager mAudioManager = null;
    private String appTag = "naochuanyue";

    /**
     * Copies the bound service's value into the application field b, or clears that field and
     * stops the service when the binder has another type.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(
						ComponentName className,
						IBinder service) {
                    Log.e("NcyGActivity"," onServiceConnected called");
					// Only a binder of type WorkspotService.a supplies the value stored in b; any
					// other binder leads to the stop request below.
					if (service instanceof WorkspotService.a) {
						WorkspotService.a boundService = (WorkspotService.a)service;
						((ContentShellApplication)getApplication()).b = boundService.a();
					} else {
						((ContentShellApplication)getApplication()).b = null;
						try {
							// Stopping is posted to the main looper of ContentShellApplication.a
							// instead of being run inside this callback; both the post and the
							// stop catch exceptions, so a failure only logs.
							new Handler(ContentShellApplication.a.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {
									try {
										Intent workspotReceiverServiceIntent = new Intent(ContentShellApplication.a, WorkspotService.class);
										stopService(workspotReceiverServiceIntent);
									} catch (Exception e) {
										Log.d("NcyGActivity","Caught and will not rethrow exception while stopping workspot service", e);
									}
								}
							});
						} catch (Exception e) {
							Log.d("NcyGActivity","Caught and will not rethrow exception while posting runnable to stop workspot service", e);
						}
					}
				}

				// Only logs; the application field b keeps whatever value it last had.
				@Override
				public void onServiceDisconnected(
						ComponentName className){
                    Log.e("NcyGActivity"," onServiceDisconnected called");
				}
		};
    /**
     * A null intent gives null, and so does an intent with no data; onCreate treats null and empty
     * alike through TextUtils.isEmpty.
     */
    private static String getUrlFromIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

    /**
     * Called from the browser startup success callback with the Bundle given to onCreate; on a
     * fresh launch the bundle is null and the lookup is skipped.
     */
    private void restoreActiveUrl(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("activeUrl")) {
            savedInstanceState.getString("activeUrl");
        }
    }

    /**
     * onCreate applies these extras to CommandLine only when the command line was not yet
     * initialized.
     */
    private static String [] getCommandLineArgs(Intent intent) {
        return intent != null ? intent.getStringArrayExtra("commandLineArgs") : null;
    }

    /**
     * Reached through the browser startup failure callback; finishing leads to onDestroy, which
     * unbinds and stops the workspot service.
     */
    private void onInitFailed() {
        Log.e("NcyGActivity", "ContentView initialization failed.");

        finish();
    }

    /**
     * Blocks the calling thread, here onCreate on the UI thread, until a Java debugger attaches,
     * and only when the "wait-for-java-debugger" switch is present.
     */
    private void waitForDebuggerIfRequested() {
        if (CommandLine.c().a("wait-for-java-debugger")) {
            Log.e("NcyGActivity", "Waiting for Java debugger to connect...");
            Debug.waitForDebugger();
            Log.e("NcyGActivity", "Java debugger connected. Resuming execution.");
        }
    }

    public Shell getActiveShell() {
        return mShellManager != null ? mShellManager.getActiveShell() : null;
    }

	/**
	 * The integer returned by mShellManager.a(view) goes as a decimal string to both the Browser
	 * and Video objects, so 3 is sent as "3" under the method name NonEmptyPaint.
	 */
	@Override
	public void a(ContentViewCore view) {
        int x = mShellManager.a(view);

        UnityPlayer.UnitySendMessage("Browser", "NonEmptyPaint", Integer.toString( x ));
        UnityPlayer.UnitySendMessage("Video", "NonEmptyPaint", Integer.toString( x ));
    }

    /**
     * Null when the shell manager has not been created or has no active shell.
     */
    public ContentViewCore getActiveContentViewCore() {
        Shell activeShell = getActiveShell();
        return activeShell != null ? activeShell.getContentViewCore() : null;
    }

    /**
     * From the UI thread, as in onResume, runOnUiThread runs mShellManager.b() at once; from
     * another thread the call is queued, so the flag can change before it runs.
     */
    public void resumeShell() {
        mShellPaused = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShellManager.b();
            }
        });
    }

    /**
     * Called from onPause before super.onPause, so on the UI thread mShellManager.c() runs before
     * the base class pauses.
     */
    public void pauseShell() {
        mShellPaused = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShellManager.c();
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after the base class handles the result, so mWindowAndroid sees every result
        // this activity receives.
        mWindowAndroid.a(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, because Android rejects window feature requests once
        // the window content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Initialize CommandLine args if not already done
        if (!CommandLine.b()) {
            ContentApplication.a(this);

            String[] args = getCommandLineArgs(getIntent());
            if (args != null)
                CommandLine.c().a(args);
        }

        // Runs after the command line is filled, so the switch can also come from the intent's
        // commandLineArgs extra.
        waitForDebuggerIfRequested();

        f.a(this);

        try {
            // A ProcessInitException from this load ends the process with exit code -1 instead of
            // leaving the activity half built.
            LibraryLoader.a(1).a(this.getApplicationContext());

            // Remove all content on background
            getWindow().takeSurface(null);
            // RGBX_8888 gives 32-bit pixels without an alpha channel.
            getWindow().setFormat(PixelFormat.RGBX_8888);

            // bind to the workspot service
            Intent workspotReceiverServiceIntent = new Intent(ContentShellApplication.a, WorkspotService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the binding is released
            // in onDestroy.
            bindService(workspotReceiverServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

            // Create the shell manager
            mShellManager = new ShellManager( this, null );

            mWindowAndroid = new ActivityWindowAndroid(this, false);
            // Window state is restored from the saved bundle before the window is handed to the
            // shell manager.
            mWindowAndroid.b(savedInstanceState);
            mShellManager.setWindow(mWindowAndroid);

            // This activity implements every listener interface, so all of these shell callbacks
            // arrive in this class.
            mShellManager.setVideoListener( this );
            mShellManager.setProgressListener(this);
            mShellManager.setTextInputListener(this);
            mShellManager.setFaviconListener(this);
            mShellManager.setScreenshotListener(this);
            mShellManager.setNetworkErrorListener(this);
            mShellManager.setSelectPopUpListener(this);
            mShellManager.setEmptyPaintListener(this);
            mShellManager.setManageTabListener(this);
            mShellManager.setNavigationEntryCommitListener(this);
            mShellManager.setUpdateTitleListener(this);
            mShellManager.setFinishLoadingListener(this);

            mShellManager.setVisibility(View.INVISIBLE);

            // get the surface to draw and bind it to draw our mShellManager
            // on it
            mWindowAndroid.a( mShellManager.getContentViewRenderView().getSurfaceView() );

            String startupUrl = getUrlFromIntent(getIntent());
            // An empty or missing data string leaves the startup URL unset; otherwise Shell.b
            // converts the string first.
            if (!TextUtils.isEmpty(startupUrl)) {
                mShellManager.setStartupUrl(Shell.b(startupUrl));
            }

            try {
                // Startup is asynchronous: the failure callback finishes the activity, and the
                // success callback passes the bundle captured from onCreate to restoreActiveUrl.
                BrowserStartupController.a(this, 1)
                        .a(new BrowserStartupController.a() {
                            @Override
                            public void a() {
                                onInitFailed();
                            }

                            @Override
                            public void a(boolean success) {
                                restoreActiveUrl(savedInstanceState);
                            }
                        });
            } catch (ProcessInitException e) {
                // The same exit path as the outer catch, here for the browser process startup.
                Log.e("NcyGActivity", "Unable to load native library.", e);
                System.exit(-1);
            }

        } catch (ProcessInitException e) {
            Log.e("NcyGActivity", "Unable to load native library.", e);
            System.exit(-1);
        }
    }

    @Override
    protected void onDestroy() {
        // The base class is torn down first, then the application cleanup, unbinding and stopping
        // follow.
        super.onDestroy();

        // Use the application context:
        Log.e("NcyGActivity", " onDestroy called with application context JAI SRIRAM!");
        ((ContentShellApplication)getApplication()).d();
        if (mConnection != null) {
            Log.e("NcyGActivity", "cleanup inside if " + android.os.Process.myPid());
            unbindService(mConnection);
        }
        // Stopped explicitly in addition to unbinding, using the same ContentShellApplication.a
        // context as the bind.
        stopService(new Intent(ContentShellApplication.a, WorkspotService.class));
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Headphone.dispatchKey decides whether the key is handled; its listener maps single
        // click, double click and long press to EventSystem messages with an empty argument, and
        // any other click type sends nothing.
        boolean result = Headphone.dispatchKey(keyCode, event, new HeadphoneClickListener() {
            @Override
            public void onHeadphoneClickSignal(Headphone.HeadphoneClickEvent clickEvent, Headphone.ClickEvent clickedEvent) {
                switch(clickEvent) {
                    case SINGLE_CLICK:
                        UnityPlayer.UnitySendMessage("EventSystem", "OnSingleClick", "");
                        break;
                    case DOUBLE_CLICK:
                        UnityPlayer.UnitySendMessage("EventSystem", "OnDoubleClick", "");
                        break;
                    case LONG_PRESS:
                        UnityPlayer.UnitySendMessage("EventSystem", "OnLongPress", "");
                        break;
                }
            }
        });
        // Only keys that dispatchKey did not handle reach the base class.
        return result ? result : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        pauseShell();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Landscape is forced before super.onResume; the request is skipped when that orientation
        // is already set.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onResume();

        resumeShell();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the active content view's URL under "activeUrl", the key restoreActiveUrl reads;
        // no key is written without an active content view.
        super.onSaveInstanceState(outState);

        ContentViewCore contentView = getActiveContentViewCore();
        if (contentView != null) {
            outState.putString("activeUrl", contentView.c().k());
        }
        // Saved on every call, so mWindowAndroid must exist, which holds only once onCreate got
        // past the library load.
        mWindowAndroid.a(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skipped when there is no active content view.
        ContentViewCore contentView = getActiveContentViewCore();
        if (contentView != null) {
            contentView.k();
        }
    }

    double volumeScale = 0;
}
