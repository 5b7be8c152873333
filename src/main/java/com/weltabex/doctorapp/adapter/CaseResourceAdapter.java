/*
 * RecyclerView adapter for a grid of case resource images whose first cell is a fixed upload
 * button rather than a resource. Each bind first cancels any pending Picasso or Glide load on the
 * recycled ImageView. It then shows the upload marker, a remote thumbnail through Picasso, or a
 * local file through Glide, plus a wave progress view for items not marked successful. Taps are
 * passed with the adapter position to the ItemClickListener that was set before the holders were
 * created.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.bumptech.glide.Glide;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.ItemClickListener;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CaseResourceAdapter extends RecyclerView.Adapter {
    private List<CaseResources> resources = new ArrayList<>();
    private ItemClickListener listener;
    private Context context;

    /**
     * The adapter keeps the caller's list, and getItemCount reads its size directly, so the list
     * must not be null. Element 0 is never displayed, because position 0 is the upload cell.
     */
    public CaseResourceAdapter(Context context, List<CaseResources> resources) {
        this.resources = resources;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return resources.size();
    }

    public CaseResourceViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_condition_descripition, null);
        // The listener is copied into the holder here, so setOnItemClickListener must run before
        // rows are laid out; holders created earlier keep the old value.
        return new CaseResourceViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindResource((CaseResourceViewHolder) holder, position);
    }

    public void bindResource(CaseResourceViewHolder holder, int position) {
        // Both loaders may have targeted this view in an earlier binding; clearing both stops a
        // late response from overwriting the new image.
        Picasso.with(context).cancelRequest(holder.markImage);
        Glide.clear(holder.markImage);
        if (position == 0) {
            // 上传标示
            holder.markImage.setImageResource(R.mipmap.upload_mark);
            holder.progressView.setVisibility(View.GONE);
        } else {
            // The wave progress shows only while the resource is not marked successful.
            if (!resources.get(position).is_successed()) {
                holder.progressView.setVisibility(View.VISIBLE);
            } else {
                holder.progressView.setVisibility(View.GONE);
            }

            // With no local path, Picasso loads the thumbnail URL. The cache is keyed on the
            // document path instead of the URL, and images decode as RGB_565, which uses two bytes
            // per pixel. The HTTP disk cache is skipped for both reads and writes.
            if (resources.get(position).getPath() == null || resources.get(position).getPath().isEmpty()) {
                Picasso.with(context)
                        .load(resources.get(position).getDocument_190_url())
                        .stableKey(resources.get(position).getDocument_path())
                        .config(Bitmap.Config.RGB_565)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .placeholder(R.mipmap.check_report_list_background)
                        .error(R.mipmap.check_report_list_background)
                        .into(holder.markImage);
            } else {
                // A local path is loaded by Glide and centre-cropped, with the same background
                // image as placeholder and error.
                Glide.with(context)
                        .load(resources.get(position).getPath())
                        .centerCrop()
                        .placeholder(R.mipmap.check_report_list_background)
                        .error(R.mipmap.check_report_list_background)
                        .into(holder.markImage);
            }
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class CaseResourceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView markImage;
        public WaveProgressView progressView;
        private ItemClickListener listener;

        public CaseResourceViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            markImage = (ImageView) itemView.findViewById(R.id.upload_mark);
            progressView = (WaveProgressView) itemView.findViewById(R.id.waveProgressbar);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition may be NO_POSITION (-1) if the item was removed before the
                // click was handled; the listener receives it unchanged.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
