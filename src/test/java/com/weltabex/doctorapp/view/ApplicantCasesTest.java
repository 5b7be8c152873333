/*
 * Robolectric tests of the applicant's consultation list. They check how each row's labels,
 * colours and buttons follow the case status, and which screen each tap starts with which id. They
 * also check that pull-to-refresh shows changes made on the server, and that load-more, a stopped
 * server or a refused token leave the rows in place.
 */
package com.weltabex.doctorapp.view;

import static com.weltabex.doctorapp.ApplicantRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ApplicantRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.ConsultationDetailActivity;
import com.weltabex.doctorapp.activity.ConsultationProgressActivity;
import com.weltabex.doctorapp.activity.OtherConsultationDetailActivity;
import com.weltabex.doctorapp.activity.ShowConsultationSurveyActivity;
import com.weltabex.doctorapp.entity.RemoteCaseSurvey;
import com.weltabex.doctorapp.fragment.EventsStudyTest;
import com.weltabex.doctorapp.util.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import stubs.server.AppServer;

/** The applicant page of Home's 会诊 tab: my applications, styled by status. */
@RunWith(RobolectricTestRunner.class)
public class ApplicantCasesTest {

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static int shown(View row, int id) {
    return row.findViewById(id).getVisibility();
  }

  /**
   * Asserts that the next started intent targets the given activity and carries the given "id"
   * extra. Passing null asserts that no id extra was sent, since getStringExtra gives null for a
   * missing key. The intent is returned for further checks.
   */
  private static Intent next(Class<?> screen, String id) {
    Intent intent = AppRun.nextIntent();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    assertEquals(id, intent.getStringExtra("id"));
    return intent;
  }

  @Test
  public void rowsAreStyledByStatusAndOpenTheirScreens() {
    ListView list = ApplicantRun.list();
    // The seeded data gives this user ten rows on the first load, and later tests compare against
    // this count.
    assertEquals(10, list.getAdapter().getCount());

    View answered = row(list, "林涛");
    assertEquals("反馈", text(answered, R.id.apply_status));
    assertEquals("已出会诊意见", text(answered, R.id.apply_below_status));
    assertEquals(View.VISIBLE, shown(answered, R.id.go_btn));
    // An answered case hides the progress button, a pending one shows it, and a preparing one
    // hides it again.
    assertEquals(View.GONE, shown(answered, R.id.look_progress));
    assertEquals("我的反馈", text(row(list, "黄敏"), R.id.apply_status));
    View pending = row(list, "吴芳");
    assertEquals("待分配专家", text(pending, R.id.apply_status));
    assertEquals("性别：女     年龄：36岁", text(pending, R.id.apply_sex_age));
    assertEquals("申请日期：2024-05-12", text(pending, R.id.apply_time));
    assertEquals(View.VISIBLE, shown(pending, R.id.look_progress));
    View preparing = row(list, "郑伟");
    assertEquals("资料准备中", text(preparing, R.id.apply_status));
    assertEquals(View.GONE, shown(preparing, R.id.look_progress));
    View canceled = row(list, "高峰");
    // A canceled row hides the upper status label and moves "已取消" to the lower label, drawn in the
    // cancel colour.
    assertEquals(View.GONE, shown(canceled, R.id.apply_status));
    assertEquals("已取消", text(canceled, R.id.apply_below_status));
    assertEquals(ContextCompat.getColor(list.getContext(), R.color.apply_status_cancel),
        ((TextView) canceled.findViewById(R.id.apply_below_status)).getCurrentTextColor());

    // Each tap is checked straight after it, so every check is paired with the intent that tap
    // started.
    preparing.performClick();
    next(OtherConsultationDetailActivity.class, "202");
    pending.performClick();
    next(ConsultationDetailActivity.class, "201");
    pending.findViewById(R.id.look_progress).performClick();
    next(ConsultationProgressActivity.class, "201");
    // The survey area of an answered row with no feedback opens the case detail for id 205. The
    // row with feedback, below, opens the survey screen with no id, only is_me and the serialized
    // survey.
    answered.findViewById(R.id.go_survey_lout).performClick();
    next(ConsultationDetailActivity.class, "205");
    row(list, "黄敏").findViewById(R.id.go_survey_lout).performClick();
    Intent survey = next(ShowConsultationSurveyActivity.class, null);
    assertTrue(survey.getBooleanExtra("is_me", false));
    assertEquals("骨质疏松症", ((RemoteCaseSurvey) survey.getSerializableExtra("Survey")).getFinal_diagnosis());
  }

