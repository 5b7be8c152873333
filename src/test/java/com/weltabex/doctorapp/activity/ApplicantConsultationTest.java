/*
 * Follows consultation cases that the signed-in doctor applied for, using patients seeded on the
 * stub server and reached through ApplicantRun. The small helpers read a view's text or
 * visibility, open a case and wait for its content, tap a survey option by its label, and open the
 * feedback form once its option list has an adapter. The tests cover the case screen by status,
 * the progress log, feedback and supplementary questions. Several of them end by reading the case
 * back from the server with ApplicantRun.remoteCase, to check what was stored.
 */
package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltabex.doctorapp.AppRun;
import com.weltabex.doctorapp.ApplicantRun;
import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** Following my application: the case, its progress, feedback and a supplementary question. */
@RunWith(RobolectricTestRunner.class)
public class ApplicantConsultationTest {

  /**
   * Returns the TextView's text as a String, so it can be compared with assertEquals.
   */
  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /**
   * Returns the visibility constant, which the tests compare with View.VISIBLE or View.GONE.
   */
  private static int shown(Activity screen, int id) {
    return screen.findViewById(id).getVisibility();
  }

  /**
   * Opens the named patient's case and returns only once it has loaded, so assertions never run
   * against an empty screen.
   */
  private static ConsultationDetailActivity detail(String patient) {
    ConsultationDetailActivity detail = ApplicantRun.open(patient, ConsultationDetailActivity.class);
    loaded(detail);
    return detail;
  }

  private static void loaded(ConsultationDetailActivity detail) {
    // all_lout turning visible is taken as the sign that the case has loaded; the tests read its
    // fields only after this.
    AppRun.waitUntil("the case", () -> detail.findViewById(R.id.all_lout).getVisibility() == View.VISIBLE);
  }

  /** Taps the option with this text in a list of survey options. */
  private static void choose(Activity screen, int list, String option) {
    AbsListView options = screen.findViewById(list);
    // Rows are built from the adapter with getView instead of being read from laid-out children,
    // so an option is found even where the list hasn't laid it out; the first row whose text
    // matches is clicked.
    for (int i = 0; i < options.getAdapter().getCount(); i++) {
      View row = options.getAdapter().getView(i, null, options);
      if (option.equals(((TextView) row.findViewById(R.id.case_surveys_content)).getText().toString())) {
        row.performClick();
        return;
      }
    }
    // When no row has that label, the test fails with the missing option named.
    throw new AssertionError("no option " + option);
  }

  /**
   * Opens the feedback form from the case and waits for the expression options, since the tests
   * choose from them right away.
   */
  private static SubmitConsultationSurveyActivity surveyScreen(ConsultationDetailActivity detail) {
    AppRun.click(detail, R.id.input_consultation_survey);
    SubmitConsultationSurveyActivity survey = AppRun.follow(SubmitConsultationSurveyActivity.class);
    AbsListView expression = survey.findViewById(R.id.opinion_expression_list);
    AppRun.waitUntil("the options", () -> expression.getAdapter() != null);
    return survey;
  }

  @Test
  public void theCaseShowsTheCurrentRoundItsDoctorAndTheEarlierRounds() {
    ConsultationDetailActivity detail = detail("宋阳");
    assertEquals("影像会诊", text(detail, R.id.category));
    assertEquals("评估结节变化", text(detail, R.id.purpose_text));
    assertEquals("陈静  主任医师", text(detail, R.id.result_current_doctor_info));
    assertEquals("结节较前增大，建议穿刺", text(detail, R.id.diagnosis));
    assertEquals(View.VISIBLE, shown(detail, R.id.supplementary_question_btn));
    ListView rounds = detail.findViewById(R.id.diagnosis_lv);
    // The list holds one row, the earlier round with 刘洋, while 陈静's current round fills the fields
    // above it.
    assertEquals(1, rounds.getAdapter().getCount());
    View earlier = rounds.getAdapter().getView(0, null, rounds);
    assertEquals("【 会诊医生 】刘洋  副主任医师", ((TextView) earlier.findViewById(R.id.doctor_info)).getText().toString());
    assertEquals("病情描述：咳嗽三月，胸部CT示右肺上叶结节",
        ((TextView) earlier.findViewById(R.id.disease_desc_or_gross_specimen)).getText().toString());

    // The chat and the introduction are the current round's doctor's, not the earlier one's.
    AppRun.click(detail, R.id.title_right_btn);
    // The chat opens through an intent, and the doctor is read from the targetId and title query
    // parameters of its data URI.
    Uri chat = AppRun.nextIntent().getData();
    assertEquals("306", chat.getQueryParameter("targetId"));
    assertEquals("陈静", chat.getQueryParameter("title"));
    AppRun.click(detail, R.id.result_current_doctor_info);
    DoctorIntroductionActivity doctor = AppRun.follow(DoctorIntroductionActivity.class);
    assertEquals("陈静", text(doctor, R.id.title_content));
  }

