/*
 * Shows a paged list of the people who applied to the item whose id arrives as the "id" intent
 * extra, 20 per page. Pulling down resets the page field to 1 and pulling up advances it, and both
 * then call loadPeople. Each reply carries the page it asked for: page 1 replaces the shared
 * people list, and a later page appends only while it still matches the field. Failures go through
 * showLoadError, which stops the indicator that the field page implies.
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
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.AppliedPeopleAdapter;
import com.weltabex.doctorapp.entity.AppliedPeople;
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

public class AppliedPeopleActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private ListView listView;
    private AppliedPeopleAdapter adapter;
    private BGARefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    /**
     * The one list handed to the adapter: page-one replies clear and refill it, later pages append
     * to it, and notifyDataSetChanged then redraws.
     */
    private List<AppliedPeople> people = new ArrayList<>();
    /**
     * Page of the latest request. It starts at 1 and refresh resets it to 1. Responses are sorted
     * into replace or append by the page they asked for.
     */
    private int page = 1;

    private void initViews() {
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.rl_scrollview_refresh);
        listView = (ListView) findViewById(R.id.applied_people_listview);
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(App.getInstance(), true));
        refreshLayout.setDelegate(this);

        // The adapter must exist before loadPeople runs, because the reply callback calls setItems
        // and notifyDataSetChanged on it.
        adapter = new AppliedPeopleAdapter(this);
        titleText.setText(R.string.applied_people_title);
        loadPeople(page);

        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Paging travels in request headers next to the token, not in the URL. The page parameter is
     * final so the callback can compare the page it asked for with the field, which may have
     * changed before the reply arrives.
     */
    private void loadPeople(final int page) {
        Map<String, String> headers = new HashMap<>();
        String token = AppUtils.getToken(this);
        headers.put("Authorization", token);
        headers.put("page", String.valueOf(page));
        headers.put("per_page", "20");

        HttpHelper.getInstance(this).get("https://api.service-host.example/api" + ApiPaths.eventUsersPath(getIntent().getStringExtra("id")), headers,
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        showLoadError();
                        // A network failure has no status code, so it is reported to
                        // handleHttpError as 500 with an empty body.
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String responseStr, Response res) {
                        if (res.code() == 200 || res.code() == 201) {
                            // The anonymous TypeToken subclass keeps the generic element type that
                            // erasure would drop, so Gson can build AppliedPeople objects from the
                            // JSON array.
                            Type apiResultType = new TypeToken<LinkedList<AppliedPeople>>() {
                            }.getType();
                            Gson gson = new Gson();

                            List<AppliedPeople> result = gson.fromJson(responseStr, apiResultType);
                            // This reads the requested page, so a later page still loading when a
                            // refresh starts cannot replace the list.
                            if (page == 1) {
                                people.clear();
                                people.addAll(result);
                                adapter.setItems(people);
                                // The adapter is attached only here, so the list stays empty until
                                // a page-one reply succeeds.
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                refreshLayout.endRefreshing();
                            } else {
                                // An empty later page leaves the list as it is and steps the page
                                // back, but still ends the load-more indicator.
                                if (result.size() > 0 && page == AppliedPeopleActivity.this.page) {
                                    people.addAll(result);
                                    adapter.notifyDataSetChanged();
                                } else if (page == AppliedPeopleActivity.this.page) {
                                    AppliedPeopleActivity.this.page--;
                                }
                                refreshLayout.endLoadingMore();
                            }

                            // Every 200 or 201 reply, on either branch, hides the error view and
                            // the spinner and shows the list again.
                            errorLayout.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            showLoadError();
                            AppUtils.handleHttpError(res.code(), currentContext, responseStr);
                        }
                    }
                }, this);
    }

    /**
     * Chooses the indicator from the field, not from the requested page. After a failed pull-up to
     * page 3 the field is 3, so this ends load-more and drops the field to 2. The error view
     * replaces the list only while listView has no child rows, so a failure after data has shown
     * keeps that data on screen.
     */
    private void showLoadError() {
        progressBar.setVisibility(View.GONE);
        if (this.page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            this.page--;
        }
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // The page advances before the request and is moved back on failure, so the next
        // pull-up asks for the failed page again.
        page++;

        loadPeople(page);

        // Returning true lets the layout enter its load-more state, which the reply or the error
        // path then ends with endLoadingMore.
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resetting to 1 sends the reply down the replace branch. A later-page reply still in
        // flight then no longer matches the field, so it neither appends nor steps the page back.
        page = 1;

        loadPeople(page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applied_people);

        initViews();
    }
}
