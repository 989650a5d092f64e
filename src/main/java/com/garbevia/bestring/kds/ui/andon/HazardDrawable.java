package com.garbevia.bestring.kds.ui.andon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Diagonal hazard stripes on a transparent ground: the mark of a ticket being cooked. Each stripe
 * and each gap is {@code unitPx} wide, slanting up to the right at 45 degrees.
 */
public class HazardDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float unitPx;

    public HazardDrawable(int color, float unitPx) {
        this.unitPx = unitPx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float h = b.height();
        canvas.save();
        canvas.clipRect(b);
        Path stripes = new Path();
        // Start far enough left that the first slanted stripe already covers the bottom-left corner.
        for (float x = b.left - h; x < b.right; x += 2 * unitPx) {
            stripes.moveTo(x, b.bottom);
            stripes.lineTo(x + unitPx, b.bottom);
            stripes.lineTo(x + unitPx + h, b.top);
            stripes.lineTo(x + h, b.top);
            stripes.close();
        }
        canvas.drawPath(stripes, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