  @Test
  public void theCaseScreenFollowsItsStatus() {
    // The list is kept and reused: each row click opens a fresh case screen, one for each status
    // checked.
    ListView list = ApplicantRun.list();
    ApplicantRun.row(list, "高峰").performClick();
    ConsultationDetailActivity canceled = AppRun.follow(ConsultationDetailActivity.class);
    loaded(canceled);
    assertEquals(View.VISIBLE, shown(canceled, R.id.cancel_lout));
    assertEquals(View.GONE, shown(canceled, R.id.menu_btn_cardview));
    // A canceled case shows the cancel layout, hides the action menu and draws the patient line in
    // cancel_content_color.
    assertEquals(canceled.getColor(R.color.cancel_content_color),
        ((TextView) canceled.findViewById(R.id.patient_personal_info)).getCurrentTextColor());

    ApplicantRun.row(list, "吴芳").performClick();
    ConsultationDetailActivity pending = AppRun.follow(ConsultationDetailActivity.class);
    loaded(pending);
    // 吴芳's case has no current doctor yet, so the chat button and the menu are hidden.
    assertEquals(View.VISIBLE, shown(pending, R.id.current_no_doctor_lout));
    assertEquals(View.GONE, shown(pending, R.id.title_right_btn));
    assertEquals(View.GONE, shown(pending, R.id.menu_btn_cardview));

    ApplicantRun.row(list, "罗娟").performClick();
    ConsultationDetailActivity transferred = AppRun.follow(ConsultationDetailActivity.class);
    loaded(transferred);
    // For 罗娟's case, outside_hospital_lout replaces both the resource section and the
    // current-doctor section.
    assertEquals(View.VISIBLE, shown(transferred, R.id.outside_hospital_lout));
    assertEquals(View.GONE, shown(transferred, R.id.resource_lout));
    assertEquals(View.GONE, shown(transferred, R.id.current_doctor_lout));
  }

  @Test
  public void progressListsTheServiceLogNewestFirst() {
    ConsultationDetailActivity detail = detail("林涛");
    AppRun.click(detail, R.id.go_progress_lout);
    ConsultationProgressActivity progress = AppRun.follow(ConsultationProgressActivity.class);
    RecyclerView log = progress.findViewById(R.id.progress_view);
    // The RecyclerView is filled after its request returns, so its laid-out child count is polled;
    // child 0 holds the newest entry.
    AppRun.waitUntil("the log", () -> log.getChildCount() == 2);
    assertEquals("会诊专家已提交会诊意见", ((TextView) log.getChildAt(0).findViewById(R.id.content)).getText().toString());
    assertEquals("会诊申请已提交", ((TextView) log.getChildAt(1).findViewById(R.id.content)).getText().toString());
  }

  @Test
  public void feedbackIsStoredAndThanksListsTheOtherCasesAwaitingIt() {
    ConsultationDetailActivity detail = detail("林涛");
    SubmitConsultationSurveyActivity survey = surveyScreen(detail);
    AppRun.click(survey, R.id.title_right_btn);
    // Submitting without a star rating is refused first.
    assertEquals("需要您给打个综合评分哦", AppRun.toast());

    ((RatingBar) survey.findViewById(R.id.rating_bar)).setRating(4);
    // The label in score_text follows the rating as soon as it is set, before anything is sent.
    assertEquals("会诊很有帮助", text(survey, R.id.score_text));
    choose(survey, R.id.opinion_expression_list, "意见清晰明确");
    choose(survey, R.id.opinion_exec_list, "部分执行");
    choose(survey, R.id.treatment_effect_list, "无明显变化");
    AppRun.type(survey, R.id.input_last_diagnosis, "胸腺瘤");
    AppRun.type(survey, R.id.input_other_feedback, "很及时");
    AppRun.click(survey, R.id.title_right_btn);

    ThankSurveyActivity thanks = AppRun.follow(ThankSurveyActivity.class);
    // Sending the feedback finishes the case screen it started from.
    assertTrue(detail.isFinishing());
    ListView others = thanks.findViewById(R.id.other_survey_list);
    AppRun.waitUntil("the other cases", () -> others.getAdapter() != null);
    // Once 林涛's case (205) has its feedback, only 马丽's case is listed as still awaiting it.
    assertEquals(1, others.getAdapter().getCount());
    assertEquals("马丽", ((TextView) others.getAdapter().getView(0, null, others).findViewById(R.id.name)).getText().toString());
    assertEquals(View.VISIBLE, shown(thanks, R.id.thank_text_four));

    // The stored survey is read back by case id, and each answer must match what was chosen or
    // typed on the form.
    JsonObject stored = ApplicantRun.remoteCase("205").getAsJsonObject("remote_case_survey");
    assertEquals(4, stored.get("star").getAsInt());
    assertEquals("意见清晰明确", stored.get("opinion_expression_desc").getAsString());
    assertEquals("部分执行", stored.get("opinion_exec_desc").getAsString());
    assertEquals("无明显变化", stored.get("treatment_effect_desc").getAsString());
    assertEquals("胸腺瘤", stored.get("final_diagnosis").getAsString());
    assertEquals("很及时", stored.get("other_opinion").getAsString());
  }

