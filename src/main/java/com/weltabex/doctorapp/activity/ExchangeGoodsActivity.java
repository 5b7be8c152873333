/*
 * Shows the member's point-exchange records in a pull-to-refresh list, loaded page by page from
 * the exchanges API at 15 per page. The page field drives the flow: pull-to-refresh and the error
 * layout reset it to 1, and load-more increments it. requestExchanges' callback branches on that
 * field to replace or append items and to end the matching refresh state. updateRefreshState
 * handles failures by ending that state and showing the error layout when the list has no rows.
 * latestExchanges is the list object handed to the adapter, so appended pages reach the adapter
 * through it.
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
import com.weltabex.doctorapp.adapter.ExchangeAdapter;
import com.weltabex.doctorapp.entity.Exchange;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * This class it used for show integral exchange goods
 */

public class ExchangeGoodsActivity extends BaseActivity implements View.OnClickListener,
        BGARefreshLayout.BGARefreshLayoutDelegate {

    private BGARefreshLayout refreshLayout;

    private ListView listView;

    private TextView titleText;         //title

    private TextView noDataHint;        //show no data hint

    private LinearLayout backLayout;    //title back

    private RelativeLayout errorLayout;

    private RelativeLayout noResourcesLayout;

    private ProgressBar loadingBar;

    private ExchangeAdapter adapter;

    private List<Exchange> exchanges = new ArrayList<>();

    /**
     * Set from the first page's response and handed to the adapter; later pages are added into
     * this same list.
     */
    private List<Exchange> latestExchanges;

    /**
     * Page last requested, counted from 1; stepped back by one when a later page fails or comes
     * back empty.
     */
    private int page = 1;

    /**
     * Method: onCreate
     * Description: Set content view
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);
        initViews();
    }

    /**
     * Method: initViews
     * Description: View initialization
     */
    private void initViews() {

        refreshLayout = (BGARefreshLayout)findViewById(R.id.rl_scrollview_refresh);
        listView = (ListView)findViewById(R.id.pullrefresh);

        titleText = (TextView)findViewById(R.id.title_content);
        noDataHint = (TextView)findViewById(R.id.no_data_hint);
        backLayout = (LinearLayout)findViewById(R.id.title_left_lout);
        errorLayout = (RelativeLayout)findViewById(R.id.error_lout);
        noResourcesLayout = (RelativeLayout)findViewById(R.id.no_resources_lout);
        loadingBar = (ProgressBar)findViewById(R.id.loading);

        adapter = new ExchangeAdapter(this);

        // Header view for the refresh layout; the delegate set below receives its refresh and
        // load-more events.
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(App.getInstance(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setDelegate(this);

        backLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);

        titleText.setText(R.string.exchange_title);
        noDataHint.setText(R.string.no_exchange);

        // The first load starts at page 1 without the pull gesture; loadingBar is hidden when the
        // callback returns.
        page = 1;
        requestExchanges(page);
    }

    /**
     * Method: requestExchanges
     * Description: Request exchanges
     * @param index
     */
    private void requestExchanges(int index) {

        // The token, page index and page size are sent as parameters to HttpHelper's GET.
        final Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("page", String.valueOf(index));
        params.put("per_page", "15");
        HttpHelper.getInstance(this).get("https://api.example/api/v4/member_point_exchanges?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                updateRefreshState();
                // Network failures are reported as status 500 with an empty body.
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String result, Response response) {

                if (response.code() == 200 || response.code() == 201) {
                    // TypeToken keeps the LinkedList<Exchange> generic type, which Gson needs to
                    // build Exchange items rather than untyped maps.
                    Type exchangesType = new TypeToken<LinkedList<Exchange>>() {}.getType();
                    List<Exchange> list = new Gson().fromJson(result, exchangesType);
                    // Branches on the page field at response time: page 1 replaces the list and
                    // ends refreshing, while other pages append and end loading more.
                    if (page == 1) {

                        latestExchanges = list;
                        adapter.setExchanges(latestExchanges);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // An empty first page shows the no-resources layout.
                        if (latestExchanges.size() > 0) {
                            noResourcesLayout.setVisibility(View.GONE);
                        } else {
                            noResourcesLayout.setVisibility(View.VISIBLE);
                        }

                        refreshLayout.endRefreshing();
                    } else {
                        // Later pages are appended to the list given to the adapter. An empty page
                        // shows a no-more-data toast and is requested again on the next load-more.
                        if (list.size() > 0) {
                            latestExchanges.addAll(list);
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(ExchangeGoodsActivity.this, "没有更多数据了...");
                            page--;
                        }
                        refreshLayout.endLoadingMore();
                    }
                    errorLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    // A non-2xx status goes through the same rollback as a network failure, then
                    // to the shared error handler with the response body.
                    updateRefreshState();
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, result);
                }
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    /**
     * Method: updateRefreshState
     * Description: Update refresh state
     */
    private void updateRefreshState() {
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            // The failed page is requested again on the next load-more.
            page--;
        }
        // The error layout replaces the list only when no rows are shown, so a failed load-more
        // keeps the items already loaded visible.
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        page ++;
        requestExchanges(page);
        // Returning true tells BGARefreshLayout to enter its loading-more state, which the request
        // callback ends with endLoadingMore.
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Pull-to-refresh always restarts at page 1, dropping appended pages once the new first
        // page arrives.
        page = 1;
        requestExchanges(page);
    }

    /**
     * Method: onClick
     * Description: Click events
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_lout:
                finish();
                break;

            case R.id.error_lout:
                // Retry from the error layout restarts at page 1 with the spinner shown.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                page = 1;
                requestExchanges(page);
                break;

            default:
                break;
        }
    }
}
