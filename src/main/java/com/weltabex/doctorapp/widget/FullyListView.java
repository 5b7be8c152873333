package com.weltabex.doctorapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List for rows nested in another list or in a scrolling page. The outer view measures it with an
 * unbounded height, where a ListView would take the height of its first row only; this one
 * measures every row, so the list takes its full height and each item shows.
 */
public class FullyListView extends ListView {

    public FullyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
