/*
 * Runs the verification-code sign-in form inside a LoginActivity, which it casts its context to.
 * The constructors inflate the layout, wire click listeners and attach the text and focus
 * listeners that toggle each field's clear button. Tapping the get-code button checks the network
 * and phone, starts a countdown on that button and requests a code; any failed request cancels the
 * countdown and restores the button. The login tap checks both fields, shows a loading dialog and
 * posts the phone and code. On a 200 or 201 reply the parsed Token is saved to preferences, the
 * device may be registered and the next screen opened.
 */
package com.weltabex.doctorapp.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.activity.LoginActivity;
import com.weltabex.doctorapp.activity.PerfectPersonalInformation;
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

public class VerificationCodeView extends LinearLayout implements
		View.OnClickListener {

	private Button loginButton;
	private Button getCodeButton;
	private EditText phoneText;
	private EditText codeText;
	private ImageButton phoneDelete;
	private ImageButton codeDelete;

	View rootView;
	/**
	 * A new timer is made on each get-code tap; getCode's failure paths cancel the latest one.
	 */
	private CodeCountDownTimer countDownHelper;
	private LoginActivity loginActivity;
	/**
	 * Set in the sign-in success callback and read by saveUserInfo, so parsing must come first.
	 */
	private Token token;

	private SharedPreferences userPrefs;
	private SharedPreferences mobilePrefs;

	private Dialog loadingDialog;

	/**
	 * Role names joined with no separator, stored only when the user has doctor info.
	 */
	private String roles = "";

	/**
	 * Every constructor calls bindListeners, so the delete buttons follow text and focus.
	 */
	public VerificationCodeView(Context context) {
		super(context);
		initViews();
		bindListeners();
	}

	public VerificationCodeView(Context context, AttributeSet attr) {
		super(context, attr);
		initViews();
		bindListeners();
	}

	@SuppressLint("NewApi")
	public VerificationCodeView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		initViews();
		bindListeners();
	}

	/**
	 * Both callbacks are empty, so the registration result never affects login.
	 * Commbean.MyDevices is sent as device_token, hence the null check at the call site.
	 */
	private void registerDevice(String authorization){
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", authorization);
		headers.put("platform", "android");
		headers.put("device_token", Commbean.MyDevices);
		headers.put("version", Build.MODEL);
		headers.put("bundle_config", AppUtils.getBuildEnv());
		headers.put("app_version", String.valueOf(TextUtil.getVersionCode(loginActivity)));
		headers.put("system_version", Build.VERSION.RELEASE);
		HttpHelper.getInstance(loginActivity).post("https://api.example/api/v4/devices?", headers, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
			}

			@Override
			public void onSuccess(String responseContent, Response response) {

			}
		}, this);
	}

	private void initViews() {
		// Passing this as root attaches the inflated children to this view so the lookups below
		// find them.
		rootView = View.inflate(getContext(), R.layout.view_verification_code,
				this);
		// Throws ClassCastException if the view is built with a context other than a
		// LoginActivity.
		loginActivity = (LoginActivity) getContext();
		loadingDialog = DialogUtils.createLoadingDialog((Context) loginActivity, "");
		loginButton = (Button) findViewById(R.id.login_button);
		getCodeButton = (Button) findViewById(R.id.get_code_btn);
		phoneDelete = (ImageButton) findViewById(R.id.phone_delete);
		codeDelete = (ImageButton) findViewById(R.id.code_delete);
		phoneText = (EditText) findViewById(R.id.phone_text);
		codeText = (EditText) findViewById(R.id.code_text);
		userPrefs = loginActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
		mobilePrefs = loginActivity.getSharedPreferences("mobile",
				Context.MODE_PRIVATE);
		loginButton.setOnClickListener(this);
		phoneDelete.setOnClickListener(this);
		codeDelete.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		// Runs before bindListeners, so the phone watcher does not see this prefilled text.
		phoneText.setText(AppUtils.getMobile(loginActivity));
	}

	/**
	 * Sends the phone as username and the code as verification_code with login type "code"; the
	 * reply is handled like the password login.
	 */
	private void signIn() {
		Map<String, String> headers = new HashMap<>();
		headers.put("username", phoneText.getText().toString());
		headers.put("verification_code", codeText.getText().toString());
		headers.put("user_group", "doctor");
		headers.put("login_type", "code");

		HttpHelper.getInstance(loginActivity).post("https://api.example/api/v4/users/sign_in?", headers, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				// Cancel before reporting so the spinner is not left open when the request fails.
				loadingDialog.cancel();
				// A transport failure is reported as code 500 with an empty body.
				AppUtils.handleHttpError(500,BaseActivity.currentContext, "");
			}

			@Override
			public void onSuccess(String responseContent, Response response) {
				// Only 200 and 201 are success; other codes go to handleHttpError with the body.
				if (response.code() == 200 || response.code() == 201) {
					Gson gson = new Gson();
					token = gson.fromJson(responseContent, Token.class);
					// For roles ["a","b"] this yields "ab".
					for (int i = 0; i < token.getUser().getRoles().size(); i++) {
						roles = roles + token.getUser().getRoles().get(i);
					}
					// Runs after the roles loop, since it writes both token and roles.
					saveUserInfo();
					// Registration callbacks are empty, so login continues whatever its outcome.
					if(Commbean.MyDevices!=null)
						registerDevice(token.getToken());

					Intent intent = new Intent();
					// No doctor info sends the user to the profile-completion screen instead of
					// home.
					if (token.getUser().getDoctor_info() != null) {
						intent.setClass(loginActivity, HomeActivity.class);
					} else {
						intent.setClass(loginActivity,
								PerfectPersonalInformation.class);
					}
					loginActivity.startActivity(intent);
					// Finishes the guide screen and this login screen so Back does not return to
					// them.
					App.finishActivity("LoginGuideActivity");
					loginActivity.finish();
				} else {
					AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, responseContent);
				}
				// Reached for every reply, success or error, so the dialog always closes.
				loadingDialog.cancel();
			}
		}, BaseActivity.currentContext);
	}

	/**
	 * commit writes synchronously, so the next activity can read these values at once.
	 */
	private void saveUserInfo() {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString("token", token.getToken());
		editor.putString("id", token.getUser().getId());
		editor.putString("name", token.getUser().getName());
		editor.putString("mobile", token.getUser().getMobile());
		editor.putString("gender", token.getUser().getGender());
		editor.putString("avatar_url", token.getUser().getAvatar_url());
		// Doctor fields, certification state and roles are written only when doctor info exists;
		// is_perfect marks which case applied.
		if (token.getUser().getDoctor_info() != null) {
			editor.putString("normalize_title", token.getUser()
					.getDoctor_info().getNormalize_title());
			editor.putString("academic_title", token.getUser().getDoctor_info()
					.getAcademic_title());
			editor.putString("other_title", token.getUser().getDoctor_info()
					.getOther_title());
			editor.putString("hospital_name", token.getUser().getDoctor_info()
					.getHospital_name());
			editor.putString("department", token.getUser().getDoctor_info()
					.getDepartment());
			editor.putString("skills", token.getUser().getDoctor_info()
					.getSkills());
			editor.putString("intro", token.getUser().getDoctor_info()
					.getIntro());
			editor.putString("bio_position", token.getUser().getDoctor_info()
					.getBio_position());
			editor.putString("bio_philosophy", token.getUser().getDoctor_info()
					.getBio_philosophy());
			editor.putString("bio_feature", token.getUser().getDoctor_info()
					.getBio_feature());
			editor.putString("bio_experience", token.getUser().getDoctor_info()
					.getBio_experience());
			editor.putString("bio_achievement", token.getUser()
					.getDoctor_info().getBio_achievement());
			editor.putString("inviter_url",
					token.getUser().getDoctor_info().getInviter_url());
			editor.putBoolean("is_certification",
					token.getUser().is_certification());
			editor.putString("certification_status_desc",
					token.getUser().getCertification_status_desc());
			editor.putString("id_card_status", token.getUser().getId_card_status());
			editor.putString("doctor_certificate_status", token.getUser().getDoctor_certificate_status());
			editor.putString("roles", roles);
			editor.putBoolean("is_perfect", true);
		} else {
			editor.putBoolean("is_perfect", false);
		}
		editor.commit();

		// The mobile number is also kept in the separate "mobile" preferences file.
		SharedPreferences.Editor mobileEditor = mobilePrefs.edit();
		mobileEditor.putString("mobile", token.getUser().getMobile());
		mobileEditor.commit();
	}

	private void bindListeners() {
		phoneText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// INVISIBLE keeps the button's space so the field does not shift.
				if (s.toString().length() == 0) {
					phoneDelete.setVisibility(View.INVISIBLE);
				} else {
					phoneDelete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus gain shows the button only for non-empty text; focus loss always hides it.
				if (hasFocus) {
					if (!phoneText.getText().toString().isEmpty()) {
						phoneDelete.setVisibility(View.VISIBLE);
					}
				} else {
					phoneDelete.setVisibility(View.INVISIBLE);
				}
			}

		});

		codeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() == 0) {
					codeDelete.setVisibility(View.INVISIBLE);
				} else {
					codeDelete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		codeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!codeText.getText().toString().isEmpty()) {
						codeDelete.setVisibility(View.VISIBLE);
					}

				} else {
					codeDelete.setVisibility(View.INVISIBLE);
				}
			}

		});
	}

	/**
	 * Checks only the phone, since requesting a code needs no code input.
	 */
	private boolean validatePhone() {
		boolean valid = false;
		if (phoneText.getText().toString().trim().isEmpty()) {
			Toast.makeText(loginActivity, "手机号码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Requests a login code for the typed phone in the doctor group. A success reply does nothing
	 * here, leaving the countdown running.
	 */
	private void getCode() {
		Map<String, String> headers = new HashMap<>();
		headers.put("mobile", phoneText.getText().toString());
		headers.put("user_group","doctor");
		headers.put("category","login");
		HttpHelper.getInstance(loginActivity).post("https://api.example/api/v4/mobile_verifications?", headers, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				// Guards against no timer having been created.
				if (countDownHelper != null) {
					countDownHelper.cancel();
				}
				// Restores the label and re-enables the button so the user can ask again after a
				// failure.
				getCodeButton.setText("获取验证码");
				getCodeButton.setEnabled(true);
				AppUtils.handleHttpError(500,BaseActivity.currentContext, "");
			}

			@Override
			public void onSuccess(String responseContent, Response response) {
				// Any code other than 200 or 201 is treated like a transport failure and undoes
				// the countdown.
				if (response.code() != 200 && response.code() != 201) {
					if (countDownHelper != null) {
						countDownHelper.cancel();
					}
					getCodeButton.setText("获取验证码");
					getCodeButton.setEnabled(true);
					AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, responseContent);
				}
			}
		}, this);
	}

	/**
	 * Trimming is used only for the checks; the raw text is sent. Phone is checked before code, so
	 * at most one toast shows.
	 */
	protected boolean validateCodeInput() {
		boolean valid = false;

		if (phoneText.getText().toString().trim().isEmpty()) {
			Toast.makeText(loginActivity, "手机号码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (codeText.getText().toString().trim().isEmpty()) {
			Toast.makeText(loginActivity, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_delete:
			phoneText.setText("");
			break;
		case R.id.code_delete:
			codeText.setText("");
			break;
		case R.id.get_code_btn:
			// Offline taps show the network dialog and send nothing.
			if (AppUtils.isNetworkAvailable(loginActivity.getApplicationContext())) {
				if (validatePhone()) {
					// The countdown starts before the request so the button reacts at once;
					// getCode's failure paths undo it.
					countDownHelper = new CodeCountDownTimer(getCodeButton);
					countDownHelper.start();
					getCode();
				}
			} else {
				AppUtils.showNetworkDialog(loginActivity);
			}

			break;
		case R.id.login_button:
			if (AppUtils.isNetworkAvailable(loginActivity.getApplicationContext())) {
				// The dialog is shown only after both fields pass; signIn's callbacks cancel it.
				if (validateCodeInput()) {
					loadingDialog.show();
					signIn();

				}
			} else {
				AppUtils.showNetworkDialog(loginActivity);
			}

			break;
		}
	}
}
