/*
 * Shows the examination reports attached to one case, identified by the "id" intent extra.
 * onCreate inflates the layout and calls initViews. initViews binds the views, wires the
 * pull-to-refresh listener and the title and error-panel click handlers, and starts the first
 * loadReports. loadReports fetches the list with the stored token and either fills the adapter or,
 * for an empty list, shows the no-resources panel. Failures go through showLoadError, and both
 * pulling to refresh and tapping the error panel rerun the same request.
 */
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
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.InspectReportAdapter;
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

public class InspectReportActivity extends BaseActivity {

    private LinearLayout titleLeftLayout;
    private TextView titleView;
    private TextView noDataHint;
    private ListView listView;
    private InspectReportAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RelativeLayout noResourcesLayout;
    private RelativeLayout errorLayout;

    private void initViews() {
        titleView = (TextView) this.findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) this.findViewById(R.id.title_left_lout);
        listView = (ListView) this.findViewById(R.id.inspect_report_lv);
        refreshLayout = (PullToRefreshLayout) this.findViewById(R.id.refresh_view);
        noResourcesLayout = (RelativeLayout) this.findViewById(R.id.no_resources_lout);
        errorLayout = (RelativeLayout) this.findViewById(R.id.error_lout);
        noDataHint = (TextView) this.findViewById(R.id.no_data_hint);
        progressBar = (ProgressBar) this.findViewById(R.id.loading);

        // One adapter instance is reused across reloads; each successful load swaps its data with
        // setReports and reattaches it.
        adapter = new InspectReportAdapter(this);

        refreshLayout.setOnRefreshListener(new RefreshListener());

        titleView.setText(R.string.inspect_report_title);
        noDataHint.setText(R.string.case_resource_hint);

        loadReports();

        titleLeftLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InspectReportActivity.this.finish();
            }
        });

        errorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the error panel and shows the spinner before retrying; a GONE panel takes
                // no further taps while the retry is pending.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadReports();
            }
        });
    }

    private void loadReports() {
        Map<String, String> headers = new HashMap<String, String>();
        // The request carries the token and the category "examination", and the case id from the
        // launching intent becomes part of the path.
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("category", "examination");

        HttpHelper.getInstance(this).get(
                "https://api.service.example/api" + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")),
                headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        showLoadError();
                        progressBar.setVisibility(View.GONE);
                        // A transport failure has no HTTP status, so it is reported to the shared
                        // handler as 500 with an empty body.
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String content, Response response) {
                        // Only 200 and 201 count as success; any other status shows the error
                        // state and passes the code and body to AppUtils.handleHttpError.
                        if (response.code() == 200 || response.code() == 201) {
                            List<CaseResources> reports = new ArrayList<CaseResources>();
                            // The TypeToken subclass keeps the generic element type at runtime, so
                            // Gson builds CaseResources objects; the ArrayList created above is
                            // simply replaced by the parsed list.
                            Type type = new TypeToken<LinkedList<CaseResources>>() {
                            }.getType();
                            Gson gson = new Gson();
                            reports = gson.fromJson(content, type);

                            // An empty array clears the list and reveals the no-resources
                            // panel instead.
                            if (reports.size() > 0) {
                                adapter.setReports(reports);
                                listView.setAdapter(adapter);
                                noResourcesLayout.setVisibility(View.GONE);
                            } else {
                                listView.setAdapter(null);
                                noResourcesLayout.setVisibility(View.VISIBLE);
                            }
                            errorLayout.setVisibility(View.GONE);
                            // Ends the pull-to-refresh state with result 0, the value this class
                            // passes on success.
                            refreshLayout.refreshFinish(0);
                        } else {
                            showLoadError();
                            AppUtils.handleHttpError(response.code(), currentContext, content);
                        }
                        // The spinner is hidden on both branches.
                        progressBar.setVisibility(View.GONE);
                    }
                }, InspectReportActivity.this);
    }

    /**
     * Ends the refresh with result 1 and swaps in the error panel only when the list shows no
     * rows. For example, if reports are already loaded and a later refresh fails, childCount is
     * above 0, so the old reports stay visible and only the refresh gesture ends.
     */
    private void showLoadError() {
        refreshLayout.refreshFinish(1);
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            noResourcesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspect_report);

        initViews();
    }

    public class RefreshListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            loadReports();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // There is no paging here, so a load-more gesture is finished at once with result 0
            // and no request is sent.
            refreshLayout.loadmoreFinish(0);
        }
    }
}
