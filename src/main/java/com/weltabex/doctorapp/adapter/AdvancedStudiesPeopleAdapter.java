/*
 * Shows one avatar per StudiesUser in a RecyclerView, inflating a small row layout and loading
 * each avatar URL through Picasso with a default head image. setData swaps in the list that
 * getItemCount and onBindViewHolder read on each call.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.StudiesUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 进修申请人头像适配器
 * @FileName: AdvancedStudiesPeopleAdapter.java
 */

public class AdvancedStudiesPeopleAdapter extends RecyclerView.Adapter<AdvancedStudiesPeopleAdapter.AdvancedViewHolder>{


    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts empty so the count is 0 before setData; if setData passes null, getItemCount still
     * returns 0.
     */
    private List<StudiesUser> mList = new ArrayList<>();

    public AdvancedStudiesPeopleAdapter(Context context){
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public AdvancedViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false keeps the row's XML layout params while leaving
        // attachment to the RecyclerView.
        return new AdvancedViewHolder(mInflater.inflate(R.layout.adapter_advanced_studies_people,parent,false));
    }

    @Override
    public void onBindViewHolder(final AdvancedViewHolder holder, final int position) {
        // The default image shows while loading and stays if the URL fails to load, so a row never
        // shows a stale avatar from a recycled holder.
        Picasso.with(mContext)
                .load(mList.get(position).getAvatar_url())
                .error(R.mipmap.applied_people_head_default)
                .placeholder(R.mipmap.applied_people_head_default)
                .into(holder.people_image);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    class AdvancedViewHolder extends RecyclerView.ViewHolder {

        ImageView people_image;

        public AdvancedViewHolder(View itemView) {
            super(itemView);
            people_image = (ImageView)itemView.findViewById(R.id.people_image);
        }
    }

    /**
     * 设置数据
     * @param list
     */
    public void setData(List<StudiesUser> list){
        // Stores the caller's list by reference and does not call notifyDataSetChanged, so the
        // view refreshes only when notified elsewhere.
        mList = list;
    }

    /**
     * The position doubles as the id, so an id names a slot, not a StudiesUser.
     */
    public long getItemId(int position) {
        return position;
    }
}
