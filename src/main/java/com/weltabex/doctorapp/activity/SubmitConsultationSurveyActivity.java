/*
 * Collects a consultation survey for one remote case and posts it to the server. The "Category"
 * extra read in onCreate decides whether the treatment-effect, examination and final-diagnosis
 * sections are shown, and loadOptions fills the three choice adapters while a loading dialog is
 * up. The title button runs validateBasic or validateFull by the same category test, then
 * submitSurvey reads the rating, the adapter selections and the two text fields. A 200 or 201
 * reply closes the consultation detail screen, broadcasts "refresh" and opens the thank-you screen
 * with the same "id" extra. Separately, onSizeChange pads the root layout so the focused text
 * field stays above the keyboard.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.OpinionAdapter;
import com.weltabex.doctorapp.adapter.OpinionChoiceAdapter;
import com.weltabex.doctorapp.adapter.OpinionOptionAdapter;
import com.weltabex.doctorapp.entity.CaseSurveys;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.widget.InputMethodRelativeLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class SubmitConsultationSurveyActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener,
        InputMethodRelativeLayout.OnSizeChangedListenner {
    /**
     * Root layout whose size changes are reported to onSizeChange, which moves its top padding to
     * lift the content.
     */
    private InputMethodRelativeLayout hwyzLayout;
    private RatingBar myRatingBar;
    private ListView opinionExecList;
    private GridView opinionExpressionList;
    private GridView treatmentEffectList;
    private LinearLayout myTitleLeft, allLayout, ratingBarLout;
    private TextView myTitleContent, ratingBarText;
    private Button myTitleBtn;
    private EditText inputLastDiagnosis, inputOtherFeedback;
    private ImageButton lastDiagnosisDelete;
    private LinearLayout treatmentEffectLout;
    private LinearLayout opinionExecLout;
    private LinearLayout lastDiagnosisLout;
    private OpinionOptionAdapter opinionExecAdapter;
    private OpinionChoiceAdapter opinionExpressionAdapter;
    private OpinionAdapter treatmentEffectAdapter;
    private Dialog loadingDialog;
    /**
     * Read once in onCreate and compared in both initViews and onClick; the radiology and
     * pathology values select the short form.
     */
    private String category;
    /**
     * Set in initViews and used by onTouchEvent and the outer layout's touch listener to hide the
     * keyboard.
     */
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_feedback);
        // Must be read before initViews, which compares it to choose which sections to show.
        category = getIntent().getStringExtra("Category");

        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On each touch-down that reaches the activity, the keyboard is hidden if some view has
        // focus and a window token; the event still goes on to super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }

        return super.onTouchEvent(event);
    }

    // Shift the page up so the focused input stays above the soft keyboard
    @Override
    public void onSizeChange(boolean changed, int w, int h) {

        // Screen height comes from the default display metrics, so the padding below is measured
        // against the whole screen, not the layout.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        if (changed && inputLastDiagnosis.isFocused()) {
            int[] location = {0, 0};

            inputLastDiagnosis.getLocationOnScreen(location);
            // remain is the space between the focused field's bottom edge and the screen bottom,
            // and padding goes negative only when h exceeds it. For example, screen 1920, field
            // top 1400 and height 100 give remain 420; h 700 then sets top padding to -280,
            // lifting the content 280 px.
            int remain = screenHeight - (location[1] + inputLastDiagnosis.getHeight());

            if (h - remain > 0) {
                hwyzLayout.setPadding(0, -(h - remain), 0, 0);
            }

        } else if (changed && inputOtherFeedback.isFocused()) {
            int[] location = {0, 0};

            inputOtherFeedback.getLocationOnScreen(location);
            int remain = screenHeight - (location[1] + inputOtherFeedback.getHeight());

            if (h - remain > 0) {
                hwyzLayout.setPadding(0, -(h - remain), 0, 0);
            }

        } else {
            // Any other case, such as no size change or neither field focused, puts the padding
            // back to zero.
            hwyzLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Short-form check for radiology and pathology: it needs a rating of at least 1 and an
     * opinion-expression choice. Only the first missing item raises a toast, and the method
     * returns false.
     */
    protected boolean validateBasic() {
        boolean isPassed = false;

        if (myRatingBar.getRating() < 1) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "需要您给打个综合评分哦", Toast.LENGTH_SHORT).show();
        } else if (opinionExpressionAdapter.getSelectedKey() == null) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "请选择一项意见表达", Toast.LENGTH_SHORT).show();
        } else {
            isPassed = true;
        }

        return isPassed;
    }

    /**
     * Starts with the same two checks, then needs an examination choice, a treatment-effect choice
     * and a final diagnosis, in that order. The diagnosis is trimmed, so whitespace alone counts
     * as empty.
     */
    protected boolean validateFull() {
        boolean isPassed = false;

        if (myRatingBar.getRating() < 1) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "需要您给打个综合评分哦", Toast.LENGTH_SHORT).show();
        } else if (opinionExpressionAdapter.getSelectedKey() == null) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "请选择一项意见表达", Toast.LENGTH_SHORT).show();
        } else if (opinionExecAdapter.getSelectedKey() == null) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "请选择一项检查效果", Toast.LENGTH_SHORT).show();
        } else if (treatmentEffectAdapter.getSelectedKey() == null) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "请选择一项治疗效果", Toast.LENGTH_SHORT).show();
        } else if (inputLastDiagnosis.getText().toString().trim().isEmpty()) {
            Toast.makeText(SubmitConsultationSurveyActivity.this, "请填写患者的最终判断", Toast.LENGTH_SHORT).show();
        } else {
            isPassed = true;
        }

        return isPassed;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_lout:
                finish();
                break;

            case R.id.title_right_btn:
                // When validation fails, nothing is sent. When it passes, the dialog shown here is
                // cancelled in every callback of submitSurvey.
                if (category.equals("remote_case_radiology") || category.equals("remote_case_pathology")) {
                    if (validateBasic()) {
                        loadingDialog.show();
                        submitSurvey();
                    }
                } else {
                    if (validateFull()) {
                        loadingDialog.show();
                        submitSurvey();
                    }
                }
                break;

            case R.id.last_diagnosis_delete:
                inputLastDiagnosis.setText("");
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The label row becomes visible on the first rating change and stays visible.
        ratingBarLout.setVisibility(View.VISIBLE);

        // Three bands: below 2, from 2 up to below 4, and 4 or more. For example, a rating of 3.5
        // takes the middle text.
        if (myRatingBar.getRating() < 2) {
            ratingBarText.setText("会诊没有帮助");
        } else if (myRatingBar.getRating() > 1 && myRatingBar.getRating() < 4) {
            ratingBarText.setText("会诊有些帮助");
        } else {
            ratingBarText.setText("会诊很有帮助");
        }
    }

    private void initViews() {
        myTitleContent = (TextView) findViewById(R.id.title_content);
        myTitleBtn = (Button) findViewById(R.id.title_right_btn);
        myTitleLeft = (LinearLayout) findViewById(R.id.title_left_lout);

        allLayout = (LinearLayout) findViewById(R.id.all_lout);
        ratingBarLout = (LinearLayout) findViewById(R.id.score_lout);

        inputLastDiagnosis = (EditText) findViewById(R.id.input_last_diagnosis);
        inputOtherFeedback = (EditText) findViewById(R.id.input_other_feedback);
        lastDiagnosisDelete = (ImageButton) findViewById(R.id.last_diagnosis_delete);
        myRatingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBarText = (TextView) findViewById(R.id.score_text);
        opinionExecList = (ListView) findViewById(R.id.opinion_exec_list);
        opinionExpressionList = (GridView) findViewById(R.id.opinion_expression_list);
        treatmentEffectList = (GridView) findViewById(R.id.treatment_effect_list);

        treatmentEffectLout = (LinearLayout) findViewById(R.id.treatment_effect_lout);
        opinionExecLout = (LinearLayout) findViewById(R.id.opinion_exec_lout);
        lastDiagnosisLout = (LinearLayout) findViewById(R.id.last_diagnosis_lout);
        // The keyboard manager and the size listener are set up here, before any touch or resize
        // can reach the handlers that use them.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        hwyzLayout = (InputMethodRelativeLayout) findViewById(R.id.input_consultation_opinions_page);
        hwyzLayout.setOnSizeChangedListenner(this);

        myTitleLeft.setOnClickListener(this);
        myTitleBtn.setOnClickListener(this);
        lastDiagnosisDelete.setOnClickListener(this);
        myRatingBar.setOnRatingBarChangeListener(this);

        opinionExecAdapter = new OpinionOptionAdapter(this);
        opinionExpressionAdapter = new OpinionChoiceAdapter(this);
        treatmentEffectAdapter = new OpinionAdapter(this);
        // This dialog stays up until one of the loadOptions callbacks cancels it.
        loadingDialog = DialogUtils.createLoadingDialog((Context) SubmitConsultationSurveyActivity.this, "");
        loadingDialog.show();

        // Same category test as onClick. In the short form these sections stay hidden, so their
        // adapters keep no selection and submitSurvey leaves out those keys.
        if (category.equals("remote_case_radiology") || category.equals("remote_case_pathology")) {
            treatmentEffectLout.setVisibility(View.GONE);
            opinionExecLout.setVisibility(View.GONE);
            lastDiagnosisLout.setVisibility(View.GONE);
            treatmentEffectList.setVisibility(View.GONE);
            opinionExecList.setVisibility(View.GONE);
        } else {
            treatmentEffectLout.setVisibility(View.VISIBLE);
            opinionExecLout.setVisibility(View.VISIBLE);
            lastDiagnosisLout.setVisibility(View.VISIBLE);
            treatmentEffectList.setVisibility(View.VISIBLE);
            opinionExecList.setVisibility(View.VISIBLE);
        }

        myTitleContent.setText(R.string.input_consultation_feedback_title);
        myTitleBtn.setText(R.string.submit_text);

        // Listeners are bound before the options request starts, so the fields react even while
        // loading.
        bindListeners();
        loadOptions();
    }

    private void loadOptions() {
        Map<String, String> headers = new HashMap<>();
        // The token travels as an Authorization header on this request.
        headers.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).get("https://api.example/api/v4/remote_case_surveys/options?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                // A network failure is reported to the shared error handler as code 500 with an
                // empty body.
                int code = 500;
                AppUtils.handleHttpError(code, currentContext, "");
            }

            @Override
            public void onSuccess(String response, okhttp3.Response call) {
                // Only on 200 or 201 is the body parsed into CaseSurveys. Each list is given to
                // its adapter before the adapters are attached to their views.
                if (call.code() == 200 || call.code() == 201) {
                    Gson gson = new Gson();
                    CaseSurveys surveys = gson.fromJson(response, CaseSurveys.class);
                    opinionExecAdapter.setOptions(surveys.getOpinion_exec());
                    opinionExpressionAdapter.setOptions(surveys.getOpinion_expression());
                    treatmentEffectAdapter.setItems(surveys.getTreatment_effect());

                    opinionExecList.setAdapter(opinionExecAdapter);
                    opinionExpressionList.setAdapter(opinionExpressionAdapter);
                    treatmentEffectList.setAdapter(treatmentEffectAdapter);
                } else {
                    AppUtils.handleHttpError(call.code(), currentContext, response);
                }

                // Reached on both success and error statuses, so the dialog never outlives a
                // completed request.
                loadingDialog.cancel();
            }
        }, this);
    }

    private void submitSurvey() {
        Map<String, String> params = new HashMap<>();
        // Here the token is placed in the same params map as the form fields passed to post.
        params.put("Authorization", AppUtils.getToken(this));
        // The float rating is sent as text; for example, a rating of 4 becomes "4.0".
        params.put("star", String.valueOf(myRatingBar.getRating()));
        params.put("opinion_expression", opinionExpressionAdapter.getSelectedKey());

        // Selections are added only when present, so in the short form treatment_effect and
        // opinion_exec are absent.
        if (treatmentEffectAdapter.getSelectedKey() != null) {
            params.put("treatment_effect", treatmentEffectAdapter.getSelectedKey());
        }

        if (opinionExecAdapter.getSelectedKey() != null) {
            params.put("opinion_exec", opinionExecAdapter.getSelectedKey());
        }

        // Both text fields are always sent untrimmed, and may be empty strings.
        params.put("final_diagnosis", inputLastDiagnosis.getText().toString());
        params.put("other_opinion", inputOtherFeedback.getText().toString());

        // The case id from the "id" extra builds the request path through ApiPaths.
        HttpHelper.getInstance(this).post("https://api.example/api" + ApiPaths.remoteCaseSurveyPath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                int code = 500;
                AppUtils.handleHttpError(code, currentContext, "");
            }

            @Override
            public void onSuccess(String response, okhttp3.Response call) {
                if (call.code() == 200 || call.code() == 201) {
                    // On success the detail screen is closed and "refresh" is broadcast, then the
                    // thank-you screen opens with the same id and this screen finishes.
                    App.finishActivity("ConsultationDetailActivity");
                    Intent intent = new Intent("refresh");
                    sendBroadcast(intent);

                    Intent intent2 = new Intent(SubmitConsultationSurveyActivity.this, ThankSurveyActivity.class);
                    intent2.putExtra("id", getIntent().getStringExtra("id"));
                    startActivity(intent2);
                    finish();
                } else {
                    AppUtils.handleHttpError(call.code(), currentContext, response);
                }

                loadingDialog.cancel();
            }
        }, this);
    }

    private void bindListeners() {
        inputLastDiagnosis.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The clear button is visible only while the diagnosis text is non-empty.
                if (s.toString().length() == 0) {
                    lastDiagnosisDelete.setVisibility(View.INVISIBLE);
                } else {
                    lastDiagnosisDelete.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        inputLastDiagnosis.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the clear button only if there is text; losing focus always
                // hides it.
                if (hasFocus) {
                    if (!inputLastDiagnosis.getText().toString().isEmpty()) {
                        lastDiagnosisDelete.setVisibility(View.VISIBLE);
                    }
                } else {
                    lastDiagnosisDelete.setVisibility(View.INVISIBLE);
                }
            }
        });

        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the outer layout clears focus from both fields and hides the keyboard.
                // It returns false so the touch is still handled normally.
                inputLastDiagnosis.clearFocus();
                inputOtherFeedback.clearFocus();
                imm.hideSoftInputFromWindow(
                        inputLastDiagnosis.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(
                        inputOtherFeedback.getWindowToken(), 0);
                return false;
            }
        });

        inputOtherFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // While the feedback field has focus, its touches ask the parent not to intercept,
                // so the field can scroll its own text. On losing focus, a listener that allows
                // interception again replaces it.
                if (hasFocus) {
                    inputOtherFeedback
                            .setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View view,
                                                       MotionEvent event) {
                                    view.getParent()
                                            .requestDisallowInterceptTouchEvent(
                                                    true);
                                    return false;
                                }
                            });
                } else {
                    inputOtherFeedback
                            .setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View view,
                                                       MotionEvent event) {
                                    view.getParent()
                                            .requestDisallowInterceptTouchEvent(
                                                    false);
                                    return false;
                                }
                            });
                }
            }
        });
    }
}
