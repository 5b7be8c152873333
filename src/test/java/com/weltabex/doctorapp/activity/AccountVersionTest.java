/*
 * Checks the app's update offer against versions served by the stub server. startWithServerVersion
 * resets the server, puts an app_versions answer holding the given latest and minimum versions,
 * grants storage so the splash doesn't stop at its permission request, and then follows the splash
 * to the guide. updateOffers counts every shown alert that carries the update title, so a test can
 * tell a new offer from earlier ones.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.service.UpdateService;
import com.weltabex.doctorapp.util.Commbean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.AppServer;

/** Version check: the splash reads the server's versions; the guide, Home and About us compare. */
@RunWith(RobolectricTestRunner.class)
public class AccountVersionTest {
  /**
   * Every update offer carries this title; updateOffers and AccountSteps.answer match on it.
   */
  private static final String UPDATE = "检查到新版本，是否更新?";

  @After
  public void installedVersionAgain() {
    // These are static fields and outlive a single test in the same JVM, so they are put back to
    // 1.0 after each test.
    Commbean.APP_VERSION = 1.0;
    Commbean.MIN_VERSION = 1.0;
  }

  /** Offered on the guide (立即更新 downloads the package), again on Home, and by About us → 检查更新. */
  @Test
  public void newerVersionIsOfferedAndDownloaded() throws Exception {
    Activity guide = startWithServerVersion("1.1", "1.0");
    // Exactly one offer appears on the guide, and its message is the update_note put on the
    // server.
    assertEquals(1, updateOffers());
    assertEquals("新版本说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    AccountSteps.answer(UPDATE, DialogInterface.BUTTON_POSITIVE);

    Application app = RuntimeEnvironment.getApplication();
    // Robolectric records started services instead of running them, so the test builds and starts
    // UpdateService itself with the same intent.
    Intent update = shadowOf(app).getNextStartedService();
    assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
    Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
    File apk = new File(app.getExternalCacheDir(), "doctorapp.apk");
    byte[] served = Files.readAllBytes(Paths.get("stubs/server/files/doctorapp.apk"));
    // The downloaded file in the external cache is polled until it reaches the served size, then
    // compared byte for byte with the file under stubs/server/files.
    AppRun.waitUntil("the download", () -> apk.length() == served.length);
    assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    AppRun.nextIntent(); // the package installer, which the service hands the download to

    HomeActivity home = AccountSteps.signIn(guide, AppRun.MOBILE, HomeActivity.class);
    // Home makes a second offer of its own, so the count is polled until it reaches 2; 检查更新 in
    // About us then makes the third.
    AppRun.waitUntil("Home's offer", () -> updateOffers() == 2);
    SetActivity settings = AccountSteps.settings(home);
    AppRun.click(settings, R.id.about_us_lout);
    AppRun.click(AppRun.follow(AboutUsActivity.class), R.id.update_lout);
    assertEquals(3, updateOffers());
  }

  /** Below the server's minimum the update can't be put off: 退出 closes the app. */
  @Test
  public void belowMinimumForcesTheUpdate() {
    Activity guide = startWithServerVersion("1.2", "1.1");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The forced offer can't be cancelled by back or an outside tap; its negative button finishes
    // the guide.
    assertFalse(shadowOf(dialog).isCancelable());
    AccountSteps.answer(UPDATE, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(guide.isFinishing());
  }

  /** My tab → 设置 → 关于我们 → 检查更新, with the server at the installed version. */
  @Test
  public void aboutUsSaysUpToDate() {
    SetActivity settings = AccountSteps.settings();
    AppRun.click(settings, R.id.about_us_lout);
    Activity about = AppRun.follow(AboutUsActivity.class);
    AppRun.click(about, R.id.update_lout);
    assertEquals("已经是最新版本了", AppRun.toast());
  }

  private static int updateOffers() {
    int offers = 0;
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // String.valueOf turns a missing title into the text "null", so alerts without a title are
      // skipped instead of failing.
      if (dialog instanceof AlertDialog && UPDATE.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
        offers++;
      }
    }
    return offers;
  }

  private static Activity startWithServerVersion(String version, String minimum) {
    AppServer.reset();
    // The latest version and the minimum are spliced into the JSON as strings, and update_url
    // names the file the stub server serves for the download.
    AppServer.put("app_versions", "{\"minimum_version\":\"" + minimum + "\",\"versions\":[{\"app_version\":\""
        + version + "\",\"update_note\":\"新版本说明\",\"update_url\":\"doctorapp.apk\"}]}");
    Application app = RuntimeEnvironment.getApplication();
    // With storage granted up front, the splash goes straight on to read the versions and open the
    // guide.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppRun.open(MainActivity.class, new Intent(app, MainActivity.class));
    return AppRun.follow(LoginGuideActivity.class);
  }
}
