/*
 * Runs the password sign-in form inside a LoginActivity, which it casts its context to. The
 * constructors inflate the layout and wire the click and touch listeners, then attach the text and
 * focus listeners that show or hide each field's clear button. A login tap checks the network and
 * the two fields, shows a loading dialog and posts the credentials. On a 200 or 201 reply it
 * parses a Token into the token and roles fields, which saveUserInfo then writes to the "user" and
 * "mobile" preferences. It then may register the device and moves to the home screen or the
 * profile-completion screen.
 */
package com.weltabex.doctorapp.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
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
import com.weltabex.doctorapp.activity.ForgetPwdActivity;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.activity.LoginActivity;
import com.weltabex.doctorapp.activity.PerfectPersonalInformation;
import com.weltabex.doctorapp.entity.Token;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class PasswordView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	private TextView forgetText;
	private Button loginButton;
	private EditText phoneText;
	private EditText passwordText;
	private ImageButton phoneDelete;
	private ImageButton pwdDelete;

	View rootView;
	private LinearLayout guideLayout;

	/**
	 * Cast from the view's context in initViews, so constructing this view with any context other
	 * than a LoginActivity throws ClassCastException.
	 */
	private LoginActivity loginActivity;
	private SharedPreferences userPrefs;
	private SharedPreferences mobilePrefs;

	private Dialog loadingDialog;
	private InputMethodManager inputMethodManager;
	/**
	 * Set only in the sign-in success callback and read by saveUserInfo, so saveUserInfo must run
	 * after parsing.
	 */
	private Token token;

	/**
	 * Role names joined with no separator; written to preferences only when the user has doctor
	 * info.
	 */
	private String roles = "";

	/**
	 * Every constructor calls bindTextWatchers, so the delete buttons follow text and focus.
	 */
	public PasswordView(Context context) {
		super(context);
		initViews();
		bindTextWatchers();
	}

	public PasswordView(Context context, AttributeSet attr) {
		super(context, attr);
		initViews();
		bindTextWatchers();
	}

	@SuppressLint("NewApi")
	public PasswordView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		initViews();
		bindTextWatchers();
	}

	/**
	 * Both callbacks are empty, so a failed or rejected registration never blocks or changes the
	 * login flow. Commbean.MyDevices is sent as device_token, which is why the caller checks
	 * it for null first.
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
		// Passing this as root attaches the layout's children to this LinearLayout, which is why
		// the findViewById calls below find them.
		rootView = View.inflate(getContext(), R.layout.view_password, this);
		loginActivity = (LoginActivity) getContext();
		// Created once per view and reused by every sign-in attempt; shown on the login tap and
		// cancelled in the request callbacks.
		loadingDialog = DialogUtils.createLoadingDialog((Context) loginActivity, "");
		loginButton = (Button) findViewById(R.id.login_button);
		forgetText = (TextView) findViewById(R.id.forget_text);
		phoneDelete = (ImageButton) findViewById(R.id.phone_delete);
		pwdDelete = (ImageButton) findViewById(R.id.pwd_delete);
		phoneText = (EditText) findViewById(R.id.phone_text);
		passwordText = (EditText) findViewById(R.id.password);

		guideLayout = (LinearLayout) findViewById(R.id.activity_login_guide_lout);
		inputMethodManager = (InputMethodManager) loginActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		userPrefs = loginActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
		mobilePrefs = loginActivity.getSharedPreferences("mobile",
				Context.MODE_PRIVATE);

		forgetText.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		phoneDelete.setOnClickListener(this);
		pwdDelete.setOnClickListener(this);
		guideLayout.setOnClickListener(this);
		// onTouch returns false, so the same taps still reach onClick.
		guideLayout.setOnTouchListener(this);
		
		forgetText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetText.getPaint().setAntiAlias(true);

		// Runs before bindTextWatchers, so the phone watcher does not see this prefilled text.
		phoneText.setText(AppUtils.getMobile(loginActivity));
	}

	private void bindTextWatchers() {
		phoneText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// INVISIBLE rather than GONE keeps the button's space, so the field's layout does
				// not shift while typing.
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
				// Focus gain shows the button only when there is text, and focus loss always hides
				// it, so only the focused field can show its clear button.
				if (hasFocus) {
					if (!phoneText.getText().toString().isEmpty()) {
						phoneDelete.setVisibility(View.VISIBLE);
					}
				} else {
					phoneDelete.setVisibility(View.INVISIBLE);
				}
			}
		});

		passwordText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() == 0) {
					pwdDelete.setVisibility(View.INVISIBLE);
				} else {
					pwdDelete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (!passwordText.getText().toString().isEmpty()) {
						pwdDelete.setVisibility(View.VISIBLE);
					}
				} else {
					pwdDelete.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * The credentials and login type go in the map handed to HttpHelper.post; results come back
	 * through the callback below, with BaseActivity.currentContext as the last argument.
	 */
	private void signIn() {
		Map<String, String> headers = new HashMap<>();
		headers.put("username", phoneText.getText().toString());
		headers.put("password", passwordText.getText().toString());
		headers.put("user_group", "doctor");
		headers.put("login_type", "password");
		HttpHelper.getInstance(loginActivity).post("https://api.example/api/v4/users/sign_in?", headers, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				// Cancelled first so the spinner is not left on screen when the request fails.
				loadingDialog.cancel();
				// A transport failure is reported as code 500 with an empty body.
				AppUtils.handleHttpError(500,BaseActivity.currentContext, "");
			}

			@Override
			public void onSuccess(String responseContent, Response response) {

				// Only 200 and 201 count as success; any other code is passed with its body to
				// handleHttpError.
				if (response.code() == 200 || response.code() == 201) {
					Gson gson = new Gson();
					token = gson.fromJson(responseContent, Token.class);
					// Names are appended with no separator, so roles ["a","b"] give "ab".
					for (int i = 0; i < token.getUser().getRoles().size(); i++) {
						roles = roles + token.getUser().getRoles().get(i);
					}
					// Must follow the parsing and the roles loop, since saveUserInfo reads both
					// fields.
					saveUserInfo();

					// The device registration's callbacks do nothing, so this flow goes on without
					// waiting for it.
					if(Commbean.MyDevices!=null)
						registerDevice(token.getToken());

					Intent intent = new Intent();
					// A user without doctor info is sent to complete the profile instead of the
					// home screen.
					if (token.getUser().getDoctor_info() != null) {
						intent.setClass(loginActivity, HomeActivity.class);
					} else {
						intent.setClass(loginActivity,
								PerfectPersonalInformation.class);
					}
					loginActivity.startActivity(intent);
					// Closes the guide screen by name and then this login screen, so Back from the
					// next screen does not return to them.
					App.finishActivity("LoginGuideActivity");
					loginActivity.finish();
				} else {
					AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, responseContent);
				}
				// Reached for both success and error codes, so the dialog is closed on every
				// reply.
				loadingDialog.cancel();
			}
		}, BaseActivity.currentContext);
	}

	/**
	 * Uses commit, which writes synchronously, so the values are stored before the next activity
	 * is started.
	 */
	private void saveUserInfo() {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString("token", token.getToken());
		editor.putString("id", token.getUser().getId());
		editor.putString("name", token.getUser().getName());
		editor.putString("mobile", token.getUser().getMobile());
		editor.putString("gender", token.getUser().getGender());
		editor.putString("avatar_url", token.getUser().getAvatar_url());
		// The doctor fields, certification state and roles are written only in this branch;
		// is_perfect records which branch ran.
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

	/**
	 * Trimming applies only to the check; the untrimmed text is what signIn sends. The phone field
	 * is checked first, so at most one toast shows.
	 */
	protected boolean validateInput() {
		boolean valid = false;
		if (phoneText.getText().toString().trim().isEmpty()) {
			Toast.makeText(loginActivity, "手机号码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (passwordText.getText().toString().trim().isEmpty()) {
			Toast.makeText(loginActivity, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id to the listeners attached in initViews.
		switch (v.getId()) {
		case R.id.phone_delete:
			phoneText.setText("");
			break;
		case R.id.pwd_delete:
			passwordText.setText("");
			break;
		// Clearing focus on both fields makes their focus listeners hide the clear buttons; the
		// keyboard is hidden for both window tokens.
		case R.id.activity_login_guide_lout:
			phoneText.clearFocus();
			passwordText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(
					phoneText.getWindowToken(), 0);
			inputMethodManager.hideSoftInputFromWindow(
					passwordText.getWindowToken(), 0);
			break;
		case R.id.forget_text:
			Intent intent = new Intent();
			intent.setClass(loginActivity, ForgetPwdActivity.class);
			loginActivity.startActivity(intent);
			break;
		case R.id.login_button:
			// The network is checked before the fields, so offline taps show the network dialog
			// and send no request.
			if (AppUtils.isNetworkAvailable(loginActivity.getApplicationContext())) {
				if (validateInput()) {
					// Shown before the request starts; both callbacks in signIn cancel it.
					loadingDialog.show();
					signIn();

				}
			} else {
				AppUtils.showNetworkDialog(loginActivity);
			}

			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.activity_login_guide_lout:
			// Only a drag on the background dismisses the keyboard; a plain tap is handled by
			// onClick.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				phoneText.clearFocus();
				passwordText.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(
						phoneText.getWindowToken(), 0);
				inputMethodManager.hideSoftInputFromWindow(
						passwordText.getWindowToken(), 0);
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still fires.
		return false;
	}
}
