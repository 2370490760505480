/*
 * Stand-in for the MetroLoadingView UI library, which no registry serves: a row of dots that
 * moves while the loading animation runs. a() starts it, b() stops it, c() tells whether it runs.
 */
package com.mmga.metroloading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MetroLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private int step;

    public MetroLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2196F3);
    }

    public void a() {
        running = true;
        invalidate();
    }

    public void b() {
        running = false;
        invalidate();
    }

    public boolean c() {
        return running;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }
        float r = getHeight() / 4f;
        for (int i = 0; i < 5; i++) {
            float x = ((step + i * 12) % 60) / 60f * getWidth();
            canvas.drawCircle(x, getHeight() / 2f, r, paint);
        }
        step++;
        postInvalidateDelayed(50);
    }
}
