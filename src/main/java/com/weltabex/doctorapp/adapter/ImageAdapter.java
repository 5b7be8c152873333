/*
 * Shows small document thumbnails and, when one is tapped, opens a full-screen image pager over
 * all of the documents, starting at the tapped one. setImages replaces the backing list, and
 * getView recycles rows through a ViewHolder kept in the view tag. Besides the image data, the
 * pager receives an id, an image count and a current page read from static fields on Commbean, so
 * those fields must be set before a thumbnail is tapped.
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

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ImagePagerActivity;
import com.weltabex.doctorapp.entity.SubImagesDocuments;
import com.weltabex.doctorapp.util.Commbean;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private List<SubImagesDocuments> images = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public ImageAdapter(Context context){
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setImages(List<SubImagesDocuments> images){
        this.images = images;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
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
            convertView = inflater.inflate(R.layout.adapter_image_data,null);
            viewHolder.image = (ImageView)convertView.findViewById(R.id.inspect_image);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Thumbnails use the 190 URL, are cached by document path through stableKey, skip the disk
        // cache in both directions, and decode as RGB_565, which takes two bytes per pixel instead
        // of four.
        Picasso.with(context).load(images.get(position).getDocument_190_url())
                .stableKey(images.get(position).getDocument_path())
                .config(Bitmap.Config.RGB_565)
                .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                .into(viewHolder.image);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size URLs and their paths are collected into two arrays in the same
                // order, so index i in IMAGES and PATHS describes the same document. With three
                // images and the second one tapped, both arrays hold three entries and
                // IMAGE_POSITION is 1.
                List<String> urlList = new ArrayList<>();
                List<String> pathList = new ArrayList<>();
                for (SubImagesDocuments image : images){
                    urlList.add(image.getDocument_url());
                    pathList.add(image.getDocument_path());
                }
                String[] list = new String[urlList.size()];
                String[] pathArray = new String[pathList.size()];
                list = urlList.toArray(list);
                pathArray = pathList.toArray(pathArray);
                Intent intent = new Intent();
                intent.putExtra("IMAGES",list);
                intent.putExtra("PATHS",pathArray);
                intent.putExtra("id",Commbean.ID);
                intent.putExtra("image_count",Commbean.IMAGE_COUNT);
                intent.putExtra("page_now",Commbean.PAGE_NOW);
                intent.putExtra("IMAGE_POSITION",position);
                intent.setClass(context, ImagePagerActivity.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder{
        ImageView image;
    }
}
