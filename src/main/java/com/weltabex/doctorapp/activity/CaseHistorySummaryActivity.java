package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.CaseHistorySummaryAdapter;
import com.weltabex.doctorapp.entity.CaseHistorySummary;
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

public class CaseHistorySummaryActivity extends BaseActivity {

    private TextView titleView;
    private LinearLayout titleLeftLayout;
    private ProgressBar loadingBar;
    private RecyclerView summaryList;
    private CaseHistorySummaryAdapter summaryAdapter;
    private RelativeLayout noResourcesLayout, errorLayout;
    private TextView noDataHint;

    //Initialized views
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        summaryList = (RecyclerView) findViewById(R.id.case_summary_list);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        noDataHint = (TextView) findViewById(R.id.no_data_hint);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        summaryList.setLayoutManager(new LinearLayoutManager(this));
        summaryAdapter = new CaseHistorySummaryAdapter(CaseHistorySummaryActivity.this);
        titleView.setText(R.string.case_history_summary_title);
        noDataHint.setText(R.string.case_resource_hint);
        loadSummary();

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
                loadSummary();
            }
        });
    }

    private void loadSummary() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(CaseHistorySummaryActivity.this));
        HttpHelper.getInstance(CaseHistorySummaryActivity.this).get("https://api.example/api" + ApiPaths.remoteCaseSummariesPath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {

            @Override
            public void onFailure(IOException e) {
                showErrorState();
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String body, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<CaseHistorySummary>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<CaseHistorySummary> list = gson.fromJson(body, listType);
                    if (list.size() > 0) {
                        summaryAdapter.setItems(list);
                        summaryList.setAdapter(summaryAdapter);
                    } else {
                        noResourcesLayout.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                } else {
                    showErrorState();
                    AppUtils.handleHttpError(response.code(), currentContext, body);
                }
                loadingBar.setVisibility(View.GONE);
            }
        }, CaseHistorySummaryActivity.this);
    }


    /***
     * Set error state when GET request from server is error
     */
    private void showErrorState() {
        if (summaryList.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            noResourcesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_history_summary);
        initViews();
    }
}
