/*
 * Binds a list of title strings to rows with a text view and a divider, hiding the divider under
 * the last title. setTitles replaces the list, getCount treats a null list as empty, and getView
 * reuses rows through a holder kept in the view's tag.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;

import java.util.ArrayList;
import java.util.List;

public class TitleAdapter extends BaseAdapter {

    private List<String> titles = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public TitleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setTitles(List<String> titles) {
        // Keeps the caller's list reference; rows already shown change only after
        // notifyDataSetChanged.
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        TitleViewHolder holder;
        if (converView == null){
            holder = new TitleViewHolder();
            converView = inflater.inflate(R.layout.adapter_select_title,null);
            holder.titleText = (TextView) converView.findViewById(R.id.title_content);
            holder.divider = converView.findViewById(R.id.line_view);
            converView.setTag(holder);
        } else {
            holder = (TitleViewHolder) converView.getTag();
        }

        holder.titleText.setText(titles.get(position));
        // With three titles, position 2 is last and hides its divider while positions 0 and 1 show
        // it; the else branch is needed because a recycled row may come from the last position.
        if (position == titles.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return converView;
    }

    class TitleViewHolder {
        TextView titleText;
        View divider;
    }
}
