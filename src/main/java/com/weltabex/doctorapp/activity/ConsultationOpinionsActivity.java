/*
 * Shows the consultation opinions for one remote case, found by the intent's "id" extra and
 * fetched with the stored token. showCaseDetail fills the patient header, primary diagnosis and
 * purpose. It uses the first purposes_info entry as the current diagnosis and passes the remaining
 * entries to DiagnosisAdapter as a list. initViews starts the first load, and tapping the error
 * layout retries it. The loading bar is hidden on every callback path, and the content layout
 * becomes visible only after a successful parse.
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
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.DiagnosisAdapter;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ConsultationOpinionsActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText, patientInfoText, originNoText, primaryDiagnosisText, consultationGistText,
            purposeText, diagnosisTimeText, diagnosisText, impressionDiagnosisText, impressionDiagnosisTitleText, diagnosisTitleText,
            informalDiagnosisTitleText, informalDiagnosisText, categoryText;
    private LinearLayout titleLeftLayout, allLayout, diagnosisInfoLayout, currentlyDiagnosisLayout, primaryDiagnosisLayout,
            consultationGistLayout, purposeLayout, diseaseDescLayout;
    private ListView diagnosisListView;
    private RelativeLayout errorLayout;
    private ProgressBar loadingBar;
    /**
     * Created once in initViews. Each successful load replaces its items and re-attaches it to the
     * list view.
     */
    private DiagnosisAdapter diagnosisAdapter;

    private void initViews() {
        titleText = findViewById(R.id.title_content);
        patientInfoText = findViewById(R.id.patient_personal_info);
        originNoText = findViewById(R.id.origin_no);
        consultationGistText = findViewById(R.id.consultation_gist);
        primaryDiagnosisText = findViewById(R.id.primary_diagnosis);
        purposeText = findViewById(R.id.purpose_text);
        diagnosisTimeText = findViewById(R.id.diagnosis_time);
        diagnosisText = findViewById(R.id.diagnosis);
        impressionDiagnosisText = findViewById(R.id.impression_diagnosis);
        impressionDiagnosisTitleText = findViewById(R.id.impression_diagnosis_title);
        diagnosisTitleText = findViewById(R.id.diagnosis_title);
        informalDiagnosisTitleText = findViewById(R.id.informal_diagnosis_title);
        informalDiagnosisText = findViewById(R.id.informal_diagnosis);
        errorLayout = findViewById(R.id.error_lout);
        titleLeftLayout = findViewById(R.id.title_left_lout);
        allLayout = findViewById(R.id.all_lout);
        diagnosisInfoLayout = findViewById(R.id.diagnosis_info_lout);
        currentlyDiagnosisLayout = findViewById(R.id.currently_diagnosis_lout);
        diagnosisListView = findViewById(R.id.diagnosis_lv);
        categoryText = findViewById(R.id.category);
        primaryDiagnosisLayout = findViewById(R.id.primary_diagnosis_lout);
        consultationGistLayout = findViewById(R.id.consultation_gist_lout);
        purposeLayout = findViewById(R.id.purpose_lout);
        diseaseDescLayout = findViewById(R.id.disease_desc_or_gross_specimen_lout);
        loadingBar = findViewById(R.id.loading);

        titleLeftLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        diagnosisAdapter = new DiagnosisAdapter(this);
        titleText.setText(getResources().getString(R.string.consultation_opinions_title));
        // The load starts only after every view field is assigned, because the callbacks write to
        // them.
        loadCaseDetail();
    }

    /**
     * Parses the case and sets each section's visibility from its data. purposes_info and the
     * first entry's diagnosis_info must both be non-empty, because element 0 of each is read
     * without a check.
     */
    private void showCaseDetail(String resBody) {
        CaseDetail caseDetail = new Gson().fromJson(resBody, CaseDetail.class);

        // The name, gender and age are joined with runs of spaces into a single line.
        patientInfoText.setText(caseDetail.getPatient_name() + "     " + caseDetail.getPatient_gender() + "    " + caseDetail.getPatient_age());
        originNoText.setText(caseDetail.getId());
        categoryText.setText(caseDetail.getCategory_desc());

        //初步诊断
        if (caseDetail.getPrimary_diagnosis() == null || caseDetail.getPrimary_diagnosis().isEmpty()) {
            // A null or empty value hides the whole section, label included. The same rule applies
            // to the purpose section below.
            primaryDiagnosisLayout.setVisibility(View.GONE);
        } else {
            primaryDiagnosisText.setText(caseDetail.getPrimary_diagnosis());
            primaryDiagnosisLayout.setVisibility(View.VISIBLE);
        }

        //会诊目的
        if (caseDetail.getPurpose() == null || caseDetail.getPurpose().isEmpty()) {
            purposeLayout.setVisibility(View.GONE);
        } else {
            purposeText.setText(caseDetail.getPurpose());
            purposeLayout.setVisibility(View.VISIBLE);
        }
        // This standalone section is always hidden here. When there are later entries, its text is
        // moved into the last list row instead.
        diseaseDescLayout.setVisibility(View.GONE);

        //当前诊断
        List<DiagnosisInfo> diagnosisInfoList = caseDetail.getPurposes_info().get(0).getDiagnosis_info();
        // Whether the first diagnosis has a diagnosed_at time decides if the current-diagnosis
        // block is shown. The gist layout's visibility is set only in this branch; otherwise it
        // keeps its layout default.
        if (diagnosisInfoList.get(0).getDiagnosed_at() != null) {
            //会诊要点
            if (caseDetail.getPurposes_info().get(0).getCategory() == null || caseDetail.getPurposes_info().get(0).getCategory().isEmpty()) {
                consultationGistLayout.setVisibility(View.GONE);
            } else {
                // The gist text is the entry's category code mapped to a display name by TextUtil.
                consultationGistText.setText(TextUtil.getCategoryName(caseDetail.getPurposes_info().get(0).getCategory()));
                consultationGistLayout.setVisibility(View.VISIBLE);
            }
            currentlyDiagnosisLayout.setVisibility(View.VISIBLE);
            diagnosisTimeText.setText(TextUtil.formatDate(diagnosisInfoList.get(0).getDiagnosed_at()));

            //诊断
            if (diagnosisInfoList.get(0).getDiagnosis() == null || diagnosisInfoList.get(0).getDiagnosis().isEmpty()) {
                diagnosisText.setVisibility(View.GONE);
                diagnosisTitleText.setVisibility(View.GONE);
            } else {
                diagnosisText.setVisibility(View.VISIBLE);
                diagnosisText.setText(diagnosisInfoList.get(0).getDiagnosis());
                diagnosisTitleText.setVisibility(View.VISIBLE);
            }

            //印象诊断
            if (diagnosisInfoList.get(0).getImpression_diagnosis() == null || diagnosisInfoList.get(0).getImpression_diagnosis().isEmpty()) {
                impressionDiagnosisText.setVisibility(View.GONE);
                impressionDiagnosisTitleText.setVisibility(View.GONE);
            } else {
                impressionDiagnosisText.setVisibility(View.VISIBLE);
                impressionDiagnosisText.setText(diagnosisInfoList.get(0).getImpression_diagnosis());
                impressionDiagnosisTitleText.setVisibility(View.VISIBLE);
            }

            //非正式诊断
            if (diagnosisInfoList.get(0).getInformal_diagnosis() == null || diagnosisInfoList.get(0).getInformal_diagnosis().isEmpty()) {
                informalDiagnosisText.setVisibility(View.GONE);
                informalDiagnosisTitleText.setVisibility(View.GONE);
            } else {
                informalDiagnosisText.setVisibility(View.VISIBLE);
                informalDiagnosisText.setText(diagnosisInfoList.get(0).getInformal_diagnosis());
                informalDiagnosisTitleText.setVisibility(View.VISIBLE);
            }
        } else {
            currentlyDiagnosisLayout.setVisibility(View.GONE);
        }

        //会诊意见
        if (caseDetail.getPurposes_info().size() > 1) {
            diagnosisInfoLayout.setVisibility(View.VISIBLE);
            caseDetail.getPurposes_info().remove(0);
            for (int i = 0; i < caseDetail.getPurposes_info().size(); i++) {
                // Every remaining entry starts with is_pulled set to false before the adapter
                // reads it.
                caseDetail.getPurposes_info().get(i).setIs_pulled(false);
            }
            List<PurposesInfo> purposesInfoList = caseDetail.getPurposes_info();
            //将病情描述或大体标本放置在最后一条中
            purposesInfoList.get(purposesInfoList.size() - 1).setDisease_desc_or_gross_specimen(caseDetail.getDisease_desc_or_gross_specimen());
            if (caseDetail.getCategory().equals("remote_case_pathology")) {
                purposesInfoList.get(purposesInfoList.size() - 1).setDisease_specimen_title("大体标本：");
            } else if (caseDetail.getCategory().equals("remote_case_radiology")) {
                purposesInfoList.get(purposesInfoList.size() - 1).setDisease_specimen_title("病情描述：");
            }
            diagnosisAdapter.setItems(purposesInfoList);
            diagnosisListView.setAdapter(diagnosisAdapter);
        } else {
            diagnosisInfoLayout.setVisibility(View.GONE);
        }

        // The content is revealed only after every section is set, and the error layout is cleared
        // in case a retry led here.
        allLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void loadCaseDetail() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));

        HttpHelper httpHelper = HttpHelper.getInstance(this);
        // The request path is built from the case id passed in the intent, with the stored token
        // as the Authorization header.
        httpHelper.get("https://api.example/api" + ApiPaths.remoteCasePath(getIntent().getStringExtra("id")), headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // A transport failure only swaps the layouts: the loading bar and content are
                // hidden, and the tappable error layout is shown.
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                allLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String resBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    showCaseDetail(resBody);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    allLayout.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), currentContext, resBody);
                }
                // Hidden after both branches, so a rejected response does not leave the spinner
                // running.
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_opinions);

        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.error_lout:
                errorLayout.setVisibility(View.GONE);
                // A retry hides the error layout and shows the spinner before the same request is
                // sent again.
                loadingBar.setVisibility(View.VISIBLE);
                loadCaseDetail();
                break;
        }
    }
}
