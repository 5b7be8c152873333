/*
 * Binds inspection reports to list rows, each with a main report image, an optional gallery
 * thumbnail for the report's sub-images and an optional video cover, plus the report name and
 * collection date. Every getView call reuses the ViewHolder stored in the view tag, reloads the
 * three images through Picasso and attaches three click listeners. The main image opens a
 * single-image pager, the gallery opens the image data screen for the report, and the video cover
 * starts playback of the first sub-video.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ImageDataActivity;
import com.weltabex.doctorapp.activity.ImagePagerActivity;
import com.weltabex.doctorapp.activity.SurfaceViewActivity;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InspectReportAdapter extends BaseAdapter {
    private List<CaseResources> reports = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public InspectReportAdapter(Context context){
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Stores the list by reference without notifying the view, so callers must call
     * notifyDataSetChanged for the rows to update.
     */
    public void setReports(List<CaseResources> reports){
        this.reports = reports;
    }

    @Override
    public int getCount() {
        return reports == null ? 0 : reports.size();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_inspect_report,null);
            viewHolder.reportImage = (ImageView)convertView.findViewById(R.id.inspect_report_image);
            viewHolder.galleryImage = (ImageView)convertView.findViewById(R.id.inspect_report_gallery);
            viewHolder.videoImage = (ImageView)convertView.findViewById(R.id.inspect_report_video);
            viewHolder.reportName = (TextView)convertView.findViewById(R.id.inspect_report_name);
            viewHolder.reportTime = (TextView)convertView.findViewById(R.id.inspect_report_time);
            viewHolder.imageLayout = (RelativeLayout)convertView.findViewById(R.id.image_lout);
            viewHolder.galleryLayout = (RelativeLayout)convertView.findViewById(R.id.gallery_lout);
            viewHolder.videoLayout = (RelativeLayout)convertView.findViewById(R.id.video_lout);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 设置检查报告组图图片
        if (reports.get(position).getSub_images_documents().size() > 0){
            viewHolder.galleryLayout.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(reports.get(position).getSub_images_documents().get(0).getDocument_190_url())
                    .stableKey(reports.get(position).getSub_images_documents().get(0).getDocument_path())
                    .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                    .config(Bitmap.Config.RGB_565)
                    .into(viewHolder.galleryImage);
        }else {
            viewHolder.galleryLayout.setVisibility(View.INVISIBLE);
        }

        // 设置检查报告视频的图片
        if (reports.get(position).getSub_video_documents().size() > 0){
            viewHolder.videoLayout.setVisibility(View.VISIBLE);
            if (reports.get(position).getSub_video_documents().get(0).getCover_file() != null){
                Picasso.with(context)
                        .load(reports.get(position).getSub_video_documents().get(0).getCover_file().getDocument_190_url())
                        .error(R.mipmap.check_report_list_background)
                        .placeholder(R.mipmap.check_report_list_background)
                        .stableKey(reports.get(position).getSub_video_documents().get(0).getCover_file().getDocument_path())
                        .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                        .config(Bitmap.Config.RGB_565)
                        .into(viewHolder.videoImage);
            }else {
                // Without a cover file, any load still pending for this recycled ImageView is
                // cancelled first, so it cannot overwrite the default background set next.
                Picasso.with(context).cancelRequest(viewHolder.videoImage);
                viewHolder.videoImage.setImageResource(R.mipmap.check_report_list_background);
            }
        }else {
            viewHolder.videoLayout.setVisibility(View.INVISIBLE);
        }

        // 设置检查报告图片
        Picasso.with(context)
                .load(reports.get(position).getDocument_190_url())
                .stableKey(reports.get(position).getDocument_path())
                .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                .config(Bitmap.Config.RGB_565)
                .into(viewHolder.reportImage);

        viewHolder.reportName.setText(reports.get(position).getName());
        viewHolder.reportTime.setText(TextUtil.formatDate(reports.get(position).getCollected_at()));

        // The main image opens the pager with one-element IMAGES and PATHS arrays, the mark extra
        // set to single and image_count set to 1, so the pager receives only this report's
        // document.
        viewHolder.reportImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] list = new String[1];
                list[0] = reports.get(position).getDocument_url();
                String[] pathArray = new String[1];
                pathArray[0] = reports.get(position).getDocument_path();
                Intent intent = new Intent();
                intent.putExtra("IMAGES",list);
                intent.putExtra("PATHS",pathArray);
                intent.putExtra("mark","single");
                intent.putExtra("image_count",list.length);
                intent.setClass(context, ImagePagerActivity.class);
                context.startActivity(intent);
            }
        });
        // The gallery tap passes only the report id and a title string; the intent carries none of
        // the sub-images.
        viewHolder.galleryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id",reports.get(position).getId());
                intent.putExtra("title",context.getResources().getString(R.string.image_data_title));
                intent.setClass(context,ImageDataActivity.class);
                context.startActivity(intent);
            }
        });
        viewHolder.videoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sub-video count is checked again at tap time before get(0), because this
                // listener is attached on every row whether or not the report has videos. The
                // first video's URL goes in play_url.
                if (reports.get(position).getSub_video_documents().size() > 0){
                    Intent intent = new Intent();
                    intent.putExtra("play_url",reports.get(position).getSub_video_documents().get(0).getDocument_url());
                    intent.setClass(context, SurfaceViewActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    class ViewHolder{
        ImageView reportImage;
        ImageView galleryImage;
        ImageView videoImage;
        TextView reportName;
        TextView reportTime;
        RelativeLayout imageLayout;
        RelativeLayout galleryLayout;
        RelativeLayout videoLayout;
    }
}
