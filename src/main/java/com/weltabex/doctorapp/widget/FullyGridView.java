package com.weltabex.doctorapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** Grid in a scrolling page: it measures every row, as FullyListView does, so each item shows. */
public class FullyGridView extends GridView {

    public FullyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
