/*
 * Shows remote cases fetched with query type "consultant", split into a "pending" and a
 * "completed" scope with 20 cases per request, pull-to-refresh and load-more. The scope can be
 * switched by tapping a tab or by a "pending" or "completed" broadcast to the host activity. Each
 * switch resets page, clears the list and adapter, and requests page 1. The page and scope fields
 * are shared by the click handler, the receiver, the refresh delegate and the response callbacks.
 * Each request captures its own page and scope, so onSuccess can compare them with the fields and
 * ignore replies that no longer apply. Failures end the indicators through finishRefresh and step
 * page back through rollBackPage. The owner must call unregister to remove the receiver that init
 * registered.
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
import com.weltabex.doctorapp.adapter.CaseAdapter;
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

public class ConsultantView extends LinearLayout implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate{
    View rootView;
    private ListView listView;
    private CaseAdapter adapter;
    private HomeActivity activity;
    private RelativeLayout errorLayout;
    private RelativeLayout noResourcesLayout;
    /**
     * Tap targets for the two tabs; onClick tells them apart by id.
     */
    private RelativeLayout selectedPendingLayout;
    private RelativeLayout selectedCompletedLayout;
    private BGARefreshLayout refreshLayout;
    /**
     * Exactly one of this and completedLayout is made visible, marking the active scope.
     */
    private LinearLayout pendingLayout;
    private LinearLayout completedLayout;
    private TextView noDataHint;
    private ProgressBar loadingBar;
    /**
     * Replaced by a new empty list on each scope switch and by the reply's list on page 1. Later
     * pages are appended to it.
     */
    private List<RemoteCase> cases = new ArrayList<>();
    private int page = 1;
    /**
     * Either "pending" or "completed", and sent unchanged as the scope parameter.
     */
    private String scope = "pending";
    private StatusReceiver receiver;

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is shown for any received action, before the action is checked.
            loadingBar.setVisibility(VISIBLE);
            if (intent.getAction().equals("completed")) {
                scope = "completed";
                pendingLayout.setVisibility(GONE);
                completedLayout.setVisibility(VISIBLE);
            } else if (intent.getAction().equals("pending")) {
                scope = "pending";
                pendingLayout.setVisibility(VISIBLE);
                completedLayout.setVisibility(GONE);
            }
            page = 1;
            // The fresh list and adapter are attached to listView only once a page-1 reply
            // succeeds; until then the old adapter stays on screen.
            cases = new ArrayList<>();
            adapter = new CaseAdapter(activity);
            loadCases(page, scope);
        }
    }

    public ConsultantView(Context context) {
        super(context);
        init();
    }

    public ConsultantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public ConsultantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    private void loadCases(final int page, final String scope) {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(activity));
        params.put("page", page + "");
        params.put("per_page", "20");
        params.put("scope", scope);
        params.put("query_type", "consultant");

        HttpHelper.getInstance(activity).get("https://api.example/api/v4/remote_cases?", params, new HttpHelper.ResponseCallback() {

            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(GONE);
                finishRefresh();
                // The page is stepped back only if this request is still the latest one.
                rollBackPage(page);
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String result, Response response) {
                // A response for another scope, or for a page beyond the current one, is left to
                // the newer request.
                if (!scope.equals(ConsultantView.this.scope) || page > ConsultantView.this.page) {
                    if (page != 1) {
                        refreshLayout.endLoadingMore();
                    }
                    return;
                }
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    RemoteCaseList remoteCaseList = gson.fromJson(result, RemoteCaseList.class);

                    // Replace or append follows the page the request carried.
                    if (page == 1) {
                        cases = remoteCaseList.getRemote_cases();
                        adapter.setCases(cases);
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
                            cases.addAll(remoteCaseList.getRemote_cases());
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(activity, "没有更多数据了...");
                            // Example: page 3 comes back empty while page is 3, so page drops to 2
                            // and the next load-more requests 3 again.
                            rollBackPage(page);
                        }
                        refreshLayout.endLoadingMore();
                    }
                    errorLayout.setVisibility(GONE);
                    refreshLayout.setVisibility(VISIBLE);

                } else {
                    finishRefresh();
                    rollBackPage(page);
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, result);

                }
                // The spinner is hidden after every reply that passes the staleness check, whether
                // it succeeded or failed.
                loadingBar.setVisibility(GONE);
            }
        }, this);

    }

    private void init() {
        activity = (HomeActivity) getContext();
        receiver = new StatusReceiver();
        // A single receiver instance handles both actions; which one arrived is decided in
        // onReceive.
        activity.registerReceiver(receiver, new IntentFilter("pending"));
        activity.registerReceiver(receiver, new IntentFilter("completed"));

        rootView = View.inflate(getContext(), R.layout.fragment_consultant, this);

        listView = (ListView) rootView.findViewById(R.id.homelist);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_lout);
        noResourcesLayout = (RelativeLayout) rootView.findViewById(R.id.no_resources_lout);
        noDataHint = (TextView) rootView.findViewById(R.id.no_data_hint);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.rl_scrollview_refresh);
        selectedPendingLayout = (RelativeLayout) rootView.findViewById(R.id.selected_pending_lout);
        selectedCompletedLayout = (RelativeLayout) rootView.findViewById(R.id.selected_completed_lout);
        pendingLayout = (LinearLayout) rootView.findViewById(R.id.pending_lout);
        completedLayout = (LinearLayout) rootView.findViewById(R.id.completed_lout);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(App.getInstance(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        adapter = new CaseAdapter(activity);

        selectedPendingLayout.setOnClickListener(this);
        selectedCompletedLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        refreshLayout.setDelegate(this);

        errorLayout.setVisibility(GONE);
        noDataHint.setText("暂无待会诊病例");
        page = 1;
        scope = "pending";
        // The first request, for page 1 of "pending", is sent from the constructor.
        loadCases(page, scope);
    }

    /**
     * Ends the indicator that matches the current page, but leaves page unchanged; callers follow
     * it with rollBackPage. When the list has no visible rows, the error layout replaces the
     * refresh layout.
     */
    private void finishRefresh() {
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
        }

        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(VISIBLE);
            refreshLayout.setVisibility(GONE);
        }
    }

    /**
     * Lowers page only for a load-more request that is still current. If page 3 was requested and
     * page is 3, page becomes 2. If page was reset to 1 meanwhile, or the request was for page 1,
     * nothing changes.
     */
    private void rollBackPage(int requestedPage) {
        if (requestedPage > 1 && requestedPage == page) {
            page--;
        }
    }

    public void unregister() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Load-more stays within the active scope; the incremented page is the one rollBackPage
        // later compares against.
        page++;
        loadCases(page, scope);
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // A pull-down reloads page 1 of the active scope.
        page = 1;
        loadCases(page, scope);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A retry always requests page 1 of the pending scope and shows the pending tab.
            case R.id.error_lout:
                errorLayout.setVisibility(GONE);
                loadingBar.setVisibility(VISIBLE);
                page = 1;
                scope = "pending";
                pendingLayout.setVisibility(VISIBLE);
                completedLayout.setVisibility(GONE);
                noDataHint.setText("暂无待会诊病例");
                loadCases(page, scope);
                break;
            case R.id.selected_completed_lout:
                // The no-resources layout is hidden while the new scope loads; the page-1 reply
                // decides whether it is shown again.
                noResourcesLayout.setVisibility(GONE);
                loadingBar.setVisibility(VISIBLE);
                pendingLayout.setVisibility(GONE);
                completedLayout.setVisibility(VISIBLE);
                scope = "completed";

                // The empty-list hint text follows the selected scope.
                noDataHint.setText("暂无已会诊病例");
                page = 1;
                cases = new ArrayList<>();
                adapter = new CaseAdapter(activity);
                loadCases(page, scope);
                break;
            case R.id.selected_pending_lout:
                // Mirrors the completed-tab branch, switching the scope, the tab marker and the
                // hint to pending.
                noResourcesLayout.setVisibility(GONE);
                loadingBar.setVisibility(VISIBLE);
                pendingLayout.setVisibility(VISIBLE);
                completedLayout.setVisibility(GONE);
                scope = "pending";

                noDataHint.setText("暂无待会诊病例");
                page = 1;
                cases = new ArrayList<>();
                adapter = new CaseAdapter(activity);
                loadCases(page, scope);
                break;
        }
    }
}
