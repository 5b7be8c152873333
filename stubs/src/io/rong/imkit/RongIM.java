// Replaces RongCloud IMKit's RongIM: the chat kit over the in-process RongIMClient. It opens the
// app's own chat screen through the URI
//   rong://<package>/conversation/<group|private>?targetId=…&title=…
// (an ACTION_VIEW intent for the app's package; the manifest gives ConversationActivity that intent
// filter), tells the unread observers the unread count, and answers who a chat member is from the
// user-info cache, the user-info provider and the group-members provider.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface IGroupMemberCallback {
        void onGetGroupMembersResult(List<UserInfo> members);
    }

    public interface IGroupMembersProvider {
        void getGroupMembers(String groupId, IGroupMemberCallback callback);
    }

    private static RongIM instance;
    private static UserInfoProvider userInfoProvider;
    private static boolean cacheProvidedUserInfo;

    private final Map<String, UserInfo> userInfoCache = new HashMap<>();
    private final Map<IUnReadMessageObserver, Runnable> unreadWatchers = new HashMap<>();
    private IGroupMembersProvider groupMembersProvider;

    public static synchronized RongIM getInstance() {
        if (instance == null) {
            instance = new RongIM();
        }
        return instance;
    }

    public static void init(Context context) {
        RongIMClient.getInstance().init(context);
        getInstance();
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.getInstance().connect(token, callback);
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        cacheProvidedUserInfo = isCacheUserInfo;
    }

    /** Signs out; messages that come later are not announced. */
    public void logout() {
        RongIMClient.getInstance().disconnect(false);
    }

    /** Signs out; messages that come later are announced as push notifications. */
    public void disconnect() {
        RongIMClient.getInstance().disconnect(true);
    }

    public RongIMClient getRongIMClient() {
        return RongIMClient.getInstance();
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return RongIMClient.getInstance().getCurrentConnectionStatus();
    }

    public void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        RongIMClient.getInstance().setConnectionStatusListener(listener);
    }

    public void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIMClient.getInstance().setOnReceiveMessageListener(listener);
    }

    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback) {
        RongIMClient.getInstance().getConversationList(callback);
    }

    /** Tells observer the unread count over those types now and whenever it changes. */
    public void addUnReadMessageCountChangedObserver(final IUnReadMessageObserver observer,
                                                     final Conversation.ConversationType... types) {
        final int[] last = {RongIMClient.getInstance().getUnreadCount(types)};
        observer.onCountChanged(last[0]);
        Runnable watcher = new Runnable() {
            @Override
            public void run() {
                int count = RongIMClient.getInstance().getUnreadCount(types);
                if (count != last[0]) {
                    last[0] = count;
                    observer.onCountChanged(count);
                }
            }
        };
        unreadWatchers.put(observer, watcher);
        RongIMClient.getInstance().addChangeListener(watcher);
    }

    public void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        Runnable watcher = unreadWatchers.remove(observer);
        if (watcher != null) {
            RongIMClient.getInstance().removeChangeListener(watcher);
        }
    }

    public void startGroupChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetId, title);
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    private void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        synchronized (userInfoCache) {
            userInfoCache.put(userInfo.getUserId(), userInfo);
        }
        // Redraws the open conversation with the new name.
        RongIMClient.getInstance().notifyChanged();
    }

    public void setGroupMembersProvider(IGroupMembersProvider provider) {
        groupMembersProvider = provider;
    }

    /**
     * Who userId is: from the cache, else the user-info provider, else (for a member of groupId,
     * which may be null) the group-members provider, whose answer fills the cache. Null when
     * nothing knows yet.
     */
    public UserInfo getUserInfo(String userId, String groupId) {
        synchronized (userInfoCache) {
            if (userInfoCache.containsKey(userId)) {
                return userInfoCache.get(userId);
            }
        }
        UserInfo info = userInfoProvider == null ? null : userInfoProvider.getUserInfo(userId);
        if (info != null) {
            if (cacheProvidedUserInfo) {
                synchronized (userInfoCache) {
                    userInfoCache.put(userId, info);
                }
            }
            return info;
        }
        if (groupId != null && groupMembersProvider != null) {
            groupMembersProvider.getGroupMembers(groupId, new IGroupMemberCallback() {
                @Override
                public void onGetGroupMembersResult(List<UserInfo> members) {
                    synchronized (userInfoCache) {
                        for (UserInfo member : members) {
                            userInfoCache.put(member.getUserId(), member);
                        }
                    }
                }
            });
            synchronized (userInfoCache) {
                return userInfoCache.get(userId);
            }
        }
        return null;
    }
}
