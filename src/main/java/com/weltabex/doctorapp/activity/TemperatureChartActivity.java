/*
 * Lists a case's temperature chart documents in a grid, with pull-to-refresh. loadData fetches up
 * to 50 items for the case "id" extra and swaps them into the adapter. An empty result shows the
 * no-resources view. A failure shows the error view only when the grid has nothing loaded. Tapping
 * the error view runs initViews again, which rebuilds the adapter and reloads.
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
import com.weltabex.doctorapp.adapter.TemperatureChartAdapter;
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

public class TemperatureChartActivity extends BaseActivity {

	private TextView titleView;
	private LinearLayout titleLeftLayout;
	private RelativeLayout noResourcesLayout, errorLayout;
	private GridView chartGrid;
	/**
	 * Replaced by each successful parse, not filled in place, so the adapter receives the newly
	 * parsed list.
	 */
	private List<CaseResources> caseResources=new ArrayList<CaseResources>();
	private TemperatureChartAdapter resourcesAdapter;
	private ProgressBar loadingBar;
	private PullToRefreshLayout refreshView;
	private TextView noDataHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temperature_chart);
		
		initViews();
	}

	private void initViews() {
		titleView=(TextView) findViewById(R.id.title_content);
		titleLeftLayout=(LinearLayout) findViewById(R.id.title_left_lout);
		noResourcesLayout=(RelativeLayout) findViewById(R.id.no_resources_lout);
		errorLayout=(RelativeLayout) findViewById(R.id.error_lout);
		refreshView=(PullToRefreshLayout) findViewById(R.id.refresh_view);
		chartGrid=(GridView) findViewById(R.id.chart_gridview);
		noDataHint=(TextView) findViewById(R.id.no_data_hint);
		loadingBar=(ProgressBar) findViewById(R.id.loading);
		resourcesAdapter=new TemperatureChartAdapter(TemperatureChartActivity.this);
		refreshView.setOnRefreshListener(new RefreshListener());
		
		titleView.setText(R.string.temperature_chart_title);
		noDataHint.setText(R.string.case_resource_hint);
		
		// Fetches on creation. Later fetches come from pull-to-refresh or a tap on the error view.
		loadData();
		
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		errorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				errorLayout.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				// Re-running initViews looks the views up again, creates a new adapter,
				// re-registers the listeners and calls loadData.
				initViews();
			}
		});
	}
	
	private void loadData() {
		Map<String, String> params = new HashMap<>();
		params.put("Authorization", AppUtils.getToken(TemperatureChartActivity.this));
		params.put("category", "temperature_chart");
		// Asks for up to 50 documents in a single page. The grid has no paging beyond this.
		params.put("sub_per_page", "50");
		HttpHelper.getInstance(this).get("https://api.consult-platform.example/api" + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), params,
				new HttpHelper.ResponseCallback() {
					@Override
					public void onSuccess(String response, Response httpResponse) {
						if(httpResponse.code()==200||httpResponse.code()==201){
							caseResources.clear();
							Type type = new TypeToken<LinkedList<CaseResources>>() {}.getType();
							Gson gson = new Gson();
							caseResources = gson.fromJson(response, type);
							if(caseResources.size()>0){
								resourcesAdapter.setItems(caseResources);
								chartGrid.setAdapter(resourcesAdapter);
								noResourcesLayout.setVisibility(View.GONE);
							}else{
								// An empty result shows the no-resources view and clears
								// the grid's items.
								resourcesAdapter.setItems(caseResources);
								chartGrid.setAdapter(resourcesAdapter);
								noResourcesLayout.setVisibility(View.VISIBLE);
							}
							errorLayout.setVisibility(View.GONE);
							// A successful load finishes the refresh gesture with 0; showLoadError
							// passes 1.
							refreshView.refreshFinish(0);
						}else{
							showLoadError();
							AppUtils.handleHttpError(httpResponse.code(), BaseActivity.currentContext, response);
						}
						// The spinner is hidden after both good and bad status codes.
						loadingBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(IOException e) {
						showLoadError();
						loadingBar.setVisibility(View.GONE);
						AppUtils.handleHttpError(500, BaseActivity.currentContext, "");						
					}
			
		}, this);
	}
	
	private void showLoadError(){
		// Finishes the pull gesture even when the error page stays hidden, so the refresh
		// indicator doesn't hang.
		refreshView.refreshFinish(1);
		if(chartGrid.getChildCount()==0){//列表为空时才显示错误页面
			errorLayout.setVisibility(View.VISIBLE);
			noResourcesLayout.setVisibility(View.GONE);
		}
	}
	
	public class RefreshListener implements PullToRefreshLayout.OnRefreshListener{

		//加载更多不进行处理
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			refreshView.loadmoreFinish(0);
		}

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// A pull repeats the same request and replaces the grid contents.
			loadData();
		}		
	}

}
