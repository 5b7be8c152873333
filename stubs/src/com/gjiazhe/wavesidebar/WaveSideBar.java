// Replaces WaveSideBar: an index bar that draws its index items top to bottom, highlights the one
// under the finger and reports it to its listener when a touch moves onto it.
package com.gjiazhe.wavesidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class WaveSideBar extends View {
    public interface OnSelectIndexItemListener {
        void onSelectIndexItem(String index);
    }

    /**
     * The bar starts with no items here; the library's WaveSideBar starts with A to Z and #.
     */
    private String[] indexItems = new String[0];
    private int current = -1;
    private OnSelectIndexItemListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveSideBar(Context context) {
        this(context, null);
    }

    public WaveSideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attrs go only to View here, so no sidebar_ styled attributes are read; the library's
        // bar takes its text colour, size and position from them.
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setIndexItems(String... indexItems) {
        this.indexItems = indexItems;
        current = -1;
        invalidate();
    }

    public void setOnSelectIndexItemListener(OnSelectIndexItemListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return indexItems.length == 0 ? 0 : (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / indexItems.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < indexItems.length; i++) {
            paint.setColor(i == current ? Color.rgb(0x21, 0x96, 0xF3) : Color.DKGRAY);
            paint.setFakeBoldText(i == current);
            float baseline = getPaddingTop() + itemHeight * i + itemHeight / 2 - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(indexItems[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indexItems.length == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = (int) ((event.getY() - getPaddingTop()) / itemHeight());
                index = Math.max(0, Math.min(indexItems.length - 1, index));
                if (index != current) {
                    current = index;
                    invalidate();
                    if (listener != null) {
                        listener.onSelectIndexItem(indexItems[index]);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
