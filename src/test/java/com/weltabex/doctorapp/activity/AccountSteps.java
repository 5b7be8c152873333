/*
 * Static helpers that the account tests share, each built on Robolectric and AppRun so a test can
 * state its steps briefly. Several helpers end by idling the main looper, so the work posted by
 * their click or key event has run before the caller asserts. signIn and settings return the
 * screen they reach, so the caller can go on from it.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.view.PasswordView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the account tests share: the way to Settings, back presses, dialogs, stored prefs. */
final class AccountSteps {
  private AccountSteps() {
  }

  /** From the guide: 登录 → password tab → the given doctor → the screen the app opens next. */
  static <T extends Activity> T signIn(Activity guide, String mobile, Class<T> next) {
    AppRun.click(guide, R.id.login_btn);
    Activity login = AppRun.follow(LoginActivity.class);
    AppRun.click(login, R.id.btn2);
    // After the tab switch, the password page is found inside the login window, then filled with
    // the given number and the shared password and submitted.
    View page = AppRun.find(login.getWindow().getDecorView(), PasswordView.class);
    ((EditText) page.findViewById(R.id.phone_text)).setText(mobile);
    ((EditText) page.findViewById(R.id.password)).setText(AppRun.PASSWORD);
    page.findViewById(R.id.login_button).performClick();
    // next names the screen expected after sign-in, such as Home or the profile screen, and it is
    // returned typed as that class.
    return AppRun.follow(next);
  }

  /** Signed in as the seeded doctor: Home → 我的 → 设置. */
  static SetActivity settings() {
    return settings(AppRun.signIn(HomeActivity.class));
  }

  static SetActivity settings(HomeActivity home) {
    ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AppRun.click(home, R.id.set_lout);
    return AppRun.follow(SetActivity.class);
  }

  static void back(Activity activity) {
    // Sends a full back press, down then up, so handlers of either event run; idling the looper
    // lets a toast or a finish take effect before the caller checks.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The latest framework alert: checks its title, then presses the button. */
  static void answer(String title, int button) {
    // This lookup only returns framework android.app.AlertDialog instances, which is why
    // AccountStartTest reads its support-library dialogs through ShadowDialog instead.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(title, shadowOf(dialog).getTitle().toString());
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void answer(String title) {
    answer(title, DialogInterface.BUTTON_POSITIVE);
  }

  /**
   * Opens the app's private prefs file of that name from the Robolectric application, so tests
   * read and clear the same store the app uses.
   */
  static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }
}
