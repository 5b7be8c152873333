/*
 * Robolectric tests of the hospital picker, reached from the personal-info editor of the
 * UNCERTIFIED doctor. editor() signs in and taps the hospital row, and each test then takes the
 * picker either through hospitalPicker, with location refused and 上海市 as the city, or through
 * follow with location allowed and a location report fed in by hand. The chosen city is kept under
 * "city" in the "mobile" preferences, which is why a pick on one visit decides the city of the
 * next. Other tests cover the letter side bar, keyword search, and the dialog shown when location
 * is refused for good, including its round trip to the system settings.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.gjiazhe.wavesidebar.WaveSideBar;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Picking a hospital (J9), reached from 我的 → 编辑资料 → 医院 of a doctor not yet certified. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSelectHospitalTest {

  /**
   * The hospital row is already clicked on return, so the caller's next step must be to take the
   * picker.
   */
  private static PersonalInfoEditActivity editor() {
    HomeActivity home = signIn(HomeActivity.class, UNCERTIFIED);
    myTab(home);
    click(home, R.id.info_edit_lout);
    PersonalInfoEditActivity edit = follow(PersonalInfoEditActivity.class);
    click(edit, R.id.hospital_lout);
    return edit;
  }

  private static String savedCity(Context context) {
    // Null when no city has been saved yet.
    return context.getSharedPreferences("mobile", Context.MODE_PRIVATE).getString("city", null);
  }

  @Test
  public void picksAHospitalOfAnotherCity() {
    PersonalInfoEditActivity edit = editor();
    SelectHospitalActivity picker = hospitalPicker();
    assertEquals("上海市", text(picker, R.id.select_city_name));
    // With location refused the picker falls back to 上海市 and saves it as the city.
    assertEquals("上海市", savedCity(picker));
    assertNotNull(row(picker, R.id.rv_contacts, "华山医院"));

    click(picker, R.id.select_city_lout);
    SelectCityActivity cities = follow(SelectCityActivity.class);
    waitUntil("cities", () -> row(cities, R.id.city_contacts, "北京市") != null);
    row(cities, R.id.city_contacts, "北京市").performClick();
    // Tapping a city closes the city page at once; answer then hands the pick to the picker.
    assertTrue(cities.isFinishing());
    answer(picker, cities);
    waitUntil("Beijing's hospitals", () -> row(picker, R.id.rv_contacts, "北京协和医院") != null);
    assertEquals("北京市", text(picker, R.id.select_city_name));
    // The Shanghai hospital is gone, so the new city's hospitals replace the list rather than join
    // it.
    assertNull(row(picker, R.id.rv_contacts, "华山医院"));

    row(picker, R.id.rv_contacts, "北京协和医院").findViewById(R.id.hospital_item_lout).performClick();
    answer(edit, picker);
    // Saving the pick is asynchronous, so the test polls the edit page's text before reading the
    // server.
    waitUntil("the change saved", () -> text(edit, R.id.hospital_content).equals("北京协和医院"));
    assertEquals("北京协和医院", serverProfile().optJSONObject("doctor_info").optString("hospital_name"));

    // The next visit, location still refused, lists the city saved by the pick.
    click(edit, R.id.hospital_lout);
    assertEquals("北京市", text(hospitalPicker(), R.id.select_city_name));
  }

  @Test
  public void listsTheLocatedCity() {
    editor();
    SelectHospitalActivity picker = follow(SelectHospitalActivity.class);
    // Location is granted here, unlike the other tests' pickers.
    allow(picker);
    // What the location service reports to the app's listener.
    AMapLocation located = new AMapLocation("lbs");
    // In the AMap location library an error code of 0 marks a successful fix.
    located.setErrorCode(0);
    located.setCity("广州市");
    // The fix is handed straight to the picker's listener, so no real location service is needed.
    picker.onLocationChanged(located);
    waitUntil("Guangzhou's hospitals", () -> row(picker, R.id.rv_contacts, "广东省人民医院") != null);
    assertEquals("广州市", text(picker, R.id.select_city_name));
    assertEquals("广州市", savedCity(picker));
    click(picker, R.id.select_city_lout);
    // The located city is also offered on the city page.
    assertEquals("广州市", text(follow(SelectCityActivity.class), R.id.location_city_name));
  }

  /** A short screen, so that the list scrolls. */
  @Test
  @Config(qualifiers = "h300dp")
  public void searchesByKeywordAndJumpsByLetter() {
    editor();
    SelectHospitalActivity picker = hospitalPicker();
    RecyclerView list = rows(picker, R.id.rv_contacts);
    LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
    // The list opens on the first F hospital, the first letter of the three.
    assertEquals("复旦大学附属中山医院", text(list.getChildAt(0), R.id.city_name));
    assertEquals("F", text(list.getChildAt(0), R.id.city_index));

    // Letters F, H, S: a touch on the middle one brings the first H hospital to the top.
    WaveSideBar bar = picker.findViewById(R.id.side_bar);
    long now = SystemClock.uptimeMillis();
    // A touch at x = 5, halfway down the bar, lands on H, the middle of the letters F, H, S.
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
    rows(picker, R.id.rv_contacts);
    // Only one hospital is under F, so the first H hospital is at position 1 and is now the first
    // one visible.
    assertEquals(1, layout.findFirstVisibleItemPosition());
    assertEquals("华山医院", text(layout.findViewByPosition(1), R.id.city_name));

    type(picker, R.id.search_content, "人民");
    click(picker, R.id.search_btn);
    // The search result comes back asynchronously; 人民 matches a single hospital.
    waitUntil("the keyword's hospitals", () -> list.getAdapter().getItemCount() == 1);
    assertEquals("上海市第一人民医院", text(rows(picker, R.id.rv_contacts).getChildAt(0), R.id.city_name));

    type(picker, R.id.search_content, "儿童");
    click(picker, R.id.search_btn);
    // A keyword with no match shows the empty-result view with the search hint.
    waitUntil("no match", () -> picker.findViewById(R.id.no_resources_lout).getVisibility() == View.VISIBLE);
    assertEquals(picker.getString(R.string.no_search_hint), text(picker, R.id.no_data_hint));

    // Clearing the keyword lists the whole city again.
    click(picker, R.id.search_delete);
    // The city holds three hospitals, one for each side-bar letter.
    waitUntil("the city again", () -> list.getAdapter().getItemCount() == 3);
    assertEquals(View.GONE, picker.findViewById(R.id.no_resources_lout).getVisibility());
  }

  @Test
  public void failedLocationIsNoCity() {
    editor();
    SelectHospitalActivity picker = hospitalPicker();
    click(picker, R.id.select_city_lout);
    SelectCityActivity cities = follow(SelectCityActivity.class);
    // With location refused the city page shows 定位失败 in place of a city.
    assertEquals("定位失败", text(cities, R.id.location_city_name));
    click(cities, R.id.location_city_name);
    // Tapping the failed location keeps 上海市 on the picker and in the saved city.
    answer(picker, cities);
    assertEquals("上海市", text(picker, R.id.select_city_name));
    assertEquals("上海市", savedCity(picker));
  }

  /** The picker opened from the editor, its location permission refused for good. */
  private static SelectHospitalActivity pickerWithLocationRefusedForGood() {
    editor();
    SelectHospitalActivity picker = follow(SelectHospitalActivity.class);
    // The request is answered as refused, with the never-ask-again case, which leads the picker to
    // offer the settings page.
    refuse(picker, Manifest.permission.ACCESS_COARSE_LOCATION, 123, false);
    return picker;
  }

  @Test
  public void locationRefusedForGoodAsksForTheSettings() {
    SelectHospitalActivity picker = pickerWithLocationRefusedForGood();
    // The cast to the support AlertDialog is what gives access to its buttons.
    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("去设置", dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
    // Declining the settings closes the picker, checked after a short settle.
    dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
    settle(50);
    assertTrue(picker.isFinishing());
  }

  /** Back from the settings page with location still refused, the app asks again. */
  @Test
  public void backFromTheSettingsWithoutLocationAsksAgain() {
    SelectHospitalActivity picker = pickerWithLocationRefusedForGood();
    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    // Accepting opens the system's application details settings.
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", nextIntent().getAction());
    // Restarting the activity stands for returning from the settings; location is still refused,
    // so a new dialog is shown.
    new Instrumentation().callActivityOnRestart(picker);
    settle(50);
    assertNotSame(dialog, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }
}
