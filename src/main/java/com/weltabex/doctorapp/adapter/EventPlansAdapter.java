/*
 * RecyclerView adapter listing event plans as name and price rows; onCreateViewHolder delegates to
 * createHolder, and onBindViewHolder delegates to bindPlan. The list comes from setPlans and may
 * be null, which shows no rows.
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

public class EventPlansAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<EventPlans> plans = new ArrayList<>();
    private Context context;

    public EventPlansAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return plans == null ? 0 : plans.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PlanViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params without adding it twice.
        return new PlanViewHolder(inflater.inflate(R.layout.adapter_price_explanation, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindPlan((PlanViewHolder) holder, position);
    }

    public void bindPlan(PlanViewHolder holder, final int position) {
        holder.nameText.setText(plans.get(position).getName());
        // The price gets the yuan sign and a space in front, so 120 becomes "¥ 120".
        holder.priceText.setText("¥ " + plans.get(position).getPrice());
        // The divider is hidden only on the last row. Both states are set explicitly because
        // holders are recycled between positions.
        if (position == plans.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the reference only; the caller calls notifyDataSetChanged to refresh.
     */
    public void setPlans(List<EventPlans> plans) {
        this.plans = plans;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class PlanViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView priceText;
        View divider;

        public PlanViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.price_explanation_text);
            priceText = (TextView) itemView.findViewById(R.id.explanation_price);
            divider = itemView.findViewById(R.id.line_view);
        }
    }
}
