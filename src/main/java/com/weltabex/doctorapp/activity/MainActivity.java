/*
 * Splash screen that starts push and analytics, then after two seconds checks the storage
 * permission and routes to the next screen. startNext sleeps on a background thread and calls
 * rationale. If WRITE_EXTERNAL_STORAGE is granted, freer picks LoginGuideActivity, HomeActivity or
 * PerfectPersonalInformation from the stored token and hospital name. Otherwise a permission
 * request is made, and onRequestPermissionsResult routes, re-asks through a rationale dialog, or
 * points the user to the app settings. isRequest records whether the settings button was used so
 * that onRestart can show that dialog again, while getVersion separately loads version data into
 * Commbean's static fields, which LoginGuideActivity reads.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.AppVersions;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class MainActivity extends BaseActivity {

	/**
	 * Built in startNext; freer sets its target class and then starts it.
	 */
	private Intent theNextIntent;
	// 是否允许创建一个请求权限的弹框
	private boolean isRequest = true;

	// 检测权限返回码
	private final int SDK_PERMISSION_REQUEST = 123;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		App.putActivity(this, "MainActivity");
		PushManager.getInstance().initialize(this.getApplicationContext());
		MobclickAgent.enableEncrypt(true);
		startNext();
		getVersion();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, is reported unhandled without calling super, so the user
		// cannot leave the splash screen with back.
		return false;
	}

	// 两秒后检查权限再跳转：没有 token -> LoginGuideActivity
	// 有 token 且有医院 -> HomeActivity，否则 -> PerfectPersonalInformation
	private void startNext() {
		theNextIntent = new Intent();
		new Thread() {
			public void run() {
				try {
					// The 2000 ms wait runs on its own thread so the UI thread is not blocked; if
					// it is interrupted, routing is skipped.
					Thread.sleep(2000);
					rationale();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void rationale() {
		// 先判断有没有权限 ，没有就在这里进行权限的申请
		if (ContextCompat.checkSelfPermission(MainActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// 申请WRITE_EXTERNAL_STORAGE权限
			ActivityCompat
					.requestPermissions(
							MainActivity.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							SDK_PERMISSION_REQUEST);
		} else {
			freer();
		}
	}

	private void freer() {
		// An empty token goes to the guide screen. A token with an empty hospital name goes to
		// PerfectPersonalInformation, and only a token plus a hospital name reaches HomeActivity.
		if (AppUtils.getToken(this).isEmpty()) {
			theNextIntent.setClass(this, LoginGuideActivity.class);
		} else {
			if (!AppUtils.getHospitalName(this).isEmpty()) {
				theNextIntent.setClass(this, HomeActivity.class);
			} else {
				theNextIntent.setClass(this, PerfectPersonalInformation.class);
			}
		}
		startActivity(theNextIntent);
		// Removes the splash screen from the back stack.
		finish();
	}

	/**
	 * Non-cancelable dialog whose only button asks for the permission again; the answer comes back
	 * through onRequestPermissionsResult.
	 */
	private void rationaled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setPositiveButton("去允许", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(MainActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						SDK_PERMISSION_REQUEST);
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("为了保证您正常地使用示例医生版，当需要获取您访问设备上照片、媒体内容和文件的权限时,请点击允许。");
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Dialog whose button opens this app's system details page. isRequest is true while the dialog
	 * is up, so onRestart does not stack a second copy.
	 */
	private void getAppDetailSettingIntent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
				// Cleared so that onRestart, on return from settings with the permission still
				// denied, shows this dialog again.
				isRequest = false;
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("未取得您的使用权限，示例医生版无法开启、请在应用权限设置中打开存储权限。");
		builder.setCancelable(false);
		builder.show();
		isRequest = true;

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isRequest = false;
			}
		});
	}

	// 获取最新版本信息
	private void getVersion() {
		Map<String, String> params = new HashMap<>();
		// The only query parameter is platform=android.
		params.put("platform", "android");
		HttpHelper httpHelper = HttpHelper.getInstance(this);
		httpHelper.get("https://doctorapp-api-v4.example/api/v4/app_versions?",
				params, new HttpHelper.ResponseCallback() {
					@Override
					public void onFailure(IOException e) {
					}

					@Override
					public void onSuccess(String responseBody,
										  Response response) {
						// Only 200 and 201 are used. Other statuses and failures leave Commbean
						// unchanged.
						if (response.code() == 200 || response.code() == 201) {
							Gson gson = new Gson();
							AppVersions appVersions = gson.fromJson(responseBody,
									AppVersions.class);
							// The first versions entry is taken as the latest. An empty list
							// leaves Commbean as it was, and Double.parseDouble turns a string
							// such as "2.1" into 2.1.
							if (appVersions != null && appVersions.getVersions().size() > 0) {
								Commbean.APP_VERSION = Double.parseDouble(appVersions.getVersions().get(0).getApp_version());
								Commbean.MIN_VERSION = Double.parseDouble(appVersions.getMinimum_version());
								Commbean.UPDATE_NOTE = appVersions.getVersions().get(0).getUpdate_note();
								Commbean.UPDATE_URL = appVersions.getVersions().get(0).getUpdate_url();
							}
						}
					}
				}, this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case SDK_PERMISSION_REQUEST:
			// Only the first result is checked, since just one permission is requested.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				freer();
			} else {
				// 判断用户是否点了不再提醒
				boolean isno = ActivityCompat
						.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// After a denial, false means the system will not show the prompt again, so only
				// the settings page can grant the permission.
				if (!isno) {
					// 进入设置界面
					getAppDetailSettingIntent();
				} else {
					rationaled();
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	protected void onRestart() {
		// Runs only when the activity comes back from being stopped, for example after the
		// settings page.
		super.onRestart();
		// 从其他界面返回时重新检查存储权限
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After returning from Settings (去设置 clears isRequest), a missing permission shows the
			// Settings dialog again. A granted permission continues routing.
			if (!isRequest) {
				getAppDetailSettingIntent();
			}
		} else {
			freer();
		}
	}

}
