/*
 * Drives a whole sign-up under Robolectric: guide, register form, the agreement page and back, an
 * SMS code from the stub server, the empty-password check, and then the profile screen. The code
 * that the stub server issued for the new number is read back and typed in. Afterwards the test
 * checks the stored prefs and the server's device list for the new account.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** Registration from the guide screen, reading the agreement on the way, on to the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {
  /**
   * The SMS-code lookup and the device check on the stub server are both keyed by this number.
   */
  private static final String NEW_MOBILE = "13900000001";

  @Test
  public void registersWithSmsCode() {
    AppRun.launch();
    Activity guide = AppRun.follow(LoginGuideActivity.class);
    AppRun.click(guide, R.id.register_btn);
    Activity register = AppRun.follow(RegisterActivity.class);

    AppRun.click(register, R.id.doctor_service_agreement);
    Activity agreement = AppRun.follow(UserServiceProtocolActivity.class);
    TextView rules = agreement.findViewById(R.id.rules_text);
    // The agreement text is polled for, and the loading view is checked only once that text has
    // arrived.
    AppRun.waitUntil("the agreement", () -> rules.getText().toString().startsWith("用户服务协议"));
    assertEquals(View.GONE, agreement.findViewById(R.id.loading).getVisibility());
    // Leaving the agreement must finish it, so the register screen is on top again for typing.
    AppRun.click(agreement, R.id.title_left_lout);
    assertTrue(agreement.isFinishing());

    AppRun.type(register, R.id.phone_text, NEW_MOBILE);
    AppRun.click(register, R.id.get_code_btn);
    AppRun.waitUntil("the SMS code", () -> AppServer.lastCode(NEW_MOBILE) != null);
    AppRun.type(register, R.id.code_text, AppServer.lastCode(NEW_MOBILE));
    AppRun.click(register, R.id.sign_login_button);
    // With a code but no password, submitting stops at the empty-password toast.
    assertEquals("密码不能为空", AppRun.toast());

    AppRun.type(register, R.id.password_text, "abc123");
    AppRun.click(register, R.id.sign_login_button);
    Activity profile = AppRun.follow(PerfectPersonalInformation.class);
    // Sign-up finishes both the register screen and the guide, and leaves the profile screen open.
    assertTrue(register.isFinishing());
    assertTrue(guide.isFinishing());
    assertEquals(NEW_MOBILE, AccountSteps.prefs("mobile").getString("mobile", null));
    // the server knows the new doctor: it took the new session for binding this device
    String device = AccountSteps.prefs("mobile").getString("MyDevices", "none");
    AppRun.waitUntil("the device bound", () -> AppServer.devices(NEW_MOBILE).contains(device));
    assertFalse(profile.isFinishing());
    // The session token stored in the user prefs must have 32 characters.
    assertEquals(32, AccountSteps.prefs("user").getString("token", "").length());
  }
}
