/*
 * Robolectric tests for the certification screens: the status page, the ID card upload, the
 * professional certificate upload, and the stored is_certification flag. certification() prepares
 * a camera, signs in with the given mobile, opens 我的 and then the status page, and waits until
 * both status labels are filled. shoot() walks the photo sheet, allowing the camera only when it
 * is not yet granted. After each upload, answer(status, child) runs before the test waits for the
 * status page to show 审核中.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.fragment.EventsStudyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** My certification: its status (J16), real-name verification (J17), the professional certificate (J18). */
@RunWith(RobolectricTestRunner.class)
public class ProfileCertificationTest {

  private static AuthenticationActivity certification(String mobile) {
    // The camera is set up before signing in, so 拍照 on the photo sheet has a device to use.
    cameraDevice();
    HomeActivity home = signIn(HomeActivity.class, mobile);
    myTab(home);
    click(home, R.id.name_certificates_lout);
    AuthenticationActivity status = follow(AuthenticationActivity.class);
    waitUntil("both statuses", () -> !text(status, R.id.name_certificates_status).isEmpty()
        && !text(status, R.id.professional_certification_status).isEmpty());
    return status;
  }

  /** Photo sheet → 拍照 → (the camera allowed, when asked) → the camera's photo. */
  private static void shoot(Activity screen, int tile) {
    // Permission is read before the click, since only an ungranted camera prompts; once allowed,
    // later shots skip allow, as with the back photo in verifiesMyRealName.
    boolean asks = screen.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    click(screen, tile);
    ShadowDialog.getLatestDialog().findViewById(R.id.openCamera).performClick();
    if (asks) {
      allow(screen);
    }
    takePhoto(screen, 64, 40);
  }

  @Test
  public void showsMyCertificationStatus() {
    AuthenticationActivity status = certification(MOBILE);
    assertEquals("已认证", text(status, R.id.name_certificates_status));
    assertEquals("已认证", text(status, R.id.professional_certification_status));
    // The colour is checked as well as the text, so the certified style is verified too.
    assertEquals(ContextCompat.getColor(status, R.color.did_certification_status),
        ((TextView) status.findViewById(R.id.professional_certification_status)).getCurrentTextColor());

    // A checked ID card opens read-only.
    click(status, R.id.name_certificates_lout);
    NameVerifiedActivity card = follow(NameVerifiedActivity.class);
    assertEquals(View.GONE, card.findViewById(R.id.update_btn).getVisibility());
    // A certified card shows no upload button and its front tile ignores taps.
    assertFalse(card.findViewById(R.id.front_lout).isClickable());
  }

  /** The server's data as seeded, with this doctor's professional certificate failed. */
  private static void revokeCertificate(String mobile) {
    // Every seeded user whose mobile matches has its certificate status set to "failed".
    EventsStudyTest.putSeed("users", users -> {
      for (JsonElement user : users.getAsJsonArray()) {
        if (mobile.equals(user.getAsJsonObject().get("mobile").getAsString())) {
          user.getAsJsonObject().getAsJsonObject("doctor_certificate").addProperty("status", "failed");
        }
      }
    });
  }

  /** A certificate the server no longer counts as checked: the stored flag follows it. */
  @Test
  public void aRevokedCertificateIsNoLongerStoredAsCertified() {
    HomeActivity home = signIn(HomeActivity.class, MOBILE);
    // The flag is true right after signing in, before the seed is changed.
    assertTrue(home.getSharedPreferences("user", 0).getBoolean("is_certification", false));
    revokeCertificate(MOBILE);
    myTab(home);
    click(home, R.id.name_certificates_lout);
    AuthenticationActivity status = follow(AuthenticationActivity.class);
    waitUntil("both statuses", () -> !text(status, R.id.name_certificates_status).isEmpty()
        && !text(status, R.id.professional_certification_status).isEmpty());
    settle(50);
    // The default of true makes the check fail if the key is missing, so it proves the flag was
    // written as false.
    assertFalse(status.getSharedPreferences("user", 0).getBoolean("is_certification", true));
  }

  @Test
  public void verifiesMyRealName() {
    AuthenticationActivity status = certification(UNCERTIFIED);
    assertEquals("未认证", text(status, R.id.name_certificates_status));
    assertEquals(ContextCompat.getColor(status, R.color.hint_text),
        ((TextView) status.findViewById(R.id.name_certificates_status)).getCurrentTextColor());
    click(status, R.id.name_certificates_lout);
    NameVerifiedActivity card = follow(NameVerifiedActivity.class);

    shoot(card, R.id.front_lout);
    assertEquals(View.GONE, card.findViewById(R.id.front_hint).getVisibility());
    // update_btn stays unclickable until both sides have a photo.
    assertFalse(card.findViewById(R.id.update_btn).isClickable());
    shoot(card, R.id.back_lout);
    assertTrue(card.findViewById(R.id.update_btn).isClickable());

    click(card, R.id.update_btn);
    waitUntil("the upload", card::isFinishing);
    assertEquals("认证资料上传完成，可以提现啦!", toast());
    // serverProfile reads the stub server's copy of the user, so the status is checked where it
    // was stored.
    assertEquals("checking", serverProfile().optString("id_card_status"));
    answer(status, card);
    waitUntil("the new status", () -> text(status, R.id.name_certificates_status).equals("审核中"));
  }

  @Test
  public void leavingAnUnsentVerificationAsks() {
    AuthenticationActivity status = certification(UNCERTIFIED);
    click(status, R.id.name_certificates_lout);
    NameVerifiedActivity card = follow(NameVerifiedActivity.class);
    click(card, R.id.title_left_lout);
    Dialog ask = ShadowDialog.getLatestDialog();
    assertEquals(card.getString(R.string.no_complete_hint), text(ask, R.id.dialog_content));
    // sure_btn keeps the user on the unsent form; only cancel_btn in the second dialog leaves.
    ask.findViewById(R.id.sure_btn).performClick();
    assertFalse(card.isFinishing());
    click(card, R.id.title_left_lout);
    ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
    assertTrue(card.isFinishing());
  }

  @Test
  public void uploadsMyProfessionalCertificate() {
    AuthenticationActivity status = certification(UNCERTIFIED);
    click(status, R.id.professional_certification_lout);
    ProfessionalCertificationActivity upload = follow(ProfessionalCertificationActivity.class);
    View wave = upload.findViewById(R.id.waveProgressbar);
    // The progress view is hidden until the upload starts.
    assertEquals(View.GONE, wave.getVisibility());

    shoot(upload, R.id.upload_lout);
    assertEquals(View.VISIBLE, wave.getVisibility());
    waitUntil("the upload", () -> "上传成功".equals(toast()));
    // The progress text is read by reflection from the view's "text" field.
    assertEquals("100%", ReflectionHelpers.getField(wave, "text"));
    assertEquals("checking", serverProfile().optString("doctor_certificate_status"));
    waitUntil("the screen to close", upload::isFinishing);
    answer(status, upload);
    waitUntil("the new status", () -> text(status, R.id.professional_certification_status).equals("审核中"));
  }
}
