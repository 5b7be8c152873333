/*
 * Exercises the applicant's image grid on the consultation and preparation screens, together with
 * the preparation screen's purpose and description editors. Pictures are copied into the gallery
 * folder, picked through the gallery's picker, and watched through each tile's progress bar. The
 * server's stored documents for the case are then counted. Screens started for a result are opened
 * by hand from the captured intent, and `returnTo` sends their result back so the caller reloads.
 * The helpers rely on the grid's first child being the "+" tile, so new tiles start at index 2
 * after one stored image.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ApplicantRun;
import com.weltabex.doctorapp.R;
import com.yancy.gallerypick.activity.PickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import stubs.server.AppServer;

/** Images of a case through the gallery, and preparing a pathology or radiology case. */
@RunWith(RobolectricTestRunner.class)
public class ApplicantUploadTest {

  /**
   * Throws ClassCastException if the view is not a TextView and NullPointerException if the id is
   * not in the screen.
   */
  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** A picture in the folder the app's gallery opens, as the camera would leave it. */
  private static File picture(String name) {
    // `mkdirs` is needed because the folder may not exist in a fresh test environment.
    // `REPLACE_EXISTING` lets the same name be written again, as the retry test does after
    // deleting its picture.
    File dir = new File(Environment.getExternalStorageDirectory(), "com.weltabex.doctorapp/Pictures");
    dir.mkdirs();
    File file = new File(dir, name);
    try {
      Files.copy(Paths.get("stubs/server/files/scan.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // Wrapped as an AssertionError so a missing fixture fails the test without every caller
      // declaring IOException.
      throw new AssertionError(e);
    }
    return file;
  }

  private static void allowCamera() {
    // Granted on the shadow application; without it, the first tile's tap leads to the refusal
    // dialog that the first test checks.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
  }

  /** Taps the grid's "+" tile, picks the first count pictures in the gallery and confirms. */
  private static void pick(RecyclerView grid, int count) {
    // The tap starts the picker, so CAMERA must already be granted.
    grid.getChildAt(0).performClick();
    PickerActivity picker = AppRun.follow(PickerActivity.class);
    GridView pictures = AppRun.find(picker.getWindow().getDecorView(), GridView.class);
    // Positions start at 1, so the picker grid's position 0 is never clicked; a count of 2 clicks
    // positions 1 and 2.
    for (int i = 1; i <= count; i++) {
      pictures.performItemClick(null, i, i);
    }
    // The picker's bar: 取消, the count, 完成.
    Button cancel = AppRun.find(picker.getWindow().getDecorView(), Button.class);
    ((ViewGroup) cancel.getParent()).getChildAt(2).performClick();
  }

  private static boolean uploading(RecyclerView grid, int tile) {
    // An index past the grid's children makes `getChildAt` return null, so the call fails with
    // NullPointerException instead of returning false.
    return grid.getChildAt(tile).findViewById(R.id.waveProgressbar).getVisibility() == View.VISIBLE;
  }

  private static JsonArray documents(String caseId) {
    // Reads the server's document list for one case id. A body that is not a JSON array makes
    // Gson's `getAsJsonArray` throw.
    return new JsonParser().parse(AppRun.serverGet("remote_case_documents?remote_case_id=" + caseId)).getAsJsonArray();
  }

  private static String dialogMessage() {
    // Only works for dialogs that put their text in the platform's `message` view.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  private static void confirm() {
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
  }

  /** Hands the result the started screen set back to the screen that started it for a result. */
  private static void returnTo(Activity caller, Intent started, Activity screen) {
    // Robolectric does not hand a finished screen's result back on its own. The result code and
    // intent are read from the started screen's shadow and delivered for the intent that started
    // it, so the caller's result handling runs.
    shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  @Test
  public void picturesUploadWithProgressAndOneIsDeletedInThePager() {
    picture("a.png");
    picture("b.png");
    // The grid starts with two tiles: the "+" tile and the one image already stored for case 204.
    ConsultationDetailActivity detail = ApplicantRun.open("何勇", ConsultationDetailActivity.class);
    RecyclerView grid = detail.findViewById(R.id.image_data_view);
    AppRun.waitUntil("the images", () -> grid.getChildCount() == 2);

    // The camera is refused for good: the gallery stays shut and the settings are suggested.
    grid.getChildAt(0).performClick();
    // Request code 123 with PERMISSION_DENIED stands for the system's answer to the request that
    // the tap above made.
    detail.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(detail.getString(R.string.open_camera_hint_again), dialogMessage());

    allowCamera();
    pick(grid, 2);
    // Two picked pictures give 2 + 2 = 4 tiles, with the new ones at indexes 2 and 3.
    AppRun.waitUntil("the new tiles", () -> grid.getChildCount() == 4);
    assertTrue(uploading(grid, 2) && uploading(grid, 3));
    ApplicantRun.later(100);
    AppRun.waitUntil("the uploads", () -> !uploading(grid, 2) && !uploading(grid, 3));
    JsonArray stored = documents("204");
    // 1 stored plus 2 uploaded = 3. The third document's rank of 3 shows that each upload is
    // ranked after the ones before it.
    assertEquals(3, stored.size());
    assertEquals(3, stored.get(2).getAsJsonObject().get("rank").getAsInt());

    // Tile 2 is the second image once the "+" tile is left out, so the pager opens at position 2
    // of 3.
    grid.getChildAt(2).performClick();
    Intent shown = AppRun.nextIntent();
    ImagePagerActivity pager = AppRun.open(ImagePagerActivity.class, shown);
    assertEquals("2/3", text(pager, R.id.indicator));
    AppRun.click(pager, R.id.delete_btn);
    assertEquals(pager.getString(R.string.delete_documents_hint), dialogMessage());
    confirm();
    // After the deletion, the pager stays on position 2 but out of 2 remaining images.
    AppRun.waitUntil("the deletion", () -> text(pager, R.id.indicator).equals("2/2"));
    AppRun.click(pager, R.id.back_btn);
    returnTo(detail, shown, pager);
    // The reload leaves the "+" tile plus the 2 remaining documents, giving 3 tiles.
    AppRun.waitUntil("the reloaded images", () -> grid.getChildCount() == 3);
    assertEquals(2, documents("204").size());
  }

  @Test
  public void aFailedUploadIsMarkedAndATapOnItsTileRetriesIt() {
    File picture = picture("c.png");
    allowCamera();
    ConsultationDetailActivity detail = ApplicantRun.open("何勇", ConsultationDetailActivity.class);
    RecyclerView grid = detail.findViewById(R.id.image_data_view);
    AppRun.waitUntil("the images", () -> grid.getChildCount() == 2);
    pick(grid, 1);
    // Deleting the file after picking but before the upload runs makes the upload find no file,
    // which brings the refusal toast.
    picture.delete();
    ApplicantRun.later(100);
    AppRun.waitUntil("the refusal", () -> "请选择要上传的图片".equals(AppRun.toast()));
    // The failed tile keeps its progress bar, and the server still holds only the original
    // document.
    assertTrue(uploading(grid, 2));
    assertEquals(1, documents("204").size());

    // The picture is written again so the retry tap has a file to send.
    picture("c.png");
    grid.getChildAt(2).performClick();
    AppRun.waitUntil("the upload", () -> !uploading(grid, 2));
    assertEquals(2, documents("204").size());
  }

  @Test
  public void aTapOnATileStillUploadingSendsItOnce() {
    picture("e.png");
    allowCamera();
    OtherConsultationDetailActivity prep = ApplicantRun.open("郑伟", OtherConsultationDetailActivity.class);
    RecyclerView grid = prep.findViewById(R.id.image_data_view);
    AppRun.waitUntil("the images", () -> grid.getChildCount() == 2);
    pick(grid, 1);
    AppRun.waitUntil("the new tile", () -> grid.getChildCount() == 3);
    ApplicantRun.later(100);
    grid.getChildAt(2).performClick();
    AppRun.waitUntil("the upload", () -> AppRun.answered() && !uploading(grid, 2));
    // 1 stored + 1 picked = 2. A duplicate send would make it 3.
    assertEquals(2, documents("202").size());
  }

  @Test
  public void aCategoryWithoutExamplesStillOpensItsEditor() {
    OtherConsultationDetailActivity prep = ApplicantRun.open("郑伟", OtherConsultationDetailActivity.class);
    AppRun.waitUntil("the case", () -> AppRun.answered() && prep.findViewById(R.id.add_purposes_lout).getVisibility() == View.VISIBLE);
    // The templates are replaced only after the case has loaded, so only the editor's request sees
    // an empty example list.
    AppServer.put("templates", "{\"radiology_purpose\": []}");
    AppRun.click(prep, R.id.add_purposes_lout);
    AddConsultationContentActivity purpose = AppRun.follow(AddConsultationContentActivity.class);
    AppRun.waitUntil("the examples", AppRun::answered);
    // With no examples, the examples area stays hidden, yet typing and saving still finish the
    // editor.
    assertEquals(View.GONE, purpose.findViewById(R.id.another_lout).getVisibility());
    AppRun.type(purpose, R.id.input_content, "请协助明确诊断");
    AppRun.click(purpose, R.id.title_right_btn);
    AppRun.waitUntil("the saved purpose", purpose::isFinishing);
  }

  @Test
  public void aRadiologyCaseIsPreparedAndSentToTheExperts() {
    picture("d.png");
    allowCamera();
    OtherConsultationDetailActivity prep = ApplicantRun.open("郑伟", OtherConsultationDetailActivity.class);
    AppRun.waitUntil("the case", () -> !text(prep, R.id.patient_personal_info).isEmpty()
        && prep.findViewById(R.id.add_purposes_lout).getVisibility() == View.VISIBLE);
    // The invite button starts unclickable while purpose and description are both empty.
    assertFalse(prep.findViewById(R.id.invite_experts_btn).isClickable());

    // The purpose, from an example; leaving with it unsaved asks first.
    AppRun.click(prep, R.id.add_purposes_lout);
    Intent started = AppRun.nextIntent();
    // The purpose editor is told which template category to load examples from.
    assertEquals("radiology_purpose", started.getStringExtra("category"));
    AddConsultationContentActivity purpose = AppRun.open(AddConsultationContentActivity.class, started);
    AppRun.waitUntil("the examples", () -> text(purpose, R.id.example_content).equals("请协助明确病灶性质"));
    AppRun.click(purpose, R.id.look_example_btn);
    AppRun.click(purpose, R.id.copy_btn);
    // Leaving with the copied example not yet saved brings the app's own confirm dialog, not a
    // platform AlertDialog, so its views are looked up by the app's ids.
    AppRun.click(purpose, R.id.title_left_lout);
    Dialog ask = ShadowDialog.getLatestDialog();
    assertEquals(purpose.getString(R.string.consultation_content_hint),
        ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
    ask.findViewById(R.id.sure_btn).performClick();
    AppRun.waitUntil("the saved purpose", purpose::isFinishing);
    returnTo(prep, started, purpose);
    assertEquals("请协助明确病灶性质", text(prep, R.id.purpose_content));
    // A purpose alone is not enough to enable inviting.
    assertFalse(prep.findViewById(R.id.invite_experts_btn).isClickable());

    AppRun.click(prep, R.id.add_disease_desc_lout);
    started = AppRun.nextIntent();
    AddConsultationContentActivity desc = AppRun.open(AddConsultationContentActivity.class, started);
    // The spaces around the typed text are expected to be trimmed away on the preparation screen.
    AppRun.type(desc, R.id.input_content, " 咳嗽两周，CT示右肺结节 ");
    AppRun.click(desc, R.id.title_right_btn);
    AppRun.waitUntil("the saved description", desc::isFinishing);
    returnTo(prep, started, desc);
    assertEquals("咳嗽两周，CT示右肺结节", text(prep, R.id.disease_desc_content));
    // With both purpose and description filled, the invite button becomes clickable.
    assertTrue(prep.findViewById(R.id.invite_experts_btn).isClickable());

    AppRun.click(prep, R.id.how_upload);
    Intent guide = AppRun.nextIntent();
    assertEquals(CaseSummaryWebActivity.class.getName(), guide.getComponent().getClassName());
    assertTrue(guide.getStringExtra("url").endsWith("guide.html"));

    RecyclerView grid = prep.findViewById(R.id.image_data_view);
    AppRun.waitUntil("the images", () -> grid.getChildCount() == 2);
    pick(grid, 1);
    ApplicantRun.later(100);
    // Three tiles: the "+" tile, the stored image and the new upload.
    AppRun.waitUntil("the upload", () -> grid.getChildCount() == 3 && !uploading(grid, 2));

    AppRun.click(prep, R.id.invite_experts_btn);
    assertEquals(prep.getString(R.string.invite_consultant_hint), dialogMessage());
    confirm();
    // Confirming opens the consultation screen for the same case id and finishes the preparation
    // screen.
    ConsultationDetailActivity detail = AppRun.follow(ConsultationDetailActivity.class);
    assertEquals("202", detail.getIntent().getStringExtra("id"));
    assertTrue(prep.isFinishing());
    JsonObject stored = ApplicantRun.remoteCase("202");
    assertEquals("pending", stored.get("status").getAsString());
    assertEquals("请协助明确病灶性质", stored.get("purpose").getAsString());
    assertEquals("咳嗽两周，CT示右肺结节", stored.get("disease_desc_or_gross_specimen").getAsString());
    // 1 stored + 1 uploaded = 2 documents on the server.
    assertEquals(2, documents("202").size());
  }
}
