/*
 * Robolectric tests of the 我的 tab: the account shown for a certified and an uncertified doctor,
 * the invitation QR code, and changing the avatar from the gallery or the camera. Each test signs
 * in with a given account through myPage and works through ProfileRun helpers for intents, replies
 * and the camera. Both avatar paths end in crop, which answers the cropper with a blue bitmap.
 * crop then checks that the app stored the new URL, sent it to the server and shows the picture.
 */
package com.weltabex.doctorapp.fragment;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ConsultDoctorActivity;
import com.weltabex.doctorapp.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** 我的 (J10), the avatar change (J15) and the invitation QR code (J19). */
@RunWith(RobolectricTestRunner.class)
public class ProfileMyTabTest {

  private static HomeActivity myPage(String mobile) {
    HomeActivity home = signIn(HomeActivity.class, mobile);
    myTab(home);
    return home;
  }

  private static String avatarUrl(Activity activity) {
    // This is the avatar URL as the app keeps it in the user preferences. It changes once an
    // upload finishes.
    return activity.getSharedPreferences("user", 0).getString("avatar_url", null);
  }

  /** The cropper's answer: the cropped picture in "data"; then the upload. */
  private static void crop(HomeActivity home, Intent crop, String before) {
    // The cropper's reply carries the picture as the data extra, a 30 by 30 blue bitmap.
    reply(home, crop, Activity.RESULT_OK, new Intent().putExtra("data", image(30, 30, Color.BLUE)));
    // A stored URL that differs from the one before marks the upload as done. That URL must then
    // match the server's profile.
    waitUntil("the upload", () -> !before.equals(avatarUrl(home)));
    assertEquals(avatarUrl(home), serverProfile().optString("avatar_url"));
    Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageset_logo)).getDrawable()).getBitmap();
    // A blue pixel at (0, 0) shows that the cropped bitmap itself is on screen and not the earlier
    // avatar.
    assertEquals(Color.BLUE, shown.getPixel(0, 0));
  }

  @Test
  public void showsMyAccount() {
    HomeActivity home = myPage(MOBILE);
    assertEquals("张明", text(home, R.id.name_text));
    assertEquals("北京协和医院", text(home, R.id.hospital_name));
    assertEquals("心内科", text(home, R.id.department_name));
    assertEquals("主任医师 丨 教授 博士生导师", text(home, R.id.normalize_title));
    assertEquals("已认证", text(home, R.id.certificates_mark_text));
    // For a certified doctor the edit block is hidden.
    assertEquals(View.GONE, home.findViewById(R.id.info_edit_lout).getVisibility());
  }

  @Test
  public void anUncertifiedDoctorWithoutAvatar() {
    HomeActivity home = myPage(UNCERTIFIED);
    assertEquals("周宁", text(home, R.id.name_text));
    assertEquals("主治医师", text(home, R.id.normalize_title));
    assertEquals("未认证", text(home, R.id.certificates_mark_text));
    assertEquals(View.VISIBLE, home.findViewById(R.id.info_edit_lout).getVisibility());
    // Without an avatar the logo is the default head image, checked through the resource the
    // drawable was created from.
    assertEquals(R.mipmap.head_default, shadowOf(((ImageView) home.findViewById(R.id.imageset_logo)).getDrawable()).getCreatedFromResId());

    click(home, R.id.consultant_doctor_lout);
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(home.getString(R.string.no_certification_hint), shadowOf(alert).getMessage().toString());
    // An uncertified doctor tapping the consultant-doctor entry gets the no-certification alert,
    // and no screen is started.
    assertNull(shadowOf(home).getNextStartedActivity());
  }

  @Test
  public void showsMyInvitationQrCode() throws Exception {
    HomeActivity home = myPage(MOBILE);
    click(home, R.id.consultant_doctor_lout);
    ConsultDoctorActivity qr = follow(ConsultDoctorActivity.class);
    assertEquals("北京协和医院远程会诊中心", text(qr, R.id.hospital_name));
    Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_view)).getDrawable()).getBitmap();
    int[] pixels = new int[code.getWidth() * code.getHeight()];
    // The QR bitmap is copied into ARGB pixels so ZXing can decode it. The text must be the
    // download link carrying the inviter id 1.
    code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
    Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))));
    assertEquals("https://api.example/files/download.html?inviter=1", read.getText());
  }

  @Test
  public void changesTheAvatarFromTheGallery() {
    HomeActivity home = myPage(MOBILE);
    String before = avatarUrl(home);
    click(home, R.id.imageset_logo);
    // Of the two choices in the picture dialog, this one takes the gallery.
    ShadowDialog.getLatestDialog().findViewById(R.id.openPhones).performClick();
    Intent gallery = nextIntent();
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    Uri picked = Uri.parse("content://media/external/images/media/7");
    // The gallery reply carries the chosen content URI, which must come back unchanged as the data
    // of the crop intent.
    reply(home, gallery, Activity.RESULT_OK, new Intent().setData(picked));
    Intent crop = nextIntent();
    assertEquals(picked, crop.getData());
    crop(home, crop, before);
  }

  @Test
  public void changesTheAvatarWithTheCamera() {
    // A camera is set up before Home starts.
    cameraDevice();
    HomeActivity home = myPage(MOBILE);
    String before = avatarUrl(home);
    click(home, R.id.imageset_logo);
    ShadowDialog.getLatestDialog().findViewById(R.id.openCamera).performClick();
    // allow grants the permission the camera choice asks for.
    allow(home);
    takePhoto(home, 40, 30);
    Intent crop = nextIntent();
    assertEquals("com.android.camera.action.CROP", crop.getAction());
    Bitmap upright = BitmapFactory.decodeFile(crop.getData().getPath());
    // takePhoto supplies a 40 by 30 photo, and the file the crop intent points at still decodes to
    // a width of 40.
    assertEquals(40, upright.getWidth());
    crop(home, crop, before);
  }
}
