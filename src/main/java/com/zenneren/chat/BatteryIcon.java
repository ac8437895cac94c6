/*
 * A battery outline with its terminal cap, filled in proportion to the percent (nothing filled for
 * an unknown level), drawn in one colour for the status strip.
 */
package com.zenneren.chat;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class BatteryIcon extends Drawable {
    private final int percent;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BatteryIcon(int percent, int color, float density) {
        this.percent = percent; this.density = density;
        paint.setColor(color);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float line = density, body = bounds.right - 2 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line);
        canvas.drawRect(bounds.left + line / 2, bounds.top + line / 2, body - line / 2, bounds.bottom - line / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(body, bounds.top + bounds.height() / 3f, bounds.right, bounds.bottom - bounds.height() / 3f, paint);
        if (percent > 0) {
            float left = bounds.left + 2 * line, width = body - 2 * line - left;
            canvas.drawRect(left, bounds.top + 2 * line, left + width * Math.min(100, percent) / 100f, bounds.bottom - 2 * line, paint);
        }
    }

    @Override public int getIntrinsicWidth() { return Math.round(20 * density); }
    @Override public int getIntrinsicHeight() { return Math.round(10 * density); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
