/*
 * Robolectric tests drive the study-event detail screen, opened from the popular list on the 进修
 * tab. They check its fields against the seeded server data, the price sheet, the summary
 * expander, applying with a plan, cancelling, and the applicants screen. The helpers build on each
 * other: openEvent opens an event and waits for its title, item lays out a RecyclerView at a fixed
 * width so its rows exist, tap sends a down/up pair through a row, and plan and applyForPlan use
 * these to walk the join flow. Tests that change data call EventsStudyTest.putSeed after signing
 * in and before opening the event.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.fragment.EventsStudyTest.rowText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.fragment.EventsStudyTest;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A study event: its detail, applying with a plan, cancelling, its applicants. */
@RunWith(RobolectricTestRunner.class)
public class EventsDetailTest {

  /** Home → 进修 → the event in the given row of the popular list, loaded. */
  static AdvancedStudiesDetailActivity openEvent(HomeActivity home, int row) {
    // The row's view is built by the adapter and clicked directly, so the row need not be on
    // screen or laid out.
    ListView list = EventsStudyTest.studiesTab(home);
    list.getAdapter().getView(row, null, list).performClick();
    AdvancedStudiesDetailActivity detail = follow(AdvancedStudiesDetailActivity.class);
    // A non-empty title is the sign that the event's data has arrived; returning earlier would let
    // callers assert against blank fields.
    waitUntil("the event", () -> text(detail, R.id.study_title).length() > 0);
    return detail;
  }

  /**
   * The cast is unchecked, so the id must name a TextView or a subclass, or a ClassCastException
   * follows; an id not in the layout gives a NullPointerException.
   */
  public static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The items of a list in a sheet or dialog, laid out on a phone-sized width. */
  static View item(RecyclerView list, int index) {
    // Measure and layout run again on every check because the adapter's items may arrive after the
    // first pass, and children exist only once laid out. The width is exactly 720 px and the
    // height at most 1200 px, so an index whose row falls below 1200 px is never created and the
    // wait never ends.
    waitUntil("the list laid out", () -> {
      list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
      list.layout(0, 0, 720, list.getMeasuredHeight());
      return list.getChildCount() > index;
    });
    // getChildAt counts attached children from the top, so the index matches the adapter position
    // only while the list is unscrolled.
    return list.getChildAt(index);
  }

  /** A finger on the view: the touch goes to the row, which hands it to whatever under it takes it. */
  static void tap(View row, View target) {
    // The point is the target's centre taken from getLeft and getTop, which are relative to its
    // parent. For example, a 48 px wide radio at left 600 gives x = 624.
    float x = target.getLeft() + target.getWidth() / 2f;
    float y = target.getTop() + target.getHeight() / 2f;
    // Both events share the down time t, and the up is stamped 50 ms later, so the pair reads as
    // one short tap.
    long t = SystemClock.uptimeMillis();
    row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    // The click the up event posts runs only once the main looper is idled, so this must happen
    // before the caller inspects the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View plan(AdvancedStudiesDetailActivity detail, int index) {
    return item(detail.findViewById(R.id.select_project_recycler_view), index);
  }

  /** 我要参加 → a tap on the plan's radio → 下一步 → 提交, with the form as prefilled. */
  public static void applyForPlan(AdvancedStudiesDetailActivity detail, int index) {
    // The plan must be selected before next_btn, otherwise the screen shows 请选择项目 and keeps the
    // form hidden, as aFullPlanCannotBeChosenAndNextNeedsAPlan shows.
    click(detail, R.id.join_lout);
    View row = plan(detail, index);
    tap(row, row.findViewById(R.id.select_btn));
    click(detail, R.id.next_btn);
    // The confirm form is asserted visible before submitting, so a failure points at plan
    // selection rather than at the submit.
    assertEquals(View.VISIBLE, detail.findViewById(R.id.sure_info_lout).getVisibility());
    click(detail, R.id.sure_info_btn);
    // The wait covers the toast first and then the label, since the label changes only after the
    // event reloads.
    waitUntil("the application", () -> "报名成功".equals(toast()));
    waitUntil("the event to reload", () -> text(detail, R.id.join_text).equals("已报名"));
  }

