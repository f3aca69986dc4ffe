/*
 * Draws the crop overlay: a translucent dark mask over the whole view except for a centred circle,
 * then a thin white outline of that circle. The circle's diameter is the view width minus twice
 * horizontalPadding. CropImageLayout gives this view and CropZoomImageView the same padding, so
 * the circle sits inside the square that view crops.
 */
package com.zaldedor.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CropImageBorderView extends View {

    private Paint paint;
    /**
     * Given in dp and converted to pixels by the three-argument constructor, which the other two
     * constructors reach.
     */
    private int borderWidth = 1;
    private int borderColor = Color.parseColor("#FFFFFF");
    private Path path;
    private int diameter;
    private int topOffset;
    private int horizontalPadding = 200;

    public CropImageBorderView(Context context) {
        this(context, null);
    }

    public CropImageBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());
        paint = createPaint(context);
        path = new Path();
    }

    /**
     * Builds an anti-aliased, opaque white pen one dp wide, in stroke style so drawCircle draws
     * only the ring and does not fill it.
     */
    public Paint createPaint(Context context) {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 设置画笔颜色
        paint.setColor(Color.parseColor("#FFFFFFFF"));
        // 设置画笔宽度
        paint.setStrokeWidth(px);
        // 设置画笔风格
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: a 1080x1920 view with padding 200 gives diameter 680, topOffset 620 and radius
        // 340. The halving uses integer division, so an odd diameter such as 681 also gives 340.
        diameter = getWidth() - horizontalPadding * 2;
        topOffset = (getHeight() - diameter) / 2;
        float centreX = getWidth() / 2;
        float centreY = getHeight() / 2;
        float radius = diameter / 2;
        path.reset();
        path.addCircle(centreX, centreY, radius, Path.Direction.CW);
        //从canvas中裁剪制定的path（圆形区域），并设置填充方式（在圆形区域中不绘制阴影）
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        //绘制半透明遮罩
        canvas.drawColor(Color.parseColor("#aa000000"));
        if (Build.VERSION.SDK_INT < 23) {
            canvas.restore();
        }
        //绘制圆圈
        canvas.drawCircle(centreX, centreY, radius, paint);
    }

    /**
     * Does not invalidate the view, so the new value first shows at the next onDraw.
     */
    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }
}
