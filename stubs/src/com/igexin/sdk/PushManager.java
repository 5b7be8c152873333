// Replaces the GeTui push SDK's PushManager with a plain stand-in: there is no push server. It hands
// the app its client id and payloads as broadcasts to the app's own package (setPackage), which the
// app's push receiver takes through a manifest intent filter:
//   ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID"
//       EXTRA_CLIENT_ID ("clientid", String): this install's client id, sent on every initialize().
//       The id is made once per install and kept in the preferences "getui".
//   ACTION_PAYLOAD = "com.igexin.sdk.action.PAYLOAD"
//       EXTRA_PAYLOAD ("payload", String): the transmitted payload (the app's JSON), as sent;
//       EXTRA_MESSAGE_ID ("messageid", String): a new id per payload;
//       EXTRA_CLIENT_ID ("clientid", String): the client id it was sent to.
// sendPayload(Context, String) is the service's inbound end: what a push server would deliver.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
    public static final String ACTION_PAYLOAD = "com.igexin.sdk.action.PAYLOAD";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_MESSAGE_ID = "messageid";

    private static PushManager instance;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Starts the push service for the app: the app's receiver gets the client id. */
    public void initialize(Context context) {
        context.sendBroadcast(new Intent(ACTION_CLIENT_ID).setPackage(context.getPackageName())
                .putExtra(EXTRA_CLIENT_ID, getClientId(context)));
    }

    /** Sends the app a transmitted payload, as the push server would. */
    public void sendPayload(Context context, String payload) {
        context.sendBroadcast(new Intent(ACTION_PAYLOAD).setPackage(context.getPackageName())
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_MESSAGE_ID, UUID.randomUUID().toString())
                .putExtra(EXTRA_CLIENT_ID, getClientId(context)));
    }

    private synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String clientId = prefs.getString(EXTRA_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(EXTRA_CLIENT_ID, clientId).apply();
        }
        return clientId;
    }
}
