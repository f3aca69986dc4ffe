/*
 * Drives the VR browser activity under Robolectric and checks four things: what it reports to
 * Unity, how it follows the activity lifecycle, and how headphone keys and touches are routed.
 * Each test launches the activity through start, which builds an intent with a URL and a VR
 * command-line flag and waits until Unity has two messages or the activity is finishing. Static
 * state on UnityPlayer, TouchContentView and BrowserStartupController lasts from one test to the
 * next. Tests therefore clear the lists they read, and the startup-failure flag is reset after
 * every test.
 */
package browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.dordano.StarApp;
import com.dordano.accountsdk.NcyAccountApi;
import com.google.vr.audio.unity.CardboardAudio;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ncy.lib.headphonelib.Headphone;
import ncy.lib.headphonelib.HeadphoneClickDetector;

import org.chromium.base.CommandLine;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_shell.TouchContentView;
import org.chromium.content_shell_apk.ContentShellApplication;
import org.chromium.content_shell_apk.WorkspotService;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import support.AppTest;

public class BrowserTest extends AppTest {
    /**
     * Kept so the lifecycle test can pause, resume, stop and destroy the same activity that start
     * created.
     */
    private ActivityController<NcyGoogleUnityActivity> controller;

    /**
     * Resets the static flag that failedBrowserStartupFinishesTheActivity sets; without this,
     * every later test in the same JVM would see browser startup fail.
     */
    @After
    public void browserStartsAgain() {
        BrowserStartupController.failStartup = false;
    }

    private NcyGoogleUnityActivity start(String url) throws Exception {
        // A null url leaves the intent without data, for tests where the page does not matter.
        // "--enable-vr" travels as the commandLineArgs extra, and the first test reads it back
        // from CommandLine.
        Intent intent = new Intent(app, NcyGoogleUnityActivity.class).setData(url == null ? null : Uri.parse(url))
                .putExtra("commandLineArgs", new String[] {"--enable-vr"});
        controller = Robolectric.buildActivity(NcyGoogleUnityActivity.class, intent).setup();
        // Two Unity messages mark the first paints of browser and video. A failed startup sends
        // none and finishes instead, so the finishing check stops the wait from hanging.
        waitFor(() -> UnityPlayer.messages.size() >= 2 || controller.get().isFinishing());
        return controller.get();
    }

    @Test
    public void startOpensTheIntentsPageAndReportsItsFirstPaintToUnity() throws Exception {
        NcyGoogleUnityActivity activity = start("www.example.org/page");

        assertTrue(activity.getApplication() instanceof StarApp);
        assertNotNull(NcyAccountApi.mContext);
        assertTrue(((ContentShellApplication) activity.getApplication()).b instanceof WorkspotService);
        assertTrue(CommandLine.c().a("enable-vr"));
        assertEquals("http://www.example.org/page", activity.getActiveContentViewCore().c().k());
        // Both first paints are reported with argument 0, browser before video.
        assertEquals("[Browser.NonEmptyPaint(0), Video.NonEmptyPaint(0)]", UnityPlayer.messages.toString());
    }

    @Test
    public void failedBrowserStartupFinishesTheActivity() throws Exception {
        BrowserStartupController.failStartup = true;
        assertTrue(start("http://example.org").isFinishing());
    }