  @Test
  public void detailShowsScheduleSeatsPricesApplicantsAndContent() {
    AdvancedStudiesDetailActivity detail = openEvent(signIn(HomeActivity.class), 0);
    assertEquals("临床进修", text(detail, R.id.category_name));
    assertEquals("2024-09-01 到 2024-11-30", text(detail, R.id.start_time_text));
    assertTrue(text(detail, R.id.hospital_name).endsWith("  心内科"));
    // Runs of whitespace collapse to one space, so the layout's spacing around the count does not
    // matter.
    assertEquals("剩余 9 名额", text(detail, R.id.available_seats).replaceAll("\\s+", " "));
    assertEquals("800元起", text(detail, R.id.price_text));
    assertEquals("¥800-¥3000", text(detail, R.id.price_range));
    assertEquals("已报名人数1", text(detail, R.id.accepted_people_count));
    // The applicants list's item count must agree with the 已报名人数1 label above.
    assertEquals(1, ((RecyclerView) detail.findViewById(R.id.people_recycler_view)).getAdapter().getItemCount());
    assertEquals("我要参加", text(detail, R.id.join_text));

    // The content shows once its page has loaded.
    WebView web = detail.findViewById(R.id.advanced_studies_webview);
    String url = shadowOf(web).getLastLoadedUrl();
    // Only the scheme and the page name are pinned, not the host.
    assertTrue(url, url.startsWith("https://") && url.endsWith("event.html"));
    assertEquals(View.GONE, detail.findViewById(R.id.success_lout).getVisibility());
    // No page really loads under Robolectric, so the client's finish callback is fired by hand;
    // success_lout stays GONE until then, as the checks on either side show.
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
    assertEquals(View.VISIBLE, detail.findViewById(R.id.success_lout).getVisibility());
    assertEquals(View.VISIBLE, detail.findViewById(R.id.price_status_lout).getVisibility());

    click(detail, R.id.price_lout);
    Dialog prices = ShadowDialog.getLatestDialog();
    // Index 1 is the second price entry; item lays the dialog's list out so that row exists.
    View second = item(prices.findViewById(R.id.price_explanation_recycler_view), 1);
    assertEquals("两周短训", ((TextView) second.findViewById(R.id.price_explanation_text)).getText().toString());
    assertEquals("¥ 800", ((TextView) second.findViewById(R.id.explanation_price)).getText().toString());
  }

  /** A summary of 7 lines shows 5 and 展开全部, which opens the rest. */
  @Test
  public void aLongSummaryOpensWithShowAll() {
    HomeActivity home = signIn(HomeActivity.class);
    // Seven copies joined by newlines give a seven-line summary, two more than the five the
    // collapsed view shows.
    String summary = String.join("\n", Collections.nCopies(7, "系统学习冠脉介入诊疗技术。"));
    // The seed is changed before openEvent, so every event, row 0 included, carries the long
    // summary when the detail loads.
    EventsStudyTest.putSeed("events", events -> events.getAsJsonArray()
        .forEach(event -> event.getAsJsonObject().addProperty("summary", summary)));
    AdvancedStudiesDetailActivity detail = openEvent(home, 0);
    WebView web = detail.findViewById(R.id.advanced_studies_webview);
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    // The page finish is fired and a pause follows before display_text is checked, so the content
    // area has been shown first.
    settle(100);
    assertEquals(View.VISIBLE, detail.findViewById(R.id.display_text).getVisibility());
    click(detail, R.id.display_text);
    settle(100);
    assertEquals(View.GONE, detail.findViewById(R.id.display_text).getVisibility());
  }

  @Test
  public void applyWithAPlanShowsAppliedAndInMyApplications() {
    HomeActivity home = signIn(HomeActivity.class);
    AdvancedStudiesDetailActivity detail = openEvent(home, 0);
    click(detail, R.id.join_lout);
    View row = plan(detail, 1);
    // The row itself is tapped rather than its radio, so a tap anywhere on an open plan's row must
    // select it.
    tap(row, row);
    click(detail, R.id.next_btn);
    assertEquals("张明", text(detail, R.id.input_people_name));
    // Clearing the prefilled name makes the next submit fail with the empty-name toast, and the
    // form stays open.
    click(detail, R.id.name_delect_btn);
    click(detail, R.id.sure_info_btn);
    assertEquals("姓名不能为空", toast());

    type(detail, R.id.input_people_name, "张明");
    type(detail, R.id.input_remark, "住宿自理");
    click(detail, R.id.sure_info_btn);
    waitUntil("the application", () -> "报名成功".equals(toast()));
    waitUntil("the event to reload", () -> text(detail, R.id.join_text).equals("已报名"));
    // After applying, the range narrows to the chosen plan's price and the count rises from 1 to
    // 2.
    assertEquals("价格：¥800", text(detail, R.id.price_range));
    assertEquals("已报名人数2", text(detail, R.id.accepted_people_count));
    assertEquals(View.GONE, detail.findViewById(R.id.sure_info_lout).getVisibility());

    // The new application is row 0 of my applications, with the event title and the chosen plan's
    // price.
    ListView mine = EventsStudyTest.myApplications(home);
    assertEquals("心血管介入进修班", rowText(mine, 0, R.id.study_title));
    assertEquals("已报名", rowText(mine, 0, R.id.status_text));
    assertEquals("¥ 800", rowText(mine, 0, R.id.studies_price));
  }

