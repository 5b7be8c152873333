/*
 * Shows the member's points balance with totals spent and earned, above a list of all point
 * records. loadData issues two independent GET requests with the stored token. The summary request
 * fills the three totals, and the records request fills the list and decides whether the content
 * or the error panel is shown. onCreate only binds views; loading starts in onResume, so the data
 * is refetched every time the screen comes back to the foreground. Tapping the error panel reruns
 * both requests.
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
import com.weltabex.doctorapp.adapter.BalanceAdapter2;
import com.weltabex.doctorapp.entity.Integration;
import com.weltabex.doctorapp.entity.IntegrationDetail;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class IntegrationDetailActivity extends BaseActivity {

    private LinearLayout titleLeftLayout;
    private TextView titleView;
    private TextView payText;
    private TextView incomeText;
    private LinearLayout myIntegrationLayout;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;
    private ListView listView;
    private BalanceAdapter2 adapter;
    private TextView myIntegrationText;
    /**
     * Holds the most recently parsed records list, which is also the list the adapter displays.
     */
    private List<IntegrationDetail> details;

    private void initViews() {
        myIntegrationText = (TextView) this.findViewById(R.id.my_integration);
        payText = (TextView) this.findViewById(R.id.pay_text);
        titleView = (TextView) this.findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) this.findViewById(R.id.title_left_lout);
        payText = (TextView) this.findViewById(R.id.pay_text);
        incomeText = (TextView) this.findViewById(R.id.income_text);

        myIntegrationLayout = (LinearLayout) this.findViewById(R.id.my_integration_lout);
        errorLayout = (RelativeLayout) this.findViewById(R.id.error_lout);
        listView = (ListView) this.findViewById(R.id.balance_detail);
        progressBar = (ProgressBar) this.findViewById(R.id.loading);
        // Created once here and reused; each successful records load replaces its data through
        // setDetails.
        adapter = new BalanceAdapter2(this);

        titleView.setText(R.string.integration_title);

        titleLeftLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntegrationDetailActivity.this.finish();
            }
        });

        errorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the error panel and showing the spinner gives immediate feedback; the
                // records callback later hides the spinner and picks the panel again.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadData();
            }
        });
    }

    private void loadData() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppUtils.getToken(this));

        // Summary request: its result fills only the three totals and never changes which panel is
        // visible.
        HttpHelper.getInstance(this).get("https://api.service.example/api/v4/member_points/summary?",
                headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        progressBar.setVisibility(View.GONE);
                        // With no status code from a failed transport, the shared error handler is
                        // given 500 and an empty body.
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String content, Response response) {
                        if (response.code() == 200 || response.code() == 201) {
                            Gson gson = new Gson();
                            Integration user = gson.fromJson(content, Integration.class);

                            myIntegrationText.setText(user.getTotal());
                            payText.setText(user.getConsume_total());
                            // Earned points get a leading plus sign, so a reward total of 30
                            // displays as +30, while spent points are shown without a sign.
                            incomeText.setText("+" + user.getReward_total());
                        } else {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.handleHttpError(response.code(), currentContext, content);
                        }
                    }
                }, IntegrationDetailActivity.this);

        // The records request adds query_type "all" to the same map object that was passed to the
        // summary request.
        headers.put("query_type", "all");
        HttpHelper.getInstance(this).get("https://api.service.example/api/v4/member_points?", headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        progressBar.setVisibility(View.GONE);
                        myIntegrationLayout.setVisibility(View.GONE);
                        // A failed records request replaces the content area with the tappable
                        // error panel, whatever the summary request did.
                        errorLayout.setVisibility(View.VISIBLE);
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String content, Response response) {
                        if (response.code() == 200 || response.code() == 201) {
                            Type type = new TypeToken<LinkedList<IntegrationDetail>>() {
                            }.getType();
                            Gson gson = new Gson();
                            // The TypeToken keeps the LinkedList<IntegrationDetail> type at
                            // runtime, so Gson builds typed records.
                            details = gson.fromJson(content, type);

                            adapter.setDetails(details);
                            listView.setAdapter(adapter);

                            myIntegrationLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                        } else {
                            myIntegrationLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            AppUtils.handleHttpError(response.code(), currentContext, content);
                        }
                        // The spinner is hidden here on every records outcome, while the summary
                        // callback hides it only on a non-success status.
                        progressBar.setVisibility(View.GONE);
                    }
                }, IntegrationDetailActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration);

        initViews();
    }

    @Override
    public void onResume() {
        // loadData runs before super.onResume(), on the first resume right after onCreate and
        // again on each return to this screen.
        loadData();
        super.onResume();
    }

}
