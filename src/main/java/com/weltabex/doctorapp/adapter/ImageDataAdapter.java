/*
 * Shows a thumbnail for each SubImagesDocuments item and opens ImagePagerActivity when one is
 * tapped. Thumbnails load from the item's 115 URL, while the tap handler gathers every item's full
 * document URL and path. The pager therefore receives the whole set and the tapped position, along
 * with values read from Commbean at the moment of the tap.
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

public class ImageDataAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<SubImagesDocuments> mList = new ArrayList<SubImagesDocuments>();
    private Context mContext;

    public ImageDataAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setData (List<SubImagesDocuments> list) {
        mList = list;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_image_data, null);
            holder.inspect_image = (ImageView) convertView.findViewById(R.id.inspect_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // stableKey makes the document path, not the thumbnail URL, the image's cache key. RGB_565
        // and the 150 by 150 resize keep each decoded bitmap small. The two network policies skip
        // the HTTP disk cache when reading and do not write the response to it.
        Picasso.with(mContext)
                .load(mList.get(position).getDocument_115_url())
                .stableKey(mList.get(position).getDocument_path())
                .config(Bitmap.Config.RGB_565)
                .resize(150, 150)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(holder.inspect_image);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are filled in the same loop, so index i of IMAGES and PATHS refers to
                // the same item, and IMAGE_POSITION, the tapped row, indexes into both arrays.
                List<String> list = new ArrayList<String>();
                List<String> paths = new ArrayList<String>();
                for (SubImagesDocuments images : mList) {
                    list.add(images.getDocument_url());
                    paths.add(images.getDocument_path());
                }
                String images[] = (String[]) list.toArray(new String[list.size()]);
                String[] path = (String[]) paths.toArray(new String[list.size()]);

                /**
                 * 查看大图。
                 */
                Intent intent = new Intent();
                intent.putExtra("IMAGES",images);
                intent.putExtra("PATHS", path);
                // These class-level Commbean values are read when the row is tapped, not when it
                // was bound, so they reflect whatever they hold at click time.
                intent.putExtra("id", Commbean.ID);
                intent.putExtra("image_count", Commbean.IMAGE_COUNT);
                intent.putExtra("page_now", Commbean.PAGE_NOW);
                intent.putExtra("IMAGE_POSITION", position);
                intent.setClass(mContext, ImagePagerActivity.class);
                mContext.startActivity(intent);
            }
        });
        return convertView;

    }

    class ViewHolder {
        ImageView inspect_image;
    }
}
