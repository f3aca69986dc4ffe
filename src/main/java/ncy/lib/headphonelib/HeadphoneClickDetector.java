/*
 * Turns raw key codes into click signals for a HeadphoneClickListener, mapping three groups of
 * keys to UP, DOWN and ACCEPT buttons. The mode fixed at construction picks the handling:
 * single-click mode reports at once, while the double-click and long-press modes time presses with
 * System.currentTimeMillis and defer decisions through runnables posted on the given Handler.
 * Those runnables run on the handler's thread and read and reset the same fields (lastClickTime,
 * clickCount and the flags) that the synchronized handlers write, so whichever runs last decides
 * which signal, if any, is sent.
 */
package ncy.lib.headphonelib;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import ncy.lib.headphonelib.Headphone.ClickEvent;
import ncy.lib.headphonelib.Headphone.HeadphoneClickEvent;
import ncy.lib.headphonelib.Headphone.HeadphoneMode;

public class HeadphoneClickDetector {
    private HeadphoneMode mode;
    private Handler handler;
    /**
     * Time of the last counted press in milliseconds; 0 marks "no recent press", which makes the
     * next gap huge so it starts a new sequence.
     */
    private long lastClickTime;
    /**
     * Latest delayed single-click task in long-press mode, kept so the next fast repeat can cancel
     * it with removeCallbacks.
     */
    private PendingClick pendingClick;
    /**
     * Set after a LONG_PRESS fires; repeats within 1000 ms of longPressStartTime are then ignored.
     */
    private volatile boolean longPressActive;
    private volatile boolean doubleClicked;
    private long longPressStartTime;
    /**
     * True while a burst of sub-80 ms repeats is in progress; it blocks the delayed double and
     * single callbacks.
     */
    private volatile boolean clickPending;
    /**
     * Number of consecutive sub-80 ms repeats in the current burst; more than 20 yields
     * LONG_PRESS.
     */
    private int clickCount;

    public HeadphoneClickDetector(HeadphoneMode mode, Handler handler) {
        this.mode = mode;
        this.handler = handler;
    }

    /**
     * Posted 80 ms after each fast repeat; if no further repeat cancels it, the burst was too
     * short for a long press and is reported as a single click with the counters reset.
     */
    private class PendingClick implements Runnable {
        private HeadphoneClickListener listener;
        private ClickEvent clickEvent;
        public PendingClick() {
        }
        /**
         * Must be called before the task is posted, because run uses both fields.
         */
        public void setup(HeadphoneClickListener listener, ClickEvent event) {
            this.listener = listener;
            this.clickEvent = event;
        }
        public void run() {
            clickCount = 0;
            lastClickTime = 0;
            listener.onHeadphoneClickSignal(HeadphoneClickEvent.SINGLE_CLICK, this.clickEvent);
        }
    }
    /**
     * A second click within 430 ms fires DOUBLE_CLICK at once. Otherwise SINGLE_CLICK fires 430 ms
     * later unless another click came meanwhile. For example, clicks at 0 and 300 ms give one
     * double, and clicks at 0 and 500 ms give two singles.
     */
    private synchronized void handleDoubleClick(final HeadphoneClickListener listener, final ClickEvent event) {
        long currentTime = System.currentTimeMillis();
        // After a reset lastClickTime is 0, so this gap is huge and the press opens a new pair.
        if (currentTime - lastClickTime < 430) {
            lastClickTime = 0;
            doubleClicked = true;
            listener.onHeadphoneClickSignal(HeadphoneClickEvent.DOUBLE_CLICK, event);
        } else {
            lastClickTime = currentTime;
            doubleClicked = false;
            handler.postDelayed(new Runnable(){
                public void run() {
                    // The timestamp check drops stale tasks: with presses at 0, 300 and 350 ms,
                    // the third clears doubleClicked, so only lastClickTime being 350 stops the
                    // first press's task at 430 ms.
                    if (!doubleClicked && lastClickTime == currentTime) {
                        listener.onHeadphoneClickSignal(HeadphoneClickEvent.SINGLE_CLICK, event);
                        lastClickTime = 0;
                    }
                }
            }, 430);
        }
    }

