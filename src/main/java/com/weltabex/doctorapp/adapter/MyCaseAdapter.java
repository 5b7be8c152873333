/*
 * Binds a list of RemoteCase records to list rows that show date, patient, diagnosis, purpose,
 * status and an optional star rating. The caller hands over its list with setData and must refresh
 * the adapter itself, because setData does not notify. Rows are recycled through a holder kept in
 * the view tag, so getView rewrites every field on each bind. Tapping a row opens
 * CaseDetailActivity for that case's id.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.CaseDetailActivity;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class MyCaseAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts empty so getCount is 0 before setData; setData may replace it with null, which
     * getCount also reports as 0.
     */
    private List<RemoteCase> mList = new ArrayList<>();

    public MyCaseAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy and does not call notifyDataSetChanged, so
     * the caller must do that after setting or changing the data.
     */
    public void setData(List<RemoteCase> data) {
        mList = data;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        orderViewHolder holder = null;
        // First use of a row: inflate the layout, look up its views once and store them in a
        // holder on the tag; recycled rows reuse that holder instead of searching again.
        if (convertView == null) {
            holder = new orderViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_case, null);
            holder.created_at= (TextView) convertView.findViewById(R.id.created_at);
            holder.patient_name= (TextView) convertView.findViewById(R.id.patient_name);
            holder.primary_diagnosis= (TextView) convertView.findViewById(R.id.primary_diagnosis);
            holder.purpose= (TextView) convertView.findViewById(R.id.purpose);
            holder.status= (TextView) convertView.findViewById(R.id.status);
            holder.item_lout= (LinearLayout) convertView.findViewById(R.id.item_lout);
            holder.rating_bar_lout= (LinearLayout) convertView.findViewById(R.id.rating_bar_lout);
            holder.rating_bar= (RatingBar) convertView.findViewById(R.id.rating_bar);
            convertView.setTag(holder);
        } else {
            holder = (orderViewHolder) convertView.getTag();
        }
        if (mList.size() > 0) {
            // The creation time is turned to text, formatted by TextUtil.formatDate and shown
            // after a fixed label prefix.
            holder.created_at.setText("申请日期："+TextUtil.formatDate(mList.get(position).getCreated_at().toString()));
            holder.patient_name.setText(mList.get(position).getPatient_name()+"        "
                                       +mList.get(position).getPatient_gender()+"       "
                                       +mList.get(position).getPatient_age());
            holder.primary_diagnosis.setText(mList.get(position).getPrimary_diagnosis());
            holder.purpose.setText(mList.get(position).getPurpose());
            // An ASSIGNED case gets the status_other colour and any other status gets hint_text;
            // both branches set a colour because a recycled row would otherwise keep the previous
            // row's colour.
            if(!Commbean.ASSIGNED.equals(mList.get(position).getStatus())){
                holder.status.setTextColor(mContext.getResources().getColor(R.color.hint_text));
            }else {
                holder.status.setTextColor(mContext.getResources().getColor(R.color.status_other));
            }
            holder.status.setText(mList.get(position).getStatus_name());
            // A survey_star below 1 hides the rating layout, e.g. 0 shows no stars; a value such
            // as 3 shows the layout and sets the bar to 3.
            if(mList.get(position).getSurvey_star()<1){
                holder.rating_bar_lout.setVisibility(View.GONE);
            }else {
                holder.rating_bar_lout.setVisibility(View.VISIBLE);
                holder.rating_bar.setRating(mList.get(position).getSurvey_star());
            }
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.item_lout.getLayoutParams();
            // The listener is replaced on every bind, so a recycled row opens the case at its
            // current position, passed as the "id" extra.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.putExtra("id",mList.get(position).getId());
                    intent.setClass(mContext,CaseDetailActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }
    /**
     * Holds the row's looked-up views; one instance lives in each row's tag.
     */
    class orderViewHolder {
        TextView created_at;
        TextView patient_name;
        TextView primary_diagnosis;
        TextView purpose;
        TextView status;
        LinearLayout item_lout,rating_bar_lout;
        RatingBar rating_bar;
    }
}
