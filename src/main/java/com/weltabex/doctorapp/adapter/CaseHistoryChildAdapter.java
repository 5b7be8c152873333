/*
 * Lists the files of one case history group, each row being an icon, a name and a divider line.
 * getView picks the icon and click action by content type. Images open a single-image pager, PDFs
 * open a PDF viewer with title, URL and path, mp4 videos open a player, and anything else shows an
 * alert dialog. The divider is hidden on the last row only, so the group ends without a trailing
 * line.
 */
package com.weltabex.doctorapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ImagePagerActivity;
import com.weltabex.doctorapp.activity.PDFViewActivity;
import com.weltabex.doctorapp.activity.SurfaceViewActivity;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CaseHistoryChildAdapter extends BaseAdapter {

    private List<CaseResources> items =new ArrayList<>();

    private LayoutInflater inflater;

    private Context context;

    public CaseHistoryChildAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Keeps the caller's list reference; CaseHistoryAdapter passes one group here on each bind.
     */
    public void setItems(List<CaseResources> items) {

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
        HistoryChildViewHolder holder;
        if (convertView == null) {
            holder = new HistoryChildViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case_history_child, null);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.file_name);
            holder.lineView = convertView.findViewById(R.id.item_line);
            convertView.setTag(holder);
        }else{
            holder = (HistoryChildViewHolder) convertView.getTag();
        }

        // The content type is used without a null check, so every resource needs a non-null type;
        // matches are by substring in the order image, pdf, mp4.
        String type = items.get(position).getContent_type();
        holder.nameText.setText(items.get(position).getName());

        if(type.contains("image")){
            holder.iconImage.setImageResource(R.mipmap.image_mark);
            // A listener is assigned in every branch so a recycled row never keeps an earlier
            // file's action.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] images = new String[]{items.get(position).getDocument_url()};
                    String[] paths = new String[]{items.get(position).getDocument_path()};
                    Intent intent = new Intent();
                    intent.putExtra("IMAGES", images);
                    intent.putExtra("PATHS", paths);
                    intent.putExtra("mark","single");
                    intent.putExtra("image_count",images.length);
                    intent.setClass(context, ImagePagerActivity.class);
                    context.startActivity(intent);
                }
            });
        }else if(type.contains("pdf")){
            holder.iconImage.setImageResource(R.mipmap.pdf_mark);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("title",items.get(position).getName());
                    intent.putExtra("pdf_url",items.get(position).getDocument_url());
                    // The viewer gets both the download URL and the document path for the same
                    // file.
                    intent.putExtra("pdf_path",items.get(position).getDocument_path());
                    intent.setClass(context, PDFViewActivity.class);
                    context.startActivity(intent);
                }
            });
        }else if(type.contains("mp4")){
            holder.iconImage.setImageResource(R.mipmap.video_mark);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("play_url",items.get(position).getDocument_url());
                    intent.setClass(context, SurfaceViewActivity.class);
                    context.startActivity(intent);
                }
            });
        }else{
            holder.iconImage.setImageResource(R.mipmap.other_mark);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casting context to Activity means this adapter must be built with an
                    // Activity context, or a tap on an unmatched file type throws a
                    // ClassCastException.
                    DialogUtils.showAlertDialog((Activity) context,
                            "提示",
                            context.getResources().getString(R.string.hint_content));
                }
            });
        }


        // Visibility is set both ways because recycled rows keep their previous state; with 3
        // items, only position 2 hides its line.
        if (position == (items.size() - 1)) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class HistoryChildViewHolder {
        TextView nameText;
        ImageView iconImage;
        View lineView;
    }
}
