package com.weltabex.doctorapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltabex.doctorapp.activity.CaseDetailActivity;
import com.weltabex.doctorapp.view.ConsultantView;

import org.robolectric.shadows.ShadowAlertDialog;

/** The consultant's side: the case list as Home shows it, and what the server holds. */
public final class ConsultantRun {
  private ConsultantRun() {
  }

  /** The consultant page of Home's 会诊 tab. */
  public static ConsultantView page(Activity home) {
    ConsultantView[] page = new ConsultantView[1];
    AppRun.waitUntil("the consultant page",
        () -> (page[0] = AppRun.find(home.getWindow().getDecorView(), ConsultantView.class)) != null);
    return page[0];
  }

  /** The row of the consultant's list whose patient line starts with this name, once loaded. */
  public static View row(Activity home, String patient) {
    ListView list = page(home).findViewById(R.id.homelist);
    View[] found = new View[1];
    AppRun.waitUntil("a row for " + patient, () -> {
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
        View row = list.getAdapter().getView(i, null, list);
        if (((TextView) row.findViewById(R.id.patient_name)).getText().toString().startsWith(patient)) {
          found[0] = row;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** Signs in with this mobile and opens the case of this patient from the 待会诊 or 已会诊 list. */
  public static CaseDetailActivity openCase(String mobile, boolean completed, String patient) {
    Activity home = AppRun.signIn(com.weltabex.doctorapp.activity.HomeActivity.class, mobile);
    if (completed) {
      page(home).findViewById(R.id.selected_completed_lout).performClick();
    }
    row(home, patient).performClick();
    CaseDetailActivity detail = AppRun.follow(CaseDetailActivity.class);
    AppRun.waitUntil("the case", () -> detail.findViewById(R.id.success_lout).getVisibility() == View.VISIBLE
        && ((TextView) detail.findViewById(R.id.patient_info)).length() > 0);
    return detail;
  }

  public static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  public static boolean shown(Activity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** Presses the positive button of the alert dialog shown last. */
  public static void confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppRun.settle(50);
  }

  public static JsonElement get(String path) {
    return new JsonParser().parse(AppRun.serverGet(path));
  }

  /** One case as the server gives it. */
  public static JsonObject remoteCase(String id) {
    return get("remote_cases/" + id).getAsJsonObject();
  }

  /** The current round's first diagnosis of a case. */
  public static JsonObject diagnosis(String id) {
    return remoteCase(id).getAsJsonArray("purposes_info").get(0).getAsJsonObject()
        .getAsJsonArray("diagnosis_info").get(0).getAsJsonObject();
  }
}
