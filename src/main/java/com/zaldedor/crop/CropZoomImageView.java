/*
 * An ImageView driven by its own Matrix that the user can pan with any number of fingers and
 * pinch-zoom between a minimum scale and 4x, then export as the square under the crop circle. On
 * the first global layout with a drawable present, onGlobalLayout works out verticalPadding so the
 * crop square is centred. It also picks a starting scale so the image covers that square where it
 * is smaller, then centres the image; that scale becomes the zoom floor. onTouch passes every
 * event to the ScaleGestureDetector, whose onScale callback scales and recentres the image, then
 * pans by how far the pointers' average position moved.
 */
package com.zaldedor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class CropZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = CropZoomImageView.class
            .getSimpleName();
    private float lastTouchX;
    private float lastTouchY;

    private ScaleGestureDetector scaleDetector;
    /**
     * Scratch buffer that getScale reuses on each call.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Cleared only by the first layout that has a drawable, so later layouts and later images keep
     * the current matrix.
     */
    private boolean firstLayout = true;
    private int horizontalPadding;
    /**
     * Set in onGlobalLayout and 0 until then, so a crop taken before that starts at the top edge.
     */
    private int verticalPadding;

    /**
     * 上一次触摸点的个数
     */
    private int lastPointerCount;

    /**
     * 最小缩放
     */
    private float minScale = 1.0f;

    private final Matrix imageMatrix = new Matrix();

    public CropZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);
    }

    /**
     * 缩放时，进行边界判断，宽或高大于控件时贴边，小于控件时居中
     */
    private void centerImage() {
        // Adjusts against the view's bounds, not the crop square. Example: in a 1080-wide view, an
        // image 800 wide with right edge 900 gets deltaX = 540 - 900 + 400 = 40, which moves its
        // left edge from 100 to the centred 140. Only imageMatrix changes here, so the caller must
        // call setImageMatrix afterward.
        RectF rectF = getMatrixRectF();

        float deltaX = 0f;
        float deltaY = 0f;

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        if (rectF.width() > viewWidth) {
            deltaX = rectF.left > 0.0f ? -rectF.left : 0.0f;
            if (rectF.right < viewWidth) {
                deltaX = viewWidth - rectF.right;
            }
        }

        if (rectF.height() > viewHeight) {
            deltaY = rectF.top > 0.0f ? -rectF.top : 0.0f;
            if (rectF.bottom < viewHeight) {
                deltaY = viewHeight - rectF.bottom;
            }
        }

        // 如果宽或高小于屏幕，则让其居中
        if (rectF.width() < viewWidth) {
            deltaX = viewWidth * 0.5f - rectF.right + 0.5f * rectF.width();
        }
        if (rectF.height() < viewHeight) {
            deltaY = viewHeight * 0.5f - rectF.bottom + 0.5f
                    * rectF.height();
        }
        imageMatrix.postTranslate(deltaX, deltaY);

    }

    /**
     * 获得放大/缩小后的图片截图
     */
    public Bitmap getCroppedBitmap() {
        // Renders only this view, without the border overlay, into an ARGB bitmap. It then cuts a
        // square with sides of width minus twice horizontalPadding. Example: a 1080x1920 view with
        // padding 200 gives a 680-pixel square at (200, 620), the circle's bounding square.
        Bitmap rawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rawBitmap);
        draw(canvas);
        Bitmap bitmap = Bitmap.createBitmap(rawBitmap, horizontalPadding, verticalPadding, getWidth() - horizontalPadding * 2, getWidth() - horizontalPadding * 2);
        return bitmap;
    }

    /**
     * 获得图片放大缩小以后的宽和高
     */
    public RectF getMatrixRectF() {
        Matrix matrix = imageMatrix;
        RectF rectF = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Maps the drawable's own bounds into view coordinates. With no drawable the result is
            // an empty rectangle at the origin.
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    public final float getScale() {
        imageMatrix.getValues(matrixValues);
        // Index 0 is the x scale. This equals the zoom level because only uniform scales and
        // translations are applied to the matrix.
        return matrixValues[0];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is registered only while the view is attached.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);

    }

    @Override
    public void onGlobalLayout() {
        if (firstLayout) {
            Drawable d = getDrawable();
            if (d == null) {
                return;
            }
            // 获得ImageView中Image的宽高
            Log.e(TAG, d.getIntrinsicWidth() + "-"
                    + d.getIntrinsicHeight());
            int width = getWidth();
            int height = getHeight();

            int drawableWidth = d.getIntrinsicWidth();
            int drawableHeight = d.getIntrinsicHeight();

            // Example: a 1080x1920 view with padding 200 gives (1920 - 680) / 2 = 620, so the crop
            // square is vertically centred.
            verticalPadding = (height - (width - horizontalPadding * 2)) / 2;

            float scale = 1.0f;
            // Example: a 500x2000 image against a 680 crop side fails only the width test, so the
            // scale is 680/500 = 1.36. If both sides are at least 680, the scale stays 1 and the
            // image shows at its natural size.
            if (drawableWidth < (width - horizontalPadding * 2) && drawableHeight >= (height - verticalPadding * 2)) {
                scale = (width * 1.0f - horizontalPadding * 2) / drawableWidth;
            }
            if (drawableHeight < (height - verticalPadding * 2) && drawableWidth >= (width - horizontalPadding * 2)) {
                scale = (height * 1.0f - verticalPadding * 2) / drawableHeight;
            }
            if (drawableWidth < (width - horizontalPadding * 2) && drawableHeight < (height - verticalPadding * 2)) {
                // When both sides are short, the larger ratio makes the shorter side fill the
                // square.
                scale = Math.max((width * 1.0f - horizontalPadding * 2) / drawableWidth, (height * 1.0f - verticalPadding * 2) / drawableHeight);
            }

            minScale = scale;
            // 图片移动至屏幕中心
            imageMatrix.postTranslate((width - drawableWidth) / 2,
                    (height - drawableHeight) / 2);
            imageMatrix.postScale(scale, scale, width / 2, height / 2);
            setImageMatrix(imageMatrix);

            firstLayout = false;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        final float scale = getScale();
        float scaleDelta = detector.getScaleFactor();
        // Zooming in is allowed only below 4x and zooming out only above minScale. The factor is
        // then clamped. Example: at 3.5x with a factor of 1.5, 5.25 would pass 4, so the factor
        // becomes 4 / 3.5, about 1.14.
        if ((scale < 4.0f && scaleDelta > 1.0f) || ((scale > minScale) && scaleDelta < 1.0f)) {
            if (scaleDelta * scale < minScale) {
                scaleDelta = minScale / scale;
            }
            if (scaleDelta * scale > 4.0f) {
                scaleDelta = 4.0f / scale;
            }
            imageMatrix.postScale(scaleDelta, scaleDelta,
                    detector.getFocusX(), detector.getFocusY());
            centerImage();
            setImageMatrix(imageMatrix);

        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first. The panning below still runs during a pinch, using
        // the pointers' centroid.
        scaleDetector.onTouchEvent(event);

        float x = 0, y = 0;
        final int pointerCount = event.getPointerCount();
        // 得到多个触摸点的x与y均值
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        // When a finger is added or lifted, the reference point is reset so the jump in the
        // centroid does not move the image.
        if (pointerCount != lastPointerCount) {
            lastTouchX = x;
            lastTouchY = y;
        }

        lastPointerCount = pointerCount;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;

                getMatrixRectF();

                if (getDrawable() != null) {
                    // Pans by the centroid's movement since the last event.
                    imageMatrix.postTranslate(dx, dy);
                    setImageMatrix(imageMatrix);
                }

                lastTouchX = x;
                lastTouchY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset so the first event of the next touch starts a fresh reference point.
                lastPointerCount = 0;
                break;
        }

        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        // Must be set before the first layout, because verticalPadding and minScale are worked out
        // from it only then.
        this.horizontalPadding = horizontalPadding;
    }
}
