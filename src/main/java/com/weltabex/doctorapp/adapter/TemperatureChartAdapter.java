/*
 * Shows case resources as a list of chart thumbnails, each with its collected date, and opens a
 * full-screen pager when a row is tapped. getView loads the small image through Picasso and
 * replaces the row's click listener so each tap carries its own position. The listener builds
 * parallel arrays of full-size URLs and document paths from the whole current list. It passes
 * them, the image count and the tapped index to ImagePagerActivity, so the pager can start on the
 * tapped image and page through the rest.
 */
package com.weltabex.doctorapp.adapter;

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
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TemperatureChartAdapter extends BaseAdapter {

    private List<CaseResources> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public TemperatureChartAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<CaseResources> items) {
        // Keeps the caller's list reference; both the rows and any later tap read through it.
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
        ChartViewHolder holder;
        if (convertView == null){
            holder = new ChartViewHolder();
            convertView = inflater.inflate(R.layout.adapter_temperature_chart, null);
            holder.chartImage = (ImageView) convertView.findViewById(R.id.temperature_chart_image);
            holder.createdAt = (TextView)convertView.findViewById(R.id.created_at);
            convertView.setTag(holder);
        } else {
            holder = (ChartViewHolder) convertView.getTag();
        }
        // The small image URL is loaded under the document path as stable key, so Picasso's memory
        // cache is keyed by path rather than URL, and the two network policies skip reading and
        // writing the HTTP disk cache.
        Picasso.with(context).load(items.get(position).getDocument_190_url()).stableKey(items.get(position).getDocument_path()).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(holder.chartImage);
        holder.createdAt.setText(TextUtil.formatDate(items.get(position).getCollected_at()));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> imagesUrl = new ArrayList<>();
                List<String> imagesPath = new ArrayList<>();
                // Built at tap time from all items, not just this one, so index i in IMAGES
                // matches index i in PATHS for the list as it is when tapped.
                for(CaseResources caseResources:items){
                    imagesUrl.add(caseResources.getDocument_url());
                    imagesPath.add(caseResources.getDocument_path());
                }
                String[] images = imagesUrl.toArray(new String[imagesUrl.size()]);
                String[] paths= imagesPath.toArray(new String[imagesPath.size()]);
                Intent intent = new Intent();
                intent.putExtra("IMAGES", images);
                intent.putExtra("PATHS",paths);
                intent.putExtra("mark","single");
                intent.putExtra("image_count",imagesUrl.size());
                // The pager opens at this row's index, so tapping the third row passes 2.
                intent.putExtra("IMAGE_POSITION", position);
                intent.setClass(context, ImagePagerActivity.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class ChartViewHolder {
        ImageView chartImage;
        TextView createdAt;
    }
}
