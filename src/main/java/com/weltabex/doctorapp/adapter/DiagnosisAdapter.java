/*
 * Binds PurposesInfo records to rows of a diagnosis timeline, each row showing a primary
 * diagnosis, category, description, date and up to three kinds of diagnosis text. getView hides
 * each labelled value that is missing by collapsing both the text view and its enclosing layout,
 * and shows them again when a later record has a value. Only the first DiagnosisInfo of a record
 * feeds the date and the three diagnosis rows. The doctor info and disease description views are
 * hidden on every bind, and the timeline connector is hidden on the first row only. Rows are
 * recycled through a holder stored in the view's tag, which is why every branch sets visibility
 * explicitly.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class DiagnosisAdapter extends BaseAdapter {

    private List<PurposesInfo> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public DiagnosisAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<PurposesInfo> items) {
        // Keeps the caller's list reference; rows already shown pick up the change only after
        // notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        DiagnosisViewHolder holder;
        if (converView == null) {
            holder = new DiagnosisViewHolder();
            // The holder resolves all sixteen views once per inflated row, and recycled rows skip
            // these lookups.
            converView = inflater.inflate(R.layout.adapter_no_sign_diagnosis, null);
            holder.primaryDiagnosis = (TextView) converView.findViewById(R.id.primary_diagnosis);
            holder.category = (TextView) converView.findViewById(R.id.category);
            holder.description = (TextView) converView.findViewById(R.id.description);
            holder.diagnosedAt = (TextView) converView.findViewById(R.id.diagnosed_at);
            holder.impressionDiagnosis = (TextView) converView.findViewById(R.id.impression_diagnosis);
            holder.diagnosis = (TextView) converView.findViewById(R.id.diagnosis);
            holder.doctorInfo = (TextView) converView.findViewById(R.id.doctor_info);
            holder.informalDiagnosis = (TextView) converView.findViewById(R.id.informal_diagnosis);
            holder.diseaseDescOrGrossSpecimen = (TextView) converView.findViewById(R.id.disease_desc_or_gross_specimen);
            holder.primaryDiagnosisLayout = (LinearLayout) converView.findViewById(R.id.primary_diagnosis_lout);
            holder.categoryLayout = (LinearLayout) converView.findViewById(R.id.category_lout);
            holder.impressionDiagnosisLayout = (LinearLayout) converView.findViewById(R.id.impression_diagnosis_lout);
            holder.diagnosisLayout = (LinearLayout) converView.findViewById(R.id.diagnosis_lout);
            holder.informalDiagnosisLayout = (LinearLayout) converView.findViewById(R.id.informal_diagnosis_lout);
            holder.diseaseDescLayout = (LinearLayout) converView.findViewById(R.id.disease_desc_or_gross_specimen_lout);
            holder.timeLine = converView.findViewById(R.id.time_line);
            converView.setTag(holder);
        } else {
            holder = (DiagnosisViewHolder) converView.getTag();
        }
        String primaryDiagnosis = items.get(position).getPrimary_diagnosis();
        // A null or empty primary diagnosis hides both the value and its label layout, so no empty
        // label is left in the row.
        if (primaryDiagnosis != null && !primaryDiagnosis.isEmpty()) {
            holder.primaryDiagnosis.setVisibility(View.VISIBLE);
            holder.primaryDiagnosisLayout.setVisibility(View.VISIBLE);
            holder.primaryDiagnosis.setText(primaryDiagnosis);
        } else {
            holder.primaryDiagnosis.setVisibility(View.GONE);
            holder.primaryDiagnosisLayout.setVisibility(View.GONE);
        }
        String category = items.get(position).getCategory();
        // Visibility depends on the text TextUtil.getCategoryName returns for the category, not on
        // the raw category value.
        String impressionCategory = TextUtil.getCategoryName(category);
        if (impressionCategory != null && !impressionCategory.isEmpty()) {
            holder.category.setVisibility(View.VISIBLE);
            holder.categoryLayout.setVisibility(View.VISIBLE);
            holder.category.setText(impressionCategory);
        } else {
            holder.category.setVisibility(View.GONE);
            holder.categoryLayout.setVisibility(View.GONE);
        }
        holder.description.setText(items.get(position).getDescription());
        // The doctor info text and the disease description row are hidden on every bind, so this
        // adapter never shows them.
        holder.doctorInfo.setVisibility(View.GONE);
        holder.diseaseDescOrGrossSpecimen.setVisibility(View.GONE);
        holder.diseaseDescLayout.setVisibility(View.GONE);
        // getDiagnosis_info must return a non-null list. When it is empty, the date is cleared and
        // the three diagnosis rows are hidden.
        if (items.get(position).getDiagnosis_info().size() > 0) {
            // Only index 0 is read, and further DiagnosisInfo entries are not displayed. The
            // impression, confirmed and informal diagnosis getters must return non-null strings,
            // since isEmpty is called on each directly; an empty string hides that row.
            DiagnosisInfo diagnosisInfo = items.get(position).getDiagnosis_info().get(0);
            //诊断日期
            holder.diagnosedAt.setText(TextUtil.formatDate(diagnosisInfo.getDiagnosed_at()));
            //印象诊断
            if (!diagnosisInfo.getImpression_diagnosis().isEmpty()) {
                holder.impressionDiagnosis.setVisibility(View.VISIBLE);
                holder.impressionDiagnosisLayout.setVisibility(View.VISIBLE);
                holder.impressionDiagnosis.setText(diagnosisInfo.getImpression_diagnosis());
            } else {
                // Hiding in the else branch matters because a recycled row may still show the
                // previous record's impression diagnosis.
                holder.impressionDiagnosis.setVisibility(View.GONE);
                holder.impressionDiagnosisLayout.setVisibility(View.GONE);
            }
            //确定诊断
            if (!diagnosisInfo.getDiagnosis().isEmpty()) {
                holder.diagnosis.setVisibility(View.VISIBLE);
                holder.diagnosisLayout.setVisibility(View.VISIBLE);
                holder.diagnosis.setText(diagnosisInfo.getDiagnosis());
            } else {
                holder.diagnosis.setVisibility(View.GONE);
                holder.diagnosisLayout.setVisibility(View.GONE);
            }
            //非正式诊断
            if (!diagnosisInfo.getInformal_diagnosis().isEmpty()) {
                holder.informalDiagnosis.setVisibility(View.VISIBLE);
                holder.informalDiagnosisLayout.setVisibility(View.VISIBLE);
                holder.informalDiagnosis.setText(diagnosisInfo.getInformal_diagnosis());
            } else {
                holder.informalDiagnosis.setVisibility(View.GONE);
                holder.informalDiagnosisLayout.setVisibility(View.GONE);
            }
        } else {
            // Clearing the date keeps a recycled row from showing another record's date.
            holder.diagnosedAt.setText("");
            holder.impressionDiagnosis.setVisibility(View.GONE);
            holder.impressionDiagnosisLayout.setVisibility(View.GONE);
            holder.diagnosis.setVisibility(View.GONE);
            holder.diagnosisLayout.setVisibility(View.GONE);
            holder.informalDiagnosis.setVisibility(View.GONE);
            holder.informalDiagnosisLayout.setVisibility(View.GONE);
        }
        // The first row has no entry above it, so its time_line view is hidden and positions 1 and
        // up show it; the else branch is needed because a view used at position 0 can be recycled
        // for another position.
        if (position == 0) {
            holder.timeLine.setVisibility(View.GONE);
        } else {
            holder.timeLine.setVisibility(View.VISIBLE);
        }
        return converView;
    }

    /**
     * Holds the views of one inflated row; each text view that has a paired layout is shown or
     * hidden together with that layout.
     */
    class DiagnosisViewHolder {
        TextView primaryDiagnosis;                      //初步诊断
        TextView category;                              //疾病类型
        TextView description;                           //描述
        TextView diagnosedAt;                           //诊断日期
        TextView impressionDiagnosis;                   //印象诊断
        TextView diagnosis;                             //确定诊断
        TextView doctorInfo;                            //医生信息
        TextView informalDiagnosis;                     //非正式诊断
        TextView diseaseDescOrGrossSpecimen;
        LinearLayout primaryDiagnosisLayout;            //初步诊断layout
        LinearLayout categoryLayout;                    //疾病类型layout
        LinearLayout impressionDiagnosisLayout;         //印象诊断layout
        LinearLayout diagnosisLayout;                   //确定诊断layout
        LinearLayout informalDiagnosisLayout;           //非正式诊断layout
        LinearLayout diseaseDescLayout;
        View timeLine;
    }
}
