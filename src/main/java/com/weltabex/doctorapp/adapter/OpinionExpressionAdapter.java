/*
 * Lists CaseSurveysProject options as radio-button rows where exactly one can be chosen after a
 * tap. Each item's is_selected flag holds the choice: tapping a row flags that item, unflags all
 * others and redraws the list from the flags. getSelectedItemKey returns the key of the flagged
 * item for the caller to submit or store.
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

public class OpinionExpressionAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * An empty list until setData replaces it with the caller's list; setData does not refresh,
     * and a null list gives a count of 0.
     */
    private List<CaseSurveysProject> mList = new ArrayList<>();

    public OpinionExpressionAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    public void setData(List<CaseSurveysProject> data) {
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
        return position;
    }
    /**
     * Returns the key of the last flagged item in list order, or null if nothing is flagged yet; a
     * tap leaves only one flagged item.
     */
    public String getSelectedItemKey(){
        String key = null;
        for (int i=0;i<mList.size();i++){
            if(mList.get(i).is_selected()){
                key=mList.get(i).getKey();
            }
        }
        return key;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // On first use the layout is inflated and the radio button and text are looked up once,
        // then kept in a holder on the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_opinion_expression, null);
            holder.case_surveys_btn = (RadioButton)convertView.findViewById(R.id.case_surveys_btn);
            holder.case_surveys_content = (TextView) convertView.findViewById(R.id.case_surveys_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            holder.case_surveys_content.setText(mList.get(position).getValue());
            // Set in both branches because the row may be recycled from an item whose state
            // differs.
            if (mList.get(position).is_selected()){
                holder.case_surveys_btn.setChecked(true);
                holder.case_surveys_content.setSelected(true);
            }else {
                holder.case_surveys_btn.setChecked(false);
                holder.case_surveys_content.setSelected(false);
            }
        final ViewHolder finalHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Immediate feedback on the tapped row; notifyDataSetChanged then redraws all
                    // rows so earlier choices lose their check.
                    finalHolder.case_surveys_btn.setChecked(true);
                    finalHolder.case_surveys_content.setSelected(true);
                    // With 4 items and position 2 tapped, only item 2 ends up true and the other
                    // three false.
                    for (int i=0;i<mList.size();i++){
                       if(position==i){
                           mList.get(i).setIs_selected(true);
                       }else {
                           mList.get(i).setIs_selected(false);
                       }
                    }
                    notifyDataSetChanged();
                }
            });
        return convertView;
    }

    class ViewHolder {
        RadioButton case_surveys_btn;
        TextView case_surveys_content;

    }

}
