/*
 * Robolectric tests of logging out from Settings, checked against the stub server. The first test
 * checks that the device bound at sign-in is unbound, that the stored user preferences are emptied
 * and that the sign-in page is prefilled with the kept mobile. The second test makes the logout
 * depend on the server's answer: once the server has forgotten the session the unbinding is
 * refused and the token stays.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.view.VerificationCodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** Log-out from Settings: the push device is unbound, the session cleared, the mobile kept. */
@RunWith(RobolectricTestRunner.class)
public class AccountLogoutTest {

  @Test
  public void logsOutAndUnbindsTheDevice() {
    SetActivity settings = AccountSteps.settings();
    // The device id is kept in the "mobile" preferences, apart from the "user" ones that the
    // logout empties.
    String device = AccountSteps.prefs("mobile").getString("MyDevices", "");
    assertFalse("the push service gave a client id", device.isEmpty());
    assertTrue("bound at sign-in", AppServer.devices(AppRun.MOBILE).contains(device));

    AppRun.click(settings, R.id.exit_button);
    AccountSteps.answer("提示");
    Activity guide = AppRun.follow(LoginGuideActivity.class);
    // The server lists the devices as a JSON array, so no bound device reads as "[]".
    assertEquals("[]", AppServer.devices(AppRun.MOBILE));
    assertTrue(settings.isFinishing());
    assertTrue(AccountSteps.prefs("user").getAll().isEmpty());

    AppRun.click(guide, R.id.login_btn);
    Activity login = AppRun.follow(LoginActivity.class);
    View page = AppRun.find(login.getWindow().getDecorView(), VerificationCodeView.class);
    assertEquals(AppRun.MOBILE, ((EditText) page.findViewById(R.id.phone_text)).getText().toString());
  }

  /** The session stays when the server refuses the unbinding; without a device there is none to ask. */
  @Test
  public void unbindingDecidesTheLogout() {
    SetActivity settings = AccountSteps.settings();
    String token = AccountSteps.prefs("user").getString("token", null);
    // Resetting drops the session, so the stored token is no longer accepted and the unbinding
    // fails.
    AppServer.reset(); // the server forgets the session
    AppRun.click(settings, R.id.exit_button);
    AccountSteps.answer("提示");
    AppRun.waitUntil("the refusal", () -> "登录已失效，请重新登录".equals(AppRun.toast()));
    assertFalse(settings.isFinishing());
    assertEquals(token, AccountSteps.prefs("user").getString("token", null));

    // commit writes synchronously, so the id is already gone when the next click reads the
    // preferences.
    AccountSteps.prefs("mobile").edit().remove("MyDevices").commit();
    AppRun.click(settings, R.id.exit_button);
    AccountSteps.answer("提示");
    AppRun.follow(LoginGuideActivity.class);
    assertTrue(AccountSteps.prefs("user").getAll().isEmpty());
  }
}
