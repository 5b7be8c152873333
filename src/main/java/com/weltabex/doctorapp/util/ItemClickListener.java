/*
 * Callback for a tap on a RecyclerView item and the view that was tapped.
 */
package com.weltabex.doctorapp.util;

import android.view.View;

/**
 * RecyclerView条目的点击回调，position为条目在适配器中的位置
 *
 */
public interface ItemClickListener {
  void onItemClick(View view, int position);
}
