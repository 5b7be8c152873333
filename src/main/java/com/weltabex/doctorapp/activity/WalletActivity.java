/*
 * Shows the doctor's account balance and a list of balance changes, and offers a retry when
 * loading fails. onCreate only binds views. onResume calls loadData each time the screen comes to
 * the front, so the data is fetched again after returning from the withdraw screen. loadData fires
 * two independent GET requests that share one parameter map: the summary fills the balance text
 * and copies it into Commbean.MyBalance, and the change list fills the adapter and switches
 * between the content scroll view and the error layout. Taps on the back area, the right title
 * button and the error layout all go through onClick.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.BalanceAdapter;
import com.weltabex.doctorapp.entity.Balance;
import com.weltabex.doctorapp.entity.BalanceDetailInfo;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class WalletActivity extends BaseActivity implements View.OnClickListener {

    private TextView balanceText;               // 账户余额

    private ListView balanceListView;           // 交易记录列表视图
    private BalanceAdapter balanceAdapter;      // 交易记录列表适配器
    private List<BalanceDetailInfo> balanceDetails; // 交易记录明细

    /**
     * The content and error views are shown one at a time, and only the change-list request and
     * the retry tap switch between them.
     */
    private ScrollView balanceLayout;
    private RelativeLayout errorLayout;

    private TextView titleText;                 // 标题
    private LinearLayout titleLeftLayout;       // 标题栏左布局
    private Button titleRightButton;            // 标题栏右按钮
    private ProgressBar loadingBar;             // 数据加载状态

    //初始化控件
    private void initViews() {

        balanceText = (TextView) findViewById(R.id.my_balance);
        balanceLayout = (ScrollView) findViewById(R.id.balance_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        balanceListView = (ListView) findViewById(R.id.balance_detail);

        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        // One adapter lives for the whole activity, and each successful change-list response gives
        // it a new list.
        balanceAdapter = new BalanceAdapter(this);

        titleLeftLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        // The error layout itself is clickable, so tapping it retries the load.
        errorLayout.setOnClickListener(this);

        titleText.setText(R.string.my_balance_title);
        titleRightButton.setText(R.string.cash_text);
    }

    // 获取账户余额和交易明细
    private void loadData() {
        // Both requests below reuse this one map, which carries the stored token under the
        // Authorization key.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        // 获取账户余额
        HttpHelper.getInstance(this).get("https://api.example/api/v4/balances/summary?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // A failed summary request only hides the spinner and reports code 500 with an
                // empty body. Switching between the content and error layouts is left to the
                // change-list request.
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response headers) {
                // Both 200 and 201 count as success. Any other code is passed with its body to
                // handleHttpError.
                if (headers.code() == 200 || headers.code() == 201) {
                    Gson gson = new Gson();
                    Balance balance = gson.fromJson(response, Balance.class);

                    balanceText.setText(balance.getTotal_balance());
                    // The balance string is also kept in Commbean.MyBalance. WithdrawCashActivity
                    // builds its amount hint from that field, so the hint is only as fresh as the
                    // last successful summary response.
                    Commbean.MyBalance = balance.getTotal_balance(); //全局变量
                } else {
                    loadingBar.setVisibility(View.GONE);
                    AppUtils.handleHttpError(headers.code(), currentContext, response);
                }
            }
        }, this);

        //获取明细
        HttpHelper.getInstance(this).get("https://api.example/api/v4/balance_changes?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                balanceLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response headers) {
                if (headers.code() == 200 || headers.code() == 201) {

                    // The anonymous TypeToken subclass keeps the generic element type at run time,
                    // so Gson builds BalanceDetailInfo objects rather than generic maps.
                    Type dataType = new TypeToken<LinkedList<BalanceDetailInfo>>() {
                    }.getType();

                    Gson gson = new Gson();
                    balanceDetails = gson.fromJson(response, dataType);
                    balanceAdapter.setItems(balanceDetails);

                    // The adapter is set again on each success, after its items are replaced.
                    balanceListView.setAdapter(balanceAdapter);
                    balanceLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);

                } else {
                    balanceLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    AppUtils.handleHttpError(headers.code(), currentContext, response);
                }
                // The spinner is hidden here for any response code, because the summary request's
                // success path never hides it.
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.title_right_btn:
                Intent intent = new Intent();
                intent.setClass(this, WithdrawCashActivity.class);
                startActivity(intent);
                break;
            // Retry hides the error view and shows the spinner before reloading, so the spinner
            // stays visible until a callback hides it.
            case R.id.error_lout:
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadData();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page that onResume started, keyed by the same class name.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        // Loading in onResume rather than onCreate means each return to this screen fetches both
        // the balance and the history again.
        super.onResume();
        // 进入余额界面初始化数据
        loadData();
        MobclickAgent.onPageStart(this.getClass().getName());
    }
}
