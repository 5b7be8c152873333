/*
 * Fills a ListView with one row per advanced-study entry, showing its title, status, start time,
 * duration, signup count, hospital name with department, and a hospital logo that Picasso loads.
 * The caller hands over the list through setData. BaseAdapter then calls getCount and getView to
 * build rows, and rows are reused through a ViewHolder kept in each view's tag. Tapping a row
 * opens the detail activity for that entry's id.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.AdvancedStudiesDetailActivity;
import com.weltabex.doctorapp.entity.AdvancedStudies;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PopularAdvancedStudiesAdapter extends BaseAdapter {

    /**
     * Starts as an empty list. setData may replace it with null, which getCount reports as zero
     * rows.
     */
    private List<AdvancedStudies> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    public PopularAdvancedStudiesAdapter(Context context) {
        mList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Keeps the caller's list by reference, not as a copy, so the caller and the adapter share the
     * same list.
     */
    public void setData(List<AdvancedStudies> data) {
        this.mList = data;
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
        // The position doubles as the row id, so an entry's id changes whenever entries before it
        // are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available. The layout is inflated and its
        // child views are looked up once, then stored in the tag; recycled rows take those views
        // back from the tag instead.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_popular_advanced_studies, null);
            holder.study_title = (TextView)convertView.findViewById(R.id.study_title);
            holder.status_text = (TextView)convertView.findViewById(R.id.status_text);
            holder.time_text = (TextView)convertView.findViewById(R.id.time_text);
            holder.day_total_text = (TextView)convertView.findViewById(R.id.day_total_text);
            holder.hospital_logo = (ImageView)convertView.findViewById(R.id.hospital_logo);
            holder.hospital_name = (TextView)convertView.findViewById(R.id.hospital_name);
            holder.total_people = (TextView)convertView.findViewById(R.id.total_people);
            holder.status_lout = (RelativeLayout)convertView.findViewById(R.id.status_lout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The status string picks the row's styling. "apply" and "ended" each have their own
        // backgrounds and text colour, and any other value gets the third style. Every branch sets
        // all three properties, so a recycled row never keeps the previous entry's look.
        String status = mList.get(position).getStatus();
        if (status.equals("apply")) {
            holder.status_lout.setBackgroundResource(R.drawable.sign_up_background);
            holder.status_text.setBackgroundResource(R.drawable.study_white_background);
            holder.status_text.setTextColor(ContextCompat.getColor(mContext, R.color.balance_text));
        } else if (status.equals("ended")) {
            holder.status_lout.setBackgroundResource(R.drawable.null_background);
            holder.status_text.setTextColor(ContextCompat.getColor(mContext, R.color.hint_text));
            holder.status_text.setBackgroundResource(R.drawable.rejected_text_background);
        } else {
            holder.status_lout.setBackgroundResource(R.drawable.doing_background);
            holder.status_text.setBackgroundResource(R.drawable.study_white_background);
            holder.status_text.setTextColor(ContextCompat.getColor(mContext, R.color.hint_text));
        }


        holder.study_title.setText(mList.get(position).getTitle());
        holder.status_text.setText(mList.get(position).getStatus_name());
        // The start time is followed by a fixed label and a "  |  " separator, so the duration
        // text that follows reads as one line.
        holder.time_text.setText(mList.get(position).getStart_at() + " 开始" + "  |  ");
        // total_days is wrapped between a fixed prefix and suffix character.
        holder.day_total_text.setText("共" + mList.get(position).getTotal_days() + "天");
        holder.total_people.setText("已报名人数  " + mList.get(position).getUsers_count());
        holder.hospital_name.setText(mList.get(position).getHospital_name() + "  " + mList.get(position).getDepartment());

        // Picasso loads the logo URL into the ImageView off the main thread. The default hospital
        // logo shows while loading and stays if the load fails.
        Picasso.with(mContext).load(mList.get(position).getHospital_logo())
                .error(R.mipmap.hospital_default_logo)
                .placeholder(R.mipmap.hospital_default_logo)
                .into(holder.hospital_logo);

        // A new listener is attached on every bind and replaces the one left from the row's
        // earlier use. The click therefore always uses this call's position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Only the entry's id is passed to the detail screen, under the key "id".
                intent.putExtra("id", mList.get(position).getId());
                intent.setClass(mContext, AdvancedStudiesDetailActivity.class);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }


    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView study_title;
        TextView status_text;
        TextView time_text;
        TextView day_total_text;
        ImageView hospital_logo;
        TextView hospital_name;
        TextView total_people;
        RelativeLayout status_lout;
    }

}
