/*
 * Lets the user pick a rating by touch across five equal slices of the view's width. Down and move
 * set a pending rating that is drawn and passed to onPendingRating; lifting the finger fixes
 * rating, clears the pending one and calls onRatingChanged. While a finger is down the faces show
 * the pending rating, otherwise the fixed one.
 */
package com.mivevik.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rating of 1 to 5 picked by sliding over five faces; the rating is the face under the finger
 * when it lifts. It is 0 until the user rates.
 */
public class SmileBar extends View {

    /**
     * Called only from onTouchEvent, and only when a listener is set.
     */
    public interface RatingListener {
        void onRatingStart();

        void onPendingRating(int rating);

        void onRatingChanged(int rating);
    }

    private static final int STEPS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RatingListener listener;
    private int rating;
    /**
     * Non-zero only while a finger is down; it then takes precedence over rating in drawing.
     */
    private int pendingRating;

    public SmileBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingSliderChangeListener(RatingListener listener) {
        this.listener = listener;
    }

    public int getRating() {
        return rating;
    }

    private int ratingAt(float x) {
        // Maps x to a slice: with width 500 each slice is 100, so x 250 gives 3. Touches beyond
        // either edge clamp to 1 or 5, and a zero width counts as 1 to avoid dividing by zero.
        int step = (int) (x * STEPS / Math.max(getWidth(), 1)) + 1;
        return Math.max(1, Math.min(STEPS, step));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onRatingStart();
                }
                // falls through: the first touch already points at a rating
            case MotionEvent.ACTION_MOVE:
                pendingRating = ratingAt(event.getX());
                if (listener != null) {
                    listener.onPendingRating(pendingRating);
                }
                invalidate();
                // Returning true for the down event keeps the following move and up events coming
                // to this view.
                return true;
            case MotionEvent.ACTION_UP:
                rating = ratingAt(event.getX());
                pendingRating = 0;
                if (listener != null) {
                    listener.onRatingChanged(rating);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) STEPS;
        int shown = pendingRating > 0 ? pendingRating : rating;
        for (int i = 0; i < STEPS; i++) {
            // Faces before the shown rating are amber, the rest grey; a rating of 0 leaves all
            // five grey.
            paint.setColor(i < shown ? 0xFFFFB300 : 0xFFBDBDBD);
            canvas.drawCircle(width * i + width / 2, getHeight() / 2f, Math.min(width, getHeight()) / 2.5f, paint);
        }
    }
}
