/*
 * Lists study events from the events API, twenty per page, inside a pull-to-refresh layout. A
 * refresh or a retry reloads page 1 and replaces the list, while loading more increments
 * currentPage and appends. The response callback reads currentPage to choose between replacing and
 * appending. It steps currentPage back when a later page comes back empty or fails, so that page
 * is requested again. Opening the list also stores the latest study marker and hides the unread
 * dot on the tab at index 2.
 */
package com.weltabex.doctorapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.weltabex.doctorapp.adapter.AdvancedStudiesAdapter;
import com.weltabex.doctorapp.entity.AdvancedStudies;
import com.weltabex.doctorapp.util.Commbean;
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

public class PopularAdvancedStudiesFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate{
    View rootView;
    private AdvancedStudiesAdapter adapter;
    private ListView listView;
    private RelativeLayout noResourcesLayout,errorLayout;
    private ProgressBar progressBar;
    private TextView noDataHintText;
    private BGARefreshLayout refreshLayout;
    /**
     * Backing list handed to the adapter; page 1 clears and refills it, and later pages append to
     * the same instance, so notifyDataSetChanged is enough.
     */
    private List<AdvancedStudies> studies=new ArrayList<>();
    /**
     * Page last requested, starting at 1; raised before a load-more request and lowered when that
     * request yields nothing or fails.
     */
    private int currentPage=1;
    private SharedPreferences userPrefs;
    /**
     * Result code that, together with request code 1, triggers a full reload in onActivityResult.
     */
    private int refreshResultCode=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_popular_advanced_studies, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_lout);
        noResourcesLayout=(RelativeLayout) rootView.findViewById(R.id.no_resources_lout);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.rl_scrollview_refresh);
        listView = (ListView) rootView.findViewById(R.id.popular_advanced_studies_listview);
        noDataHintText=(TextView) rootView.findViewById(R.id.no_data_hint);
        progressBar=(ProgressBar) rootView.findViewById(R.id.loading);
        // The adapter is attached to the list only when the first page arrives.
        adapter = new AdvancedStudiesAdapter(this);
        // 设置下拉刷新和上拉加载更多的风格     参数1：应用程序上下文，参数2：是否具有上拉加载更多功能
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(App.getInstance(), true));
        // 设置下拉刷新和上拉加载更多的监听
        refreshLayout.setDelegate(this);
        userPrefs = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        //设置无数据提示信息
        noDataHintText.setText("暂无进修活动");

        currentPage=1;
        // Every callback path, success or failure, hides the progress bar once this first load
        // answers.
        loadStudies(currentPage);

        //当进入人气进修活动列表后，取消进修活动tabhost右上角的提示点
        SharedPreferences.Editor editor = userPrefs.edit();
        // Storing the latest study marker under "study" marks the event hint as seen.
        editor.putString("study", Commbean.StudyTips);
        // commit writes synchronously before the tab dot is hidden.
        editor.commit();
        FragmentTabHost fragmentTabHost=(FragmentTabHost)getActivity().findViewById(android.R.id.tabhost);
        // Looks up the unread dot inside the third tab of the host activity's tab host.
        ImageView hintCircle= (ImageView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.rc_unread_icon);
        hintCircle.setVisibility(View.GONE);

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry swaps the error view for the progress bar and reloads from page 1.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                currentPage=1;
                loadStudies(currentPage);
            }
        });
    }

    /**
     * 加载进修活动资料
     */
    private void loadStudies(int page){
        String api_url="https://api.example/api/v4/events?";
        Map<String, String> header = new HashMap<String,String>();
        header.put("Authorization", AppUtils.getToken(getContext()));
        // Page, page size 20 and category "study" are sent as request headers alongside the token,
        // not as query parameters.
        header.put("page", String.valueOf(page));
        header.put("per_page", "20");
        header.put("category", "study");

        HttpHelper httpHelper = HttpHelper.getInstance(getContext());
        httpHelper.get(api_url, header, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                endRefreshOrLoading();
                progressBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String res, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<AdvancedStudies>>(){}.getType();
                    Gson gson = new Gson();
                    List<AdvancedStudies> studiesList = gson.fromJson(res,listType);

                    // The branch is chosen by currentPage when the response arrives, so a page-1
                    // reply from a refresh or retry replaces the whole list.
                    if(currentPage==1){
                        studies.clear();
                        studies.addAll(studiesList);
                        adapter.setStudies(studies);
                        // Setting the adapter again returns the list to the top after a reload.
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        //判断是否能显示无资料图片
                        if(studies.size()>0){
                            noResourcesLayout.setVisibility(View.GONE);
                        }else{
                            noResourcesLayout.setVisibility(View.VISIBLE);
                        }
                        //结束刷新
                        refreshLayout.endRefreshing();
                    }else{
                        //加载的数据集合没有大于0则提示没有更多的数据，否则刷新列表
                        if(studiesList.size()>0){
                            studies.addAll(studiesList);
                            adapter.notifyDataSetChanged();
                        }else{
                            ToastUtils.showToast(getContext(), "没有更多数据了...");
                            // For example, at page 3 an empty reply sets currentPage back to 2, so
                            // the next load-more asks for page 3 again.
                            currentPage--;
                        }
                        //结束加载
                        refreshLayout.endLoadingMore();
                    }

                    errorLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                } else {
                    endRefreshOrLoading();
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, res);
                }
                progressBar.setVisibility(View.GONE);
            }
        },this);
    }

    /**
     * 当网络错误时刷新UI
     */
    private void endRefreshOrLoading(){
        // Same split as on success: page 1 ends the refresh indicator, and later pages end
        // load-more and step currentPage back so the failed page is retried.
        if (currentPage == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            currentPage--;
        }

        // 列表中没有数据时显示错误信息
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with refreshResultCode reloads page 1 and replaces the list.
        if (requestCode == 1) {
            if (resultCode == refreshResultCode) {
                currentPage=1;
                loadStudies(currentPage);
            }
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        currentPage=1;
        loadStudies(currentPage);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // The page advances before the request; an empty or failed reply steps it back.
        currentPage++;
        loadStudies(currentPage);
        // Returning true tells the layout a load is under way; the response callbacks end it with
        // endLoadingMore.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
