/*
 * Final step in publishing a consultation opinion: the doctor confirms their identity with an SMS
 * verification code, and the opinion is then submitted. The opinion texts, case id, signature
 * image URL and past-diagnosis flag all arrive as extras on the launching intent and are passed on
 * unchanged. Requesting a code starts a countdown on the button and posts the stored mobile
 * number. Submitting posts the opinion with the entered code, and on 200 or 201 closes this screen
 * and the opinion input screen and opens SubmitSuccessActivity.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.CodeCountDownTimer;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;
import com.weltabex.doctorapp.widget.InputMethodRelativeLayout;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class PublishByCodeActivity extends BaseActivity implements View.OnClickListener,
        InputMethodRelativeLayout.OnSizeChangedListenner{
    private LinearLayout             titleLeftLayout;
    private TextView                 titleText;
    private TextView                 signHintText;
    private TextView                 phoneText;
    private ImageButton              codeDeleteButton;
    private ImageButton              signImageButton;
    private EditText                 codeEdit;
    /**
     * Countdown bound to getCodeButton; onClick starts it before each code request, and the
     * request callbacks cancel it when the request fails.
     */
    private CodeCountDownTimer       countDown;
    private Button                   getCodeButton;
    private Button                   publishButton;
    /**
     * Shown in onClick just before submitOpinion; every callback of submitOpinion cancels it.
     */
    private Dialog                   loadingDialog;
    /**
     * Root layout that reports the soft keyboard appearing and disappearing through onSizeChange.
     */
    private InputMethodRelativeLayout rootLayout;
    private InputMethodManager       inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_by_code);
        initViews();
        setupCodeInputListeners();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        signHintText = (TextView) findViewById(R.id.sign_hint);
        phoneText = (TextView) findViewById(R.id.phone_text);
        codeDeleteButton = (ImageButton) findViewById(R.id.code_delect);
        signImageButton = (ImageButton) findViewById(R.id.sign_image_btn);
        codeEdit = (EditText) findViewById(R.id.code_text);
        getCodeButton = (Button) findViewById(R.id.forget_get_code_btn);
        publishButton = (Button) findViewById(R.id.publish_btn);
        loadingDialog = DialogUtils.createLoadingDialog(this, "");
        countDown = new CodeCountDownTimer(getCodeButton);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rootLayout = (InputMethodRelativeLayout) findViewById(R.id.publish_page);
        rootLayout.setOnSizeChangedListenner(this);
        titleLeftLayout.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        codeDeleteButton.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        signImageButton.setOnClickListener(this);
        signHintText.setText(Html.fromHtml(getSignatureHintText()));
        titleText.setText(R.string.publish_opinions_title);
        phoneText.setText(AppUtils.getMobile(this));
    }

    /**
     * Posts the stored mobile number with user group doctor and category diagnosis. A 200 or 201
     * response does nothing here, so the countdown keeps running. Any other code, or an
     * IOException, stops the countdown, restores the button label, enables the button again and
     * reports through AppUtils.handleHttpError, using 500 for network failures.
     */
    private void requestVerificationCode() {
        Map<String,String> params=new HashMap<>();
        params.put("mobile", AppUtils.getMobile(this));
        params.put("user_group", "doctor");
        params.put("category", "diagnosis");
        HttpHelper.getInstance(this).post("https://doctor-api.example/api/v4/mobile_verifications?", params,
                new HttpHelper.ResponseCallback() {

            @Override
            public void onSuccess(String obj, Response response) {
                if (response.code() != 200 && response.code() != 201) {
                    if (countDown != null) {
                        countDown.cancel();
                    }
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                    AppUtils.handleHttpError(response.code(), currentContext, obj);
                }
            }

            @Override
            public void onFailure(IOException error) {
                if (countDown != null) {
                    countDown.cancel();
                }
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

        }, this);
    }

    /**
     * Posts the three diagnosis texts from the intent as a formal opinion, with the entered code
     * as verification_value and the token in params under Authorization. The request path comes
     * from ApiPaths.remoteCaseDiagnosisPath using the intent's id.
     */
    private void submitOpinion() {
        Map<String,String> params= new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("category", "formal");
        params.put("diagnosis", getIntent().getStringExtra("diagnosis"));
        params.put("impression_diagnosis", getIntent().getStringExtra("impression_diagnosis"));
        params.put("informal_diagnosis", getIntent().getStringExtra("informal_diagnosis"));
        params.put("verification_type", "verification_code");
        params.put("verification_value", codeEdit.getText().toString());
        HttpHelper.getInstance(this).post("https://doctor-api.example/api" + ApiPaths.remoteCaseDiagnosisPath(getIntent().getStringExtra("id")),
                params, new HttpHelper.ResponseCallback() {

            @Override
            public void onSuccess(String obj, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    // Closes both this screen and the named opinion input activity, so neither
                    // remains behind the success screen; the case id and the past-diagnosis flag
                    // are forwarded to it.
                    finish();
                    App.finishActivity("inputConsultationOpinionsActivity");
                    Intent intent = new Intent();
                    intent.putExtra("id", getIntent().getStringExtra("id"));
                    intent.putExtra("is_past_diagnosis", getIntent().getBooleanExtra("is_past_diagnosis", false));
                    intent.setClass(PublishByCodeActivity.this, SubmitSuccessActivity.class);
                    startActivity(intent);
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, obj);
                }
                // Runs after both success and error codes, so the loading dialog never outlives
                // the response.
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException error) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    private void showSignatureImage() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.sign_image_dialog, null);
        ImageView signImageView = (ImageView) dialogView.findViewById(R.id.sign_image);
        // The NO_CACHE and NO_STORE policies make Picasso skip its disk cache and avoid storing
        // the result, so the signature is fetched from the network on each open.
        Picasso.with(this).load(getIntent().getStringExtra("signature_url")).
                networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(signImageView);
        AlertDialog.Builder builer = new AlertDialog.Builder(currentContext);
        builer.setView(dialogView);
        // Showing a dialog on a finishing activity is avoided, since the activity's window may
        // already be going away.
        if (!isFinishing()) {
            builer.show();
        }
    }

    /**
     * HTML for signHintText; the font tag colours the highlighted phrase once Html.fromHtml
     * renders it.
     */
    private String getSignatureHintText() {
        String hintText = "会诊意见提交后将附上您的<font color=#007AFF>电子签名</font>，" +
                "且内容不可修改。同时为确保账号为您本人使用，" +
                "请在下方输入手机验证码进行验证。";
        return hintText;
    }

    /**
     * Any text change shows the clear button when the field is non-empty and hides it when empty.
     * Losing focus always hides it, and gaining focus shows it again only if text is present.
     */
    private void setupCodeInputListeners() {
        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence codetext, int arg1, int arg2,
                                      int arg3) {
                if (codetext.toString().length() == 0) {
                    codeDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    codeDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!codeEdit.getText().toString().isEmpty()) {
                        codeDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    codeDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.sign_image_btn:
                showSignatureImage();
                break;
            case R.id.forget_get_code_btn:
                // Starting the countdown before sending makes the button react immediately; the
                // failure paths of requestVerificationCode undo it.
                countDown.start();
                requestVerificationCode();
                break;
            case R.id.code_delect:
                codeEdit.setText("");
                break;
            case R.id.publish_btn:
                // An empty code is rejected locally with a toast, and no request is sent.
                if (codeEdit.getText().toString().isEmpty()) {
                    ToastUtils.showToast(this, "请输入验证码");
                } else {
                    loadingDialog.show();
                    submitOpinion();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSizeChange(boolean shown, int w, int h) {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;  //屏幕高度PX

        if (shown) {
            //键盘弹出
            rootLayout.setPadding(0, -(height / 10), 0, 0);
        } else {
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

}
