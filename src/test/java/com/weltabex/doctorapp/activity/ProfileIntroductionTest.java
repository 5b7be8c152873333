/*
 * Robolectric tests that drive the doctor-introduction screens through the UI and check both the
 * text on screen and the profile kept by the stub server. Each test that edits starts from
 * myIntroduction, which signs in, opens the my tab and its introduction row, then moves into the
 * skills editor or a section's text editor and back to that same page. SECTIONS ties each editable
 * section to its edit row, its text view, its container on the preview page and its server field,
 * so one loop edits all six sections and another checks them in the preview. Saves to the server
 * are checked by polling with waitUntil rather than asserted at once.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.weltabex.doctorapp.ApplicantRun;
import com.weltabex.doctorapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The doctor introduction: editing mine (J13) and reading a doctor's (J14). */
@RunWith(RobolectricTestRunner.class)
public class ProfileIntroductionTest {
  /** Each section's edit row, its text on the editor screen and on the introduction page, its server field. */
  private static final Object[][] SECTIONS = {
      {R.id.bio_philosophy_edit, R.id.bio_philosophy, R.id.bio_philosophy_lout, "bio_philosophy"},
      {R.id.bio_position_edit, R.id.bio_position, R.id.bio_position_lout, "bio_position"},
      {R.id.bio_feature_edit, R.id.bio_feature, R.id.bio_feature_lout, "bio_feature"},
      {R.id.bio_experience_edit, R.id.bio_experience, R.id.bio_experience_lout, "bio_experience"},
      {R.id.bio_achievement_edit, R.id.bio_achievement, R.id.bio_achievement_lout, "bio_achievement"},
      {R.id.doctor_intro_edit, R.id.doctor_intro, R.id.doctor_intro_lout, "intro"},
  };

  /**
   * The mobile picks the signed-in account: MOBILE is the doctor whose name, titles and three
   * skills are seeded, and UNCERTIFIED is the one whose skills start empty.
   */
  private static EditDoctorIntroductionActivity myIntroduction(String mobile) {
    HomeActivity home = signIn(HomeActivity.class, mobile);
    myTab(home);
    click(home, R.id.introduction_lout);
    return follow(EditDoctorIntroductionActivity.class);
  }

  private static void tapSkill(GridView grid, String skill) {
    // Each item view is built fresh from the adapter with a null convertView, and only its content
    // text decides the match, so the grid does not need to be laid out on screen.
    for (int i = 0; i < grid.getAdapter().getCount(); i++) {
      View item = grid.getAdapter().getView(i, null, grid);
      if (text(item, R.id.content).equals(skill)) {
        item.performClick();
        return;
      }
    }
    // Reaching the end fails the test, so a misspelt or already deleted skill is reported rather
    // than silently skipped.
    throw new AssertionError("no skill " + skill);
  }

  @Test
  public void editsSkillsAndSectionsAndPreviewsThem() throws Exception {
    EditDoctorIntroductionActivity page = myIntroduction(MOBILE);
    assertEquals("张明", text(page, R.id.doctor_name));
    assertEquals("教授丨博士生导师", text(page, R.id.other_title));
    assertEquals("冠心病、高血压、心力衰竭", text(page, R.id.skills));

    click(page, R.id.skills_edit);
    EditSkillsActivity skills = follow(EditSkillsActivity.class);
    GridView grid = skills.findViewById(R.id.skills_list);
    // With the entry box still empty, adding only shows the fill-in toast and adds nothing.
    click(skills, R.id.add_btn);
    assertEquals("请填写擅长信息", toast());
    // The entry holds a comma and a space; the saved skill later reads 心律失常, so both are dropped
    // from the added text.
    type(skills, R.id.add_content, "心律, 失常");
    click(skills, R.id.add_btn);
    // The edit button switches the list into selection for deletion; deleting before any skill is
    // picked only toasts.
    click(skills, R.id.edit_btn);
    click(skills, R.id.delete_btn);
    assertEquals("请选择您需要删除的选项", toast());
    tapSkill(grid, "高血压");
    click(skills, R.id.delete_btn);
    // Three seeded skills, plus the one added, minus 高血压, leave 3 items.
    assertEquals(3, grid.getAdapter().getCount());
    click(skills, R.id.title_right_btn);
    answer(page, skills);
    assertEquals("冠心病、心力衰竭、心律失常", text(page, R.id.skills));
    // The page joins skills with 、 while the server stores them joined with ASCII commas, so the
    // two checks use different separators.
    waitUntil("the skills saved",
        () -> "冠心病,心力衰竭,心律失常".equals(serverProfile().optJSONObject("doctor_info").optString("skills")));

    for (Object[] section : SECTIONS) {
      click(page, (Integer) section[0]);
      EditInfoActivity editor = follow(EditInfoActivity.class);
      // A trailing space is typed on purpose: the page and the server both show the text without
      // it, so the editor trims its input.
      type(editor, R.id.input_doctor_info, "新的" + section[3] + " ");
      click(editor, R.id.title_right_btn);
      answer(page, editor);
      assertEquals("新的" + section[3], text(page, (Integer) section[1]));
      waitUntil(section[3] + " saved",
          () -> ("新的" + section[3]).equals(serverProfile().optJSONObject("doctor_info").optString((String) section[3])));
    }
    // Read after the loop, this also shows that saving the sections left the earlier skills save
    // in place.
    JSONObject doctor = serverProfile().optJSONObject("doctor_info");
    assertEquals("冠心病,心力衰竭,心律失常", doctor.optString("skills"));
    assertEquals("新的bio_philosophy", doctor.optString("bio_philosophy"));

    // The title's right button on the editor page opens the read-only introduction as a preview.
    click(page, R.id.title_right_btn);
    DoctorIntroductionActivity preview = follow(DoctorIntroductionActivity.class);
    assertEquals("张明", text(preview, R.id.title_content));
    assertEquals("冠心病、心力衰竭、心律失常", text(preview, R.id.skills));
    for (Object[] section : SECTIONS) {
      assertEquals("新的" + section[3], text(preview, (Integer) section[1]));
      // Every section now has text, so each of its containers on the preview must be visible.
      assertEquals(View.VISIBLE, preview.findViewById((Integer) section[2]).getVisibility());
    }
  }

