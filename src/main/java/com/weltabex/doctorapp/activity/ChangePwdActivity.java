/*
 * Lets the signed-in doctor set a new password with an SMS verification code, then signs in again
 * with that password and opens HomeActivity. onCreate opens the "user" preferences, then initViews
 * finds the views and listeners, then bindTextWatchers wires the clear buttons. The get-code click
 * checks the network and the phone, starts the countdown and posts the code request; its error
 * paths stop the countdown. The reset click validates all three fields, shows the shared loading
 * dialog and sends the reset; a 200 or 201 chains into signIn, which stores the returned token and
 * replaces this screen with HomeActivity.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Token;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.CodeCountDownTimer;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText, phoneText;
    private LinearLayout titleLeftLayout;
    private Button getCodeButton, resetButton;
    private EditText codeEdit, passwordEdit;
    private ImageButton codeClearButton, pwdClearButton;
    /**
     * Drives the get-code button's countdown. It is started by onClick before the request goes
     * out, and it is cancelled only by the request's error paths, which also put the button back
     * in service.
     */
    private CodeCountDownTimer countDownTimer;
    /**
     * One loading dialog is shared by the reset and sign-in requests. It is shown before
     * resetPassword and cancelled in their callbacks.
     */
    private Dialog progressDialog;
    /**
     * Opened in onCreate before any view exists. signIn writes the token here, so it must be set
     * before any request can complete.
     */
    private SharedPreferences preferences;

    private void initViews() {

        titleText = findViewById(R.id.title_content);
        titleLeftLayout = findViewById(R.id.title_left_lout);
        getCodeButton = findViewById(R.id.forget_get_code_btn);
        resetButton = findViewById(R.id.reset_relogin_button);
        phoneText = findViewById(R.id.phone_text);
        codeEdit = findViewById(R.id.code_text);
        passwordEdit = findViewById(R.id.re_password);
        codeClearButton = findViewById(R.id.code_delect);
        pwdClearButton = findViewById(R.id.re_pwd_delect);
        progressDialog = DialogUtils.createLoadingDialog((Context) this, "");
        // The timer is bound to the button it counts down on, so the button has to be found first.
        countDownTimer = new CodeCountDownTimer(getCodeButton);

        titleLeftLayout.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        codeClearButton.setOnClickListener(this);
        pwdClearButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        // The number comes from AppUtils.getMobile. resetPassword and signIn read it back from
        // this view, so all three requests send the same number.
        phoneText.setText(AppUtils.getMobile(this));
        titleText.setText(R.string.change_pwd_title);
    }

    /**
     * Posts the stored mobile number, the "doctor" group and the "reset_password" category. A 200
     * or 201 needs no handling because the countdown is already running. Any other outcome stops
     * the timer and restores the button's label and enabled state so the user can ask again.
     */
    private void requestVerificationCode() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", AppUtils.getMobile(this));
        params.put("user_group", "doctor");
        params.put("category", "reset_password");

        HttpHelper httpHelper = HttpHelper.getInstance(this);
        httpHelper.post("https://api.example/api/v4/mobile_verifications?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                if (countDownTimer != null) countDownTimer.cancel();
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);

                progressDialog.cancel();
                // A transport failure is reported as status 500 with an empty body, as in every
                // callback in this file.
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String resBody, Response response) {
                // Only 200 and 201 count as success. For example, a 429 cancels the countdown,
                // restores the button and passes the code and body to handleHttpError.
                if (response.code() != 200 && response.code() != 201) {
                    if (countDownTimer != null) countDownTimer.cancel();
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);

                    AppUtils.handleHttpError(response.code(), currentContext, resBody);
                }
            }
        }, this);
    }

    /**
     * Sends a PUT with the phone, the typed code, the new password and the group. On success it
     * shows a toast and calls signIn with the same phone and password. The loading dialog is
     * cancelled after either branch.
     */
    private void resetPassword() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneText.getText().toString());
        params.put("verification_code", codeEdit.getText().toString());
        params.put("password", passwordEdit.getText().toString());
        params.put("user_group", "doctor");

        HttpHelper httpHelper = HttpHelper.getInstance(this);
        httpHelper.put("https://api.example/api/v4/users/reset_password?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                progressDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String resBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    ToastUtils.showToast(ChangePwdActivity.this, "修改成功");
                    // The password is not re-entered: signIn reuses the value still in
                    // passwordEdit, so that field must not be cleared before this point.
                    signIn();
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, resBody);
                }
                progressDialog.cancel();
            }
        }, this);
    }

    /**
     * Logs in with login_type "password", using the phone as the username. A 200 or 201 body is
     * parsed into a Token. Its value is saved under the key "token", then HomeActivity is started.
     */
    private void signIn() {
        Map<String, String> params = new HashMap<>();
        params.put("username", phoneText.getText().toString());
        params.put("password", passwordEdit.getText().toString());
        params.put("user_group", "doctor");
        params.put("login_type", "password");

        HttpHelper httpHelper = HttpHelper.getInstance(this);
        httpHelper.post("https://api.example/api/v4/users/sign_in?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                progressDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String resBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Token token = new Gson().fromJson(resBody, Token.class);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("token", token.getToken());
                    // commit() writes synchronously, so the new token is stored before
                    // HomeActivity starts.
                    editor.commit();

                    Intent intent = new Intent();
                    intent.setClass(ChangePwdActivity.this, HomeActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from HomeActivity does not return to
                    // the reset form.
                    finish();
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, resBody);
                }

                progressDialog.cancel();
            }
        }, currentContext);
    }

    /**
     * Each clear button is visible only while its field has text. The text watchers react to every
     * edit, including setText("") from a clear click. The focus listeners hide the button on blur
     * and show it again on focus only when text is present.
     */
    private void bindTextWatchers() {
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field (for example after a clear click) hides the button, and any other
                // length shows it.
                if (s.toString().length() == 0) {
                    codeClearButton.setVisibility(View.INVISIBLE);
                } else {
                    codeClearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus on an empty field leaves the button as it was, which the text
                    // watcher has already hidden.
                    if (!codeEdit.getText().toString().isEmpty()) {
                        codeClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    codeClearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    pwdClearButton.setVisibility(View.INVISIBLE);
                } else {
                    pwdClearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!passwordEdit.getText().toString().isEmpty()) {
                        pwdClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    pwdClearButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Only checks that the trimmed phone text is non-empty. It does not check the number's format
     * or length.
     */
    private boolean checkPhone() {
        String phone = phoneText.getText().toString().trim();
        if (phone.isEmpty()){
            Toast.makeText(this,"手机号码不能为空",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checks the phone, then the code, then the password, and stops at the first empty one with
     * its own toast. The code and password are not trimmed, so a value of only spaces passes.
     */
    private boolean checkInputs() {
        String phone = phoneText.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(ChangePwdActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        String code = codeEdit.getText().toString();
        if (code.isEmpty()) {
            Toast.makeText(ChangePwdActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return false;
        }

        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            Toast.makeText(ChangePwdActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        preferences = getSharedPreferences("user", MODE_PRIVATE);

        initViews();
        // Must run after initViews, because the watchers attach to the views found there.
        bindTextWatchers();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.forget_get_code_btn:
                // Only the get-code path checks connectivity first. The reset path relies on the
                // request's failure callback.
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    if (checkPhone()){
                        // The countdown starts before the request is sent, so the button is
                        // disabled at once. A failed request undoes this in its callback.
                        countDownTimer.start();
                        requestVerificationCode();
                    }
                }else {
                    AppUtils.showNetworkDialog(this);
                }
                break;
            case R.id.reset_relogin_button:
                if (checkInputs()) {
                    // The dialog is shown before the request, and the reset or sign-in callbacks
                    // cancel it.
                    progressDialog.show();
                    resetPassword();
                }
                break;
            case R.id.phone_delect:
                phoneText.setText("");
                break;
            case R.id.code_delect:
                // Setting empty text also fires the watcher, which hides this clear button.
                codeEdit.setText("");
                break;
            case R.id.re_pwd_delect:
                passwordEdit.setText("");
                break;
        }
    }
}
