// Replaces the hongyang TagAdapter: the tags a TagFlowLayout shows, one view per item, and the
// selection it shows them with.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    /** The TagFlowLayout showing this adapter. */
    interface OnDataChangedListener {
        void onDataChanged();

        void onSelectionSet(Set<Integer> selected);
    }

    private final List<T> data;
    private OnDataChangedListener listener;
    private Set<Integer> selected = new HashSet<>();

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Selects exactly these positions. */
    public void setSelectedList(int... positions) {
        Set<Integer> selected = new HashSet<>();
        for (int position : positions) {
            selected.add(position);
        }
        setSelectedList(selected);
    }

    /** Selects exactly these positions. */
    public void setSelectedList(Set<Integer> positions) {
        selected = new HashSet<>(positions);
        if (listener != null) {
            listener.onSelectionSet(selected);
        }
    }

    /** The positions last given to setSelectedList. */
    Set<Integer> getPreselected() {
        return selected;
    }

    /** The items changed: the layout makes the tag views again, keeping the selection that still fits. */
    public void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }
}
