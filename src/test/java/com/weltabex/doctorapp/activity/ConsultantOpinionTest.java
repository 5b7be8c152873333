/*
 * Covers the consultant's opinion from the editor onward. An empty opinion is rejected, and saving
 * a draft fills the server's draft fields. Publishing with a signature requires an SMS code, where
 * a wrong code is refused and the right one moves the case to sent. Publishing without one goes
 * through a confirm dialog. It also checks reading the current and earlier opinions and the
 * applicant's feedback, with server records read through ConsultantRun to check each step.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.ConsultantRun.confirm;
import static com.weltabex.doctorapp.ConsultantRun.shown;
import static com.weltabex.doctorapp.ConsultantRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;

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

/** The consultant's opinion: a draft, published with the signature and an SMS code or after a confirm; reading it and the feedback. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantOpinionTest {

  /** The opinion editor of an accepted case, once it has loaded. */
  private static InputConsultationOpinionsActivity editor(CaseDetailActivity detail) {
    // all_lout showing marks the editor as loaded; when the load fails it stays hidden and
    // error_lout shows instead.
    AppRun.click(detail, R.id.receive_consultation_btn);
    InputConsultationOpinionsActivity editor = AppRun.follow(InputConsultationOpinionsActivity.class);
    AppRun.waitUntil("the editor", () -> shown(editor, R.id.all_lout));
    return editor;
  }

  @Test
  public void theOpinionIsSavedAsADraftThenPublishedWithTheSignatureAndAnSmsCode() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "赵敏");
    InputConsultationOpinionsActivity editor = editor(detail);
    // The editor opens with the saved draft text, 建议动态心电图检查.
    assertEquals("建议动态心电图检查", text(editor, R.id.input_consultation_opinions));
    // Clearing the opinion and publishing raises only the 请输入会诊意见 toast.
    AppRun.type(editor, R.id.input_consultation_opinions, "");
    AppRun.click(editor, R.id.title_right_btn);
    assertEquals("请输入会诊意见", AppRun.toast());

    AppRun.type(editor, R.id.input_consultation_opinions, "建议24小时动态心电图");
    AppRun.type(editor, R.id.input_impression_diagnosis, "阵发性室上速");
    AppRun.click(editor, R.id.save_button);
    // Saving writes only the draft fields, diagnosis_draft and impression_diagnosis_draft.
    AppRun.waitUntil("the draft", () -> "保存成功".equals(AppRun.toast()));
    JsonObject draft = ConsultantRun.diagnosis("102");
    assertEquals("建议24小时动态心电图", draft.get("diagnosis_draft").getAsString());
    assertEquals("阵发性室上速", draft.get("impression_diagnosis_draft").getAsString());

    AppRun.click(editor, R.id.title_right_btn);
    PublishByCodeActivity publish = AppRun.follow(PublishByCodeActivity.class);
    // Publishing with no code typed raises 请输入验证码.
    AppRun.click(publish, R.id.publish_btn);
    assertEquals("请输入验证码", AppRun.toast());
    AppRun.click(publish, R.id.forget_get_code_btn);
    AppRun.waitUntil("the code", () -> AppServer.lastCode(AppRun.MOBILE) != null);
    // The get-code button is disabled once a code has been sent.
    assertFalse(((Button) publish.findViewById(R.id.forget_get_code_btn)).isEnabled());
    String code = AppServer.lastCode(AppRun.MOBILE);
    // A code certain to differ from the real one: 000000, unless that is the real code, in which
    // case 111111.
    AppRun.type(publish, R.id.code_text, "000000".equals(code) ? "111111" : "000000");
    AppRun.click(publish, R.id.publish_btn);
    AppRun.waitUntil("the refusal", () -> "验证码错误或已过期".equals(AppRun.toast()));
    // A wrong code leaves the case assigned.
    assertEquals("assigned", ConsultantRun.remoteCase("102").get("status").getAsString());
    AppRun.type(publish, R.id.code_text, code);
    AppRun.click(publish, R.id.publish_btn);
    SubmitSuccessActivity success = AppRun.follow(SubmitSuccessActivity.class);
    // The right code closes both the code screen and the editor, copies the opinion into diagnosis
    // and moves the case to sent.
    assertTrue(publish.isFinishing() && editor.isFinishing());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.success_hint_one),
        text(success, R.id.success_hint_one));
    JsonObject formal = ConsultantRun.diagnosis("102");
    assertEquals("建议24小时动态心电图", formal.get("diagnosis").getAsString());
    assertEquals("sent", ConsultantRun.remoteCase("102").get("status").getAsString());

    AppRun.click(success, R.id.view_opinions_btn);
    ConsultationOpinionsActivity opinions = AppRun.follow(ConsultationOpinionsActivity.class);
    AppRun.waitUntil("the opinion", () -> shown(opinions, R.id.all_lout));
    assertEquals("建议24小时动态心电图", text(opinions, R.id.diagnosis));
    assertEquals("阵发性室上速", text(opinions, R.id.impression_diagnosis));
    // The case screen left behind now offers the feedback, of which there is none yet.
    AppRun.click(detail, R.id.consultation_survey_btn);
    // The case screen stays open on this path, which is why it can be tapped here.
    assertEquals("对方医生还未填写反馈", AppRun.toast());
  }

  @Test
  public void withoutASignatureTheOpinionIsPublishedAfterTheConfirmDialog() {
    // This is the account without a signature, whose case 105 is opened for 钱伟.
    CaseDetailActivity detail = ConsultantRun.openCase("13800000006", false, "钱伟");
    InputConsultationOpinionsActivity editor = editor(detail);
    AppRun.type(editor, R.id.input_consultation_opinions, "按期复查心脏超声");
    AppRun.click(editor, R.id.title_right_btn);
    // The confirm question is taken from the string resource and waited for before confirming.
    String question = RuntimeEnvironment.getApplication().getString(R.string.opinions_hint_content);
    AppRun.waitUntil("the confirm dialog",
        () -> question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    confirm();
    AppRun.follow(SubmitSuccessActivity.class);
    // Unlike the code path, the case screen closes too.
    assertTrue(editor.isFinishing() && detail.isFinishing());
    assertEquals("按期复查心脏超声", ConsultantRun.diagnosis("105").get("diagnosis").getAsString());
  }

  @Test
  public void theOpinionsShowTheCurrentRoundAndTheEarlierOnes() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, true, "周强");
    AppRun.click(detail, R.id.look_consultation_opinions_btn);
    ConsultationOpinionsActivity opinions = AppRun.follow(ConsultationOpinionsActivity.class);
    AppRun.waitUntil("the opinions", () -> shown(opinions, R.id.all_lout));
    assertEquals("继续当前方案", text(opinions, R.id.diagnosis));
    assertEquals("心功能II级", text(opinions, R.id.impression_diagnosis));
    // The current round fills diagnosis and impression, informal_diagnosis stays hidden, and one
    // earlier round is listed in diagnosis_lv.
    assertFalse(shown(opinions, R.id.informal_diagnosis));
    assertTrue(shown(opinions, R.id.diagnosis_info_lout));
    assertEquals(1, ((ListView) opinions.findViewById(R.id.diagnosis_lv)).getAdapter().getCount());
  }

  @Test
  public void theCaseFeedbackIsShownAndMarkedRead() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, true, "孙丽");
    // The survey tip starts true and must turn false after the feedback screen opens.
    assertTrue(ConsultantRun.get("tips").getAsJsonObject().get("survey").getAsBoolean());
    AppRun.click(detail, R.id.consultation_survey_btn);
    ShowConsultationSurveyActivity survey = AppRun.follow(ShowConsultationSurveyActivity.class);
    // The rating must be exactly 5 stars, hence a delta of 0.
    assertEquals(5f, ((RatingBar) survey.findViewById(R.id.rating_bar)).getRating(), 0f);
    assertEquals("会诊很有帮助", text(survey, R.id.score_text));
    assertEquals("意见清晰明确", text(survey, R.id.opinion_expression));
    assertEquals("高血压3级", text(survey, R.id.final_diagnosis));
    AppRun.waitUntil("the feedback read", () -> !ConsultantRun.get("tips").getAsJsonObject().get("survey").getAsBoolean());
  }

  @Test
  public void anEditorThatCannotLoadOffersARetry() {
    CaseDetailActivity detail = ConsultantRun.openCase(AppRun.MOBILE, false, "赵敏");
    // The server is stopped after the case has loaded, so only the editor's load fails.
    AppServer.stop();
    AppRun.click(detail, R.id.receive_consultation_btn);
    InputConsultationOpinionsActivity editor = AppRun.follow(InputConsultationOpinionsActivity.class);
    AppRun.waitUntil("the retry", () -> shown(editor, R.id.error_lout));
    assertFalse(shown(editor, R.id.all_lout));
  }
}
