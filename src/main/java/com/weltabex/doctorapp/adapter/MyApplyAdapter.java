package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ConsultationDetailActivity;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the user's consultation applications. It shows status styling, an
 * unread-message badge, and opens the detail screen on tap.
 */
public class MyApplyAdapter extends BaseAdapter {
    private Context mContext;
    private List<RemoteCase> mList = new ArrayList<>();
    private LayoutInflater mInflater;

    public MyApplyAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setData(List<RemoteCase> list) {
        this.mList = list;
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.adapter_my_apply, null);
            holder.apply_name = (TextView) view.findViewById(R.id.apply_name);
            holder.apply_sex_age = (TextView) view.findViewById(R.id.apply_sex_age);
            holder.apply_status = (TextView) view.findViewById(R.id.apply_status);
            holder.apply_time = (TextView) view.findViewById(R.id.apply_time);
            holder.apply_background_lout = (LinearLayout) view.findViewById(R.id.apply_background_lout);
            holder.item_lout = (LinearLayout) view.findViewById(R.id.item_lout);
            holder.rc_unread_message_icon = (ImageView) view.findViewById(R.id.rc_unread_message_icon);
            holder.rc_unread_message = (TextView) view.findViewById(R.id.rc_unread_message);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.apply_name.setText(mList.get(position).getPatient_name());
        holder.apply_sex_age.setText(mList.get(position).getPatient_gender() + "     " + mList.get(position).getPatient_age());
        holder.apply_status.setText(mList.get(position).getStatus_name());
        holder.apply_time.setText("申请日期：" + TextUtil.formatDate(mList.get(position).getCreated_at()));
        // The constant is the receiver of equals, so a null status falls to the highlighted branch
        // without throwing. These four statuses get the muted style.
        if (Commbean.SENT.equals(mList.get(position).getStatus()) ||
                Commbean.COMPLETED.equals(mList.get(position).getStatus()) ||
                Commbean.CANCELED.equals(mList.get(position).getStatus()) ||
                Commbean.TRANSFERRED.equals(mList.get(position).getStatus())) {
            holder.apply_status.setTextColor(mContext.getResources().getColor(R.color.hint_text));
            holder.apply_background_lout.setBackgroundColor(mContext.getResources().getColor(R.color.nullColor));
        } else {
            holder.apply_status.setTextColor(mContext.getResources().getColor(R.color.status_other));
            holder.apply_background_lout.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        }
        // 未读消息数
        int unreadCount = mList.get(position).getUrread_message();
        // Zero or negative counts clear both the text and the dot background so a recycled row
        // drops the previous badge.
        if (unreadCount > 0) {
            // Concatenating with "" passes a String. setText(int) would treat the number as a
            // resource id.
            holder.rc_unread_message.setText("" + unreadCount);
            holder.rc_unread_message_icon.setBackgroundResource(R.drawable.point_unread_message);
        } else {
            holder.rc_unread_message.setText("");
            holder.rc_unread_message_icon.setBackgroundColor(mContext.getResources().getColor(R.color.nullColor));
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.item_lout.getLayoutParams();
        // Reassigned on every bind so the click opens the item at this row's current position, not
        // one from an earlier bind of the recycled view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The detail screen receives only the application id under "id".
                intent.putExtra("id", mList.get(position).getId());
                intent.setClass(mContext, ConsultationDetailActivity.class);
                mContext.startActivity(intent);
            }
        });
        return view;
    }

    class ViewHolder {
        TextView apply_name;
        TextView apply_sex_age;
        TextView apply_status;
        TextView apply_time;
        LinearLayout item_lout;
        LinearLayout apply_background_lout;
        ImageView rc_unread_message_icon;
        TextView rc_unread_message;
    }
}
