/*
 * Backs a list of body-check resources, one row per CaseResources, each showing a thumbnail, a
 * type badge and the formatted collection date. getView chooses the row by content type. Images
 * load their own thumbnail and open a single-image pager. mp4 videos load their cover file and
 * open a player. Other resources that have sub-images show the first one and open an image list by
 * id. Any other resource with no sub-images gets a fixed background and no click action. The list
 * given to setItems is read by position on every bind and every click.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ImageDataActivity;
import com.weltabex.doctorapp.activity.ImagePagerActivity;
import com.weltabex.doctorapp.activity.SurfaceViewActivity;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.entity.SubImagesDocuments;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BodyCheckAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount works before setItems is called; setItems may replace it with null,
     * which getCount reports as zero rows.
     */
    private List<CaseResources> items =new ArrayList<CaseResources>();

    private LayoutInflater inflater;

    private Context context;

    public BodyCheckAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so the list view only redraws after
     * notifyDataSetChanged is called.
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
        BodyCheckViewHolder holder;
        // Inflates a new row only when the list view offers no recycled one; a recycled row
        // carries its holder in its tag, so the three child lookups run once per row view.
        if (convertView == null) {
            holder = new BodyCheckViewHolder();
            convertView = inflater.inflate(R.layout.adapter_body_check, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.body_check_image);
            holder.typeMark = (ImageView) convertView.findViewById(R.id.type_mark);
            holder.timeText = (TextView) convertView.findViewById(R.id.body_check_time);
            convertView.setTag(holder);
        }else{
            holder = (BodyCheckViewHolder) convertView.getTag();
        }

        String type = items.get(position).getContent_type();

        // Content types are matched by substring and tried in order, so a type containing both
        // image and mp4 takes the image branch.
        if(type.contains("image")){
            holder.typeMark.setVisibility(View.GONE);
            // Skips Picasso's memory cache on read and write, keys the request by document path
            // instead of URL, and decodes at two bytes per pixel instead of four to save memory.
            Picasso.with(context)
                    .load(items.get(position).getDocument_115_url())
                    .stableKey(items.get(position).getDocument_path())
                    .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.thumbnail);
            // Each branch sets its own click listener because the row view is recycled and would
            // otherwise keep the listener of the row it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single-element arrays: the pager gets one URL, its path, the single mark and
                    // an image count of 1.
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
        }else if(type.contains("mp4")){
            holder.typeMark.setVisibility(View.VISIBLE);
            holder.typeMark.setImageResource(R.mipmap.the_video_mark);
            // Videos show their cover file's image under the video badge, not a frame of the
            // video.
            Picasso.with(context)
                    .load(items.get(position).getCover_file().getDocument_115_url())
                    .stableKey(items.get(position).getCover_file().getDocument_path())
                    .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.thumbnail);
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
            // For other types the thumbnail is the first sub-image; size() is called directly, so
            // this list must be non-null.
            if(items.get(position).getSub_images_documents().size()!=0) {
                holder.typeMark.setVisibility(View.VISIBLE);
                holder.typeMark.setImageResource(R.mipmap.gallery_mark);
                Picasso.with(context)
                        .load(((SubImagesDocuments) items.get(position).getSub_images_documents().get(0)).getDocument_115_url())
                        .stableKey(((SubImagesDocuments) items.get(position).getSub_images_documents().get(0)).getDocument_path())
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.thumbnail);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Only the resource id and a title are passed to the image-list screen,
                        // not the sub-image URLs.
                        intent.putExtra("id", items.get(position).getId());
                        intent.putExtra("title", context.getResources().getString(R.string.body_check_title));
                        intent.setClass(context, ImageDataActivity.class);
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.typeMark.setVisibility(View.GONE);
                // Cancels any Picasso load still pending for this recycled ImageView, which would
                // otherwise finish after the placeholder is set and overwrite it; the click
                // listener is cleared for the same reason.
                Picasso.with(context).cancelRequest(holder.thumbnail);
                holder.thumbnail.setImageResource(R.mipmap.check_report_list_background);
                convertView.setOnClickListener(null);
            }
        }

        // The date is set after the type-specific part, whichever branch ran.
        holder.timeText.setText(TextUtil.formatDate(items.get(position).getCollected_at()));
        return convertView;
    }

    class BodyCheckViewHolder {
        ImageView thumbnail;
        ImageView typeMark;
        TextView timeText;
    }
}
