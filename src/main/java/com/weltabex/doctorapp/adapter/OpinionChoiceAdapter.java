/*
 * ListView adapter that shows survey options as a single-choice radio list, with the selection
 * stored in each option's is_selected flag rather than in the views. Tapping a row marks only that
 * option selected in the model and redraws the list. getSelectedKey then reads the chosen key back
 * from the same flags.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.CaseSurveysProject;

import java.util.ArrayList;
import java.util.List;

public class OpinionChoiceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<CaseSurveysProject> options = new ArrayList<>();
    private Context context;

    public OpinionChoiceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Returns the key of the selected option, or null when none is selected; if the incoming data
     * sets several flags, the last one in list order wins.
     */
    public String getSelectedKey() {
        String result = null;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).is_selected()) {
                result = options.get(i).getKey();
            }
        }
        return result;
    }

    public void setOptions(List<CaseSurveysProject> options) {
        this.options = options;
    }

    @Override
    public int getCount() {
        // A null list is accepted here and shows no rows, but getSelectedKey reads the size
        // directly and needs a non-null list.
        return options == null ? 0 : options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OpinionChoiceHolder holder = null;
        if (convertView == null) {
            holder = new OpinionChoiceHolder();
            convertView = inflater.inflate(R.layout.adapter_opinion_expression, null);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.case_surveys_btn);
            holder.contentText = (TextView) convertView.findViewById(R.id.case_surveys_content);
            convertView.setTag(holder);
        } else {
            holder = (OpinionChoiceHolder) convertView.getTag();
        }

        holder.contentText.setText(options.get(position).getValue());

        // The checked state comes from the model on each bind, so a recycled row does not keep a
        // stale tick.
        if (options.get(position).is_selected()) {
            holder.radioButton.setChecked(true);
            holder.contentText.setSelected(true);
        } else {
            holder.radioButton.setChecked(false);
            holder.contentText.setSelected(false);
        }

        final OpinionChoiceHolder finalHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticks the tapped row at once; the notifyDataSetChanged below then rebinds every
                // row from the flags.
                finalHolder.radioButton.setChecked(true);
                finalHolder.contentText.setSelected(true);

                // Clears every other option so at most one stays selected; for example, tapping
                // index 2 of 4 leaves the flags false, false, true, false.
                for (int i = 0; i < options.size(); i++) {
                    if (position == i) {
                        options.get(i).setIs_selected(true);
                    } else {
                        options.get(i).setIs_selected(false);
                    }
                }

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    class OpinionChoiceHolder {
        RadioButton radioButton;
        TextView contentText;
    }
}
