/*
 * Drives the chat screen reached from Home's messages tab, using the ChatListTest helpers to sign
 * in, deliver group messages and open the tab. Each test taps an entry, checks that the intent it
 * fires resolves to ConversationActivity, and opens the chat with that intent. It then sends text
 * or taps the case header and the title bar. Home is paused before a chat opens and resumed after
 * the chat finishes, so the list and the assistant entry are read as they stand on return.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.fragment.ChatListTest.deliver;
import static com.weltabex.doctorapp.fragment.ChatListTest.messagesTab;
import static com.weltabex.doctorapp.fragment.ChatListTest.signIn;
import static com.weltabex.doctorapp.fragment.ChatListTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Consultant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

/** ConversationActivity, opened from the 消息 tab: a case group's chat or the assistant's. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

  /**
   * Logging out after each test keeps one test's IM session out of the next, because
   * RongIM.getInstance() hands back the same shared client every time.
   */
  @After
  public void logout() {
    RongIM.getInstance().logout();
  }

  /** Taps the row; the app opens the chat through its rong:// address, which the manifest resolves. */
  private static ConversationActivity openChat(View row) {
    row.performClick();
    // The intent names no component, so the check asks the package manager which activity would
    // handle it. A null resolution here fails with a NullPointerException on activityInfo, not
    // with an assertion message.
    Intent intent = AppRun.nextIntent();
    assertEquals(ConversationActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    // The chat is started with the captured intent rather than a new one, so it receives the
    // target and title that the tapped entry put into it.
    return AppRun.open(ConversationActivity.class, intent);
  }

  /** Sends a text from the chat's input and waits until it is the conversation's last line. */
  private static void send(ConversationActivity chat, String text) {
    // Each AppRun.find below searches only inside rong_content, so the input, send button and list
    // are taken from the chat area and not from the rest of the window.
    View content = chat.findViewById(R.id.rong_content);
    AppRun.find(content, EditText.class).setText(text);
    AppRun.find(content, Button.class).performClick();
    ListView messages = AppRun.find(content, ListView.class);
    // The count check keeps getCount() - 1 from being -1 on an empty list. The last row, bound
    // with a null convertView, must be a TextView ending in ": " plus the text: for 请看片子, a row
    // "X: 请看片子" passes whatever X is.
    AppRun.waitUntil("the message shown", () -> messages.getAdapter().getCount() > 0
        && ((TextView) messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages))
        .getText().toString().endsWith(": " + text));
  }

  @Test
  public void aTextSentInACaseGroupShowsThereAndPutsTheGroupFirst() {
    HomeActivity home = signIn();
    // Group 304 is delivered before 301, and messagesTab is then called with 2, matching the two
    // conversations delivered.
    deliver(Conversation.ConversationType.GROUP, "304", "3", "片子已看", 30);
    deliver(Conversation.ConversationType.GROUP, "301", "2", "请会诊", 5);
    ListView list = messagesTab(home, 2);
    // Pausing Home here lets the resume below act as the return from the chat, which is when the
    // list is checked for its new order.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

    // Row 1 is the group whose patient is 何勇. Sending in it is expected to move it to row 0, and
    // its title shows the other doctor, 陈静.
    ConversationActivity chat = openChat(list.getChildAt(1));
    assertEquals("陈静", text(chat.getWindow().getDecorView(), R.id.title_content));
    // The case header becomes visible only once its data has arrived, so the patient fields are
    // read after this wait.
    AppRun.waitUntil("the case header", () -> chat.findViewById(R.id.view_case_lout).getVisibility() == View.VISIBLE);
    assertEquals("何勇", text(chat.getWindow().getDecorView(), R.id.patient_name));
    // patient_info puts three spaces between sex and age: 男 and 55 give "男   55岁".
    assertEquals("男   55岁", text(chat.getWindow().getDecorView(), R.id.patient_info));
    assertEquals("诊断：肺结节", text(chat.getWindow().getDecorView(), R.id.primary_diagnosis));
    send(chat, "请看片子");
    chat.finish();

    InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    AppRun.settle(100);
    assertEquals("何勇", text(list.getChildAt(0), R.id.patient_name));
    // An empty unread badge on the moved row shows that the user's own sent text is not counted as
    // unread.
    assertEquals("", text(list.getChildAt(0), R.id.rc_unread_message));
  }

  @Test
  public void theAssistantChatHasNoCaseAndItsLatestTextShowsInTheList() {
    HomeActivity home = signIn();
    // Index 0 is passed because nothing has been delivered in this test.
    messagesTab(home, 0);
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

    // The assistant chat is opened from the fixed customer_service_lout entry, not from a list
    // row.
    ConversationActivity chat = openChat(home.findViewById(R.id.customer_service_lout));
    assertEquals("医联助手", text(chat.getWindow().getDecorView(), R.id.title_content));
    send(chat, "怎么提现");
    // The header is checked only after a send has shown up. A GONE here is therefore the assistant
    // chat's settled state, not just the header's state before loading.
    assertEquals(View.GONE, chat.findViewById(R.id.view_case_lout).getVisibility());
    chat.finish();

    InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    AppRun.settle(100);
    // The assistant entry's last_message must show the text just sent, 怎么提现, after Home is
    // resumed.
    assertEquals("怎么提现", text(home.getWindow().getDecorView(), R.id.last_message));
  }

  @Test
  public void theCaseOpensByMyRoleInTheGroupAndTheOtherDoctorsProfileOnceLoaded() {
    HomeActivity home = signIn();
    deliver(Conversation.ConversationType.GROUP, "304", "3", "片子已看", 30);
    deliver(Conversation.ConversationType.GROUP, "303", "2", "请会诊", 5);
    ListView list = messagesTab(home, 2);

    // 303: I am its consultant, and the consultation has ended.
    ConversationActivity ended = openChat(list.getChildAt(0));
    // complete_conversation_lout appears for this ended consultation. Group 304 below checks that
    // it stays GONE there.
    AppRun.waitUntil("the case header", () -> ended.findViewById(R.id.view_case_lout).getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, ended.findViewById(R.id.complete_conversation_lout).getVisibility());
    // As consultant, a tap on the header opens CaseDetailActivity with case id 103, which is not
    // the group id 303.
    AppRun.click(ended, R.id.view_case_lout);
    Intent caseDetail = AppRun.nextIntent();
    assertEquals(CaseDetailActivity.class.getName(), caseDetail.getComponent().getClassName());
    assertEquals("103", caseDetail.getStringExtra("id"));

    // 304: I applied.
    ConversationActivity chat = openChat(list.getChildAt(1));
    AppRun.waitUntil("the case header", () -> chat.findViewById(R.id.view_case_lout).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, chat.findViewById(R.id.complete_conversation_lout).getVisibility());
    // As applicant, the same header opens ConsultationDetailActivity instead, with id 204 for
    // group 304.
    AppRun.click(chat, R.id.view_case_lout);
    Intent consultation = AppRun.nextIntent();
    assertEquals(ConsultationDetailActivity.class.getName(), consultation.getComponent().getClassName());
    assertEquals("204", consultation.getStringExtra("id"));
    // A one-slot array lets the lambda pass the started intent out, since a lambda may only
    // capture effectively final locals.
    Intent[] intro = new Intent[1];
    // Until the other doctor's profile has loaded, a tap only says to try again later.
    AppRun.waitUntil("the doctor's introduction", () -> {
      // Every pass of the wait taps again. While nextStarted returns null the condition is false,
      // so the wait keeps going until a tap does start the introduction.
      chat.findViewById(R.id.title_right_lout).performClick();
      return (intro[0] = AppRun.nextStarted()) != null;
    });
    assertEquals(DoctorIntroductionActivity.class.getName(), intro[0].getComponent().getClassName());
    // The consultant extra is read back as a Serializable Consultant, and its name must match the
    // chat title, 陈静.
    assertEquals("陈静", ((Consultant) intro[0].getSerializableExtra("consultant")).getName());
  }

  @Test
  public void theAssistantChatOpensOnATurkishDevice() {
    HomeActivity home = signIn();
    messagesTab(home, 0);
    Locale before = Locale.getDefault();
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      ConversationActivity chat = openChat(home.findViewById(R.id.customer_service_lout));
      assertEquals("医联助手", text(chat.getWindow().getDecorView(), R.id.title_content));
    } finally {
      Locale.setDefault(before);
    }
  }
}
