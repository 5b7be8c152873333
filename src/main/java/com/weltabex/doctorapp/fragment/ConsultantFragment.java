/*
 * Shows a paged list of remote cases fetched with query_type "consultant", split into a "pending"
 * tab and a "completed" tab. A tab change comes from a click on a selector layout or from a
 * broadcast whose action names the tab. It sets initType, resets PAGENOW to 1 and calls
 * GetCaseList; pull-to-refresh also restarts at page 1, while load-more asks for the next page.
 * The GetCaseList handler replaces or extends mlist and toggles the refresh spinners, the
 * empty-state view and the error view, using the shared PAGENOW and initType to recognise late
 * replies.
 */
package com.weltabex.doctorapp.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.MyCaseAdapter;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.entity.RemoteCaseList;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Description: 会诊病例
 */
public class ConsultantFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate, View.OnClickListener {
    /**
     * Root view inflated in onCreateView; init finds every child view through it, so init must run
     * after inflation.
     */
    View parentView;

    /**
     * Rows of the current tab; a page-1 reply swaps in the reply's list and later pages are
     * appended to it.
     */
    private List<RemoteCase> mlist = new ArrayList<>();
    private ListView homelist;
    private MyCaseAdapter adapter;
    /**
     * error_lout appears when a request fails while no rows are on screen, and tapping it reruns
     * init; no_resources_lout appears when page 1 comes back empty; the two selected_ layouts are
     * the tab click targets.
     */
    private RelativeLayout error_lout, no_resources_lout, selected_pending_lout, selected_completed_lout;

    private BGARefreshLayout mRefreshLayout;
    private TextView no_data_hint;

    /**
     * PAGENOW is the page last requested. Page 1 replaces the list and later pages append to it.
     * Response handlers drop replies whose page or type is no longer the current one.
     */
    private int PAGENOW = 1;
    /**
     * Current tab, sent as the scope parameter; only "pending" and "completed" are ever assigned.
     */
    private String initType = "pending";
    private AsyncHttpClient asyncHttpClient = null;
    private Dialog dialog;

    private boolean is_registerReceiver = false;

