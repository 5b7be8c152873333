package com.weltabex.doctorapp.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds a {@link Pullable} content view (PullableListView, PullableGridView). Dragging the content
 * down while it shows its top, past a threshold, refreshes; dragging it up while it shows its
 * bottom loads more. The owner reports the outcome with refreshFinish / loadmoreFinish
 * (SUCCEED or FAIL), after which the content springs back.
 */
public class PullToRefreshLayout extends RelativeLayout {

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private static final int INIT = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;
    /** The content follows the finger at half its speed. */
    private static final float RESISTANCE = 2f;
    /** How long the result line stays before the content springs back, in ms. */
    private static final long RESULT_DELAY = 500;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener listener;
    private final TextView headHint;
    private final TextView footHint;
    private final int threshold;
    private int state = INIT;
    private float lastY;
    /** Distance the content is moved: above 0 pulled down, below 0 pulled up. */
    private float offset;
    /** Whether the current gesture has moved the content. */
    private boolean pulled;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        // Added before the inflated children, so they lie under the content and show as it moves.
        headHint = addHint(ALIGN_PARENT_TOP);
        footHint = addHint(ALIGN_PARENT_BOTTOM);
    }

    private TextView addHint(int verb) {
        TextView hint = new TextView(getContext());
        hint.setGravity(Gravity.CENTER);
        hint.setVisibility(INVISIBLE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, threshold);
        params.addRule(verb);
        addView(hint, params);
        return hint;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a refresh started by a pull; does nothing when no refresh is running. */
    public void refreshFinish(int result) {
        finish(REFRESHING, headHint, result == SUCCEED ? "刷新成功" : "刷新失败");
    }

    /** Ends a load started by a pull; does nothing when no load is running. */
    public void loadmoreFinish(int result) {
        finish(LOADING, footHint, result == SUCCEED ? "加载成功" : "加载失败");
    }

    private void finish(int runningState, TextView hint, String text) {
        if (state != runningState) {
            return;
        }
        hint.setText(text);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                state = INIT;
                offset = 0;
                moveContent();
            }
        }, RESULT_DELAY);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getY() - lastY) / RESISTANCE;
                lastY = ev.getY();
                View content = content();
                if (state == INIT && content != null) {
                    Pullable pullable = (Pullable) content;
                    if (offset > 0 || (offset == 0 && dy > 0 && pullable.canPullDown())) {
                        offset = Math.max(0, offset + dy);
                    } else if (offset < 0 || (offset == 0 && dy < 0 && pullable.canPullUp())) {
                        offset = Math.min(0, offset + dy);
                    }
                    pulled |= offset != 0;
                    moveContent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == INIT && offset != 0) {
                    release();
                }
                break;
            default:
                break;
        }
        // Once a gesture pulls the content, the children get it as cancelled, so a list neither
        // scrolls with it nor takes it for a tap.
        if (pulled) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    /** Past the threshold a pull starts a refresh or a load and holds there; short of it, it springs back. */
    private void release() {
        if (offset >= threshold) {
            state = REFRESHING;
            offset = threshold;
        } else if (-offset >= threshold) {
            state = LOADING;
            offset = -threshold;
        } else {
            offset = 0;
        }
        moveContent();
        if (state == REFRESHING) {
            headHint.setText("正在刷新...");
            listener.onRefresh(this);
        } else if (state == LOADING) {
            footHint.setText("正在加载...");
            listener.onLoadMore(this);
        }
    }

    private void moveContent() {
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        headHint.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        footHint.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        if (state == INIT) {
            headHint.setText(offset >= threshold ? "释放立即刷新" : "下拉刷新");
            footHint.setText(-offset >= threshold ? "释放立即加载" : "上拉加载更多");
        }
    }
}
