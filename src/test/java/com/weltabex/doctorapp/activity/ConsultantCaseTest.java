/*
 * Walks a consultant through a case screen and the screen for refusing or reporting a case, opened
 * with ConsultantRun.openCase from a mobile, a flag and a patient name. Each UI action is checked
 * against the stub server through ConsultantRun.get and remoteCase, reading the stored status,
 * is_accept and service log. The refusal tests show the order the screen needs: pick a reason,
 * optionally type, send, and confirm a send-back. After confirming, both screens close. The
 * missing-documents path for an accepted case is the exception: it keeps the case assigned and
 * closes only the reason screen.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.ConsultantRun.confirm;
import static com.weltabex.doctorapp.ConsultantRun.shown;
import static com.weltabex.doctorapp.ConsultantRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ConsultantRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AppServer;

/** A case as its consultant sees it: the patient, the documents, the chat; accept, refuse or send it back. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantCaseTest {

  @Test
  public void theCaseShowsThePatientThePurposeTheDocumentsAndOpensTheGroupChat() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "王建国");
    // patient_info pads its fields with spaces: 王建国, five spaces, 男, four spaces, 58岁.
    assertEquals("王建国     男    58岁", text(detail, R.id.patient_info));
    assertEquals("101", text(detail, R.id.origin_no));
    assertEquals("协助诊断、协助治疗", text(detail, R.id.consultation_gist));
    // None of these seven document kinds is shown for case 101; each one is checked hidden.
    for (int id : new int[] {R.id.applicant_form, R.id.temperature_chart, R.id.lab_test, R.id.examination,
        R.id.medical_advice, R.id.case_history, R.id.physical_exam}) {
      assertFalse(shown(detail, id));
    }
    // Before accepting, the main button reads 接受会诊. Accepting changes it to 填写会诊意见 and the refuse
    // button to 无法处理.
    assertEquals("接受会诊", text(detail, R.id.receive_consultation_btn));

    AppRun.click(detail, R.id.title_right_btn);
    // The chat is addressed by URI: path /conversation/group, targetId the group 301, title the
    // other doctor 李华.
    Intent chat = AppRun.nextIntent();
    assertEquals("/conversation/group", chat.getData().getPath());
    assertEquals("301", chat.getData().getQueryParameter("targetId"));
    assertEquals("李华", chat.getData().getQueryParameter("title"));
  }

  @Test
  public void aDocumentKindWithNothingShowsItsHintAndDoesNotOpen() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "赵敏");
    // The server's temperature_chart total for case 102 is checked to be 0 first, so the row
    // tapped below really has nothing behind it.
    JsonObject totals = ConsultantRun.get("remote_cases/102/documents_total").getAsJsonObject();
    assertEquals(0, totals.get("temperature_chart").getAsInt());
    // The empty temperature_chart row is still shown while lab_test is not, and tapping the empty
    // row must start no activity.
    assertTrue(shown(detail, R.id.temperature_chart));
    assertFalse(shown(detail, R.id.lab_test));
    AppRun.click(detail, R.id.temperature_chart_lout);
    // Robolectric's queue of started activities is read directly; null means the tap launched
    // nothing.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void acceptingOpensTheOpinionEditorAndIsStored() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "王建国");
    AppRun.click(detail, R.id.receive_consultation_btn);
    AppRun.follow(InputConsultationOpinionsActivity.class);
    // The server record of case 101 must now have is_accept true, and the case screen's two
    // buttons change their labels.
    assertTrue(ConsultantRun.remoteCase("101").get("is_accept").getAsBoolean());
    assertEquals("填写会诊意见", text(detail, R.id.receive_consultation_btn));
    assertEquals("无法处理", text(detail, R.id.refuse_btn));
  }

  @Test
  public void refusingWithAReasonSendsTheCaseBackAndReturnsToTheList() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "王建国");
    AppRun.click(detail, R.id.refuse_btn);
    CannotDoActivity refuse = AppRun.follow(CannotDoActivity.class);
    // Sending before any reason is picked only raises the 请选择拒绝的原因 toast.
    AppRun.click(refuse, R.id.title_right_btn);
    assertEquals("请选择拒绝的原因", AppRun.toast());

    // Choosing the profession reason reveals its input. The typed text is appended to the fixed
    // reason, so 非本专业 yields the log line 会诊专家退回了会诊申请：专业不对口，非本专业.
    AppRun.click(refuse, R.id.profession_click_lout);
    assertTrue(shown(refuse, R.id.profession_lout));
    AppRun.type(refuse, R.id.input_profession_reason, "非本专业");
    AppRun.click(refuse, R.id.title_right_btn);
    assertEquals("确定退回此次会诊申请吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    confirm();
    // Confirming closes both the reason screen and the case screen, and the case returns to
    // pending.
    AppRun.waitUntil("the screens to close", () -> refuse.isFinishing() && detail.isFinishing());
    assertEquals("pending", ConsultantRun.remoteCase("101").get("status").getAsString());
    assertEquals("会诊专家退回了会诊申请：专业不对口，非本专业",
        ConsultantRun.get("remote_cases/101/service_logs").getAsJsonArray().get(0).getAsJsonObject()
            .get("content").getAsString());
  }

  @Test
  public void missingDocumentsAfterAcceptingKeepTheCaseButAnyOtherReasonSendsItBack() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "赵敏");
    AppRun.click(detail, R.id.refuse_btn);
    CannotDoActivity cannotDo = AppRun.follow(CannotDoActivity.class);
    AppRun.click(cannotDo, R.id.means_click_lout);
    // A first try that the server refuses (the session has run out), then a switch to another reason.
    String token = com.weltabex.doctorapp.util.AppUtils.getToken(detail);
    // Writing "expired" into the user preferences makes the next request carry a token that the
    // stub server turns down.
    RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("token", "expired").commit();
    AppRun.click(cannotDo, R.id.title_right_btn);
    // Any toast counts as the failure here; its text is not checked.
    AppRun.waitUntil("the refusal", () -> AppRun.toast() != null);
    // The token is restored at once. The case still being assigned shows that the failed send
    // changed nothing on the server.
    RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("token", token).commit();
    assertEquals("assigned", ConsultantRun.remoteCase("102").get("status").getAsString());

    // Switching to the other reason without typing is enough: confirming sends case 102 back and
    // its status becomes pending.
    AppRun.click(cannotDo, R.id.other_click_lout);
    AppRun.click(cannotDo, R.id.title_right_btn);
    confirm();
    AppRun.waitUntil("the screens to close", () -> cannotDo.isFinishing() && detail.isFinishing());
    assertEquals("pending", ConsultantRun.remoteCase("102").get("status").getAsString());
  }

  @Test
  public void missingDocumentsAfterAcceptingOnlyTellTheApplicant() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "赵敏");
    AppRun.click(detail, R.id.refuse_btn);
    CannotDoActivity cannotDo = AppRun.follow(CannotDoActivity.class);
    // For case 102 the prompt asks why it cannot be handled, not why it is refused as for 101.
    assertEquals("请选择无法处理的原因", text(cannotDo, R.id.reason_text));
    AppRun.click(cannotDo, R.id.means_click_lout);
    AppRun.type(cannotDo, R.id.input_means, "缺少心电图");
    AppRun.click(cannotDo, R.id.title_right_btn);
    // Only the reason screen closes. The case screen stays, the case stays assigned, and the log
    // records 资料不齐全 followed by the typed note.
    AppRun.waitUntil("the screen to close", cannotDo::isFinishing);
    assertFalse(detail.isFinishing());
    assertEquals("assigned", ConsultantRun.remoteCase("102").get("status").getAsString());
    assertEquals("会诊专家反馈：资料不齐全，缺少心电图",
        ConsultantRun.get("remote_cases/102/service_logs").getAsJsonArray().get(0).getAsJsonObject()
            .get("content").getAsString());
  }

  @Test
  public void contactingTheDoctorOfACaseThatDidNotLoadDoesNothing() {
    HomeActivity home = AppRun.signIn(HomeActivity.class);
    // The row is found while the server still answers. Stopping the server before the tap makes
    // the case load fail, so contacting the doctor must start nothing.
    View row = ConsultantRun.row(home, "王建国");
    AppServer.stop();
    row.performClick();
    CaseDetailActivity detail = AppRun.follow(CaseDetailActivity.class);
    AppRun.waitUntil("the failure", () -> shown(detail, R.id.error_lout));
    AppRun.click(detail, R.id.title_right_btn);
    assertNull(AppRun.nextStarted());
  }
}
