/*
 * Lists hospitals in a RecyclerView for picking one, grouping rows under a pinyin index label and
 * returning the chosen hospital to the calling screen. onCreateViewHolder inflates the single row
 * type through createHospitalViewHolder. onBindViewHolder casts the holder to HospitalViewHolder
 * and hands off to bindItem, which compares each entry with the previous one to decide whether the
 * row starts a new group.
 */
package com.weltabex.doctorapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Hospital;

import java.util.List;

public class HospitalAdapter extends RecyclerView.Adapter {
    private final int itemType = 1;
    private List<Hospital> hospitals;
    private Activity activity;

    public HospitalAdapter(Activity activity,List<Hospital> hospitals){
        this.hospitals = hospitals;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return hospitals.size();
    }

    public HospitalViewHolder createHospitalViewHolder(ViewGroup parent,int itemType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hospital,null);
        HospitalViewHolder hospitalViewHolder = new HospitalViewHolder(view);
        return hospitalViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HospitalViewHolder)holder,position);
    }

    public void bindItem(final HospitalViewHolder holder,final int position){
        final Hospital hospital = hospitals.get(position);
        // A row shows its index label only when its name_pinyin differs from the previous entry's,
        // so the list must be sorted by that value for groups to stay together. For pinyin values
        // A, A, B the labels show at positions 0 and 2, and position 1 gets a line_color divider
        // instead of a white one.
        if (position != 0){
            Hospital last = hospitals.get(position - 1);
            if (last.getName_pinyin().equals(hospital.getName_pinyin())){
                holder.lineView.setBackgroundColor(ContextCompat.getColor(activity,
                        R.color.line_color));
                holder.cityIndex.setVisibility(View.GONE);
            }else {
                holder.lineView.setBackgroundColor(ContextCompat.getColor(activity,
                        R.color.white));
                holder.cityIndex.setVisibility(View.VISIBLE);
                holder.cityIndex.setText(hospital.getName_pinyin());
            }
        }else {
            // The first row always starts a group. Every branch sets the label visibility and the
            // divider color explicitly, because a recycled holder keeps the state its previous row
            // left.
            holder.lineView.setBackgroundColor(ContextCompat.getColor(activity,
                    R.color.white));
            holder.cityIndex.setVisibility(View.VISIBLE);
            holder.cityIndex.setText(hospital.getName_pinyin());
        }
        holder.cityName.setText(hospital.getName());
        // On a tap, the hospital's id and name are read from the list by position and returned
        // with result code 1 to the activity that started this one, which then finishes.
        holder.hospitalItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id",hospitals.get(position).getId());
                intent.putExtra("hospital_name",hospitals.get(position).getName());
                activity.setResult(1,intent);
                activity.finish();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHospitalViewHolder(parent,viewType);
    }

    class HospitalViewHolder extends RecyclerView.ViewHolder{
        public TextView cityIndex;
        public TextView cityName;
        public View lineView;
        public LinearLayout hospitalItem;

        public HospitalViewHolder(View itemView) {
            super(itemView);
            cityIndex = (TextView)itemView.findViewById(R.id.city_index);
            cityName = (TextView)itemView.findViewById(R.id.city_name);
            lineView = itemView.findViewById(R.id.line_view);
            hospitalItem = (LinearLayout)itemView.findViewById(R.id.hospital_item_lout);
        }
    }
}
