/*
 * Loads one remote case named by the "id" intent extra and shows its summary. It fills three
 * editable diagnosis fields with any saved drafts, then lets the doctor save a draft or submit a
 * formal opinion. initViews wires the listeners and calls loadCaseDetail. The save button posts
 * category "draft". The title's right button first fetches the user profile: with a signature URL
 * it hands the texts to PublishByCodeActivity, and without one it confirms and posts category
 * "formal". hasUnsavedChanges is set by the text watchers and cleared after loading and after a
 * draft save, and the back paths read it to choose between closing and the bottom save dialog.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.DiagnosisAdapter;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.entity.User;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.util.ToastUtils;
import com.weltabex.doctorapp.widget.InputMethodRelativeLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * Serves as the click listener for its own views and receives keyboard-driven size changes from
 * the root layout, so every button and the keyboard offset go through the methods below.
 */
public class InputConsultationOpinionsActivity extends BaseActivity
        implements View.OnClickListener, InputMethodRelativeLayout.OnSizeChangedListenner {

    /**
     * 输入印象诊断
     */
    private EditText impressionDiagnosisEdit;

    /**
     * 输入会诊意见
     */
    private EditText consultationOpinionsEdit;

    /**
     * 输入非正式诊断
     */
    private EditText informalDiagnosisEdit;

    /**
     * 标题
     */
    private TextView titleText;

    /**
     * 患者个人信息
     */
    private TextView patientInfoText;

    /**
     * 主要诊断
     */
    private TextView primaryDiagnosisText;

    /**
     * 会诊要点
     */
    private TextView consultationGistText;

    /**
     * 会诊目的
     */
    private TextView purposeText;

    /**
     * 标题左边布局
     */
    private LinearLayout titleLeftLayout;

    /**
     * 标题右边按钮
     */
    private Button titleRightButton;

    /**
     * 保存按钮
     */
    private Button saveButton;

    /**
     * 全部布局
     */
    private LinearLayout allLayout;

    /**
     * 诊断信息布局
     */
    private LinearLayout diagnosisInfoLayout;

    /**
     * 非正式诊断布局
     */
    private LinearLayout informalDiagnosisLayout;

    /**
     * 添加非正式诊断布局
     */
    private LinearLayout addInformalLayout;

    /**
     * error布局
     */
    private RelativeLayout errorLayout;

    /**
     * 来源布局
     */
    private LinearLayout originLayout;

    /**
     * 主要诊断布局
     */
    private LinearLayout primaryDiagnosisLayout;

    /**
     * 会诊要点布局
     */
    private LinearLayout consultationGistLayout;

    /**
     * 会诊目的布局
     */
    private LinearLayout purposeLayout;

    /**
     * 初次病理诊断ListView
     */
    private ListView diagnosisListView;

    /**
     * 软键盘管理类
     */
    private InputMethodManager inputMethodManager;

    /**
     * 病历类型
     */
    private TextView categoryText;

    /**
     * 加载动画
     */
    private ProgressBar loadingBar;

    /**
     * 根布局
     */
    private InputMethodRelativeLayout rootLayout;

    /**
     * 首次病理诊断适配器
     */
    private DiagnosisAdapter adapter;

    /**
     * 加载动画
     */
    private Dialog loadingDialog;

    /**
     * 对话框
     */
    private Dialog confirmDialog;

    /**
     * 未保存内容
     */
    private boolean hasUnsavedChanges = false;

    /**
     * 病情描述或大体标本布局
     */
    private LinearLayout diseaseDescLayout;

    /**
     * 是否为过往诊断
     */
    private boolean isPastDiagnosis = false;

    /**
     * Must run after setContentView, because every field here comes from findViewById on the
     * inflated layout.
     */
    private void initViews() {
        // This one dialog is shown by both back paths when there are unsaved edits, and it is
        // closed by on_click and by a successful draft save with isShow set.
        confirmDialog = new Dialog(currentContext, R.style.transparentFrameWindowStyle);

        titleText = (TextView) findViewById(R.id.title_content);
        patientInfoText = (TextView) findViewById(R.id.patient_personal_info);
        primaryDiagnosisText = (TextView) findViewById(R.id.primary_diagnosis);
        consultationGistText = (TextView) findViewById(R.id.consultation_gist);
        purposeText = (TextView) findViewById(R.id.purpose_text);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);
        saveButton = (Button) findViewById(R.id.save_button);
        impressionDiagnosisEdit = (EditText) findViewById(R.id.input_impression_diagnosis);
        consultationOpinionsEdit = (EditText) findViewById(R.id.input_consultation_opinions);
        informalDiagnosisEdit = (EditText) findViewById(R.id.informal_diagnosis);
        allLayout = (LinearLayout) findViewById(R.id.all_lout);
        diagnosisInfoLayout = (LinearLayout) findViewById(R.id.diagnosis_info_lout);
        informalDiagnosisLayout = (LinearLayout) findViewById(R.id.informal_diagnosis_lout);
        addInformalLayout = (LinearLayout) findViewById(R.id.add_informal_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        diagnosisListView = (ListView) findViewById(R.id.diagnosis_lv);
        // Used only to hide the soft keyboard, from the touch listener, the all_lout click and
        // onTouchEvent.
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        categoryText = (TextView) findViewById(R.id.category);
        originLayout = (LinearLayout) findViewById(R.id.origin_lout);
        primaryDiagnosisLayout = (LinearLayout) findViewById(R.id.primary_diagnosis_lout);
        consultationGistLayout = (LinearLayout) findViewById(R.id.consultation_gist_lout);
        purposeLayout = (LinearLayout) findViewById(R.id.purpose_lout);
        diseaseDescLayout = (LinearLayout) findViewById(R.id.disease_desc_or_gross_specimen_lout);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        // The origin row is hidden at setup, and no method shown here makes it visible again.
        originLayout.setVisibility(View.GONE);
        rootLayout = ((InputMethodRelativeLayout) findViewById(R.id.input_consultation_opinions_page));
        // The root layout reports keyboard show and hide events here, so onSizeChange can shift
        // the content.
        rootLayout.setOnSizeChangedListenner(this);

        titleLeftLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        allLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        informalDiagnosisEdit.setOnClickListener(this);
        addInformalLayout.setOnClickListener(this);

        // Created with an empty message; the submit and signature-check callbacks cancel it when
        // they end.
        loadingDialog = DialogUtils.createLoadingDialog(this, "");
        adapter = new DiagnosisAdapter(this);

        titleRightButton.setText("提交");
        titleText.setText(R.string.input_consultation_opinions_title);

        // The watchers are attached before loading, so the draft text that the load callback
        // writes fires them, and that callback resets hasUnsavedChanges afterwards.
        setTextChangeListeners();

        loadCaseDetail();
    }

    /**
     * 提交数据
     */
    private void submitOpinions(final String category, final boolean isShow) {
        // category is "draft" or "formal". isShow only matters for drafts: true closes the bottom
        // dialog and finishes, false keeps the page open. The save button passes ("draft", false),
        // on_click save_btn passes ("draft", true), and the confirm dialog passes ("formal",
        // true).
        Map<String, String> params = new HashMap();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("category", category);
        // The three texts are trimmed before sending, so leading and trailing whitespace never
        // reaches the server.
        params.put("diagnosis", consultationOpinionsEdit.getText().toString().trim());
        params.put("impression_diagnosis", impressionDiagnosisEdit.getText().toString().trim());
        params.put("informal_diagnosis", informalDiagnosisEdit.getText().toString().trim());

        params.put("verification_type", "verification_code");

        // The endpoint is built from the same case id extra that loadCaseDetail used.
        HttpHelper.getInstance(this).post("https://service.example/api" + ApiPaths.remoteCaseDiagnosisPath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // An I/O failure is reported to the shared error handler as status 500 with an
                // empty body.
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String responseString, Response response) {
                // Only 200 and 201 count as success, and every other status goes to the error
                // handler with the response body.
                if (response.code() == 200 || response.code() == 201) {
                    if (category.equals("draft")) {
                        // Clearing the flag lets a later back press close the page without the
                        // save prompt.
                        hasUnsavedChanges = false;
                        ToastUtils.showToast(InputConsultationOpinionsActivity.this, "保存成功");
                        if (isShow) {
                            confirmDialog.dismiss();
                            finish();
                        }
                    } else {
                        // A formal submit closes this page and the case detail page, then opens
                        // the success screen with the case id and whether past diagnoses were
                        // shown.
                        finish();
                        App.finishActivity("CaseDetailActivity");
                        Intent intent = new Intent();
                        intent.putExtra("id", getIntent().getStringExtra("id"));
                        intent.putExtra("is_past_diagnosis", isPastDiagnosis);
                        intent.setClass(InputConsultationOpinionsActivity.this, SubmitSuccessActivity.class);
                        startActivity(intent);
                    }
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, responseString);
                }

                // Cancelled after both the success and the error status branches, but onFailure
                // cancels it separately.
                loadingDialog.cancel();
            }
        }, this);
    }

    /**
     * 加载数据
     */
    private void loadCaseDetail() {
        // Fetches the case with the user's token; the response drives every visible section of the
        // page.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));

        HttpHelper.getInstance(this).get("https://service.example/api" + ApiPaths.remoteCasePath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // On failure the form is replaced by the error layout, and tapping it retries
                // through onClick.
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                allLayout.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String responseString, Response response) {

                if (response.code() == 200 || response.code() == 201) {
                    // Gson maps the JSON body onto CaseDetail, and the fields below are read from
                    // it.
                    CaseDetail caseDetail = (CaseDetail) new Gson().fromJson(responseString, CaseDetail.class);

                    // Name, gender and age share one line, separated by fixed runs of spaces.
                    patientInfoText.setText(caseDetail.getPatient_name() + "     " + caseDetail.getPatient_gender() + "    " + caseDetail.getPatient_age());
                    categoryText.setText(caseDetail.getCategory_desc());

                    // Optional sections are shown only when their text is non-null and non-empty,
                    // otherwise their whole row is hidden.
                    if (caseDetail.getPrimary_diagnosis() != null && !caseDetail.getPrimary_diagnosis().isEmpty()) {
                        primaryDiagnosisText.setText(caseDetail.getPrimary_diagnosis());
                        primaryDiagnosisLayout.setVisibility(View.VISIBLE);
                    } else {
                        primaryDiagnosisLayout.setVisibility(View.GONE);
                    }

                    if (caseDetail.getPurpose() != null && !caseDetail.getPurpose().isEmpty()) {
                        purposeText.setText(caseDetail.getPurpose());
                        purposeLayout.setVisibility(View.VISIBLE);
                    } else {
                        purposeLayout.setVisibility(View.GONE);
                    }

                    // The description row on the page stays hidden; when past diagnoses exist, the
                    // description moves into the last list item instead.
                    diseaseDescLayout.setVisibility(View.GONE);
                    // The first purposes_info entry is the current consultation, and the first
                    // entry of its diagnosis_info holds the saved drafts.
                    if (caseDetail.getPurposes_info().size() > 0) {
                        List<DiagnosisInfo> diagnosisInfos = caseDetail.getPurposes_info().get(0).getDiagnosis_info();
                        if (caseDetail.getPurposes_info().get(0).getCategory() != null && !caseDetail.getPurposes_info().get(0).getCategory().isEmpty()) {
                            consultationGistText.setText(TextUtil.getCategoryName(caseDetail.getPurposes_info().get(0).getCategory()));
                            consultationGistLayout.setVisibility(View.VISIBLE);
                        } else {
                            consultationGistLayout.setVisibility(View.GONE);
                        }
                        // A null draft leaves the field as it was, so an empty field means nothing
                        // was saved.
                        if (diagnosisInfos.get(0).getDiagnosis_draft() != null) {
                            consultationOpinionsEdit.setText(diagnosisInfos.get(0).getDiagnosis_draft());
                        }
                        if (diagnosisInfos.get(0).getImpression_diagnosis_draft() != null) {
                            impressionDiagnosisEdit.setText(diagnosisInfos.get(0).getImpression_diagnosis_draft());
                        }
                        // The informal field is shown only when its draft is non-empty; otherwise
                        // the "add" row is shown, and clicking it reveals the field.
                        if (diagnosisInfos.get(0).getInformal_diagnosis_draft() != null && !diagnosisInfos.get(0).getInformal_diagnosis_draft().isEmpty()) {
                            informalDiagnosisLayout.setVisibility(View.VISIBLE);
                            addInformalLayout.setVisibility(View.GONE);
                            informalDiagnosisEdit.setText(diagnosisInfos.get(0).getInformal_diagnosis_draft());
                        } else {
                            informalDiagnosisLayout.setVisibility(View.GONE);
                            addInformalLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Writing the drafts above fired the text watchers, so the flag is reset to
                    // mark the loaded state as saved.
                    hasUnsavedChanges = false;

                    //初次病理学诊断
                    if (caseDetail.getPurposes_info().size() > 1) {
                        isPastDiagnosis = true;
                        diagnosisInfoLayout.setVisibility(View.VISIBLE);
                        // This changes the parsed list in place, so purposesInfoList below no
                        // longer holds the current consultation.
                        caseDetail.getPurposes_info().remove(0);
                        for (int i = 0; i < caseDetail.getPurposes_info().size(); i++) {
                            caseDetail.getPurposes_info().get(i).setIs_pulled(false);
                        }
                        List<PurposesInfo> purposesInfoList = caseDetail.getPurposes_info();
                        purposesInfoList.get(purposesInfoList.size() - 1).setDisease_desc_or_gross_specimen(caseDetail.getDisease_desc_or_gross_specimen());
                        // Only the pathology and radiology categories get a title for the
                        // description; any other category leaves the title unset.
                        if (caseDetail.getCategory().equals("remote_case_pathology")) {
                            purposesInfoList.get(purposesInfoList.size() - 1).setDisease_specimen_title("大体标本：");
                        } else if (caseDetail.getCategory().equals("remote_case_radiology")) {
                            purposesInfoList.get(purposesInfoList.size() - 1).setDisease_specimen_title("病情描述：");
                        }
                        adapter.setItems(purposesInfoList);
                        diagnosisListView.setAdapter(adapter);
                    } else {
                        diagnosisInfoLayout.setVisibility(View.GONE);
                        isPastDiagnosis = false;
                    }
                    // Sets the purpose text again whether or not the purpose row was hidden above.
                    purposeText.setText(caseDetail.getPurpose());
                    allLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    // Any other status code hides the form and shows the retryable error layout.
                    errorLayout.setVisibility(View.VISIBLE);
                    allLayout.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), currentContext, responseString);
                }
                // The initial spinner is hidden after both the success and the error status
                // branches.
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    /**
     * 检查签名是否存在
     */
    private void checkSignatureAndPublish() {
        // Fetches the current user's profile to decide how a formal opinion is published.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));

        HttpHelper.getInstance(this).get("https://service.example/api/v4/users/profile?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String responseString, Response response) {

                if (response.code() == 200 || response.code() == 201) {
                    User user = new Gson().fromJson(responseString, User.class);
                    // Only a non-null signature URL is checked, so an empty string still takes the
                    // publish-by-code path.
                    if (user.getSignature_url() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("id", getIntent().getStringExtra("id"));
                        intent.putExtra("is_past_diagnosis", isPastDiagnosis);
                        intent.putExtra("signature_url", user.getSignature_url());
                        // These extras pass the untrimmed field texts, while submitOpinions trims
                        // its copies.
                        intent.putExtra("diagnosis", consultationOpinionsEdit.getText().toString());
                        intent.putExtra("impression_diagnosis", impressionDiagnosisEdit.getText().toString());
                        intent.putExtra("informal_diagnosis", informalDiagnosisEdit.getText().toString());
                        intent.setClass(InputConsultationOpinionsActivity.this, PublishByCodeActivity.class);
                        startActivity(intent);
                    } else {
                        // Without a signature, the opinion is posted directly after the
                        // confirmation dialog.
                        showConfirmSubmitDialog();
                    }
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, responseString);
                }
                loadingDialog.cancel();
            }
        }, this);
    }

    /**
     * 添加文本变化监听器
     */
    private void setTextChangeListeners() {

        // Returning false lets the touch go on, so the same view's click still reaches onClick for
        // all_lout, which clears focus and hides the keyboard a second time.
        allLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                impressionDiagnosisEdit.clearFocus();
                consultationOpinionsEdit.clearFocus();
                informalDiagnosisEdit.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(impressionDiagnosisEdit.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(consultationOpinionsEdit.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(informalDiagnosisEdit.getWindowToken(), 0);
                return false;
            }
        });

        // Any change to the text sets the flag, including text set by code, which is why
        // loadCaseDetail clears it after filling the drafts.
        impressionDiagnosisEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasUnsavedChanges = true;
            }
        });

        consultationOpinionsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasUnsavedChanges = true;
            }
        });

        informalDiagnosisEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasUnsavedChanges = true;
            }
        });
    }

    /**
     * 显示最终提交确认对话框
     */
    private void showConfirmSubmitDialog() {
        // The positive button posts a formal opinion with isShow true. The negative button has no
        // listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.hint_text));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitOpinions("formal", true);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.setMessage(getResources().getString(R.string.opinions_hint_content));
        builder.show();
    }

    /**
     * 监听事件回调
     */
    @Override
    public void onClick(View view) {
        // Each case matches a view given this listener in initViews.
        switch (view.getId()) {
            case R.id.title_left_lout:
                // Behaves the same as the hardware back key in onKeyDown.
                if (hasUnsavedChanges) {
                    DialogUtils.showBottomDialog(this, confirmDialog);
                } else {
                    finish();
                }
                break;
            case R.id.title_right_btn:
                // Only the consultation opinion is required, and a whitespace-only entry counts as
                // empty; the impression and informal fields may be blank.
                if (consultationOpinionsEdit.getText().toString().trim().isEmpty()) {
                    ToastUtils.showToast(this, "请输入会诊意见");
                } else {
                    checkSignatureAndPublish();
                }
                break;
            case R.id.all_lout:
                impressionDiagnosisEdit.clearFocus();
                consultationOpinionsEdit.clearFocus();
                informalDiagnosisEdit.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(impressionDiagnosisEdit.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(consultationOpinionsEdit.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(informalDiagnosisEdit.getWindowToken(), 0);
                break;
            // Reveals the informal diagnosis field and hides the row that offered to add it.
            case R.id.add_informal_lout:
                informalDiagnosisLayout.setVisibility(View.VISIBLE);
                addInformalLayout.setVisibility(View.GONE);
                break;
            case R.id.save_button:
                submitOpinions("draft", false);
                break;
            case R.id.error_lout:
                // Retry: swaps the error layout for the spinner and fetches the case again.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadCaseDetail();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_consultation_opinions);
        // Registers this instance with App under a string key, in the same way this class closes
        // CaseDetailActivity by name after a formal submit.
        App.putActivity(this, "inputConsultationOpinionsActivity");
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the title's left area: a bottom save dialog if there
        // are unsaved edits, otherwise finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges) {
                DialogUtils.showBottomDialog(this, confirmDialog);
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onSizeChange(boolean shown, int oldWidth, int oldHeight) {
        // Shifts the page up when the keyboard opens over a focused field. The shift is oldHeight
        // minus the space between the field's top + oldHeight/3 and the screen bottom. Example:
        // screen 1920, oldHeight 900, field top 1200 gives viewBottom 1500, offset 900 - 420 =
        // 480, so top padding becomes -480.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        // Fields are checked in a fixed order, and only the first focused one is used.
        if (shown && impressionDiagnosisEdit.isFocused()) {
            int[] location = new int[2];
            impressionDiagnosisEdit.getLocationOnScreen(location);
            int viewBottom = location[1] + oldHeight * 1 / 3;
            int offset = oldHeight - (screenHeight - viewBottom);
            // A field top of 300 with the same numbers gives offset -420. Then nothing changes,
            // and any earlier padding stays in place.
            if (offset > 0) {
                rootLayout.setPadding(0, -offset, 0, 0);
            }
        } else if (shown && consultationOpinionsEdit.isFocused()) {
            int[] location = new int[2];
            consultationOpinionsEdit.getLocationOnScreen(location);
            int viewBottom = location[1] + oldHeight * 1 / 3;
            int offset = oldHeight - (screenHeight - viewBottom);
            if (offset > 0) {
                rootLayout.setPadding(0, -offset, 0, 0);
            }
        } else if (shown && informalDiagnosisEdit.isFocused()) {
            int[] location = new int[2];
            informalDiagnosisEdit.getLocationOnScreen(location);
            int viewBottom = location[1] + oldHeight * 1 / 3;
            int offset = oldHeight - (screenHeight - viewBottom);
            if (offset > 0) {
                rootLayout.setPadding(0, -offset, 0, 0);
            }
        } else {
            // When the keyboard hides, or no field has focus, the padding returns to zero and
            // undoes any shift.
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that reach the activity get here, and on a press the keyboard for the
        // focused view is hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Public and takes a View, so a layout can bind to it by name. It handles the cancel, save and
     * no-save button ids.
     */
    public void on_click(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Closes the dialog, keeps the page and keeps the unsaved edits.
                confirmDialog.cancel();
                break;
            case R.id.save_btn:
                // Saves a draft with isShow true, so on success the dialog is dismissed and the
                // page finishes; on failure both stay.
                submitOpinions("draft", true);
                break;
            case R.id.no_save_btn:
                // Discards the edits: closes the dialog and leaves the page without saving.
                confirmDialog.dismiss();
                finish();
                break;
        }
    }
}
