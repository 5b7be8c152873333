/*
 * Runs the doctor sign-up screen, which collects a phone number, a verification code and a
 * password and posts them to the server. Tapping the code button checks the phone field, starts a
 * countdown on that button and requests a code; a failed request cancels the countdown and
 * re-enables the button. Tapping sign-up checks all three fields, shows the loading dialog and
 * posts them. A 200 or 201 reply is parsed into the token field, which saveUserInfo and
 * registerDevice then read before the next screen opens.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
 * Acts as its own click listener for every button and as the touch listener of the form layout;
 * onClick and onTouch dispatch on the view id.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
    private Button getCodeButton, signLoginButton;
    private ImageButton phoneDeleteButton, codeDeleteButton, passwordDeleteButton;
    private EditText phoneEditText, codeEditText, passwordEditText;
    private LinearLayout registerLayout, titleLeftLayout;
    private TextView serviceAgreementText, titleText;
    /**
     * A new timer is created on each accepted code request. That request's callbacks cancel
     * whichever timer is current when the request fails.
     */
    private CodeCountDownTimer countDownTimer;
    private InputMethodManager inputMethodManager;
    private SharedPreferences userPreferences, mobilePreferences;
    private Dialog loadingDialog;
    /**
     * Null until a sign-up reply succeeds, and saveUserInfo and the device registration both read
     * it, so they must run only after it is set.
     */
    private Token token;


    /**
     * Posts the device details together with the new auth token, and is called only from the
     * successful sign-up path. The version entry holds the device model, app_version the version
     * code and system_version the Android release. Both callbacks are empty, so the screen moves
     * on whatever the outcome.
     */
    private void registerDevice(String token)
    {
        Map<String, String> map = new HashMap<>();
        map.put("Authorization", token);
        map.put("platform", "android");
        // The device_token field carries Commbean.MyDevices, which is why signUp only calls
        // this method when that value is non-null.
        map.put("device_token", Commbean.MyDevices);
        map.put("version", android.os.Build.MODEL);
        map.put("bundle_config", AppUtils.getBuildEnv());
        map.put("app_version", String.valueOf(TextUtil.getVersionCode(this)));
        map.put("system_version", android.os.Build.VERSION.RELEASE);
        HttpHelper.getInstance(this).post("https://api.example/api/v4/devices?", map, new HttpHelper.ResponseCallback()
        {
            @Override
            public void onFailure(IOException e)
            {

            }

            @Override
            public void onSuccess(String response, Response responseBody)
            {
            }
        }, this);
    }

    /**
     * Must run after setContentView, since every field is found by id in that layout, and before
     * initTextWatchers, which uses these fields. The form layout gets both listeners: taps reach
     * onClick and drags reach onTouch.
     */
    private void initViews()
    {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        registerLayout = (LinearLayout) findViewById(R.id.register_lout);
        // This one loading dialog is reused by every sign-up attempt.
        loadingDialog = DialogUtils.createLoadingDialog((Context) this, "");
        signLoginButton = (Button) findViewById(R.id.sign_login_button);
        getCodeButton = (Button) findViewById(R.id.get_code_btn);
        phoneDeleteButton = (ImageButton) findViewById(R.id.phone_delete);
        codeDeleteButton = (ImageButton) findViewById(R.id.code_delete);
        passwordDeleteButton = (ImageButton) findViewById(R.id.password_delete);
        phoneEditText = (EditText) findViewById(R.id.phone_text);
        codeEditText = (EditText) findViewById(R.id.code_text);
        passwordEditText = (EditText) findViewById(R.id.password_text);
        serviceAgreementText = (TextView) findViewById(R.id.doctor_service_agreement);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The token goes to the user file and the phone number to the mobile file;
        // SelectCityActivity also writes its city key into the mobile file.
        userPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        mobilePreferences = getSharedPreferences("mobile", Context.MODE_PRIVATE);

        signLoginButton.setOnClickListener(this);
        phoneDeleteButton.setOnClickListener(this);
        codeDeleteButton.setOnClickListener(this);
        passwordDeleteButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);
        registerLayout.setOnClickListener(this);
        serviceAgreementText.setOnClickListener(this);
        registerLayout.setOnTouchListener(this);
        titleText.setText(R.string.register_text);

    }

    /**
     * Asks the server to send a registration code to the typed number for the doctor group.
     * checkPhone trims the text only to test for emptiness, so any leading or trailing spaces are
     * sent as typed.
     */
    private void requestVerificationCode()
    {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", phoneEditText.getText().toString());
        map.put("user_group", "doctor");
        map.put("category", "registration");
        HttpHelper.getInstance(this).post("https://api.example/api/v4/mobile_verifications?", map, new HttpHelper.ResponseCallback()
        {
            @Override
            public void onFailure(IOException e)
            {
                // onClick sets the timer before starting this request, and this check keeps the
                // reset from failing if it is absent.
                if (countDownTimer != null)
                {
                    countDownTimer.cancel();
                }
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);
                // An I/O failure carries no HTTP status, so it is reported with code 500 and an
                // empty body.
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response responseBody)
            {
                // A 200 or 201 means the code was sent; nothing is done, and the countdown keeps
                // running.
                if (responseBody.code() == 200 || responseBody.code() == 201)
                {
                }
                else
                {
                    // Request failed: stop the countdown and let the user try again
                    if (countDownTimer != null)
                    {
                        countDownTimer.cancel();
                    }
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                    AppUtils.handleHttpError(responseBody.code(), currentContext, response);
                }
            }
        }, this);
    }

    /**
     * Posts phone, code, password and the doctor group. onClick shows the loading dialog before
     * calling, and each callback path cancels it.
     */
    private void signUp()
    {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", phoneEditText.getText().toString());
        map.put("verification_code", codeEditText.getText().toString());
        map.put("user_group", "doctor");
        map.put("password", passwordEditText.getText().toString());
        HttpHelper.getInstance(this).post("https://api.example/api/v4/users/sign_up?", map, new HttpHelper.ResponseCallback()
        {
            @Override
            public void onFailure(IOException e)
            {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response responseBody)
            {
                if (responseBody.code() == 200 || responseBody.code() == 201)
                {
                    Gson gson = new Gson();
                    // saveUserInfo reads the mobile number from this Token's user object, so the
                    // reply must include one.
                    token = gson.fromJson(response, Token.class);
                    saveUserInfo();
                    if (Commbean.MyDevices != null)
                    {
                        registerDevice(token.getToken());
                    }
                    // On success the next screen opens, App.finishActivity gets the guide screen's
                    // name, and this screen finishes.
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, PerfectPersonalInformation.class);
                    startActivity(intent);
                    App.finishActivity("LoginGuideActivity");
                    finish();
                }
                else
                {
                    AppUtils.handleHttpError(responseBody.code(), currentContext, response);
                }
                // Runs after either branch, so the dialog closes on success and on server errors
                // alike; onFailure closes it itself.
                loadingDialog.cancel();
            }
        }, currentContext);
    }

    /**
     * Stores the token and the mobile number returned by the server, not the typed one. commit
     * writes synchronously.
     */
    private void saveUserInfo()
    {
        SharedPreferences.Editor userEditor = userPreferences.edit();
        userEditor.putString("token", token.getToken());
        userEditor.commit();
        SharedPreferences.Editor mobileEditor = mobilePreferences.edit();
        mobileEditor.putString("mobile", token.getUser().getMobile());
        mobileEditor.commit();
    }

    /**
     * Gives each of the three fields the same pair of listeners, so a field's delete button shows
     * only while that field has focus and holds text. Erasing the text hides it, and so does
     * losing focus, even when text remains.
     */
    private void initTextWatchers()
    {
        phoneEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                // Tested on the new text, so erasing the last character hides the button at once.
                if (s.toString().length() == 0)
                {
                    phoneDeleteButton.setVisibility(View.INVISIBLE);
                }
                else
                    phoneDeleteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {


            }
        });

        // The watcher fires only on edits, so gaining focus shows the button here, and only for
        // non-empty text.
        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (!phoneEditText.getText().toString().isEmpty())
                        phoneDeleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    phoneDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                if (s.toString().length() == 0)
                {
                    codeDeleteButton.setVisibility(View.INVISIBLE);
                }
                else
                    codeDeleteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (!codeEditText.getText().toString().isEmpty())
                        codeDeleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    codeDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                if (s.toString().length() == 0)
                {
                    passwordDeleteButton.setVisibility(View.INVISIBLE);
                }
                else
                    passwordDeleteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (!passwordEditText.getText().toString().isEmpty())
                        passwordDeleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    passwordDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Checks only that the trimmed phone text is non-empty, not its format; a blank entry shows a
     * toast and returns false.
     */
    private boolean checkPhone()
    {
        boolean result = false;
        if (phoneEditText.getText().toString().trim().isEmpty())
        {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        }
        else
            result = true;
        return result;
    }

    /**
     * Stops at the first blank field in phone, code, password order, so only one toast appears.
     * With phone and password both blank, only the phone toast shows. Text of only spaces counts
     * as blank.
     */
    protected boolean checkInput()
    {
        boolean result = false;
        if (phoneEditText.getText().toString().trim().isEmpty())
        {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        }
        else if (codeEditText.getText().toString().trim().isEmpty())
        {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        }
        else if (passwordEditText.getText().toString().trim().isEmpty())
        {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        }
        else
            result = true;

        return result;
    }

    /**
     * Both server actions check connectivity first; without a network the network dialog is shown
     * and no field is validated.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.sign_login_button:
                if (AppUtils.isNetworkAvailable(getApplicationContext()))
                {
                    if (checkInput())
                    {
                        loadingDialog.show();
                        signUp();
                    }
                }
                else
                {
                    AppUtils.showNetworkDialog(this);
                }
                break;
            case R.id.get_code_btn:
                if (AppUtils.isNetworkAvailable(getApplicationContext()))
                {
                    if (checkPhone())
                    {
                        // The countdown starts before the request is sent, so the button reacts at
                        // once.
                        countDownTimer = new CodeCountDownTimer(getCodeButton);
                        countDownTimer.start();
                        requestVerificationCode();
                    }
                }
                else
                {
                    AppUtils.showNetworkDialog(this);
                }

                break;
            // A tap on the form clears focus from all three fields, which through their focus
            // listeners also hides every delete button, then hides the keyboard.
            case R.id.register_lout:
                phoneEditText.clearFocus();
                codeEditText.clearFocus();
                passwordEditText.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                break;
            // Clearing the text fires the field's watcher, which hides this delete button.
            case R.id.phone_delete:
                phoneEditText.setText("");
                break;
            case R.id.code_delete:
                codeEditText.setText("");
                break;
            case R.id.password_delete:
                passwordEditText.setText("");
                break;
            case R.id.doctor_service_agreement:
                startActivity(new Intent(RegisterActivity.this, UserServiceProtocolActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * setContentView must come first because initViews looks up views in that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        initTextWatchers();

    }

    /**
     * Returns false so the event is not consumed and the layout's click listener still gets taps.
     * Only ACTION_MOVE on the form is acted on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
            case R.id.register_lout:
                // Dragging over the form hides the keyboard
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    phoneEditText.clearFocus();
                    codeEditText.clearFocus();
                    passwordEditText.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                    inputMethodManager.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
                    inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                }
                break;
        }
        return false;
    }

}
