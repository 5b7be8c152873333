package com.weltabex.doctorapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. currentContext follows the activity in front, for callbacks,
 * fragments and dialogs that need one; activityStack holds every live activity, so an exit can
 * finish them all.
 */
public class BaseActivity extends AppCompatActivity {

    public static Context currentContext;
    public static List<Activity> activityStack = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentContext = this;
        activityStack.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentContext = this;
    }

    @Override
    protected void onDestroy() {
        activityStack.remove(this);
        super.onDestroy();
    }
}
