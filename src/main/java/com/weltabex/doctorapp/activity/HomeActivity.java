/*
 * Runs the main four-tab screen and drives session start-up. onCreate builds the tabs; if the
 * network is up, refreshToken fetches a fresh user token. On success it fetches an IM token and
 * connects the chat client, checks for app updates, saves the profile to the "user" preferences,
 * can register the push device, and loads the tip and survey badges. Any other response clears the
 * preferences and opens LoginGuideActivity. When the network is down or the refresh fails,
 * needsReconnect is set so that ConnectivityReceiver, registered only between onResume and
 * onPause, retries once the connection returns.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.IMToken;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.entity.RemoteCaseList;
import com.weltabex.doctorapp.entity.Tips;
import com.weltabex.doctorapp.entity.Token;
import com.weltabex.doctorapp.fragment.AdvancedStudiesFragment;
import com.weltabex.doctorapp.fragment.CaseFragment;
import com.weltabex.doctorapp.fragment.ConversationListFragment;
import com.weltabex.doctorapp.fragment.MyFragment;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.NetUtils;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.util.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

/**
 * Implements IUnReadMessageObserver so the chat client can report unread totals to onCountChanged,
 * which updates the badge on the message tab.
 */
public class HomeActivity extends BaseActivity implements IUnReadMessageObserver{