    private LinearLayout pending_lout, completed_lout;
    private MyBroadCast broadCast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_consultant, container, false);
        broadCast = new MyBroadCast();
        getActivity().registerReceiver(broadCast, new IntentFilter("pending"));
        getActivity().registerReceiver(broadCast, new IntentFilter("completed"));
        init();
        return parentView;
    }

    @Override
    public void onDestroyView() {
        // Releases the receiver registered in onCreateView and closes the loading dialog so
        // neither outlives the view.
        if (broadCast != null) {
            getActivity().unregisterReceiver(broadCast);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Resets the screen to page 1 of the pending tab and starts loading; a retry from the error
     * view runs it again, re-finding views and building a fresh client and adapter.
     */
    private void init() {
        homelist = (ListView) parentView.findViewById(R.id.homelist);
        error_lout = (RelativeLayout) parentView.findViewById(R.id.error_lout);
        no_resources_lout = (RelativeLayout) parentView.findViewById(R.id.no_resources_lout);
        no_data_hint = (TextView) parentView.findViewById(R.id.no_data_hint);
        mRefreshLayout = (BGARefreshLayout) parentView.findViewById(R.id.rl_scrollview_refresh);
        selected_pending_lout = (RelativeLayout) parentView.findViewById(R.id.selected_pending_lout);
        selected_completed_lout = (RelativeLayout) parentView.findViewById(R.id.selected_completed_lout);

        pending_lout = (LinearLayout) parentView.findViewById(R.id.pending_lout);
        completed_lout = (LinearLayout) parentView.findViewById(R.id.completed_lout);

        // The true argument enables load-more, which is what triggers
        // onBGARefreshLayoutBeginLoadingMore.
        mRefreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(
                App.getInstance(), true));
        asyncHttpClient = new AsyncHttpClient();
        adapter = new MyCaseAdapter(getActivity());
        selected_pending_lout.setOnClickListener(this);
        selected_completed_lout.setOnClickListener(this);
        mRefreshLayout.setDelegate(this);
        dialog = DialogUtils.createLoadingDialog(getActivity(), "");
        if (dialog != null) {
            dialog.show();
        }
        error_lout.setVisibility(View.GONE);

        no_data_hint.setText("暂无待会诊病例");
        PAGENOW = 1;
        initType = "pending";
        pending_lout.setVisibility(View.VISIBLE);
        completed_lout.setVisibility(View.GONE);
        GetCaseList(PAGENOW, initType);

        error_lout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        PAGENOW = 1;
        GetCaseList(PAGENOW, initType);
    }

    /**
     * PAGENOW is raised before the request so the reply can be matched against it; returning true
     * keeps the footer spinner running until a handler calls endLoadingMore. Example: on page 3
     * this asks for page 4, and an empty or failed page-4 reply sets PAGENOW back to 3.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        PAGENOW = PAGENOW + 1;
        GetCaseList(PAGENOW, initType);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selected_completed_lout:
                dialog.show();

                pending_lout.setVisibility(View.GONE);
                completed_lout.setVisibility(View.VISIBLE);
                initType = "completed";
                no_data_hint.setText("暂无已会诊病例");
                PAGENOW = 1;
                // The new list and adapter are not bound yet; the ListView keeps showing the old
                // rows until the page-1 reply calls setAdapter.
                mlist = new ArrayList<>();
                adapter = new MyCaseAdapter(getActivity());
                GetCaseList(PAGENOW, initType);
                break;
            case R.id.selected_pending_lout:
                dialog.show();

                pending_lout.setVisibility(View.VISIBLE);
                completed_lout.setVisibility(View.GONE);
                initType = "pending";
                no_data_hint.setText("暂无待会诊病例");
                PAGENOW = 1;
                mlist = new ArrayList<>();
                adapter = new MyCaseAdapter(getActivity());
                GetCaseList(PAGENOW, initType);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause to mark the span this page is visible for MobclickAgent
        // analytics.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @SuppressLint("NewApi")
    private void GetCaseList(int page, String type) {
        // Set on the shared client, so the header also goes with every later request made through
        // it.
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(getActivity()));

        RequestParams requestParams = new RequestParams();
        requestParams.put("page", page);
        requestParams.put("per_page", 20);
        requestParams.put("scope", type);
        requestParams.put("query_type", "consultant");
        // Copies of the requested page and tab, compared with PAGENOW and initType when the reply
        // arrives.
        final int reqPage = page;
        final String reqType = type;


        asyncHttpClient.get("https://api.example/api/v4/remote_cases", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Replies for a page or tab that is no longer current are dropped.
                if (reqPage != PAGENOW || !reqType.equals(initType)) {
                    // A stale load-more reply must still stop its footer spinner. Example: while
                    // page 2 loads the user switches to completed, so PAGENOW is 1 and the page-2
                    // reply ends loading and returns without touching the list.
                    if (reqPage != 1) {
                        mRefreshLayout.endLoadingMore();
                    }
                    return;
                }

                Gson gson = new Gson();
                RemoteCaseList rclist = gson.fromJson(new String(bytes), RemoteCaseList.class);
                // Page 1 replaces mlist with the response
                // list and rebinds the adapter.
                if (PAGENOW == 1) {
                    mlist = rclist.getRemote_cases();
                    adapter.setData(mlist);
                    homelist.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    if (rclist.getRemote_cases().size() > 0) {
                        no_resources_lout.setVisibility(View.GONE);
                    } else {
                        no_resources_lout.setVisibility(View.VISIBLE);
                    }
                    mRefreshLayout.endRefreshing();
                } else {
                    if (rclist.getRemote_cases().size() > 0) {
                        mlist.addAll(rclist.getRemote_cases());
                        adapter.notifyDataSetChanged();
                    } else {
                        // Nothing exists past the last page, so PAGENOW is moved back and the next
                        // load-more asks for the same page again.
                        ToastUtils.showToast(getActivity(), "没有更多数据了...");
                        PAGENOW--;
                    }
                    mRefreshLayout.endLoadingMore();
                }
                // A successful reply undoes the failure layout, hiding the error view and showing
                // the list again.
                error_lout.setVisibility(View.GONE);
                mRefreshLayout.setVisibility(View.VISIBLE);
                if (dialog != null) {
                    dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Unlike onSuccess, failures are not dropped as stale; PAGENOW rather than reqPage
                // decides which spinner to stop.
                if (dialog != null) {
                    dialog.cancel();
                }

                if (PAGENOW == 1) {
                    mRefreshLayout.endRefreshing();
                } else {
                    // Rolls back only when this reply matches the current page and tab, e.g. a
                    // failed page 3 sets PAGENOW to 2; an older failure leaves a newer request's
                    // page alone.
                    if (reqPage == PAGENOW && reqType.equals(initType)) {
                        PAGENOW = reqPage - 1;
                    }
                    mRefreshLayout.endLoadingMore();
                }
                // getChildCount counts row views currently on screen, so the error view replaces
                // the list only when nothing is shown.
                if (homelist.getChildCount() == 0) {
                    error_lout.setVisibility(View.VISIBLE);
                    mRefreshLayout.setVisibility(View.GONE);
                }
                AppUtils.handleHttpError(statusCode, getActivity(), bytes == null ? null : new String(bytes));
            }
        });

    }

    /**
     * Does the same reset as onClick, keyed on the intent action: switch tab, clear the list,
     * request page 1. Any other action keeps the current tab but still reloads it.
     */
    private class MyBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialog.show();

            if (intent.getAction().equals("completed")) {
                initType = "completed";
                pending_lout.setVisibility(View.GONE);
                completed_lout.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals("pending")) {
                initType = "pending";
                pending_lout.setVisibility(View.VISIBLE);
                completed_lout.setVisibility(View.GONE);
            }
            PAGENOW = 1;
            mlist = new ArrayList<>();
            adapter = new MyCaseAdapter(getActivity());
            GetCaseList(PAGENOW, initType);

        }
    }
}
