/*
 * Shows CaseSurveysProject options as a single-choice list in which each row has a radio button
 * and the option text, with checked state taken from each item's is_selected flag. Tapping a row
 * marks that item selected and every other item unselected, then notifyDataSetChanged rebinds all
 * rows from the flags. getSelectedKey reads the choice back as the key of the selected item.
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

public class OpinionAdapter extends BaseAdapter {

    private List<CaseSurveysProject> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public OpinionAdapter(Context context){
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * 获得选择项的key
     */
    public String getSelectedKey(){
        // Walks all items and keeps the key of the last selected one, so null means none is
        // selected; flags false, true, false return the second item's key. items must be non-null
        // here, unlike in getCount.
        String key = null;
         for (int i=0;i<items.size();i++){
            key = items.get(i).is_selected() ? items.get(i).getKey() : key;
        }
        return key;
    }

    public void setItems(List<CaseSurveysProject> items) {
        // The list is kept by reference, so selection flags changed by taps show up in the objects
        // the caller passed in.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OpinionViewHolder holder;
        if (convertView == null){
            holder = new OpinionViewHolder();
            convertView = inflater.inflate(R.layout.adapter_opinion_expression, null);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.case_surveys_btn);
            holder.contentText = (TextView) convertView.findViewById(R.id.case_surveys_content);
            convertView.setTag(holder);
        }else {
            holder = (OpinionViewHolder) convertView.getTag();
        }
        holder.contentText.setText(items.get(position).getValue());
        if (items.get(position).is_selected()){
            holder.radioButton.setChecked(true);
            holder.contentText.setSelected(true);
        }else{
            holder.radioButton.setChecked(false);
            holder.contentText.setSelected(false);
        }
        // A new listener replaces the old one on every bind, so a recycled row always acts for its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These two calls give immediate feedback, and notifyDataSetChanged then redraws
                // every row, unchecking the previously selected one.
                holder.radioButton.setChecked(true);
                holder.contentText.setSelected(true);
                for (int i=0;i<items.size();i++){
                    if (position == i){
                        items.get(i).setIs_selected(true);
                    }else {
                        items.get(i).setIs_selected(false);
                    }
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }


    class OpinionViewHolder{
        RadioButton radioButton;
        TextView contentText;
    }
}
