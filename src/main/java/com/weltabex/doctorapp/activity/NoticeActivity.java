/*
 * Shows the user's feedback notices (remote case surveys) in a RecyclerView with pull-to-refresh
 * and load-more. pageNumber is the shared paging state: refresh resets it to 1, load-more
 * increments it, and a failure on a later page rolls it back so that page is retried. Page 1
 * replaces the list and later pages append to it. A detail screen returning RESULT_OK marks the
 * matching notice read.
 */
package com.weltabex.doctorapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.NoticeAdapter;
import com.weltabex.doctorapp.entity.RemoteCaseSurvey;
import com.weltabex.doctorapp.entity.RemoteCaseSurveysList;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * 系统通知
 */
public class NoticeActivity extends BaseActivity implements View.OnClickListener,
        BGARefreshLayout.BGARefreshLayoutDelegate {
    private TextView titleText;
    private TextView noDataHint;
    private LinearLayout titleLeftLayout;
    private RecyclerView noticeList;
    private RelativeLayout noResourcesLayout;
    private RelativeLayout errorLayout;
    private NoticeAdapter noticeAdapter;
    private ProgressBar loadingBar;
    // 刷新
    private BGARefreshLayout refreshLayout;
    // 页码
    private int pageNumber = 1;
    /**
     * Backing list for the adapter; it is replaced on each page-1 load and appended to on later
     * pages.
     */
    private List<RemoteCaseSurvey> notices = new ArrayList<>();
    // 跳转到详情的请求码
    private int detailRequestCode = 1;

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        noDataHint = (TextView) findViewById(R.id.no_data_hint);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        noticeList = (RecyclerView) findViewById(R.id.notice_list);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.rl_refresh);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        titleLeftLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        noticeAdapter = new NoticeAdapter(this);
        // 为BGARefreshLayout 设置代理
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(App.getInstance(), true));
        refreshLayout.setDelegate(this);
        noticeList.setLayoutManager(new LinearLayoutManager(this));
        titleText.setText(R.string.notice_title);
        noDataHint.setText("暂无反馈通知");
        // Page 1 is requested as soon as the views are bound.
        loadNotices(pageNumber);
    }

    /**
     * Requests one page of 20 items, sending page and per_page as request headers alongside the
     * token. The callback branches on the pageNumber field, not on the page argument, so callers
     * must set pageNumber before calling.
     */
    @SuppressLint("NewApi")
    private void loadNotices(int page) {
        Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("page", page + "");
        headers.put("per_page", 20 + "");
        HttpHelper.getInstance(this).get("https://api.example/api/v4/remote_case_surveys?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String jsonStr, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    // json解析
                    RemoteCaseSurveysList noticeList = new Gson().fromJson(jsonStr, RemoteCaseSurveysList.class);
                    // Page 1: the parsed list becomes the new data, the adapter is reattached, and
                    // the empty layout shows when there are no items.
                    if (pageNumber == 1) {
                        notices = noticeList.getRemote_case_surveys();
                        noticeAdapter.setNotices(notices);
                        NoticeActivity.this.noticeList.setAdapter(noticeAdapter);
                        noticeAdapter.notifyDataSetChanged();
                        if (noticeList.getRemote_case_surveys().size() > 0) {
                            noResourcesLayout.setVisibility(View.GONE);
                        } else {
                            noResourcesLayout.setVisibility(View.VISIBLE);
                        }
                        refreshLayout.endRefreshing();
                    } else {
                        // Later pages append only non-empty results; an empty page just ends the
                        // load-more animation, and pageNumber stays advanced.
                        if (noticeList.getRemote_case_surveys().size() > 0) {
                            notices.addAll(noticeList.getRemote_case_surveys());
                            noticeAdapter.notifyDataSetChanged();
                        }
                        refreshLayout.endLoadingMore();
                    }
                    errorLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    // HTTP errors go through the same rollback as network failures.
                    finishRefreshing();
                    AppUtils.handleHttpError(response.code(), currentContext, jsonStr);
                }
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(IOException e) {
                finishRefreshing();
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    /**
     * Ends whichever animation the current page started. For a failed page 3, pageNumber drops
     * back to 2, so the next load-more asks for page 3 again. When the list shows no item views,
     * the error layout replaces the refresh layout.
     */
    private void finishRefreshing() {
        if (pageNumber == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            pageNumber--;
        }
        if (noticeList.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks every notice whose id equals the returned "id" extra as read and refreshes the
        // adapter.
        if (requestCode == detailRequestCode && resultCode == RESULT_OK) {
            for (int i = 0; i < notices.size(); i++) {
                if (data.getStringExtra("id").equals(notices.get(i).getId())) {
                    notices.get(i).setRead(true);
                    noticeAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // pageNumber advances before loading so the callback treats the response as an append.
        ++pageNumber;
        loadNotices(pageNumber);
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resets to page 1 so the response replaces the list.
        pageNumber = 1;
        loadNotices(pageNumber);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.error_lout:
                // Retries the current pageNumber, showing the spinner in place of the error
                // layout.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadNotices(pageNumber);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initViews();
    }
}
