/*
 * Shows the registration service agreement. It fetches the agreement once on creation and puts the
 * "content" field of the JSON reply into a text view. The back control only finishes the screen.
 */
package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServiceProtocolActivity extends BaseActivity {

	private TextView titleView;
	private LinearLayout titleLeftLayout;
	private TextView rulesText;
	private ProgressBar loadingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_service_protocol);
		initViews();
	}

	private void initViews() {
		rulesText = (TextView) findViewById(R.id.rules_text);
		titleView = (TextView) findViewById(R.id.title_content);
		titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
		loadingBar = (ProgressBar) findViewById(R.id.loading);

		titleView.setText(R.string.user_service_protocol);

		titleLeftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadAgreement();
	}

	private void loadAgreement() {
		// The request sends no parameters, so it carries no authorization token.
		HttpHelper.getInstance(this).get("https://api.consult-platform.example/api/v4/agreements/register?", null,
				new HttpHelper.ResponseCallback() {
					@Override
					public void onSuccess(String response, Response httpResponse) {
						if (httpResponse.code() == 200 || httpResponse.code() == 201) {
							JSONObject responseJson;
							try {
								responseJson = new JSONObject(response);
								// Parses the body as a JSON object and shows only its "content"
								// string. A parse failure is printed and the text stays empty.
								rulesText.setText(responseJson.getString("content"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Error statuses are reported against this activity, while network
							// failures use the shared current context.
							AppUtils.handleHttpError(httpResponse.code(), UserServiceProtocolActivity.this, response);
						}
						// The spinner is hidden on every status, including after a parse failure.
						loadingBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(IOException e) {
						loadingBar.setVisibility(View.GONE);
						AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
					}

				}, this);
	}
}
