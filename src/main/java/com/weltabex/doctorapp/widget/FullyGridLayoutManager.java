package com.weltabex.doctorapp.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout for a RecyclerView inside a scrolling page. The RecyclerView then measures with an
 * unbounded height, and GridLayoutManager's auto-measure lays out every row, so the list takes
 * its full height and findViewByPosition finds each item's view.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
