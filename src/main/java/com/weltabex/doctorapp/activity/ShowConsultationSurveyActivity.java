/*
 * Shows one consultation survey that arrives fully populated in the launching Intent. onCreate
 * inflates the layout and calls initView, which binds the views and reads the "is_me" flag to
 * choose the titles. It then copies the "Survey" extra's rating, texts and score label into the
 * views and hides any row whose text is empty. When the flag is false, initView also calls
 * loadSurveyDetail with the survey id. Both the title-bar back area and the back key finish with
 * RESULT_OK and the survey id under "id".
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.RemoteCaseSurvey;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class ShowConsultationSurveyActivity extends BaseActivity {

    private TextView titleView;
    private LinearLayout titleLeftLayout;

    private RatingBar ratingBar;
    private TextView appraiseTitle;
    private TextView opinionExpression;
    private TextView treatmentEffect;
    private TextView opinionExec;
    private TextView finalDiagnosis;
    private TextView otherOpinion;
    private TextView scoreText;
    private LinearLayout otherOpinionLayout;
    private LinearLayout finalDiagnosisLayout;
    private View viewLine;


    /**
     * Set once from the "Survey" extra in initView, then read by loadSurveyDetail and both exit
     * handlers, so it must be assigned before any of them run.
     */
    private RemoteCaseSurvey survey;

    private void initView() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        appraiseTitle = (TextView) findViewById(R.id.appraise_title);
        opinionExpression = (TextView) findViewById(R.id.opinion_expression);
        treatmentEffect = (TextView) findViewById(R.id.treatment_effect);
        opinionExec = (TextView) findViewById(R.id.opinion_exec);
        finalDiagnosis = (TextView) findViewById(R.id.final_diagnosis);
        otherOpinion = (TextView) findViewById(R.id.other_opinion);
        scoreText = (TextView) findViewById(R.id.score_text);
        otherOpinionLayout = (LinearLayout) findViewById(R.id.other_opinion_lout);
        finalDiagnosisLayout = (LinearLayout) findViewById(R.id.final_diagnosis_lout);
        viewLine = findViewById(R.id.view_line);

        // A missing "is_me" extra defaults to false, so such a launch takes the other-party branch
        // and also sends the request.
        boolean isMe = getIntent().getBooleanExtra("is_me", false);
        // Assigned before the branch because loadSurveyDetail reads survey.getId(); the lines
        // below use it without a null check, so the "Survey" extra is required.
        survey = (RemoteCaseSurvey) getIntent().getSerializableExtra("Survey");
        if (isMe == true) {
            titleView.setText(R.string.my_feedback_title);
            appraiseTitle.setText(R.string.i_appraise_title);
        } else {
            titleView.setText(R.string.consultation_feedback_title);
            appraiseTitle.setText(R.string.he_appraise_title);
            loadSurveyDetail();
        }

        // In both branches the views are filled from the survey object that came in the Intent.
        ratingBar.setRating(survey.getStar());
        opinionExpression.setText(survey.getOpinion_expression_desc());
        treatmentEffect.setText(survey.getTreatment_effect_desc());
        opinionExec.setText(survey.getOpinion_exec_desc());
        finalDiagnosis.setText(survey.getFinal_diagnosis());
        otherOpinion.setText(survey.getOther_opinion());

        scoreText.setText(survey.getStar_desc());

        // For the exec opinion and treatment effect only the text view itself is hidden, whereas
        // the final diagnosis and other-opinion checks below hide a whole layout.
        if (survey.getOpinion_exec_desc() == null || survey.getOpinion_exec_desc().isEmpty()) {
            opinionExec.setVisibility(View.GONE);
        } else {
            opinionExec.setVisibility(View.VISIBLE);
        }

        if (survey.getTreatment_effect_desc() == null || survey.getTreatment_effect_desc().isEmpty()) {
            treatmentEffect.setVisibility(View.GONE);
        } else {
            treatmentEffect.setVisibility(View.VISIBLE);
        }

        // Only this check trims, so a whitespace-only diagnosis such as "  " hides the row and its
        // separator line, while " " in the other fields still counts as text and stays visible.
        if (survey.getFinal_diagnosis() == null || survey.getFinal_diagnosis().trim().isEmpty()) {
            viewLine.setVisibility(View.GONE);
            finalDiagnosisLayout.setVisibility(View.GONE);
        } else {
            viewLine.setVisibility(View.VISIBLE);
            finalDiagnosisLayout.setVisibility(View.VISIBLE);
        }

        if (survey.getOther_opinion() == null || survey.getOther_opinion().isEmpty()) {
            otherOpinionLayout.setVisibility(View.GONE);
        } else {
            otherOpinionLayout.setVisibility(View.VISIBLE);
        }

        // The caller receives RESULT_OK with the survey id under "id", the same result the back
        // key produces in onKeyDown.
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", survey.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * The auth token goes in under "Authorization" and the survey id under
     * "remote_case_survey_id", and the request goes out through HttpHelper's put.
     */
    private void loadSurveyDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("remote_case_survey_id", survey.getId());
        HttpHelper.getInstance(this).put("https://doctor-api.example/api/v4/remote_case_surveys/read?", params,
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException exception) {

                    }

                    @Override
                    public void onSuccess(String json, Response response) {

                    }
                }, this);
    }

    /**
     * setContentView has to come before initView, because initView looks up its views in this
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_consultation_feedback);
        initView();
    }

    /**
     * The back key sets the same RESULT_OK and "id" result as the title-bar handler before
     * finishing; the method returns false for every key code.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("id", survey.getId());
            setResult(RESULT_OK, intent);
            finish();
        }
        return false;
    }
}
