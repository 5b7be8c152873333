/*
 * Lists consultation requests, each with its current diagnosis, subject and purpose. When a
 * request has a reply, the row also shows the first one with its date, impression, opinion and
 * consulting doctor. getView builds rows and reuses them through a ViewHolder tag. The opinion is
 * clipped to five lines unless the entry's pulled flag is set. A pre-draw check shows the
 * expand/collapse toggle only when the text runs past five lines, and tapping the toggle flips the
 * flag and redraws the list.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class SignDiagnosisAdapter extends BaseAdapter {

    private List<PurposesInfo> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    public SignDiagnosisAdapter(Context context) {

        mList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setData(List<PurposesInfo> data) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_no_sign_diagnosis, null);
            holder.primary_diagnosis = (TextView) convertView.findViewById(R.id.primary_diagnosis);
            holder.category = (TextView) convertView.findViewById(R.id.category);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.diagnosed_at = (TextView) convertView.findViewById(R.id.diagnosed_at);
            holder.impression_diagnosis = (TextView) convertView.findViewById(R.id.impression_diagnosis);
            holder.diagnosis = (TextView)convertView.findViewById(R.id.diagnosis);
            holder.doctor_info = (TextView)convertView.findViewById(R.id.doctor_info);
            holder.display_text = (TextView)convertView.findViewById(R.id.display_text);
            holder.time_line = (View)convertView.findViewById(R.id.time_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.primary_diagnosis.setText("目前诊断：" + mList.get(position).getPrimary_diagnosis());
        holder.category.setText("会诊主旨：" + mList.get(position).getCategory());
        holder.description.setText("会诊目的：" + mList.get(position).getDescription());
        // Only the first element of diagnosis_info is shown. An empty list clears all four reply
        // fields, so a recycled row never keeps another entry's reply. diagnosis_info must be
        // non-null here.
        if (mList.get(position).getDiagnosis_info().size() > 0) {
            DiagnosisInfo diagnosisInfo = mList.get(position).getDiagnosis_info().get(0);
            holder.diagnosed_at.setText(TextUtil.formatDate(diagnosisInfo.getDiagnosed_at()));
            holder.impression_diagnosis.setText("印象诊断：" + diagnosisInfo.getImpression_diagnosis());
            holder.diagnosis.setText("会诊意见：" + diagnosisInfo.getDiagnosis());
            holder.doctor_info.setText("【 会诊医生 】" + diagnosisInfo.getConsultant().getName() + "  " + diagnosisInfo.getConsultant().getNormalize_title());
        } else {
            holder.diagnosed_at.setText("");
            holder.impression_diagnosis.setText("");
            holder.diagnosis.setText("");
            holder.doctor_info.setText("");
        }

        // The timeline connector is hidden on the first row only, since no row sits above it.
        if (position == 0) {
            holder.time_line.setVisibility(View.GONE);
        } else {
            holder.time_line.setVisibility(View.VISIBLE);
        }

        // The expanded state lives on the entry, not on the row view, so it survives scrolling and
        // view reuse. Expanded rows allow up to 100 lines and collapsed rows allow five.
        if (mList.get(position).is_pulled()) {
            holder.diagnosis.setMaxLines(100);
            holder.display_text.setText("...收起全部");
        } else {
            holder.diagnosis.setMaxLines(5);
            holder.display_text.setText("...展开全部");
        }

        final ViewHolder finalHolder = holder;
        // A TextView's line count is known only after layout, so the check waits for the next
        // pre-draw pass. The listener removes itself right away, so it runs once per bind, and
        // returning true lets that frame draw.
        ViewTreeObserver vto = holder.diagnosis.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                finalHolder.diagnosis.getViewTreeObserver().removeOnPreDrawListener(this);
                // Compares the opinion's line count to the collapsed limit of five. When the
                // toggle is not needed it becomes INVISIBLE rather than GONE, so it still takes
                // its space in the row.
                if (finalHolder.diagnosis.getLineCount() > 5) {
                    finalHolder.display_text.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.display_text.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });


        // The click flips the entry's pulled flag and calls notifyDataSetChanged. That rebuilds
        // the visible rows, so the branch above applies the new line limit and toggle label.
        finalHolder.display_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mList.get(position).is_pulled()) {
                    mList.get(position).setIs_pulled(false);
                } else {
                    mList.get(position).setIs_pulled(true);
                }
                notifyDataSetChanged();
            }
        });

        return convertView;
    }


    /**
     * Holds the row's child views so findViewById runs only when a row is inflated.
     */
    class ViewHolder {
        TextView primary_diagnosis;
        TextView category;
        TextView description;
        TextView diagnosed_at;
        TextView impression_diagnosis;
        TextView diagnosis;
        TextView doctor_info;
        TextView display_text;

        View time_line;
    }

}
