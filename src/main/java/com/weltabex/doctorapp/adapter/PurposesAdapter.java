/*
 * Binds a list of PurposesInfo entries to rows of adapter_no_sign_diagnosis, one row per purpose.
 * Each row shows the primary diagnosis and the category when present, plus the description. It
 * also shows data from the first entry of the purpose's diagnosis_info: a date, diagnosis texts
 * and a consultant line that opens DoctorIntroductionActivity when tapped. The history or gross
 * specimen text appears only on the last row, and the first row hides the connecting line. Rows
 * are recycled through a ViewHolder, so each branch sets a view's state both ways and stale values
 * cannot carry over.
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
import com.weltabex.doctorapp.activity.DoctorIntroductionActivity;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class PurposesAdapter extends BaseAdapter
{

    /**
     * Starts empty; setPurposes may replace it with null, which getCount reports as zero rows.
     */
    private List<PurposesInfo> purposes = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Kept so that a tap on a row's consultant line can start DoctorIntroductionActivity.
     */
    private Context context;

    public PurposesAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Stores the caller's list itself; the list view shows the new data only when it next asks the
     * adapter, for example after notifyDataSetChanged.
     */
    public void setPurposes(List<PurposesInfo> purposes)
    {
        this.purposes = purposes;
    }

    @Override
    public int getCount()
    {
        return this.purposes == null ? 0 : this.purposes.size();
    }

    @Override
    public Object getItem(int i)
    {
        return this.purposes.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so an id follows the row's place in the list and not the
        // purpose.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup)
    {
        final ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            // Inflated with no parent; the holder is tagged on the view, so recycled rows skip
            // these lookups.
            convertView = inflater.inflate(R.layout.adapter_no_sign_diagnosis, null);
            holder.primaryDiagnosis = (TextView) convertView.findViewById(R.id.primary_diagnosis);//主诊断
            holder.category = (TextView) convertView.findViewById(R.id.category);//申请目的
            holder.description = (TextView) convertView.findViewById(R.id.description);//申请目的内容
            holder.diagnosedAt = (TextView) convertView.findViewById(R.id.diagnosed_at);//诊断日期
            holder.impressionDiagnosis = (TextView) convertView.findViewById(R.id.impression_diagnosis);//其他诊室时印象诊断
            holder.diagnosis = (TextView) convertView.findViewById(R.id.diagnosis);//其他诊室时诊断结果
            holder.doctorInfo = (TextView) convertView.findViewById(R.id.doctor_info);//医生信息
            holder.informalDiagnosis = (TextView) convertView.findViewById(R.id.informal_diagnosis);//门诊诊断文本
            holder.diseaseDescOrGrossSpecimen = (TextView) convertView.findViewById(R.id.disease_desc_or_gross_specimen);//病史摘要、大体标本
            holder.primaryDiagnosisLout = (LinearLayout) convertView.findViewById(R.id.primary_diagnosis_lout);
            holder.categoryLout = (LinearLayout) convertView.findViewById(R.id.category_lout);
            holder.impressionDiagnosisLout = (LinearLayout) convertView.findViewById(R.id.impression_diagnosis_lout);
            holder.diagnosisLout = (LinearLayout) convertView.findViewById(R.id.diagnosis_lout);
            holder.informalDiagnosisLout = (LinearLayout) convertView.findViewById(R.id.informal_diagnosis_lout);
            holder.diseaseDescOrGrossSpecimenLout = (LinearLayout) convertView.findViewById(R.id.disease_desc_or_gross_specimen_lout);
            holder.timeLine = convertView.findViewById(R.id.time_line);//水平标线
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        String primaryDiagnosis = this.purposes.get(i).getPrimary_diagnosis();
        if (primaryDiagnosis != null && !primaryDiagnosis.isEmpty())
        {
            holder.primaryDiagnosis.setVisibility(View.VISIBLE);
            holder.primaryDiagnosisLout.setVisibility(View.VISIBLE);
            holder.primaryDiagnosis.setText(primaryDiagnosis);
        } else
        {
            holder.primaryDiagnosis.setVisibility(View.GONE);
            holder.primaryDiagnosisLout.setVisibility(View.GONE);
        }

        // TextUtil.getCategoryName turns the category code into a display name; a null or empty
        // name hides both the label and its parent layout.
        String category = TextUtil.getCategoryName(this.purposes.get(i).getCategory());
        if (category != null && !category.isEmpty())
        {
            holder.category.setVisibility(View.VISIBLE);
            holder.categoryLout.setVisibility(View.VISIBLE);
            holder.category.setText(category);
        } else
        {
            holder.category.setVisibility(View.GONE);
            holder.categoryLout.setVisibility(View.GONE);
        }

        holder.description.setText(this.purposes.get(i).getDescription());
        // Only the first diagnosis_info entry is used; it is null for an empty list and is read
        // only inside the branch that checks the size.
        final DiagnosisInfo diagnosisInfo = this.purposes.get(i).getDiagnosis_info().isEmpty() ? null : this.purposes.get(i).getDiagnosis_info().get(0);
        // The text always comes from the last purpose; with three purposes, rows 0 and 1 hide it
        // and row 2 shows it.
        String diseaseDescOrGrossSpecimen = this.purposes.get(this.purposes.size() - 1).getDisease_desc_or_gross_specimen();//病史摘要或者大体标本
        if (i == this.purposes.size() - 1 && diseaseDescOrGrossSpecimen != null && !diseaseDescOrGrossSpecimen.isEmpty())
        {
            holder.diseaseDescOrGrossSpecimen.setVisibility(View.VISIBLE);
            holder.diseaseDescOrGrossSpecimenLout.setVisibility(View.VISIBLE);
            // The specimen title and the text are joined with no separator between them.
            holder.diseaseDescOrGrossSpecimen.setText(this.purposes.get(this.purposes.size() - 1).getDisease_specimen_title() + diseaseDescOrGrossSpecimen);
        } else
        {
            holder.diseaseDescOrGrossSpecimen.setVisibility(View.GONE);
            holder.diseaseDescOrGrossSpecimenLout.setVisibility(View.GONE);
        }
        // When there is no diagnosis_info, the date, diagnosis and doctor views are cleared.
        if (this.purposes.get(i).getDiagnosis_info().size() > 0)
        {

            // The date goes through TextUtil.formatDate, and each of the three diagnosis texts
            // below shows or hides on its own.
            holder.diagnosedAt.setText(TextUtil.formatDate(diagnosisInfo.getDiagnosed_at()));//诊断日期
            if (!diagnosisInfo.getImpression_diagnosis().isEmpty())//若其他门诊诊断的印象诊断不为空
            {
                holder.impressionDiagnosis.setVisibility(View.VISIBLE);
                holder.impressionDiagnosisLout.setVisibility(View.VISIBLE);
                holder.impressionDiagnosis.setText(diagnosisInfo.getImpression_diagnosis());
            } else
            {
                holder.impressionDiagnosis.setVisibility(View.GONE);
                holder.impressionDiagnosisLout.setVisibility(View.GONE);
            }
            if (!diagnosisInfo.getDiagnosis().isEmpty())//若其他门诊诊断的诊断结果不为空
            {
                holder.diagnosis.setVisibility(View.VISIBLE);
                holder.diagnosisLout.setVisibility(View.VISIBLE);
                holder.diagnosis.setText(diagnosisInfo.getDiagnosis());
            } else
            {
                holder.diagnosis.setVisibility(View.GONE);
                holder.diagnosisLout.setVisibility(View.GONE);
            }
            if (!diagnosisInfo.getInformal_diagnosis().isEmpty()) //若门诊诊断不为空
            {
                holder.informalDiagnosis.setVisibility(View.VISIBLE);
                holder.informalDiagnosisLout.setVisibility(View.VISIBLE);
                holder.informalDiagnosis.setText(diagnosisInfo.getInformal_diagnosis());
            } else
            {
                holder.informalDiagnosis.setVisibility(View.GONE);
                holder.informalDiagnosisLout.setVisibility(View.GONE);
            }
            // The consultant's name and title follow the fixed consultant label, separated by two
            // spaces.
            holder.doctorInfo.setText("【 会诊医生 】" + diagnosisInfo.getConsultant().getName() + "  " + diagnosisInfo.getConsultant().getNormalize_title());
            // A new listener is set on every bind so that a recycled view opens the consultant of
            // its current row; the else branch clears it for rows without diagnosis info.
            holder.doctorInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent();
                    // The consultant object travels as an extra, with is_self set to false.
                    intent.putExtra("consultant", diagnosisInfo.getConsultant());
                    intent.putExtra("is_self", false);
                    intent.setClass(context, DoctorIntroductionActivity.class);
                    context.startActivity(intent);
                }
            });
        } else
        {
            holder.diagnosedAt.setText("");
            holder.impressionDiagnosis.setVisibility(View.GONE);
            holder.impressionDiagnosisLout.setVisibility(View.GONE);
            holder.diagnosis.setVisibility(View.GONE);
            holder.diagnosisLout.setVisibility(View.GONE);
            holder.informalDiagnosis.setVisibility(View.GONE);
            holder.informalDiagnosisLout.setVisibility(View.GONE);
            holder.doctorInfo.setText("");
            holder.doctorInfo.setOnClickListener(null);
        }
        // With three rows, only rows 1 and 2 show the time line.
        if (i == 0)
        {
            holder.timeLine.setVisibility(View.GONE);
        } else
        {
            holder.timeLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's views so that findViewById runs once per inflated row; getView fills the
     * fields and reuses them when convertView comes back.
     */
    class ViewHolder
    {
        TextView primaryDiagnosis;//主诊断
        TextView category;//申请目的
        TextView description;//申请目的详细内容
        TextView diagnosedAt;//诊断日期
        TextView impressionDiagnosis;//其他诊所印象诊断
        TextView diagnosis;//其他诊所诊断
        TextView doctorInfo;//医生信息
        TextView informalDiagnosis;//门诊诊断文本内容
        TextView diseaseDescOrGrossSpecimen;//病史摘要或者大体标本
        LinearLayout primaryDiagnosisLout;//主诊断父布局 是否隐藏
        LinearLayout categoryLout;//申请目的父布局 是否隐藏
        LinearLayout impressionDiagnosisLout;//其他诊室时印象诊断父布局
        LinearLayout diagnosisLout;//其他诊室时诊断结果父布局
        LinearLayout informalDiagnosisLout;//门诊诊断父布局
        LinearLayout diseaseDescOrGrossSpecimenLout;//病史摘要父布局
        View timeLine;//水平线
    }
}
