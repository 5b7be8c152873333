package com.weltabex.doctorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.view.ApplicantView;

import java.time.Duration;

/** The applicant's side: the list of my applications on Home, and what the server holds. */
public final class ApplicantRun {
  private ApplicantRun() {
  }

  /** Signs the seeded doctor in and returns the list of the applicant page once it has rows. */
  public static ListView list() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    ApplicantView[] page = new ApplicantView[1];
    AppRun.waitUntil("the applicant page",
        () -> (page[0] = AppRun.find(home.getWindow().getDecorView(), ApplicantView.class)) != null);
    ListView list = page[0].findViewById(R.id.my_apply_listview);
    AppRun.waitUntil("my applications", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    return list;
  }

  /** The list's row for this patient, as its adapter draws it. */
  public static View row(ListView list, String patient) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (patient.equals(((TextView) row.findViewById(R.id.apply_name)).getText().toString())) {
        return row;
      }
    }
    throw new AssertionError("no row for " + patient);
  }

  /** Opens the case of this patient from a fresh sign-in, as a tap on its row does. */
  public static <T extends Activity> T open(String patient, Class<T> screen) {
    row(list(), patient).performClick();
    return AppRun.follow(screen);
  }

  /** Lets the main looper's clock run on, for the app's delayed messages. */
  public static void later(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** One case as the server gives it to the signed-in user. */
  public static JsonObject remoteCase(String id) {
    return new JsonParser().parse(AppRun.serverGet("remote_cases/" + id)).getAsJsonObject();
  }
}
