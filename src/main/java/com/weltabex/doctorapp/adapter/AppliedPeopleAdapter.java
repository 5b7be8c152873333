/*
 * Binds a list of AppliedPeople records to rows that show an avatar and the linked doctor's name,
 * department and title. setItems swaps in the list, and getCount, getItem and getView then read it
 * by position, with getCount returning 0 for a null list. getView reuses recycled rows through a
 * holder stored as the view's tag, so the three findViewById lookups run once per inflated row.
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

public class AppliedPeopleAdapter extends BaseAdapter {

    private List<AppliedPeople> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;


    public AppliedPeopleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<AppliedPeople> items) {

        // Keeps the caller's list reference as is; a list view already showing rows reflects the
        // new list only after notifyDataSetChanged.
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
    public View getView(int position, View convertView, ViewGroup parent) {

        AppliedPeopleViewHolder holder;

        if (convertView == null) {
            holder = new AppliedPeopleViewHolder();
            // Inflated with a null root, so the root element's layout parameters from the list are
            // not applied at inflate time.
            convertView = inflater.inflate(R.layout.adapter_all_applied_people, null);
            holder.avatar = (ImageView) convertView.findViewById(R.id.people_image);
            holder.doctorName = (TextView) convertView.findViewById(R.id.doctor_name);
            holder.doctorInfo = (TextView) convertView.findViewById(R.id.doctor_info);
            convertView.setTag(holder);
        } else {
            holder = (AppliedPeopleViewHolder) convertView.getTag();
        }
        // getDoctor_info must return a non-null object here, since its name, department and title
        // are all read below.
        Consultant doctorInfo = items.get(position).getDoctor_info();
        // The default head image shows while the avatar loads and again if the load fails; Picasso
        // also cancels any earlier request still bound to a recycled ImageView.
        Picasso.with(context).load(items.get(position).getAvatar_url()).error(R.mipmap.applied_people_head_default).placeholder(R.mipmap.applied_people_head_default).into(holder.avatar);
        holder.doctorName.setText(doctorInfo.getName());
        // Department and title are joined by three spaces, e.g. "Surgery" and "Chief" give
        // "Surgery   Chief".
        holder.doctorInfo.setText(doctorInfo.getDepartment() + "   " + doctorInfo.getNormalize_title());
        return convertView;
    }

    class AppliedPeopleViewHolder {
        ImageView avatar;
        TextView doctorName;
        TextView doctorInfo;
    }
}
