package ncy.lib.headphonelib;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

public class Headphone {
    public enum ClickEvent {
        UP_CLICK, ACCEPT_CLICK, DOWN_CLICK
    }
    public enum HeadphoneClickEvent{
        INVALID_CLICK, SINGLE_CLICK, DOUBLE_CLICK, LONG_PRESS
    }
    public enum HeadphoneMode {
        SINGLE_CLICK_MODE, DOUBLE_CLICK_MODE, LONG_PRESS_MODE
    }
    private static HeadphoneClickDetector detector =
            new HeadphoneClickDetector(HeadphoneMode.LONG_PRESS_MODE, new Handler(Looper.getMainLooper()));

    /**
     * Dispatch a headphone key event to the given listener.
     * @return true, if the key code is handled.
     */
    public static boolean dispatchKey(int keyCode, KeyEvent event, HeadphoneClickListener listener) {
        return detector == null ? false : detector.onKeyEvent(keyCode, event, listener);
    }
}
