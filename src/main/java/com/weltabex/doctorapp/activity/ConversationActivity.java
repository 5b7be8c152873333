/*
 * Hosts a RongIM ConversationFragment and links it to the group behind a remote case. onCreate
 * binds the views and asks for microphone access, then handleIntent parses the intent URI, adds
 * the fragment, swaps the extension module, and either registers the service-chat user info or
 * requests the group. A successful group reply stores group and fills the case header. It also
 * caches each member's UserInfo in RongIM, records whether the current user is the applicant,
 * starts a request for another member's profile into user, and installs member providers for
 * RongIM and RongCallKit. getUserInfo in group chats, both member providers and the view-case
 * click all read group. onDestroy removes the providers, the connection listener and any queued
 * handler messages.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Consultant;
import com.weltabex.doctorapp.entity.Group;
import com.weltabex.doctorapp.entity.GroupUsers;
import com.weltabex.doctorapp.entity.User;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.FullExtensionModule;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ImageExtensionModule;
import com.weltabex.doctorapp.util.ToastUtils;

import io.rong.callkit.RongCallKit;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

/**
 * Chat screen for one RongIM conversation. The title, targetId and conversation type come from the
 * intent's data URI. Unless targetId matches Commbean.Service_ID, it loads the group to fill the
 * case header and to supply member info to RongIM and RongCallKit.
 */
public class ConversationActivity extends BaseActivity implements View.OnClickListener, RongIM.UserInfoProvider {
    private TextView titleView;
    private TextView patientNameView;
    private TextView patientInfoView;
    private TextView diagnosisView;
    private LinearLayout titleLeftLayout;

    private RelativeLayout titleRightLayout;
    private InputMethodManager inputMethodManager;
    private FrameLayout rongContentLayout;
    private LinearLayout viewCaseLayout;
    private RelativeLayout completeConversationLayout;

    private String targetId;
    private Conversation.ConversationType conversationType;
    private RongIM.IGroupMemberCallback groupMemberCallback;
    private Group group;

    /**
     * Set from the current member's group role in the group reply, and used to choose which detail
     * screen the view-case button opens.
     */
    private boolean isApplicant = false;

    private LinearLayout warnLayout;

    /**
     * Created with the activity, so it runs on the main thread's looper. The connection listener
     * posts to it and never touches warnLayout directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            warnLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Profile of the other group member, filled by loadUser. It stays null until that reply
     * succeeds, and the title-right click checks for that.
     */
    private User user;

    /**
     * Copies the fields the doctor-introduction screen needs. It expects getDoctor_info() to
     * return a non-null object, since every title and bio field is read from it.
     */
    private Consultant toConsultant(User user) {
        Consultant consultant = new Consultant();
        consultant.setName(user.getName());
        consultant.setNormalize_title(user.getDoctor_info().getNormalize_title());
        consultant.setAcademic_title(user.getDoctor_info().getAcademic_title());
        consultant.setOther_title(user.getDoctor_info().getOther_title());
        consultant.setHospital_name(user.getDoctor_info().getHospital_name());
        consultant.setDepartment(user.getDoctor_info().getDepartment());
        consultant.setSkills(user.getDoctor_info().getSkills());
        consultant.setIntro(user.getDoctor_info().getIntro());
        consultant.setBio_position(user.getDoctor_info().getBio_position());
        consultant.setBio_philosophy(user.getDoctor_info().getBio_philosophy());
        consultant.setBio_feature(user.getDoctor_info().getBio_feature());
        consultant.setBio_experience(user.getDoctor_info().getBio_experience());
        consultant.setBio_achievement(user.getDoctor_info().getBio_achievement());
        consultant.setAvatar_url(user.getAvatar_url());
        consultant.setIs_certification(user.getDoctor_info().is_certification());

        return consultant;
    }

    private class KickedOfflineListener implements RongIMClient.ConnectionStatusListener {
        @Override
        public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
            // Only the status for being logged out by another client shows the warning; every
            // other status is ignored, and nothing here hides the warning again.
            switch (connectionStatus) {
                case KICKED_OFFLINE_BY_OTHER_CLIENT:
                    Message msg = handler.obtainMessage();
                    handler.sendMessage(msg);
            }
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        patientNameView = (TextView) findViewById(R.id.patient_name);
        patientInfoView = (TextView) findViewById(R.id.patient_info);
        diagnosisView = (TextView) findViewById(R.id.primary_diagnosis);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        titleRightLayout = (RelativeLayout) findViewById(R.id.title_right_lout);
        completeConversationLayout = (RelativeLayout) findViewById(R.id.complete_conversation_lout);
        warnLayout = (LinearLayout) findViewById(R.id.warn_lout);
        viewCaseLayout = (LinearLayout) findViewById(R.id.view_case_lout);
        rongContentLayout = (FrameLayout) findViewById(R.id.rong_content);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        titleLeftLayout.setOnClickListener(this);
        titleRightLayout.setOnClickListener(this);
        viewCaseLayout.setOnClickListener(this);

