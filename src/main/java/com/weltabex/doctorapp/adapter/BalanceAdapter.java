/*
 * Binds balance history records to rows showing a category, a formatted time and a signed,
 * coloured amount. setItems replaces the list, getCount treats null as empty, and getView reuses
 * rows through the holder kept in each view's tag. The amount arrives as a string and is parsed
 * only to choose its sign prefix and colour; the text shown is the original string.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.BalanceDetailInfo;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class BalanceAdapter extends BaseAdapter {

    private List<BalanceDetailInfo> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public BalanceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<BalanceDetailInfo> items) {
        // Stores the caller's list reference; rows already on screen change only after
        // notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        BalanceViewHolder holder;
        if (converView == null){
            holder = new BalanceViewHolder();
            converView = inflater.inflate(R.layout.adapter_balance,null);
            holder.category = (TextView) converView.findViewById(R.id.category);
            holder.cashTime = (TextView) converView.findViewById(R.id.cash_time);
            holder.changeAmount = (TextView) converView.findViewById(R.id.change_amount);
            converView.setTag(holder);
        } else {
            holder = (BalanceViewHolder) converView.getTag();
        }
        holder.category.setText(items.get(position).getCategory());
        holder.cashTime.setText(TextUtil.formatDateTime(items.get(position).getCreated_at()));
        // The string must parse as a number, or parseDouble throws NumberFormatException. A
        // positive value such as "12.50" is shown as "+12.50" in balance_text colour, while zero
        // or a negative value such as "-3.00" is shown unchanged in colorPrimary.
        if (Double.valueOf(Double.parseDouble(items.get(position).getChange_amount())) > 0){
            holder.changeAmount.setText("+" + items.get(position).getChange_amount());
            holder.changeAmount.setTextColor(context.getResources().getColor(R.color.balance_text));
        } else {
            // Both branches set text and colour, because a recycled row may still carry the other
            // branch's colour.
            holder.changeAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.changeAmount.setText(items.get(position).getChange_amount());
        }
        return converView;
    }

    class BalanceViewHolder{
        TextView category;
        TextView cashTime;
        TextView changeAmount;
    }
}
