// Replaces RongCloud Push's PushNotificationMessage: what a chat push notification carries.
package io.rong.push.notification;

import java.io.Serializable;

/**
 * Holds a push id and text, sent as a Serializable broadcast extra.
 */
public class PushNotificationMessage implements Serializable {
    private final String pushId;
    private final String pushContent;

    public PushNotificationMessage(String pushId, String pushContent) {
        this.pushId = pushId;
        this.pushContent = pushContent;
    }

    public String getPushId() {
        return pushId;
    }

    public String getPushContent() {
        return pushContent;
    }
}
