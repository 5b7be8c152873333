package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Group;
import com.weltabex.doctorapp.entity.GroupUsers;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists IM group conversations for consultations, one group per row, and opens the group chat on
 * tap.
 */
public class ConversationListAdapter extends BaseAdapter {

    private List<Group> groups = new ArrayList<Group>();
    private LayoutInflater inflater;
    private Context context;

    private ConversationViewHolder holder = null;

    public ConversationListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }


    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {

            holder = new ConversationViewHolder();

            convertView = inflater.inflate(R.layout.adapter_conversation_list, null);
            holder.leftAvatar = (ImageView) convertView.findViewById(R.id.rc_left);
            holder.unreadIcon = (ImageView) convertView.findViewById(R.id.rc_unread_message_icon);
            holder.unreadBackground = (ImageView) convertView.findViewById(R.id.rc_unread_message_background);
            holder.unreadCount = (TextView) convertView.findViewById(R.id.rc_unread_message);
            holder.doctorName = (TextView)convertView.findViewById(R.id.doctor_name);
            holder.patientEndName = (TextView)convertView.findViewById(R.id.patient_end_name);
            holder.messageTime = (TextView)convertView.findViewById(R.id.message_time);
            holder.patientName = (TextView)convertView.findViewById(R.id.patient_name);
            holder.primaryDiagnosis = (TextView)convertView.findViewById(R.id.primary_diagnosis);
            holder.lineView = convertView.findViewById(R.id.line_view);

            convertView.setTag(holder);
        } else {
            holder = (ConversationViewHolder)convertView.getTag();
        }

        // Held as final so the click listener below sees this row's users.
        final List<GroupUsers> users = groups.get(position).getUsers();

        // Only groups with at least two users get the other doctor's label and an avatar colour.
        // Of the first two users, the first one that is not the current user is shown.
        if (users.size() > 1) {
            if (!users.get(0).is_current_user()) {
                // Any role other than "applicant" is labelled as consultation expert. The role
                // must be non-null.
                if (users.get(0).getIm_group_role().equals("applicant")) {
                    // 对方为申请医生
                    holder.doctorName.setText(" 丨 申请医生 " + users.get(0).getName());
                } else {
                    // 对方为会诊专家
                    holder.doctorName.setText(" 丨 会诊专家 " + users.get(0).getName());
                }
            } else if (!users.get(1).is_current_user()) {
                if (users.get(1).getIm_group_role().equals("applicant")) {
                    // 对方为申请医生
                    holder.doctorName.setText(" 丨 申请医生 " + users.get(1).getName());
                } else {
                    // 对方为会诊专家
                    holder.doctorName.setText(" 丨 会诊专家 " + users.get(1).getName());
                }
            }

            // The avatar colour cycles through nine backgrounds by position, so in effect position
            // % 9 picks one. The loop runs groups.size() / 9 + 1 times, which is enough for every
            // position to match once. Example: position 20 matches at i = 2 with offset 2, giving
            // rose red.
            for (int i = 0; i < groups.size() / 9 + 1; i++) {

                if(position == i*9+0){
                    holder.leftAvatar.setImageResource(R.mipmap.sky_blue_color_backround);
                }else if(position == i*9+1){
                    holder.leftAvatar.setImageResource(R.mipmap.purple_color_background);

                }else if(position == i*9+2){
                    holder.leftAvatar.setImageResource(R.mipmap.rose_red_color_background);
                }
                else if(position == i*9+3){
                    holder.leftAvatar.setImageResource(R.mipmap.green_color_background);
                }
                else if(position == i*9+4){
                    holder.leftAvatar.setImageResource(R.mipmap.green_yellow_color_background);
                }else if(position == i*9+5){
                    holder.leftAvatar.setImageResource(R.mipmap.blue_purple_color_background);
                }
                else if(position == i*9+6){
                    holder.leftAvatar.setImageResource(R.mipmap.brown_color_background);
                }else if(position == i*9+7){
                    holder.leftAvatar.setImageResource(R.mipmap.yellow_color_background);
                }
                else if(position == i*9+8){
                    holder.leftAvatar.setImageResource(R.mipmap.red_color_background);
                }
            }
        }

        // The last row hides its divider.
        if (position == groups.size() - 1) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        String name = groups.get(position).getRemote_case().getPatient_name();
        holder.patientName.setText(name);
        // Shows the last two characters of the patient name, so a name shorter than two characters
        // throws here. Example: a three-character name shows its second and third characters.
        holder.patientEndName.setText(name.substring(name.length()-2, name.length()));
        String primaryDiagnosis = groups.get(position).getRemote_case().getPrimary_diagnosis();
        // A missing diagnosis shows as an empty value after the label instead of "null".
        primaryDiagnosis = primaryDiagnosis == null ? "" : primaryDiagnosis;
        holder.primaryDiagnosis.setText("诊断：" + primaryDiagnosis);
        holder.messageTime.setText(groups.get(position).getSent_time());

        int unreadCount = groups.get(position).getUnread_message();
        // Both branches set text, icon and badge because the row may be reused from one with a
        // different count.
        if (unreadCount > 0) {
            holder.unreadCount.setText(unreadCount + "");
            holder.unreadIcon.setBackgroundResource(R.drawable.point_unread_message);
            holder.unreadBackground.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCount.setText("");
            holder.unreadIcon.setBackgroundColor(context.getResources().getColor(R.color.nullColor));
            holder.unreadBackground.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the chat titled with the other user's name, picked the same way as the
                // label above. Nothing happens without an IM instance or with fewer than two
                // users.
                if (RongIM.getInstance() != null && users.size()>1) {
                    if (!users.get(0).is_current_user()) {
                        RongIM.getInstance().startGroupChat(context, groups.get(position).getId(), groups.get(position).getUsers().get(0).getName());
                    } else if (!users.get(1).is_current_user()) {
                        RongIM.getInstance().startGroupChat(context, groups.get(position).getId(), groups.get(position).getUsers().get(1).getName());
                    }
                }
            }
        });



        return convertView;
    }

    class ConversationViewHolder {

        ImageView leftAvatar;
        ImageView unreadIcon;
        ImageView unreadBackground;
        TextView unreadCount;       //unread message

        TextView doctorName;        // doctor name
        TextView patientEndName;
        TextView messageTime;
        TextView patientName;
        TextView primaryDiagnosis;
        View lineView;

    }

}
