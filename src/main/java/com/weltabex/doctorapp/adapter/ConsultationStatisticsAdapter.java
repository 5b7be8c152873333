/*
 * Fills a ListView with remote consultation cases, one row per case. Each row shows the
 * applicant's name and department, the application date, the patient name, the primary diagnosis
 * and the status name. Rows are recycled through convertView with a view holder stored in the tag.
 * Every field, background and click listener is set again on each call, so a reused row carries
 * nothing over from the case it showed before. Tapping a row opens StatisticsDetailActivity with
 * the case id under the extra key "id". setCases only swaps the list reference, so the caller must
 * refresh the list itself.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.StatisticsDetailActivity;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ConsultationStatisticsAdapter extends BaseAdapter {

    /**
     * Empty until setCases is called. A null list gives zero rows in getCount.
     */
    private List<RemoteCase> cases = new ArrayList<RemoteCase>();
    private LayoutInflater inflater;
    private Context context;

    public ConsultationStatisticsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setCases(List<RemoteCase> cases) {
        this.cases = cases;
    }

    @Override
    public int getCount() {
        return cases == null ? 0 : cases.size();
    }

    @Override
    public Object getItem(int i) {
        return cases.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final StatisticsViewHolder holder;

        // Only new rows are inflated and have their child views looked up. Recycled rows reuse the
        // holder kept in the tag, which avoids repeated findViewById calls.
        if (convertView == null) {

            holder = new StatisticsViewHolder();

            convertView = inflater.inflate(R.layout.adapter_consultation_statistics, null);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_lout);
            holder.applicantName = (TextView) convertView.findViewById(R.id.applicant_name);
            holder.department = (TextView) convertView.findViewById(R.id.department);
            holder.applyDate = (TextView) convertView.findViewById(R.id.apply_date);
            holder.patientName = (TextView) convertView.findViewById(R.id.patient_name);
            holder.primaryDiagnosis = (TextView) convertView.findViewById(R.id.primary_diagnosis);
            holder.statusName = (TextView) convertView.findViewById(R.id.status_name);

            convertView.setTag(holder);

        } else {
            holder = (StatisticsViewHolder) convertView.getTag();
        }

        // Row backgrounds alternate by parity. Even positions such as 0 and 2 get
        // head_lout_selector, and odd positions such as 1 and 3 get green_lout_selector.
        if (position % 2 == 0) {
            holder.itemLayout.setBackgroundResource(R.drawable.head_lout_selector);
        } else if (position % 2 == 1) {
            holder.itemLayout.setBackgroundResource(R.drawable.green_lout_selector);
        }

        holder.applicantName.setText(cases.get(position).getApplicant().getName());
        holder.department.setText(cases.get(position).getApplicant().getDepartment());
        // The date, patient and diagnosis texts each get a fixed label prefix before the case
        // value.
        holder.applyDate.setText("申请：" + TextUtil.formatDate(cases.get(position).getCreated_at()));
        holder.patientName.setText("患者：" + cases.get(position).getPatient_name());
        holder.primaryDiagnosis.setText("诊断：" + cases.get(position).getPrimary_diagnosis());
        holder.statusName.setText(cases.get(position).getStatus_name());
        String status = cases.get(position).getStatus();
        // Cases in any of these four statuses use the muted main content text color. Every other
        // status, including null, is highlighted in the primary color, because the literal's
        // equals returns false for null.
        if ("sent".equals(status) || "completed".equals(status) || "canceled".equals(status) || "transferred".equals(status)) {
            holder.statusName.setTextColor(context.getResources().getColor(R.color.main_content_text));
        } else {
            holder.statusName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        // A fresh listener is attached on every bind, so the captured final position always
        // matches the case currently shown in this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, StatisticsDetailActivity.class);
                // The list is read at click time, so if setCases replaced it since binding, the id
                // comes from the new list at the same position.
                intent.putExtra("id", cases.get(position).getId());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class StatisticsViewHolder {

        LinearLayout itemLayout;
        TextView applicantName;
        TextView department;
        TextView applyDate;
        TextView patientName;
        TextView primaryDiagnosis;
        TextView statusName;

    }
}
