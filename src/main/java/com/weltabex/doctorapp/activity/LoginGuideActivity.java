/*
 * Entry screen for users who are not logged in: its two buttons open RegisterActivity or
 * LoginActivity. onCreate compares the version numbers held in Commbean with the installed version
 * code and shows an update or forced-exit dialog. A second back press within two seconds
 * disconnects RongIM and finishes every activity in activityStack.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.TextUtil;

import io.rong.imkit.RongIM;

import java.util.Timer;
import java.util.TimerTask;

// 登录引导
public class LoginGuideActivity extends BaseActivity implements
		View.OnClickListener {
	private Button registerButton; // 去注册
	private Button loginButton; // 去登录
	/**
	 * Static, so it is shared by all instances. It is set by the first back press and cleared by a
	 * timer 2000 ms later.
	 */
	private static Boolean exitPending = false;

	private void initViews() {
		registerButton = (Button) findViewById(R.id.register_btn);
		loginButton = (Button) findViewById(R.id.login_btn);
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	// 检查版本更新，低于最低版本时强制更新
	private void checkVersionUpdate(){
		// Example: APP_VERSION 5 and MIN_VERSION 4. An installed code of 3 gets the forced-exit
		// dialog, 4 gets the optional update dialog, and 5 or higher gets nothing.
		if (Commbean.APP_VERSION > TextUtil.getVersionCode(this)){
			if(Commbean.MIN_VERSION > TextUtil.getVersionCode(this)){
				AppUtils.showForceExitDialog(Commbean.UPDATE_NOTE,this);
			} else {
				AppUtils.showUpdateDialog(Commbean.UPDATE_NOTE,this);
			}
		}
		}

	// 点击事件
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.register_btn:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.login_btn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_guide);
		App.putActivity(this, "LoginGuideActivity");
		initViews();

		// Runs once per creation, using whatever Commbean holds at that moment.
		checkVersionUpdate();


	}

	// 两秒内连按两次返回键退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (exitPending == false){
				exitPending = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				// The reset runs on the Timer's own thread after 2000 ms, so a second press after
				// that starts the prompt again.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}else {
				RongIM.getInstance().disconnect();
				// Finishes each activity in activityStack and then this one.
				for (int i=0;i<activityStack.size();i++){
					activityStack.get(i).finish();
				}
				finish();
			}
		}
		// Returning false without calling super skips the default back handling, so a first press
		// only shows the toast.
		return false;
	}
}
