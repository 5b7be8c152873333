/*
 * Feeds a ListView with point-change records: each row shows the record's category, its formatted
 * creation time and its points amount, with positive amounts given a plus sign and a separate
 * color. setDetails replaces the backing list, which getCount, getItem and getView then read. Row
 * views are recycled through a ViewHolder kept in each view's tag, so getView inflates and looks
 * up child views only when no recycled view is passed in.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.IntegrationDetail;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class BalanceAdapter2 extends BaseAdapter {

    private List<IntegrationDetail> details = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public BalanceAdapter2(Context context){
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Keeps the given list by reference and does not notify the list view, so the caller must call
     * notifyDataSetChanged afterwards for the rows to refresh.
     */
    public void setDetails(List<IntegrationDetail> details) {
        this.details = details;
    }

    @Override
    public int getCount() {
        return details == null? 0:details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_balance,null);
            viewHolder.category = (TextView)convertView.findViewById(R.id.category);
            viewHolder.cashTime = (TextView)convertView.findViewById(R.id.cash_time);
            viewHolder.changeAmount = (TextView)convertView.findViewById(R.id.change_amount);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.category.setText(details.get(position).getCategory());
        viewHolder.cashTime.setText(TextUtil.formatDateTime(details.get(position).getCreated_at()));
        // Points arrive as a string parsed as a double, and only values above zero get the plus
        // sign because a negative string already carries its minus: "12" shows "+12", "-5" shows
        // "-5" and "0" shows "0". A non-numeric string makes parseDouble throw
        // NumberFormatException.
        if (Double.valueOf(Double.parseDouble(details.get(position).getPoints())) > 0){
            viewHolder.changeAmount.setText("+" + details.get(position).getPoints());
            viewHolder.changeAmount.setTextColor(context.getResources().getColor(R.color.balance_text));
        }else {
            viewHolder.changeAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.changeAmount.setText(details.get(position).getPoints());
        }

        return convertView;
    }

    class ViewHolder{
        TextView category;
        TextView cashTime;
        TextView changeAmount;
    }
}
