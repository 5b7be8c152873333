package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.CaseHistoryAdapter;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.pulltorefresh.PullToRefreshLayout;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * 病例材料页面
 */
public class CaseHistoryActivity extends BaseActivity {

    private TextView titleView;
    private LinearLayout titleLeftLayout;
    private ListView historyList;
    private CaseHistoryAdapter adapter;
    private ProgressBar loadingBar;
    private PullToRefreshLayout refreshLayout;
    private RelativeLayout noResourcesLayout, errorLayout;
    private TextView noDataHint;

    //Initialized views
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        historyList = (ListView) findViewById(R.id.case_history_lv);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        noDataHint = (TextView) findViewById(R.id.no_data_hint);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        adapter = new CaseHistoryAdapter(CaseHistoryActivity.this);
        refreshLayout.setOnRefreshListener(new CaseHistoryRefreshListener());
        titleView.setText(R.string.case_history_title);
        noDataHint.setText(R.string.case_resource_hint);
        loadHistory();

        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadHistory();
            }
        });
    }


    /**
     * Get JSON string from server
     */
    private void loadHistory() {
        Map<String, String> params = new HashMap<>();
        params.put("category", "case_history");
        params.put("Authorization", AppUtils.getToken(CaseHistoryActivity.this));
        HttpHelper.getInstance(CaseHistoryActivity.this).get("https://api.example/api" + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                showErrorState();
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String body, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<CaseResources>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<CaseResources> list = gson.fromJson(body, listType);
                    if (list.size() > 0) {
                        adapter.setItems(App.groupByDate(list));
                        historyList.setAdapter(adapter);
                        noResourcesLayout.setVisibility(View.GONE);
                    } else {
                        historyList.setAdapter(null);
                        noResourcesLayout.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                    refreshLayout.refreshFinish(0);
                } else {
                    showErrorState();
                    AppUtils.handleHttpError(response.code(), currentContext, body);
                }
                loadingBar.setVisibility(View.GONE);
            }
        }, CaseHistoryActivity.this);
    }


    /***
     * Set error state when GET request from server is error
     */
    private void showErrorState() {
        refreshLayout.refreshFinish(1);
        if (historyList.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            noResourcesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_history);
        initViews();
    }


    /**
     * Refresh listener for pull-to-refresh
     */
    public class CaseHistoryRefreshListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            loadHistory();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            refreshLayout.loadmoreFinish(0);
        }
    }
}
