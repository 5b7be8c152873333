/*
 * Renders cities in a RecyclerView and groups consecutive cities that share the same pinyin value
 * under one visible index header. Binding compares each row's pinyin with the row before it. The
 * list is therefore expected to arrive already ordered by that value, because the adapter does no
 * sorting. Row clicks pass through each view holder to the listener given to setItemClickListener,
 * which receives the clicked view and the adapter position.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.City;
import com.weltabex.doctorapp.util.ItemClickListener;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder>{

    private List<City> cities;
    private Context context;
    /**
     * Each view holder copies this listener when it is created. setItemClickListener must
     * therefore be called before rows are first inflated, or clicks on those rows go unreported.
     */
    private ItemClickListener itemClickListener;

    public CityAdapter(Context context, List<City> cities) {
        this.cities = cities;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hospital, null);
        CityViewHolder cityViewHolder = new CityViewHolder(view, itemClickListener);
        return cityViewHolder;
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        City city = cities.get(position);
        // The first row always shows its index header because there is no earlier row to compare
        // it with.
        if (position == 0) {
            holder.lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.cityIndex.setVisibility(View.VISIBLE);
            holder.cityIndex.setText(city.getCity_pinyin());
        } else {
            int beforePosition = position -1;
            // For example, with pinyin values A, A, B, row 1 matches row 0, so it hides its header
            // and gets a line_color divider. Row 2 differs from row 1, so it shows header B and a
            // white divider.
            boolean isSameBefore = cities.get(beforePosition).getCity_pinyin().equals(city.getCity_pinyin());
            if (isSameBefore) {
                holder.lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.line_color));
                holder.cityIndex.setVisibility(View.GONE);
            } else {
                holder.lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.cityIndex.setVisibility(View.VISIBLE);
                holder.cityIndex.setText(city.getCity_pinyin());
            }
        }
        holder.cityName.setText(city.getCity());
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView cityIndex;
        public TextView cityName;
        public View lineView;
        private ItemClickListener itemClickListener;

        public CityViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            cityIndex = (TextView)itemView.findViewById(R.id.city_index);
            cityName = (TextView)itemView.findViewById(R.id.city_name);
            lineView = itemView.findViewById(R.id.line_view);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, so it reflects where the row sits in
            // the adapter at that moment.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

}
