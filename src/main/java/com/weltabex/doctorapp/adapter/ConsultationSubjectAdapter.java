/*
 * Shows consultation subjects in a ListView that the user can toggle on and off, and builds a
 * comma-separated string of the chosen ones. Selection state lives on the ConsultationSubject
 * objects through is_selected and setIs_selected. The caller's list is therefore changed in place,
 * and getSelectedContents reads the same state the rows display. Each click flips that flag for
 * its row, updates the row's views immediately, and calls notifyDataSetChanged so every row is
 * rebound from the data.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.ConsultationSubject;

import java.util.ArrayList;
import java.util.List;

public class ConsultationSubjectAdapter extends BaseAdapter {

    /**
     * Empty until setSubjects is called. getCount treats a null list as zero rows.
     */
    private List<ConsultationSubject> subjects = new ArrayList<ConsultationSubject>();
    private LayoutInflater inflater;
    private Context context;

    public ConsultationSubjectAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Joins the content of the selected subjects in list order, then removes the trailing comma.
     * For example, with A and C selected out of A, B, C, the loop builds "A,C," and the result is
     * "A,C". With nothing selected, the result is an empty string.
     */
    public String getSelectedContents() {
        String contents = "";
        for (int i = 0; i < subjects.size(); i++) {
            if (subjects.get(i).is_selected()) {
                contents += (subjects.get(i).getContent() + ",");
            }
        }
        if (contents.length() > 0) {
            contents = contents.substring(0, contents.length() - 1);
        }
        return contents;
    }

    public void setSubjects(List<ConsultationSubject> subjects) {
        this.subjects = subjects;
    }

    @Override
    public int getCount() {
        return subjects == null ? 0 : subjects.size();
    }

    @Override
    public Object getItem(int i) {
        return subjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final SubjectViewHolder holder;

        // New rows are inflated and their child views looked up once. Recycled rows take the
        // holder back from the tag.
        if (convertView == null) {

            holder = new SubjectViewHolder();

            convertView = inflater.inflate(R.layout.adapter_consultation_subject, null);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.select_image);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_lout);

            convertView.setTag(holder);

        } else {
            holder = (SubjectViewHolder) convertView.getTag();
        }

        // The check mark, the text and the row layout all follow the subject's flag on every bind,
        // so recycled rows lose whatever state they showed before.
        if (subjects.get(position).is_selected()) {
            holder.selectImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectImage.setVisibility(View.GONE);
        }

        holder.content.setText(subjects.get(position).getContent());
        holder.content.setSelected(subjects.get(position).is_selected());
        holder.itemLayout.setSelected(subjects.get(position).is_selected());


        // The row's views are changed directly so the tap shows at once. The rebind triggered by
        // notifyDataSetChanged then sets the same state from the updated subject flag.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (subjects.get(position).is_selected()) {
                    holder.selectImage.setVisibility(View.GONE);
                    holder.content.setSelected(false);
                    holder.itemLayout.setSelected(false);

                    subjects.get(position).setIs_selected(false);

                    notifyDataSetChanged();

                } else {
                    holder.selectImage.setVisibility(View.VISIBLE);
                    holder.itemLayout.setSelected(true);
                    holder.content.setSelected(true);

                    subjects.get(position).setIs_selected(true);

                    notifyDataSetChanged();
                }
            }
        });


        return convertView;
    }

    class SubjectViewHolder {

        ImageView selectImage;
        TextView content;
        RelativeLayout itemLayout;

    }
}