    /**
     * Held keys arrive as rapid repeats: gaps under 80 ms count toward a hold, gaps under 430 ms
     * give a double click, and longer gaps schedule a single click at 450 ms. For example, events
     * every 50 ms from 0 ms raise clickCount to 21 on the 22nd event at 1050 ms, firing
     * LONG_PRESS, while the single posted at 0 ms finds clickPending set.
     */
    private synchronized void handleLongPress(final HeadphoneClickListener listener, final ClickEvent event) {
        long currentTime = System.currentTimeMillis();
        // Swallows repeats for one second after a long press; afterwards lastClickTime is 0, so
        // the next event starts fresh.
        if (longPressActive) {
            if (currentTime - longPressStartTime < 1000) {
                return;
            }
        }
        longPressActive = false;
        if (currentTime - lastClickTime < 80) { /* Faster click, probably to be a long press */
            // Only the newest repeat's PendingClick may remain scheduled.
            handler.removeCallbacks(pendingClick);
            lastClickTime = currentTime;
            clickPending = true;
            ++clickCount;
            if (clickCount > 20) {
                clickCount = 0;
                lastClickTime = 0;
                listener.onHeadphoneClickSignal(HeadphoneClickEvent.LONG_PRESS, event);
                longPressActive = true;
                // Starts the one-second window checked at the top of this method.
                longPressStartTime = currentTime;
            } else {
                pendingClick = new PendingClick();
                pendingClick.setup(listener, event);
                handler.postDelayed(pendingClick, 80);
            }
        } else if (currentTime - lastClickTime < 430) {
            lastClickTime = currentTime;
            // Suppresses the single posted for the first press, whose check runs at 450 ms, after
            // this task's check at 80 ms.
            doubleClicked = true;
            /* Fire only if no long press has started meanwhile */
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!clickPending) {
                        clickCount = 0;
                        lastClickTime = 0;
                        listener.onHeadphoneClickSignal(HeadphoneClickEvent.DOUBLE_CLICK, event);
                    }
                }
            }, 80);
        } else {
            lastClickTime = currentTime;
            // Clears flags left from an earlier burst or double so this press's single can fire.
            clickPending = false;
            doubleClicked = false;
            /* Fire only if neither a long press nor a double click followed */
            handler.postDelayed(new Runnable(){
                public void run() {
                    if (!clickPending && !doubleClicked) {
                        clickCount = 0;
                        lastClickTime = 0;
                        listener.onHeadphoneClickSignal(HeadphoneClickEvent.SINGLE_CLICK, event);
                    }
                }
            }, 450);
        }
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event, HeadphoneClickListener listener) {
        Log.d("keycode", "" + keyCode);
        // Previous and volume-up keys map to UP_CLICK, next and volume-down to DOWN_CLICK, and
        // hook, play, pause and play-pause to ACCEPT_CLICK; each recognised code returns true even
        // when listener is null, and any other code returns false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (listener != null) {
                    switch (mode) {
                        case SINGLE_CLICK_MODE:
                            listener.onHeadphoneClickSignal(HeadphoneClickEvent.SINGLE_CLICK, ClickEvent.UP_CLICK);
                            break;
                        case DOUBLE_CLICK_MODE:
                            handleDoubleClick(listener, ClickEvent.UP_CLICK);
                            break;
                        case LONG_PRESS_MODE:
                            handleLongPress(listener, ClickEvent.UP_CLICK);
                            break;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (listener != null) {
                    switch (mode) {
                        case SINGLE_CLICK_MODE:
                            listener.onHeadphoneClickSignal(HeadphoneClickEvent.SINGLE_CLICK, ClickEvent.DOWN_CLICK);
                            break;
                        case DOUBLE_CLICK_MODE:
                            handleDoubleClick(listener, ClickEvent.DOWN_CLICK);
                            break;
                        case LONG_PRESS_MODE:
                            handleLongPress(listener, ClickEvent.DOWN_CLICK);
                            break;
                    }
                }
                return true;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (listener != null) {
                    switch (mode) {
                        case SINGLE_CLICK_MODE:
                            listener.onHeadphoneClickSignal(HeadphoneClickEvent.SINGLE_CLICK, ClickEvent.ACCEPT_CLICK);
                            break;
                        case DOUBLE_CLICK_MODE:
                            handleDoubleClick(listener, ClickEvent.ACCEPT_CLICK);
                            break;
                        case LONG_PRESS_MODE:
                            handleLongPress(listener, ClickEvent.ACCEPT_CLICK);
                            break;
                    }
                }
                return true;
        }
        return false;
    }
}
