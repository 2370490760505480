/*
 * Animates a radar: each draw paints three evenly spaced rings and a radius line, advances the
 * line's angle and schedules the next frame while the view is shown.
 */
package com.mivevik.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar rings with a sweep line that turns while the view is shown.
 */
public class RadarScanView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int angle;

    public RadarScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(0xFF2196F3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the outer ring touches the nearer edges.
        float radius = Math.min(cx, cy);
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3, paint);
        }
        double rad = Math.toRadians(angle);
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(rad)), cy + (float) (radius * Math.sin(rad)), paint);
        // 6 degrees per 50 ms frame is one turn in 60 frames, three seconds; the modulo keeps the
        // angle in 0..354.
        angle = (angle + 6) % 360;
        // Once the view is not shown the loop stops; a redraw requested from elsewhere starts it
        // again.
        if (isShown()) {
            postInvalidateDelayed(50);
        }
    }
}
