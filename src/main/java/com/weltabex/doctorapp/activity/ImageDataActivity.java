/*
 * Shows the image documents of one remote case in a grid, with pull-to-refresh and load-more
 * paging. initView reads the case id and title from the launching intent and loads page 1. The
 * refresh layout's delegate callbacks reset currentPage to 1 or advance it. loadData requests that
 * page of examination images, 30 per page. Page 1 replaces the list and later pages append to it;
 * on failure, finishRefreshing ends the spinner, steps the page back, and shows the error layout
 * when the grid is empty.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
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
import com.weltabex.doctorapp.adapter.ImageAdapter;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.entity.SubImagesDocuments;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ImageDataActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    private List<SubImagesDocuments> images = new     ArrayList<>();

    /**
     * The last page requested. It is advanced before loading more and stepped back by
     * finishRefreshing when that request fails.
     */
    private int currentPage = 1;
    private TextView titleContent;
    private TextView inspectReportName;
    //存放响应的图片
    private ImageAdapter imageAdapter;
    private BGARefreshLayout rlScrollviewRefresh;
    private GridView listview;
    private LinearLayout btnTitleLeft;
    private ProgressBar load;
    private RelativeLayout error_lout;

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
            // Incremented before the request, so page numbers stay consecutive only because a
            // failed load decrements them again. Returning true keeps the load-more indicator
            // until endLoadingMore.
            currentPage++;
            loadData(currentPage);
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        currentPage = 1;
        loadData(currentPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_data);
        initView();
    }

    private void initView() {
        titleContent = (TextView) findViewById(R.id.title_content);
        inspectReportName = (TextView) findViewById(R.id.inspect_report_name);
        btnTitleLeft = (LinearLayout) findViewById(R.id.title_left_lout);
        error_lout = (RelativeLayout) findViewById(R.id.error_lout);
        rlScrollviewRefresh = (BGARefreshLayout) findViewById(R.id.rl_scrollview_refresh);
        listview = (GridView) findViewById(R.id.image_data_gridview);

        load = (ProgressBar) findViewById(R.id.loading);

        imageAdapter = new ImageAdapter(this);

        // 为BGARefreshLayout 设置代理
        rlScrollviewRefresh.setRefreshViewHolder(new BGANormalRefreshViewHolder(App.getInstance(), true));
        rlScrollviewRefresh.setDelegate(this);
        //得到传过来的标题
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        titleContent.setText(title);
        // The case id is also published in Commbean.ID for use outside this screen.
        Commbean.ID = intent.getStringExtra("id");

        currentPage = 1;
        loadData(currentPage);

        btnTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        error_lout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry re-runs all of initView: it finds the views again, creates a new adapter,
                // re-sets the listeners and reloads page 1.
                initView();
            }
        });
    }

    /**
     * The parameter shadows the field, so the callback reads the field through
     * ImageDataActivity.this to decide between replacing and appending.
     */
    private void loadData(int currentPage) {
        Map<String, String> params = new HashMap <>();
        params.put("Authorization", AppUtils.getToken(this));
        String path;
        params.put("category", "examination");
        params.put("sub_per_page", "30");
        // Requests examination documents 30 at a time; page 3, for example, asks for items 61 to
        // 90.
        params.put("sub_page", String.valueOf(currentPage));
        path = getIntent().getStringExtra("id");
        HttpHelper.getInstance(this).get("https://api.example/api"
                + ApiPaths.remoteCaseDocumentPath(path), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                finishRefreshing();
                load.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String responseContent, Response response) {
                if (response.code() == 200
                        || response.code() == 201) {
                    Gson gson = new Gson();
                    CaseResources caseResources = gson.fromJson(responseContent, CaseResources.class);
                    List<SubImagesDocuments> sub_images_documents = caseResources.getSub_images_documents();
                    inspectReportName.setText(caseResources.getName());
                    // Page 1 replaces the list, sets the adapter and ends the pull-down refresh.
                    // Later pages append and end the load-more spinner.
                    if (ImageDataActivity.this.currentPage == 1) {
                        images = sub_images_documents;
                        imageAdapter.setImages(images);
                        listview.setAdapter(imageAdapter);
                        imageAdapter.notifyDataSetChanged();
                        rlScrollviewRefresh.endRefreshing();
                    } else {
                        // An empty later page appends nothing, while currentPage keeps its
                        // advanced value.
                        if (sub_images_documents.size() > 0) {
                            images.addAll(sub_images_documents);
                            imageAdapter.notifyDataSetChanged();
                        }
                        rlScrollviewRefresh.endLoadingMore();
                    }
                    // The server's total image count and the current page are stored in Commbean
                    // for other screens.
                    Commbean.IMAGE_COUNT = caseResources.getSub_image_documents_total_count();
                    Commbean.PAGE_NOW = ImageDataActivity.this.currentPage;
                    error_lout.setVisibility(View.GONE);
                    rlScrollviewRefresh.setVisibility(View.VISIBLE);

                } else {
                    // A status other than 200 or 201 is treated like a network failure, and
                    // AppUtils reports the error.
                    finishRefreshing();
                    AppUtils.handleHttpError(response.code(), currentContext, responseContent);
                }
                load.setVisibility(View.GONE);
            }
        }, this);
    }
    /**
     * Ends whichever spinner is active. For a failed later page it also undoes the increment, so
     * the next load-more retries the same page.
     */
    private void finishRefreshing() {
        if (currentPage == 1) {
            rlScrollviewRefresh.endRefreshing();
        }
        else {
            rlScrollviewRefresh.endLoadingMore();
            currentPage--;
        }
        // No visible grid children means nothing was loaded, so the grid is swapped for the
        // tappable error layout.
        if (listview.getChildCount() == 0) {
            rlScrollviewRefresh.setVisibility(View.GONE);
            error_lout.setVisibility(View.VISIBLE);
        }
    }


}