  /** The option lists sit in the page's scroll: each lays out all its rows, so each can be tapped. */
  @Test
  public void everyFeedbackOptionIsOnThePage() {
    SubmitConsultationSurveyActivity survey = surveyScreen(detail("林涛"));
    // The page is given time to lay out before children are counted, since getChildCount only
    // counts rows that are laid out.
    AppRun.settle(100);
    for (int id : new int[] {R.id.opinion_expression_list, R.id.treatment_effect_list, R.id.opinion_exec_list}) {
      AbsListView options = survey.findViewById(id);
      // A list laid out only in part would have fewer children than adapter items; equal counts
      // mean every option is on the page.
      assertEquals(options.getAdapter().getCount(), options.getChildCount());
    }
  }

  @Test
  public void pathologyFeedbackAsksOnlyForRatingAndOpinionExpression() {
    SubmitConsultationSurveyActivity survey = surveyScreen(detail("马丽"));
    assertEquals(View.GONE, shown(survey, R.id.treatment_effect_lout));
    assertEquals(View.GONE, shown(survey, R.id.opinion_exec_lout));
    assertEquals(View.GONE, shown(survey, R.id.last_diagnosis_lout));
    ((RatingBar) survey.findViewById(R.id.rating_bar)).setRating(1);
    assertEquals("会诊没有帮助", text(survey, R.id.score_text));
    AppRun.click(survey, R.id.title_right_btn);
    // A rating alone isn't enough here; an expression option is still required.
    assertEquals("请选择一项意见表达", AppRun.toast());

    choose(survey, R.id.opinion_expression_list, "意见不够明确");
    AppRun.click(survey, R.id.title_right_btn);
    AppRun.follow(ThankSurveyActivity.class);
    JsonObject stored = ApplicantRun.remoteCase("209").getAsJsonObject("remote_case_survey");
    assertEquals(1, stored.get("star").getAsInt());
    assertEquals("意见不够明确", stored.get("opinion_expression_desc").getAsString());
    // A question this case doesn't ask is stored as an empty string instead of being left out.
    assertEquals("", stored.get("opinion_exec_desc").getAsString());
  }

  @Test
  public void aSupplementaryQuestionOnARadiologyCaseStartsANewRound() {
    ConsultationDetailActivity detail = detail("宋阳");
    AppRun.click(detail, R.id.supplementary_question_btn);
    SupplementaryQuestionsActivity question = AppRun.follow(SupplementaryQuestionsActivity.class);
    // With the diagnosis and subject sections hidden, the empty form is refused only for its
    // missing purpose.
    assertEquals(View.GONE, shown(question, R.id.primary_diagnosis_lout));
    assertEquals(View.GONE, shown(question, R.id.consultation_subject_lout));
    AppRun.click(question, R.id.title_right_btn);
    assertEquals("请填写会诊目的", AppRun.toast());

    // The example purposes come from the server, so the first example is awaited before browsing.
    AppRun.waitUntil("the examples", () -> text(question, R.id.example_content).equals("请协助明确病灶性质"));
    AppRun.click(question, R.id.look_example_btn);
    AppRun.click(question, R.id.another_lout);
    // look_example_btn shows the examples, another_lout moves to the next one, and copy_btn puts
    // that one into the purpose field.
    AppRun.click(question, R.id.copy_btn);
    assertEquals("请评估病变范围及分期", text(question, R.id.input_consultation_purpose));
    AppRun.click(question, R.id.title_right_btn);

    ConsultationDetailActivity next = AppRun.follow(ConsultationDetailActivity.class);
    // Sending replaces the old case screen with a new one for the new round.
    assertTrue(detail.isFinishing());
    loaded(next);
    assertEquals("请评估病变范围及分期", text(next, R.id.purpose_text));
    assertEquals(View.VISIBLE, shown(next, R.id.current_doctor_lout));
    // The new round already has 陈静 in the current-doctor section, and on the server the case is
    // assigned with three entries in purposes_info.
    assertEquals("陈静 主任医师", text(next, R.id.current_doctor_info));
    JsonObject stored = ApplicantRun.remoteCase("210");
    assertEquals("assigned", stored.get("status").getAsString());
    assertEquals(3, stored.getAsJsonArray("purposes_info").size());
  }

