/*
 * Lets a GridView grow to the height of all its rows by replacing whatever height spec the parent
 * passes.
 */
package com.mivevik.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView as tall as all its rows, for a grid inside a scrolling list: the list measures its
 * rows with no height limit, and a plain GridView measured so is one row high.
 */
public class FullHeightGridView extends GridView {

    public FullHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 because a measure spec keeps its mode in the top two bits, so the
        // size must fit in the rest.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
