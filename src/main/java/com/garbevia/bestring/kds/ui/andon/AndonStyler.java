package com.garbevia.bestring.kds.ui.andon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.ui.AndonLevel;

/**
 * Paints the andon levels from the kds colours: a filled rounded background, an ink that reads on
 * it, and a glyph whose shape alone tells the level (circle OK, triangle WARN, square STOP, ring
 * UNKNOWN, bar OFF), so colour is never the only cue.
 */
public class AndonStyler {

    private final Context context;
    private final float density;

    public AndonStyler(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** A fresh fill for the level, its corners rounded by {@code radiusDp}. */
    public Drawable background(AndonLevel level, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(radiusDp * density);
        d.setColor(fill(level));
        if (level == AndonLevel.OFF) {
            // OFF has no fill of its own, so an outline keeps the area visible.
            d.setStroke(Math.max(1, Math.round(density)), color(R.color.kds_hair));
        }
        return d;
    }

    /** The level's glyph in its ink, drawn to whatever bounds the view gives it. */
    public Drawable glyph(AndonLevel level) {
        return new Glyph(level, ink(level), 2f * density);
    }

    /** The text colour that reads on the level's background. */
    public int ink(AndonLevel level) {
        switch (level) {
            case OK: return color(R.color.kds_ready_ink);
            case WARN: return color(R.color.kds_warn_ink);
            case STOP: return color(R.color.kds_alert_ink);
            case UNKNOWN: return color(R.color.kds_info_ink);
            default: return color(R.color.kds_ink2);
        }
    }

    private int fill(AndonLevel level) {
        switch (level) {
            case OK: return color(R.color.kds_ok);
            case WARN: return color(R.color.kds_warn);
            case STOP: return color(R.color.kds_alert);
            case UNKNOWN: return color(R.color.kds_info);
            default: return color(R.color.kds_field);
        }
    }

    private int color(int res) {
        return ContextCompat.getColor(context, res);
    }

    /** One level's shape, centred in the largest square that fits its bounds. */
    private static final class Glyph extends Drawable {
        private final AndonLevel level;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float strokePx;

        Glyph(AndonLevel level, int color, float strokePx) {
            this.level = level;
            this.strokePx = strokePx;
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float side = Math.min(b.width(), b.height());
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float r = side / 2f;
            paint.setStyle(Paint.Style.FILL);
            switch (level) {
                case OK:
                    canvas.drawCircle(cx, cy, r, paint);
                    break;
                case WARN:
                    Path p = new Path();
                    p.moveTo(cx, cy - r);
                    p.lineTo(cx + r, cy + r);
                    p.lineTo(cx - r, cy + r);
                    p.close();
                    canvas.drawPath(p, paint);
                    break;
                case STOP:
                    canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                    break;
                case UNKNOWN:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokePx);
                    canvas.drawCircle(cx, cy, r - strokePx / 2f, paint);
                    break;
                default:
                    canvas.drawRect(cx - r, cy - strokePx, cx + r, cy + strokePx, paint);
                    break;
            }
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
}
