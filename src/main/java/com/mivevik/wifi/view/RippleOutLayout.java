/*
 * Animates three expanding, fading circles behind the layout's children while rippling is set;
 * each frame advances step and schedules the next, and stopRipple ends the loop at the next draw.
 */
package com.mivevik.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws rings spreading out from its centre between startRipple and
 * stopRipple.
 */
public class RippleOutLayout extends RelativeLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean rippling;
    private int step;

    public RippleOutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout skips onDraw by default; without this the rings never appear.
        setWillNotDraw(false);
        paint.setColor(0xFF2196F3);
    }

    public void startRipple() {
        rippling = true;
        invalidate();
    }

    public void stopRipple() {
        rippling = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!rippling) {
            return;
        }
        float radius = Math.max(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < 3; i++) {
            // Rings are 20 steps apart in a 60-step cycle: at step 10 they sit at 10, 30 and 50
            // sixtieths of the radius, each fading as it grows.
            float share = ((step + i * 20) % 60) / 60f;
            paint.setAlpha((int) (255 * (1 - share)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * share, paint);
        }
        step++;
        postInvalidateDelayed(50);
    }
}
