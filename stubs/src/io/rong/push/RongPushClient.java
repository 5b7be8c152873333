// Replaces RongCloud Push's RongPushClient: announces chat messages that arrive while the user is
// disconnected as PushMessageReceiver.ACTION_ARRIVED broadcasts to the app's own package.
package io.rong.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import io.rong.push.common.RongException;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class RongPushClient {
    private static final String TAG = "RongPushClient";

    /** Throws unless the app's manifest has a receiver for chat push notifications. */
    public static void checkManifest(Context context) throws RongException {
        Intent intent = new Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new RongException("No receiver for " + PushMessageReceiver.ACTION_ARRIVED + " in the manifest");
        }
    }

    /** Records that the notification of that push was opened (to the log: there is no push server). */
    public static void recordNotificationEvent(String pushId) {
        Log.i(TAG, "notification opened: " + pushId);
    }

    /** Sends the app a push notification for message. */
    public static void announce(Context context, Message message) {
        String content = message.getContent() instanceof TextMessage
                ? ((TextMessage) message.getContent()).getContent()
                : "[" + message.getContent().getClass().getSimpleName() + "]";
        PushNotificationMessage push = new PushNotificationMessage(String.valueOf(message.getMessageId()), content);
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, push));
    }
}
