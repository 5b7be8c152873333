package com.weltabex.doctorapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A root layout that reports the soft keyboard. In a window that resizes for the keyboard, the
 * layout shrinks when the keyboard shows and grows back when it hides.
 */
public class InputMethodRelativeLayout extends RelativeLayout {

    public interface OnSizeChangedListenner {
        /**
         * @param shown  whether the keyboard has just appeared
         * @param w      the layout's width
         * @param h      the keyboard's height: how much the layout shrank or grew back
         */
        void onSizeChange(boolean shown, int w, int h);
    }

    private OnSizeChangedListenner listener;

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListenner(OnSizeChangedListenner listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (oldh 0) and rotations (width changes) are not the keyboard.
        if (listener != null && oldh != 0 && w == oldw) {
            listener.onSizeChange(h < oldh, w, Math.abs(oldh - h));
        }
    }
}
