/*
 * Shows one remote consultation case, picked by the launching intent's "id" string extra, and lets
 * the doctor accept it, decline it or open its documents. onCreate registers a "SubmitSuccess"
 * receiver and then initView, which binds views and listeners and calls loadData. loadData sends
 * six independent authorized GET requests: case details, four document lists by category, and
 * per-category document counts. Their callbacks fill the shared fields (caseDetail, accepted, the
 * four lists) and switch between the loading, error and success layouts. onClick later reads those
 * fields to choose the next screen; accepting goes through acceptConsultation, and onDestroy
 * unregisters the receiver.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.entity.DocumentsTotal;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * Serves as its own click listener: each view registered in initView reaches onClick, which
 * dispatches on the view id.
 */
public class CaseDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Prefix for every ApiPaths result used here, so it moves all seven endpoints at once: the six
	 * GETs in loadData and the accept POST.
	 */
	private static final String BASE_URL = "https://api.example/api";

	private TextView titleText, // 标题
			patientInfoText, // 病人信息
			originNoText, // 申请单编号
			consultationGistText; // 会诊目的

	private LinearLayout backLayout, // 返回
						receiveRefuseLayout, // 接受／拒绝
						surveyOpinionsLayout; // 调查

	private RelativeLayout consultationBookLayout, // 咨询申请单
							caseResultLayout, // 病历资料汇总
							temperatureChartLayout, // 体温单
							testResultLayout, // 检验报告单
							inspectReportLayout, // 检查报告单
							doctorOrderLayout, // 医嘱单
							caseHistoryLayout, // 病历
							bodyCheckLayout, // 体格检查
							errorLayout, // 网络错误
							successLayout, // 加载成功后显示的内容
							originLayout, // 原申请单内容
							surveyBackground; // 调查

	private Button contactDoctorBtn, // 联系医生
					receiveBtn, // 接受会诊
					refuseBtn, // 无法处理／拒绝
					lookOpinionsBtn, // 查看会诊意见
					surveyBtn; // 查看会诊调查反馈

	// 对应资料为空时显示的提示
	private TextView applicantFormEmptyText, caseHistorySummaryEmptyText, temperatureChartEmptyText, labTestEmptyText, examinationEmptyText, medicalAdviceEmptyText, caseHistoryEmptyText, physicalExamEmptyText;
	/**
	 * Visible while loading; hidden by showError or by the document-count callback, and shown
	 * again when the error layout is tapped to retry.
	 */
	private ProgressBar loadingBar;
	/**
	 * Created once in initView with an empty message; shown by onClick just before the accept
	 * request and cancelled in both accept callbacks.
	 */
	private Dialog loadingDialog;
	private String pdfUrl, pdfPath;
	/**
	 * Each list is set only by its own category request in loadData and stays null until that
	 * response parses, so onClick checks null and size before reading element 0.
	 */
	private List<CaseResources> applicantForms, caseHistorySummaries, labTests, medicalAdvices;
	/**
	 * accepted starts from the server's accept flag and becomes true after a successful accept
	 * POST; it picks the button labels and where the receive and refuse buttons lead.
	 */
	private boolean accepted = false,
					notSingleAssigned = false;
	/**
	 * Taken from the case's applicant and passed as the title when the group chat is opened.
	 */
	private String applicantName;
	/**
	 * Null until the case request succeeds; the chat, survey and broadcast paths read it.
	 */
	private CaseDetail caseDetail;
	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private SubmitSuccessReceiver submitSuccessReceiver;

	/**
	 * Must run after setContentView, since every lookup searches activity_case_detail; it starts
	 * loading only at its end, so every view the callbacks touch is already bound.
	 */
	private void initView() {
		titleText = (TextView) findViewById(R.id.title_content);
		contactDoctorBtn = (Button) findViewById(R.id.title_right_btn);
		patientInfoText = (TextView) findViewById(R.id.patient_info);
		originNoText = (TextView) findViewById(R.id.origin_no);
		consultationGistText = (TextView) findViewById(R.id.consultation_gist);
		backLayout = (LinearLayout) findViewById(R.id.title_left_lout);
		receiveRefuseLayout = (LinearLayout) findViewById(R.id.receive_refuse_lout);
		successLayout = (RelativeLayout) findViewById(R.id.success_lout);
		caseResultLayout = (RelativeLayout) findViewById(R.id.case_result_lout);
		consultationBookLayout = (RelativeLayout) findViewById(R.id.consultation_book_lout);
		temperatureChartLayout = (RelativeLayout) findViewById(R.id.temperature_chart_lout);
		testResultLayout = (RelativeLayout) findViewById(R.id.test_result_lout);
		inspectReportLayout = (RelativeLayout) findViewById(R.id.inspect_report_lout);
		doctorOrderLayout = (RelativeLayout) findViewById(R.id.doctor_order_lout);
		caseHistoryLayout = (RelativeLayout) findViewById(R.id.case_history_lout);
		bodyCheckLayout = (RelativeLayout) findViewById(R.id.body_check_lout);
		errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
		originLayout = (RelativeLayout) findViewById(R.id.origin_lout);
		receiveBtn = (Button) findViewById(R.id.receive_consultation_btn);
		refuseBtn = (Button) findViewById(R.id.refuse_btn);
		applicantFormEmptyText = (TextView) findViewById(R.id.applicant_form);
		caseHistorySummaryEmptyText = (TextView) findViewById(R.id.case_history_summary);
		temperatureChartEmptyText = (TextView) findViewById(R.id.temperature_chart);
		labTestEmptyText = (TextView) findViewById(R.id.lab_test);
		examinationEmptyText = (TextView) findViewById(R.id.examination);
		medicalAdviceEmptyText = (TextView) findViewById(R.id.medical_advice);
		caseHistoryEmptyText = (TextView) findViewById(R.id.case_history);
		physicalExamEmptyText = (TextView) findViewById(R.id.physical_exam);
		lookOpinionsBtn = (Button) findViewById(R.id.look_consultation_opinions_btn);
		surveyBtn = (Button) findViewById(R.id.consultation_survey_btn);
		surveyOpinionsLayout = (LinearLayout) findViewById(R.id.survey_opinions_lout);
		surveyBackground = (RelativeLayout) findViewById(R.id.consultation_survey_background);
		loadingBar = (ProgressBar) findViewById(R.id.loading);

		// Every listener targets this activity, so each id here needs a matching case in onClick
		// or the tap falls to the default branch and does nothing.
		backLayout.setOnClickListener(this);
		contactDoctorBtn.setOnClickListener(this);
		caseResultLayout.setOnClickListener(this);
		consultationBookLayout.setOnClickListener(this);
		temperatureChartLayout.setOnClickListener(this);
		testResultLayout.setOnClickListener(this);
		inspectReportLayout.setOnClickListener(this);
		doctorOrderLayout.setOnClickListener(this);
		caseHistoryLayout.setOnClickListener(this);
		bodyCheckLayout.setOnClickListener(this);
		receiveBtn.setOnClickListener(this);
		refuseBtn.setOnClickListener(this);
		errorLayout.setOnClickListener(this);
		surveyBtn.setOnClickListener(this);
		lookOpinionsBtn.setOnClickListener(this);

		titleText.setText(R.string.case_detail_title);
		contactDoctorBtn.setText("联系医生");
		contactDoctorBtn.setTextSize(15);
		// Built here rather than per click so acceptConsultation can cancel the same dialog that
		// onClick showed.
		loadingDialog = DialogUtils.createLoadingDialog(this, "");

		// Called last so no response callback can reach a view field that is still null.
		loadData();
	}

	/**
	 * 获取网络数据。
	 */
	private void loadData() {
		// 获取申请单信息
		Map<String, String> caseHeaders = new HashMap<>();
		// The six requests below are independent and each rebuilds its own header map with a fresh
		// token and reads the id extra again; whichever callback runs last decides whether the
		// error or success layout stays on screen.
		caseHeaders.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		// Case details request; on success it fills the header texts, the contact button and the
		// bottom buttons.
		HttpHelper.getInstance(CaseDetailActivity.this).get(BASE_URL + ApiPaths.remoteCasePath(getIntent().getStringExtra("id")), caseHeaders, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				// A transport failure has no HTTP status, so 500 and an empty body are passed to
				// the shared error handler.
				showError();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				// Only 200 and 201 count as success; other codes show the error layout without
				// calling handleHttpError, unlike the document requests.
				if (response.code() == 200 || response.code() == 201) {
					Gson gson = new Gson();
					caseDetail = gson.fromJson(body, CaseDetail.class);
					if (caseDetail != null) {
						// Name, gender and age are joined with fixed runs of five and four spaces,
						// for example "A     F    40".
						patientInfoText.setText(caseDetail.getPatient_name() + "     " + caseDetail.getPatient_gender() + "    " + caseDetail.getPatient_age());
						applicantName = caseDetail.getApplicant().getName();
						originNoText.setText(caseDetail.getId());
						// The contact button shows only when the case's can_touch flag is true;
						// onClick still checks the group id before opening a chat.
						if (caseDetail.isCan_touch()) {
							contactDoctorBtn.setVisibility(View.VISIBLE);
						} else {
							contactDoctorBtn.setVisibility(View.GONE);
						}
						// The gist text comes from the first purpose's category; with an empty
						// purpose list, both the gist text and notSingleAssigned keep their
						// earlier values.
						if (caseDetail.getPurposes_info().size() > 0) {
							consultationGistText.setText(TextUtil.getCategoryName(caseDetail.getPurposes_info().get(0).getCategory()));
							// notSingleAssigned is false only for exactly one purpose whose first
							// diagnosis has status "assigned"; two purposes, or one with another
							// status, give true.
							if (caseDetail.getPurposes_info().size() == 1 && caseDetail.getPurposes_info().get(0).getDiagnosis_info().get(0).getStatus().equals("assigned")) {
								notSingleAssigned = false;
							} else {
								notSingleAssigned = true;
							}
						}
						// Status "assigned" keeps the receive/refuse row and labels it by
						// accepted; any other status hides that row and shows the survey and
						// opinions row instead.
						accepted = caseDetail.is_accept();
						if (caseDetail.getStatus().equals("assigned")) {
							if (accepted) {
								receiveBtn.setText("填写会诊意见");
								refuseBtn.setText(R.string.cannot_do_title);
							} else {
								receiveBtn.setText("接受会诊");
								refuseBtn.setText(R.string.refuse_title);
							}
						} else {
							receiveRefuseLayout.setVisibility(View.GONE);
							surveyOpinionsLayout.setVisibility(View.VISIBLE);
							// With a survey the button gets primary-colored styling; without one
							// it is greyed and relabelled, but taps still reach onClick, which
							// then shows a toast.
							if (caseDetail.getRemote_case_survey() != null) { // 会诊调查反馈
								surveyBackground.setBackgroundResource(R.drawable.refuse_btn_background);
								surveyBtn.setTextColor(ContextCompat.getColor(CaseDetailActivity.this, R.color.colorPrimary));
							} else {
								surveyBackground.setBackgroundResource(R.drawable.look_survey_btn_background);
								surveyBtn.setText("暂无会诊反馈");
								surveyBtn.setTextColor(ContextCompat.getColor(CaseDetailActivity.this, R.color.un_click_text));
							}
						}
					}
				} else {
					showError();
				}
			}
		}, CaseDetailActivity.this);

		// 请求会诊申请单的数据
		Map<String, String> applicantFormHeaders = new HashMap<>();
		// The category travels as a request header, not in the path: all four document requests
		// hit the same documents path and differ only by this value.
		applicantFormHeaders.put("category", "applicant_form");
		applicantFormHeaders.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		HttpHelper.getInstance(CaseDetailActivity.this).get(BASE_URL + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), applicantFormHeaders, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				showError();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				if (response.code() == 200 || response.code() == 201) {
					// The TypeToken subclass keeps the generic element type, so Gson builds a
					// LinkedList of CaseResources instead of a list of untyped maps.
					Type listType = new TypeToken<LinkedList<CaseResources>>() {}.getType();
					Gson gson = new Gson();
					// Only stored here; it is read when the consultation book row is tapped.
					applicantForms = gson.fromJson(body, listType);
				} else {
					showError();
					AppUtils.handleHttpError(response.code(), currentContext, body);
				}
			}
		}, CaseDetailActivity.this);

		// 请求病历汇总的数据
		Map<String, String> summaryHeaders = new HashMap<>();
		// Same documents path with the summary category; the result drives the summary row in
		// onClick.
		summaryHeaders.put("category", "case_history_summary");
		summaryHeaders.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		HttpHelper.getInstance(CaseDetailActivity.this).get(BASE_URL + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), summaryHeaders, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				showError();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				if (response.code() == 200 || response.code() == 201) {
					Type listType = new TypeToken<LinkedList<CaseResources>>() {}.getType();
					Gson gson = new Gson();
					caseHistorySummaries = gson.fromJson(body, listType);
				} else {
					showError();
					AppUtils.handleHttpError(response.code(), currentContext, body);
				}
			}
		}, CaseDetailActivity.this);

		// 请求检验报告单的数据
		Map<String, String> labTestHeaders = new HashMap<>();
		// Lab test documents; onClick uses only the first entry and only if it is a PDF.
		labTestHeaders.put("category", "lab_test");
		labTestHeaders.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		HttpHelper.getInstance(CaseDetailActivity.this).get(BASE_URL + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), labTestHeaders, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				showError();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				if (response.code() == 200 || response.code() == 201) {
					Type listType = new TypeToken<LinkedList<CaseResources>>() {}.getType();
					Gson gson = new Gson();
					labTests = gson.fromJson(body, listType);
				} else {
					showError();
					AppUtils.handleHttpError(response.code(), currentContext, body);
				}
			}
		}, CaseDetailActivity.this);

		// 请求医嘱单的数据
		Map<String, String> medicalAdviceHeaders = new HashMap<>();
		// Medical advice documents, handled in onClick the same way as lab tests.
		medicalAdviceHeaders.put("category", "medical_advice");
		medicalAdviceHeaders.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		HttpHelper.getInstance(CaseDetailActivity.this).get(BASE_URL + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), medicalAdviceHeaders, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				showError();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				if (response.code() == 200 || response.code() == 201) {
					Type listType = new TypeToken<LinkedList<CaseResources>>() {}.getType();
					Gson gson = new Gson();
					medicalAdvices = gson.fromJson(body, listType);
				} else {
					showError();
					AppUtils.handleHttpError(response.code(), currentContext, body);
				}
			}
		}, CaseDetailActivity.this);

		// 请求各类资料的数量
		Map<String, String> totalHeaders = new HashMap<>();
		totalHeaders.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		// Per-category counts; this is the only callback that hides the loading bar and reveals
		// the success layout.
		HttpHelper.getInstance(CaseDetailActivity.this).get(BASE_URL + ApiPaths.remoteCaseDocumentsTotalPath(getIntent().getStringExtra("id")), totalHeaders, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				showError();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				if (response.code() == 200 || response.code() == 201) {
					DocumentsTotal total = new Gson().fromJson(body, DocumentsTotal.class);
					// A zero count shows that category's empty text, which onClick checks to
					// ignore taps on empty rows; only the applicant form row is also hidden, and
					// no count here sets the summary's empty text.
					if (total.getApplicant_form() == 0) {
						applicantFormEmptyText.setVisibility(View.VISIBLE);
						consultationBookLayout.setVisibility(View.GONE);
					}
					if (total.getTemperature_chart() == 0) {
						temperatureChartEmptyText.setVisibility(View.VISIBLE);
					}
					if (total.getLab_test() == 0) {
						labTestEmptyText.setVisibility(View.VISIBLE);
					}
					if (total.getExamination() == 0) {
						examinationEmptyText.setVisibility(View.VISIBLE);
					}
					if (total.getMedical_advice() == 0) {
						medicalAdviceEmptyText.setVisibility(View.VISIBLE);
					}
					if (total.getCase_history() == 0) {
						caseHistoryEmptyText.setVisibility(View.VISIBLE);
					}
					if (total.getPhysical_exam() == 0) {
						physicalExamEmptyText.setVisibility(View.VISIBLE);
					}
					// Runs even if other requests are still pending, so a document list can still
					// be null when its row is tapped.
					loadingBar.setVisibility(View.GONE);
					errorLayout.setVisibility(View.GONE);
					successLayout.setVisibility(View.VISIBLE);
				} else {
					showError();
					AppUtils.handleHttpError(response.code(), currentContext, body);
				}
			}
		}, CaseDetailActivity.this);
	}

	/**
	 * 网络错误显示
	 */
	private void showError() {
		// Reached from any of the six load callbacks; a later successful count response switches
		// back to the success layout.
		loadingBar.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		successLayout.setVisibility(View.GONE);
	}

	/**
	 * 接受会诊，需调用网络接口
	 */
	private void acceptConsultation() {
		// onClick shows loadingDialog before calling this, and each callback path cancels it.
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", AppUtils.getToken(CaseDetailActivity.this));
		HttpHelper.getInstance(CaseDetailActivity.this).post(BASE_URL + ApiPaths.remoteCaseAcceptPath(getIntent().getStringExtra("id")), headers, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				loadingDialog.cancel();
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String body, Response response) {
				if (response.code() == 200 || response.code() == 201) {
					// On success it opens opinion input for the same case id, then updates the
					// local state so the next tap on the receive button opens input directly
					// instead of posting again.
					Intent intent = new Intent();
					intent.putExtra("id", getIntent().getStringExtra("id"));
					intent.setClass(CaseDetailActivity.this, InputConsultationOpinionsActivity.class);
					startActivity(intent);
					accepted = true;
					receiveBtn.setText("填写会诊意见");
					refuseBtn.setText("无法处理");
				} else {
					AppUtils.handleHttpError(response.code(), currentContext, body);
				}
				// Runs for both the success and the error status, so the dialog never stays open
				// after a response.
				loadingDialog.cancel();
			}
		}, CaseDetailActivity.this);
	}

	@Override
	public void onClick(View v) {
		// One intent per tap, filled in by whichever branch runs; branches that start no activity
		// leave it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_left_lout: // 返回
			finish();
			break;
		case R.id.title_right_btn: // 联系医生
			// The chat opens only when the chat instance, the loaded case and its group id all
			// exist; otherwise the tap does nothing.
			if (RongIM.getInstance() != null && caseDetail != null && caseDetail.getIm_group_id() != null) {
				RongIM.getInstance().startGroupChat(CaseDetailActivity.this, caseDetail.getIm_group_id(), applicantName);
				Commbean.is_Refresh = true;
			}
			break;
		case R.id.receive_consultation_btn: // 接受会诊
			// Once accepted, the button goes straight to opinion input; before that, it shows the
			// dialog and posts the accept request.
			if (accepted) {
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.setClass(CaseDetailActivity.this, InputConsultationOpinionsActivity.class);
				startActivity(intent);
			} else {
				loadingDialog.show();
				acceptConsultation();
			}
			break;
		case R.id.refuse_btn: // 无法处理／拒绝
			// The type extra tells CannotDoActivity which action to take, CANNOT_DO after
			// acceptance or REFUSE before it; both carry the case id.
			if (accepted) {
				intent.putExtra("type", "CANNOT_DO");
			} else {
				intent.putExtra("type", "REFUSE");
			}
			intent.putExtra("id", getIntent().getStringExtra("id"));
			intent.setClass(CaseDetailActivity.this, CannotDoActivity.class);
			startActivity(intent);
			break;
		case R.id.consultation_book_lout: // 申请单
			// A visible empty text means the count was zero, so the tap is ignored; the list may
			// still be null if its request has not answered yet.
			if (applicantFormEmptyText.getVisibility() != View.VISIBLE) {
				if (applicantForms != null && applicantForms.size() > 0) {
					// Only the first document is used. An image content type opens the image pager
					// with one-element URL and path arrays. Anything else opens the PDF viewer,
					// with its URL and path when it is a PDF.
					if (applicantForms.get(0).getContent_type().contains("image")) { // 如果是图片
						// One-element arrays match what ImagePagerActivity reads, with "single"
						// marking the single-image mode.
						String[] images = new String[1];
						images[0] = applicantForms.get(0).getDocument_url();
						String[] paths = new String[1];
						paths[0] = applicantForms.get(0).getDocument_path();
						intent.putExtra("PATHS", paths);
						intent.putExtra("IMAGES", images);
						intent.putExtra("mark", "single");
						intent.putExtra("image_count", images.length);
						intent.setClass(CaseDetailActivity.this, ImagePagerActivity.class);
						startActivity(intent);
					} else {
						// Non-image, non-PDF content opens the PDF viewer with only a title, the
						// same as when no list has loaded.
						if (applicantForms.get(0).getContent_type().contains("pdf")) {
							intent.putExtra("pdf_path", applicantForms.get(0).getDocument_path());
							intent.putExtra("pdf_url", applicantForms.get(0).getDocument_url());
						}
						intent.putExtra("title", getResources().getString(R.string.consultation_book_title));
						intent.setClass(CaseDetailActivity.this, PDFViewActivity.class);
						startActivity(intent);
					}
				} else {
					intent.putExtra("title", getResources().getString(R.string.consultation_book_title));
					intent.setClass(CaseDetailActivity.this, PDFViewActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.case_result_lout: // 病历汇总
			if (caseHistorySummaryEmptyText.getVisibility() != View.VISIBLE) {
				// With a loaded list the PDF viewer opens, with PDF extras only if the first
				// item's type contains "pdf"; with a null or empty list CaseHistorySummaryActivity
				// opens with the case id instead.
				if (caseHistorySummaries != null && caseHistorySummaries.size() > 0) {
					if (caseHistorySummaries.get(0).getContent_type().contains("pdf")) {
						pdfUrl = caseHistorySummaries.get(0).getDocument_url();
						pdfPath = caseHistorySummaries.get(0).getDocument_path();
						intent.putExtra("pdf_path", pdfPath);
						intent.putExtra("pdf_url", pdfUrl);
					}
					intent.putExtra("title", getResources().getString(R.string.case_result_title));
					intent.setClass(CaseDetailActivity.this, PDFViewActivity.class);
				} else {
					intent.putExtra("id", getIntent().getStringExtra("id"));
					intent.setClass(CaseDetailActivity.this, CaseHistorySummaryActivity.class);
				}
				startActivity(intent);
			}
			break;
		case R.id.temperature_chart_lout: // 体温单
			if (temperatureChartEmptyText.getVisibility() != View.VISIBLE) {
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.setClass(CaseDetailActivity.this, TemperatureChartActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.test_result_lout: // 检验报告单
			if (labTestEmptyText.getVisibility() != View.VISIBLE) {
				// The PDF viewer always opens here; pdf_path and pdf_url are added only when the
				// first document is a PDF, otherwise it gets just a title.
				if (labTests != null && labTests.size() > 0 && labTests.get(0).getContent_type().contains("pdf")) {
					pdfUrl = labTests.get(0).getDocument_url();
					pdfPath = labTests.get(0).getDocument_path();
					intent.putExtra("pdf_path", pdfPath);
					intent.putExtra("pdf_url", pdfUrl);
				}
				intent.putExtra("title", getResources().getString(R.string.test_result_title));
				intent.setClass(CaseDetailActivity.this, PDFViewActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.doctor_order_lout: // 医嘱单
			if (medicalAdviceEmptyText.getVisibility() != View.VISIBLE) {
				// Same rule as lab tests: PDF extras only when the first medical advice document
				// is a PDF.
				if (medicalAdvices != null && medicalAdvices.size() > 0 && medicalAdvices.get(0).getContent_type().contains("pdf")) {
					pdfUrl = medicalAdvices.get(0).getDocument_url();
					pdfPath = medicalAdvices.get(0).getDocument_path();
					intent.putExtra("pdf_path", pdfPath);
					intent.putExtra("pdf_url", pdfUrl);
				}
				intent.putExtra("title", getResources().getString(R.string.doctor_order_title));
				intent.setClass(CaseDetailActivity.this, PDFViewActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.case_history_lout: // 病历
			// Case history, examination and physical exam rows pass only the case id; the opened
			// screen fetches its own data.
			if (caseHistoryEmptyText.getVisibility() != View.VISIBLE) {
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.setClass(CaseDetailActivity.this, CaseHistoryActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.inspect_report_lout: // 检查报告单
			if (examinationEmptyText.getVisibility() != View.VISIBLE) {
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.setClass(CaseDetailActivity.this, InspectReportActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.body_check_lout: // 体格检查
			if (physicalExamEmptyText.getVisibility() != View.VISIBLE) {
				intent.putExtra("id", getIntent().getStringExtra("id"));
				intent.setClass(CaseDetailActivity.this, BodyCheckActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.error_lout: // 网络错误
			// Retry hides the error, shows the loading bar and resends all six requests; empty
			// texts shown by an earlier count response stay visible.
			errorLayout.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			loadData();
			break;
		case R.id.consultation_survey_btn: // 查看会诊调查反馈
			// Passes the loaded survey object with is_me set to false; this branch reads
			// caseDetail directly.
			if (caseDetail.getRemote_case_survey() != null) {
				intent.putExtra("is_me", false);
				intent.putExtra("Survey", caseDetail.getRemote_case_survey());
				intent.setClass(CaseDetailActivity.this, ShowConsultationSurveyActivity.class);
				startActivity(intent);
			} else {
				ToastUtils.showToast(CaseDetailActivity.this, "对方医生还未填写反馈");
			}
			break;
		case R.id.look_consultation_opinions_btn: // 查看会诊意见
			// Opens the opinions screen with only the case id.
			intent.putExtra("id", getIntent().getStringExtra("id"));
			intent.setClass(CaseDetailActivity.this, ConsultationOpinionsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout must be set before initView looks up views; the receiver is registered before
		// loading starts so a broadcast arriving during the load is still handled.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_case_detail);
		// Registers this activity with App under a fixed name string.
		App.putActivity(CaseDetailActivity.this, "CaseDetailActivity");
		submitSuccessReceiver = new SubmitSuccessReceiver();
		registerReceiver(submitSuccessReceiver, new IntentFilter("SubmitSuccess")); // 注册广播
		initView();
	}

	/**
	 * 接收提交成功的广播，更新底部按钮
	 */
	private class SubmitSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On "SubmitSuccess" the bottom row switches to the same survey and opinions row as a
			// non-assigned case in loadData, styled by whether caseDetail holds a survey.
			if (intent.getAction().equals("SubmitSuccess")) {
				receiveRefuseLayout.setVisibility(View.GONE);
				surveyOpinionsLayout.setVisibility(View.VISIBLE);
				if (caseDetail.getRemote_case_survey() != null) {
					surveyBackground.setBackgroundResource(R.drawable.refuse_btn_background);
					surveyBtn.setTextColor(ContextCompat.getColor(CaseDetailActivity.this, R.color.colorPrimary));
				} else {
					surveyBackground.setBackgroundResource(R.drawable.look_survey_btn_background);
					surveyBtn.setText("暂无会诊反馈");
					surveyBtn.setTextColor(ContextCompat.getColor(CaseDetailActivity.this, R.color.un_click_text));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where onCreate ended before the receiver was created,
		// since unregistering an unregistered receiver throws.
		if (submitSuccessReceiver != null) {
			unregisterReceiver(submitSuccessReceiver);
		}
		super.onDestroy();
	}
}
