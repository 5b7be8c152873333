/*
 * Shows consultation statistics: the counts for yesterday and for the current month, plus a list
 * of remote cases fetched 15 per page. Pull-to-refresh and the error-layout retry reset the page
 * field to 1, and load-more raises it before loadStatistics runs. Each reply is checked against
 * that field through isStale, so replies for a page the user has moved past are dropped. A page-1
 * reply replaces the list and a later page appends to it. An empty later page or a failed request
 * lowers the field again, and the error layout appears only while the list shows no rows.
 */
package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.ConsultationStatisticsAdapter;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.entity.Stats;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ConsultationStatisticsActivity extends BaseActivity implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    private BGARefreshLayout refreshLayout;
    private ListView listView;
    private ConsultationStatisticsAdapter adapter;
    private TextView yesterdayCountView;
    private TextView currentMonthCountView;
    private RelativeLayout errorLayout;
    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private ProgressBar loadingBar;
    /**
     * Page number of the newest request. The next load-more asks for page + 1, so rolling it back
     * after an empty or failed page makes the following load-more ask for that same page again.
     */
    private int page = 1;
    /**
     * Page 1 replaces this reference with the reply's list and hands it to the adapter; later
     * pages add into it and only notify the adapter.
     */
    private List<RemoteCase> cases = new ArrayList<>();

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.rl_scrollview_refresh);
        listView = (ListView) findViewById(R.id.lv_consultation);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);

        yesterdayCountView = (TextView) findViewById(R.id.create_yesterday_count);
        currentMonthCountView = (TextView) findViewById(R.id.create_current_month_count);

        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // The true flag turns on the load-more footer, which is what calls
        // onBGARefreshLayoutBeginLoadingMore.
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));

        // The adapter is attached to the list view only when the first successful page-1 reply
        // arrives.
        adapter = new ConsultationStatisticsAdapter(this);
        refreshLayout.setDelegate(this);

        titleLeftLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);

        titleText.setText(R.string.consultation_stats_title);

        loadStatistics(page);
    }

    /**
     * The page argument is captured by both callbacks, so each reply can be compared with the
     * field, which may have changed while the request was pending.
     */
    private void loadStatistics(final int page) {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("page", String.valueOf(page));
        params.put("per_page", "15");

        HttpHelper.getInstance(this).get("https://api.example/api/v4/remote_cases/stats_by_associate?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String responseData, Response response) {
                if (isStale(page)) {
                    return;
                }
                // Only 200 and 201 count as success; any other status goes to the error path
                // below.
                if (response.code() == 200 || response.code() == 201) {
                    Gson mGson = new Gson();
                    Stats stats = mGson.fromJson(responseData, Stats.class);

                    // Both counts are rewritten on every accepted reply, not only on page 1.
                    currentMonthCountView.setText(stats.getCreate_current_month_count());
                    yesterdayCountView.setText(stats.getCreate_yesterday_count());

                    // Replies for another page are dropped above, so the field is the page the
                    // request carried.
                    if (ConsultationStatisticsActivity.this.page == 1) {
                        cases = stats.getRemote_cases();

                        adapter.setCases(cases);
                        listView.setAdapter(adapter);

                        adapter.notifyDataSetChanged();
                        refreshLayout.endRefreshing();
                    } else {
                        if (stats.getRemote_cases().size() > 0) {
                            cases.addAll(stats.getRemote_cases());
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(ConsultationStatisticsActivity.this, "没有更多数据了...");
                            // Example: page 3 comes back empty, so the field drops to 2 and the
                            // next load-more asks for page 3 again.
                            ConsultationStatisticsActivity.this.page--;
                        }

                        refreshLayout.endLoadingMore();
                    }

                    refreshLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    // Ends the header or the footer and rolls back a later page, just as a network
                    // failure does.
                    finishRefreshOnError();

                    AppUtils.handleHttpError(response.code(), currentContext, responseData);
                }

                // The loading bar is hidden on every reply that was not dropped as stale.
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(IOException e) {
                if (isStale(page)) {
                    return;
                }
                loadingBar.setVisibility(View.GONE);
                finishRefreshOnError();

                // A network failure is reported as status 500 with an empty body.
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, ConsultationStatisticsActivity.this);
    }

    /** Whether a reply is for another page than the current one; a later page still ends its load-more. */
    private boolean isStale(int page) {
        // Example: a load-more for page 3 is pending when the user pulls to refresh. The field
        // becomes 1, so the page-3 reply is dropped here and only its footer is closed.
        if (page == this.page) {
            return false;
        }
        if (page != 1) {
            refreshLayout.endLoadingMore();
        }
        return true;
    }

    private void finishRefreshOnError() {
        // The field, not a request argument, decides which indicator to close. This is why callers
        // run isStale first.
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            // Undoes the increment made by onBGARefreshLayoutBeginLoadingMore, so the failed page
            // is asked for again next time.
            page--;
        }

        // The child count covers only the rows currently laid out, so zero means nothing is
        // showing and the error layout replaces the whole refresh area.
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning true keeps the footer spinning until endLoadingMore is called from a reply or
        // an error.
        page++;
        loadStatistics(page);
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        page = 1;
        loadStatistics(page);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_lout:
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);

                // A retry always starts over from page 1, so its reply replaces the list.
                page = 1;
                loadStatistics(page);
                break;
            case R.id.title_left_lout:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view and
        // starts the first request.
        setContentView(R.layout.activity_consultation_statistics);

        initViews();
    }
}
