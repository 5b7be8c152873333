/*
 * RecyclerView adapter that shows one avatar image per enrolled study user; creation and binding
 * delegate to createHolder and loadAvatar. The list comes from setPeople and may be null, which
 * gives zero items.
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

public class StudyPeopleAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<StudiesUser> people = new ArrayList<>();
    private Context context;

    public StudyPeopleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return people == null ? 0 : people.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PeopleViewHolder createHolder(ViewGroup parent, int viewType) {
        return new PeopleViewHolder(inflater.inflate(R.layout.adapter_advanced_studies_people, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        loadAvatar((PeopleViewHolder) holder, position);
    }

    /**
     * Picasso cancels any earlier request into the same ImageView when into() is called, so a
     * recycled holder shows the new user's avatar. The default head image covers both loading and
     * failure.
     */
    public void loadAvatar(PeopleViewHolder holder, final int position) {
        Picasso.with(context)
                .load(people.get(position).getAvatar_url())
                .error(R.mipmap.applied_people_head_default)
                .placeholder(R.mipmap.applied_people_head_default)
                .into(holder.avatarView);

    }

    /**
     * Swaps the reference only; notifyDataSetChanged is left to the caller.
     */
    public void setPeople(List<StudiesUser> people) {
        this.people = people;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class PeopleViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;

        public PeopleViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.people_image);
        }
    }
}
