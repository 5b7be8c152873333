/*
 * Tests the two sign-in routes of the login screen, each reached from the splash through the guide
 * by openLogin. The SMS page and the password page are found as views inside the login window, and
 * their fields are filled directly on the EditTexts. Each successful route ends on Home and is
 * checked by assertSession against the seeded doctor's stored profile. A third test checks that a
 * refused code request frees the button again.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.view.PasswordView;
import com.weltabex.doctorapp.view.VerificationCodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** Sign-in from the guide screen, with an SMS code (the first tab) or the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

  @Test
  public void signsInWithSmsCode() {
    View page = AppRun.find(openLogin().getWindow().getDecorView(), VerificationCodeView.class);
    ((EditText) page.findViewById(R.id.phone_text)).setText(AppRun.MOBILE);
    page.findViewById(R.id.login_button).performClick();
    // A number without a code is refused on the page with the empty-code toast.
    assertEquals("验证码不能为空", AppRun.toast());

    Button getCode = page.findViewById(R.id.get_code_btn);
    getCode.performClick();
    AppRun.waitUntil("the SMS code", () -> AppServer.lastCode(AppRun.MOBILE) != null);
    // Once a code has been issued, the button stays disabled while it counts down.
    assertFalse("counting down", getCode.isEnabled());
    ((EditText) page.findViewById(R.id.code_text)).setText(AppServer.lastCode(AppRun.MOBILE));
    page.findViewById(R.id.login_button).performClick();
    AppRun.follow(HomeActivity.class);
    assertSession();
  }

  @Test
  public void signsInWithPassword() {
    Activity login = openLogin();
    // btn2 switches the login screen to the password page, which is then looked up inside the
    // window.
    AppRun.click(login, R.id.btn2);
    View page = AppRun.find(login.getWindow().getDecorView(), PasswordView.class);
    ((EditText) page.findViewById(R.id.phone_text)).setText(AppRun.MOBILE);
    page.findViewById(R.id.login_button).performClick();
    assertEquals("密码不能为空", AppRun.toast());

    ((EditText) page.findViewById(R.id.password)).setText("654321");
    page.findViewById(R.id.login_button).performClick();
    // The refusal is polled for because the server's answer comes later, and a wrong password must
    // leave the login screen open.
    AppRun.waitUntil("the refusal", () -> "手机号或密码错误".equals(AppRun.toast()));
    assertFalse(login.isFinishing());

    ((EditText) page.findViewById(R.id.password)).setText(AppRun.PASSWORD);
    page.findViewById(R.id.login_button).performClick();
    AppRun.follow(HomeActivity.class);
    assertTrue(login.isFinishing());
    assertSession();
  }

  /** A code the server won't send (no such doctor) stops the countdown, so another can be asked. */
  @Test
  public void refusedCodeFreesTheButton() {
    View page = AppRun.find(openLogin().getWindow().getDecorView(), VerificationCodeView.class);
    ((EditText) page.findViewById(R.id.phone_text)).setText("13900000000");
    Button getCode = page.findViewById(R.id.get_code_btn);
    getCode.performClick();
    AppRun.waitUntil("the refusal", () -> "该手机号尚未注册".equals(AppRun.toast()));
    // After the refusal the button is enabled again and shows its initial label instead of a
    // countdown.
    assertTrue(getCode.isEnabled());
    assertEquals("获取验证码", getCode.getText().toString());
  }

  /**
   * Starts the app and walks splash → guide → login, returning the login screen on the tab it
   * opens with.
   */
  private static Activity openLogin() {
    AppRun.launch();
    Activity guide = AppRun.follow(LoginGuideActivity.class);
    AppRun.click(guide, R.id.login_btn);
    return AppRun.follow(LoginActivity.class);
  }

  /**
   * Checks what a successful sign-in leaves behind: a 32-character token and the seeded doctor's
   * name, hospital, roles and certification flag in the user prefs, plus the number in the mobile
   * prefs.
   */
  private static void assertSession() {
    SharedPreferences user = AccountSteps.prefs("user");
    assertEquals(32, user.getString("token", "").length());
    assertEquals("张明", user.getString("name", null));
    assertEquals("北京协和医院", user.getString("hospital_name", null));
    assertEquals("consultantapplicant", user.getString("roles", null));
    assertTrue(user.getBoolean("is_certification", false));
    assertEquals(AppRun.MOBILE, AccountSteps.prefs("mobile").getString("mobile", null));
  }
}
