/*
 * Renders case history summaries in a RecyclerView, one card per summary. Each card has a title,
 * collapsible content, a flow of tag buttons, a nested list of subtitle text items and a nested
 * list of attachments. Content collapses to 6 lines or expands to 100 according to each item's
 * is_pulled flag. A pre-draw listener then measures the laid-out lines to decide whether the
 * expand label or a spacer shows. Tapping the label flips the flag on the data item and rebinds
 * every card, so expansion state lives in the data, not in the views.
 */
package com.weltabex.doctorapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.ButtonItems;
import com.weltabex.doctorapp.entity.CaseHistorySummary;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class CaseHistorySummaryAdapter extends RecyclerView.Adapter {

    private List<CaseHistorySummary> items =new ArrayList<>();

    private LayoutInflater inflater;

    private Context context;

    public CaseHistorySummaryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setItems(List<CaseHistorySummary> items) {

        this.items = items;
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }


    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates against the parent so layout params apply, but leaves attaching the view to
     * RecyclerView.
     */
    public SummaryViewHolder createHolder(ViewGroup parent, int viewType) {
        return new SummaryViewHolder(inflater.inflate(R.layout.adapter_case_history_summary, parent, false));
    }

    public void bindSummary(final SummaryViewHolder holder, final int position) {

        holder.titleText.setText(items.get(position).getName());
        // Null or empty content hides both the text and the expand label; the max-lines setup
        // below still runs on the hidden view.
        if (items.get(position).getContent() == null ||
                items.get(position).getContent().isEmpty()) {
            holder.contentText.setVisibility(View.GONE);
            holder.displayText.setVisibility(View.GONE);
        }else{
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(items.get(position).getContent());
            if(items.get(position).isHighlight()){
                holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.red));
            }else{
                holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.main_content_text));
            }
        }


        // Expanded cards allow up to 100 lines and collapsed ones 6, matching the 7-line threshold
        // checked before drawing.
        if(items.get(position).is_pulled()){
            holder.contentText.setMaxLines(100);
            holder.displayText.setText("...收起全部");
        }else{
            holder.contentText.setMaxLines(6);
            holder.displayText.setText("...展开全部");
        }

        // Each bind adds a new listener and records it in the holder. A listener from an earlier
        // bind of this holder sees it is no longer the recorded one and removes itself on its next
        // pre-draw, so only the latest decides visibility. The latest stays registered and
        // rechecks on every pre-draw.
        holder.preDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (holder.preDrawListener != this) {
                            holder.contentText.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                        int lineCount = holder.contentText.getLineCount();
                        // Fewer than 7 lines fit within the collapsed limit, so the label is
                        // hidden and the spacer shown; for example, 4 lines hide the label and 9
                        // lines show it.
                        if(lineCount<7){
                            holder.displayText.setVisibility(View.GONE);
                            holder.lineSpace.setVisibility(View.VISIBLE);
                        }else{
                            Log.d("QQQ",items.get(position).getName()+items.get(position).getContent()+lineCount+"@"+position);
                            holder.displayText.setVisibility(View.VISIBLE);
                            holder.lineSpace.setVisibility(View.GONE);
                        }

                        // Empty content hides the label whatever line count was measured.
                        if (items.get(position).getContent() == null ||
                                items.get(position).getContent().isEmpty()) {
                            holder.displayText.setVisibility(View.GONE);
                            holder.lineSpace.setVisibility(View.VISIBLE);
                        }
                        // Returning true lets the current frame go on to draw.
                        return true;
                    }
                };
        holder.contentText.getViewTreeObserver().addOnPreDrawListener(holder.preDrawListener);

        // The flag lives on the data item, so it survives view recycling; notifyDataSetChanged
        // rebinds every card to apply the new max lines and label text.
        holder.displayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items.get(position).is_pulled()){
                    items.get(position).setIs_pulled(false);
                }else{
                    items.get(position).setIs_pulled(true);
                }
                notifyDataSetChanged();
            }
        });

        // Button items are read without a null check, so this list must be non-null; an empty list
        // hides the tag flow.
        if(items.get(position).getButton_items().size()>0){
            holder.buttonList.setVisibility(View.VISIBLE);
            holder.buttonList.setAdapter(new TagAdapter<ButtonItems>(items.get(position).getButton_items())
            {
                public View createTagView(FlowLayout parent, int position, ButtonItems button) {
                    // Each tag is a text view inflated from the label layout and showing the
                    // button's content.
                    TextView tv = (TextView) inflater.inflate(R.layout.adapter_case_label_child, parent, false);
                    tv.setText(button.getContent());
                    return tv;
                }

                @Override
                public View getView(FlowLayout parent, int position, ButtonItems button) {
                    return createTagView(parent, position, button);
                }
            });
        }else{
            holder.buttonList.setVisibility(View.GONE);
        }

        if(items.get(position).getText_items().size()>0){
            holder.textItemList.setVisibility(View.VISIBLE);
            // Fresh nested adapters per bind keep a recycled card from showing the previous
            // summary's items.
            CaseSubtitleAdapter adapter = new CaseSubtitleAdapter(context);
            adapter.setItems(items.get(position).getText_items());
            holder.textItemList.setAdapter(adapter);
        }else{
            holder.textItemList.setVisibility(View.GONE);
        }

        // Attachments may be null or empty; either case hides both the list and its title row.
        if(items.get(position).getAttachment_items()!=null &&
                items.get(position).getAttachment_items().size()>0){
            holder.annexList.setVisibility(View.VISIBLE);
            holder.annexTitleLayout.setVisibility(View.VISIBLE);
            CaseAnnexAdapter adapter = new CaseAnnexAdapter(context);
            adapter.setItems(items.get(position).getAttachment_items());
            holder.annexList.setAdapter(adapter);
        }else{
            holder.annexList.setVisibility(View.GONE);
            holder.annexTitleLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The cast holds because onCreateViewHolder only creates SummaryViewHolder.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSummary((SummaryViewHolder) holder, position);
    }

    class SummaryViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView contentText;
        TextView displayText;
        TagFlowLayout buttonList;
        ListView textItemList;
        ListView annexList;
        LinearLayout annexTitleLayout;
        View lineSpace;
        /**
         * Holds the listener last added by bindSummary; older listeners compare themselves against
         * it to find that they are stale.
         */
        ViewTreeObserver.OnPreDrawListener preDrawListener;

        public SummaryViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.title_name);
            contentText = (TextView) itemView.findViewById(R.id.main_content);
            displayText = (TextView) itemView.findViewById(R.id.display_text);
            buttonList = (TagFlowLayout) itemView.findViewById(R.id.button_item_list);
            textItemList = (ListView) itemView.findViewById(R.id.text_item_list);
            annexList = (ListView) itemView.findViewById(R.id.annex_list);
            annexTitleLayout = (LinearLayout) itemView.findViewById(R.id.annex_title_lout);
            lineSpace = itemView.findViewById(R.id.line_space);
        }

    }
}
