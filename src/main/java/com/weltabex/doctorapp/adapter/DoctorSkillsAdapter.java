/*
 * Shows a list of skills whose selection state lives in each Skills item's status field: 0 means
 * the row cannot be chosen, 1 means not chosen, and any other value is drawn as chosen. getView
 * styles each row from that status and attaches a click listener that flips status between 1 and
 * 2, then calls notifyDataSetChanged so the list redraws. setData keeps the caller's list by
 * reference, so status changes land on the caller's own Skills objects. getItemContentGroup reads
 * back the content of every item as one comma-joined string.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Skills;

import java.util.ArrayList;
import java.util.List;

public class DoctorSkillsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Starts empty so the adapter can be bound before setData is called; if setData passes null,
     * getCount reports zero rows.
     */
    private List<Skills> mList = new ArrayList<Skills>();
    private Context mContext;

    public DoctorSkillsAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setData (List<Skills> list) {
        this.mList = list;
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
     * Joins the content of all items, whatever their status, with commas and then cuts the
     * trailing comma: for contents A and B the loop builds "A,B," and the method returns "A,B",
     * while an empty list returns an empty string.
     */
    public String getItemContentGroup() {
        String content = "";
        for (int i = 0; i < mList.size(); i ++) {
            content += mList.get(i).getContent() + ",";
        }
        if (content.length() > 0) {
            return content.substring(0, content.length() - 1);
        }
        return content;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row carries its ViewHolder in its tag, so the child views are looked up only
        // once per inflated row.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_skills, null);
            holder.select_image = (ImageView) convertView.findViewById(R.id.select_image);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.item_lout = (RelativeLayout) convertView.findViewById(R.id.item_lout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mList.get(position).getStatus() == 0) {
            //不可选
            holder.item_lout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.skills_normal_color));
            holder.select_image.setBackgroundColor(ContextCompat.getColor(mContext, R.color.nullColor));
            convertView.setClickable(false);
        } else if (mList.get(position).getStatus() == 1) {
            //未选择
            holder.item_lout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.input_line_color));
            holder.select_image.setBackgroundResource(R.mipmap.skills_normal_mark);
            convertView.setClickable(true);
        } else {
            //已选择
            holder.item_lout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            holder.select_image.setBackgroundResource(R.mipmap.skills_selected_mark);
            convertView.setClickable(true);
        }
        holder.content.setText(mList.get(position).getContent());

        // A new listener is set on each bind because a recycled row may now show a different
        // position; it toggles only between 1 and 2 and leaves status 0 or any other value
        // unchanged.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mList.get(position).getStatus() == 1) {
                    mList.get(position).setStatus(2);
                    notifyDataSetChanged();
                } else if (mList.get(position).getStatus() == 2) {
                    mList.get(position).setStatus(1);
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;

    }

    class ViewHolder {
        ImageView select_image;
        TextView content;
        RelativeLayout item_lout;
    }
}
