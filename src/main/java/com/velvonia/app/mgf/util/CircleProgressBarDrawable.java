/*
 * Draws Fresco's download progress as a centred ring: a full track circle, then an arc for the
 * current level. Its size follows the bounds: the radius is one sixth of the shorter side, and the
 * stroke one sixth of the radius but at least 2 px.
 */
package com.velvonia.app.mgf.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Fresco progress bar drawn as a ring: the background colour for the track and the colour for an
 * arc covering the level (0..10000) clockwise from the top.
 */
public class CircleProgressBarDrawable extends ProgressBarDrawable {
    private static final int MAX_LEVEL = 10000;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public CircleProgressBarDrawable() {
        mRingPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable the level change needs a redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        int level = getLevel();
        if (getHideWhenZero() && level == 0) {
            return;
        }

        Rect bounds = getBounds();
        // Example: 600 x 300 bounds give radius 50 and stroke about 8.3; level 2500 draws a 90
        // degree arc.
        float size = Math.min(bounds.width(), bounds.height()) / 6f;
        float stroke = Math.max(2f, size / 6f);
        mOval.set(bounds.centerX() - size, bounds.centerY() - size, bounds.centerX() + size, bounds.centerY() + size);
        mRingPaint.setStrokeWidth(stroke);

        mRingPaint.setColor(getBackgroundColor());
        canvas.drawOval(mOval, mRingPaint);
        mRingPaint.setColor(getColor());
        canvas.drawArc(mOval, -90, 360f * level / MAX_LEVEL, false, mRingPaint);
    }

    @Override
    public Drawable cloneDrawable() {
        // Only the colours and the hide-when-zero flag are copied; level and bounds are not.
        CircleProgressBarDrawable copy = new CircleProgressBarDrawable();
        copy.setBackgroundColor(getBackgroundColor());
        copy.setColor(getColor());
        copy.setHideWhenZero(getHideWhenZero());
        return copy;
    }
}
