/*
 * Robolectric tests of push handling: the device token registered at sign-in and dropped at
 * log-out, and where each push leads when its notification is tapped. Most tests send a payload
 * through the push SDK with push, which wraps it under a payload key. tap then fires the
 * notification's content intent and returns the short class names of the activities started, in
 * start order. Chat messages reuse ChatListTest's sign-in and deliver, and the @After logout
 * disconnects the chat client between tests.
 */
package com.weltabex.doctorapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.igexin.sdk.PushManager;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.activity.LoginGuideActivity;
import com.weltabex.doctorapp.activity.SetActivity;
import com.weltabex.doctorapp.fragment.ChatListTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import stubs.server.AppServer;

/** Pushes: the device token, business pushes to their screens, chat pushes to the 消息 tab. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

  @After
  public void logout() {
    RongIM.getInstance().logout();
  }

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Taps the app's notification with that id; returns the activities then started, first to last. */
  private static List<String> tap(int id) throws PendingIntent.CanceledException {
    NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    AppRun.waitUntil("the notification", () -> shadowOf(manager).getNotification(id) != null);
    // Activities started earlier, such as during sign-in, are drained first so the list holds only
    // what the tap starts.
    while (shadowOf(app()).getNextStartedActivity() != null) {
      // drops what was started before
    }
    shadowOf(manager).getNotification(id).contentIntent.send();
    // Cancelling clears id 2, so the wait in the next push call cannot see this old notification
    // and return at once.
    manager.cancelAll();
    List<String> started = new ArrayList<>();
    started.add(AppRun.nextIntent().getComponent().getShortClassName());
    for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
      started.add(next.getComponent().getShortClassName());
    }
    // The first entry read is the newest start, as the case test shows with the detail before
    // Home, so reversing gives the order from first to last.
    Collections.reverse(started);
    return started;
  }

  private static List<String> push(String payload) throws PendingIntent.CanceledException {
    // Business pushes come out as notification id 2, the id tap waits on.
    PushManager.getInstance().sendPayload(app(), "{\"payload\":" + payload + "}");
    return tap(2);
  }

  private static String remoteCase(String id, String category, String type) {
    // category is applicant or consultant, and type is the event, such as assign or created_case.
    return "{\"remote_case\":{\"id\":\"" + id + "\",\"category\":\"" + category + "\",\"type\":\"" + type + "\"}}";
  }

  @Test
  public void theDeviceIsRegisteredAtSignInAndUnboundAtLogOut() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    String token = app().getSharedPreferences("mobile", Context.MODE_PRIVATE).getString("MyDevices", "");
    // The push token stored under MyDevices in the mobile preferences must be non-empty and must
    // show up in the server's device list for the account.
    assertTrue(token.length() > 0);
    AppRun.waitUntil("the device registered", () -> AppServer.devices(AppRun.MOBILE).contains("\"device_token\":\"" + token + "\""));

    ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(3).performClick();
    // Tab index 3 opens 我的. Idling the main looper lets the tab lay out before its settings entry
    // is tapped.
    shadowOf(Looper.getMainLooper()).idle();
    AppRun.click(home, R.id.set_lout);
    SetActivity set = AppRun.follow(SetActivity.class);
    AppRun.click(set, R.id.exit_button);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppRun.follow(LoginGuideActivity.class);
    // After log-out is confirmed, the server lists no device for the account, an empty array.
    assertEquals("[]", AppServer.devices(AppRun.MOBILE));
  }

  @Test
  public void aPushAboutACaseOpensTheCaseOverHome() throws Exception {
    AppRun.signIn(HomeActivity.class);
    PushManager.getInstance().sendPayload(app(), "{\"payload\":" + remoteCase("101", "consultant", "assign") + "}");
    NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    AppRun.waitUntil("the notification", () -> shadowOf(manager).getNotification(2) != null);
    shadowOf(manager).getNotification(2).contentIntent.send();
    // Here the queue is read directly: the case screen comes out first with id 101, then Home,
    // which is opened beneath it.
    Intent caseDetail = AppRun.nextIntent();
    assertEquals(".activity.CaseDetailActivity", caseDetail.getComponent().getShortClassName());
    assertEquals("101", caseDetail.getStringExtra("id"));
    assertEquals(".activity.HomeActivity", AppRun.nextIntent().getComponent().getShortClassName());
  }

  @Test
  public void eachKindOfPushOpensItsScreen() throws Exception {
    AppRun.signIn(HomeActivity.class);
    assertEquals("[.activity.HomeActivity, .activity.ConsultationDetailActivity]",
        push(remoteCase("201", "applicant", "synced_applicant")).toString());
    // A new case opens the screen of its kind: pathology and radiology cases have their own.
    assertEquals("[.activity.HomeActivity, .activity.OtherConsultationDetailActivity]",
        push(remoteCase("203", "applicant", "created_case")).toString());
    // Case 201 is not one of those kinds, so the same created_case event opens the general detail
    // screen.
    assertEquals("[.activity.HomeActivity, .activity.ConsultationDetailActivity]",
        push(remoteCase("201", "applicant", "created_case")).toString());
    assertEquals("[.activity.HomeActivity, .activity.ConsultationOpinionsActivity]",
        push(remoteCase("205", "consultant", "submit_diagnosis")).toString());
    assertEquals("[.activity.HomeActivity, .activity.NoticeActivity]",
        push(remoteCase("205", "consultant", "add_survey")).toString());
    // A cancel push opens only Home.
    assertEquals("[.activity.HomeActivity]", push(remoteCase("205", "consultant", "cancel")).toString());
    // A member_point push opens the exchange even when its value is empty.
    assertEquals("[.activity.HomeActivity, .activity.IntegrationExchangeActivity]",
        push("{\"member_point\":\"\"}").toString());
    // An id_card push also opens only Home.
    assertEquals("[.activity.HomeActivity]", push("{\"id_card\":\"checked\"}").toString());
  }

  @Test
  public void inTheBackgroundAPushStartsTheAppUnderTheCase() throws Exception {
    AppRun.signIn(HomeActivity.class);
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        app().getPackageName(), 1, new String[] {app().getPackageName()});
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    // A process list showing the app as cached tells the app it is in the background. The tap then
    // starts MainActivity under the case screen instead of Home.
    shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    assertEquals("[.activity.MainActivity, .activity.OtherConsultationDetailActivity]",
        push(remoteCase("202", "applicant", "created_case")).toString());
  }

  @Test
  public void signedOutAPushOpensSignIn() throws Exception {
    AppRun.launch();
    AppRun.follow(LoginGuideActivity.class);
    // With nobody signed in, a case push leads only to sign-in.
    assertEquals("[.activity.LoginActivity]", push(remoteCase("101", "consultant", "assign")).toString());
  }

  @Test
  public void aChatPushOpensTheMessagesTab() throws Exception {
    HomeActivity home = ChatListTest.signIn();
    // Back twice leaves the app; the chat service then announces messages as pushes.
    home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(home.isFinishing());
    ChatListTest.deliver(Conversation.ConversationType.GROUP, "304", "3", "请回复", 0);
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    // A group message that arrives while the app is closed becomes notification id 1, with the
    // message as its text.
    assertEquals("请回复", shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());

    shadowOf(manager).getNotification(1).contentIntent.send();
    HomeActivity again = AppRun.follow(HomeActivity.class);
    TabHost tabs = again.findViewById(android.R.id.tabhost);
    // Tapping it starts a new Home that switches to tab index 1, 消息.
    AppRun.waitUntil("the 消息 tab", () -> tabs.getCurrentTab() == 1);
  }

  @Test
  public void aPushWithPointsOpensTheExchange() throws Exception {
    AppRun.signIn(HomeActivity.class);
    // A points push with a value of 50 leads to the exchange, just as the empty one does.
    assertEquals("[.activity.HomeActivity, .activity.IntegrationExchangeActivity]",
        push("{\"member_point\":\"50\"}").toString());
  }
}
