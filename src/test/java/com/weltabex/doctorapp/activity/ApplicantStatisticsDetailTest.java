/*
 * Signs in as the seeded doctor, opens the consultation statistics list from the home screen, and
 * taps the row whose patient name ends with the given name. It then checks that the detail
 * screen's current-doctor line names the current round's doctor rather than an earlier one, and
 * that tapping that line opens the same doctor's introduction.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A case with a follow-up round, as the statistics show it to the doctor who invited its applicant. */
@RunWith(RobolectricTestRunner.class)
public class ApplicantStatisticsDetailTest {

  @Test
  public void theCurrentDoctorIsTheCurrentRoundsNotTheEarlierOnes() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    // The statistics entry is tapped only after it becomes visible, because tapping it earlier
    // would not start the statistics screen.
    AppRun.waitUntil("the statistics entry",
        () -> home.findViewById(R.id.consultation_statistics_lout).getVisibility() == View.VISIBLE);
    AppRun.click(home, R.id.consultation_statistics_lout);
    ConsultationStatisticsActivity statistics = AppRun.follow(ConsultationStatisticsActivity.class);
    ListView list = statistics.findViewById(R.id.lv_consultation);
    AppRun.waitUntil("the list", () -> list.getAdapter() != null);
    // Rows are built through the adapter rather than taken from the list's laid-out children, so
    // rows below the visible area are checked too. Every row whose name matches is clicked, not
    // only the first.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (((TextView) row.findViewById(R.id.patient_name)).getText().toString().endsWith("冯军")) {
        row.performClick();
      }
    }
    StatisticsDetailActivity detail = AppRun.follow(StatisticsDetailActivity.class);
    AppRun.waitUntil("the case", () -> detail.findViewById(R.id.all_lout).getVisibility() == View.VISIBLE);
    TextView doctor = detail.findViewById(R.id.result_current_doctor_info);
    // Name and title are expected separated by exactly two spaces.
    assertEquals("陈静  主任医师", doctor.getText().toString());
    doctor.performClick();
    assertEquals("陈静", ((TextView) AppRun.follow(DoctorIntroductionActivity.class).findViewById(R.id.title_content)).getText().toString());
  }
}