    private LayoutInflater inflater;
    private FragmentTabHost tabHost;
    /**
     * Stays null until refreshToken succeeds; fetchImToken, saveUserInfo and loadTipsAndSurveys
     * all dereference it, so they must only run after that point.
     */
    private Token token;
    private View dialogView;
    private Button cancelButton;
    private Button  sureButton;
    /**
     * Static copy of the application context, set in onCreate, which refreshHandler uses to read
     * the cached roles.
     */
    private static Context activityContext;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor prefsEditor;
    private CaseFragment caseFragment;
    private  LayoutInflater dialogInflater;
    /**
     * The fragment, icon and title arrays are parallel: index i describes tab i. tabTitles also
     * serves as the tab tag that findFragmentByTag uses later, so reordering one array means
     * reordering all three.
     */
    private Class fragmentClasses[] = {CaseFragment.class, ConversationListFragment.class, AdvancedStudiesFragment.class,MyFragment.class};
    private int tabIcons[] = {R.drawable.case_selector, R.drawable.message_selector,R.drawable.study_selector,R.drawable.my_selector};
    private String tabTitles[] = {"会诊", "消息","进修","我的"};
    /**
     * True only during the two-second window after a first back press; handleBackPress reads it to
     * decide whether to exit.
     */
    private static Boolean isExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        PushManager.getInstance().initialize(this.getApplicationContext());
        App.putActivity(this,"homeActivity");
        // intentFilter is built as a field, so it already exists here; adding the connectivity
        // action before onResume registers the receiver is what lets network changes reach
        // ConnectivityReceiver.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activityContext = getApplicationContext();
        userPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
        initTabs();
    }

    /**
     * tab导航
     *
     */
    private void initTabs() {
        //LayoutInflater的作用：对于一个没有被载入或者想要动态载入的界面，都需要使用LayoutInflater.inflate()来载入，加载xml中的布局文件。
        inflater = LayoutInflater.from(this);
        // setup must run before any addTab call; fragments are placed in the realtabcontent
        // container.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        final int tabCount = fragmentClasses.length;
        for (int index = 0; index < tabCount; index++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[index]).setIndicator(createTabView(index));
            tabHost.addTab(tabSpec , fragmentClasses[index], null);
            tabHost.getTabWidget().setDividerDrawable(null);
        }

        // A launch with the is_register extra clears the logout flag and opens the fourth tab
        // (index 3, MyFragment).
        if (getIntent().getBooleanExtra("is_register", false)) {
            Commbean.is_Logout = false;

            tabHost.setCurrentTab(3);
        }
        // The editor must exist before refreshToken runs, because its callbacks (saveUserInfo,
        // logout, loadTipsAndSurveys) all write through prefsEditor.
        prefsEditor = userPrefs.edit();

        if(AppUtils.isNetworkAvailable(this)){
            refreshToken();
        }else {
            // Offline start: the receiver will retry refreshToken when the network returns.
            // Meanwhile, after 500 ms, refreshHandler applies the roles cached in preferences to
            // the case tab; it skips this if that fragment cannot be found yet.
            needsReconnect = true;
            refreshHandler.sendEmptyMessageDelayed(1, 500);
        }

    }

    /**
     * 自定义Tab布局，Tab加载图片和文字
     */
    private View createTabView(final int index) {
        // Each tab view includes rc_unread_icon and rc_unread_message views, which the badge code
        // later looks up by tab index.
        View view = inflater.inflate(R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(tabIcons[index]);

        TextView textView = (TextView) view.findViewById(R.id.textview);
        if( textView.isSelected()){
            textView.setTextColor(
                    ContextCompat.getColor(HomeActivity.this,R.color.colorPrimary));
        }
        textView.setText(tabTitles[index]);
        return view;
    }

    /**
     * 进修小红点及未反馈会诊处理
     *
     */
    private void loadTipsAndSurveys(final String roles) {
        //加载进修小红点
        Map<String, String> params = new HashMap <>();
        // Uses the refreshed token field, so this method is only reached from refreshToken's
        // success path.
        params.put("Authorization", token.getToken());

        HttpHelper.getInstance(this).get("https://api.example/api/v4/tips?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
            }

            @Override
            public void onSuccess(String responseContent, Response response) {
                if (response.code() == 200
                        || response.code() == 201) {
                    Gson gson = new Gson();
                    Tips tips = gson.fromJson(responseContent, Tips.class);

                    // The server's current study tip is kept in Commbean so other screens can
                    // compare against it.
                    Commbean.StudyTips = tips.getStudy();
                    ImageView img1 = (ImageView) tabHost.getTabWidget()
                            .getChildAt(2).findViewById(R.id.rc_unread_icon);
                    // Hides the red dot on the third tab (index 2) when the value stored under
                    // "study" equals the server's tip, and shows it otherwise. The dot clears once
                    // that same tip value is saved under "study".
                    if (userPrefs.getString("study", "").equals(
                            Commbean.StudyTips)) {
                        img1.setVisibility(View.GONE);
                    } else {
                        img1.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, this);

        HttpHelper.getInstance(this).get("https://api.example/api/v4/remote_cases/unsurveyeds?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
            }

            @Override
            public void onSuccess(String responseContent, Response response) {
                if (response.code() == 200
                        || response.code() == 201) {
                    Gson gson = new Gson();
                    RemoteCaseList remoteCaseList = gson.fromJson(responseContent, RemoteCaseList.class);
                    List<RemoteCase> remoteCases = remoteCaseList.getRemote_cases();

                    // The feedback dialog needs all of these: the role string contains
                    // "applicant", the list is non-empty, and the first case was amended more than
                    // 3 days ago. For example, 4 days shows the dialog and 3 days does not.
                    if (roles != null) {
                        if (roles.contains("applicant")) {
                            if (remoteCases.size() > 0){
                                long intervalDays = TextUtil
                                        .daysSinceDate(remoteCases.get(0).getAmended_at());
                                if (intervalDays > 3) {
                                    // Is false only when the ID card failed, the first-card hint
                                    // is still pending, and the doctor certificate did not fail.
                                    // That is exactly the case where refreshToken showed the
                                    // ID-card alert, so the two dialogs never stack.
                                    if (!token.getUser().getId_card_status().equals("failed") || !userPrefs.getBoolean("is_first_card_hint",true) ||token.getUser().getDoctor_certificate_status().equals("failed")){
                                        showFeedbackDialog(remoteCases.size(),
                                                remoteCases.get(0).getId());
                                    }
                                }
                            }
                        }
                    }

                }
                // Runs for any response code. After the first survey response with a failed ID
                // card, the flag turns false, so refreshToken's ID-card alert appears only once.
                if (token.getUser().getId_card_status().equals("failed")){
                    prefsEditor.putBoolean("is_first_card_hint", false);

                }
                prefsEditor.commit();
            }
        }, this);
    }

    /**
     * 刷新token
     *
     */
    private void refreshToken() {
        Map<String, String> params = new HashMap<>();
        // Reads the stored token through AppUtils rather than the field, which is still null on
        // the first call.
        params.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).get("https://api.example/api/v4/users/refresh_token?",
                params, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        // On failure, the receiver retries when connectivity changes, and the
                        // handler message immediately applies the cached roles to the case tab.
                        needsReconnect = true;
                        refreshHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onSuccess(String responseContent, Response response) {
                        if (response.code() == 200
                                || response.code() == 201) {
                            Gson gson = new Gson();
                            token = gson.fromJson(responseContent, Token.class);

                            // Roles are concatenated with no separator; for example,
                            // ["applicant","expert"] becomes "applicantexpert". Later checks use
                            // contains, so they match substrings of this joined string.
                            String loginUserRoles = "";
                            for (int index = 0; index < token.getUser().getRoles().size(); index++) {
                                String role = token.getUser().getRoles().get(index);
                                loginUserRoles = loginUserRoles + role;
                            }

                            fetchImToken();
                            checkUpdate();

                            Commbean.Roles_str = loginUserRoles;

                            // The case tab's fragment is found by its title tag and may be null if
                            // it has not been created yet.
                            caseFragment = (CaseFragment) getSupportFragmentManager()
                                    .findFragmentByTag(tabTitles[0]);
                            if (caseFragment != null) {
                                caseFragment.updateForRole(loginUserRoles);
                            }
                            // Sends a broadcast with action "roles" so receivers elsewhere can
                            // react to the updated roles.
                            Intent intent = new Intent("roles");
                            sendBroadcast(intent);

                            // A certificate failure takes priority; the ID-card alert shows only
                            // while is_first_card_hint is still true.
                            if (token.getUser().getDoctor_certificate_status().equals("failed")){
                                DialogUtils.showAlertDialog(HomeActivity.this,"温馨提示",getString(R.string.professional_certification_failed_hint));

                            }else if (token.getUser().getId_card_status().equals("failed")&&userPrefs.getBoolean("is_first_card_hint",true)){
                                DialogUtils.showAlertDialog(HomeActivity.this,"温馨提示",getString(R.string.name_certification_failed_hint));

                            }
                            // Saved before loadTipsAndSurveys, whose callback commits the same
                            // editor again.
                            saveUserInfo(loginUserRoles);

                            // The device is registered only once a push device token has been
                            // received into Commbean.
                            if (Commbean.MyDevices != null) {
                                // send device token to server
                                registerDevice(token.getToken());
                            }

                            loadTipsAndSurveys(loginUserRoles);
                        } else {
                            // Any status other than 200 or 201 ends the session.
                            logout();
                        }
                    }
                }, this);
    }
    /**
     * Shows the count of unsurveyed cases between two string resources. The confirm button opens
     * ConsultationDetailActivity for the given case id.
     */
    private  void showFeedbackDialog(int count, final String id){
        dialogInflater = LayoutInflater.from(this);
        dialogView = dialogInflater.inflate(R.layout.cancel_dialog, null);
        cancelButton = (Button) dialogView.findViewById(R.id.cancel_btn);
        sureButton = (Button) dialogView.findViewById(R.id.sure_btn);
        TextView detailTextView = (TextView) dialogView.findViewById(R.id.dialog_content);
        String dialogContent = getResources().getString(R.string.survey_one)+count+getResources().getString(R.string.survey_two);
        detailTextView.setText(dialogContent);
        sureButton.setText("写反馈");
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setView(dialogView);
        // show() returns the dialog, and the button listeners below need it so they can cancel it.
        final Dialog alertDialog = builder.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.putExtra("id",id);
                intent.setClass(HomeActivity.this, ConsultationDetailActivity.class);
                startActivity(intent);
                alertDialog.cancel();
            }
        });
    }


    /**
     * 通知服务器开启推送
     *
     * @param token 用户token
     */
    private void registerDevice(String token) {
        Map<String, String> params = new HashMap <>();
        params.put("Authorization", token);
        params.put("platform", "android");
        params.put("device_token", Commbean.MyDevices);
        // The version parameter carries the device model, not the app version. The response is
        // ignored either way.
        params.put("version", Build.MODEL);
        params.put("bundle_config", AppUtils.getBuildEnv());
        params.put("app_version", String.valueOf(TextUtil.getVersionCode(this)));
        params.put("system_version", Build.VERSION.RELEASE);

        HttpHelper.getInstance(this).post("https://api.example/api/v4/devices?", params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
            }

            @Override
            public void onSuccess(String responseContent, Response response) {
            }
        }, this);
    }

    /**
     * 连接融云服务端
     */
    private void connectRongIM(String imToken) {
        // 连接融云服务器
        if (getApplicationInfo().packageName.equals(App.getProcessName(getApplicationContext()))) {
            RongIM.getInstance();
            // The connection is made only when the current process name equals the package name,
            // so other processes of the app do not connect.
            RongIM.connect(imToken, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String o) {
                    String s = (String) o;
                    Log.d("LoginActivity", "--onSuccess" + s);

                    Conversation.ConversationType[] conversationTypes = new Conversation.ConversationType[]{
                            Conversation.ConversationType.PRIVATE,
                            Conversation.ConversationType.GROUP
                    };
                    // Removing before adding keeps the observer registered once, even though every
                    // token refresh reconnects.
                    RongIM.getInstance().removeUnReadMessageCountChangedObserver(HomeActivity.this);
                    RongIM.getInstance().addUnReadMessageCountChangedObserver(HomeActivity.this, conversationTypes);
                    // If the activity was launched with the IM message extra equal to
                    // Commbean.IM_Message, it switches to the message tab (index 1).
                    if (Commbean.IM_Message.equals(HomeActivity.this.getIntent().getStringExtra(Commbean.IM_Message))) {
                        tabHost.setCurrentTab(1);
                    }
                    Commbean.is_Connected = true;
                    loadConversations();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.d("LoginActivity", "--onError" + errorCode);
                }

                @Override
                public void onTokenIncorrect() {
                    Log.d("LoginActivity", "--onTokenIncorrect");

                }
            });
        }

    }

    /**
     * 获取融云token
     *
     */
    private void fetchImToken() {
        Map<String, String> params = new HashMap <>();
        params.put("Authorization", token.getToken());

        HttpHelper.getInstance(this).get("https://api.example/api/v4/users/im_token?",
                params, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                    }

                    @Override
                    public void onSuccess(String responseContent, Response response) {
                        if (response.code() == 200
                                || response.code() == 201) {
                            Gson gson = new Gson();
                            IMToken imToken = gson.fromJson(responseContent,
                                    IMToken.class);

                            // The IM token comes from a separate request authorised by the
                            // refreshed user token.
                            connectRongIM(imToken.getToken());
                        }
                    }
                }, this);
    }

    /**
     * 退出重新登录
     *
     */
    private void logout() {
        // Sets the logout flag, wipes every key in the "user" preferences, opens
        // LoginGuideActivity and closes this screen.
        Commbean.is_Logout = true;
        prefsEditor.clear();
        prefsEditor.commit();
        Intent homeIntent = new Intent();
        homeIntent.setClass(this, LoginGuideActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * 保存用户信息到SharedPreferences
     *
     * @param roles 用户角色
     */
    private void saveUserInfo(String roles) {
        // Copies the profile into fixed preference keys. Each getDoctor_info call is dereferenced,
        // so the doctor info must be present in the token response.
        prefsEditor.putString("token", token.getToken());
        prefsEditor.putString("id", token.getUser().getId());
        prefsEditor.putString("name", token.getUser().getName());
        prefsEditor.putString("gender", token.getUser().getGender());
        prefsEditor.putString("avatar_url", token.getUser().getAvatar_url());
        prefsEditor.putString("normalize_title", token.getUser()
                .getDoctor_info().getNormalize_title());
        prefsEditor.putString("academic_title", token.getUser()
                .getDoctor_info().getAcademic_title());
        prefsEditor.putString("other_title", token.getUser().getDoctor_info()
                .getOther_title());
        prefsEditor.putString("hospital_name", token.getUser().getDoctor_info()
                .getHospital_name());
        prefsEditor.putString("department", token.getUser().getDoctor_info()
                .getDepartment());
        prefsEditor.putString("skills", token.getUser().getDoctor_info()
                .getSkills());
        prefsEditor.putString("intro", token.getUser().getDoctor_info().getIntro());
        prefsEditor.putString("bio_position", token.getUser().getDoctor_info()
                .getBio_position());
        prefsEditor.putString("bio_philosophy", token.getUser().getDoctor_info()
                .getBio_philosophy());
        prefsEditor.putString("bio_feature", token.getUser().getDoctor_info()
                .getBio_feature());
        prefsEditor.putString("bio_experience", token.getUser().getDoctor_info()
                .getBio_experience());
        prefsEditor.putString("bio_achievement", token.getUser().getDoctor_info()
                .getBio_achievement());
        prefsEditor.putString("inviter_url", token.getUser().getDoctor_info()
                .getInviter_url());
        prefsEditor.putBoolean("is_certification", token.getUser()
                .is_certification());
        prefsEditor.putString("certification_status_desc", token.getUser()
                .getCertification_status_desc());

        prefsEditor.putString("id_card_status", token.getUser()
                .getId_card_status());

        prefsEditor.putString("doctor_certificate_status", token.getUser()
                .getDoctor_certificate_status());

        prefsEditor.putString("roles", roles);
        prefsEditor.commit();
    }

    /**
     * app更新检测
     */
    private void checkUpdate(){
        // Compares server versions against the installed version code. For example, with
        // APP_VERSION 12 and MIN_VERSION 10: installed 11 gets the optional update dialog, and
        // installed 9 gets the forced-exit dialog.
        if(Commbean.APP_VERSION > TextUtil.getVersionCode(this)) {
            if(Commbean.MIN_VERSION > TextUtil.getVersionCode(this)) {
                AppUtils.showForceExitDialog(Commbean.UPDATE_NOTE, HomeActivity.this);
            }else {
                AppUtils.showUpdateDialog(Commbean.UPDATE_NOTE, HomeActivity.this);
            }
        }
    }

    /**
     * 检测聊天变化
     */
    @Override
    public void onCountChanged(int unReadMessageCount) {
        // The message tab is index 1. Its badge shows the numeric count when positive and is
        // hidden at zero.
        View tab1 = tabHost.getTabWidget().getChildAt(1);
        ImageView imageView = (ImageView) tab1.findViewById(R.id.rc_unread_message_icon);
        TextView textView = (TextView) tab1.findViewById(R.id.rc_unread_message);
        if (unReadMessageCount > 0) {
            textView.setText(unReadMessageCount + "");
            imageView.setVisibility(View.VISIBLE);
        } else {
            textView.setText("");
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载会话信息
     */
    private void loadConversations() {
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                List<Conversation> conversations = (List) o;
                handleConversations(conversations);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }

            public void handleConversations(List<Conversation> conversations) {
            }
        });
    }


    /**
     * Ignores the message code. If cached roles exist, it pushes them to the case fragment. It is
     * created as a field on the UI thread, so it handles messages there.
     */
    private Handler refreshHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (AppUtils.getRoles(activityContext) != null) {
                caseFragment = (CaseFragment) getSupportFragmentManager()
                        .findFragmentByTag(tabTitles[0]);
                if (caseFragment != null) {
                    caseFragment.updateForRole(AppUtils.getRoles(activityContext));
                }
            }
        }
    };

    /**
     * The first back press shows a toast and starts a two-second window. A second press inside it
     * disconnects IM, then finishes every activity in BaseActivity.activityStack and this one.
     */
    private void handleBackPress() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(HomeActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            if (RongIM.getInstance() != null) {
                RongIM.getInstance().disconnect();
            }
            for (int index = 0; index < BaseActivity.activityStack.size(); index++) {
                BaseActivity.activityStack.get(index).finish();
            }
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }
        return false;
    }




    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the screen is
     * in the foreground.
     */
    ConnectivityReceiver receiver = new ConnectivityReceiver();
    IntentFilter intentFilter = new IntentFilter();
    /**
     * Set whenever a token refresh could not happen, and consumed by ConnectivityReceiver.
     */
    private boolean needsReconnect = false;//网络是否重连

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the add in connectRongIM so the finished activity no longer receives unread
        // counts.
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
        super.onDestroy();
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                    .getAction())) {
                boolean isConnect = AppUtils.isNetworkAvailable(context);
                System.out.println("网络状态：" + isConnect);
                System.out.println("wifi状态：" + NetUtils.isWifiConnected(context));
                System.out.println("移动网络状态：" + NetUtils.isMobileConnected(context));
                System.out.println("网络连接类型：" + NetUtils.getConnectedType(context));
                if (isConnect) {
                    // The flag is cleared before refreshing, so repeated connectivity broadcasts
                    // trigger only one refresh. A refresh that fails sets it again.
                    if (needsReconnect) {
                        needsReconnect = false;
                        refreshToken();
                    }
                }else {
                    ToastUtils.showToast(context, "无法链接到服务器,请检查您的网络或稍后重试");
                }
            }
        }

    }

}
