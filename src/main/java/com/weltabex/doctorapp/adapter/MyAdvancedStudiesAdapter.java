/*
 * Lists a user's MyAdvancedStudies sign-ups as rows of adapter_my_advanced_studies, styled by each
 * entry's status. A Fragment supplies the context for inflating and resolving colors and also
 * launches the detail screen, so its result returns to that fragment. getView first picks a full
 * color and background set from the status, then fills text from the entry and its nested event,
 * then sets or withholds click handling. Recycled rows reuse a view holder from the view's tag,
 * which is why each status branch writes the same full set of properties.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.AdvancedStudiesDetailActivity;
import com.weltabex.doctorapp.entity.MyAdvancedStudies;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class MyAdvancedStudiesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Needed beyond the inflater: getContext resolves colors on every bind, and
     * startActivityForResult routes the detail screen's result back to this fragment.
     */
    private Fragment fragment;
    /**
     * Starts empty; a null list passed to setStudies is counted as 0 rows by getCount.
     */
    private List<MyAdvancedStudies> studies = new ArrayList<>();

    public MyAdvancedStudiesAdapter(Fragment fragment) {
        inflater = LayoutInflater.from(fragment.getContext());
        this.fragment = fragment;
    }

    /**
     * Stores the caller's list rather than a copy and does not notify the list view; a redraw
     * needs notifyDataSetChanged.
     */
    public void setStudies(List<MyAdvancedStudies> studies) {
        this.studies = studies;
    }

    @Override
    public int getCount() {
        if (studies == null) {
            return 0;
        }
        return studies.size();
    }

    @Override
    public Object getItem(int position) {
        return studies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not ids of the studies.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MyAdvancedStudiesViewHolder viewHolder;

        // No recycled row: inflate one and cache its child views in a holder kept in the view's
        // tag.
        if (convertView == null) {

            viewHolder = new MyAdvancedStudiesViewHolder();
            convertView = inflater.inflate(R.layout.adapter_my_advanced_studies, null);
            viewHolder.studyTitle = (TextView) convertView.findViewById(R.id.study_title);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            viewHolder.signUpTime = (TextView) convertView.findViewById(R.id.sign_up_time);
            viewHolder.startTimeText = (TextView) convertView.findViewById(R.id.start_time_text);
            viewHolder.hospitalName = (TextView) convertView.findViewById(R.id.hospital_name);
            viewHolder.studiesPrice = (TextView) convertView.findViewById(R.id.studies_price);
            viewHolder.statusBackground = (RelativeLayout) convertView.findViewById(R.id.status_background_lout);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_lout);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (MyAdvancedStudiesViewHolder) convertView.getTag();
        }

        // Read once and used both for styling and for clickability below; equals is called on it,
        // so it must be non-null.
        String status = studies.get(position).getStatus();

        // Every branch sets the same nine properties, so a recycled row never keeps colors from
        // the status it showed before. "accepted" and "doing" differ only in the status strip
        // drawable and the status text color.
        if (status.equals("accepted")) {
            viewHolder.statusBackground.setBackgroundResource(R.drawable.my_sign_up_background);
            viewHolder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.colorPrimary));
            viewHolder.statusText.setBackgroundResource(R.drawable.study_white_background);
            viewHolder.signUpTime.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.startTimeText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.hospitalName.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.studyTitle.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.main_title_text));
            viewHolder.studiesPrice.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.study_price));
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.white));

        } else if (status.equals("doing")) {
            viewHolder.statusBackground.setBackgroundResource(R.drawable.sign_up_background);
            viewHolder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.balance_text));
            viewHolder.statusText.setBackgroundResource(R.drawable.study_white_background);
            viewHolder.signUpTime.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.startTimeText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.hospitalName.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.studyTitle.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.main_title_text));
            viewHolder.studiesPrice.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.study_price));
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.white));

        } else if (status.equals("ended")) {
            viewHolder.statusBackground.setBackgroundResource(R.drawable.null_background);
            viewHolder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.statusText.setBackgroundResource(R.drawable.end_text_background);
            viewHolder.signUpTime.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.startTimeText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.hospitalName.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.hint_text));
            viewHolder.studyTitle.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.main_title_text));
            viewHolder.studiesPrice.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.study_price));
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.white));

        } else if (status.equals("rejected")) {
            viewHolder.statusBackground.setBackgroundResource(R.drawable.null_background);
            viewHolder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.white));
            viewHolder.statusText.setBackgroundResource(R.drawable.rejected_text_background);
            viewHolder.signUpTime.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_text));
            viewHolder.startTimeText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_text));
            viewHolder.hospitalName.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_text));
            viewHolder.studyTitle.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_title));
            viewHolder.studiesPrice.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_price));
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_background));
        } else {
            viewHolder.statusBackground.setBackgroundResource(R.drawable.null_background);
            viewHolder.statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.cancel_status_text));
            viewHolder.statusText.setBackgroundResource(R.drawable.cancel_text_background);
            viewHolder.signUpTime.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_text));
            viewHolder.startTimeText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_text));
            viewHolder.hospitalName.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_text));
            viewHolder.studyTitle.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_title));
            viewHolder.studiesPrice.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_price));
            viewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.un_click_background));
        }

        // Text is filled after styling; the title, start time and hospital come from the nested
        // event, so getEvent must be non-null.
        viewHolder.studyTitle.setText(studies.get(position).getEvent().getTitle());
        viewHolder.statusText.setText(studies.get(position).getStatus_name());
        // The sign-up time goes through TextUtil.formatDateTime, while the event start time is
        // shown as received with a start suffix.
        viewHolder.signUpTime.setText("报名时间：" + TextUtil.formatDateTime(studies.get(position).getCreated_at()));
        viewHolder.startTimeText.setText(studies.get(position).getEvent().getStart_at() + " 开始");
        // The hospital line joins the event's hospital name and the entry's department with two
        // spaces.
        viewHolder.hospitalName.setText(studies.get(position).getEvent().getHospital_name() + "  " +
                studies.get(position).getDepartment());
        viewHolder.studiesPrice.setText("¥ " + studies.get(position).getPrice());

        // Canceled and rejected rows are not clickable. A recycled row may still hold an earlier
        // listener, but with the view not clickable a tap does not reach it; setOnClickListener in
        // the else branch makes the view clickable again.
        if (status.equals("canceled") || status.equals("rejected")) {
            convertView.setClickable(false);
        } else {
            convertView.setClickable(true);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    // Passes the event's id, not the sign-up's, as "id"; request code 1 marks this
                    // launch in the fragment's onActivityResult.
                    intent.putExtra("id", studies.get(position).getEvent().getId());
                    intent.setClass(fragment.getContext(),
                            AdvancedStudiesDetailActivity.class);
                    fragment.startActivityForResult(intent, 1);
                }
            });
        }
        return convertView;

    }

    /**
     * Cached child views of one adapter_my_advanced_studies row.
     */
    class MyAdvancedStudiesViewHolder {
        TextView studyTitle;
        TextView statusText;
        TextView signUpTime;
        TextView startTimeText;
        TextView hospitalName;
        TextView studiesPrice;
        RelativeLayout statusBackground;
        LinearLayout itemLayout;
    }

}
