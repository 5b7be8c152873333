/*
 * Lists attachment names as underlined links. Tapping a name opens it according to its category:
 * image attachments open in a single-image pager, webview attachments open in a web screen, and
 * other categories do nothing. Rows are plain text views recycled through a holder.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.CaseSummaryWebActivity;
import com.weltabex.doctorapp.activity.ImagePagerActivity;
import com.weltabex.doctorapp.entity.AttachmentItems;

import java.util.ArrayList;
import java.util.List;

public class CaseAnnexAdapter extends BaseAdapter {

    private List<AttachmentItems> items =new ArrayList<>();

    private LayoutInflater inflater;

    private Context context;

    public CaseAnnexAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Stores the caller's list reference; null is allowed and shows no rows.
     */
    public void setItems(List<AttachmentItems> items) {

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
        AnnexViewHolder holder;
        if (convertView == null) {
            holder = new AnnexViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case_annex_child, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.annex_name);
            convertView.setTag(holder);
        }else{
            holder = (AnnexViewHolder) convertView.getTag();
        }

        // After the text is set, the paint flags are replaced with underline alone, which drops
        // anti-aliasing, so anti-aliasing is turned back on right after.
        holder.nameText.setText(items.get(position).getName());

        //添加下划线
        holder.nameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        //抗锯齿
        holder.nameText.getPaint().setAntiAlias(true);

        // The listener sits on the name text, not the whole row, and is replaced on every bind so
        // a recycled view acts on its current position.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Category is matched by substring, image first; the same URL fills both IMAGES
                // and PATHS, since the attachment carries only a URL.
                if(items.get(position).getCategory().contains("image")){
                    String[] images = new String[]{items.get(position).getUrl()};
                    String[] paths = new String[]{items.get(position).getUrl()};
                    intent.putExtra("PATHS", paths);
                    intent.putExtra("IMAGES", images);
                    intent.putExtra("mark","single");
                    intent.putExtra("image_count",images.length);
                    intent.setClass(context, ImagePagerActivity.class);
                }else if(items.get(position).getCategory().contains("webview")){
                    intent.putExtra("url",items.get(position).getUrl());
                    intent.putExtra("name",items.get(position).getName());
                    intent.setClass(context, CaseSummaryWebActivity.class);
                }else{
                    // Returning here skips startActivity, so an unmatched category opens nothing.
                    return;
                }
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class AnnexViewHolder {
        TextView nameText;
    }
}
