/*
 * Custom view that paints a scanner frame over a camera preview on every draw, sizing everything
 * from the view's current width and height; drawViewfinder only asks for a redraw.
 */
package com.galsabex.ski.twodimcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galsabex.ski.util.DisplayUtil;

/**
 * 扫描框：darkens the preview around a centred square and draws the square's border.
 */
public class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.WHITE;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frameWidth;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameWidth = DisplayUtil.dip2px(context, 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square takes two thirds of the shorter side.
        int size = Math.min(width, height) * 2 / 3;
        // Example: a 1080 x 1920 view gives size 720, left 180, top 600, right 900, bottom 1320.
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        int right = left + size;
        int bottom = top + size;

        // 扫描框外的阴影
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands that do not overlap: full width above and below the square, and the two sides
        // level with it, so the mask alpha is applied once everywhere.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        // 扫描框边框
        paint.setStyle(Paint.Style.STROKE);
        // frameWidth is 2 dp converted to pixels once in the constructor.
        paint.setStrokeWidth(frameWidth);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