  @Test
  public void refreshShowsChangesLoadMoreSaysWhenThereAreNoMoreAndFailuresKeepTheRows() {
    ListView list = ApplicantRun.list();
    BGARefreshLayout refresh = (BGARefreshLayout) list.getParent();
    // The pathology case is sent to the experts from elsewhere; a pull shows its new status.
    AppRun.serverPost("remote_cases/203/invite_consultant");
    refresh.beginRefreshing();
    // The row is looked up again inside the condition, so each poll reads the row as it is drawn
    // after the refresh.
    AppRun.waitUntil("the new status", () -> text(row(list, "冯雪"), R.id.apply_status).equals("待分配专家"));
    assertEquals(View.VISIBLE, shown(row(list, "冯雪"), R.id.look_progress));

    refresh.beginLoadingMore();
    AppRun.waitUntil("the end of the list", () -> "没有更多数据了...".equals(AppRun.toast()));
    // Load-more reports the end and adds nothing, so the count stays at ten.
    assertEquals(10, list.getAdapter().getCount());

    // With the server stopped, a refresh fails with the noConnect message and the ten rows already
    // shown stay.
    AppServer.stop();
    refresh.beginRefreshing();
    AppRun.waitUntil("the failure", () -> list.getContext().getString(R.string.noConnect).equals(AppRun.toast()));
    assertEquals(10, list.getAdapter().getCount());
  }

  @Test
  public void aLoadMoreThatFailedAsksForTheSamePageAgain() {
    ListView list = ApplicantRun.list();
    BGARefreshLayout refresh = (BGARefreshLayout) list.getParent();
    // Eleven more applications, older than the others: 21 in all, one on the second page.
    EventsStudyTest.putSeed("cases", seed -> {
      JsonArray cases = seed.getAsJsonArray();
      JsonObject pending = null;
      for (int i = 0; i < cases.size(); i++) {
        if ("201".equals(cases.get(i).getAsJsonObject().get("id").getAsString())) {
          pending = cases.get(i).getAsJsonObject();
        }
      }
      // With i running from 10 to 20, this makes eleven copies with ids "910" to "920" and
      // two-digit January days. The days need no padding, and every date falls before the seeded
      // cases.
      for (int i = 10; i < 21; i++) {
        // deepCopy gives each copy its own object, so changing its id and date leaves case 201 as
        // it was.
        JsonObject older = pending.deepCopy();
        older.addProperty("id", "9" + i);
        older.addProperty("created_at", "2023-01-" + i + "T09:00:00+08:00");
        cases.add(older);
      }
    });
    refresh.beginRefreshing();
    // With 21 cases, the first page holds 20 rows and one is left for the second page.
    AppRun.waitUntil("a full first page", () -> list.getAdapter().getCount() == 20);

    // The session has run out during one load-more; with it back, the next one brings the rest.
    SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
    // The real token is kept here so it can be put back after the refused request.
    String token = AppUtils.getToken(list.getContext());
    // commit writes at once, so the next request reads the replaced token.
    user.edit().putString("token", "expired").commit();
    refresh.beginLoadingMore();
    AppRun.waitUntil("the refusal", AppRun::answered);
    ApplicantRun.later(300);
    user.edit().putString("token", token).commit();
    refresh.beginLoadingMore();
    // Reaching 21, not more, shows that the refused load-more did not move the page forward: the
    // retry asked for page two again.
    AppRun.waitUntil("the last application", () -> list.getAdapter().getCount() == 21);
  }
}
