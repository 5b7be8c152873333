/*
 * Binds a RecyclerView list of event plans, and each row shows the plan's name and its price after
 * a yuan sign. The caller supplies the list through setData. onCreateViewHolder inflates a row
 * whose holder looks up its views once, and onBindViewHolder fills them and hides the divider on
 * the last row.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.EventPlans;

import java.util.ArrayList;
import java.util.List;

public class PriceExplanationAdapter extends RecyclerView.Adapter<PriceExplanationAdapter.AdvancedViewHolder> {

    private List<EventPlans> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    public PriceExplanationAdapter(Context context) {
        mList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public AdvancedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row the parent's layout params without
        // attaching it. RecyclerView attaches rows itself.
        return new AdvancedViewHolder(mInflater.inflate(R.layout.adapter_price_explanation, parent, false));
    }

    @Override
    public void onBindViewHolder(AdvancedViewHolder holder, final int position) {

        holder.price_explanation_text.setText(mList.get(position).getName());
        holder.explanation_price.setText("¥ " + mList.get(position).getPrice());

        // Only the last row hides its divider. Other rows set it visible again, because a recycled
        // holder may have been the last row before. With three plans, position 2 hides it and
        // positions 0 and 1 show it.
        if (position == mList.size() - 1) {
            holder.line_view.setVisibility(View.GONE);
        } else {
            holder.line_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the caller's list by reference; a null list yields zero items in getItemCount.
     */
    public void setData(List<EventPlans> data) {
        this.mList = data;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    class AdvancedViewHolder extends RecyclerView.ViewHolder {
        TextView price_explanation_text;
        TextView explanation_price;
        View line_view;

        public AdvancedViewHolder(View itemView) {
            super(itemView);
            price_explanation_text = (TextView)itemView.findViewById(R.id.price_explanation_text);
            explanation_price = (TextView)itemView.findViewById(R.id.explanation_price);
            line_view = (View) itemView.findViewById(R.id.line_view);
        }
    }

}