  @Test
  public void aSupplementaryQuestionOnAGeneralCaseNeedsDiagnosisSubjectAndPurpose() {
    ListView list = ApplicantRun.list();
    // Feedback for case 205 is posted on the server before the case is opened, so the screen loads
    // with that survey in place.
    AppRun.serverPost("remote_cases/205/survey", "star", "5.0", "opinion_expression", "clear", "final_diagnosis", "胸腺瘤");
    ApplicantRun.row(list, "林涛").performClick();
    ConsultationDetailActivity detail = AppRun.follow(ConsultationDetailActivity.class);
    loaded(detail);
    AppRun.click(detail, R.id.supplementary_question_btn);
    SupplementaryQuestionsActivity question = AppRun.follow(SupplementaryQuestionsActivity.class);
    // Fields are checked in order: diagnosis, then subject, then purpose. Each submit is refused
    // with the toast for the first field still missing.
    AppRun.click(question, R.id.title_right_btn);
    assertEquals("请填写目前诊断", AppRun.toast());
    AppRun.type(question, R.id.input_primary_diagnosis, "胸腺瘤");
    AppRun.click(question, R.id.title_right_btn);
    assertEquals("请选择会诊主旨", AppRun.toast());
    AbsListView subjects = question.findViewById(R.id.consultation_subject_list);
    subjects.getAdapter().getView(0, null, subjects).performClick();
    // Two subjects are picked, and the stored category joins both labels with a comma.
    subjects.getAdapter().getView(1, null, subjects).performClick();
    AppRun.click(question, R.id.title_right_btn);
    assertEquals("请填写会诊目的", AppRun.toast());
    AppRun.type(question, R.id.input_consultation_purpose, "术后辅助治疗方案");
    AppRun.click(question, R.id.title_right_btn);

    loaded(AppRun.follow(ConsultationDetailActivity.class));
    // The new round is the first entry of purposes_info.
    JsonObject round = ApplicantRun.remoteCase("205").getAsJsonArray("purposes_info").get(0).getAsJsonObject();
    assertEquals("协助诊断,协助治疗", round.get("category").getAsString());
    assertEquals("胸腺瘤", round.get("primary_diagnosis").getAsString());
    assertEquals("术后辅助治疗方案", round.get("description").getAsString());
  }

  /** With no example purposes for radiology the form still opens and sends the question. */
  @Test
  public void aRadiologyCaseWithoutExamplesStillTakesAQuestion() {
    ConsultationDetailActivity detail = detail("宋阳");
    // The templates are emptied after the case has loaded but before the form opens, so the form's
    // own request gets the empty lists.
    AppServer.put("templates", "{\"radiology_purpose\": [], \"pathology_purpose\": []}");
    AppRun.click(detail, R.id.supplementary_question_btn);
    SupplementaryQuestionsActivity question = AppRun.follow(SupplementaryQuestionsActivity.class);
    // another_lout turning GONE shows that the empty examples have been applied.
    AppRun.waitUntil("the examples", () -> shown(question, R.id.another_lout) == View.GONE);
    AppRun.type(question, R.id.input_consultation_purpose, "请评估病变范围及分期");
    AppRun.click(question, R.id.title_right_btn);
    loaded(AppRun.follow(ConsultationDetailActivity.class));
  }

  /** The case took a question from another device meanwhile: the refusal leaves the case screen open. */
  @Test
  public void aRefusedSupplementaryQuestionKeepsTheCaseOpen() {
    ConsultationDetailActivity detail = detail("宋阳");
    AppRun.click(detail, R.id.supplementary_question_btn);
    SupplementaryQuestionsActivity question = AppRun.follow(SupplementaryQuestionsActivity.class);
    // Posting a purpose straight to the server for case 210, 宋阳's case, plays the other device, so
    // the form's own submission is refused.
    AppRun.serverPost("remote_cases/210/purpose", "description", "请协助明确病灶性质");
    AppRun.type(question, R.id.input_consultation_purpose, "请评估病变范围及分期");
    AppRun.click(question, R.id.title_right_btn);
    // The toast is read only once the reply has come, so it is the refusal and not an earlier
    // message.
    AppRun.waitUntil("the answer", AppRun::answered);
    assertTrue(AppRun.toast().startsWith("该会诊当前状态为"));
    assertFalse(detail.isFinishing());
    assertFalse(question.isFinishing());
  }
}
