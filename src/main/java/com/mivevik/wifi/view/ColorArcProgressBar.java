/*
 * Draws a gauge: a grey 270 degree track, then over it an arc in the sendClor colour whose sweep
 * is the share currentValues is of maxValues; the setters store a value and ask for a redraw.
 */
package com.mivevik.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mivevik.wifi.R;

/**
 * A 270 degree arc whose coloured part shows the current value against the maximum.
 */
public class ColorArcProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float maxValues;
    private float currentValues;

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(24);
    }

    public void setMaxValues(float maxValues) {
        this.maxValues = maxValues;
        invalidate();
    }

    public void setCurrentValues(float currentValues) {
        // Clamped to the maximum known at this moment, so setMaxValues must come first; a later,
        // larger maximum does not lift a value already cut.
        this.currentValues = Math.min(currentValues, maxValues);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so the thick stroke stays inside the view.
        bounds.set(24, 24, getWidth() - 24, getHeight() - 24);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(bounds, 135, 270, false, paint);
        paint.setColor(getResources().getColor(R.color.sendClor));
        // Starts at 135 degrees, lower left, and runs clockwise: max 200 and current 50 sweep 67.5
        // degrees. A maximum of zero or less draws no coloured arc instead of dividing by it.
        canvas.drawArc(bounds, 135, maxValues > 0 ? 270 * currentValues / maxValues : 0, false, paint);
    }
}
