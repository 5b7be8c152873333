/*
 * Thank-you screen shown after a survey. It loads the current case and the list of cases still
 * awaiting a survey. Both requests start together from loadData and share the loading dialog shown
 * in initViews. The case detail decides whether the supplementary-question button is enabled, and
 * it supplies the category and survey for the two buttons. The screen closes after either button
 * or the title button is used.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.RemoteCaseAdapter;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.entity.RemoteCaseList;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ThankSurveyActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleView, thankTextFour;
	private Button titleRightButton, supplementaryButton, lookSurveyButton;
	private LinearLayout titleLeftLayout;
	private RemoteCaseAdapter surveyAdapter;
	private List<RemoteCase> remoteCases=new ArrayList<RemoteCase>();
	private ListView otherSurveyList;
	private Dialog loadingDialog;
	/**
	 * Stays null until the first request succeeds. onClick checks for null before using it.
	 */
	private CaseDetail caseDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thank_survey);
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_content);
		titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
		titleRightButton = (Button) findViewById(R.id.title_right_btn);
		otherSurveyList = (ListView) findViewById(R.id.other_survey_list);
		thankTextFour = (TextView) findViewById(R.id.thank_text_four);
		supplementaryButton = (Button) findViewById(R.id.supplementary_question_btn);
		lookSurveyButton = (Button) findViewById(R.id.look_survey_btn);

		// Back navigation is hidden; the title button, labelled as complete, is the exit.
		titleLeftLayout.setVisibility(View.GONE);
		titleView.setText(R.string.thank_survey_title);
		titleRightButton.setText(R.string.complete_text);
		surveyAdapter = new RemoteCaseAdapter(ThankSurveyActivity.this);

		titleRightButton.setOnClickListener(this);
		supplementaryButton.setOnClickListener(this);
		lookSurveyButton.setOnClickListener(this);

		loadingDialog = DialogUtils.createLoadingDialog((Context) this, "");
		// Shown before both requests start. The second request's callbacks always cancel it, and
		// the first cancels it only on error or failure.
		loadingDialog.show();

		loadData();
	}

	private void loadData() {
		Map<String, String> params = new HashMap<>();
		params.put("Authorization", AppUtils.getToken(this));
		// Fetches the case named by the "id" extra, to read its status, category and survey.
		HttpHelper.getInstance(this).get("https://api.consult-platform.example/api" + ApiPaths.remoteCasePath(getIntent().getStringExtra("id")), params,
				new HttpHelper.ResponseCallback() {
					@Override
					public void onSuccess(String response, Response httpResponse) {
						if(httpResponse.code()==200||httpResponse.code()==201){
							Gson gson = new Gson();
							caseDetail = gson.fromJson(response, CaseDetail.class);
							// A completed case greys out the supplementary button and makes it not
							// clickable.
							if(caseDetail.getStatus().equals("completed")){
								supplementaryButton.setClickable(false);
								supplementaryButton.setBackgroundResource(R.drawable.thank_unclick_btn_bg);
								supplementaryButton.setTextColor(ContextCompat.getColor(ThankSurveyActivity.this, R.color.apply_text));
							}
						}else{
							loadingDialog.cancel();
							AppUtils.handleHttpError(httpResponse.code(), BaseActivity.currentContext, response);
						}
					}

					@Override
					public void onFailure(IOException e) {
						loadingDialog.cancel();
						AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
					}
			
		}, this);
		// Runs at the same time as the case request, with the same authorization parameters. Their
		// callbacks can arrive in either order.
		HttpHelper.getInstance(this).get("https://api.consult-platform.example/api/v4/remote_cases/unsurveyeds?", params,
				new HttpHelper.ResponseCallback() {
					@Override
					public void onSuccess(String response, Response httpResponse) {
						if(httpResponse.code()==200||httpResponse.code()==201){
							Gson gson = new Gson();
							RemoteCaseList remoteCaseList = gson.fromJson(response, RemoteCaseList.class);
							remoteCases = remoteCaseList.getRemote_cases();
							// The heading above the list is shown only when other unsurveyed cases
							// exist.
							if(remoteCases.size()>0){
								surveyAdapter.setCases(remoteCases);
								otherSurveyList.setAdapter(surveyAdapter);
								thankTextFour.setVisibility(View.VISIBLE);
							}else{
								thankTextFour.setVisibility(View.GONE);
							}
						}else{
							AppUtils.handleHttpError(httpResponse.code(), BaseActivity.currentContext, response);
						}
						loadingDialog.cancel();
					}

					@Override
					public void onFailure(IOException e) {
						loadingDialog.cancel();
						AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
					}
			
		}, this);
	}

	@Override
	public void onClick(View v) {
		// One intent is built for every tap; only the two navigation branches fill it in.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_right_btn:
			finish();
			break;
		case R.id.supplementary_question_btn:
			// Before the case has loaded, the tap is ignored and the screen stays open.
			if(caseDetail==null){
				break;
			}
			intent.putExtra("id", getIntent().getStringExtra("id"));
			// Passes the case category, so the supplementary screen picks the matching form.
			intent.putExtra("Category", caseDetail.getCategory());
			intent.setClass(this, SupplementaryQuestionsActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.look_survey_btn:
			if(caseDetail!=null&&caseDetail.getRemote_case_survey()!=null){
				intent.putExtra("is_me", true);
				intent.putExtra("Survey", caseDetail.getRemote_case_survey());
				intent.setClass(this, ShowConsultationSurveyActivity.class);
				startActivity(intent);
			}
			// This screen closes even when there is no survey to open.
			finish();
			break;
		default:
			break;
		}
	}
}
