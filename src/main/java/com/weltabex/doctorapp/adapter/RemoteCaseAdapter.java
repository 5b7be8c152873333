/*
 * ListView adapter for remote consultation cases, with one row per case showing the patient name,
 * gender and age, and status name. Rows are recycled through a holder stored as the view tag.
 * Tapping a row opens the consultation detail screen with the case id.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ConsultationDetailActivity;
import com.weltabex.doctorapp.entity.RemoteCase;

import java.util.ArrayList;
import java.util.List;

public class RemoteCaseAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<RemoteCase> cases = new ArrayList<>();
    private Context context;

    public RemoteCaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Swaps the reference only; null is allowed and shows no rows, and the caller calls
     * notifyDataSetChanged.
     */
    public void setCases(List<RemoteCase> cases) {
        this.cases = cases;
    }

    @Override
    public int getCount() {
        return cases == null ? 0 : cases.size();
    }

    @Override
    public Object getItem(int position) {
        return cases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RemoteCaseHolder holder = null;
        // A new row inflates the layout and caches its three text views in a holder; a recycled
        // row reuses them.
        if (convertView == null) {
            holder = new RemoteCaseHolder();
            convertView = inflater.inflate(R.layout.adapter_other_survey, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.sexAgeText = (TextView) convertView.findViewById(R.id.sex_age);
            holder.statusText = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (RemoteCaseHolder) convertView.getTag();
        }

        holder.nameText.setText(cases.get(position).getPatient_name());
        // Gender and age share one line with fixed Chinese labels and a run of spaces between the
        // two pairs.
        holder.sexAgeText.setText("性别：" + cases.get(position).getPatient_gender() + "     年龄：" + cases.get(position).getPatient_age());
        holder.statusText.setText(cases.get(position).getStatus_name());


        // The listener is rebound on each call so it uses this row's current position, and the id
        // is read from the list at click time. The screen opens through startActivity, so no
        // result comes back here.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", cases.get(position).getId());
                intent.setClass(context, ConsultationDetailActivity.class);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class RemoteCaseHolder {
        TextView nameText;
        TextView sexAgeText;
        TextView statusText;
    }
}
