/*
 * Lets a doctor add a consultation purpose to a remote case and post it to the server. The
 * "Category" extra picks the form. Radiology and pathology cases get only the purpose field plus
 * example templates fetched from the server. Any other category, including none, gets the
 * diagnosis field and the subject grid instead. The title button validates the visible fields,
 * shows the loading dialog and submits. A successful submit replaces the open detail screen with a
 * fresh one for the same case id.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.ConsultationSubjectAdapter;
import com.weltabex.doctorapp.entity.ConsultationSubject;
import com.weltabex.doctorapp.entity.ExampleMode;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.widget.InputMethodRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class SupplementaryQuestionsActivity extends BaseActivity implements View.OnClickListener, InputMethodRelativeLayout.OnSizeChangedListenner {
    private GridView subjectGrid;

    private ConsultationSubjectAdapter subjectAdapter;
    private List<ConsultationSubject> subjects = new ArrayList<>();
    /**
     * Fixed labels for the subject grid, each turned into one unselected ConsultationSubject by
     * initSubjects. The selected labels are what gets sent as the "category" parameter.
     */
    private String[] subjectNames = new String[]{"协助诊断", "协助治疗", "协助分析", "患方需求", "转院", "急会诊"};

    private LinearLayout rootLayout, titleLeftLayout;
    private TextView titleView, exampleContent;
    private EditText purposeInput, diagnosisInput;
    private Button submitButton, copyButton;

    private InputMethodRelativeLayout opinionsPage;
    private InputMethodManager inputMethodManager;
    private Dialog loadingDialog;
    private LinearLayout exampleLayout, anotherLayout, diagnosisLayout, subjectLayout;
    private TextView lookExampleButton;
    private View exampleLine;
    private List<String> templates = new ArrayList<>();
    /**
     * Counts taps on the "another example" control, and picks the next template by taking it
     * modulo the template count.
     */
    private int clickCount = 0;
    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplementary_questions);

        // Read before initViews, because initViews uses it to choose which fields are visible and
        // whether to fetch templates.
        category = getIntent().getStringExtra("Category");
        initViews();
        initSubjects();
    }

    private void initViews() {
        subjectGrid = (GridView) findViewById(R.id.consultation_subject_list);
        purposeInput = (EditText) findViewById(R.id.input_consultation_purpose);
        diagnosisInput = (EditText) findViewById(R.id.input_primary_diagnosis);
        rootLayout = (LinearLayout) findViewById(R.id.all_lout);
        titleView = (TextView) findViewById(R.id.title_content);
        submitButton = (Button) findViewById(R.id.title_right_btn);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        exampleLayout = (LinearLayout) findViewById(R.id.example_lout);
        lookExampleButton = (TextView) findViewById(R.id.look_example_btn);
        exampleContent = (TextView) findViewById(R.id.example_content);
        copyButton = (Button) findViewById(R.id.copy_btn);
        anotherLayout = (LinearLayout) findViewById(R.id.another_lout);
        diagnosisLayout = (LinearLayout) findViewById(R.id.primary_diagnosis_lout);
        subjectLayout = (LinearLayout) findViewById(R.id.consultation_subject_lout);
        exampleLine = findViewById(R.id.example_line);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        opinionsPage = (InputMethodRelativeLayout) findViewById(R.id.input_consultation_opinions_page);
        // This activity gets size callbacks from the opinions page, so onSizeChange can shift the
        // page when the purpose field would be hidden.
        opinionsPage.setOnSizeChangedListenner(this);

        titleLeftLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        lookExampleButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        anotherLayout.setOnClickListener(this);

        loadingDialog = DialogUtils.createLoadingDialog((Context) this, "");
        titleView.setText(R.string.supplementary_questions_title);
        submitButton.setText(R.string.submit_text);

        // Radiology and pathology show the example section and hide diagnosis and subjects. This
        // is the same test used by onClick and submitConsultation, so the fields checked and sent
        // match the fields shown.
        if (category != null && (category.equals("remote_case_radiology") || category.equals("remote_case_pathology"))) {
            exampleLine.setVisibility(View.VISIBLE);
            exampleContent.setVisibility(View.VISIBLE);
            lookExampleButton.setVisibility(View.VISIBLE);
            diagnosisLayout.setVisibility(View.GONE);
            subjectLayout.setVisibility(View.GONE);
            // Templates load only in this branch, so for other categories the list stays empty.
            loadTemplates();
        } else {
            diagnosisLayout.setVisibility(View.VISIBLE);
            subjectLayout.setVisibility(View.VISIBLE);
            exampleLine.setVisibility(View.GONE);
            exampleContent.setVisibility(View.GONE);
            lookExampleButton.setVisibility(View.GONE);
        }

        setupKeyboardDismiss();
    }

    /**
     * Builds one unselected subject per label and hands the list to the adapter. The adapter
     * tracks the selection that validation and submission read back through getSelectedContents.
     */
    private void initSubjects() {
        ConsultationSubject subject;
        for (int i = 0; i < subjectNames.length; i++) {
            subject = new ConsultationSubject(subjectNames[i], false);
            subjects.add(subject);
        }

        subjectAdapter = new ConsultationSubjectAdapter(this);
        subjectAdapter.setSubjects(subjects);
        subjectGrid.setAdapter(subjectAdapter);
    }

    /**
     * Asks the server for example purpose texts. The template category comes from the case
     * category: radiology maps to one set and pathology to the other.
     */
    private void loadTemplates() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        if ("remote_case_radiology".equals(category)) {
            params.put("category", "radiology_purpose");
        } else if ("remote_case_pathology".equals(category)) {
            params.put("category", "pathology_purpose");
        }
        HttpHelper.getInstance(this).get("https://api.consult-platform.example/api/v4/remote_cases/content_templates?", params,
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(String response, Response httpResponse) {
                        if (httpResponse.code() == 200 || httpResponse.code() == 201) {
                            // The parsed template list replaces the field, so later taps on
                            // "another" cycle through the server's list.
                            ExampleMode exampleMode = (new Gson()).fromJson(response, ExampleMode.class);
                            templates = exampleMode.getTemplates();
                            if (!templates.isEmpty()) {
                                exampleContent.setText(templates.get(0));
                            }
                            // Cycling needs at least two templates. With zero or one, the
                            // "another" control is hidden.
                            if (templates.size() < 2) {
                                anotherLayout.setVisibility(View.GONE);
                            } else {
                                anotherLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            AppUtils.handleHttpError(httpResponse.code(), BaseActivity.currentContext, response);
                        }
                        // Cancelled on every outcome. The dialog is only shown when submitting, so
                        // here it is usually not showing.
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadingDialog.cancel();
                    }
                }, this);
    }

    /**
     * Always sends the description. Subjects and diagnosis are added for any category, null
     * included, outside radiology and pathology, which keeps the request in step with the visible fields.
     */
    private void submitConsultation() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("description", purposeInput.getText().toString());
        // Same branch test as the Javadoc rule, written as the inverse of the radiology/pathology
        // check.
        if (category == null || (!category.equals("remote_case_radiology") && !category.equals("remote_case_pathology"))) {
            params.put("category", subjectAdapter.getSelectedContents());
            params.put("primary_diagnosis", diagnosisInput.getText().toString());
        }
        // The request path is built from the case "id" extra that came in with the launching
        // intent.
        HttpHelper.getInstance(this).post("https://api.consult-platform.example/api" + ApiPaths.remoteCasePurposePath(getIntent().getStringExtra("id")), params,
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(String response, Response httpResponse) {
                        if (httpResponse.code() == 200 || httpResponse.code() == 201) {
                            // On success the open detail screen is closed and a fresh one is
                            // opened for the same id, so the user lands on refreshed details.
                            App.finishActivity("ConsultationDetailActivity");
                            // Closes this screen first. The same intent is then sent as a
                            // "refresh" broadcast, and afterwards given the id and target class to
                            // open the detail screen.
                            setResult(RESULT_OK);
                            finish();
                            Intent intent = new Intent("refresh");
                            sendBroadcast(intent);
                            intent.putExtra("id", getIntent().getStringExtra("id"));
                            intent.setClass(SupplementaryQuestionsActivity.this, ConsultationDetailActivity.class);
                            startActivity(intent);
                        } else {
                            AppUtils.handleHttpError(httpResponse.code(), BaseActivity.currentContext, response);
                        }
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadingDialog.cancel();
                        // A network failure is reported as a 500 status with an empty body.
                        AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
                    }
                }, this);
    }

    /**
     * Touching the root layout drops focus from both inputs and hides the keyboard. Returning
     * false leaves the touch free for other handling.
     */
    private void setupKeyboardDismiss() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                diagnosisInput.clearFocus();
                purposeInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(diagnosisInput.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(purposeInput.getWindowToken(), 0);
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Catches touches that no child view consumed. On the first down event it hides the
        // keyboard for whatever view has focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            // Both branches show the loading dialog and submit only after validation passes,
            // so a rejected form leaves everything as it was.
            case R.id.title_right_btn:
                if (category != null && (category.equals("remote_case_radiology") || category.equals("remote_case_pathology"))) {
                    if (validatePurposeOnly()) {
                        loadingDialog.show();
                        submitConsultation();
                    }
                } else {
                    if (validateFullForm()) {
                        loadingDialog.show();
                        submitConsultation();
                    }
                }
                break;
            case R.id.look_example_btn:
                // Hides the keyboard before revealing the example panel, so the panel isn't
                // covered.
                if (getCurrentFocus() != null) {
                    if (getCurrentFocus().getWindowToken() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                exampleLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.another_lout:
                // Example: with 3 templates, index 0 is shown after loading, and taps 1, 2 and 3
                // show indices 1, 2 and 0. With an empty list the loop body never runs, so there
                // is no modulo by zero.
                clickCount++;
                for (int i = 0; i < templates.size(); i++) {
                    if (i == clickCount % templates.size()) {
                        exampleContent.setText(templates.get(i));
                    }
                }
                break;
            case R.id.copy_btn:
                // Appends the shown example to whatever purpose text is already there, rather than
                // replacing it.
                purposeInput.setText(purposeInput.getText().toString() + exampleContent.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * Checks diagnosis, then subjects, then purpose, and returns at the first gap. The user sees
     * only one toast per tap.
     */
    protected boolean validateFullForm() {
        if (diagnosisInput.getText().toString().isEmpty()) {
            Toast.makeText(this, "请填写目前诊断", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (subjectAdapter.getSelectedContents().isEmpty()) {
            Toast.makeText(this, "请选择会诊主旨", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (purposeInput.getText().toString().isEmpty()) {
            Toast.makeText(this, "请填写会诊目的", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Used for radiology and pathology, where purpose is the only field shown.
     */
    protected boolean validatePurposeOnly() {
        if (purposeInput.getText().toString().isEmpty()) {
            Toast.makeText(this, "请填写会诊目的", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onSizeChange(boolean shown, int w, int h) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        // Shifts the page only while the layout reports it is shown and the purpose field has
        // focus. Any other callback resets the padding.
        if (shown && purposeInput.isFocused()) {
            int[] location = new int[2];
            purposeInput.getLocationOnScreen(location);
            // Example: screen height 1920, input top 1500 and height 100 leave 320 pixels below
            // the field. With h at 800, diff is 480, so the page moves up 480 through negative top
            // padding. A diff of zero or less leaves the padding unchanged.
            int diff = h - (screenHeight - (location[1] + purposeInput.getHeight()));
            if (diff > 0)
                opinionsPage.setPadding(0, -diff, 0, 0);
        } else {
            opinionsPage.setPadding(0, 0, 0, 0);
        }
    }
}
