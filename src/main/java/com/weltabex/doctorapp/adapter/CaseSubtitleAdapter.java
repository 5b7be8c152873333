/*
 * Lists a summary's text items, each with a name, content that collapses to 6 lines or expands to
 * 100, and an expand label. Highlighted items color both name and content red; the others use the
 * title color. Expansion is kept in each item's is_pulled flag and toggled by the label, which
 * then rebinds the whole list.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.TextItems;

import java.util.ArrayList;
import java.util.List;

public class CaseSubtitleAdapter extends BaseAdapter {

    private List<TextItems> items =new ArrayList<>();

    private LayoutInflater inflater;

    private Context context;

    public CaseSubtitleAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<TextItems> items) {

        this.items = items;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final so the pre-draw and click listeners can reach this row's views.
        final SubtitleViewHolder holder;
        if (convertView == null) {
            holder = new SubtitleViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case_subtitle_child, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.case_subtitle_name);
            holder.contentText = (TextView) convertView.findViewById(R.id.case_subtitle_content);
            holder.displayText = (TextView) convertView.findViewById(R.id.child_display_text);
            holder.lineSpace = convertView.findViewById(R.id.line_space);
            convertView.setTag(holder);
        }else{
            holder = (SubtitleViewHolder) convertView.getTag();
        }

        holder.nameText.setText(items.get(position).getName());
        holder.contentText.setText(items.get(position).getContent());

        // Both colors are set in each case, since recycled rows keep the last color applied.
        if(items.get(position).isHighlight()){
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.red));
        }else{
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
        }

        if(items.get(position).is_pulled()){
            holder.contentText.setMaxLines(100);
            holder.displayText.setText("...收起全部");
        }else{
            holder.contentText.setMaxLines(6);
            holder.displayText.setText("...展开全部");
        }

        // A one-shot listener: it removes itself before measuring, so it reads the laid-out line
        // count once per bind, after layout and before drawing.
        holder.contentText.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        holder.contentText.getViewTreeObserver().removeOnPreDrawListener(this);
                        int lineCount = holder.contentText.getLineCount();
                        // More than 6 lines means the text passes the collapsed limit; for
                        // example, 6 lines hide the label and show the spacer, and 7 show the
                        // label. An expanded item over 6 lines keeps the label so it can collapse
                        // again.
                        if(lineCount>6){
                            holder.displayText.setVisibility(View.VISIBLE);
                            holder.lineSpace.setVisibility(View.GONE);
                        }else{
                            holder.displayText.setVisibility(View.GONE);
                            holder.lineSpace.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });

        holder.displayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag on the item itself, then notifyDataSetChanged rebinds every row
                // so the new max lines and label text apply.
                if(items.get(position).is_pulled()){
                    items.get(position).setIs_pulled(false);
                }else{
                    items.get(position).setIs_pulled(true);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class SubtitleViewHolder {
        TextView nameText;
        TextView contentText;
        TextView displayText;
        View lineSpace;
    }
}