  @Test
  public void showsTheConsultantOfACase() {
    // The consultant is reached from a case in the applicant list, not from the my tab, so it
    // reads another doctor's introduction.
    ApplicantRun.row(ApplicantRun.list(), "何勇").performClick();
    ConsultationDetailActivity detail = follow(ConsultationDetailActivity.class);
    // The detail page's content stays hidden until the case has loaded, so the test waits for it
    // before tapping the doctor row.
    waitUntil("the case", () -> detail.findViewById(R.id.all_lout).getVisibility() == View.VISIBLE);
    click(detail, R.id.current_doctor_lout);
    DoctorIntroductionActivity doctor = follow(DoctorIntroductionActivity.class);
    assertEquals("陈静", text(doctor, R.id.doctor_name));
    assertEquals("主任医师", text(doctor, R.id.normalize_title));
    assertEquals("复旦大学附属中山医院", text(doctor, R.id.hospital_name));
    assertEquals("胸部影像、病理诊断", text(doctor, R.id.skills));
    assertEquals("擅长影像与病理会诊。", text(doctor, R.id.doctor_intro));
    assertEquals(View.VISIBLE, doctor.findViewById(R.id.doctor_intro_lout).getVisibility());
    // This doctor has an introduction but no philosophy text, so the one section shows and the
    // other is hidden.
    assertEquals(View.GONE, doctor.findViewById(R.id.bio_philosophy_lout).getVisibility());
  }

  @Test
  public void leavingAChangedEditorAsks() {
    EditDoctorIntroductionActivity page = myIntroduction(UNCERTIFIED);
    click(page, R.id.skills_edit);
    EditSkillsActivity skills = follow(EditSkillsActivity.class);
    type(skills, R.id.add_content, "头痛");
    click(skills, R.id.add_btn);
    // Leaving with an added but unsaved skill brings up the edit-skills question instead of
    // closing at once.
    click(skills, R.id.title_left_lout);
    Dialog ask = ShadowDialog.getLatestDialog();
    assertEquals(page.getString(R.string.edit_skills_hint), text(ask, R.id.dialog_content));
    ask.findViewById(R.id.sure_btn).performClick();
    // Confirming the question discards the change, so the page's skills stay empty.
    answer(page, skills);
    assertEquals("", text(page, R.id.skills));

    // The text editor's question offers to save instead.
    click(page, R.id.doctor_intro_edit);
    EditInfoActivity editor = follow(EditInfoActivity.class);
    type(editor, R.id.input_doctor_info, "擅长头痛诊治。");
    click(editor, R.id.title_left_lout);
    ask = ShadowDialog.getLatestDialog();
    // The text editor's question uses the consultation-content hint, and its confirm button saves
    // the typed introduction.
    assertEquals(page.getString(R.string.consultation_content_hint), text(ask, R.id.dialog_content));
    ask.findViewById(R.id.sure_btn).performClick();
    answer(page, editor);
    waitUntil("the intro saved",
        () -> "擅长头痛诊治。".equals(serverProfile().optJSONObject("doctor_info").optString("intro")));
    // The skill discarded earlier never reached the server.
    assertEquals("", serverProfile().optJSONObject("doctor_info").optString("skills"));
  }
}
