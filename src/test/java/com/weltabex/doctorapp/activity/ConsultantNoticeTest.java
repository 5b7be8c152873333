/*
 * Opens the notice list from Home once its red dot shows, and compares the list with the server's
 * remote_case_surveys. It then opens the unread notice for a result and checks that the server's
 * survey tip goes false. Last, it hands the result back by hand and checks that the row's red dot
 * is gone.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.ConsultantRun.shown;
import static com.weltabex.doctorapp.ConsultantRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ConsultantRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The feedback notices behind the 通知 entry of the 会诊 tab. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantNoticeTest {

  /** The notice row at this position, as the list binds it. */
  private static View row(RecyclerView list, int position) {
    // The adapter is driven directly with view type 0, so no layout pass is needed. Each call
    // creates a fresh holder, so the row is built again to see any change.
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
    RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
    adapter.onBindViewHolder(holder, position);
    return holder.itemView;
  }

  @Test
  public void anOpenedNoticeShowsTheFeedbackAndIsMarkedRead() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    AppRun.waitUntil("the red dot", () -> shown(home, R.id.point_unread_message));
    AppRun.click(home, R.id.notice_lout);
    NoticeActivity notices = AppRun.follow(NoticeActivity.class);
    RecyclerView list = notices.findViewById(R.id.notice_list);
    JsonArray surveys = ConsultantRun.get("remote_case_surveys").getAsJsonObject().getAsJsonArray("remote_case_surveys");
    // Both the adapter and the server list are required, and the counts must match before rows are
    // read.
    AppRun.waitUntil("the notices", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == surveys.size());
    View unread = row(list, 0);
    // patient_name carries the whole notice sentence, with the patient 孙丽 inside it.
    assertEquals("患者孙丽的会诊反馈已收到，点击查看详情", ((TextView) unread.findViewById(R.id.patient_name)).getText().toString());
    assertEquals(View.VISIBLE, unread.findViewById(R.id.red_point).getVisibility());
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.red_point).getVisibility());

    unread.performClick();
    // The notice is opened for a result, so the intent comes from the for-result queue and the
    // survey screen is started with it by hand.
    ShadowActivity.IntentForResult request = shadowOf(notices).getNextStartedActivityForResult();
    ShowConsultationSurveyActivity survey = AppRun.open(ShowConsultationSurveyActivity.class, request.intent);
    assertEquals("会诊很有帮助", text(survey, R.id.score_text));
    AppRun.waitUntil("the notice read on the server",
        () -> !ConsultantRun.get("tips").getAsJsonObject().get("survey").getAsBoolean());
    AppRun.click(survey, R.id.title_left_lout);
    // Robolectric does not pass the result back by itself, so the survey's code and data are
    // delivered to the list here; only then is row 0's dot checked.
    shadowOf(notices).receiveResult(request.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
    assertEquals(View.GONE, row(list, 0).findViewById(R.id.red_point).getVisibility());
    assertTrue(survey.isFinishing());
  }
}
