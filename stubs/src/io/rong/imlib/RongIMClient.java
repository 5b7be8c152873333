// Replaces RongCloud IMLib's RongIMClient with a small in-process messaging service: the signed-in
// user's conversations and messages are kept in this process, per user id.
//
// - connect(token): a token names its user: the user id is the token's text before the first '@'
//   (the whole token when it has none). A blank token is refused through onTokenIncorrect().
// - sendMessage stores a message from the signed-in user; deliver(message) is the service's inbound
//   end: it hands a message from another user to the signed-in user (unread, receive listener). While
//   the user is disconnected but not logged out, a delivered message is kept and announced as a push
//   notification (RongPushClient); after logout it is dropped.
// - Callbacks run on the caller's thread; change listeners run on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.push.RongPushClient;

public class RongIMClient {

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** Answers connect with the user id. */
    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public enum ErrorCode {
        /** The call needs a signed-in user. */
        NOT_CONNECTED
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED,
            DISCONNECTED,
            /** Another client signed in as the same user; this single-client service never enters it. */
            KICKED_OFFLINE_BY_OTHER_CLIENT
        }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        /** A message from another user arrived; left is how many more of this batch follow. */
        boolean onReceived(Message message, int left);
    }

    /** One conversation of one user: its messages, oldest first, and how many are unread. */
    private static class Chat {
        final Conversation.ConversationType type;
        final String targetId;
        final List<Message> messages = new ArrayList<>();
        int unread;

        Chat(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    private static RongIMClient instance;

    private final Map<String, Map<String, Chat>> chatsByUser = new HashMap<>();
    private final List<Runnable> changeListeners = new ArrayList<>();
    private Context context;
    private String userId;
    /** The user who disconnected without logging out; messages for them become push notifications. */
    private String pushUserId;
    private int lastMessageId;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private ConnectionStatusListener statusListener;
    private OnReceiveMessageListener receiveListener;

    public static synchronized RongIMClient getInstance() {
        if (instance == null) {
            instance = new RongIMClient();
        }
        return instance;
    }

    /**
     * Keeps the application context, used to announce push notifications. Another application is
     * another install (as each test run under Robolectric is): it starts with no user, no
     * conversations and no listeners.
     */
    public synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        if (this.context != null && this.context != application) {
            chatsByUser.clear();
            changeListeners.clear();
            userId = null;
            pushUserId = null;
            status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
            statusListener = null;
            receiveListener = null;
        }
        this.context = application;
    }

    public void connect(String token, ConnectCallback callback) {
        if (token == null || token.trim().isEmpty()) {
            callback.onTokenIncorrect();
            return;
        }
        int at = token.indexOf('@');
        String id = (at < 0 ? token : token.substring(0, at)).trim();
        synchronized (this) {
            userId = id;
            pushUserId = null;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        callback.onSuccess(id);
        notifyChanged();
    }

    /** Signs the user out; keepPush keeps their incoming messages announced as push notifications. */
    public void disconnect(boolean keepPush) {
        synchronized (this) {
            pushUserId = keepPush ? userId : null;
            userId = null;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        notifyChanged();
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        ConnectionStatusListener listener;
        synchronized (this) {
            if (status == newStatus) {
                return;
            }
            status = newStatus;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onChanged(newStatus);
        }
    }

    public synchronized ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public synchronized String getCurrentUserId() {
        return userId;
    }

    public synchronized void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public synchronized void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /** Runs listener on the main thread after every change of the conversations or the connection. */
    public synchronized void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public synchronized void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    /** Runs the change listeners (on the main thread). */
    public void notifyChanged() {
        final List<Runnable> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(changeListeners);
        }
        Runnable all = new Runnable() {
            @Override
            public void run() {
                for (Runnable listener : listeners) {
                    listener.run();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            all.run();
        } else {
            new Handler(Looper.getMainLooper()).post(all);
        }
    }

    private Chat chat(String owner, Conversation.ConversationType type, String targetId, boolean create) {
        Map<String, Chat> chats = chatsByUser.get(owner);
        if (chats == null) {
            if (!create) {
                return null;
            }
            chats = new LinkedHashMap<>();
            chatsByUser.put(owner, chats);
        }
        String key = type.getName() + "/" + targetId;
        Chat chat = chats.get(key);
        if (chat == null && create) {
            chat = new Chat(type, targetId);
            chats.put(key, chat);
        }
        return chat;
    }

    /** The signed-in user's conversations that hold messages, the latest sent first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        List<Conversation> list = new ArrayList<>();
        synchronized (this) {
            if (userId == null) {
                list = null;
            } else if (chatsByUser.containsKey(userId)) {
                for (Chat chat : chatsByUser.get(userId).values()) {
                    list.add(new Conversation(chat.type, chat.targetId, chat.unread,
                            chat.messages.get(chat.messages.size() - 1)));
                }
            }
        }
        if (list == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        callback.onSuccess(list);
    }

    /** The signed-in user's messages in that conversation, oldest first (empty when there are none). */
    public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        Chat chat = userId == null ? null : chat(userId, type, targetId, false);
        return chat == null ? new ArrayList<Message>() : new ArrayList<>(chat.messages);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        int cleared;
        synchronized (this) {
            Chat chat = userId == null ? null : chat(userId, type, targetId, false);
            cleared = userId == null ? -1 : chat == null ? 0 : chat.unread;
            if (chat != null) {
                chat.unread = 0;
            }
        }
        if (cleared < 0) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        if (cleared > 0) {
            notifyChanged();
        }
        callback.onSuccess(true);
    }

    /** Stores content as a message from the signed-in user in the conversation of that type with targetId. */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        synchronized (this) {
            if (userId != null) {
                long now = System.currentTimeMillis();
                message.setSenderUserId(userId);
                message.setMessageId(++lastMessageId);
                message.setSentTime(now);
                message.setReceivedTime(now);
                chat(userId, type, targetId, true).messages.add(message);
            } else {
                message = null;
            }
        }
        if (message == null) {
            callback.onError(ErrorCode.NOT_CONNECTED);
            return;
        }
        notifyChanged();
        callback.onSuccess(message);
    }

    /**
     * Hands the signed-in user a message that another user (message.getSenderUserId()) sent: it
     * counts as unread and reaches the receive listener. A message without a sent time gets the
     * current time. Returns false when nobody is signed in or waiting for push, so it was dropped.
     */
    public boolean deliver(Message message) {
        OnReceiveMessageListener listener;
        boolean push;
        synchronized (this) {
            String owner = userId != null ? userId : pushUserId;
            if (owner == null) {
                return false;
            }
            long now = System.currentTimeMillis();
            message.setMessageId(++lastMessageId);
            message.setReceivedTime(now);
            if (message.getSentTime() == 0) {
                message.setSentTime(now);
            }
            Chat chat = chat(owner, message.getConversationType(), message.getTargetId(), true);
            chat.messages.add(message);
            chat.unread++;
            push = userId == null;
            listener = push ? null : receiveListener;
        }
        if (push) {
            if (context != null) {
                RongPushClient.announce(context, message);
            }
        } else if (listener != null) {
            listener.onReceived(message, 0);
        }
        notifyChanged();
        return true;
    }

    /** The signed-in user's unread messages over the conversations of the given types. */
    public synchronized int getUnreadCount(Conversation.ConversationType... types) {
        int count = 0;
        if (userId != null && chatsByUser.containsKey(userId)) {
            for (Chat chat : chatsByUser.get(userId).values()) {
                for (Conversation.ConversationType type : types) {
                    if (chat.type == type) {
                        count += chat.unread;
                    }
                }
            }
        }
        return count;
    }
}
