/*
 * Lists the user's advanced-study events in a paged, pull-to-refresh list. loadStudies requests
 * "users_events" with category "study", 20 items per page. It replaces the list on page 1 and
 * appends on later pages, stepping page back when a later page is empty or a request fails.
 * finishLoading ends the running animation and shows the error layout when nothing is displayed.
 * onActivityResult reloads from page 1 when request code 1 returns with result code 1.
 */
package com.weltabex.doctorapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.MyAdvancedStudiesAdapter;
import com.weltabex.doctorapp.entity.MyAdvancedStudies;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class MyAdvancedStudiesFragment extends Fragment
        implements BGARefreshLayout.BGARefreshLayoutDelegate {

    View rootView;

    private ListView listView;
    private TextView noDataHint;
    private MyAdvancedStudiesAdapter studiesAdapter;
    private BGARefreshLayout refreshLayout;
    private ProgressBar loadingBar;
    private RelativeLayout noResourcesLayout;
    private RelativeLayout errorLayout;

    private List<MyAdvancedStudies> studies = new ArrayList<>();
    private int page = 1;
    /**
     * Result code that onActivityResult expects for request code 1; the value 1 equals
     * Activity.RESULT_FIRST_USER.
     */
    private int resultCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated on every onCreateView, so a recreated view gets a new adapter and
        // reloads from page 1.
        rootView = inflater.inflate(R.layout.fragment_my_advanced_studies, container, false);

        initViews();
        return rootView;
    }

    private void initViews() {
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_lout);
        noResourcesLayout = (RelativeLayout) rootView.findViewById(R.id.no_resources_lout);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.rl_scrollview_refresh);
        listView = (ListView) rootView.findViewById(R.id.my_advanced_studies_listview);
        noDataHint = (TextView) rootView.findViewById(R.id.no_data_hint);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);

        // The adapter receives this fragment rather than a Context and is attached to the list
        // only when the first page arrives.
        studiesAdapter = new MyAdvancedStudiesAdapter(this);
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(App.getInstance(), true));
        refreshLayout.setDelegate(this);

        noDataHint.setText("暂无进修活动");

        page = 1;
        loadStudies(page);

        // Retrying from the error view always restarts from page 1 and shows the spinner until the
        // response arrives.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);

                page = 1;
                loadStudies(page);
            }
        });
    }

    private void loadStudies(int page) {
        String token = AppUtils.getToken(getContext());

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        headers.put("page", String.valueOf(page));
        // Paging and the event category travel as request headers, 20 items per page.
        headers.put("per_page", "20");
        headers.put("category", "study");

        HttpHelper.getInstance(getContext()).get("https://api.clinic-app.example/api/v4/" +
                "users_events?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                finishLoading();
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String responseBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<MyAdvancedStudies>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<MyAdvancedStudies> studyList = gson.fromJson(responseBody, listType);

                    // Branches on the page field rather than the parameter, so a refresh started
                    // while a load-more is pending routes the late response as page 1.
                    if (MyAdvancedStudiesFragment.this.page == 1) {
                        studies.clear();
                        studies.addAll(studyList);
                        studiesAdapter.setStudies(studies);
                        listView.setAdapter(studiesAdapter);

                        studiesAdapter.notifyDataSetChanged();
                        // An empty first page shows the no-resources layout instead of a blank
                        // list.
                        if (studies.size() > 0) {
                            noResourcesLayout.setVisibility(View.GONE);
                        } else {
                            noResourcesLayout.setVisibility(View.VISIBLE);
                        }

                        refreshLayout.endRefreshing();
                    } else {
                        if (studyList.size() > 0) {
                            studies.addAll(studyList);
                            studiesAdapter.notifyDataSetChanged();
                        } else {
                            // An empty later page shows a toast, and the page counter steps
                            // back.
                            ToastUtils.showToast(getContext(), "没有更多数据了...");
                            MyAdvancedStudiesFragment.this.page--;
                        }
                        refreshLayout.endLoadingMore();
                    }

                    errorLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    // On a non-success status the animation ends and page steps back on load-more;
                    // the spinner is hidden below for both success and failure.
                    finishLoading();
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, responseBody);
                }
                loadingBar.setVisibility(View.GONE);
            }
        }, MyAdvancedStudiesFragment.this);
    }

    private void finishLoading() {
        // Ends the running animation; on load-more it undoes the increment made in
        // onBGARefreshLayoutBeginLoadingMore so the same page is requested next time.
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            page--;
        }
        // error page
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Advances before the request; a failed request steps it back.
        page++;
        loadStudies(page);
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        page = 1;
        loadStudies(page);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 returning with result code 1 reloads the list from page 1.
        if (requestCode == 1 && resultCode == this.resultCode) {
            page = 1;
            loadStudies(page);
        }
    }
}
