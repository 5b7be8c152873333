/*
 * Shows skills in a ListView, where each skill's integer status drives its look. Status 0 gets the
 * normal skill color with no mark. Status 1 gets the input line color and the normal mark. Any
 * other value, such as 2, gets the primary color and the selected mark. A click flips the status
 * between 1 and 2 on the Skills object in place, then calls notifyDataSetChanged to rebind every
 * row. joinContents combines the content of every skill, whatever its status.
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

public class SkillsAdapter extends BaseAdapter {

    /**
     * Empty until setSkills is called. getCount treats a null list as zero rows.
     */
    private List<Skills> skills = new ArrayList<Skills>();
    private LayoutInflater inflater;
    private Context context;

    public SkillsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Joins every skill's content, not only the selected ones, with commas and then trims the
     * trailing comma. For example, contents X and Y build "X,Y," and return "X,Y". An empty list
     * returns an empty string.
     */
    public String joinContents() {
        String all = "";

        for (int i = 0; i < skills.size(); i++) {
            all = all + skills.get(i).getContent() + ",";
        }

        return all.length() > 0 ? all.substring(0, all.length() - 1) : all;
    }

    public void setSkills(List<Skills> skills) {
        this.skills = skills;
    }

    @Override
    public int getCount() {
        return skills == null ? 0 : skills.size();
    }

    @Override
    public Object getItem(int i) {
        return skills.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final SkillsViewHolder holder;
        // New rows are inflated and their child views looked up once. Recycled rows take the
        // holder back from the tag.
        if (convertView == null) {

            holder = new SkillsViewHolder();

            convertView = inflater.inflate(R.layout.adapter_skills, null);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.select_image);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_lout);

            convertView.setTag(holder);
        } else {
            holder = (SkillsViewHolder) convertView.getTag();
        }



        // Every branch sets both the layout color and the mark, so a recycled row never keeps the
        // previous skill's look.
        if (skills.get(position).getStatus() == 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.skills_normal_color));
            holder.selectImage.setBackgroundColor(ContextCompat.getColor(context, R.color.nullColor));

            convertView.setClickable(false);

        } else if (skills.get(position).getStatus() == 1) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.input_line_color));
            holder.selectImage.setBackgroundResource(R.mipmap.skills_normal_mark);


            convertView.setClickable(true);

        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.selectImage.setBackgroundResource(R.mipmap.skills_selected_mark);


            convertView.setClickable(true);
        }


        holder.content.setText(skills.get(position).getContent());

        // A new listener is attached on each bind, so the captured position always matches the
        // skill this row currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only statuses 1 and 2 toggle. A tap on a row whose status is 0 or any other
                // value changes nothing and triggers no rebind.
                if(skills.get(position).getStatus() == 1){
                    skills.get(position).setStatus(2);
                    notifyDataSetChanged();
                } else if(skills.get(position).getStatus() == 2){
                    skills.get(position).setStatus(1);
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    class SkillsViewHolder {

        ImageView selectImage;
        TextView content;
        RelativeLayout itemLayout;

    }
}