  @Test
  public void cancelMyApplication() {
    HomeActivity home = signIn(HomeActivity.class);
    AdvancedStudiesDetailActivity detail = openEvent(home, 0);
    // applyForPlan returns only once the button reads 已报名, so this click on join_lout opens the
    // cancel dialog instead of the plan list.
    applyForPlan(detail, 0);

    click(detail, R.id.join_lout);
    // Each getLatestDialog call takes the newest dialog: go_cancel_btn in the first opens a
    // confirming one, and its sure_btn sends the cancellation.
    ShadowDialog.getLatestDialog().findViewById(R.id.go_cancel_btn).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
    waitUntil("the cancellation", () -> "取消成功".equals(toast()));
    waitUntil("the event to reload", () -> text(detail, R.id.join_text).equals("我要参加"));
    assertEquals("已报名人数1", text(detail, R.id.accepted_people_count));
    // The count falls back to 1 and the price returns to the full range, matching the untouched
    // event.
    assertEquals("¥800-¥3000", text(detail, R.id.price_range));

    // A cancelled application stays in my list, and can no longer be opened.
    ListView mine = EventsStudyTest.myApplications(home);
    assertEquals("已取消", rowText(mine, 0, R.id.status_text));
    // A fresh row view for a cancelled application reports itself as not clickable.
    assertFalse(mine.getAdapter().getView(0, null, mine).isClickable());
  }

  @Test
  public void appliedPeopleList() {
    AdvancedStudiesDetailActivity detail = openEvent(signIn(HomeActivity.class), 0);
    click(detail, R.id.applied_people_lout);
    AppliedPeopleActivity people = follow(AppliedPeopleActivity.class);
    ListView list = people.findViewById(R.id.applied_people_listview);
    // The adapter is null until the applicants load, so it is null-checked before its count is
    // read.
    waitUntil("the applicants", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("李华", rowText(list, 0, R.id.doctor_name));
    assertEquals("内科   主治医师", rowText(list, 0, R.id.doctor_info));
  }

  @Test
  public void aFullPlanCannotBeChosenAndNextNeedsAPlan() {
    HomeActivity home = signIn(HomeActivity.class);
    // The second plan of the first event is capped at one seat before the event is opened.
    EventsStudyTest.putSeed("events", events -> events.getAsJsonArray().get(0).getAsJsonObject()
        .getAsJsonArray("plans").get(1).getAsJsonObject().addProperty("users_limit", 1));
    EventsStudyTest.putSeed("users_events", applications -> {
      // deepCopy leaves the seeded application untouched. The copy gets user "3", and its first
      // plan entry is set to "12" before it is appended as one more application.
      JsonObject taken = applications.getAsJsonArray().get(0).deepCopy().getAsJsonObject();
      taken.addProperty("user", "3");
      taken.getAsJsonArray("plans").set(0, new JsonPrimitive("12"));
      applications.getAsJsonArray().add(taken);
    });
    AdvancedStudiesDetailActivity detail = openEvent(home, 0);
    click(detail, R.id.join_lout);
    View full = plan(detail, 1);
    // With a limit of 1 and one applicant, 1 − 1 leaves 0 seats.
    assertEquals("已报名人数 1 剩余 0 名额",
        ((TextView) full.findViewById(R.id.sign_up_people_count)).getText().toString().replaceAll("\\s+", " "));
    // Neither the radio nor the row selects the full plan, so next_btn still has no plan and
    // answers 请选择项目.
    tap(full, full.findViewById(R.id.select_btn));
    tap(full, full);
    click(detail, R.id.next_btn);
    assertEquals("请选择项目", toast());
    assertEquals(View.GONE, detail.findViewById(R.id.sure_info_lout).getVisibility());

    View open = plan(detail, 0);
    // Plan 0 still has seats, so choosing it lets next_btn show the form.
    tap(open, open.findViewById(R.id.select_btn));
    click(detail, R.id.next_btn);
    assertEquals(View.VISIBLE, detail.findViewById(R.id.sure_info_lout).getVisibility());
  }
}
