/*
 * Robolectric tests of setting a new password with an SMS code the stub server issues and records.
 * The forgotten-password path starts from the sign-in screen and ends signed in on Home. The
 * change path starts from Settings, shows the signed-in mobile and must leave a different token. A
 * third test sends a code other than the issued one and expects the server's refusal toast while
 * the screen stays open. Each path goes through the shared helper, which must run after the mobile
 * is known to the screen.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.view.PasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** A forgotten password reset from the sign-in screen, and a password changed from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {
  private static final String NEW_PASSWORD = "654321";

  /** Asks for the SMS code and types it; told to give a new password, gives it and confirms. */
  private static void newPasswordWithTheSmsCode(Activity screen) {
    AppRun.click(screen, R.id.forget_get_code_btn);
    // The code is issued only once the app's request reaches the server on OkHttp's threads, so
    // the test polls rather than reading it at once.
    AppRun.waitUntil("the SMS code", () -> AppServer.lastCode(AppRun.MOBILE) != null);
    AppRun.type(screen, R.id.code_text, AppServer.lastCode(AppRun.MOBILE));
    // The first press, with no new password typed, must stop at the prompt below; the second press
    // sends the reset.
    AppRun.click(screen, R.id.reset_relogin_button);
    assertEquals("请输入新密码", AppRun.toast());
    AppRun.type(screen, R.id.re_password, NEW_PASSWORD);
    AppRun.click(screen, R.id.reset_relogin_button);
  }

  @Test
  public void resetsForgottenPasswordAndSignsIn() {
    AppRun.launch();
    Activity guide = AppRun.follow(LoginGuideActivity.class);
    AppRun.click(guide, R.id.login_btn);
    Activity login = AppRun.follow(LoginActivity.class);
    AppRun.click(login, R.id.btn2);
    AppRun.find(login.getWindow().getDecorView(), PasswordView.class).findViewById(R.id.forget_text).performClick();
    Activity forget = AppRun.follow(ForgetPwdActivity.class);

    AppRun.type(forget, R.id.phone_text, AppRun.MOBILE);
    newPasswordWithTheSmsCode(forget);
    // signed in with the new password the server now holds
    AppRun.follow(HomeActivity.class);
    assertTrue(forget.isFinishing());
    assertTrue(login.isFinishing());
    assertEquals("张明", AccountSteps.prefs("user").getString("name", null));
    // A token of 32 characters shows that the sign-in with the new password stored a fresh
    // session.
    assertEquals(32, AccountSteps.prefs("user").getString("token", "").length());
  }

  @Test
  public void changesPasswordAndSignsInAgain() {
    SetActivity settings = AccountSteps.settings();
    String oldToken = AccountSteps.prefs("user").getString("token", null);
    AppRun.click(settings, R.id.change_pwd_lout);
    Activity change = AppRun.follow(ChangePwdActivity.class);
    assertEquals(AppRun.MOBILE, ((TextView) change.findViewById(R.id.phone_text)).getText().toString());

    newPasswordWithTheSmsCode(change);
    AppRun.follow(HomeActivity.class);
    assertEquals("修改成功", AppRun.toast());
    assertTrue(change.isFinishing());
    // The password change gives a new session, so the token must differ from the one held before.
    assertNotEquals(oldToken, AccountSteps.prefs("user").getString("token", null));
  }

  /** A wrong code is refused by the server; the screen stays and says so. */
  @Test
  public void wrongCodeIsRefused() {
    SetActivity settings = AccountSteps.settings();
    AppRun.click(settings, R.id.change_pwd_lout);
    Activity change = AppRun.follow(ChangePwdActivity.class);
    AppRun.click(change, R.id.forget_get_code_btn);
    AppRun.waitUntil("the SMS code", () -> AppServer.lastCode(AppRun.MOBILE) != null);
    // Chooses a code that cannot match the issued one: if the server sent 000000 the test types
    // 111111, otherwise 000000.
    AppRun.type(change, R.id.code_text, "000000".equals(AppServer.lastCode(AppRun.MOBILE)) ? "111111" : "000000");
    AppRun.type(change, R.id.re_password, NEW_PASSWORD);
    AppRun.click(change, R.id.reset_relogin_button);
    AppRun.waitUntil("the refusal", () -> "验证码错误或已过期".equals(AppRun.toast()));
    assertFalse(change.isFinishing());
  }
}
