/*
 * Shows the consultation purposes of a case as a timeline list; each row gives the current
 * diagnosis, category and description of a PurposesInfo plus the first consultant opinion attached
 * to it. A row's opinion text is collapsed to 5 lines or expanded according to the item's
 * is_pulled flag, and tapping the toggle label flips that flag and re-binds the list. After each
 * bind, a one-shot pre-draw listener decides whether the toggle label is shown. The consultant
 * line opens DoctorIntroductionActivity for that doctor.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.DoctorIntroductionActivity;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class NoSignDiagnosisAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts empty; setData swaps in the caller's own list without refreshing, and a null list
     * yields a count of 0.
     */
    private List<PurposesInfo> mList = new ArrayList<>();

    public NoSignDiagnosisAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    public void setData(List<PurposesInfo> data) {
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
        // Ids are plain positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates the row and caches its views in a holder on the tag the first time; recycled
        // rows fetch the holder back instead.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_no_sign_diagnosis, null);
            holder.primary_diagnosis = (TextView) convertView.findViewById(R.id.primary_diagnosis);
            holder.category = (TextView) convertView.findViewById(R.id.category);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.diagnosed_at = (TextView) convertView.findViewById(R.id.diagnosed_at);
            holder.impression_diagnosis = (TextView) convertView.findViewById(R.id.impression_diagnosis);
            holder.diagnosis = (TextView) convertView.findViewById(R.id.diagnosis);
            holder.doctor_info = (TextView) convertView.findViewById(R.id.doctor_info);
            holder.display_text = (TextView) convertView.findViewById(R.id.display_text);
            holder.time_line = convertView.findViewById(R.id.time_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            // Each text gets a fixed label prefix followed by the item's value; all three are set
            // on every bind so recycled rows show the current item.
            holder.primary_diagnosis.setText("目前诊断："+mList.get(position).getPrimary_diagnosis());
            holder.category.setText("会诊主旨："+mList.get(position).getCategory());
            holder.description.setText("会诊目的："+mList.get(position).getDescription());
            // Only the first DiagnosisInfo of an item is shown. An empty list clears the diagnosis
            // fields and the doctor link.
            if (mList.get(position).getDiagnosis_info().size()>0){
                final DiagnosisInfo diagnosisInfo=mList.get(position).getDiagnosis_info().get(0);
                holder.diagnosed_at.setText(TextUtil.formatDate(diagnosisInfo.getDiagnosed_at()));
                holder.impression_diagnosis.setText("印象诊断："+diagnosisInfo.getImpression_diagnosis());
                holder.diagnosis.setText("会诊意见："+diagnosisInfo.getDiagnosis());
                holder.doctor_info.setText("【 会诊医生 】"+diagnosisInfo.getConsultant().getName()+"  "+diagnosisInfo.getConsultant().getNormalize_title());
                // The whole consultant object goes into the intent as an extra, together with
                // IS_SELF set to false.
                holder.doctor_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent();
                        intent.putExtra(Commbean.CONSULTANT,diagnosisInfo.getConsultant());
                        intent.putExtra(Commbean.IS_SELF,false);
                        intent.setClass(mContext, DoctorIntroductionActivity.class);
                        mContext.startActivity(intent);
                    }
                });
            }else {
                holder.diagnosed_at.setText("");
                holder.impression_diagnosis.setText("");
                holder.diagnosis.setText("");
                holder.doctor_info.setText("");
                holder.doctor_info.setOnClickListener(null);
            }
        // The first row hides its time_line connector and every later row shows it; both cases are
        // set because rows are recycled.
        if (position==0){
            holder.time_line.setVisibility(View.GONE);
        }else {
            holder.time_line.setVisibility(View.VISIBLE);
        }
        // Expanded items allow up to 100 lines of opinion text and collapsed items 5, and the
        // label switches between the collapse and expand prompts to match.
        if (mList.get(position).is_pulled()){
            holder.diagnosis.setMaxLines(100);
            holder.display_text.setText("...收起全部");
        }else {
            holder.diagnosis.setMaxLines(5);
            holder.display_text.setText("...展开全部");
        }

            final ViewHolder finalHolder = holder;
            ViewTreeObserver vto = holder.diagnosis.getViewTreeObserver();
            // Line count is only known after layout, so the check waits until just before drawing;
            // the listener removes itself first so it fires once per bind.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    finalHolder.diagnosis.getViewTreeObserver().removeOnPreDrawListener(this);
                    // More than 5 lines shows the toggle label; otherwise it becomes INVISIBLE,
                    // which still keeps its space in the row.
                    if(finalHolder.diagnosis.getLineCount()>5){
                        finalHolder.display_text.setVisibility(View.VISIBLE);
                    }else {
                        finalHolder.display_text.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
            });
            // The tap only flips the stored flag; notifyDataSetChanged makes getView run again,
            // which applies the new line limit and label text.
            finalHolder.display_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mList.get(position).is_pulled()){
                    mList.get(position).setIs_pulled(false);
                }else {
                    mList.get(position).setIs_pulled(true);
                }
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
    /**
     * Holds one row's looked-up views, including the time_line connector, kept as the row's tag.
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
