/*
 * Shows the IM group conversations and a customer-service assistant row in a paged,
 * pull-to-refresh list. loadGroups fetches one page of groups over HTTP and then loadConversations
 * asks RongIM for its conversations. onConversationsLoaded then merges the two through
 * mergeGroupsWithConversations and feeds the result to the adapter. A second request in loadGroups
 * fetches the assistant, whose row updateServiceChat fills from the same RongIM conversation list.
 * The page field is shared by refresh (reset to 1), load-more (incremented, and stepped back by
 * finishLoading on failure) and onConversationsLoaded, which uses it to choose between replacing
 * and appending. Incoming messages, the Commbean.is_Refresh flag and onResume each trigger a
 * reload or re-merge.
 */
package com.weltabex.doctorapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.ConversationListAdapter;
import com.weltabex.doctorapp.entity.Group;
import com.weltabex.doctorapp.entity.ServiceChats;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.push.RongPushClient;
import io.rong.push.common.RongException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ConversationListFragment extends Fragment
        implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {

    View rootView;
    /**
     * Weak handle to the inflated root that onCreateView reuses; because the rootView field holds
     * a strong reference too, it stays resolvable for as long as this fragment object lives.
     */
    protected WeakReference<View> rootViewRef;

    private ListView listView;
    private TextView titleView;
    private TextView conversationListTitle;
    private TextView messageTimeView;
    private TextView lastMessageView;
    private TextView unreadCountView;
    private TextView assistantNameView;
    private LinearLayout titleLeftLayout;
    private ConversationListAdapter adapter;
    /**
     * Groups parsed from the latest server page only; each successful response replaces it, while
     * the accumulated merged list lives in conversations.
     */
    private List<Group> groups;
    private BGARefreshLayout refreshLayout;
    private RelativeLayout errorLayout;
    private ProgressBar loadingBar;
    private LinearLayout customerServiceLayout;

    /**
     * Stays null until the assistant request succeeds; updateServiceChat and the assistant click
     * both skip their work while it is null.
     */
    private ServiceChats serviceChats;
    private ImageView unreadIcon;
    private ImageView unreadBackground;
    private ImageView assistantIcon;

    /**
     * Merged, sorted list handed to the adapter; the page-1 path replaces it and the load-more
     * path appends to it.
     */
    private List<Group> conversations = new ArrayList<>();
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once; on later calls the cached view is detached
        // from its old parent, because Android throws if a view that already has a parent is added
        // to another container.
        if (rootViewRef == null || rootViewRef.get() == null) {
            rootView = inflater.inflate(R.layout.fragment_conversation_list, null);
            rootViewRef = new WeakReference<>(rootView);
            initViews();
        } else {
            ViewGroup parent = (ViewGroup) rootViewRef.get().getParent();
            if (parent != null) {
                parent.removeView(rootViewRef.get());
            }
        }

        return rootViewRef.get();
    }

    /**
     * Merge and order conversations, latest message will be ordered at the top
     * @param groups Groups
     * @param conversations Conversations
     * @return Merged list
     */
    private List<Group> mergeGroupsWithConversations(List<Group> groups, List<Conversation> conversations) {
        // Walks groups in order and keeps only groups with a non-null id that match some
        // conversation's target id; the first match wins. Matched groups are mutated in place with
        // the unread count, formatted times and the raw sent time as a string. Example: groups A,
        // B, C with conversations for C and A gives [A, C] before sorting; B is dropped.
        List<Group> result = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId() != null) {
                for (int j = 0; j < conversations.size(); j++) {
                    if (groups.get(i).getId().equals(conversations.get(j).getTargetId())) {
                        groups.get(i).setUnread_message(conversations.get(j).getUnreadMessageCount());
                        groups.get(i).setReceived_time(TextUtil.formatTime(conversations.get(j).getReceivedTime()));
                        groups.get(i).setSent_time(TextUtil.formatTime(conversations.get(j).getSentTime()));
                        groups.get(i).setSort_time(conversations.get(j).getSentTime() + "");

                        result.add(groups.get(i));
                        break;
                    }
                }
            }
        }

        // sort result
        Collections.sort(result, new Comparator() {
            // Sorts descending by comparing the sort_time strings, so for equal-length values
            // "1500" comes before "1200".
            public int compare(Object o1, Object o2) {
                Group p1 = (Group) o1;
                Group p2 = (Group) o2;
                return p2.getSort_time().compareTo(p1.getSort_time());
            }
        });

        return result;
    }

    private void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.title_content);
        conversationListTitle = (TextView) rootView.findViewById(R.id.conversation_list_title);
        messageTimeView = (TextView) rootView.findViewById(R.id.message_time);
        lastMessageView = (TextView) rootView.findViewById(R.id.last_message);
        unreadCountView = (TextView) rootView.findViewById(R.id.rc_unread_message);
        assistantNameView = (TextView) rootView.findViewById(R.id.assistant_name);
        titleLeftLayout = (LinearLayout) rootView.findViewById(R.id.title_left_lout);
        customerServiceLayout = (LinearLayout) rootView.findViewById(R.id.customer_service_lout);
        listView = (ListView) rootView.findViewById(R.id.conversation_list);
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.rl_scrollview_refresh);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.error_lout);
        unreadIcon = (ImageView) rootView.findViewById(R.id.rc_unread_message_icon);
        unreadBackground = (ImageView) rootView.findViewById(R.id.rc_unread_message_background);
        assistantIcon = (ImageView) rootView.findViewById(R.id.assistant_icon);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);

        // The adapter is created once per inflated view and is only attached to the list when the
        // first page arrives.
        adapter = new ConversationListAdapter(BaseActivity.currentContext);
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(App.getInstance(), true));
        refreshLayout.setDelegate(this);

        // Each incoming message triggers a reload through ReceiveMessageListener; onDestroy clears
        // this listener again.
        RongIM.getInstance().setOnReceiveMessageListener(new ReceiveMessageListener());
        errorLayout.setOnClickListener(this);
        customerServiceLayout.setOnClickListener(this);

        titleView.setText(R.string.message_title);
        titleLeftLayout.setVisibility(View.GONE);

        // The first page is requested as soon as the views exist, so the list starts loading
        // without a pull gesture.
        page = 1;
        loadGroups(page);

        try {
            // A RongException here is only printed and does not stop the fragment.
            RongPushClient.checkManifest(BaseActivity.currentContext);
        } catch (RongException e) {
            e.printStackTrace();
        }
    }

    private void loadGroups(int page) {
        // Clears the shared refresh flag so that onResume does not issue another reload until
        // other code sets it again.
        Commbean.is_Refresh = false;
        String token = AppUtils.getToken(BaseActivity.currentContext);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        // Paging travels in request headers, 50 groups per page; the groups.size() < 50 check in
        // onConversationsLoaded depends on this size.
        headers.put("page", String.valueOf(page));
        headers.put("per_page", "50");

        HttpHelper.getInstance(BaseActivity.currentContext).get("https://api.clinic-app.example/api/v4/" +
                "im_groups?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // Network failures are passed to the shared error handler as code 500 with an
                // empty body.
                finishLoading();
                loadingBar.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String responseBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<Group>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // Only 200 and 201 count as success; the parsed page overwrites groups before
                    // loadConversations merges it.
                    groups = gson.fromJson(responseBody, listType);
                    loadConversations();
                } else {
                    finishLoading();
                    loadingBar.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, responseBody);
                }
            }
        }, ConversationListFragment.this);

        // get customer_service assistant
        Map<String, String> headers2 = new HashMap<>();
        headers2.put("Authorization", token);
        HttpHelper.getInstance(BaseActivity.currentContext).get("https://api.clinic-app.example/api/v4/" +
                "service_chats?", headers2, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                customerServiceLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String responseBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    serviceChats = gson.fromJson(responseBody, ServiceChats.class);

                    assistantNameView.setText(serviceChats.getName());

                    // The avatar is fetched with NO_CACHE and NO_STORE, so Picasso neither reads
                    // from nor writes to its disk cache; the bundled assistant image covers both
                    // loading and failure.
                    Picasso.with(BaseActivity.currentContext)
                            .load(serviceChats.getAvatar())
                            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                            .placeholder(R.mipmap.customer_service_assistant)
                            .error(R.mipmap.customer_service_assistant)
                            .into(assistantIcon);

                    // The groups may have been merged before the assistant was known.
                    RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            updateServiceChat((List<Conversation>) o);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                        }
                    });

                    customerServiceLayout.setVisibility(View.VISIBLE);
                } else {
                    customerServiceLayout.setVisibility(View.GONE);
                }
            }
        }, ConversationListFragment.this);
    }

    private void showLastMessage(MessageContent lastContent, long sentTime) {
        // Writes the time, then a preview chosen by message type: text shows its content, image
        // and voice show fixed bracketed labels, and rich content leaves the previous preview in
        // place.
        String messageTime = TextUtil.formatTime(sentTime);
        messageTimeView.setText(messageTime);
        if (lastContent instanceof TextMessage) {
            TextMessage text = (TextMessage) lastContent;
            lastMessageView.setText(text.getContent());
        } else if (lastContent instanceof ImageMessage) {
            ImageMessage text = (ImageMessage) lastContent;
            lastMessageView.setText("[图片]");
        } else if (lastContent instanceof VoiceMessage) {
            VoiceMessage text = (VoiceMessage) lastContent;
            lastMessageView.setText("[语音]");
        } else if (lastContent instanceof RichContentMessage) {
            RichContentMessage text = (RichContentMessage) lastContent;
        }
    }

    private void clearUnread(String groupId) {
        // Clears the unread status of a GROUP conversation; the Boolean result and any error are
        // ignored.
        RongIMClient.getInstance()
                .clearMessagesUnreadStatus(Conversation.ConversationType.GROUP,
                        groupId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                Boolean result = (Boolean) o;
            }
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    private class ReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {
        @Override
        public boolean onReceived(final Message message, int i) {
            RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    List<Conversation> list = (List<Conversation>) o;
                    if (list != null && list.size() != 0) {
                        page = 1;
                        loadGroups(page);
                        updateServiceChat(list);
                    }
                }
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });
            return false;
        }
    }

    private void onConversationsLoaded(List<Conversation> conversations) {
        // A first page (refresh or initial load) replaces the shown list; a null or empty
        // conversation list keeps the previous merged list but still re-attaches the adapter and
        // ends the refresh.
        if (page == 1) {
            if (conversations != null && conversations.size() != 0) {
                this.conversations = mergeGroupsWithConversations(groups, conversations);
                // Clears unread counts for conversations whose target is not among the groups,
                // only when this first page holds all of them.
                if (groups.size() < 50) {
                    clearUnreadForUnknownGroups(groups, conversations);
                }
                adapter.setGroups(this.conversations);
            }

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The section title is visible only while at least one merged conversation exists.
            if (this.conversations.size() > 0) {
                conversationListTitle.setVisibility(View.VISIBLE);
            } else {
                conversationListTitle.setVisibility(View.GONE);
            }

            refreshLayout.endRefreshing();
        } else {
            // Appending happens only when a first page already produced items. The new page is
            // merged and appended, then the whole list is merged again against the conversations,
            // which refreshes counts and re-sorts across pages.
            if (this.conversations.size() > 0) {
                if (conversations != null && conversations.size() != 0) {
                    this.conversations.addAll(mergeGroupsWithConversations(groups, conversations));
                    this.conversations = mergeGroupsWithConversations(this.conversations, conversations);
                    adapter.setGroups(this.conversations);
                }
                adapter.notifyDataSetChanged();
            }
            refreshLayout.endLoadingMore();
        }

        // Any completed load, including a null conversation list from loadConversations' error
        // path, hides the error view and the spinner and shows the list.
        errorLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    private void finishLoading() {
        // Ends whichever animation is running; on a failed load-more it steps page back, so the
        // next pull asks for the same page again.
        if (page == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            page--;
        }
        // error page
        if (listView.getChildCount() == 0) {
            errorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update last chat message for assistant
     * @param conversations Conversations
     */
    private void updateServiceChat(List<Conversation> conversations) {
        // Scans every conversation for the assistant's id and fills the row's preview and badge.
        // Example: 3 unread messages sets the badge text to "3" and shows the badge background,
        // while 0 blanks the icon and hides the background.
        if (serviceChats != null && conversations != null) {
            for (int i = 0; i < conversations.size(); i++) {
                if (conversations.get(i).getTargetId().equals(serviceChats.getId())) {
                    showLastMessage(conversations.get(i).getLatestMessage(),
                            conversations.get(i).getSentTime());

                    if (conversations.get(i).getUnreadMessageCount()> 0) {
                        unreadCountView.setText(conversations.get(i).getUnreadMessageCount() + "");
                        unreadIcon.setBackgroundResource(R.drawable.point_unread_message);
                        unreadBackground.setBackgroundResource(R.drawable.point_enable);
                        unreadBackground.setVisibility(View.VISIBLE);
                    } else {
                        unreadIcon.setBackgroundColor(ContextCompat.getColor(
                                BaseActivity.currentContext, R.color.nullColor));
                        unreadBackground.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void clearUnreadForUnknownGroups(List<Group> groups, List<Conversation> conversations) {
        boolean existing;

        // For each conversation whose target id matches no group id and that has unread messages,
        // clears that unread status, so chats with groups outside the list do not keep unread
        // counts.
        for (int i = 0; i < conversations.size(); i++) {
            existing = false;

            for (int k = 0; k < groups.size(); k++) {
                if (groups.get(k).getId().equals(conversations.get(i).getTargetId())) {
                    existing = true;
                    break;
                }
            }

            if (!existing && conversations.get(i).getUnreadMessageCount() > 0) {
                clearUnread(conversations.get(i).getTargetId());
            }
        }
    }

    private void loadConversations() {
        // Both outcomes reach onConversationsLoaded so the refresh animation and spinner always
        // finish; only success also updates the assistant row.
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                List<Conversation> list = (List<Conversation>) o;
                onConversationsLoaded(list);
                updateServiceChat(list);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                onConversationsLoaded(null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the error view retries from page 1 and shows the spinner meanwhile.
            case R.id.error_lout:
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);

                page = 1;
                loadGroups(page);
                break;
            case R.id.customer_service_lout:
                // The chat opens only after the assistant request has succeeded, since
                // serviceChats is null until then.
                if (RongIM.getInstance() != null && serviceChats != null) {
                    // The assistant id and avatar are stored in shared Commbean fields before the
                    // private chat opens.
                    Commbean.Service_ID = serviceChats.getId();
                    Commbean.Service_Avatar = serviceChats.getAvatar();
                    RongIM.getInstance().startPrivateChat(BaseActivity.currentContext,
                            serviceChats.getId(), serviceChats.getName());
                }
                break;
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // The counter advances before the request and is rolled back if the request fails.
        page++;
        loadGroups(page);
        // Returns true, letting the layout show its load-more state until onConversationsLoaded or
        // finishLoading ends it.
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        page = 1;
        loadGroups(page);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume, with the class name as the page name.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onDestroy() {
        // Removes the message listener set in initViews so that later messages do not call into
        // this destroyed fragment.
        RongIM.getInstance().setOnReceiveMessageListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads from page 1 only when other code has set the shared refresh flag.
        if (Commbean.is_Refresh) {
            page = 1;
            loadGroups(page);
        }

        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                List<Conversation> list = (List<Conversation>) o;

                if (list != null) {
                    updateServiceChat(list);
                }
                // Groups have loaded but no conversation has been merged yet: the list is shown
                // without its title.
                if (conversations.size() == 0 && groups != null) {
                    // no conversations yet
                    refreshLayout.setVisibility(View.VISIBLE);
                    conversationListTitle.setVisibility(View.GONE);
                } else if (list != null && list.size() != 0 && conversations.size() != 0) {
                    // re-merge the shown groups with the latest conversations
                    refreshLayout.setVisibility(View.VISIBLE);
                    conversationListTitle.setVisibility(View.VISIBLE);
                    // Re-merging the shown list drops any group whose conversation no longer
                    // appears and re-sorts by the latest sent time.
                    conversations = mergeGroupsWithConversations(conversations, list);
                    adapter.setGroups(conversations);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });

        MobclickAgent.onPageStart(this.getClass().getName());
    }
}
