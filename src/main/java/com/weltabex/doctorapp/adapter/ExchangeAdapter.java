/*
 * Lists gift exchanges in a ListView. Each row shows the gift's first cover picture, name, price
 * in points, exchange time, quantity and processing status. Rows are recycled through a view
 * holder stored in the tag, and all fields and the click listener are bound again on every getView
 * call. Tapping a row opens ExchangeGoodsDetailActivity and passes the exchange's id under the
 * extra key "goods_id".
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
import com.weltabex.doctorapp.activity.ExchangeGoodsDetailActivity;
import com.weltabex.doctorapp.entity.CoverPictures;
import com.weltabex.doctorapp.entity.Exchange;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ExchangeAdapter extends BaseAdapter {

    /**
     * Empty until setExchanges supplies a list. A null list gives a count of zero.
     */
    private List<Exchange> exchanges = new ArrayList<Exchange>();
    private LayoutInflater inflater;
    private Context context;

    public ExchangeAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setExchanges(List<Exchange> exchanges) {
        this.exchanges = exchanges;
    }

    @Override
    public int getCount() {
        return exchanges == null ? 0 : exchanges.size();
    }

    @Override
    public Object getItem(int i) {
        return exchanges.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ExchangeViewHolder holder;

        // Inflation and the findViewById lookups happen only for new rows. Recycled rows reuse the
        // holder kept in their tag.
        if (convertView == null) {

            holder = new ExchangeViewHolder();

            convertView = inflater.inflate(R.layout.adapter_exchange, null);
            holder.goodsImage = (ImageView) convertView.findViewById(R.id.goods_image);
            holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
            holder.integrationNumber = (TextView) convertView.findViewById(R.id.integration_number);
            holder.exchangedTime = (TextView) convertView.findViewById(R.id.exchanged_time);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.goodsNumber = (TextView) convertView.findViewById(R.id.goods_number);

            convertView.setTag(holder);

        } else {
            holder = (ExchangeViewHolder)convertView.getTag();
        }

        // Loads the first cover picture's 750 URL with Picasso and uses the picture path as the
        // stable key in place of the URL. The image bypasses the disk cache for both reading and
        // writing, is resized to 150 by 100 pixels, and is decoded as RGB_565, which uses two
        // bytes per pixel instead of four. Element 0 is read without a check, so every exchange
        // needs at least one cover picture.
        Picasso.with(context).load(((CoverPictures) exchanges.get(position).getCover_pictures().get(0)).getPicture_750_url()).stableKey(((CoverPictures) exchanges.get(position).getCover_pictures().get(0)).getPicture_path()).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).resize(150, 100).config(Bitmap.Config.RGB_565).into(holder.goodsImage);

        holder.goodsName.setText(exchanges.get(position).getGift_name());
        // The price is followed by the points unit label. The quantity is shown as " x" followed
        // by the amount, so an amount of 3 gives " x3".
        holder.integrationNumber.setText(exchanges.get(position).getGift_price_in_points() + "积分");
        holder.exchangedTime.setText(TextUtil.formatDateTime(exchanges.get(position).getExchanged_at()));
        holder.goodsNumber.setText(" x" + exchanges.get(position).getExchange_amount());
        // Only the exact status "completed" is shown as processed, in the hint color. Every other
        // value is shown as pending, in the balance color. equals is called on the status itself,
        // so the status must not be null.
        if (exchanges.get(position).getStatus().equals("completed")) {
            holder.status.setText("已处理");
            holder.status.setTextColor(context.getResources().getColor(R.color.hint_text));
        } else {
            holder.status.setText("待处理");
            holder.status.setTextColor(context.getResources().getColor(R.color.balance_text));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, ExchangeGoodsDetailActivity.class);
                // The list is read again at click time using the captured final position.
                intent.putExtra("goods_id", exchanges.get(position).getId());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class ExchangeViewHolder {

        ImageView goodsImage;
        TextView goodsName;
        TextView integrationNumber;
        TextView exchangedTime;
        TextView status;
        TextView goodsNumber;

    }
}
