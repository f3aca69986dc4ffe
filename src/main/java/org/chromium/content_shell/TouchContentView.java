/*
 * Routes Chromium content view touches either to the Unity activity or into a buffer that is
 * replayed at new coordinates. When mPassUnityEvent is true, view touches go to
 * UnityPlayer.currentActivity, and onTouch and setTouchValue inject synthetic events into the base
 * view. When it is false, view touches collect in mTouchEvent, and one cycle runs in order:
 * startConvertTouch, then the getters, then setTouchValue, then clearTouchValue.
 */
package org.chromium.content_shell;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewStructure;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewCore;

public class TouchContentView extends ContentView {

    /**
     * Selects the mode: true forwards touches to Unity, and false buffers them for replay.
     */
    public boolean mPassUnityEvent = true;

    public TouchContentView(Context context, ContentViewCore viewCore) {
        super(context, viewCore);
    }

    public static TouchContentView createContentView(
            Context context, ContentViewCore viewCore) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new ContentViewApi23(context, viewCore)
                : new TouchContentView(context, viewCore);
    }

    /**
     * True only while this class feeds its own event in, so onTouchEvent passes that event to the
     * base view instead of buffering it.
     */
    public boolean mIsTouch = false;

    /**
     * Set by setTouchValue in buffering mode and cleared by clearTouchValue; while it is true,
     * getTouchCount reports 0 and startConvertTouch does not swap.
     */
    public boolean mIsSync = false;

    /**
     * Static, so every instance shares the same buffer and swap list.
     */
    public static List<MotionEvent> mTouchEvent = new ArrayList<MotionEvent>();

    public static List<MotionEvent> mEventSwap = new ArrayList<MotionEvent>();

    public boolean mIsUse[];

    public List<MotionEvent> mTouchEventSelf = new ArrayList<MotionEvent>();

    //Api 23 以上使用
    private static class ContentViewApi23 extends TouchContentView {
        public ContentViewApi23(Context context, ContentViewCore viewCore) {
            super(context, viewCore);
        }

        @Override
        public void onProvideVirtualStructure(final ViewStructure structure)
        {
            mContentViewCore.onProvideVirtualStructure(structure);
        }
    }

    public void clearTouchValue(){
        mIsSync = false;

        //清除同步, 如果新的数据开始写入, 清除掉当前的数据
        mEventSwap.clear();
    }

    public int getTouchCount(){
        if(!mIsSync){
            return mEventSwap.size();
        }

        return 0;
    }

    /**
     * The int cast truncates toward zero, so 12.7 becomes 12.
     */
    public int[] getTouchValueX(){
        int x[] = new int[mEventSwap.size()];
        for (int i = 0; i < mEventSwap.size(); i++) {
            x[i] = (int)mEventSwap.get(i).getX();
        }
        return x;
    }

    public int[] getTouchValueY(){
        int y[] = new int[mEventSwap.size()];
        for (int i = 0; i < mEventSwap.size(); i++) {
            y[i] = (int)mEventSwap.get(i).getY();
        }
        return y;
    }

    public void onHover(int x, int y, int ac) {
        /// x, y 为焦点像素位置, 0为接触, 1为离开
        super.onHoverEvent(MotionEvent.obtain(0, 0, ac, (float) (x), (float) (y), 0));
    }

    /**
     * Returns false without dispatching anything when buffering mode is on.
     */
    public boolean onTouch(int x, int y, int ac){
        if(mPassUnityEvent) {
            mIsTouch = true;
            /// x, y 为焦点像素位置, 0为接触, 1为离开
            super.onTouchEvent(MotionEvent.obtain(0, 0, ac, (float) (x), (float) (y), 0));
            mIsTouch = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean bRet = true;
        if(mPassUnityEvent && UnityPlayer.currentActivity != null){
            bRet = UnityPlayer.currentActivity.onTouchEvent(event);
        }else {
            //非自主调用的事件先缓存起来
            if (!mIsTouch) {
                // obtain(event) stores a copy, so later changes to the passed event don't reach
                // the buffer.
                mTouchEvent.add(MotionEvent.obtain(event));
            }
            //触摸调用或设置数据为true, 调用
            if (mIsTouch) {
                bRet = super.onTouchEvent(event);
            }
        }
        return bRet;
    }

    /**
     * If 3 events are buffered, mEventSwap then holds those 3, and mTouchEvent takes whatever
     * mEventSwap held before.
     */
    public void startConvertTouch(){
        //如果不存在同步关系, 交换内存
        if(!mIsSync){

            //进行内存交换
            List<MotionEvent> temp = mTouchEvent;
            mTouchEvent = mEventSwap;
            mEventSwap = temp;
        }
    }

    public boolean setTouchValue(int[] x, int[] y, boolean[] isUse){
        boolean bRet = false;
        if(mPassUnityEvent){
            mIsTouch = true;
            {
                // Only the first point is used: a down then an up at the same spot, which acts as
                // a single tap.
                if (isUse[0]) {
                    // Both events share time 0 and one point, so the base view sees a press and
                    // release with no movement.
                    MotionEvent motionEvent1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) (x[0]), (float) (y[0]), 0);
                    MotionEvent motionEvent2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) (x[0]), (float) (y[0]), 0);
                    super.onTouchEvent(motionEvent1);
                    super.onTouchEvent(motionEvent2);
                    bRet = true;
                }
            }
            mIsTouch = false;
        }else {
            // 同步之后, MotionEvents发生变化
            mIsSync = true;
            // x, y and isUse must each hold at least mEventSwap.size() entries, because buffered
            // event i is moved in place to (x[i], y[i]).
            mIsUse = new boolean[isUse.length];

            //清理自己的数组
            mTouchEventSelf.clear();
            for (int i = 0; i < mEventSwap.size(); i++) {
                MotionEvent event = mEventSwap.get(i);
                //修改点击位置
                event.setLocation(x[i], y[i]);
                mIsUse[i] = isUse[i];
                mTouchEventSelf.add(event);
            }
            //发生touch事件
            for (int i = 0; i < mTouchEventSelf.size(); i++) {
                MotionEvent event = mTouchEventSelf.get(i);
                mIsTouch = true;
                if (mIsUse[i]) {
                    // dispatchTouchEvent comes back into onTouchEvent, where mIsTouch sends the
                    // event to the base view.
                    dispatchTouchEvent(event);
                    bRet = true;
                }
                mIsTouch = false;
            }
        }
        return bRet;
    }
}
