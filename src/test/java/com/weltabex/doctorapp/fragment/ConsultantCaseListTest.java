/*
 * Robolectric tests of the consultant page on Home. They sign in, reach the page through
 * ConsultantRun, and check its list against what the server returns for the same query, so the
 * checks follow the seed data rather than fixed values. The first test walks the pending tab, a
 * pull to refresh after a server change, the completed tab, load-more, opening a case and
 * switching pages. The other tests check which pages each role gets and which tab a retry shows
 * after a failure.
 */
package com.weltabex.doctorapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ConsultantRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.CaseDetailActivity;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.entity.RemoteCase;
import com.weltabex.doctorapp.view.ApplicantView;
import com.weltabex.doctorapp.view.ConsultantView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import stubs.server.AppServer;

/** The consultations assigned to me, 待会诊 and 已会诊, on Home's 会诊 tab. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantCaseListTest {

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void theConsultantSeesPendingAndCompletedCasesAndOpensOne() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    ConsultantView page = ConsultantRun.page(home);
    ListView list = page.findViewById(R.id.homelist);
    // The expected rows come from the same server query the page relies on, the consultant's
    // pending scope, so the count and first row are compared with it.
    JsonArray pending = ConsultantRun.get("remote_cases?query_type=consultant&scope=pending").getAsJsonObject()
        .getAsJsonArray("remote_cases");
    JsonObject first = pending.get(0).getAsJsonObject();
    View row = ConsultantRun.row(home, first.get("patient_name").getAsString());
    assertEquals(pending.size(), list.getAdapter().getCount());
    // The name line joins name, gender and age with fixed runs of eight and then seven spaces, so
    // the expected string rebuilds that exact spacing.
    assertEquals(first.get("patient_name").getAsString() + "        " + first.get("patient_gender").getAsString()
        + "       " + first.get("patient_age").getAsString(), text(row, R.id.patient_name));
    assertEquals(first.get("purpose").getAsString(), text(row, R.id.purpose));
    assertEquals(first.get("status_name").getAsString(), text(row, R.id.status));
    // Pending rows carry no rating. The rating block shows only on completed cases, as checked
    // further down.
    assertEquals(View.GONE, row.findViewById(R.id.rating_bar_lout).getVisibility());

    // A pull to refresh shows a change made meanwhile: the first case sent back.
    AppRun.serverPost("remote_cases/" + first.get("id").getAsString() + "/feedback", "is_reject", "true", "reason", "other");
    BGARefreshLayout refresh = page.findViewById(R.id.rl_scrollview_refresh);
    refresh.beginRefreshing();
    AppRun.waitUntil("the refreshed list", () -> !((RemoteCase) list.getAdapter().getItem(0)).getId().equals(first.get("id").getAsString()));

    // The other tab, then a load-more that finds nothing further.
    page.findViewById(R.id.selected_completed_lout).performClick();
    // row finds a row by patient name. This case on the completed tab carries a five-star rating.
    row = ConsultantRun.row(home, "孙丽");
    assertEquals(View.VISIBLE, row.findViewById(R.id.rating_bar_lout).getVisibility());
    assertEquals(5f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0f);
    // With every completed case already shown, loading more ends in the no-more-data toast.
    refresh.beginLoadingMore();
    AppRun.waitUntil("the end of the list", () -> "没有更多数据了...".equals(AppRun.toast()));

    row.performClick();
    // Tapping the row starts the detail screen with the case id, 103, as its id extra.
    assertEquals("103", AppRun.follow(CaseDetailActivity.class).getIntent().getStringExtra("id"));

    // A doctor with both roles switches pages with the two buttons.
    ViewPager pager = home.findViewById(R.id.vp_content);
    // This doctor holds both roles, so the pager has two pages, and the applicant button moves it
    // to page index 1.
    assertEquals(2, pager.getAdapter().getCount());
    home.findViewById(R.id.applicant_btn).performClick();
    assertEquals(1, pager.getCurrentItem());
  }

  @Test
  public void thePagesFollowTheRoles() {
    // This account is consultant only: the pager holds one ConsultantView, the title is shown and
    // the case toggle is hidden.
    Activity home = AppRun.signIn(HomeActivity.class, "13800000006");
    ViewPager pager = home.findViewById(R.id.vp_content);
    AppRun.waitUntil("the pages", () -> pager.getAdapter() != null);
    assertEquals(1, pager.getAdapter().getCount());
    assertTrue(pager.getChildAt(0) instanceof ConsultantView);
    assertEquals(View.VISIBLE, home.findViewById(R.id.title_text).getVisibility());
    assertEquals(View.GONE, home.findViewById(R.id.case_group).getVisibility());
    ConsultantView page = ConsultantRun.page(home);
    page.findViewById(R.id.selected_completed_lout).performClick();
    AppRun.waitUntil("the empty list", () -> page.findViewById(R.id.no_resources_lout).getVisibility() == View.VISIBLE);
    assertEquals("暂无已会诊病例", text(page, R.id.no_data_hint));

    // Clearing the user preferences drops the stored sign-in, so the next signIn begins anew with
    // an applicant-only account.
    RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().clear().commit();
    Activity applicantHome = AppRun.signIn(HomeActivity.class, "13800000002");
    ViewPager applicantPager = applicantHome.findViewById(R.id.vp_content);
    AppRun.waitUntil("the pages", () -> applicantPager.getAdapter() != null);
    assertEquals(1, applicantPager.getAdapter().getCount());
    assertTrue(applicantPager.getChildAt(0) instanceof ApplicantView);
    // An applicant-only home gets a single ApplicantView page and hides the notice block.
    assertEquals(View.GONE, applicantHome.findViewById(R.id.notice_lout).getVisibility());
  }

  @Test
  public void aRetryAfterAFailureOnTheCompletedTabShowsThePendingTabItLoads() {
    Activity home = AppRun.signIn(HomeActivity.class, "13800000006");
    ConsultantView page = ConsultantRun.page(home);
    page.findViewById(R.id.selected_completed_lout).performClick();
    AppRun.waitUntil("the empty list", () -> page.findViewById(R.id.no_resources_lout).getVisibility() == View.VISIBLE);
    // With the server stopped, the next refresh on the completed tab fails and shows the error
    // page.
    AppServer.stop();
    ((BGARefreshLayout) page.findViewById(R.id.rl_scrollview_refresh)).beginRefreshing();
    AppRun.waitUntil("the failure", () -> page.findViewById(R.id.error_lout).getVisibility() == View.VISIBLE);
    // Tapping the error page retries. The page comes back on the pending tab, not on completed
    // where the failure happened, and shows the pending empty hint.
    page.findViewById(R.id.error_lout).performClick();
    assertEquals(View.VISIBLE, page.findViewById(R.id.pending_lout).getVisibility());
    assertEquals(View.GONE, page.findViewById(R.id.completed_lout).getVisibility());
    assertEquals("暂无待会诊病例", text(page, R.id.no_data_hint));
  }
}
