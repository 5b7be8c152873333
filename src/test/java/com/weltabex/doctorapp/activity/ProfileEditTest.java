/*
 * Robolectric tests for editing the profile from 我的: basic-info rows that open a text editor or a
 * picker dialog, and the titles page with selectable tags and a custom entry. editText opens a
 * row's editor, types, saves with title_right_btn and hands the result back with answer; pick
 * clicks one item of the dialog's list. Each change is checked on screen and then on the stub
 * server through serverProfile, and the name also in the "user" preferences.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Editing basic info (J11) and the titles (J12), from 我的. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

  /** The entry of the row's editor, saved: the editor returns it and the change goes to the server. */
  private static void editText(PersonalInfoEditActivity edit, int row, String value) {
    click(edit, row);
    EditPersonalInfoActivity editor = follow(EditPersonalInfoActivity.class);
    type(editor, R.id.input_personal_info, value);
    click(editor, R.id.title_right_btn);
    answer(edit, editor);
  }

  private static void pick(PersonalInfoEditActivity edit, int row, int listId, int position) {
    // performItemClick gets a null view and uses the position as the id, so the dialog's listener
    // must not rely on either.
    click(edit, row);
    ((ListView) ShadowDialog.getLatestDialog().findViewById(listId)).performItemClick(null, position, position);
  }

  /**
   * Tags are matched by their whole text; with no match an AssertionError names the tag instead of
   * returning null.
   */
  private static View tag(View flow, String name) {
    for (int i = 0; i < ((ViewGroup) flow).getChildCount(); i++) {
      // Every child of flow is cast to TextView, so the tag list must hold only text views.
      if (((TextView) ((ViewGroup) flow).getChildAt(i)).getText().toString().equals(name)) {
        return ((ViewGroup) flow).getChildAt(i);
      }
    }
    throw new AssertionError("no tag " + name);
  }

  @Test
  public void editsBasicInfo() {
    HomeActivity home = signIn(HomeActivity.class, UNCERTIFIED);
    myTab(home);
    click(home, R.id.info_edit_lout);
    PersonalInfoEditActivity edit = follow(PersonalInfoEditActivity.class);
    assertEquals("周宁", text(edit, R.id.name_content));

    click(edit, R.id.name_lout);
    EditPersonalInfoActivity editor = follow(EditPersonalInfoActivity.class);
    assertEquals("周宁", text(editor, R.id.input_personal_info));
    // delete_btn empties the field; saving then gives 请填写您的姓名 and the editor stays open.
    click(editor, R.id.delete_btn);
    click(editor, R.id.title_right_btn);
    assertEquals("请填写您的姓名", toast());
    assertFalse(editor.isFinishing());

    // The surrounding spaces are dropped before saving, since the screen must show 周安宁.
    editText(edit, R.id.name_lout, " 周安宁 ");
    waitUntil("the name saved", () -> text(edit, R.id.name_content).equals("周安宁"));
    editText(edit, R.id.department_lout, "儿科");
    waitUntil("the department saved", () -> text(edit, R.id.department_content).equals("儿科"));
    // Position 0 of each picker gives 男 for gender and 主任医师 for title.
    pick(edit, R.id.sex_lout, R.id.select_sex_list, 0);
    waitUntil("the gender saved", () -> text(edit, R.id.sex_content).equals("男"));
    pick(edit, R.id.normalize_title_lout, R.id.select_title_list, 0);
    waitUntil("the title saved", () -> text(edit, R.id.normalize_title_content).equals("主任医师"));

    JSONObject user = serverProfile();
    JSONObject doctor = user.optJSONObject("doctor_info");
    // The four fields are joined into one string, so a single mismatch shows them all.
    assertEquals("周安宁 男 儿科 主任医师", user.optString("name") + " " + user.optString("gender") + " "
        + doctor.optString("department") + " " + doctor.optString("normalize_title"));
    assertEquals("周安宁", edit.getSharedPreferences("user", 0).getString("name", null));
  }

  private static AddNormalizeTitleActivity titles(HomeActivity home) {
    click(home, R.id.add_title_lout);
    AddNormalizeTitleActivity titles = follow(AddNormalizeTitleActivity.class);
    // Loading is over only when the spinner is gone and all_lout is visible.
    waitUntil("the titles", () -> titles.findViewById(R.id.loading).getVisibility() == View.GONE
        && titles.findViewById(R.id.all_lout).getVisibility() == View.VISIBLE);
    return titles;
  }

  @Test
  public void setsTitlesWithACustomOne() {
    HomeActivity home = signIn(HomeActivity.class);
    myTab(home);
    AddNormalizeTitleActivity page = titles(home);
    View teach = page.findViewById(R.id.teach_title_list);
    View other = page.findViewById(R.id.other_title_list);
    assertEquals("主任医师", text(page, R.id.normalize_title_text));
    assertTrue(tag(teach, "教授").isSelected());
    assertTrue(tag(other, "博士生导师").isSelected());

    click(page, R.id.add_btn);
    assertEquals("请先填写头衔", toast());
    // Inner spaces are dropped before comparing, so "博士生 导师" equals the existing 博士生导师 and is
    // refused as a duplicate.
    type(page, R.id.add_content, "博士生 导师");
    click(page, R.id.add_btn);
    assertEquals("您添加的内容已存在", toast());
    // A full-width space is dropped too, giving 科室主任, which is added already selected while 博士生导师
    // stays selected.
    type(page, R.id.add_content, "科室　主任");
    click(page, R.id.add_btn);
    assertTrue(tag(other, "科室主任").isSelected());
    assertTrue(tag(other, "博士生导师").isSelected());
    tag(teach, "副教授").performClick();

    click(page, R.id.title_right_btn);
    waitUntil("the save", page::isFinishing);
    assertEquals("保存成功", toast());
    JSONObject doctor = serverProfile().optJSONObject("doctor_info");
    // Each list is saved as comma-joined names in display order.
    assertEquals("教授,副教授", doctor.optString("academic_title"));
    assertEquals("博士生导师,科室主任", doctor.optString("other_title"));

    // The custom title comes back, chosen, beside the server's.
    AddNormalizeTitleActivity again = titles(home);
    assertTrue(tag(again.findViewById(R.id.other_title_list), "科室主任").isSelected());
  }

  @Test
  public void leavingChangedTitlesAsksFirst() {
    HomeActivity home = signIn(HomeActivity.class);
    myTab(home);
    AddNormalizeTitleActivity page = titles(home);
    // With nothing changed, back leaves at once without asking.
    click(page, R.id.title_left_lout);
    assertTrue(page.isFinishing());

    page = titles(home);
    // One tag change makes back ask with edit_skills_hint. sure_btn then leaves without saving, so
    // the server still has only 教授.
    tag(page.findViewById(R.id.teach_title_list), "讲师").performClick();
    click(page, R.id.title_left_lout);
    assertFalse(page.isFinishing());
    Dialog ask = ShadowDialog.getLatestDialog();
    assertEquals(page.getString(R.string.edit_skills_hint), text(ask, R.id.dialog_content));
    ask.findViewById(R.id.sure_btn).performClick();
    assertTrue(page.isFinishing());
    assertEquals("教授", serverProfile().optJSONObject("doctor_info").optString("academic_title"));
  }
}