    @Test
    public void lifecycleShowsResumesPausesSavesAndStopsTheService() throws Exception {
        NcyGoogleUnityActivity activity = start("http://example.org/");
        ContentViewCore page = activity.getActiveContentViewCore();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        controller.pause();
        // The page's paused state is only waited for, not read at once, because it changes after
        // pause returns.
        waitFor(page::isPaused);
        controller.resume();
        waitFor(() -> !page.isPaused());
        controller.stop().start();
        assertTrue(page.isShown());
        // One result with request code 5 and RESULT_OK (-1) is delivered; saved state then counts
        // it as window_android.results = 1, next to the active URL.
        activity.onActivityResult(5, -1, null);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals("http://example.org/", saved.getString("activeUrl"));
        assertEquals(1, saved.getInt("window_android.results"));

        // Destroying clears the application's field b and stops WorkspotService, which the shadow
        // records as the next stopped service.
        controller.pause().stop().destroy();
        assertNull(((ContentShellApplication) activity.getApplication()).b);
        assertEquals(WorkspotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void headphoneKeysReachUnityAndOtherKeysKeepTheirDefault() throws Exception {
        NcyGoogleUnityActivity activity = start(null);
        // Drops the two startup paint messages so only the headphone message is compared.
        UnityPlayer.messages.clear();

        // HEADSETHOOK is consumed (true) and reaches Unity as a single click; KEYCODE_A returns
        // false so default handling still applies.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        waitFor(() -> !UnityPlayer.messages.isEmpty());
        assertEquals("[EventSystem.OnSingleClick()]", UnityPlayer.messages.toString());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        List<String> heard = new ArrayList<>();
        // A separate detector in double-click mode, posting its timing on the main looper.
        HeadphoneClickDetector doubles = new HeadphoneClickDetector(Headphone.HeadphoneMode.DOUBLE_CLICK_MODE,
                new Handler(Looper.getMainLooper()));
        // Three presses 100 ms apart by both the real and the looper clock: the first two pair
        // into DOUBLE_CLICK. The third has no partner and, once the one-second idle lets its
        // window pass, is reported as SINGLE_CLICK.
        for (int click = 0; click < 3; click++) {
            doubles.onKeyEvent(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK),
                    (gesture, key) -> heard.add(gesture.name()));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[DOUBLE_CLICK, SINGLE_CLICK]", heard.toString());
    }

    /**
     * Page events are seen only through the "ContentView" log; this returns the newest message, or
     * null when nothing was logged.
     */
    private static String lastPageEvent() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ContentView");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void unityTouchesReachThePageAndTheViewsOwnTouchesGoToUnity() throws Exception {
        TouchContentView view = start(null).getActiveContentViewCore().getContainerView();
        // These lists are static and survive between tests, so they are emptied before touches are
        // counted.
        TouchContentView.mTouchEvent.clear();
        TouchContentView.mEventSwap.clear();

        // Coordinates from Unity go straight to the page; the logged 0 is ACTION_DOWN's value.
        assertTrue(view.onTouch(10, 20, MotionEvent.ACTION_DOWN));
        assertEquals("page touch 0 at 10,20", lastPageEvent());
        view.onHover(5, 6, MotionEvent.ACTION_HOVER_MOVE);
        // The logged 7 is ACTION_HOVER_MOVE's value.
        assertEquals("page hover 7 at 5,6", lastPageEvent());
        // With mPassUnityEvent as left after startup, the view's own touch does not reach the
        // page, so the newest entry is still the hover.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0));
        assertEquals("page hover 7 at 5,6", lastPageEvent());

        // With the flag cleared, the view's own touch at (1,2) is stored for conversion instead.
        view.mPassUnityEvent = false;
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0);
        view.onTouchEvent(touch);
        touch.recycle();
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 8, 9, 0);
        // startConvertTouch exposes the stored touch as one point with x 1 and y 2.
        view.startConvertTouch();
        assertEquals(1, view.getTouchCount());
        assertArrayEquals(new int[] {1}, view.getTouchValueX());
        assertArrayEquals(new int[] {2}, view.getTouchValueY());
        // Handing back the converted point (30,40) delivers it to the page as a down touch and
        // empties the stored touches.
        assertTrue(view.setTouchValue(new int[] {30}, new int[] {40}, new boolean[] {true}));
        assertEquals("page touch 0 at 30,40", lastPageEvent());
        assertEquals(0, view.getTouchCount());
        view.clearTouchValue();
        assertEquals(0, view.getTouchCount());
    }

    @Test
    public void cardboardAudioNeedsTheDevicesNativeLibrary() throws Exception {
        // The started activity is registered as Unity's current activity.
        assertSame(start(null), UnityPlayer.currentActivity);
        try {
            // The audio plugin's native library cannot load on the test JVM, so this call must
            // throw UnsatisfiedLinkError naming it; reaching the next line means it loaded.
            CardboardAudio.setUnityApplicationState();
            throw new AssertionError("the native library loaded");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage().contains("audiopluginvrunity"));
        }
    }
}
