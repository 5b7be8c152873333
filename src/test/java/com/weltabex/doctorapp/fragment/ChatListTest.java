/*
 * Robolectric tests for Home's 消息 tab. Each test signs in, waits for the chat client to connect,
 * and feeds messages straight into it with deliver. It then opens the tab with messagesTab and
 * reads the group rows, the assistant header and the tab badge. The server's group list decides
 * which group chats get a row, and the unread counts of the assistant and the listed groups add up
 * in the badge. signIn, deliver, messagesTab and text are public static so other tests, such as
 * the push tests, reuse the same steps.
 */
package com.weltabex.doctorapp.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import stubs.server.AppServer;

/** Home's 消息 tab: the server's case groups that have a chat, newest first, and the assistant. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

  @After
  public void logout() {
    // RongIM is reached through a shared instance, so without this the next test's signIn could
    // find the previous user still connected.
    RongIM.getInstance().logout();
  }

  /** Signs the seeded doctor in and waits until the chat service has connected them. */
  public static HomeActivity signIn() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    // Sign-in can return before the chat client connects, and a non-null current user id is taken
    // as connected. Tests deliver messages right after this, so the wait has to come first.
    AppRun.waitUntil("the chat service to connect", () -> RongIMClient.getInstance().getCurrentUserId() != null);
    return home;
  }

  /** The chat service hands over a text that user "from" sent minutesAgo minutes ago. */
  public static void deliver(Conversation.ConversationType type, String target, String from, String text, int minutesAgo) {
    Message message = Message.obtain(target, type, TextMessage.obtain(text));
    message.setSenderUserId(from);
    // The sent time is set back in time: minutesAgo 5 gives now minus 300000 ms. These times are
    // what order the rows newest first.
    message.setSentTime(System.currentTimeMillis() - minutesAgo * 60000L);
    // Hands the message to the client as an incoming one, so the app sees it as if the service had
    // sent it.
    RongIMClient.getInstance().deliver(message);
  }

  /** Opens the 消息 tab and waits for the given number of group rows. */
  public static ListView messagesTab(HomeActivity home, int rows) {
    ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
    // The view is looked up twice because it may not exist until the tab's content is inflated.
    AppRun.waitUntil("the assistant", () -> home.findViewById(R.id.customer_service_lout) != null
        && home.findViewById(R.id.customer_service_lout).getVisibility() == View.VISIBLE);
    ListView list = home.findViewById(R.id.conversation_list);
    // Both the adapter count and the laid-out child count must match, so callers can read every
    // row with getChildAt.
    AppRun.waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
        && list.getChildCount() == rows);
    return list;
  }

  public static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static String tabBadge(HomeActivity home) {
    // The badge is the unread view inside the second tab indicator, index 1, which is the 消息 tab.
    return text(((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1), R.id.rc_unread_message);
  }

  @Test
  public void listsTheCaseGroupsWithChatsNewestFirstAndTheAssistant() {
    HomeActivity home = signIn();
    // Three messages arrive: two in case groups 304 and 301, sent 30 and 5 minutes ago, and one
    // private message from 900, the assistant. Only two group rows are expected, with 301 first
    // because its message is newer.
    deliver(Conversation.ConversationType.GROUP, "304", "3", "片子已看", 30);
    deliver(Conversation.ConversationType.GROUP, "301", "2", "请会诊", 5);
    deliver(Conversation.ConversationType.PRIVATE, "900", "900", "欢迎使用", 1);
    ListView list = messagesTab(home, 2);

    View first = list.getChildAt(0);
    assertEquals("王建国", text(first, R.id.patient_name));
    assertEquals("建国", text(first, R.id.patient_end_name));
    assertEquals(" 丨 申请医生 李华", text(first, R.id.doctor_name));
    assertEquals("诊断：不稳定型心绞痛", text(first, R.id.primary_diagnosis));
    assertEquals("1", text(first, R.id.rc_unread_message));
    // The second row is the older chat, and its doctor line names the other role.
    assertEquals(" 丨 会诊专家 陈静", text(list.getChildAt(1), R.id.doctor_name));
    assertEquals(View.VISIBLE, home.findViewById(R.id.conversation_list_title).getVisibility());
    View root = home.getWindow().getDecorView();
    assertEquals("医联助手", text(root, R.id.assistant_name));
    assertEquals("欢迎使用", text(root, R.id.last_message));
    assertEquals("1", text(root, R.id.rc_unread_message));
    // The badge of 3 is a sum: 1 from each of the two group rows plus 1 from the assistant.
    assertEquals("3", tabBadge(home));

    // A message that comes while the list shows.
    deliver(Conversation.ConversationType.PRIVATE, "900", "900", "有什么可以帮您", 0);
    AppRun.waitUntil("the assistant's new message", () -> text(root, R.id.last_message).equals("有什么可以帮您"));
    assertEquals("2", text(root, R.id.rc_unread_message));
    // A new assistant message raises its count to 2 and the badge to 4 while the list is on
    // screen, so the tab follows live messages, not only its first load.
    assertEquals("4", tabBadge(home));
  }

  @Test
  public void chatsOfGroupsTheServerDoesNotListAreHiddenAndMarkedRead() {
    HomeActivity home = signIn();
    // Group 999 is not among the server's groups, so its message must neither get a row nor count.
    // The badge then holds only the 1 from group 305.
    deliver(Conversation.ConversationType.GROUP, "999", "2", "旧群消息", 10);
    deliver(Conversation.ConversationType.GROUP, "305", "3", "收到", 1);
    messagesTab(home, 1);
    assertEquals("1", tabBadge(home));
  }

  @Test
  public void anExpiredSessionShowsTheErrorPage() {
    HomeActivity home = signIn();
    // After the reset the server no longer knows the signed-in session, so the tab's load ends in
    // the expired-login toast and the error page.
    stubs.server.AppServer.reset();
    ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
    AppRun.waitUntil("the error page", () -> home.findViewById(R.id.error_lout) != null
        && home.findViewById(R.id.error_lout).getVisibility() == View.VISIBLE);
    assertEquals("登录已失效，请重新登录", AppRun.toast());
  }

  @Test
  public void unreadChatsOfGroupsPastTheFirstPageStayUnread() {
    HomeActivity home = signIn();
    StringBuilder groups = new StringBuilder("[");
    // Builds 51 groups, ids 401 to 451, all on case 204, with a comma before every entry but the
    // first so the array is valid JSON.
    for (int id = 401; id <= 451; id++) {
      groups.append(id > 401 ? "," : "").append("{\"id\":\"").append(id)
          .append("\",\"case\":\"204\",\"members\":[[\"1\",\"applicant\"],[\"3\",\"consultant\"]]}");
    }
    // Replaces the server's im_groups with these 51, more than one page, so group 451 falls past
    // the first page the tab loads.
    AppServer.put("im_groups", groups.append("]").toString());
    deliver(Conversation.ConversationType.GROUP, "401", "3", "收到", 5);
    deliver(Conversation.ConversationType.GROUP, "451", "3", "请回复", 1);
    messagesTab(home, 1);
    // Only group 401 gets a row. Group 451 is not shown, but its unread message stays unread, so
    // the badge is 1 + 1 = 2.
    assertEquals("2", tabBadge(home));
  }
}
