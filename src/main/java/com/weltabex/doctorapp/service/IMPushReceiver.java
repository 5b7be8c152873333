/*
 * Shows a system notification for each incoming push message from the Rong push library, and
 * reports clicks on pushed messages. onNotificationMessageArrived builds the notification itself,
 * and tapping it broadcasts the message to IMNotificationReceiver; onNotificationMessageClicked
 * only records the push id.
 */
package com.weltabex.doctorapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.Commbean;

import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class IMPushReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping sends a broadcast to IMNotificationReceiver that carries the whole message under
        // Commbean.IM_Message.
        Intent intent1 = new Intent(context, IMNotificationReceiver.class);
        intent1.putExtra(Commbean.IM_Message, pushNotificationMessage);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
        // replaced by the newest message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.push_large_icon);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle("医联助手")
                .setContentText(pushNotificationMessage.getPushContent())
                .setTicker("您有新的消息")
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.push_small_icon)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false);

        // Notification.Builder.build needs API 16; on older devices nothing is posted, but true is
        // still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // With the fixed id 1, each new message replaces the previous notification instead of
            // adding another.
            manager.notify(1, notificationBuilder.build());
        }

        return true;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        // Click events are recorded only for messages with a non-empty push id.
        if (!TextUtils.isEmpty(pushNotificationMessage.getPushId())) {
            RongPushClient.recordNotificationEvent(pushNotificationMessage.getPushId());
        }
        return true;
    }
}
