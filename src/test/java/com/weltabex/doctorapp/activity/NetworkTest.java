/*
 * Robolectric tests for how the app reacts to connectivity changes and to a server it cannot
 * reach. They cover the chat session coming back once the network returns, a toast when the
 * network is lost, and the stored token surviving a failed start-up refresh. network() replaces
 * the active NetworkInfo on the shadow ConnectivityManager and then broadcasts
 * CONNECTIVITY_ACTION. Each test ends by logging the chat client out, so no user id carries into
 * the next test.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.weltabex.doctorapp.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import stubs.server.AppServer;

/** Losing the network, and getting it back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
  /**
   * The exact toast text expected when the network is lost.
   */
  private static final String LOST = "无法链接到服务器,请检查您的网络或稍后重试";

  @After
  public void logout() {
    RongIM.getInstance().logout();
  }

  /** The device's network goes up or down, and the system says so. */
  private static void network(boolean connected) {
    Application app = RuntimeEnvironment.getApplication();
    // The active network is set before the broadcast, so a receiver that queries
    // ConnectivityManager on receipt reads the new state; the network is Wi-Fi, subtype 0,
    // available.
    shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Idling the main looper delivers the broadcast before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startedOfflineHomeRefreshesTheSessionWhenTheNetworkComesBack() {
    AppRun.signIn(HomeActivity.class);
    // Logging out of chat after sign-in leaves no chat user, so the user id seen later can only
    // come from a fresh connection.
    RongIM.getInstance().logout();
    network(false);
    AppRun.open(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    AppRun.follow(HomeActivity.class);
    AppRun.settle(300);
    // While offline the chat stays disconnected, so the id is null until network(true).
    assertNull(RongIMClient.getInstance().getCurrentUserId());

    network(true);
    AppRun.waitUntil("the session refreshed and the chat connected", () -> "1".equals(RongIMClient.getInstance().getCurrentUserId()));
  }

  @Test
  public void aLostNetworkIsToldOnAnyScreen() {
    AppRun.launch();
    AppRun.follow(LoginGuideActivity.class);
    network(true);
    // Going online shows no toast; only the loss afterwards does.
    assertEquals(0, ShadowToast.shownToastCount());
    network(false);
    assertEquals(LOST, AppRun.toast());
  }

  @Test
  public void aServerOutOfReachAtStartKeepsTheSession() {
    AppRun.signIn(HomeActivity.class);
    RongIM.getInstance().logout();
    Application app = RuntimeEnvironment.getApplication();
    String token = app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "");
    // The stub server is down only for this start; finally resets it even when an assertion fails,
    // so later tests get a running server.
    AppServer.stop();
    try {
      AppRun.open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
      HomeActivity home = AppRun.follow(HomeActivity.class);
      AppRun.waitUntil("the refresh to fail", AppRun::answered);
      assertFalse(home.isFinishing());
      // The token read before the server stopped must still be stored, so the failed refresh did
      // not clear the session.
      assertEquals(token, app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", ""));
    } finally {
      AppServer.reset();
    }
  }
}
