/*
 * Shows EventPlans in a RecyclerView as selectable projects, each row with a title, price, sign-up
 * count and a radio button that does not take taps itself. bindProjectViewHolder puts each item in
 * one of three states: unlimited seats when getAvailable_seats is null, open when users_count is
 * below users_limit, and full otherwise, where the row is greyed out and made unclickable. In the
 * two open states a tap on the row layout toggles the item's is_select flag and the button
 * together. getSelectedIds then collects the ids of all items whose flag is set.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.EventPlans;

import java.util.ArrayList;
import java.util.List;

public class SelectProjectAdapter extends RecyclerView.Adapter{

    private List<EventPlans> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public SelectProjectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    /**
     * The second argument is the view type passed on by onCreateViewHolder, not a position, and is
     * not used because there is one row layout.
     */
    public ProjectViewHolder createProjectViewHolder(ViewGroup parent, int position) {
        // Inflating with the parent and attachToRoot false applies the RecyclerView's layout
        // parameters without adding the view to it.
        return new ProjectViewHolder(inflater.inflate(R.layout.adapter_select_project, parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProjectViewHolder((ProjectViewHolder) holder, position);
    }

    public void bindProjectViewHolder(final ProjectViewHolder holder, final int position) {
        // The checked state is reset from the item on every bind, so a recycled holder never shows
        // another item's choice.
        holder.selectButton.setChecked(items.get(position).is_select());
        if (items.get(position).getAvailable_seats() == null) {
            // 不限名额：白色背景，可选择
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            holder.peopleCountText.setTextColor(ContextCompat.getColor(context, R.color.hint_text));
            holder.peopleCountText.setText("已报名人数 " + items.get(position).getUsers_count() + " 不限名额");
            holder.itemLayout.setClickable(true);
            // The radio button is not clickable, so only the row layout's listener changes the
            // selection and keeps the flag and button in step.
            holder.selectButton.setClickable(false);
            // Restores the background captured when the holder was built, undoing the greyed-out
            // image a full row may have left on a recycled holder.
            ViewCompat.setBackground(holder.selectButton, holder.defaultButtonBackground);
            //设置每一项的点击事件
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                // The toggle state lives in this listener. It starts from the is_select the item
                // already holds each time bind sets a new listener.
                boolean selected = items.get(position).is_select();
                @Override
                public void onClick(View v) {
                    // Each tap flips both the listener's copy and the item's flag, e.g. false,
                    // then true, then false; the button is updated directly because no notify call
                    // rebinds the row.
                    if (selected){
                        selected = false;
                        holder.selectButton.setChecked(false);
                        items.get(position).setIs_select(false);
                    } else {
                        selected = true;
                        holder.selectButton.setChecked(true);
                        items.get(position).setIs_select(true);
                    }

                }
            });
        } else if (items.get(position).getUsers_count() < items.get(position).getUsers_limit()) {
            // 仍有剩余名额：白色背景，可选择
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.main_title_text));
            holder.peopleCountText.setTextColor(ContextCompat.getColor(context, R.color.hint_text));
            // The remaining count shown comes from getAvailable_seats, not from users_limit minus
            // users_count; Html.fromHtml turns the font tag into styled text so only that number
            // is coloured.
            holder.peopleCountText.setText(Html.fromHtml("已报名人数 " + items.get(position).getUsers_count() + " 剩余  <font color=#4FC0A4>" + items.get(position).getAvailable_seats() + "</font> 名额"));
            holder.itemLayout.setClickable(true);
            holder.selectButton.setClickable(false);
            ViewCompat.setBackground(holder.selectButton, holder.defaultButtonBackground);
            // 设置每一项的点击事件
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                boolean selected = items.get(position).is_select();
                @Override
                public void onClick(View v) {
                    if (selected){
                        selected = false;
                        holder.selectButton.setChecked(false);
                        items.get(position).setIs_select(false);
                    } else {
                        selected = true;
                        holder.selectButton.setChecked(true);
                        items.get(position).setIs_select(true);
                    }

                }
            });
        } else {
            // 名额已满：不可选择
            holder.itemLayout.setClickable(false);
            // Reached when users_count is at or above users_limit, e.g. a limit of 20 with 20
            // signed up; both views are made unclickable and the button gets the greyed image.
            holder.selectButton.setClickable(false);
            holder.selectButton.setBackgroundResource(R.mipmap.un_click_radio_button);
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.select_project_background));
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.hint_text));
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.hint_text));
            holder.peopleCountText.setTextColor(ContextCompat.getColor(context, R.color.un_click_text));
            holder.peopleCountText.setText(Html.fromHtml("已报名人数 " + items.get(position).getUsers_count() + " 剩余  <font color=#4FC0A4>" + items.get(position).getAvailable_seats() + "</font> 名额"));
        }
        // Title and price are set after the branch because they are the same in all three states;
        // the price gets a yuan sign prefix, e.g. "¥199".
        holder.titleText.setText(items.get(position).getName());
        holder.priceText.setText("¥" + items.get(position).getPrice());
    }

    public void setItems(List<EventPlans> items) {

        // Only replaces the reference, and the RecyclerView redraws after one of the notify
        // methods is called.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createProjectViewHolder(viewGroup,i);
    }

    class ProjectViewHolder extends RecyclerView.ViewHolder{
        RadioButton selectButton;
        TextView titleText;
        TextView priceText;
        TextView peopleCountText;
        LinearLayout itemLayout;
        Drawable defaultButtonBackground;
        public ProjectViewHolder(View itemView) {

            super(itemView);
            selectButton = (RadioButton) itemView.findViewById(R.id.select_btn);
            // Captured before any bind changes it, so the open states can put back the layout's
            // own button background.
            defaultButtonBackground = selectButton.getBackground();
            titleText = (TextView) itemView.findViewById(R.id.project_title);
            priceText = (TextView) itemView.findViewById(R.id.project_price);
            peopleCountText = (TextView) itemView.findViewById(R.id.sign_up_people_count);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.item_lout);
        }
    }

    /**
     * 返回选中项的ID字符串，每个ID后跟一个逗号
     */
    public String getSelectedIds() {
        // Appends each selected id followed by a comma, so ids 3 and 7 give "3,7,", while no
        // selection or a null list gives an empty string.
        String ids = "";
        for (int i = 0; items != null && i < items.size(); i++) {
            ids = items.get(i).is_select() ? ids + items.get(i).getId() + "," : ids;
        }
        return ids;
    }
}