        // The intent must carry a data URI; the title comes from its "title" query parameter.
        titleView.setText(getIntent().getData().getQueryParameter("title"));

        requestRecordAudioPermission();
    }

    private void handleIntent(Intent intent) {
        targetId = intent.getData().getQueryParameter("targetId");
        // The last path segment is uppercased with Locale.US to match the enum constant names, so
        // ".../conversation/group" gives GROUP. A segment that matches no constant makes valueOf
        // throw.
        conversationType = Conversation.ConversationType
                .valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.US));

        openConversation(conversationType, targetId);

        // Commbean.Service_ID must be non-null. On a match the group is never loaded, and
        // getUserInfo answers from Commbean and AppUtils instead.
        if (Commbean.Service_ID.equals(targetId)) {
            RongIM.setUserInfoProvider(this, true);
        } else {
            loadGroup();
        }
    }

    private void openConversation(Conversation.ConversationType type, String targetId) {
        ConversationFragment conversationFragment = new ConversationFragment();
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId).build();
        conversationFragment.setUri(uri);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.rong_content, conversationFragment);
        transaction.commit();

        // The warning's first state is taken from the current status, because the listener
        // registered below reports only later changes.
        if (RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
            warnLayout.setVisibility(View.VISIBLE);
        } else {
            warnLayout.setVisibility(View.GONE);
        }

        replaceExtensionModules(type);

        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
            RongIM.getInstance().setConnectionStatusListener(new KickedOfflineListener());
        }
    }

    /**
     * Only a 200 or 201 reply sets user. A failed request leaves it as it was, so the profile
     * button keeps showing its toast.
     */
    private void loadUser(final String id) {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));

        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.userPath(id), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String responseData, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson mGson = new Gson();
                    user = mGson.fromJson(responseData, User.class);
                }
            }

            @Override
            public void onFailure(IOException e) {

            }
        }, this);
    }

    private void loadGroup() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));

        // The group id is read again from the intent; this is the same value handleIntent stored
        // in targetId.
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.imGroupPath(getIntent().getData().getQueryParameter("targetId")),
                params,
                new HttpHelper.ResponseCallback() {
            @Override
            @SuppressLint("NewApi")
            public void onSuccess(String responseData, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson mGson = new Gson();
                    group = mGson.fromJson(responseData, Group.class);

                    // The provider is registered only once group is set, since getUserInfo reads
                    // group for non-service chats. The true flag lets RongIM cache the answers.
                    RongIM.setUserInfoProvider(ConversationActivity.this, true);

                    patientNameView.setText(group.getRemote_case().getPatient_name());

                    patientInfoView.setText(group.getRemote_case().getPatient_gender() + "   " + group.getRemote_case().getPatient_age());

                    // The diagnosis line is written only for a non-empty diagnosis; otherwise the
                    // layout's own text stays.
                    if (group.getRemote_case().getPrimary_diagnosis() != null && !group.getRemote_case().getPrimary_diagnosis().isEmpty()) {
                        diagnosisView.setText("诊断：" + group.getRemote_case().getPrimary_diagnosis());
                    }

                    viewCaseLayout.setVisibility(View.VISIBLE);
                    titleRightLayout.setVisibility(View.VISIBLE);

                    List<GroupUsers> users = group.getUsers();
                    String otherId = null;

                    // The current member sets isApplicant, true only for the exact role
                    // "applicant". Every other member overwrites otherId, so with several others
                    // the last one listed is the profile that loads. Each member, including the
                    // current one, is pushed into RongIM's user cache.
                    for (int i = 0; i < users.size(); i++) {
                        if (users.get(i).is_current_user()) {
                            if (users.get(i).getIm_group_role().equals("applicant")) {
                                isApplicant = true;
                            } else {
                                isApplicant = false;
                            }
                        } else {
                            otherId = users.get(i).getId();
                        }

                        UserInfo userInfo = new UserInfo(users.get(i).getId(), users.get(i).getName(), Uri.parse(users.get(i).getAvatar_url()));
                        RongIM.getInstance().refreshUserInfoCache(userInfo);
                    }

                    if (otherId != null) {
                        loadUser(otherId);
                    }

                    // 群组禁言时显示会话结束布局
                    if (group.is_gag() && !isDestroyed()) {
                        // isDestroyed needs API 17, which is why onSuccess suppresses NewApi. The
                        // check stops a late reply from resizing views after the activity has
                        // gone.
                        DisplayMetrics metric = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metric);
                        int height = metric.heightPixels;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) completeConversationLayout.getLayoutParams();
                        // Integer arithmetic gives one twelfth of the screen height; for example
                        // 1920 px becomes a 160 px bar and 1280 px becomes 106.
                        params.height = height * 1 / 12;
                        completeConversationLayout.setLayoutParams(params);
                        completeConversationLayout.setVisibility(View.VISIBLE);
                    }

                    // The call screen receives the member ids through result.onGotMemberList,
                    // built from the stored group on every call.
                    RongCallKit.setGroupMemberProvider(new RongCallKit.GroupMembersProvider() {
                        @Override
                        public ArrayList<String> getMemberList(String groupId, RongCallKit.OnGroupMembersResult result) {
                            List<GroupUsers> users = group.getUsers();
                            ArrayList<String> list = new ArrayList<>();

                            if (users != null && users.size() > 0) {
                                for (int i = 0; i < users.size(); i++) {
                                    list.add(users.get(i).getId());
                                }
                            }

                            result.onGotMemberList(list);
                            return null;
                        }
                    });

                    // Rebuilds member UserInfo from group on each request. It keeps the latest
                    // callback in groupMemberCallback and then answers it at once.
                    RongIM.getInstance().setGroupMembersProvider(new RongIM.IGroupMembersProvider() {
                        @Override
                        public void getGroupMembers(String groupId, RongIM.IGroupMemberCallback callback) {
                            List<GroupUsers> users = group.getUsers();
                            List<UserInfo> memberInfoList = new ArrayList<>();

                            if (users != null && users.size() > 0) {
                                for (int i = 0; i < users.size(); i++) {
                                    memberInfoList.add(new UserInfo(users.get(i).getId(), users.get(i).getName(), Uri.parse(users.get(i).getAvatar_url())));
                                }
                            }

                            groupMemberCallback = callback;
                            groupMemberCallback.onGetGroupMembersResult(memberInfoList);
                        }
                    });
                }
            }

            @Override
            public void onFailure(IOException e) {

            }
        }, this);
    }

    /**
     * The code 123 only ties the request to its answer in onRequestPermissionsResult.
     */
    private final int recordAudioRequestCode = 123;

    private void requestRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, recordAudioRequestCode);
        }
    }

    /**
     * Swaps the first DefaultExtensionModule found for FullExtensionModule in group chats or
     * ImageExtensionModule in private chats. Other types only lose the default module, and when no
     * default module is registered nothing changes.
     */
    public void replaceExtensionModules(Conversation.ConversationType conversationType) {
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);

                if (conversationType == Conversation.ConversationType.GROUP) {
                    RongExtensionManager.getInstance().registerExtensionModule(new FullExtensionModule());
                } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                    RongExtensionManager.getInstance().registerExtensionModule(new ImageExtensionModule());
                }
            }
        }
    }

    @Override
    public UserInfo getUserInfo(String s) {
        UserInfo userInfo = null;

        if (Commbean.Service_ID.equals(targetId)) {
            if (targetId.equals(s)) {
                userInfo = new UserInfo(Commbean.Service_ID, "", Uri.parse(Commbean.Service_Avatar));
            } else {
                userInfo = new UserInfo(AppUtils.getUserId(this), "", Uri.parse(AppUtils.getAvatarUrl(this)));
            }
        } else {
            List<GroupUsers> users = group.getUsers();

            if (users != null && users.size() > 0) {
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).getId().equals(s)) {
                        return new UserInfo(users.get(i).getId(), users.get(i).getName(), Uri.parse(users.get(i).getAvatar_url()));
                    }
                }
            }
        }

        return userInfo;
    }

    @Override
    public void onClick(View v) {
        // One intent is shared by both navigation cases; the back case never uses it.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.title_left_lout:
                // Hides the soft keyboard before leaving, so it does not stay open over the
                // previous screen.
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                finish();
                break;
            case R.id.title_right_lout:
                if (user != null) {
                    intent.putExtra("consultant", toConsultant(user));
                    intent.setClass(this, DoctorIntroductionActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(this, "连接服务器失败,请稍后再试");
                }

                break;
            case R.id.view_case_lout:
                // The view-case button only becomes visible after the group reply, so group is set
                // whenever this case runs.
                intent.putExtra("id", group.getRemote_case().getId());

                if (isApplicant) {
                    intent.setClass(this, ConsultationDetailActivity.class);
                } else {
                    intent.setClass(this, CaseDetailActivity.class);
                }

                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        // initViews must run first, because openConversation sets the visibility of warnLayout,
        // which initViews looks up.
        initViews();

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the library-wide providers and listener so they stop pointing at this activity
        // and its group once it is gone.
        RongCallKit.setGroupMemberProvider(null);
        RongIM.getInstance().setGroupMembersProvider(null);
        RongIM.getInstance().setConnectionStatusListener(null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case recordAudioRequestCode:
                // After a denial, a false rationale check means the user chose not to be asked
                // again, so they are sent to the settings dialog; otherwise the explanation dialog
                // asks once more.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        DialogUtils.showSettingsDialog(this, getResources().getString(R.string.voice_permission_hint_again));
                    } else {
                        DialogUtils.showPermissionDialog(this, recordAudioRequestCode, getResources().getString(R.string.voice_permission_hint), Manifest.permission.RECORD_AUDIO);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
