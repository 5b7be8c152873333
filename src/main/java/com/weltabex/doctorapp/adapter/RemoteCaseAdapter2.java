/*
 * Shows remote consultation cases the user applied for, one adapter_my_apply row each, with
 * status-dependent styling and three tap targets. getView writes the patient text first, then a
 * branch per status sets visibility, colors and backgrounds, adding a feedback shortcut for sent
 * or completed cases; after that the row and the progress link get new listeners. The row opens
 * one of two detail screens chosen from status and category, the feedback area opens the existing
 * survey or the detail screen, and the progress link opens ConsultationProgressActivity. Rows are
 * recycled with a holder kept in the view's tag.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ConsultationDetailActivity;
import com.weltabex.doctorapp.activity.ConsultationProgressActivity;
import com.weltabex.doctorapp.activity.OtherConsultationDetailActivity;
import com.weltabex.doctorapp.activity.ShowConsultationSurveyActivity;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoteCaseAdapter2 extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty; a null list passed to setCases is counted as 0 rows by getCount.
     */
    private List<RemoteCase> cases = new ArrayList<>();
    private Context context;

    public RemoteCaseAdapter2(Context context) {

        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Stores the caller's list rather than a copy and does not notify the list view; a redraw
     * needs notifyDataSetChanged.
     */
    public void setCases(List<RemoteCase> cases) {
        this.cases = cases;
    }

    @Override
    public int getCount() {
        if (cases == null) {
            return 0;
        }
        return cases.size();
    }

    @Override
    public Object getItem(int position) {
        return cases.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not case ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RemoteCaseViewHolder viewHolder;

        // No recycled row: inflate one and cache its child views in a holder kept in the view's
        // tag.
        if (convertView == null) {

            viewHolder = new RemoteCaseViewHolder();
            convertView = inflater.inflate(R.layout.adapter_my_apply, null);
            viewHolder.applyName = (TextView) convertView.findViewById(R.id.apply_name);
            viewHolder.sexAge = (TextView) convertView.findViewById(R.id.apply_sex_age);
            viewHolder.applyStatus = (TextView) convertView.findViewById(R.id.apply_status);
            viewHolder.applyTime = (TextView) convertView.findViewById(R.id.apply_time);
            viewHolder.belowStatus = (TextView) convertView.findViewById(R.id.apply_below_status);
            viewHolder.applyBackgroundLayout = (LinearLayout) convertView.findViewById(R.id.apply_background_lout);
            viewHolder.showBackgroundLayout = (LinearLayout) convertView.findViewById(R.id.show_bg_lout);
            viewHolder.goSurveyLayout = (LinearLayout) convertView.findViewById(R.id.go_survey_lout);
            viewHolder.goButton = (ImageView) convertView.findViewById(R.id.go_btn);
            viewHolder.lookProgress = (TextView) convertView.findViewById(R.id.look_progress);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (RemoteCaseViewHolder) convertView.getTag();
        }
        // Text is written before the status branches; applyStatus and belowStatus both start as
        // the status name, and the sent/completed branch later overwrites applyStatus with a
        // feedback label, so this must stay first.
        viewHolder.applyName.setText(cases.get(position).getPatient_name());
        viewHolder.sexAge.setText("性别：" + cases.get(position).getPatient_gender() + "     年龄：" +
                cases.get(position).getPatient_age());
        viewHolder.applyTime.setText("申请日期：" + TextUtil.formatDate(cases.get(position).getCreated_at()));
        viewHolder.applyStatus.setText(cases.get(position).getStatus_name());
        viewHolder.belowStatus.setText(cases.get(position).getStatus_name());


        // Defaults to visible because a recycled row may have hidden it. It stays for non-imaging
        // preparing cases, pending and unlisted statuses, and is hidden for pathology or radiology
        // preparing cases, sent, completed, transferred and canceled.
        viewHolder.lookProgress.setVisibility(View.VISIBLE);
        // Category is read only for preparing cases, here and in the row click, so it must be
        // non-null when the status is "preparing".
        if ("preparing".equals(cases.get(position).getStatus())) {
            // Preparing cases outside pathology and radiology get the same look as pending ones.
            if (!cases.get(position).getCategory().equals("remote_case_pathology") &&
                    !cases.get(position).getCategory().equals("remote_case_radiology")) {
                viewHolder.goButton.setVisibility(View.GONE);
                viewHolder.belowStatus.setVisibility(View.GONE);
                viewHolder.applyStatus.setVisibility(View.VISIBLE);
                // A recycled row that was sent or completed still holds the feedback listener;
                // making the layout unclickable keeps taps from reaching it.
                viewHolder.goSurveyLayout.setClickable(false);
                viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
                viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
                viewHolder.applyStatus.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
                viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
                viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_main_bg);
                viewHolder.showBackgroundLayout.setBackgroundResource(R.drawable.apply_background_selector);
            } else {
                viewHolder.lookProgress.setVisibility(View.GONE);
                viewHolder.goButton.setVisibility(View.GONE);
                viewHolder.belowStatus.setVisibility(View.GONE);
                viewHolder.applyStatus.setVisibility(View.VISIBLE);
                viewHolder.goSurveyLayout.setClickable(false);
                viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
                viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
                viewHolder.applyStatus.setTextColor(ContextCompat.getColor(context, R.color.apply_doing_bg));
                viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
                viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_doing_bg);
                viewHolder.showBackgroundLayout.setBackgroundResource(R.drawable.apply_background_selector);
            }

        } else if ("pending".equals(cases.get(position).getStatus())) {
            viewHolder.goButton.setVisibility(View.GONE);
            viewHolder.belowStatus.setVisibility(View.GONE);
            viewHolder.applyStatus.setVisibility(View.VISIBLE);
            viewHolder.goSurveyLayout.setClickable(false);
            viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyStatus.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
            viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_main_bg);
            viewHolder.showBackgroundLayout.setBackgroundResource(R.drawable.apply_background_selector);

        } else if ("sent".equals(cases.get(position).getStatus()) ||
                "completed".equals(cases.get(position).getStatus())) {
            // Sent and completed cases show the go arrow and the status name below, and turn
            // applyStatus into the feedback entry.
            viewHolder.goButton.setVisibility(View.VISIBLE);
            viewHolder.belowStatus.setVisibility(View.VISIBLE);
            viewHolder.applyStatus.setVisibility(View.VISIBLE);

            // A completed case with a survey shows the "my feedback" label in main_content_text
            // with the go_my_survey icon; without one it shows "feedback" in survey_text_normal
            // with go_do_survey.
            if (cases.get(position).getRemote_case_survey() != null) {
                viewHolder.goButton.setBackgroundResource(R.mipmap.go_my_survey);
                viewHolder.applyStatus.setText("我的反馈");
                viewHolder.applyStatus.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
            } else {
                viewHolder.applyStatus.setText("反馈");
                viewHolder.applyStatus.setTextColor(ContextCompat.getColor(context, R.color.survey_text_normal));
                viewHolder.goButton.setBackgroundResource(R.mipmap.go_do_survey);
            }

            viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.belowStatus.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_complete_bg);
            viewHolder.showBackgroundLayout.setBackgroundResource(R.drawable.apply_background_selector);
            viewHolder.lookProgress.setVisibility(View.GONE);

            // setOnClickListener also makes the layout clickable again, undoing
            // setClickable(false) from an earlier bind of this row.
            viewHolder.goSurveyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Re-checked at tap time from the current list entry, so the target follows
                    // the list contents when the tap happens.
                    if (cases.get(position).getRemote_case_survey() != null) {
                        intent.putExtra("is_me", true);
                        // The survey object is passed whole, so its type must be Serializable or
                        // Parcelable for putExtra; is_me is always true from here.
                        intent.putExtra("Survey", cases.get(position).getRemote_case_survey());
                        intent.setClass(context, ShowConsultationSurveyActivity.class);
                    } else {
                        intent.putExtra("id", cases.get(position).getId());
                        intent.setClass(context, ConsultationDetailActivity.class);
                    }

                    context.startActivity(intent);
                }
            });

        } else if ("transferred".equals(cases.get(position).getStatus())) {
            viewHolder.goButton.setVisibility(View.GONE);
            viewHolder.belowStatus.setVisibility(View.VISIBLE);
            viewHolder.applyStatus.setVisibility(View.GONE);
            viewHolder.goSurveyLayout.setClickable(false);
            viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.belowStatus.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_complete_bg);
            viewHolder.showBackgroundLayout.setBackgroundResource(R.drawable.apply_background_selector);
            viewHolder.lookProgress.setVisibility(View.GONE);

        } else if ("canceled".equals(cases.get(position).getStatus())) {
            viewHolder.goButton.setVisibility(View.GONE);
            viewHolder.belowStatus.setVisibility(View.VISIBLE);
            viewHolder.applyStatus.setVisibility(View.GONE);
            viewHolder.goSurveyLayout.setClickable(false);
            viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_time_cancel));
            viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_time_cancel));
            viewHolder.belowStatus.setTextColor(ContextCompat.getColor(context, R.color.apply_status_cancel));
            viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_complete_bg);
            viewHolder.showBackgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.apply_cancel_bg));
            viewHolder.lookProgress.setVisibility(View.GONE);

        } else {
            viewHolder.goButton.setVisibility(View.GONE);
            viewHolder.belowStatus.setVisibility(View.GONE);
            viewHolder.applyStatus.setVisibility(View.VISIBLE);
            viewHolder.goSurveyLayout.setClickable(false);
            viewHolder.applyName.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            viewHolder.sexAge.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyTime.setTextColor(ContextCompat.getColor(context, R.color.apply_text));
            viewHolder.applyStatus.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
            viewHolder.applyBackgroundLayout.setBackgroundResource(R.drawable.apply_main_bg);
            viewHolder.showBackgroundLayout.setBackgroundResource(R.drawable.apply_background_selector);

        }

        // Set on every bind whatever the status, so every row is tappable and each case id goes
        // out as "id". A preparing radiology case opens OtherConsultationDetailActivity; a
        // preparing case of another category, or any other status, opens
        // ConsultationDetailActivity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.putExtra("id", cases.get(position).getId());
                if ("preparing".equals(cases.get(position).getStatus()) &&
                        (cases.get(position).getCategory().equals("remote_case_pathology") ||
                                cases.get(position).getCategory().equals("remote_case_radiology"))) {

                    intent.setClass(context, OtherConsultationDetailActivity.class);

                } else {

                    intent.setClass(context, ConsultationDetailActivity.class);

                }

                context.startActivity(intent);
            }
        });


        // Set on every bind even when the link is hidden; a hidden view receives no taps.
        viewHolder.lookProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", cases.get(position).getId());
                intent.setClass(context, ConsultationProgressActivity.class);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Cached child views of one adapter_my_apply row.
     */
    class RemoteCaseViewHolder {
        TextView applyName;
        TextView sexAge;
        TextView applyTime;
        TextView applyStatus;
        TextView belowStatus;
        TextView lookProgress;
        ImageView goButton;
        LinearLayout applyBackgroundLayout;
        LinearLayout showBackgroundLayout;
        LinearLayout goSurveyLayout;
    }


}
