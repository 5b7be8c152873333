/*
 * Lets a doctor reset a forgotten password with a phone verification code and then signs straight
 * in with the new password. onCreate opens two preference files and wires the views. The get-code
 * button starts a countdown on itself and posts a verification request. The reset button shows a
 * loading dialog and sends the reset, and a 200 or 201 reply chains into signIn. signIn parses the
 * reply into loginToken, builds roles, stores the profile through saveUserInfo, may register the
 * device, and opens the next screen; the loading dialog stays up across both calls and is closed
 * by whichever callback ends the chain.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Token;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.CodeCountDownTimer;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Every button and clear icon is routed to the single onClick below, which dispatches on view id.
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText rePasswordEdit;
    private Button getCodeButton;
    private Button resetButton;
    private ImageButton phoneDeleteButton;
    private ImageButton codeDeleteButton;
    private ImageButton rePwdDeleteButton;
    /**
     * A new timer is created on each get-code tap and kept here so the request callbacks can
     * cancel it when sending fails; it is null until the first tap, hence the null checks.
     */
    private CodeCountDownTimer countDownHelper;
    /**
     * Holds the session token and profile fields under the "user" file; it is written only by
     * saveUserInfo.
     */
    private SharedPreferences userPrefs;
    /**
     * Holds only the last signed-in phone number, which initViews reads to prefill the phone
     * field.
     */
    private SharedPreferences mobilePrefs;
    /**
     * Assigned only by a successful sign-in; saveUserInfo reads it, so it must be set before that
     * call.
     */
    private Token loginToken;
    private Dialog loadingDialog;
    /**
     * Starts empty and has each role from the sign-in reply appended with no separator, so roles
     * "a" and "b" are stored as "ab".
     */
    private String roles = "";


    /**
     * Needs mobilePrefs already opened because it reads the cached number at the end; the loading
     * dialog is built once here and reused by both reset and sign-in.
     */
    private void initViews() {
        titleText = findViewById(R.id.title_content);
        titleLeftLayout = findViewById(R.id.title_left_lout);
        getCodeButton = findViewById(R.id.forget_get_code_btn);
        resetButton = findViewById(R.id.reset_relogin_button);

        phoneEdit = findViewById(R.id.phone_text);
        codeEdit = findViewById(R.id.code_text);
        rePasswordEdit = findViewById(R.id.re_password);

        phoneDeleteButton = findViewById(R.id.phone_delect);
        codeDeleteButton = findViewById(R.id.code_delect);
        rePwdDeleteButton = findViewById(R.id.re_pwd_delect);
        loadingDialog = DialogUtils.createLoadingDialog(this, "");

        titleLeftLayout.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        phoneDeleteButton.setOnClickListener(this);
        codeDeleteButton.setOnClickListener(this);
        rePwdDeleteButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        titleText.setText(R.string.forget_pwd_title);
        // Falls back to an empty field when no number has been cached yet.
        phoneEdit.setText(mobilePrefs.getString("mobile", ""));
    }

    /**
     * The token travels as an Authorization entry in the same parameter map as the device details,
     * not as a separate header set here.
     */
    private void registerDevice(String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Authorization", token);
        params.put("platform", "android");
        params.put("device_token", Commbean.MyDevices);
        // The "version" key carries the device model name; the OS release goes under
        // system_version and the numeric app version code under app_version.
        params.put("version", Build.MODEL);
        params.put("bundle_config", AppUtils.getBuildEnv());
        params.put("app_version", String.valueOf(TextUtil.getVersionCode(this)));
        params.put("system_version", android.os.Build.VERSION.RELEASE);

        String url = "https://api.clinic.example/api/v4/devices?";
        HttpHelper.getInstance(this).post(url, params, new HttpHelper.ResponseCallback() {

            @Override
            public void onSuccess(String response, Response code) {

            }

            @Override
            public void onFailure(IOException e) {

            }
        }, this);
    }

    /**
     * Sends the entered number with the reset_password category so the server issues a code for
     * this flow; the countdown was already started by onClick before this runs.
     */
    private void requestVerificationCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phoneEdit.getText().toString());
        params.put("user_group", "doctor");
        params.put("category", "reset_password");


        String url = "https://api.clinic.example/api/v4/mobile_verifications?";
        HttpHelper.getInstance(this).post(url, params, new HttpHelper.ResponseCallback() {

            @Override
            public void onFailure(IOException e) {
                // A transport failure undoes the countdown and is reported to the shared error
                // handler as status 500 with an empty body.
                if (countDownHelper != null) {
                    countDownHelper.cancel();
                }
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response code) {
                // Only 200 and 201 count as sent, and on those the countdown keeps running
                // untouched. Any other status cancels it and re-enables the button so the user can
                // retry at once.
                if (!(code.code() == 200 || code.code() == 201)) {
                    if (countDownHelper != null) {
                        countDownHelper.cancel();
                    }
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                    AppUtils.handleHttpError(code.code(), currentContext, response);
                }
            }
        }, this);

    }

    /**
     * Uses PUT with the phone, the code and the new password; the same phone and password are read
     * again by signIn.
     */
    private void resetPassword() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phoneEdit.getText().toString());
        params.put("verification_code", codeEdit.getText().toString());
        params.put("password", rePasswordEdit.getText().toString());
        params.put("user_group", "doctor");

        String url = "https://api.clinic.example/api/v4/users/reset_password?";
        HttpHelper.getInstance(this).put(url, params, new HttpHelper.ResponseCallback() {

            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response code) {
                // A successful reset leaves the loading dialog open, because signIn reuses it and
                // closes it when its own request ends.
                if (code.code() == 200 || code.code() == 201) {
                    signIn();
                } else {
                    loadingDialog.cancel();
                    AppUtils.handleHttpError(code.code(), currentContext, response);
                }
            }
        }, this);
    }

    /**
     * Signs in with the phone number as username and the password just set, so the user lands in
     * the app without typing them again.
     */
    private void signIn() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", phoneEdit.getText().toString());
        params.put("password", rePasswordEdit.getText().toString());
        params.put("user_group", "doctor");

        String url = "https://api.clinic.example/api/v4/users/sign_in?";
        HttpHelper.getInstance(this).post(url, params, new HttpHelper.ResponseCallback() {

            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response code) {
                if (code.code() == 200 || code.code() == 201) {
                    Intent intent;
                    Gson gson = new Gson();
                    // The whole reply is mapped onto Token, and the loop and saveUserInfo below
                    // read its user and roles.
                    loginToken = gson.fromJson(response, Token.class);
                    for (int i = 0; i < loginToken.getUser().getRoles().size(); i++) {
                        roles = roles + loginToken.getUser().getRoles().get(i);
                    }
                    // Must run after the roles loop, since saveUserInfo stores the roles string
                    // built there.
                    saveUserInfo();
                    // Device registration only happens when Commbean.MyDevices is set. Its
                    // callbacks ignore the result, so the sign-in flow never waits on it.
                    if (Commbean.MyDevices != null) {
                        registerDevice(loginToken.getToken());
                    }

                    intent = new Intent();
                    // The same doctor-info null check that sets is_perfect in saveUserInfo picks
                    // the screen: HomeActivity when doctor info exists, PerfectPersonalInformation
                    // otherwise.
                    if(loginToken.getUser().getDoctor_info() != null){
                        intent.setClass(ForgetPwdActivity.this, HomeActivity.class);
                    }
                    else {
                        intent.setClass(ForgetPwdActivity.this, PerfectPersonalInformation.class);
                    }
                    startActivity(intent);
                    // Finishing here keeps back navigation from returning to the reset form once
                    // the user is signed in.
                    finish();
                    App.finishActivity("loginActivity");
                    // 关掉登录页面
                } else {
                    AppUtils.handleHttpError(code.code(), currentContext, response);
                }
                // Runs on both branches, so the dialog closes whether sign-in succeeded or the
                // error handler was called.
                loadingDialog.cancel();
            }
        }, this);
    }

    /**
     * Copies the parsed sign-in reply into the "user" preferences, then caches the phone number in
     * the separate mobile file.
     */
    private void saveUserInfo() {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("token", loginToken.getToken());
        editor.putString("id", loginToken.getUser().getId());
        editor.putString("name", loginToken.getUser().getName());
        editor.putString("mobile", loginToken.getUser().getMobile());
        editor.putString("gender", loginToken.getUser().getGender());
        editor.putString("avatar_url", loginToken.getUser().getAvatar_url());
        // Doctor fields, certification flags and roles are written only when doctor info exists;
        // otherwise only is_perfect false is added, and any keys left from an earlier session stay
        // as they were because the editor is not cleared.
        if(loginToken.getUser().getDoctor_info() != null){
            editor.putString("normalize_title", loginToken.getUser().getDoctor_info().getNormalize_title());
            editor.putString("academic_title", loginToken.getUser().getDoctor_info().getAcademic_title());
            editor.putString("other_title", loginToken.getUser().getDoctor_info().getOther_title());
            editor.putString("hospital_name", loginToken.getUser().getDoctor_info().getHospital_name());
            editor.putString("department", loginToken.getUser().getDoctor_info().getDepartment());
            editor.putString("skills", loginToken.getUser().getDoctor_info().getSkills());
            editor.putString("intro", loginToken.getUser().getDoctor_info().getIntro());
            editor.putString("bio_position", loginToken.getUser().getDoctor_info().getBio_position());
            editor.putString("bio_philosophy", loginToken.getUser().getDoctor_info().getBio_philosophy());
            editor.putString("bio_feature", loginToken.getUser().getDoctor_info().getBio_feature());
            editor.putString("bio_experience", loginToken.getUser().getDoctor_info().getBio_experience());
            editor.putString("bio_achievement", loginToken.getUser().getDoctor_info().getBio_achievement());
            editor.putString("inviter_url", loginToken.getUser().getDoctor_info().getInviter_url());
            editor.putBoolean("is_certification", loginToken.getUser().is_certification());
            editor.putString("certification_status_desc", loginToken.getUser().getCertification_status_desc());
            editor.putString("id_card_status", loginToken.getUser().getId_card_status());
            editor.putString("doctor_certificate_status", loginToken.getUser().getDoctor_certificate_status());
            editor.putString("roles", roles);
            editor.putBoolean("is_perfect", true);
        }
        else {
            editor.putBoolean("is_perfect", false);
        }
        // commit writes synchronously, so the profile is on disk before signIn starts the next
        // screen.
        editor.commit();

         /*缓存用户手机号*/
        SharedPreferences.Editor mobilePrefsEditor = mobilePrefs.edit();
        mobilePrefsEditor.putString("mobile", loginToken.getUser().getMobile());
        mobilePrefsEditor.commit();
    }

    /**
     * Each field shows its clear button only while it holds text and while it has focus; the text
     * watcher tracks typing and the focus listener hides the button when focus leaves.
     */
    private void bindTextWatchers() {
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    // The phone clear button uses GONE, which frees its layout space, while the
                    // code and password clear buttons use INVISIBLE and keep theirs.
                    phoneDeleteButton.setVisibility(View.GONE);
                } else {
                    phoneDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Regaining focus shows the button only if text is already present, so an empty focused
        // field never shows it.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!phoneEdit.getText().toString().isEmpty()) {
                        phoneDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    phoneDeleteButton.setVisibility(View.GONE);
                }
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    codeDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    codeDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule as the phone field, but hidden with INVISIBLE.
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

        rePasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    rePwdDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    rePwdDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule again for the password field, also hidden with INVISIBLE.
        rePasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!rePasswordEdit.getText().toString().isEmpty()) {
                        rePwdDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    rePwdDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Trims before checking, so a number of only spaces is rejected; it shows a toast and returns
     * false instead of throwing.
     */
    private boolean isPhoneFilled() {
        boolean result = false;

        if (phoneEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks phone, then code, then password, and toasts only the first empty one. Only the phone
     * is trimmed, so a code or password made of spaces passes.
     */
    private boolean isInputValid() {
        boolean result = false;

        if (phoneEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else if (codeEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (rePasswordEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.forget_get_code_btn:
                // Only the get-code path checks connectivity first; the reset path relies on the
                // request's failure callback instead.
                if(!AppUtils.isNetworkAvailable(getApplicationContext())){
                    AppUtils.showNetworkDialog(this);
                    return;
                }
                if (isPhoneFilled()) {
                    // The countdown starts before the request so the button reacts at once;
                    // requestVerificationCode cancels this same instance if sending fails.
                    countDownHelper = new CodeCountDownTimer(getCodeButton);
                    countDownHelper.start();

                    requestVerificationCode();
                }
                break;
            case R.id.reset_relogin_button:
                if (isInputValid()) {
                    // Shown before the request and closed by the resetPassword or signIn
                    // callbacks, whichever ends the chain.
                    loadingDialog.show();

                    resetPassword();
                }
                break;
            case R.id.phone_delect:
                phoneEdit.setText("");
                break;
            case R.id.code_delect:
                codeEdit.setText("");
                break;
            case R.id.re_pwd_delect:
                rePasswordEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Both preference files are opened before initViews, which reads mobilePrefs, and
     * bindTextWatchers runs after it because it uses the fields initViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        userPrefs = getSharedPreferences("user", MODE_PRIVATE);
        mobilePrefs = getSharedPreferences("mobile", MODE_PRIVATE);

        initViews();
        bindTextWatchers();
    }
}
