/*
 * Feeds an AdapterView with one row per AppliedPeople, showing the applicant's avatar, name, and
 * department with title. getView reuses recycled rows through a ViewHolder kept in the view's tag,
 * so findViewById runs only when a row is first inflated. setData replaces the list that getCount
 * and getView read on each call.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.AppliedPeople;
import com.weltabex.doctorapp.entity.Consultant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 查看全部申请人适配器
 * @FileName: AllAppliedPeopleAdapter.java
 */

public class AllAppliedPeopleAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<AppliedPeople> mList = new ArrayList<>();

    public AllAppliedPeopleAdapter(Context context){
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }


    @Override
    public int getCount() {
        // A null list from setData counts as empty rather than throwing.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids track slots, not applicants.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is built and its
        // holder attached at setTag.
        if(convertView == null){

            holder = new ViewHolder();
            // With a null root the row's root layout params from XML are not applied.
            convertView = mInflater.inflate(R.layout.adapter_all_applied_people, null);

            holder.people_image = (ImageView)convertView.findViewById(R.id.people_image);
            holder.doctor_name = (TextView)convertView.findViewById(R.id.doctor_name);
            holder.doctor_info = (TextView)convertView.findViewById(R.id.doctor_info);

            convertView.setTag(holder);

        }else{
            // A recycled row already carries the holder set on first inflation, skipping the view
            // lookups.
            holder = (ViewHolder) convertView.getTag();
        }

        // Name, department and title come from the nested Consultant, while the avatar URL comes
        // from the AppliedPeople itself; for example department "Cardiology" and title "Chief"
        // display as "Cardiology   Chief" with three spaces.
        Consultant doctorInfo = mList.get(position).getDoctor_info();

        // The default head image covers both loading and failure, hiding the previous applicant's
        // avatar on reused rows.
        Picasso.with(mContext)
                .load(mList.get(position).getAvatar_url())
                .error(R.mipmap.applied_people_head_default)
                .placeholder(R.mipmap.applied_people_head_default)
                .into(holder.people_image);

        //申请人姓名
        holder.doctor_name.setText(doctorInfo.getName());

        //申请人科室与职称
        holder.doctor_info.setText(doctorInfo.getDepartment()
                + "   " + doctorInfo.getNormalize_title());

        return convertView;
    }

    class ViewHolder{
        ImageView people_image;//申请人头像
        TextView doctor_name;//申请人姓名
        TextView doctor_info;//申请人科室与职称
    }

    /**
     * 设置数据
     * @param list
     */
    public void setData(List<AppliedPeople> list){
        // The list is kept by reference and no change notification is sent here.
        mList = list;
    }
}
