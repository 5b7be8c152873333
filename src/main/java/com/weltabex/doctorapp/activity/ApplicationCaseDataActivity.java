/*
 * Shows the entries for the documents of one case, whose id arrives in the intent extra "id", and
 * opens a viewer for each category. initViews shows a loading dialog, and loadCaseData sends three
 * requests: the lab_test and medical_advice document lists, which are kept in testResults and
 * doctorOrderResults, and a per-category total whose zero counts make the matching text views
 * visible. onClick opens the temperature chart, inspection report and body check screens with the
 * id, and it opens PDFViewActivity for lab tests and medical advice, passing the first document's
 * path and URL when its content type contains "pdf". Tapping the error layout repeats all three
 * requests.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.entity.DocumentsTotal;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ApplicationCaseDataActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView, temperatureChart, labTest, examination, medicalAdvice, physicalExam;
    private LinearLayout titleLeftLayout, successLayout;
    private RelativeLayout temperatureChartLayout, testResultLayout, inspectReportLayout, doctorOrderLayout, bodyCheckLayout, errorLayout;
    /**
     * Set only in onClick, from the first document of the tapped category.
     */
    private String pdfPath, pdfUrl;
    /**
     * Null until the matching request succeeds; onClick checks for null and for an empty list
     * before reading the first entry.
     */
    private List<CaseResources> testResults, doctorOrderResults;
    private Dialog loadingDialog;

    /**
     * The loading dialog is shown before any request starts, and every callback cancels it, so
     * whichever of the three replies arrives first hides it.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        successLayout = (LinearLayout) findViewById(R.id.success_lout);
        temperatureChartLayout = (RelativeLayout) findViewById(R.id.temperature_chart_lout);
        testResultLayout = (RelativeLayout) findViewById(R.id.test_result_lout);
        inspectReportLayout = (RelativeLayout) findViewById(R.id.inspect_report_lout);
        doctorOrderLayout = (RelativeLayout) findViewById(R.id.doctor_order_lout);
        bodyCheckLayout = (RelativeLayout) findViewById(R.id.body_check_lout);
        temperatureChart = (TextView) findViewById(R.id.temperature_chart);
        labTest = (TextView) findViewById(R.id.lab_test);
        examination = (TextView) findViewById(R.id.examination);
        medicalAdvice = (TextView) findViewById(R.id.medical_advice);
        physicalExam = (TextView) findViewById(R.id.physical_exam);
        loadingDialog = DialogUtils.createLoadingDialog((Context) ApplicationCaseDataActivity.this, "");
        loadingDialog.show();
        titleLeftLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        temperatureChartLayout.setOnClickListener(this);
        testResultLayout.setOnClickListener(this);
        inspectReportLayout.setOnClickListener(this);
        doctorOrderLayout.setOnClickListener(this);
        bodyCheckLayout.setOnClickListener(this);
        titleView.setText(R.string.case_data_title);
    }

    // 病例信息载入
    private void loadCaseData() {
        final Map<String, String> maps = new HashMap<>();
        maps.put("category", "lab_test");
        String token = AppUtils.getToken(this);
        maps.put("Authorization", token);
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), maps, new HttpHelper.ResponseCallback() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    // The anonymous TypeToken keeps the generic element type, so Gson builds a
                    // LinkedList of CaseResources objects instead of generic maps.
                    Type listType = new TypeToken<LinkedList<CaseResources>>() {
                    }.getType();
                    Gson gson = new Gson();
                    testResults = gson.fromJson(result, listType);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    successLayout.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), currentContext, result);
                }
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException e) {
                errorLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
        // A separate map is used for each request, so each one carries only its own category and
        // the token.
        final Map<String, String> maps2 = new HashMap<>();
        maps2.put("category", "medical_advice");
        maps2.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.remoteCaseDocumentsPath(getIntent().getStringExtra("id")), maps2, new HttpHelper.ResponseCallback() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<CaseResources>>() {
                    }.getType();
                    Gson gson = new Gson();
                    doctorOrderResults = gson.fromJson(result, listType);
                    loadingDialog.cancel();
                    errorLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    successLayout.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), currentContext, result);
                }
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
        final Map<String, String> maps3 = new HashMap<>();
        maps3.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.remoteCaseDocumentsTotalPath(getIntent().getStringExtra("id")), maps3, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    DocumentsTotal documentsTotal = gson.fromJson(result, DocumentsTotal.class);
                    // Each category whose count is 0 has its text view made visible; a nonzero
                    // count leaves the view as it is.
                    if (documentsTotal.getTemperature_chart() == 0) {
                        temperatureChart.setVisibility(View.VISIBLE);
                    }
                    if (documentsTotal.getLab_test() == 0) {
                        labTest.setVisibility(View.VISIBLE);
                    }
                    if (documentsTotal.getExamination() == 0) {
                        examination.setVisibility(View.VISIBLE);
                    }
                    if (documentsTotal.getMedical_advice() == 0) {
                        medicalAdvice.setVisibility(View.VISIBLE);
                    }
                    if (documentsTotal.getPhysical_exam() == 0) {
                        physicalExam.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, result);
                }
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.temperature_chart_lout:
                intent.putExtra("id", getIntent().getStringExtra("id"));
                intent.setClass(ApplicationCaseDataActivity.this, TemperatureChartActivity.class);
                startActivity(intent);
                break;
            case R.id.test_result_lout:
                // Only the first document is checked; when the list is null or empty, or its type
                // lacks "pdf", PDFViewActivity is started with just the title extra.
                if (testResults != null && testResults.size() > 0 && testResults.get(0).getContent_type().contains("pdf")) {
                    pdfUrl = testResults.get(0).getDocument_url();
                    pdfPath = testResults.get(0).getDocument_path();
                    intent.putExtra("pdf_path", pdfPath);
                    intent.putExtra("pdf_url", pdfUrl);
                }
                intent.putExtra("title", getResources().getString(R.string.test_result_title));
                intent.setClass(ApplicationCaseDataActivity.this, PDFViewActivity.class);
                startActivity(intent);
                break;
            case R.id.inspect_report_lout:
                intent.putExtra("id", getIntent().getStringExtra("id"));
                intent.setClass(ApplicationCaseDataActivity.this, InspectReportActivity.class);
                startActivity(intent);
                break;
            case R.id.doctor_order_lout:
                // Same check as for the test results, applied to the medical advice list.
                if (doctorOrderResults != null && doctorOrderResults.size() > 0 && doctorOrderResults.get(0).getContent_type().contains("pdf")) {
                    pdfUrl = doctorOrderResults.get(0).getDocument_url();
                    pdfPath = doctorOrderResults.get(0).getDocument_path();
                    intent.putExtra("pdf_path", pdfPath);
                    intent.putExtra("pdf_url", pdfUrl);
                }
                intent.putExtra("title", getResources().getString(R.string.doctor_order_title));
                intent.setClass(ApplicationCaseDataActivity.this, PDFViewActivity.class);
                startActivity(intent);
                break;
            case R.id.body_check_lout:
                intent.putExtra("id", getIntent().getStringExtra("id"));
                intent.setClass(ApplicationCaseDataActivity.this, BodyCheckActivity.class);
                startActivity(intent);
                break;
            // Shows the dialog again and repeats all three requests; the results of earlier
            // replies stay in their fields until new replies replace them.
            case R.id.error_lout:
                loadingDialog.show();
                loadCaseData();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_case_data);
        initViews();
        loadCaseData();
    }

}
