/*
 * RecyclerView adapter for consultation feedback notices, owned by an Activity that also receives
 * the results. Each row shows the formatted creation time and a message built from the patient
 * name. Rows are styled as read or unread, with a red dot for unread. Tapping a row opens the
 * survey detail screen with the whole survey object, using startActivityForResult so the owning
 * Activity hears back when the user returns.
 */
package com.weltabex.doctorapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ShowConsultationSurveyActivity;
import com.weltabex.doctorapp.entity.RemoteCaseSurvey;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<RemoteCaseSurvey> notices = new ArrayList<>();
    private Activity activity;
    /**
     * Request code sent with every detail launch; the owning Activity's onActivityResult receives
     * 1.
     */
    private int requestCode = 1;

    public NoticeAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return notices == null ? 0 : notices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public NoticeViewHolder createHolder(ViewGroup parent, int viewType) {
        return new NoticeViewHolder(inflater.inflate(R.layout.adapter_notice, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindNotice((NoticeViewHolder) holder, position);
    }

    public void bindNotice(NoticeViewHolder holder, final int position) {
        holder.timeText.setText(TextUtil.formatDateTime(notices.get(position).getCreated_at()));
        // The message embeds the patient name in a fixed Chinese sentence saying that patient's
        // consultation feedback has arrived and can be tapped for details.
        holder.patientNameText.setText("患者" + notices.get(position).getPatient_name() + "的会诊反馈已收到，点击查看详情");
        // Read rows drop the red dot and use muted colours, while unread rows use the main title
        // and content colours and show the dot. Both branches set every colour and the dot's
        // visibility, since a recycled holder keeps the last row's state.
        if (notices.get(position).isRead()) {
            holder.redPoint.setVisibility(View.GONE);
            holder.timeText.setTextColor(ContextCompat.getColor(activity, R.color.cancel_status_text));
            holder.patientNameText.setTextColor(ContextCompat.getColor(activity, R.color.forget_normal));
            holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.cash_text_color));
        } else {

            holder.patientNameText.setTextColor(ContextCompat.getColor(activity, R.color.main_content_text));
            holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.main_title_text));
            holder.timeText.setTextColor(ContextCompat.getColor(activity, R.color.hint_text));
            holder.redPoint.setVisibility(View.VISIBLE);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("is_me", false);
                // The survey travels whole through the Intent as a Serializable, so
                // RemoteCaseSurvey must implement Serializable or the cast throws
                // ClassCastException at click time.
                intent.putExtra("Survey", (Serializable) notices.get(position));
                intent.setClass(activity, ShowConsultationSurveyActivity.class);
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Swaps the reference only; call notifyDataSetChanged afterwards. A null list gives zero rows,
     * so bindNotice is never reached with it.
     */
    public void setNotices(List<RemoteCaseSurvey> notices) {
        this.notices = notices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView patientNameText;
        TextView titleText;
        ImageView redPoint;
        LinearLayout itemLayout;

        public NoticeViewHolder(View itemView) {
            super(itemView);

            timeText = (TextView) itemView.findViewById(R.id.time_text);
            patientNameText = (TextView) itemView.findViewById(R.id.patient_name);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            redPoint = (ImageView) itemView.findViewById(R.id.red_point);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.item_lout);
        }
    }
}
