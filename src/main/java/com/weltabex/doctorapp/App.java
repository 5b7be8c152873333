/*
 * Holds process-wide static state for the app: a singleton handle set in onCreate, a tag-keyed
 * registry of open activities, and a helper that splits a date-ordered resource list into per-day
 * groups. onCreate stores the instance and fetches the vibrator service. It then starts the RongIM
 * client only in the app's main process or its push process, found by matching the current pid
 * against the running processes. putActivity and finishActivity work as a pair: one screen
 * registers under a tag, and another can later close it by that tag.
 */
package com.weltabex.doctorapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.Vibrator;

import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.TextUtil;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class App extends Application {
    private static App sInstance;
    public static boolean isDebugEnabled = false;
    private static Map<String, Activity> activities = new HashMap<String, Activity>();
    public Vibrator vibrator = null;
    final static String TAG =  App.class.getSimpleName();

    public static App getInstance() {
        return sInstance;
    }

    // Return app process name
    public static String getProcessName(Context context) {
        // Returns the name of the running process whose pid matches ours, or null if none matches;
        // a null makes both equality checks in onCreate false.
        int pid = Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : activityManager.getRunningAppProcesses()) {
            if (appProcessInfo.pid == pid) {
                return appProcessInfo.processName;
            }
        }
        return null;
    }

    /**
     * Groups only runs of adjacent items that share a formatted collection date, so the input
     * should already be ordered by date. For example, dates A,A,B,A yield three groups: [A,A], [B]
     * and [A]. Empty input returns an empty list.
     */
    public static List<List<CaseResources>> groupByDate(List<CaseResources> originals) {

        List<List<CaseResources>> resources = new ArrayList<>();

        for (int i = 0; i < originals.size(); i++) {
            // Index of the last group so far; it is -1 only on the first pass, which the i == 0
            // branch handles instead.
            int current = resources.size() - 1;
            if (i == 0) {
                List<CaseResources> newGroup = new ArrayList<>();
                newGroup.add(originals.get(i));
                resources.add(newGroup);
            } else {
                // Each item is compared with its predecessor, not with the group's first item, and
                // both are formatted to dates first so different times on one day still match.
                String date = TextUtil.formatDate(originals.get(i - 1).getCollected_at());
                String newDate = TextUtil.formatDate(originals.get(i).getCollected_at());
                if (date.equals(newDate)) {
                    resources.get(current).add(originals.get(i));
                } else {
                    List<CaseResources> newGroup = new ArrayList<>();
                    newGroup.add(originals.get(i));
                    resources.add(newGroup);
                }
            }
        }
        return resources;
    }

    /**
     * A repeated tag replaces the stored activity. The static map keeps a reference until the
     * entry is replaced or removed by finishActivity.
     */
    public static void putActivity(Activity activity, String tag) {
        activities.put(tag, activity);
    }

    public static void finishActivity(String tag) {
        // remove both looks up and drops the entry, so a second call with the same tag does
        // nothing.
        Activity activity = activities.remove(tag);
        if (activity != null) {
            Intent intent = new Intent();
            // Result code 1 with an empty intent reaches the caller's onActivityResult if the
            // closed screen was started for a result.
            activity.setResult(1, intent);
            activity.finish();
        }
    }

    @Override
    public void onCreate() {
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        sInstance = this;
        super.onCreate();

        // RongIM is initialised only in the process whose name equals the package name, or in the
        // push process; other processes of the app skip it.
        if (getApplicationInfo().packageName.equals(getProcessName(getApplicationContext())) ||
                "io.rong.push".equals(App.getProcessName(getApplicationContext()))) {

            RongIM.init(this);
        }
    }

}
