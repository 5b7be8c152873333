/*
 * Robolectric tests of the 进修 tab: the popular study events, the dot on the tab that marks an
 * unseen event, and my applications. They also cover how the list reacts to refresh, load-more and
 * a return from an event's detail screen. putSeed lets a test change one entry of the seed data
 * the test server runs on. studiesTab, myPage and myApplications open a page and wait for its
 * list, and rowText reads any row by building its view through the adapter. The helpers are public
 * static for reuse in other tests.
 */
package com.weltabex.doctorapp.fragment;

import static com.weltabex.doctorapp.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.AdvancedStudiesDetailActivity;
import com.weltabex.doctorapp.activity.EventsDetailTest;
import com.weltabex.doctorapp.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import stubs.server.AppServer;

/** Home → 进修: the popular study events and my applications. */
@RunWith(RobolectricTestRunner.class)
public class EventsStudyTest {

  /** Puts one top-level entry of seed.json, changed, into the running server's data. */
  public static void putSeed(String key, Consumer<JsonElement> change) {
    try {
      // Reads seed.json from the working directory on every call, so change edits a parsed copy
      // and the file stays as it is. The key must exist: a missing key gives null both to change
      // and to toString.
      JsonElement value = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
          StandardCharsets.UTF_8)).getAsJsonObject().get(key);
      change.accept(value);
      // The whole top-level entry under key, as edited, replaces the server's value.
      AppServer.put(key, value.toString());
    } catch (IOException e) {
      // A read failure becomes an AssertionError, so the test fails without callers declaring
      // IOException.
      throw new AssertionError(e);
    }
  }

  static View studyDot(HomeActivity home) {
    FragmentTabHost tabs = home.findViewById(android.R.id.tabhost);
    // The dot is the unread icon inside the third tab indicator, index 2.
    return tabs.getTabWidget().getChildAt(2).findViewById(R.id.rc_unread_icon);
  }

  /** Taps the 进修 tab and waits for the popular events. */
  public static ListView studiesTab(HomeActivity home) {
    FragmentTabHost tabs = home.findViewById(android.R.id.tabhost);
    tabs.getTabWidget().getChildAt(2).performClick();
    // The short settle lets the tab's content appear before its list view is looked up.
    settle(100);
    ListView list = home.findViewById(R.id.popular_advanced_studies_listview);
    waitUntil("the events", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    return list;
  }

  /** Taps 我的进修 and waits for my applications. */
  static ListView myPage(HomeActivity home) {
    click(home, R.id.my_advanced_studies_btn);
    ListView list = home.findViewById(R.id.my_advanced_studies_listview);
    waitUntil("my applications", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    return list;
  }

  /** Back on 进修 → 我的进修, pulled down to reload. */
  public static ListView myApplications(HomeActivity home) {
    ListView list = myPage(home);
    int before = list.getAdapter().getCount();
    ((BGARefreshLayout) ((View) list.getParent()).findViewById(R.id.rl_scrollview_refresh)).beginRefreshing();
    // The reload counts as done only when the row count changes, so this wait ends only if the
    // reload returns a different number of rows.
    waitUntil("my applications to reload", () -> list.getAdapter().getCount() != before);
    return list;
  }

  public static String rowText(ListView list, int row, int id) {
    // getView with a null convertView builds a fresh row from the adapter, so any position can be
    // read whether or not it is laid out.
    return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
  }

  @Test
  public void browseEventsRefreshLoadMoreAndTheDotClears() {
    HomeActivity home = signIn(HomeActivity.class);
    View dot = studyDot(home);
    // The dot shows before the tab is ever opened because there is an event not yet seen.
    waitUntil("the study dot", () -> dot.getVisibility() == View.VISIBLE);

    ListView list = studiesTab(home);
    // Four events: the first is open for sign-up and the last has ended.
    assertEquals(4, list.getAdapter().getCount());
    assertEquals("心血管介入进修班", rowText(list, 0, R.id.study_title));
    assertEquals("报名中", rowText(list, 0, R.id.status_text));
    assertEquals("2024-09-01 开始", rowText(list, 0, R.id.time_text));
    assertEquals("共90天", rowText(list, 0, R.id.day_total_text));
    assertEquals("1", rowText(list, 0, R.id.total_people));
    assertEquals("已结束", rowText(list, 3, R.id.status_text));
    // Seen: the dot goes, and the latest event id is kept, which is what Home compares on the next start.
    assertEquals(View.GONE, dot.getVisibility());
    // The kept value is the latest event id, 1 here, stored under study in the user preferences.
    assertEquals("1", home.getSharedPreferences("user", Context.MODE_PRIVATE).getString("study", null));

    BGARefreshLayout refresh = home.findViewById(R.id.rl_scrollview_refresh);
    refresh.beginLoadingMore();
    waitUntil("the end of the list", () -> "没有更多数据了...".equals(toast()));
    // Loading more finds nothing past the four rows, so it shows the end toast and the count stays
    // at 4.
    assertEquals(4, list.getAdapter().getCount());

    // An empty events list on the server followed by a refresh brings up the empty page and its
    // hint.
    AppServer.put("events", "[]");
    refresh.beginRefreshing();
    View empty = home.findViewById(R.id.no_resources_lout);
    waitUntil("the empty list", () -> empty.getVisibility() == View.VISIBLE);
    assertEquals("暂无进修活动", ((TextView) home.findViewById(R.id.no_data_hint)).getText().toString());
  }

  @Test
  public void myApplicationsOpenTheirEvent() {
    HomeActivity home = signIn(HomeActivity.class);
    studiesTab(home);
    ListView mine = myPage(home);
    // There are two applications. The first is in progress, priced at 5000, with its sign-up time;
    // the second has ended.
    assertEquals(2, mine.getAdapter().getCount());
    assertEquals("重症医学进修", rowText(mine, 0, R.id.study_title));
    assertEquals("进修中", rowText(mine, 0, R.id.status_text));
    assertEquals("¥ 5000", rowText(mine, 0, R.id.studies_price));
    assertTrue(rowText(mine, 0, R.id.sign_up_time).startsWith("报名时间：2024-02-01"));
    assertEquals("已结束", rowText(mine, 1, R.id.status_text));

    mine.getAdapter().getView(0, null, mine).performClick();
    AdvancedStudiesDetailActivity detail = follow(AdvancedStudiesDetailActivity.class);
    waitUntil("the event", () -> EventsDetailTest.text(detail, R.id.study_title).equals("重症医学进修"));
    assertEquals("活动进行中", EventsDetailTest.text(detail, R.id.join_text));
    // The opened event is already running, so its join button reads as in progress and cannot be
    // tapped.
    assertFalse(detail.findViewById(R.id.join_lout).isClickable());
  }

  @Test
  public void afterLoadingMoreAnApplyReloadsTheListOnce() {
    HomeActivity home = signIn(HomeActivity.class);
    ListView list = studiesTab(home);
    ((BGARefreshLayout) home.findViewById(R.id.rl_scrollview_refresh)).beginLoadingMore();
    waitUntil("the end of the list", () -> "没有更多数据了...".equals(toast()));

    list.getAdapter().getView(0, null, list).performClick();
    AdvancedStudiesDetailActivity detail = follow(AdvancedStudiesDetailActivity.class);
    waitUntil("the event", () -> EventsDetailTest.text(detail, R.id.study_title).length() > 0);
    // The test applies for plan 0 of the first event and leaves the detail. receiveResult then
    // hands the detail's result code to Home, which is what starts the reload.
    EventsDetailTest.applyForPlan(detail, 0);
    click(detail, R.id.title_left_lout);
    assertTrue(detail.isFinishing());
    shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);

    // The wait scans every row for a count of 2, so it ends whichever row the changed event lands
    // in.
    waitUntil("the list to reload", () -> {
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        if (rowText(list, i, R.id.total_people).equals("2")) {
          return true;
        }
      }
      return false;
    });
    // After the reload there are still four rows rather than extra ones, and the applied event at
    // row 0 now counts 2 people.
    assertEquals(4, list.getAdapter().getCount());
    assertEquals("2", rowText(list, 0, R.id.total_people));
  }
}
