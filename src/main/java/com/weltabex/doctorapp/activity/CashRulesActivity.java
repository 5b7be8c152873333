/*
 * Fetches a rules text from a web API and shows it in a screen with a back button in its title
 * bar. onCreate sets the layout and calls init, which binds the views, shows a loading dialog,
 * sets the title and then starts the GET request. The request sends the token from AppUtils as the
 * Authorization header. On success the JSON field "content" fills rules_text; on either outcome
 * the loading dialog is cancelled.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.AppUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CashRulesActivity extends BaseActivity {
    private TextView rules_text;
    private TextView title_content;
    private LinearLayout title_left_lout;
    private Dialog dialog;
    private AsyncHttpClient asyncHttpClient = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_rules);
        init();
    }

    private void init() {
        rules_text = (TextView)findViewById(R.id.rules_text);
        title_content = (TextView)findViewById(R.id.title_content);
        title_left_lout = (LinearLayout)findViewById(R.id.title_left_lout);

        // The dialog is shown before the request starts and is cancelled in both callbacks, so it
        // stays up until the server answers or the request fails.
        dialog = DialogUtils.createLoadingDialog(this, "");
        asyncHttpClient = new AsyncHttpClient();
        dialog.show();
        title_content.setText(R.string.cash_rules);

        title_left_lout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        asyncHttpGet();
    }

    //从网络获取数据
    private void asyncHttpGet() {
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(this));
        asyncHttpClient.get("https://api.clinic-service.example/api/v4/balances/withdraw_introduce", null,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // If the body is not JSON or has no "content" string, the JSONException is
                    // caught and the text view keeps its layout text.
                    JSONObject job=new JSONObject(new String(responseBody));
                    rules_text.setText(job.getString("content"));
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // This sits after the try/catch so a parse error still closes the dialog.
                dialog.cancel();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,	Throwable error) {
                dialog.cancel();
                // The body can be null on failure, so it is turned into a String only when
                // present; the status code and body go to AppUtils.handleHttpError.
                AppUtils.handleHttpError(statusCode, CashRulesActivity.this, responseBody == null ? null : new String(responseBody));
            }

        });
    }

}
