/*
 * Feeds a list of goods rows, each showing a cover image, a name and a price in points, and opens
 * the goods detail screen for the tapped row. setGoods swaps the backing list. getView recycles
 * rows through a ViewHolder stored in the view tag and rebinds the image, the texts and the click
 * listener on every call.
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
import com.weltabex.doctorapp.activity.GoodsDetailActivity;
import com.weltabex.doctorapp.entity.Goods;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GoodsAdapter extends BaseAdapter {
    private List<Goods> goods = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public GoodsAdapter(Context context){
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setGoods(List<Goods> goods){
        this.goods = goods;
    }

    @Override
    public int getCount() {
        return goods == null? 0 : goods.size();
    }

    @Override
    public Object getItem(int position) {
        return goods.get(position);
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
            convertView = inflater.inflate(R.layout.adapter_goods,null);
            viewHolder.image = (ImageView)convertView.findViewById(R.id.goods_image);
            viewHolder.name = (TextView)convertView.findViewById(R.id.goods_name);
            viewHolder.integration = (TextView)convertView.findViewById(R.id.integration_number);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 设置图片
        if (goods.get(position).getCover_pictures().size() > 0){
            Picasso.with(context)
                    .load(goods.get(position).getCover_pictures().get(0).getPicture_750_url())
                    .stableKey(goods.get(position).getCover_pictures().get(0).getPicture_path())
                    .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                    .resize(300,200)
                    .into(viewHolder.image);
        }else {
            // Cancelling the pending request matters for recycled rows, because an earlier load
            // started for this ImageView could otherwise finish later and replace the default
            // background.
            Picasso.with(context).cancelRequest(viewHolder.image);
            viewHolder.image.setImageResource(R.mipmap.list_background);
        }

        viewHolder.name.setText(goods.get(position).getName());
        viewHolder.integration.setText(goods.get(position).getPrice_in_points() + "积分");

        // The listener is replaced on every bind, so a recycled row opens the goods at its current
        // position; the goods id goes in the goods_id extra.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, GoodsDetailActivity.class);
                intent.putExtra("goods_id",goods.get(position).getId());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class ViewHolder{
        ImageView image;
        TextView name;
        TextView integration;
    }
}
