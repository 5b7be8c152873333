/*
 * Loads physical-exam documents for the id passed as the "id" intent extra and shows them in a
 * grid. An empty result shows a no-resources view and a failure shows an error view. initViews
 * binds the views, attaches a PullToRefreshLayout listener and starts loadCases. A pull-down runs
 * loadCases again, while a pull-up finishes at once without a request. Tapping the error view
 * reruns all of initViews, which rebinds the views, builds a new adapter and listener, and
 * requests again.
 */
package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.BodyCheckAdapter;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.pulltorefresh.PullToRefreshLayout;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class BodyCheckActivity extends BaseActivity {
    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private GridView gridView;
    private List<CaseResources> cases = new ArrayList<>();
    private BodyCheckAdapter adapter;
    private RelativeLayout noResourcesLayout;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;
    private PullToRefreshLayout refreshView;
    private TextView noDataHint;

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        refreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        gridView = (GridView) findViewById(R.id.body_check_gridview);
        noDataHint = (TextView) findViewById(R.id.no_data_hint);
        progressBar = (ProgressBar) findViewById(R.id.loading);

        adapter = new BodyCheckAdapter(this);
        refreshView.setOnRefreshListener(new RefreshListener());

        noDataHint.setText(R.string.case_resource_hint);
        titleText.setText(R.string.temperature_chart_title);
        loadCases();

        // This second setText replaces the temperature-chart title set above, so the body-check
        // title is the one that stays on screen.
        titleText.setText(R.string.body_check_title);
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shows from here until the reply to the new request hides it.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                initViews();
            }
        });
    }

    /**
     * Every call sends the same category, sub-page size and token, so a refresh repeats the same
     * query and replaces what the grid shows.
     */
    private void loadCases() {
        Map<String, String> headers = new HashMap<>();
        headers.put("category", "physical_exam");
        headers.put("sub_per_page", "50");
        String token = AppUtils.getToken(this);
        headers.put("Authorization", token);

        HttpHelper.getInstance(this).get("https://api.service-host.example/api" + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), headers,
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        // On a network failure the spinner is hidden here, because the final hide
                        // in onSuccess does not run. The failure is reported as status 500.
                        progressBar.setVisibility(View.GONE);
                        showLoadError();
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String responseStr, Response res) {
                        if (res.code() == 200 || res.code() == 201) {
                            cases.clear();
                            Type apiResultType = new TypeToken<LinkedList<CaseResources>>() {
                            }.getType();
                            Gson gson = new Gson();
                            // The parsed list replaces the field, so the clear above only empties
                            // the previous list object; the adapter then receives the new one.
                            cases = gson.fromJson(responseStr, apiResultType);

                            // An empty result shows the no-resources view and clears the grid.
                            if (cases.size() > 0) {
                                adapter.setItems(cases);
                                gridView.setAdapter(adapter);
                                noResourcesLayout.setVisibility(View.GONE);
                            } else {
                                // Detaching the adapter empties the grid, so a refresh that
                                // returns nothing leaves no old cells behind the no-resources
                                // view.
                                gridView.setAdapter(null);
                                noResourcesLayout.setVisibility(View.VISIBLE);
                            }

                            errorLayout.setVisibility(View.GONE);
                            // Ends the pull-down state on the success path; showLoadError passes 1
                            // instead.
                            refreshView.refreshFinish(0);
                        } else {
                            showLoadError();
                            AppUtils.handleHttpError(res.code(), currentContext, responseStr);
                        }

                        // Runs after both the success branch and the error-code branch, so the
                        // spinner goes away whatever the status code.
                        progressBar.setVisibility(View.GONE);
                    }
                }, this);
    }

    /**
     * The error view appears only when the grid has no child views. A failed refresh over existing
     * cells just ends the refresh and keeps them.
     */
    private void showLoadError() {
        refreshView.refreshFinish(1);
        if (gridView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            noResourcesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_check);

        initViews();
    }

    public class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            loadCases();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // A pull-up has nothing more to fetch, so it is finished straight away without a
            // request.
            refreshView.loadmoreFinish(0);
        }
    }
}
