/*
 * Shows the remote cases fetched with query type "applicant" as a list that loads 20 per request,
 * with pull-to-refresh and pull-up load-more. The page field is shared by the refresh delegate
 * methods, the "refresh" broadcast receiver, the error-layout retry and each response callback.
 * Each of these sets page and then calls loadCases. A successful reply is parsed into
 * remoteCaseList, and updateList then either replaces or extends the list. A failure goes through
 * finishRefresh. The host context must be a HomeActivity, and its owner calls unregister to drop
 * the receiver that init registered on it.
 */
package com.weltabex.doctorapp.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.RemoteCaseAdapter2;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.entity.RemoteCaseList;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ApplicantView extends LinearLayout implements BGARefreshLayout.BGARefreshLayoutDelegate{
    View rootView;
    private ListView listView;
    private RelativeLayout errorLayout;
    private RelativeLayout noResourcesLayout;
    private TextView noDataHint;
    private HomeActivity activity;
    private RemoteCaseAdapter2 adapter;
    private BGARefreshLayout refreshLayout;
    /**
     * Holds only the latest parsed reply; updateList reads it, so it must be assigned just before
     * each updateList call.
     */
    private RemoteCaseList remoteCaseList;
    private ProgressBar loadingBar;
    /**
     * The page the view currently wants. Load-more raises it before requesting, while refresh,
     * retry and broadcasts reset it to 1. A failed or empty load-more lowers it again.
     */
    private int page = 1;
    /**
     * On page 1 this becomes the list object taken from the reply; later pages are appended to it
     * before the adapter is notified.
     */
    private List<RemoteCase> remoteCases = new ArrayList<>();

    private RefreshReceiver receiver;

    /**
     * Any "refresh" broadcast delivered to the host activity reloads the list from page 1.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("refresh")) {
                page = 1;
                loadCases(page);
            }
        }
    }

    public ApplicantView(Context context) {
        super(context);
        init();
    }

    public ApplicantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public ApplicantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Requests one page of 20 cases across all scopes. A reply for a page that is no longer the
     * current one is dropped.
     */
    private void loadCases(final int page) {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(activity));
        params.put("page", page + "");
        params.put("per_page", "20");
        params.put("scope", "all");
        params.put("query_type", "applicant");

        HttpHelper.getInstance(activity).get("https://api.example/api/v4/remote_cases?", params, new HttpHelper.ResponseCallback() {

            @Override
            public void onFailure(IOException e) {
                finishRefresh();
                loadingBar.setVisibility(GONE);
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String result, Response response) {
                // Example: the user loads more up to page 3, then pulls to refresh, so page
                // becomes 1. When the page-3 reply arrives it is dropped, but endLoadingMore still
                // runs so the footer does not keep spinning.
                if (page != ApplicantView.this.page) {
                    if (page != 1) {
                        refreshLayout.endLoadingMore();
                    }
                    return;
                }
                // Only 200 and 201 count as success; any other code, with its body, is passed to
                // handleHttpError.
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    remoteCaseList = gson.fromJson(result, RemoteCaseList.class);
                    updateList();
                } else {
                    finishRefresh();
                    loadingBar.setVisibility(GONE);
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, result);
                }

            }
        }, this);

    }

    private void init() {
        // The cast means this view can only be created inside a HomeActivity; any other context
        // throws ClassCastException.
        activity = (HomeActivity) getContext();
        receiver = new RefreshReceiver();
        // The receiver is registered on the activity rather than the view, so it stays active
        // until unregister is called.
        activity.registerReceiver(receiver, new IntentFilter("refresh"));

        // Inflating with this as the root adds the layout's children directly into this
        // LinearLayout.
        rootView = View.inflate(getContext(), R.layout.fragment_my_apply, this);

        listView = (ListView) rootView.findViewById(R.id.my_apply_listview);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.rl_scrollview_refresh);
        noDataHint = (TextView) rootView.findViewById(R.id.no_data_hint);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_lout);
        noResourcesLayout = (RelativeLayout) rootView.findViewById(R.id.no_resources_lout);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(App.getInstance(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setDelegate(this);
        adapter = new RemoteCaseAdapter2(activity);

        errorLayout.setVisibility(GONE);

        noDataHint.setText("暂无申请病例");
        page = 1;
        // The first request is sent from the constructor, before the view is attached.
        loadCases(page);

        // Tapping the error layout hides it, shows the spinner and restarts from page 1.
        errorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                errorLayout.setVisibility(GONE);
                loadingBar.setVisibility(VISIBLE);
                page = 1;
                loadCases(page);
            }
        });
    }

    /**
     * Ends whichever indicator matches the current page. For a failed load-more it also lowers
     * page, so the next pull-up asks for the same page again: if page 2 fails, page returns to 1
     * and the next load-more requests 2. If the list has no visible rows, the error layout
     * replaces the refresh layout.
     */
    private void finishRefresh() {
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            page--;
        }

        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(VISIBLE);
            refreshLayout.setVisibility(GONE);
        }
    }

    /**
     * Page 1 replaces the data and reattaches the adapter, then shows the no-resources layout when
     * the reply is empty. Later pages append instead. An empty later page shows a toast and lowers
     * page: if page 3 returns 0 items, page becomes 2 and the next load-more asks for 3 again.
     */
    private void updateList() {
        if (page == 1) {
            remoteCases = remoteCaseList.getRemote_cases();
            adapter.setCases(remoteCases);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (remoteCaseList.getRemote_cases().size() > 0) {
                noResourcesLayout.setVisibility(GONE);
            } else {
                noResourcesLayout.setVisibility(VISIBLE);
            }
            refreshLayout.endRefreshing();
        } else {
            if (remoteCaseList.getRemote_cases().size() > 0) {
                remoteCases.addAll(remoteCaseList.getRemote_cases());
                adapter.notifyDataSetChanged();
            } else {
                ToastUtils.showToast(activity, "没有更多数据了...");
                page--;
            }
            refreshLayout.endLoadingMore();
        }
        // Every successful reply undoes what finishRefresh may have hidden or shown on an earlier
        // failure.
        errorLayout.setVisibility(GONE);
        refreshLayout.setVisibility(VISIBLE);
        loadingBar.setVisibility(GONE);
    }

    /**
     * The owner calls this to remove the registration made in init.
     */
    public void unregister() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Returning true keeps the load-more footer in its loading state until endLoadingMore is
     * called from a reply or from finishRefresh.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        page++;
        loadCases(page);
        return true;
    }

    /**
     * A pull-down always restarts from page 1, discarding the load-more position.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        page = 1;
        loadCases(page);
    }
}
