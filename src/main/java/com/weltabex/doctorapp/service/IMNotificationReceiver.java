package com.weltabex.doctorapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.util.Commbean;

/**
 * Receives the tap on a chat notification posted by IMPushReceiver and opens the home screen,
 * marked with Commbean.IM_Message so that it shows the messages tab once the chat has connected.
 */
public class IMNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent home = new Intent(context, HomeActivity.class);
        // A receiver context is not an activity; CLEAR_TOP replaces a home screen already open.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.putExtra(Commbean.IM_Message, Commbean.IM_Message);
        context.startActivity(home);
    }
}
