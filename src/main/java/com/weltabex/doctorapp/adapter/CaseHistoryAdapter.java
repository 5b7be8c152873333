/*
 * Shows case history as groups of resources, one row per group, with a date heading and a nested
 * list view. Each bind builds a fresh CaseHistoryChildAdapter over that group's resources, which
 * supplies the icons and click actions for each file.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class CaseHistoryAdapter extends BaseAdapter {

    private List<List<CaseResources>> groups =new ArrayList<>();

    private LayoutInflater inflater;

    private Context context;

    public CaseHistoryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<List<CaseResources>> groups) {

        this.groups = groups;
    }

    @Override
    public int getCount() {
        return (groups == null) ? 0 : groups.size();
    }

    public Object getItem(int position) {
        return groups.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        if (convertView == null) {
            holder = new HistoryViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case_history, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.childList = (ListView) convertView.findViewById(R.id.child_list);
            convertView.setTag(holder);
        }else{
            holder = (HistoryViewHolder) convertView.getTag();
        }

        // A new child adapter is made per bind, so a recycled row never shows the files of the
        // group it held before.
        CaseHistoryChildAdapter adapter = new CaseHistoryChildAdapter(context);
        adapter.setItems(groups.get(position));
        holder.childList.setAdapter(adapter);

        // Each pass overwrites the heading, so the date left is that of the group's last resource;
        // for example, three resources leave the third one's collected_at shown.
        for(int i=0;i<groups.get(position).size();i++){
            holder.timeText.setText(TextUtil.formatDate(groups.get(position).get(i).getCollected_at()));
        }

        return convertView;
    }

    class HistoryViewHolder {
        TextView timeText;
        ListView childList;
    }
}
