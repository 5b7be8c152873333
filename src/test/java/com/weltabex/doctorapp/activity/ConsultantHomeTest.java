/*
 * Checks what Home does on entry for a consultant who is also an applicant, reading the user and
 * push preferences, the RongIM connection status and the stub server alongside the screen. It also
 * checks that a failed certificate raises a notice. Finally, it checks that a session the server
 * rejects sends the app to LoginGuideActivity with the stored session wiped.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ConsultantRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import io.rong.imlib.RongIMClient;
import stubs.server.AppServer;

/** Entering Home: session refresh, chat, device, red dots, notices and reminders, the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantHomeTest {

  /**
   * The "user" preferences file holds the session values; the tests read it, and the last test
   * seeds it before launch.
   */
  private static SharedPreferences user() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
  }

  @Test
  public void enteringHomeRefreshesTheSessionAndShowsTabsDotsAndTheFeedbackReminder() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    AppRun.waitUntil("the reminder", () -> ShadowDialog.getLatestDialog() != null);

    // The stored roles string is the role names run together, here consultant then applicant.
    assertEquals("consultantapplicant", user().getString("roles", null));
    assertEquals("北京协和医院", user().getString("hospital_name", null));
    assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
        RongIMClient.getInstance().getCurrentConnectionStatus());
    // The push client id saved under getui must show up in the server's device list for this
    // mobile.
    String clientId = RuntimeEnvironment.getApplication().getSharedPreferences("getui", Context.MODE_PRIVATE)
        .getString("clientid", null);
    AppRun.waitUntil("the device", () -> AppServer.devices(AppRun.MOBILE).contains(clientId));

    TabWidget tabs = home.findViewById(android.R.id.tabs);
    String[] titles = {"会诊", "消息", "进修", "我的"};
    // There are exactly four tabs, and each label is read from the tab's R.id.textview in order.
    assertEquals(titles.length, tabs.getChildCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.textview)).getText().toString());
    }
    // Red dots show on tab 2, 进修, and on the notice entry.
    assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById(R.id.rc_unread_icon).getVisibility());
    assertEquals(View.VISIBLE, home.findViewById(R.id.point_unread_message).getVisibility());

    // Consultations I applied for, sent back over three days ago and still without my feedback.
    JsonArray unsurveyed = ConsultantRun.get("remote_cases/unsurveyeds").getAsJsonObject().getAsJsonArray("remote_cases");
    Dialog reminder = ShadowDialog.getLatestDialog();
    // The count in the reminder comes from the server list: two unsurveyed cases would read
    // 您有2个会诊尚未反馈，请及时填写.
    assertEquals("您有" + unsurveyed.size() + "个会诊尚未反馈，请及时填写",
        ((TextView) reminder.findViewById(R.id.dialog_content)).getText().toString());
    // Tapping sure opens the first unsurveyed case, passing its id as the "id" extra.
    reminder.findViewById(R.id.sure_btn).performClick();
    assertEquals(unsurveyed.get(0).getAsJsonObject().get("id").getAsString(),
        AppRun.nextIntent().getStringExtra("id"));
  }

  @Test
  public void aDoctorWhoseCertificateFailedIsToldSo() {
    // Signs in with the second test mobile, the account whose certificate check failed.
    AppRun.signIn(HomeActivity.class, "13800000006");
    AppRun.waitUntil("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // The notice is read after a further settle, so getLatestAlertDialog returns whichever alert
    // was shown last.
    AppRun.settle(500);
    ShadowAlertDialog notice = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("温馨提示", notice.getTitle().toString());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.professional_certification_failed_hint),
        notice.getMessage().toString());
  }

  @Test
  public void aSessionTheServerRefusesSendsTheUserBackToSignIn() {
    // A token the server refuses is stored next to a hospital name, so the launch goes through
    // Home before being sent back.
    user().edit().putString("token", "expired").putString("hospital_name", "北京协和医院").commit();
    AppRun.launch();
    AppRun.follow(HomeActivity.class);
    AppRun.follow(LoginGuideActivity.class);
    // The whole user file is emptied, not only the token.
    assertFalse(user().contains("token"));
    assertTrue(user().getAll().isEmpty());
  }
}
