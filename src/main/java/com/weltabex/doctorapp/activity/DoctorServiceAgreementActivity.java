/*
 * Shows the withdrawal agreement text, fetched from the server when the screen opens. onCreate
 * sets the layout and calls initViews, which sets the title, wires the back area and starts
 * loadAgreement. The HTTP callback puts the response's "content" field into rulesText, or passes
 * errors to AppUtils.handleHttpError. It hides the progress bar whether the request succeeds or
 * fails.
 */
package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.AppUtils;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorServiceAgreementActivity extends BaseActivity {

    private TextView titleContent,
                    rulesText;
    private LinearLayout titleLeftLayout;
    private ProgressBar loadingBar;

    private void initViews() {
        rulesText = (TextView) findViewById(R.id.rules_text);
        titleContent = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        titleContent.setText(R.string.cash_rules);
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadAgreement();
    }

    /**
     * Makes a GET request with no parameters through the HttpHelper singleton; the result is
     * delivered to the anonymous callback, not returned.
     */
    private void loadAgreement() {
        HttpHelper.getInstance(this).get("https://api.example/api/v4/agreements/withdraw?", null, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                // Network failures carry no HTTP status, so they are reported to the shared error
                // handler as 500 with an empty body.
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String responseBody, Response response) {
                // Only 200 and 201 count as success; any other status, including other 2xx codes,
                // goes to the error handler along with the raw body.
                if (response.code() == 200 || response.code() == 201) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                        // A body that is not JSON or has no "content" string throws JSONException,
                        // which is only printed, so the rules text is left as it was.
                        rulesText.setText(jsonObject.getString("content"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.handleHttpError(response.code(), DoctorServiceAgreementActivity.this, responseBody);
                }
                // Placed after both branches, so the bar disappears on every successful response,
                // whether the status was OK, an error or unparseable.
                loadingBar.setVisibility(View.GONE);
            }
        }, this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cash_rules);
        initViews();
    }
}
