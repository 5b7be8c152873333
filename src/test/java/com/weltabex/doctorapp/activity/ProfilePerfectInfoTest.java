/*
 * Robolectric tests of the form a new doctor fills in after sign-up. signUp goes from launch
 * through the guide and the register page, reading the SMS code from the stub server, and each
 * test then follows to the profile form. The first test submits after each field it fills and
 * expects a toast naming the next missing one, in the order name, hospital, department, title,
 * before the full form opens the my tab with the new values. The second test resets the server
 * after the account exists, so the form's request is refused as an expired login and the app goes
 * back to the guide with its stored token cleared.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

import com.weltabex.doctorapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

/** Completing the doctor profile after sign-up (J8). */
@RunWith(RobolectricTestRunner.class)
public class ProfilePerfectInfoTest {
  /**
   * A number used by no seeded account, so sign-up creates a new doctor and AppServer.lastCode can
   * be looked up by it.
   */
  private static final String NEW_MOBILE = "13900000001";

  /** Signs a new doctor up from the guide; the app goes on to the profile form. */
  private static RegisterActivity signUp() {
    launch();
    Activity guide = follow(LoginGuideActivity.class);
    click(guide, R.id.register_btn);
    RegisterActivity register = follow(RegisterActivity.class);
    type(register, R.id.phone_text, NEW_MOBILE);
    click(register, R.id.get_code_btn);
    // The code request runs asynchronously, so the test polls until the server has recorded a code
    // for this number before typing it.
    waitUntil("the code", () -> AppServer.lastCode(NEW_MOBILE) != null);
    type(register, R.id.code_text, AppServer.lastCode(NEW_MOBILE));
    type(register, R.id.password_text, "abc123");
    click(register, R.id.sign_login_button);
    // The register page is returned so a caller can wait for it to finish, the sign that the
    // account exists.
    return register;
  }

  /**
   * Submits the form and checks the toast naming the first field still missing.
   */
  private static void submitExpecting(Activity form, String message) {
    click(form, R.id.full_info_btn);
    assertEquals(message, toast());
  }

  @Test
  public void completesTheProfileAndOpensMyPage() {
    signUp();
    PerfectPersonalInformation form = follow(PerfectPersonalInformation.class);
    submitExpecting(form, "请输入姓名");
    type(form, R.id.name, "吴医生");
    submitExpecting(form, "请选择医院名称");

    click(form, R.id.select_hospital_text);
    SelectHospitalActivity picker = hospitalPicker();
    // The click goes to the row's inner hospital_item_lout, which carries the pick, and answer
    // then hands the pick back to the form.
    row(picker, R.id.rv_contacts, "华山医院").findViewById(R.id.hospital_item_lout).performClick();
    answer(form, picker);
    assertEquals("华山医院", text(form, R.id.select_hospital_text));
    submitExpecting(form, "请输入科室名称");
    type(form, R.id.department, "神经外科");
    submitExpecting(form, "请选择医学职称");

    click(form, R.id.select_title_text);
    // The titles appear in a dialog's list of four; position 1 is 副主任医师.
    ListView titles = ShadowDialog.getLatestDialog().findViewById(R.id.select_title_list);
    assertEquals(4, titles.getAdapter().getCount());
    titles.performItemClick(null, 1, 1);
    assertEquals("副主任医师", text(form, R.id.select_title_text));

    click(form, R.id.full_info_btn);
    HomeActivity home = follow(HomeActivity.class);
    settle(300);
    // Tab index 3 is the my tab, which shows the saved name, hospital, department and title.
    assertEquals(3, ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
    assertEquals("吴医生", text(home, R.id.name_text));
    assertEquals("华山医院", text(home, R.id.hospital_name));
    assertEquals("神经外科", text(home, R.id.department_name));
    assertEquals("副主任医师", text(home, R.id.normalize_title));
    JSONObject doctor = serverProfile().optJSONObject("doctor_info");
    // The four server fields are joined with spaces so one assertion compares all of them.
    assertEquals("吴医生 华山医院 神经外科 副主任医师", doctor.optString("name") + " " + doctor.optString("hospital_name")
        + " " + doctor.optString("department") + " " + doctor.optString("normalize_title"));
  }

  @Test
  public void anExpiredSessionGoesBackToTheGuide() {
    RegisterActivity register = signUp();
    // Resetting the server before the account is saved would test sign-up instead, so the test
    // first waits for the register page to finish.
    waitUntil("the account", register::isFinishing);
    AppServer.reset();
    PerfectPersonalInformation form = follow(PerfectPersonalInformation.class);
    waitUntil("the refusal", () -> form.isFinishing());
    assertEquals("登录已失效，请重新登录", toast());
    follow(LoginGuideActivity.class);
    // Besides the toast and the guide, the token under "user" is now empty, so the next launch is
    // signed out.
    assertEquals("", form.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", ""));
  }
}
