/*
 * Shows the signed-in doctor's stored profile and lets each field be changed one at a time. Name
 * and department are edited in EditPersonalInfoActivity and the hospital in
 * SelectHospitalActivity, while gender and title use list dialogs that share one TitleAdapter.
 * Each change calls updateUserInfo with only that field set. updateUserInfo sends a PUT and, on
 * success, refreshes all five rows from the reply and stores them with savePrefs.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.TitleAdapter;
import com.weltabex.doctorapp.entity.Titles;
import com.weltabex.doctorapp.entity.Token;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class PersonalInfoEditActivity extends BaseActivity implements
		View.OnClickListener {

	private SharedPreferences preferences;

	private TextView titleView,nameText,sexText,hospitalText,departmentText,normalizeTitleText;
	private LinearLayout titleLeftLayout;
	private RelativeLayout nameLayout,sexLayout,hospitalLayout,departmentLayout,normalizeTitleLayout;
	private final int editRequestCode = 1;
	private Dialog loadingDialog;
	private TitleAdapter optionAdapter;
	private LayoutInflater inflater;
	private View dialogView;

	/**
	 * Starts empty, so the title dialog lists nothing until loadTitles succeeds and replaces this
	 * list.
	 */
	private List<String> normalizeTitles = new ArrayList<>();
	private List<String> sexOptions = new  ArrayList<>();

	/**
	 * Fills the rows from the values AppUtils returns for the current user and starts the title
	 * request. The two sex options added here are the values that updateUserInfo sends as gender.
	 */
	private void initViews(){
		titleView = (TextView)findViewById(R.id.title_content);
		titleLeftLayout = (LinearLayout)findViewById(R.id.title_left_lout);
		nameLayout = (RelativeLayout) findViewById(R.id.name_lout);
		sexLayout = (RelativeLayout) findViewById(R.id.sex_lout);
		hospitalLayout = (RelativeLayout) findViewById(R.id.hospital_lout);
		departmentLayout = (RelativeLayout) findViewById(R.id.department_lout);
		normalizeTitleLayout = (RelativeLayout) findViewById(R.id.normalize_title_lout);
		nameText = (TextView) findViewById(R.id.name_content);
		sexText = (TextView) findViewById(R.id.sex_content);
		hospitalText = (TextView) findViewById(R.id.hospital_content);
		departmentText = (TextView) findViewById(R.id.department_content);
		normalizeTitleText = (TextView) findViewById(R.id.normalize_title_content);
		optionAdapter = new TitleAdapter(PersonalInfoEditActivity.this);
		titleLeftLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		hospitalLayout.setOnClickListener(this);
		departmentLayout.setOnClickListener(this);
		normalizeTitleLayout.setOnClickListener(this);
		titleView.setText(R.string.edit_info_title);
		loadingDialog = DialogUtils.createLoadingDialog((Context) PersonalInfoEditActivity.this,"");
		sexOptions.add("男");
		sexOptions.add("女");
		nameText.setText(AppUtils.getUserName(PersonalInfoEditActivity.this));
		sexText.setText(AppUtils.getGender(PersonalInfoEditActivity.this));
		hospitalText.setText(AppUtils.getHospitalName(PersonalInfoEditActivity.this));
		departmentText.setText(AppUtils.getDepartment(PersonalInfoEditActivity.this));
		normalizeTitleText.setText(AppUtils.getNormalizeTitle(PersonalInfoEditActivity.this));
		loadTitles();


	}

	/**
	 * Writes only the five fields this screen edits into the "user" preferences, leaving the token
	 * and all other keys as they were.
	 */
	private void savePrefs(Token token ){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("name", token.getUser().getName());
		editor.putString("gender", token.getUser().getGender());
		editor.putString("normalize_title", token.getUser().getDoctor_info().getNormalize_title());
		editor.putString("hospital_name", token.getUser().getDoctor_info().getHospital_name());
		editor.putString("department", token.getUser().getDoctor_info().getDepartment());
		editor.commit();
	}


	/**
	 * Each null argument is left out of the request, so the server gets Authorization plus only
	 * the changed field; picking the second sex option, for example, sends just gender with
	 * sexOptions.get(1). The loading dialog is shown first and cancelled on every outcome. A 200
	 * or 201 reply rewrites all five rows from the returned user, keeping the old gender text when
	 * the reply has none, and then saves them. Other statuses are reported through
	 * AppUtils.handleHttpError.
	 */
	private void updateUserInfo(String name,String gender,String hospitalId,String department,String normalizeTitle){
		loadingDialog.show();
		Map<String,String> params = new HashMap<>();
		params.put("Authorization", AppUtils.getToken(PersonalInfoEditActivity.this));
		if(name!=null){
			params.put("name", name);
		}
		if(gender!=null) {
			params.put("gender",gender);
		}
		if(hospitalId!=null){
			params.put("hospital_id", hospitalId);
		}
		if(department!=null){
			params.put("department", department);
		}
		if(normalizeTitle!=null){
			params.put("normalize_title", normalizeTitle);
		}
		HttpHelper.getInstance(PersonalInfoEditActivity.this).put("https://api.example/api/v4/users/full_info?", params, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
				loadingDialog.cancel();
				// I/O failures are reported as status 500 with an empty body.
				AppUtils.handleHttpError(500, currentContext, "");
			}

			@Override
			public void onSuccess(String result,Response response) {
				if (response.code() == 200 || response.code() == 201) {
					Gson gson = new Gson();
					Token token = gson.fromJson(result, Token.class);
					nameText.setText(token.getUser().getName());
					if(token.getUser().getGender()!=null){
						sexText.setText(token.getUser().getGender());
					}
					hospitalText.setText(token.getUser().getDoctor_info().getHospital_name());
					departmentText.setText(token.getUser().getDoctor_info().getDepartment());
					normalizeTitleText.setText(token.getUser().getDoctor_info().getNormalize_title());
					savePrefs(token);

				} else {
					AppUtils.handleHttpError(response.code(), currentContext, result);
				}
				loadingDialog.cancel();
			}
		},PersonalInfoEditActivity.this);


	}

	/**
	 * Fetches the title list without an Authorization entry. An I/O failure, or a status other
	 * than 200 or 201, leaves normalizeTitles as it was and shows no message.
	 */
	private void loadTitles(){
		HttpHelper.getInstance(PersonalInfoEditActivity.this).get("https://api.example/api/v4/titles?", null, new HttpHelper.ResponseCallback() {
			@Override
			public void onFailure(IOException e) {
			}

			@Override
			public void onSuccess(String result,Response response) {
				if (response.code() == 200 || response.code() == 201) {
					Gson gson = new Gson();
					Titles titles = gson.fromJson(result, Titles.class);
					normalizeTitles = titles.getNormalize_title();

				}
			}
		},PersonalInfoEditActivity.this);
	}

	/**
	 * The shared adapter is pointed at normalizeTitles each time this opens, because showSexDialog
	 * points it at sexOptions. Choosing a row sends that title alone through updateUserInfo, and
	 * the row text changes only after the server replies.
	 */
	private void showTitleDialog(){
		inflater = LayoutInflater.from(PersonalInfoEditActivity.this);
		dialogView = inflater.inflate(R.layout.select_title_dialog, null);
		ListView listView = (ListView)dialogView.findViewById(R.id.select_title_list);
		listView.setDivider(null);
		optionAdapter.setTitles(normalizeTitles);
		listView.setAdapter(optionAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(PersonalInfoEditActivity.this);
		builder.setView(dialogView);
		final Dialog titleDialog = builder.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				updateUserInfo(null,null, null, null, normalizeTitles.get(position));
				titleDialog.cancel();
			}
		});

	}

	/**
	 * Follows the same pattern for gender: the adapter is switched to sexOptions, and the chosen
	 * option is sent as gender.
	 */
	private void showSexDialog(){
		inflater = LayoutInflater.from(PersonalInfoEditActivity.this);
		dialogView = inflater.inflate(R.layout.select_sex_dialog, null);
		ListView listView = (ListView)dialogView.findViewById(R.id.select_sex_list);
		listView.setDivider(null);
		optionAdapter.setTitles(sexOptions);
		listView.setAdapter(optionAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(PersonalInfoEditActivity.this);
		builder.setView(dialogView);
		final Dialog sexDialog = builder.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				updateUserInfo(null,sexOptions.get(position),null,null,null);
				sexDialog.cancel();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info_edit);

		preferences = this.getSharedPreferences("user" , MODE_PRIVATE);
		initViews();
	}


	/**
	 * Request codes 0, 1 and 2 match the name, department and hospital launches in onClick, and
	 * each needs result code 1. Name and department come back under "content" and the hospital
	 * under "id". The hospital name shown afterwards comes from the server reply, not from this
	 * intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		switch (requestCode) {
			case 0:
				if (resultCode == 1) {
					String name = arg2.getStringExtra("content");
					updateUserInfo(name,null,null,null, null);
				}
				break;
			case 1:
				if (resultCode == 1) {
					String department = arg2.getStringExtra("content");
					updateUserInfo(null,null, null, department, null);
				}
				break;
			case 2:
				if (resultCode == 1) {
					String hospitalId = arg2.getStringExtra("id");
					updateUserInfo(null,null, hospitalId, null, null);
				}
				break;
		}
	}


	/**
	 * The left title-bar area closes the screen. Name and department open the same editor with a
	 * label and the current text, and are told apart by request code 0 or 1.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.title_left_lout:
				finish();
				break;
			case R.id.name_lout:
				intent = new Intent(PersonalInfoEditActivity.this, EditPersonalInfoActivity.class);
				intent.putExtra("title","姓名");
				intent.putExtra("content",nameText.getText().toString());

				startActivityForResult(intent,0);
				break;
			case R.id.sex_lout:
				showSexDialog();
				break;
			case R.id.hospital_lout:
				intent = new Intent(PersonalInfoEditActivity.this, SelectHospitalActivity.class);
				startActivityForResult(intent,2);
				break;
			case R.id.department_lout:
				intent = new Intent(PersonalInfoEditActivity.this, EditPersonalInfoActivity.class);
				intent.putExtra("title","所在科室");
				intent.putExtra("content",departmentText.getText().toString());
				startActivityForResult(intent,1);
				break;
			case R.id.normalize_title_lout:
				showTitleDialog();
				break;
		}
	}

}
