/*
 * Shows service log entries as a vertical progress timeline in a RecyclerView, and each row shows
 * its log's content and formatted creation time. The first row is styled as the current step, with
 * the primary color and a distinct mark, and its upper timeline segment is hidden. The last row
 * hides its lower connecting line, so the timeline begins and ends at the outer marks. setLogs
 * only replaces the list reference, so the caller must refresh the adapter before the new entries
 * appear.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.ServiceLogs;
import com.weltabex.doctorapp.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ConsultationProgressAdapter extends RecyclerView.Adapter<ConsultationProgressAdapter.ProgressViewHolder> {

    /**
     * Starts empty, so the count is zero before setLogs is called. setLogs may also pass null,
     * which getItemCount treats as zero rows.
     */
    private List<ServiceLogs> logs = new ArrayList<ServiceLogs>();
    private LayoutInflater inflater;
    private Context context;


    public ConsultationProgressAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return logs == null ? 0 : logs.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids change whenever entries are inserted or
        // removed.
        return position;
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProgressViewHolder(inflater.inflate(R.layout.adapter_consultation_progress, parent, false));
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position) {
        holder.content.setText(logs.get(position).getContent());
        holder.doTime.setText(TextUtil.formatDateTime(logs.get(position).getCreated_at()));

        // Both branches set the colors, the mark and the timeline visibility, so a recycled holder
        // never keeps the styling of the row it showed before.
        if (position == 0) {
            holder.content.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.doTime.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.progressMark.setBackgroundResource(R.mipmap.progress_first_mark);
            holder.timeLine.setVisibility(View.GONE);
        } else {
            holder.content.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
            holder.doTime.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
            holder.progressMark.setBackgroundResource(R.mipmap.progress_nomal_mark);
            holder.timeLine.setVisibility(View.VISIBLE);
        }

        // With a single log, position 0 is both first and last, so it gets the first-step styling
        // and also hides its line.
        if (position == logs.size()-1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

    }

    public void setLogs(List<ServiceLogs> logs) {
        this.logs = logs;
    }

    class ProgressViewHolder extends RecyclerView.ViewHolder {

        TextView content;
        TextView doTime;
        ImageView progressMark;
        View timeLine;
        View line;

        public ProgressViewHolder(View itemView) {
            super(itemView);

            content = (TextView) itemView.findViewById(R.id.content);
            doTime = (TextView) itemView.findViewById(R.id.do_time);
            progressMark = (ImageView) itemView.findViewById(R.id.progress_mark);
            timeLine = itemView.findViewById(R.id.time_line);
            line = itemView.findViewById(R.id.line);

        }
    }
}
