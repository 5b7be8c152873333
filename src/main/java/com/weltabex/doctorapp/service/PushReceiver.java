package com.weltabex.doctorapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.PushJson;
import com.weltabex.doctorapp.util.Commbean;

/**
 * Receives the GeTui push service's broadcasts. The client id is this device's token, kept in
 * Commbean.MyDevices for sign-in and home to register, and in the "mobile" preferences for log-out
 * to unbind. A payload is posted as a notification whose tap hands it to NotificationReceiver.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_CLIENT_ID.equals(intent.getAction())) {
            Commbean.MyDevices = intent.getStringExtra(PushManager.EXTRA_CLIENT_ID);
            context.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit()
                    .putString("MyDevices", Commbean.MyDevices).commit();
        } else if (PushManager.ACTION_PAYLOAD.equals(intent.getAction())) {
            PushJson pushJson = new Gson().fromJson(intent.getStringExtra(PushManager.EXTRA_PAYLOAD), PushJson.class);
            Intent tap = new Intent(context, NotificationReceiver.class);
            tap.putExtra(Commbean.PUSH_JSON, pushJson);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setContentTitle("医联助手")
                    .setContentText("您有新的消息")
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.mipmap.push_small_icon)
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notification);
        }
    }
}
