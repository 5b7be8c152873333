/*
 * Binds a list of RemoteCase records to rows of a list widget, one inflated adapter_case layout
 * per row. setCases swaps in the list, the count and item lookups read it directly, and getView
 * fills a row from the case at its position. Rows are recycled through a view holder stored in the
 * view's tag, so every bind resets each visibility an earlier bind may have changed. Tapping a row
 * opens CaseDetailActivity with the case id as the "id" extra.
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
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class CaseAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty so getCount is 0 before setCases is called; a null passed to setCases is also
     * counted as 0 rows.
     */
    private List<RemoteCase> cases = new ArrayList<>();
    private Context context;

    public CaseAdapter(Context context) {

        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and does not notify the list view, so a
     * redraw needs notifyDataSetChanged.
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
        // Row ids are the positions, so they change when the list is reordered and do not identify
        // cases.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CaseViewHolder viewHolder;

        // No recycled row is available: inflate a new one and cache its child views in a holder so
        // later binds of this row skip findViewById.
        if (convertView == null) {

            viewHolder = new CaseViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case, null);
            viewHolder.createdAt = (TextView) convertView.findViewById(R.id.created_at);
            viewHolder.patientName = (TextView) convertView.findViewById(R.id.patient_name);
            viewHolder.primaryDiagnosis = (TextView) convertView.findViewById(R.id.primary_diagnosis);
            viewHolder.purpose = (TextView) convertView.findViewById(R.id.purpose);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_lout);
            viewHolder.ratingBarLayout = (LinearLayout) convertView.findViewById(R.id.rating_bar_lout);
            viewHolder.primaryDiagnosisLayout = (LinearLayout) convertView.findViewById(R.id.primary_diagnosis_lout);
            viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
            viewHolder.ratingLine = convertView.findViewById(R.id.rating_line);
            viewHolder.primaryDiagnosisLine = convertView.findViewById(R.id.primary_diagnosis_line);

            convertView.setTag(viewHolder);

        } else {
            // Recycled row: the holder was attached by setTag when the row was first inflated.
            viewHolder = (CaseViewHolder) convertView.getTag();
        }

        if (cases.size()>0){
            viewHolder.createdAt.setText("申请日期：   " + TextUtil.formatDate(cases.get(position).getCreated_at().toString()));
            viewHolder.patientName.setText(cases.get(position).getPatient_name() + "        " +
                    cases.get(position).getPatient_gender() + "       " + cases.get(position).getPatient_age());
            // Null and empty diagnoses both collapse the diagnosis block and its divider; the else
            // branch restores both because a recycled row may have hidden them.
            if (cases.get(position).getPrimary_diagnosis() == null || cases.get(position).getPrimary_diagnosis().
                    isEmpty()) {
                viewHolder.primaryDiagnosisLayout.setVisibility(View.GONE);
                viewHolder.primaryDiagnosisLine.setVisibility(View.GONE);
            } else {
                viewHolder.primaryDiagnosisLayout.setVisibility(View.VISIBLE);
                viewHolder.primaryDiagnosisLine.setVisibility(View.VISIBLE);
                viewHolder.primaryDiagnosis.setText(cases.get(position).getPrimary_diagnosis());
            }
            viewHolder.purpose.setText(cases.get(position).getPurpose());
            // The rating block shows only when a survey exists, filled with its star value.
            if (cases.get(position).getRemote_case_survey() != null) {
                viewHolder.ratingBarLayout.setVisibility(View.VISIBLE);
                viewHolder.ratingLine.setVisibility(View.VISIBLE);
                viewHolder.ratingBar.setRating(cases.get(position).getRemote_case_survey().getStar());
            } else {
                viewHolder.ratingBarLayout.setVisibility(View.GONE);
                viewHolder.ratingLine.setVisibility(View.GONE);
            }

            // Any status other than "assigned" gets the hint color. An "assigned" row also hides
            // the rating block, and this must run after the survey step above to win: an assigned
            // case with a 4-star survey still shows no rating.
            if (!"assigned".equals(cases.get(position).getStatus())) {
                viewHolder.status.setTextColor(context.getResources().getColor(R.color.hint_text));
            } else {
                viewHolder.status.setTextColor(context.getResources().getColor(R.color.status_other));
                viewHolder.ratingBarLayout.setVisibility(View.GONE);
                viewHolder.ratingLine.setVisibility(View.GONE);
            }
            viewHolder.status.setText(cases.get(position).getStatus_name());

            // Replaced on every bind so a recycled row opens the case now at its position, not the
            // one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", cases.get(position).getId());
                    intent.setClass(context, CaseDetailActivity.class);
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    /**
     * Cached child views of one adapter_case row, stored in the row's tag.
     */
    class CaseViewHolder {
        TextView createdAt;
        TextView patientName;
        TextView primaryDiagnosis;
        TextView purpose;
        TextView status;
        RatingBar ratingBar;
        LinearLayout itemLayout;
        LinearLayout ratingBarLayout;
        LinearLayout primaryDiagnosisLayout;
        View ratingLine;
        View primaryDiagnosisLine;
    }


}
