// Replaces RongCloud IMLib's Conversation: a snapshot of one conversation of the signed-in user
// (its target, unread count, the latest message and its times), as RongIMClient lists them.
package io.rong.imlib.model;

import java.util.Locale;

public class Conversation {
    /** The kinds of conversation; getName() is the lower-case form used in conversation URIs. */
    public enum ConversationType {
        PRIVATE, GROUP;

        public String getName() {
            return name().toLowerCase(Locale.US);
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final int unreadMessageCount;
    private final Message latestMessage;

    public Conversation(ConversationType conversationType, String targetId, int unreadMessageCount, Message latestMessage) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.unreadMessageCount = unreadMessageCount;
        this.latestMessage = latestMessage;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public long getSentTime() {
        return latestMessage.getSentTime();
    }

    public long getReceivedTime() {
        return latestMessage.getReceivedTime();
    }

    public MessageContent getLatestMessage() {
        return latestMessage.getContent();
    }
}
