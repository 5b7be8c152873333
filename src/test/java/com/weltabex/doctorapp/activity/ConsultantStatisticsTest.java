/*
 * Opens the consultation statistics from Home and compares the screen with the stats endpoint read
 * straight from the server. The test checks the monthly and yesterday counts, the list size and
 * row 0's applicant and patient. It then taps row 0 and checks that the case detail shows the same
 * id and primary diagnosis.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.ConsultantRun.shown;
import static com.weltabex.doctorapp.ConsultantRun.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ConsultantRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The statistics of the consultations applied for by the doctors I invited, and one case's detail. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantStatisticsTest {

  @Test
  public void theStatisticsShowTheCountsTheListAndACase() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    // The statistics entry appears only after Home has loaded, so it is waited for before the tap.
    AppRun.waitUntil("the statistics entry", () -> shown(home, R.id.consultation_statistics_lout));
    AppRun.click(home, R.id.consultation_statistics_lout);
    ConsultationStatisticsActivity statistics = AppRun.follow(ConsultationStatisticsActivity.class);
    // The expected values come from the same endpoint with per_page=15, so the screen is compared
    // with live server data rather than fixed numbers.
    JsonObject stats = ConsultantRun.get("remote_cases/stats_by_associate?per_page=15").getAsJsonObject();
    ListView list = statistics.findViewById(R.id.lv_consultation);
    AppRun.waitUntil("the list", () -> list.getAdapter() != null);
    assertEquals(stats.getAsJsonArray("remote_cases").size(), list.getAdapter().getCount());
    assertEquals(stats.get("create_current_month_count").getAsString(), text(statistics, R.id.create_current_month_count));
    assertEquals(stats.get("create_yesterday_count").getAsString(), text(statistics, R.id.create_yesterday_count));

    JsonObject first = stats.getAsJsonArray("remote_cases").get(0).getAsJsonObject();
    // Row 0 is bound straight from the adapter. The applicant name shows as is, while the patient
    // is prefixed, so a patient_name of 王建国 shows as 患者：王建国.
    View row = list.getAdapter().getView(0, null, list);
    assertEquals(first.getAsJsonObject("applicant").get("name").getAsString(),
        ((TextView) row.findViewById(R.id.applicant_name)).getText().toString());
    assertEquals("患者：" + first.get("patient_name").getAsString(),
        ((TextView) row.findViewById(R.id.patient_name)).getText().toString());
    row.performClick();
    StatisticsDetailActivity detail = AppRun.follow(StatisticsDetailActivity.class);
    // The detail fills all_lout only after its load, so the id and diagnosis are read after this
    // wait.
    AppRun.waitUntil("the case", () -> shown(detail, R.id.all_lout));
    assertEquals(first.get("id").getAsString(), text(detail, R.id.origin_no));
    assertEquals(first.get("primary_diagnosis").getAsString(), text(detail, R.id.primary_diagnosis));
  }
}
