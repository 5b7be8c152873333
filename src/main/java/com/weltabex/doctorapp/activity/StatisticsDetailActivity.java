/*
 * Fetches one remote consultation case, identified by the "id" Intent extra, and renders it. The
 * screen shows the patient, the category, the primary diagnosis, the purpose and the first
 * purpose's consultant and diagnosis, with any further purposes listed through PurposesAdapter.
 * onCreate inflates the layout, and initViews binds the views, routes clicks to onClick and starts
 * loadDetail. loadDetail sends a GET through HttpHelper; on 200 or 201 it parses the body into
 * caseDetail with Gson and calls showDetail, and on any other outcome it shows the error layout.
 * showDetail branches on the case status, and onClick reads the shared caseDetail to open the
 * consultant's introduction or retries the load from the error layout.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.PurposesAdapter;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class StatisticsDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView patientInfo;
    private TextView originNoTitle;
    private TextView originNo;
    private TextView consultationGist;
    private TextView primaryDiagnosis;
    private TextView purposeText;
    private TextView diagnosisTime;
    private TextView currentDoctorInfo;
    private TextView resultCurrentDoctorInfo;
    private TextView diagnosis;
    private TextView impressionDiagnosis;
    private TextView currentIsPended;
    private TextView consultationInfoTitle;
    private TextView patientTitle;
    private TextView primaryDiagnosisTitle;
    private TextView consultationGistTitle;
    private TextView purposeTitle;
    private TextView currentDoctorTitle;
    private TextView impressionDiagnosisTitle;
    private TextView diagnosisTitle;
    private TextView informalDiagnosisTitle;
    private TextView informalDiagnosis;

    private RelativeLayout errorLayout;
    private LinearLayout titleLeftLayout;
    private LinearLayout contentLayout;
    private LinearLayout diagnosisInfoLayout;
    private LinearLayout currentDiagnosisLayout;
    private LinearLayout diagnosisHintLayout;
    private LinearLayout cancelLayout;
    private LinearLayout outsideHospitalLayout;
    private LinearLayout currentDoctorLayout;
    private LinearLayout primaryDiagnosisLayout;
    private LinearLayout consultationGistLayout;
    private LinearLayout purposeLayout;
    private LinearLayout diseaseDescLayout;


    private ListView diagnosisList;
    private PurposesAdapter purposeAdapter;
    private ImageView currentDoctorIcon;

    /**
     * Null until the first successful response and replaced on every later successful load;
     * showDetail checks it for null, but onClick's doctor cases do not.
     */
    private CaseDetail caseDetail;

    /**
     * Hidden on every response path in loadDetail and shown again only when the user retries from
     * the error layout.
     */
    private ProgressBar loadingBar;

    private TextView category;
    private TextView diseaseDescView;
    private TextView diseaseDescTitle;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        patientInfo = (TextView) findViewById(R.id.patient_personal_info);
        originNoTitle = (TextView) findViewById(R.id.origin_no_title);
        originNo = (TextView) findViewById(R.id.origin_no);
        consultationGist = (TextView) findViewById(R.id.consultation_gist);
        primaryDiagnosis = (TextView) findViewById(R.id.primary_diagnosis);
        purposeText = (TextView) findViewById(R.id.purpose_text);
        diagnosisTime = (TextView) findViewById(R.id.diagnosis_time);
        currentDoctorInfo = (TextView) findViewById(R.id.current_doctor_info);
        resultCurrentDoctorInfo = (TextView) findViewById(R.id.result_current_doctor_info);
        diagnosis = (TextView) findViewById(R.id.diagnosis);
        impressionDiagnosis = (TextView) findViewById(R.id.impression_diagnosis);
        currentIsPended = (TextView) findViewById(R.id.current_is_pended);
        consultationInfoTitle = (TextView) findViewById(R.id.consultation_info_title);
        patientTitle = (TextView) findViewById(R.id.patient_title);
        primaryDiagnosisTitle = (TextView) findViewById(R.id.primary_diagnosis_title);
        consultationGistTitle = (TextView) findViewById(R.id.consultation_gist_title);
        purposeTitle = (TextView) findViewById(R.id.purpose_title);
        currentDoctorTitle = (TextView) findViewById(R.id.current_consultation_doctor_title);
        impressionDiagnosisTitle = (TextView) findViewById(R.id.impression_diagnosis_title);
        diagnosisTitle = (TextView) findViewById(R.id.diagnosis_title);
        informalDiagnosisTitle = (TextView) findViewById(R.id.informal_diagnosis_title);
        informalDiagnosis = (TextView) findViewById(R.id.informal_diagnosis);

        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        contentLayout = (LinearLayout) findViewById(R.id.all_lout);
        diagnosisInfoLayout = (LinearLayout) findViewById(R.id.diagnosis_info_lout);
        currentDiagnosisLayout = (LinearLayout) findViewById(R.id.currently_diagnosis_lout);
        diagnosisHintLayout = (LinearLayout) findViewById(R.id.diagnosis_hint_lout);
        cancelLayout = (LinearLayout) findViewById(R.id.cancel_lout);
        outsideHospitalLayout = (LinearLayout) findViewById(R.id.outside_hospital_lout);
        currentDoctorLayout = (LinearLayout) findViewById(R.id.current_doctor_lout);
        diagnosisList = (ListView) findViewById(R.id.diagnosis_lv);
        currentDoctorIcon = (ImageView) findViewById(R.id.current_consultation_doctor_icon);
        category = (TextView) findViewById(R.id.category);
        diseaseDescView = (TextView) findViewById(R.id.disease_desc_or_gross_specimen);
        diseaseDescTitle = (TextView) findViewById(R.id.disease_desc_or_gross_specimen_title);
        primaryDiagnosisLayout = (LinearLayout) findViewById(R.id.primary_diagnosis_lout);
        consultationGistLayout = (LinearLayout) findViewById(R.id.consultation_gist_lout);
        purposeLayout = (LinearLayout) findViewById(R.id.purpose_lout);
        diseaseDescLayout = (LinearLayout) findViewById(R.id.disease_desc_or_gross_specimen_lout);


        loadingBar = (ProgressBar) findViewById(R.id.loading);


        // All four targets go to this activity's onClick, which switches on the view id.
        titleLeftLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        resultCurrentDoctorInfo.setOnClickListener(this);
        currentDoctorLayout.setOnClickListener(this);


        // One adapter instance is kept for the activity's lifetime, and showDetail replaces its
        // purpose list on each successful load.
        purposeAdapter = new PurposesAdapter(this);

        titleView.setText(getResources().getString(R.string.consultation_detail_title));
        // Views must already be bound here, because the response callbacks write to errorLayout,
        // contentLayout and loadingBar.
        loadDetail();
    }

    private void loadDetail() {
        Map<String, String> params = new HashMap<String, String>();
        // The token from AppUtils is sent under "Authorization" on every load, including retries.
        params.put("Authorization", AppUtils.getToken(this));

        HttpHelper httpHelper = HttpHelper.getInstance(this);

        // The path comes from ApiPaths.remoteCasePath applied to the "id" extra, so a retry
        // requests the same case again.
        httpHelper.get("https://doctor-api.example/api" + ApiPaths.remoteCasePath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String json, Response response) {
                // Only 200 and 201 count as success. Any other code, such as 404, shows the error
                // layout, hides the content and passes the code and body to
                // AppUtils.handleHttpError. The loading bar is hidden in both branches.
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, and then showDetail's null check skips
                    // everything, so neither the content nor the error layout changes.
                    caseDetail = gson.fromJson(json, CaseDetail.class);
                    showDetail();
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), currentContext, json);
                }
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(IOException e) {
                // A transport failure is reported to handleHttpError as code 500 with an empty
                // body, after the same error-layout switch as a bad status code.
                errorLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    private void showDetail() {
        if (caseDetail != null) {
            // Name, gender and age are joined with fixed runs of spaces; because this is string
            // concatenation, a null field appears as the text "null".
            patientInfo.setText(caseDetail.getPatient_name() + "     " + caseDetail.getPatient_gender() + "    " + caseDetail.getPatient_age());
            originNo.setText(caseDetail.getId());

            category.setText(caseDetail.getCategory_desc());
            // The primary diagnosis and purpose rows are hidden when their value is null or empty,
            // and their text is set only on the visible branch.
            if (caseDetail.getPrimary_diagnosis() == null || caseDetail.getPrimary_diagnosis().isEmpty()) {
                primaryDiagnosisLayout.setVisibility(View.GONE);
            } else {
                primaryDiagnosis.setText(caseDetail.getPrimary_diagnosis());
                primaryDiagnosisLayout.setVisibility(View.VISIBLE);
            }
            if (caseDetail.getPurpose() == null || caseDetail.getPurpose().isEmpty()) {
                purposeLayout.setVisibility(View.GONE);
            } else {
                purposeText.setText(caseDetail.getPurpose());
                purposeLayout.setVisibility(View.VISIBLE);
            }
            originNo.setText(caseDetail.getId());
            // get(0) assumes purposes_info has at least one element, and an empty list throws
            // IndexOutOfBoundsException here. A non-empty category is passed through
            // TextUtil.getCategoryName before display.
            if (caseDetail.getPurposes_info().get(0).getCategory() == null || caseDetail.getPurposes_info().get(0).getCategory().isEmpty()) {
                consultationGistLayout.setVisibility(View.GONE);
            } else {
                consultationGist.setText(TextUtil.getCategoryName(caseDetail.getPurposes_info().get(0).getCategory()));
                consultationGistLayout.setVisibility(View.VISIBLE);
            }
            // The description row appears only for non-empty text and exactly one purpose. With
            // two or more purposes the same text is attached instead to the last adapter item
            // further down.
            if (caseDetail.getDisease_desc_or_gross_specimen() == null || caseDetail.getDisease_desc_or_gross_specimen().isEmpty() || caseDetail.getPurposes_info().size() != 1) {
                diseaseDescLayout.setVisibility(View.GONE);
            } else {
                // The title is set only for the pathology and radiology category codes; for any
                // other category the layout's own title text stays.
                if (caseDetail.getCategory().equals("remote_case_pathology")) {
                    diseaseDescTitle.setText("大体标本:");
                } else if (caseDetail.getCategory().equals("remote_case_radiology")) {
                    diseaseDescTitle.setText("病情描述:");
                }
                diseaseDescView.setText(caseDetail.getDisease_desc_or_gross_specimen());
                diseaseDescLayout.setVisibility(View.VISIBLE);
            }
// 如果取消，则显示取消提示，否则，判断是否有诊断，没有则不显示。如果转院，则显示转院提示，否则不显示
            if (caseDetail.getStatus().equals("canceled")) {
                // For a canceled case every title and value is switched to the cancel colours. The
                // doctor title and the pended label take the content colour, and the doctor icon
                // becomes the cancel mark.
                cancelLayout.setVisibility(View.VISIBLE);
                consultationInfoTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                patientTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                patientInfo.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                originNoTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                originNo.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                primaryDiagnosisTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                primaryDiagnosis.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                consultationGistTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                consultationGist.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                purposeTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                purposeText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));

                currentDoctorTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                currentIsPended.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                currentDoctorIcon.setBackgroundResource(R.mipmap.cancel_doctor_mark);
            } else if (caseDetail.getStatus().equals("pending") || caseDetail.getStatus().equals("preparing")) {
            } else {
                // Only the first purpose's diagnosis list is used, and only its first entry; an
                // empty list skips the whole doctor and diagnosis section.
                List<DiagnosisInfo> diagnosisInfos = caseDetail.getPurposes_info().get(0).getDiagnosis_info();
                if (diagnosisInfos.size() > 0) {
                    // A transferred case skips the doctor and diagnosis rows; its transfer notice
                    // is shown after this block.
                    if (caseDetail.getStatus().equals("transferred")) {
                    } else {
                        // The doctor row is shown first and is replaced by the result layout below
                        // once a diagnosis time exists.
                        currentDoctorLayout.setVisibility(View.VISIBLE);
                        // The consultant's name is plain text and the normalized title is wrapped
                        // in a font tag with its own colour, rendered through Html.fromHtml.
                        currentDoctorInfo.setText(Html.fromHtml(diagnosisInfos.get(0).getConsultant().getName() + "   <font color=#666666>" + caseDetail.getPurposes_info().get(0).getDiagnosis_info().get(0).getConsultant().getNormalize_title() + "</font>"));
                        // A non-null diagnosed_at selects the result view: the doctor row is
                        // hidden, and the result layout shows the consultant, diagnosis and
                        // formatted time.
                        if (diagnosisInfos.get(0).getDiagnosed_at() != null) {
                            resultCurrentDoctorInfo.setText(diagnosisInfos.get(0).getConsultant().getName() + "  " + diagnosisInfos.get(0).getConsultant().getNormalize_title());
                            currentDiagnosisLayout.setVisibility(View.VISIBLE);
                            currentDoctorLayout.setVisibility(View.GONE);
                            diagnosis.setText(diagnosisInfos.get(0).getDiagnosis());
                            diagnosisTime.setText(TextUtil.formatDateTime(diagnosisInfos.get(0).getDiagnosed_at()));
                            diagnosisHintLayout.setVisibility(View.VISIBLE);
                            // Each of the diagnosis, impression and informal texts toggles its
                            // title and value together and is hidden when null or empty.
                            if (diagnosisInfos.get(0).getDiagnosis() != null && !diagnosisInfos.get(0).getDiagnosis().isEmpty()) {
                                diagnosis.setVisibility(View.VISIBLE);
                                diagnosis.setText(diagnosisInfos.get(0).getDiagnosis());
                                diagnosisTitle.setVisibility(View.VISIBLE);
                            } else {
                                diagnosisTitle.setVisibility(View.GONE);
                                diagnosis.setVisibility(View.GONE);
                            }
                            if (diagnosisInfos.get(0).getImpression_diagnosis() != null && !diagnosisInfos.get(0).getImpression_diagnosis().isEmpty()) {
                                impressionDiagnosis.setVisibility(View.VISIBLE);
                                impressionDiagnosis.setText(diagnosisInfos.get(0).getImpression_diagnosis());
                                impressionDiagnosisTitle.setVisibility(View.VISIBLE);
                            } else {
                                impressionDiagnosisTitle.setVisibility(View.GONE);
                                impressionDiagnosis.setVisibility(View.GONE);
                            }
                            if (diagnosisInfos.get(0).getInformal_diagnosis() != null && !diagnosisInfos.get(0).getInformal_diagnosis().isEmpty()) {
                                informalDiagnosis.setVisibility(View.VISIBLE);
                                informalDiagnosis.setText(diagnosisInfos.get(0).getInformal_diagnosis());
                                informalDiagnosisTitle.setVisibility(View.VISIBLE);
                            } else {
                                informalDiagnosisTitle.setVisibility(View.GONE);
                                informalDiagnosis.setVisibility(View.GONE);
                            }
                        } else {
                            // Without a diagnosis time the result layout is hidden and the doctor
                            // row set above stays visible.
                            currentDiagnosisLayout.setVisibility(View.GONE);
                        }
                    }
                }
                // The transfer notice does not depend on the diagnosis list, so it appears for a
                // transferred case even when that list is empty.
                if (caseDetail.getStatus().equals("transferred")) {
                    outsideHospitalLayout.setVisibility(View.VISIBLE);
                }
            }
            // The first purpose is already shown above, so the adapter gets a copy of the rest;
            // caseDetail keeps the current purpose, which the doctor click handlers read.
            if (caseDetail.getPurposes_info().size() > 1) {
                // With more than one purpose the list section and the hint layout are both shown.
                diagnosisInfoLayout.setVisibility(View.VISIBLE);
                diagnosisHintLayout.setVisibility(View.VISIBLE);
                // The ArrayList holds the same PurposesInfo objects as caseDetail, so the changes
                // below also alter caseDetail's entries. For example, three purposes yield a
                // two-item list, original indices 1 and 2.
                List<PurposesInfo> purposesInfos = new ArrayList<>(caseDetail.getPurposes_info().subList(1, caseDetail.getPurposes_info().size()));

                for (int i = 0; i < purposesInfos.size(); i++) {
                    // Every listed item has is_pulled reset to false, and this runs again on each
                    // successful retry.
                    purposesInfos.get(i).setIs_pulled(false);
                }
                // The description that was hidden above for multi-purpose cases is attached to the
                // last listed item, with a title chosen by category code in the same way as the
                // single-purpose row.
                purposesInfos.get(purposesInfos.size() - 1).setDisease_desc_or_gross_specimen(caseDetail.getDisease_desc_or_gross_specimen());
                if(caseDetail.getCategory().equals("remote_case_pathology")){
                    purposesInfos.get(purposesInfos.size() - 1).setDisease_specimen_title("大体标本：");
                }else if(caseDetail.getCategory().equals("remote_case_radiology")){
                    purposesInfos.get(purposesInfos.size() - 1).setDisease_specimen_title("病情描述：");
                }
                purposeAdapter.setPurposes(purposesInfos);
                diagnosisList.setAdapter(purposeAdapter);
            } else {
                // With a single purpose the list section is hidden; the adapter keeps whatever
                // list it had before but is not displayed.
                diagnosisInfoLayout.setVisibility(View.GONE);
            }

            // The content is revealed and the error layout hidden only after every row has been
            // set.
            contentLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        // A single Intent is built for each click, but only the two doctor cases use it.
        Intent intent = new Intent();
        switch (v.getId()) {
            // Both doctor targets open DoctorIntroductionActivity with the first purpose's first
            // consultant, which requires both of those lists to be non-empty.
            case R.id.current_doctor_lout:
                intent.putExtra("consultant", caseDetail.getPurposes_info().get(0).getDiagnosis_info().get(0).getConsultant());
                intent.setClass(this, DoctorIntroductionActivity.class);
                startActivity(intent);
                break;
            case R.id.result_current_doctor_info:
                intent.putExtra("consultant", caseDetail.getPurposes_info().get(0).getDiagnosis_info().get(0).getConsultant());
                intent.setClass(this, DoctorIntroductionActivity.class);
                startActivity(intent);
                break;

            case R.id.title_left_lout:
                finish();
                break;
            case R.id.error_lout:
                // Retry hides the error layout, shows the loading bar and reissues the same
                // request; the content layout is left as it is until the response arrives.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadDetail();
                break;
        }
    }

    /**
     * setContentView must run before initViews, because initViews looks up views in this layout
     * and starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_detail);
        initViews();
    }

}
