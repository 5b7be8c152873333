/*
 * Routes a tapped push notification to the matching screen. onReceive reads the PushJson extra and
 * sends users with no stored user name to LoginActivity. For everyone else it picks a back stack
 * from the payload's remote_case category and type, or from its member_point: a root screen with a
 * detail screen on top. While the app is in the foreground the root is HomeActivity; otherwise it
 * is the package's launch intent. For the applicant type created_case, openCaseDetail fetches the
 * case over HTTP and chooses between the two stacks stored in primaryIntents and secondaryIntents,
 * so those fields must be set before it is called.
 */
package com.weltabex.doctorapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.weltabex.doctorapp.activity.CaseDetailActivity;
import com.weltabex.doctorapp.activity.ConsultationDetailActivity;
import com.weltabex.doctorapp.activity.ConsultationOpinionsActivity;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.activity.IntegrationExchangeActivity;
import com.weltabex.doctorapp.activity.LoginActivity;
import com.weltabex.doctorapp.activity.NoticeActivity;
import com.weltabex.doctorapp.activity.OtherConsultationDetailActivity;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.PushJson;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Root plus ConsultationDetailActivity with the case id. It is assigned only in the applicant
     * branches and launched by the synced_applicant and cancel cases and by the fallbacks in
     * openCaseDetail.
     */
    private Intent[] primaryIntents;
    /**
     * Root plus OtherConsultationDetailActivity. It is read only by the success callback in
     * openCaseDetail.
     */
    private Intent[] secondaryIntents;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch except the login one dereferences this payload, so the sender must put a
        // PushJson under Commbean.PUSH_JSON.
        PushJson pushJson = (PushJson) intent.getSerializableExtra(Commbean.PUSH_JSON);

        // The foreground check decides the root of each stack: an explicit HomeActivity in the
        // foreground, the launcher intent otherwise.
        if (TextUtil.isAppForeground(context, context.getPackageName())) {
            // An empty stored user name means no session, so the payload is never inspected and
            // only login is shown.
            if (AppUtils.getUserName(context).isEmpty()) {
                // The incoming intent is reused, so LoginActivity receives all of its extras,
                // including the PushJson; NEW_TASK is required because a receiver's context is not
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, LoginActivity.class);
                context.startActivity(intent);
            } else {
                Intent home = new Intent(context, HomeActivity.class);
                // home sits at the bottom of every foreground stack; startActivities checks
                // NEW_TASK on the first intent only, so only home needs the flag.
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // remote_case is checked first, then member_point, and any other payload just
                // opens home.
                if (pushJson.getPayload().getRemote_case() != null) {
                    if (pushJson.getPayload().getRemote_case().getCategory().equals("applicant")) {
                        Intent intent1 = new Intent(context, ConsultationDetailActivity.class);
                        Intent intent2 = new Intent(context, OtherConsultationDetailActivity.class);

                        intent1.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        intent2.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        // home gets the case id as well, so the root screen also receives the
                        // pushed case.
                        home.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        Intent[] intents = {home, intent1};
                        Intent[] intents2 = {home, intent2};
                        // These are fields rather than locals because the asynchronous callback in
                        // openCaseDetail reads them after onReceive has returned.
                        primaryIntents = intents;
                        secondaryIntents = intents2;
                        // An untargeted broadcast with action "refresh", sent before navigating
                        // and only for synced_applicant and created_case, so that receivers
                        // registered for that action can reload.
                        Intent brodcastIntent = new Intent("refresh");
                        switch (pushJson.getPayload().getRemote_case().getType()) {
                            // Example: synced_applicant with id 42 sends refresh, then opens home
                            // with ConsultationDetailActivity(id=42) on top; Back returns to home.
                            case "synced_applicant": {
                                context.sendBroadcast(brodcastIntent);
                                context.startActivities(primaryIntents);
                                break;
                            }
                            // created_case needs a server lookup to choose the detail screen, so
                            // the launch happens later, inside the HTTP callback.
                            case "created_case": {
                                context.sendBroadcast(brodcastIntent);
                                openCaseDetail(context, pushJson.getPayload().getRemote_case().getId());
                                break;
                            }
                            // cancel opens the same detail stack as synced_applicant, but without
                            // the refresh broadcast.
                            case "cancel": {
                                context.startActivities(primaryIntents);
                                break;
                            }
                            default:
                                //首页
                                context.startActivity(home);
                                break;
                        }
                    } else if (pushJson.getPayload().getRemote_case().getCategory().equals("consultant")) {
                        // In the consultant category the type chooses between case detail,
                        // opinions and notice screens on top of home; the two fields are left
                        // untouched here, since openCaseDetail is not reached from this branch.
                        Intent intent1 = new Intent(context, CaseDetailActivity.class);
                        Intent intent3 = new Intent(context, ConsultationOpinionsActivity.class);
                        // NoticeActivity gets no id extra, unlike the other two detail screens.
                        Intent intent4 = new Intent(context, NoticeActivity.class);
                        intent1.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        intent3.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        Intent[] intents = {home, intent1};
                        Intent[] intents2 = {home, intent3};
                        Intent[] intents4 = {home, intent4};
                        switch (pushJson.getPayload().getRemote_case().getType()) {
                            // These three types share the case detail stack, and the two diagnosis
                            // types below share the opinions stack.
                            case "assign":
                            case "followup_assign":
                            case "append_documents": {
                                context.startActivities(intents);
                                break;
                            }
                            case "submit_diagnosis":
                            case "followupsubmit_diagnosis": {
                                context.startActivities(intents2);
                                break;
                            }
                            case "add_survey": {
                                context.startActivities(intents4);
                                break;
                            }
                            case "cancel": {
                                // For consultants, cancel shows home only, whereas the applicant
                                // cancel opens the detail screen.
                                context.startActivity(home);
                                break;
                            }
                            default:
                                //首页
                                context.startActivity(home);
                                break;
                        }
                    } else {
                        //首页
                        context.startActivity(home);
                    }
                } else if (pushJson.getPayload().getMember_point() != null) {
                    // member_point is consulted only when remote_case is null, and its content is
                    // not passed on; IntegrationExchangeActivity starts with no extras.
                    Intent intent1 = new Intent(context, IntegrationExchangeActivity.class);
                    context.startActivities(new Intent[]{home, intent1});
                } else {
                    //首页
                    context.startActivity(home);
                }
            }
        } else {
            // The background path mirrors the foreground one, with the launch intent as root in
            // place of HomeActivity.
            if (AppUtils.getUserName(context).isEmpty()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, LoginActivity.class);
                context.startActivity(intent);
            } else {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The launch intent is the first intent of every background stack, so it carries
                // NEW_TASK; RESET_TASK_IF_NEEDED makes starting it behave like a launch from the
                // home screen.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                if (pushJson.getPayload().getRemote_case() != null) {
                    if (pushJson.getPayload().getRemote_case().getCategory().equals("applicant")) {
                        Intent consultationDetail = new Intent(context, ConsultationDetailActivity.class);
                        Intent otherConsultationDetail = new Intent(context, OtherConsultationDetailActivity.class);

                        consultationDetail.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        otherConsultationDetail.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        // The id is put on the root too, as home gets it in the foreground path.
                        launchIntent.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        Intent[] intents = {launchIntent, consultationDetail};
                        Intent[] intents2 = {launchIntent, otherConsultationDetail};
                        // These are assigned before the switch, so the callback in openCaseDetail
                        // finds the stacks built in this call.
                        primaryIntents = intents;
                        secondaryIntents = intents2;
                        Intent brodcastIntent = new Intent("refresh");
                        switch (pushJson.getPayload().getRemote_case().getType()) {
                            case "synced_applicant": {
                                context.sendBroadcast(brodcastIntent);
                                context.startActivities(primaryIntents);
                                break;
                            }
                            case "created_case": {
                                context.sendBroadcast(brodcastIntent);
                                openCaseDetail(context, pushJson.getPayload().getRemote_case().getId());
                                break;
                            }
                            case "cancel": {
                                context.startActivities(primaryIntents);
                                break;
                            }
                            default:
                                //进入应用
                                context.startActivity(launchIntent);
                                break;
                        }
                    } else if (pushJson.getPayload().getRemote_case().getCategory().equals("consultant")) {
                        Intent caseDetail = new Intent(context, CaseDetailActivity.class);
                        Intent opinions = new Intent(context, ConsultationOpinionsActivity.class);
                        Intent intent4 = new Intent(context, NoticeActivity.class);
                        caseDetail.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        opinions.putExtra("id", pushJson.getPayload().getRemote_case().getId());
                        Intent[] intents = {launchIntent, caseDetail};
                        Intent[] intents2 = {launchIntent, opinions};
                        Intent[] intents4 = {launchIntent, intent4};
                        // This follows the same routing as the foreground consultant switch, with
                        // each type written as its own case.
                        switch (pushJson.getPayload().getRemote_case().getType()) {
                            case "assign": {
                                context.startActivities(intents);
                                break;
                            }
                            case "followup_assign": {
                                context.startActivities(intents);
                                break;
                            }
                            case "append_documents": {
                                context.startActivities(intents);
                                break;
                            }
                            case "submit_diagnosis": {
                                context.startActivities(intents2);
                                break;
                            }
                            case "followupsubmit_diagnosis": {
                                context.startActivities(intents2);
                                break;
                            }
                            case "cancel": {
                                // cancel opens only the launcher screen.
                                context.startActivity(launchIntent);
                                break;
                            }
                            case "add_survey": {
//                              跳转系统公告页面
                                context.startActivities(intents4);
                                break;
                            }
                            default:
                                //进入应用
                                context.startActivity(launchIntent);
                                break;
                        }
                    } else {
                        // Any other category opens only the app.
                        context.startActivity(launchIntent);
                    }
                } else if (pushJson.getPayload().getMember_point() != null) {
                    Intent intent1 = new Intent(context, IntegrationExchangeActivity.class);
                    context.startActivities(new Intent[]{launchIntent, intent1});
                } else {
                    context.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * 获取病例详情用于判断是不是影像学病例
     *
     * @param context  上下文
     * @param followId 病历ID
     */
    private void openCaseDetail(final Context context, String followId) {
        // Fetches the case with the stored token. Radiology and pathology cases open
        // secondaryIntents (OtherConsultationDetailActivity); all other cases open primaryIntents.
        // A network failure or any status other than 200/201 falls back to primaryIntents. The
        // arrays are read when the response arrives, not when this method is called.
        Map<String, String> headers = new HashMap<>();
        String authorization = AppUtils.getToken(context);
        // The stored token is sent unchanged as the Authorization value; no scheme prefix is added
        // here.
        headers.put("Authorization", authorization);
        // followId is the remote_case id from the payload, turned into a path by
        // ApiPaths.remoteCasePath and appended to the fixed base URL.
        String url = "https://api-v4.medical-service.example/api" + ApiPaths.remoteCasePath(followId);
        HttpHelper.getInstance(context).get(url, headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException error) {
                context.startActivities(primaryIntents);
            }

            @Override
            public void onSuccess(String data, Response response) {
                // Only 200 and 201 count as success, and the body is parsed only in that case.
                if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
                    CaseDetail caseDetail = new Gson().fromJson(data, CaseDetail.class);
                    // Gson returns null for an empty body; in that case no screen is started at
                    // all.
                    if (caseDetail != null) {
                        // This is an exact, case-sensitive match on two category strings; every
                        // other category gets the primary stack.
                        if (caseDetail.getCategory().equals("remote_case_radiology") || caseDetail.getCategory().equals("remote_case_pathology")) {
                            context.startActivities(secondaryIntents);
                        } else
                            context.startActivities(primaryIntents);
                    }
                } else {
                    context.startActivities(primaryIntents);
                }
            }
        }, this);
    }
}
