/*
 * Backs a ListView of advanced study listings inside a Fragment, using the Fragment's context for
 * inflation, colours and image loading. getView reuses rows through a holder stored as the view
 * tag and styles the status badge from the study's status code. It fills the text fields, loads
 * the hospital logo with Picasso, and opens the detail screen on tap. The click starts the detail
 * screen through the Fragment, so the result goes to that Fragment's onActivityResult with request
 * code 1.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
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

public class AdvancedStudiesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<AdvancedStudies> studies = new ArrayList<>();
    private Fragment fragment;

    public AdvancedStudiesAdapter(Fragment fragment) {
        inflater = LayoutInflater.from(fragment.getContext());
        this.fragment = fragment;
    }

    /**
     * Replaces the list reference only; the ListView redraws after the caller calls
     * notifyDataSetChanged. A null list is allowed and shows zero rows.
     */
    public void setStudies(List<AdvancedStudies> studies) {
        this.studies = studies;
    }

    @Override
    public int getCount() {
        return studies == null ? 0 : studies.size();
    }

    @Override
    public Object getItem(int position) {
        return studies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AdvancedStudiesHolder holder = null;
        // The first use of a row inflates the layout and caches its child views in a holder kept
        // as the view tag. Recycled rows take the holder back and skip the findViewById lookups.
        if (convertView == null) {
            holder = new AdvancedStudiesHolder();
            convertView = inflater.inflate(R.layout.adapter_popular_advanced_studies, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.study_title);
            holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.dayTotalText = (TextView) convertView.findViewById(R.id.day_total_text);
            holder.hospitalLogo = (ImageView) convertView.findViewById(R.id.hospital_logo);
            holder.hospitalNameText = (TextView) convertView.findViewById(R.id.hospital_name);
            holder.totalPeopleText = (TextView) convertView.findViewById(R.id.total_people);
            holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.status_lout);
            convertView.setTag(holder);
        } else {
            holder = (AdvancedStudiesHolder) convertView.getTag();
        }

        // There are three styles. "apply" gets the sign-up background with the accent text colour,
        // and "ended" gets a plain background with an end badge. Any other status gets the
        // in-progress background. Each branch sets all three properties, so a recycled row never
        // keeps the previous study's style.
        String studyStatus = studies.get(position).getStatus();
        if (studyStatus.equals("apply")) {
            holder.statusLayout.setBackgroundResource(R.drawable.sign_up_background);
            holder.statusText.setBackgroundResource(R.drawable.study_white_background);
            holder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.case_subtitle_mark));
        } else if (studyStatus.equals("ended")) {
            holder.statusLayout.setBackgroundResource(R.drawable.null_background);
            holder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            holder.statusText.setBackgroundResource(R.drawable.end_text_background);
        } else {
            holder.statusLayout.setBackgroundResource(R.drawable.doing_background);
            holder.statusText.setBackgroundResource(R.drawable.study_white_background);
            holder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
        }

        holder.titleText.setText(studies.get(position).getTitle());
        holder.statusText.setText(studies.get(position).getStatus_name());
        // The start time and the day total are wrapped in fixed Chinese labels; for example, 5
        // days becomes a "total 5 days" phrase.
        holder.timeText.setText(studies.get(position).getStart_at() + " 开始");
        holder.dayTotalText.setText("共" + studies.get(position).getTotal_days() + "天");
        holder.totalPeopleText.setText(studies.get(position).getUsers_count());
        holder.hospitalNameText.setText(studies.get(position).getHospital_name() + "  " + studies.get(position).getDepartment());

        // The default hospital logo serves both as the placeholder while loading and as the image
        // when loading fails.
        Picasso.with(fragment.getContext())
                .load(studies.get(position).getHospital_logo())
                .error(R.mipmap.hospital_default_logo)
                .placeholder(R.mipmap.hospital_default_logo)
                .into(holder.hospitalLogo);

        // A new listener is set on every bind, so the captured position always matches the row's
        // current item. It reads the list at click time, so the list must still hold that index.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", studies.get(position).getId());
                intent.setClass(fragment.getContext(), AdvancedStudiesDetailActivity.class);
                fragment.startActivityForResult(intent, 1);
            }
        });

        return convertView;
    }

    class AdvancedStudiesHolder {
        TextView titleText;
        TextView statusText;
        TextView timeText;
        TextView dayTotalText;
        ImageView hospitalLogo;
        TextView hospitalNameText;
        TextView totalPeopleText;
        RelativeLayout statusLayout;
    }
}
