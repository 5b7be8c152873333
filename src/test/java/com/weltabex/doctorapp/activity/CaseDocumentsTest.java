/*
 * Walks a case's documents from two entry points: the consultant's case screen, reached from the
 * home list by signing in as the default account, and the applicant's case data screen, reached as
 * the second seeded account. Each test taps a row and follows the screen it starts, then checks
 * the intent extras and what that screen shows. PDFs are checked through the page toast and the
 * "pdf" SharedPreferences entries that keep the downloaded file. Videos are checked through the
 * MediaPlayer shadows collected by a create listener. The server's documents can be replaced or
 * the server stopped mid-test to reach refresh, empty, error and offline cases. `row` and `shows`
 * find a laid-out child by a text prefix, and the other helpers open and assert each kind of
 * document screen.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.click;
import static com.weltabex.doctorapp.AppRun.find;
import static com.weltabex.doctorapp.AppRun.follow;
import static com.weltabex.doctorapp.AppRun.settle;
import static com.weltabex.doctorapp.AppRun.signIn;
import static com.weltabex.doctorapp.AppRun.toast;
import static com.weltabex.doctorapp.AppRun.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.pulltorefresh.PullToRefreshLayout;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.view.ApplicantView;
import com.weltabex.doctorapp.view.ConsultantView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.server.AppServer;

/**
 * A case's documents, opened from the consultant's case screen and from the applicant's case data
 * screen, against the replacement server's files (a 2-page PDF, PNGs, an mp4).
 */
@RunWith(RobolectricTestRunner.class)
public class CaseDocumentsTest {
  /**
   * Base of every document file URL; each file sits under its document id, e.g. id 1009 and
   * chart.png give FILES + "1009/chart.png".
   */
  private static final String FILES = "https://api.example/files/documents/";
  /**
   * Filled by the create listener, so the last element is the most recently created player.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  public void watchPlayers() {
    // Set before each test, so every MediaPlayer the screens create is recorded in order.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  @Test
  public void consultantOpensImageFormAndPdfSummary() {
    CaseDetailActivity detail = consultantCase("王建国");
    click(detail, R.id.consultation_book_lout);
    ImagePagerActivity form = follow(ImagePagerActivity.class);
    // An image form opens the pager with a one-element array, so the indicator reads 1/1.
    assertArrayEquals(new String[] {FILES + "1001/scan.png"}, form.getIntent().getStringArrayExtra("IMAGES"));
    assertEquals("1/1", text(form, R.id.indicator));

    assertPdfShown(openPdf(detail.findViewById(R.id.case_result_lout)), "病历资料汇总");
  }

  @Test
  public void pdfFormOpensThePdfScreen() {
    CaseDetailActivity detail = consultantCase("赵敏");
    // For this patient the form document is a PDF, so the same row opens the PDF screen instead of
    // the pager.
    PDFViewActivity form = openPdf(detail.findViewById(R.id.consultation_book_lout));
    assertEquals(FILES + "1016/report.pdf", form.getIntent().getStringExtra("pdf_url"));
    assertPdfShown(form, "会诊申请单");
  }

  @Test
  public void summaryCardsFoldAndOpenTheirAttachments() {
    CaseDetailActivity detail = consultantCase("赵敏");
    click(detail, R.id.case_result_lout);
    CaseHistorySummaryActivity summary = follow(CaseHistorySummaryActivity.class);
    View card = row(summary.findViewById(R.id.case_summary_list), "现病史");
    TextView content = card.findViewById(R.id.main_content);
    TextView toggle = card.findViewById(R.id.display_text);
    // Gives the card time to measure its text, after which a long history is clipped to 6 lines
    // and the toggle is shown.
    settle(100);
    assertEquals(6, content.getMaxLines());
    assertEquals(View.VISIBLE, toggle.getVisibility());
    assertEquals("...展开全部", toggle.getText().toString());
    toggle.performClick();
    // The card is looked up again after each tap, and the assertions read the child the list now
    // lays out for that section.
    card = row(summary.findViewById(R.id.case_summary_list), "现病史");
    assertEquals(100, ((TextView) card.findViewById(R.id.main_content)).getMaxLines());
    assertEquals("...收起全部", ((TextView) card.findViewById(R.id.display_text)).getText().toString());
    card.findViewById(R.id.display_text).performClick();
    card = row(summary.findViewById(R.id.case_summary_list), "现病史");
    assertEquals(6, ((TextView) card.findViewById(R.id.main_content)).getMaxLines());

    // Attachments are listed inside the card. An image attachment opens the pager with its
    // absolute URL rather than one under FILES.
    row(card.findViewById(R.id.annex_list), "心电图").findViewById(R.id.annex_name).performClick();
    ImagePagerActivity image = follow(ImagePagerActivity.class);
    assertArrayEquals(new String[] {"https://api.example/files/chart.png"}, image.getIntent().getStringArrayExtra("IMAGES"));

    row(card.findViewById(R.id.annex_list), "检验报告").findViewById(R.id.annex_name).performClick();
    CaseSummaryWebActivity web = follow(CaseSummaryWebActivity.class);
    assertEquals("检验报告", text(web, R.id.title_content));
    WebView page = web.findViewById(R.id.case_summary_webview);
    assertEquals("https://api.example/files/summary.html", shadowOf(page).getLastLoadedUrl());
    // Checking that the token is non-empty keeps the header comparison below from passing on two
    // empty values.
    assertFalse(AppUtils.getToken(web).isEmpty());
    assertEquals(AppUtils.getToken(web), shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization"));
  }

  @Test
  public void applicantOpensLabTestAndMedicalAdvice() {
    ApplicationCaseDataActivity data = applicantCaseData("王建国");
    assertPdfShown(openPdf(data.findViewById(R.id.test_result_lout)), "检验报告单");
    assertPdfShown(openPdf(data.findViewById(R.id.doctor_order_lout)), "医嘱单");
  }

  @Test
  public void applicantCaseWithoutDocumentsSaysSo() {
    ApplicationCaseDataActivity data = applicantCaseData("孙丽");
    // Each category of a case without documents shows its own hint view.
    for (int hint : new int[] {R.id.temperature_chart, R.id.lab_test, R.id.examination, R.id.medical_advice, R.id.physical_exam}) {
      assertEquals(View.VISIBLE, data.findViewById(hint).getVisibility());
    }
    click(data, R.id.doctor_order_lout);
    // A category without documents still opens the PDF screen, which shows its no-resources
    // layout.
    PDFViewActivity pdf = follow(PDFViewActivity.class);
    assertEquals(View.VISIBLE, pdf.findViewById(R.id.no_resources_lout).getVisibility());
    assertEquals("暂无相关资料", text(pdf, R.id.no_data_hint));
  }

  @Test
  public void pdfIsKeptAndFetchedAgainWhenItsFileIsLost() {
    CaseDetailActivity detail = consultantCase("王建国");
    assertPdfShown(openPdf(detail.findViewById(R.id.test_result_lout)), "检验报告单");
    // The "pdf" preferences map each path to itself and path + "path" to the local file. Here the
    // path "documents/1003/report.pdf" gives the key "documents/1003/report.pdfpath".
    SharedPreferences kept = detail.getSharedPreferences("pdf", 0);
    File file = new File(kept.getString("documents/1003/report.pdfpath", ""));
    assertTrue(file.isFile());

    // The kept file gone: the screen fails and forgets every kept file; a retry fetches it again.
    assertTrue(file.delete());
    click(detail, R.id.test_result_lout);
    PDFViewActivity lost = follow(PDFViewActivity.class);
    settle(200);
    assertEquals(View.VISIBLE, lost.findViewById(R.id.error_lout).getVisibility());
    // The failure clears every kept entry, not just this document's.
    assertTrue(kept.getAll().isEmpty());
    // Cleared so the retry's "1 / 2" toast is what assertPdfShown waits for, not the earlier one.
    ShadowToast.reset();
    click(lost, R.id.error_lout);
    assertPdfShown(lost, "检验报告单");

    // Kept: it opens with the server gone, while a list that needs the server says it can't connect.
    AppServer.stop();
    // With the server stopped, the PDF still opens from the kept file, while the chart list, which
    // must ask the server, shows its error layout and toast.
    assertPdfShown(openPdf(detail.findViewById(R.id.test_result_lout)), "检验报告单");
    click(detail, R.id.temperature_chart_lout);
    TemperatureChartActivity charts = follow(TemperatureChartActivity.class);
    waitUntil("the error", () -> charts.findViewById(R.id.error_lout).getVisibility() == View.VISIBLE);
    assertEquals("网络连接失败，请检查网络", toast());
  }

  @Test
  public void temperatureChartsRefreshAndPageOverAll() {
    CaseDetailActivity detail = consultantCase("王建国");
    click(detail, R.id.temperature_chart_lout);
    TemperatureChartActivity charts = follow(TemperatureChartActivity.class);
    AdapterView<?> grid = charts.findViewById(R.id.chart_gridview);
    row(grid, "2024-05-06");
    // Only one chart is seeded for this case.
    assertEquals(1, grid.getCount());

    // Two charts replace the list before the pull, so the refresh must fetch the new pair.
    AppServer.put("documents", "[" + chart("1009", "2024-05-06") + "," + chart("1020", "2024-05-07") + "]");
    PullToRefreshLayout refresh = charts.findViewById(R.id.refresh_view);
    pull(refresh, 400);
    waitUntil("the refreshed grid", () -> grid.getCount() == 2);
    // The refresh layout's first child is its header, which reports success.
    assertEquals("刷新成功", ((TextView) refresh.getChildAt(0)).getText().toString());

    // Tapping the second chart hands the pager every chart's URL in grid order and opens it at
    // position 2 of 2.
    row(grid, "2024-05-07").performClick();
    ImagePagerActivity pager = follow(ImagePagerActivity.class);
    assertArrayEquals(new String[] {FILES + "1009/chart.png", FILES + "1020/chart.png"},
        pager.getIntent().getStringArrayExtra("IMAGES"));
    assertEquals("2/2", text(pager, R.id.indicator));
  }

  @Test
  public void chartsThatArriveAfterAnEmptyListReplaceItsNotice() {
    CaseDetailActivity detail = consultantCase("王建国");
    // The list is emptied before the chart screen opens, so its first load shows the empty notice.
    AppServer.put("documents", "[]");
    click(detail, R.id.temperature_chart_lout);
    TemperatureChartActivity charts = follow(TemperatureChartActivity.class);
    View empty = charts.findViewById(R.id.no_resources_lout);
    waitUntil("the empty notice", () -> empty.getVisibility() == View.VISIBLE);

    AppServer.put("documents", "[" + chart("1009", "2024-05-06") + "]");
    pull(charts.findViewById(R.id.refresh_view), 400);
    AdapterView<?> grid = charts.findViewById(R.id.chart_gridview);
    waitUntil("the refreshed grid", () -> grid.getCount() == 1);
    // A refresh that brings charts must also hide the notice shown by the earlier empty load.
    assertEquals(View.GONE, empty.getVisibility());
  }

  @Test
  public void examinationImagesPageOnAndItsVideoPlays() {
    ApplicationCaseDataActivity data = applicantCaseData("王建国");
    click(data, R.id.inspect_report_lout);
    InspectReportActivity reports = follow(InspectReportActivity.class);
    View report = row(reports.findViewById(R.id.inspect_report_lv), "冠脉CT");
    report.findViewById(R.id.inspect_report_image).performClick();
    assertArrayEquals(new String[] {FILES + "1005/scan.png"}, follow(ImagePagerActivity.class).getIntent().getStringArrayExtra("IMAGES"));

    report.findViewById(R.id.inspect_report_video).performClick();
    // This video's URL has an extra sub folder under its document id.
    assertPlays(follow(SurfaceViewActivity.class), FILES + "1005/v1/video.mp4");

    report.findViewById(R.id.inspect_report_gallery).performClick();
    ImageDataActivity gallery = follow(ImageDataActivity.class);
    AdapterView<?> grid = gallery.findViewById(R.id.image_data_gridview);
    // The gallery loads 30 images at first, while the pager's indicator reports the full 35.
    waitUntil("the images", () -> grid.getCount() == 30);
    assertEquals("影像资料", text(gallery, R.id.title_content));
    assertEquals("冠脉CT", text(gallery, R.id.inspect_report_name));
    grid.getChildAt(0).performClick();
    ImagePagerActivity pager = follow(ImagePagerActivity.class);
    assertEquals("1/35", text(pager, R.id.indicator));

    // Held past the last loaded image, the pager fetches the next sub page: 31 to 35, no repeats.
    ViewPager pages = pager.findViewById(R.id.pager);
    // Index 29 is the 30th and last loaded image. A fake drag of -100 pulls past it toward a page
    // that does not exist yet.
    pages.setCurrentItem(29, false);
    pages.beginFakeDrag();
    pages.fakeDragBy(-100);
    pages.endFakeDrag();
    // Waiting for more than 30 and then settling lets the whole sub page arrive. 30 + 5 = 35 shows
    // that none were repeated.
    waitUntil("the next sub page", () -> pages.getAdapter().getCount() > 30);
    settle(200);
    assertEquals(35, pages.getAdapter().getCount());
    // The pager moves on to index 30, the first image of the new sub page, so the indicator reads
    // 31/35.
    assertEquals(30, pages.getCurrentItem());
    assertEquals("31/35", text(pager, R.id.indicator));
  }

  @Test
  public void physicalExamOpensImageVideoAndGallery() {
    CaseDetailActivity detail = consultantCase("王建国");
    click(detail, R.id.body_check_lout);
    BodyCheckActivity exam = follow(BodyCheckActivity.class);
    ViewGroup grid = exam.findViewById(R.id.body_check_gridview);
    // The three items are, in order, an image, a video and a gallery of 4 images.
    waitUntil("three items", () -> grid.getChildCount() == 3);

    grid.getChildAt(0).performClick();
    assertArrayEquals(new String[] {FILES + "1006/scan.png"}, follow(ImagePagerActivity.class).getIntent().getStringArrayExtra("IMAGES"));
    grid.getChildAt(1).performClick();
    assertPlays(follow(SurfaceViewActivity.class), FILES + "1007/video.mp4");
    grid.getChildAt(2).performClick();
    ImageDataActivity gallery = follow(ImageDataActivity.class);
    assertEquals("体格检查", text(gallery, R.id.title_content));
    AdapterView<?> images = gallery.findViewById(R.id.image_data_gridview);
    waitUntil("the gallery's images", () -> images.getCount() == 4);
  }

  @Test
  public void caseHistoryIsGroupedByDayAndOpensEachFileByItsType() {
    CaseDetailActivity detail = consultantCase("王建国");
    click(detail, R.id.case_history_lout);
    CaseHistoryActivity history = follow(CaseHistoryActivity.class);
    ViewGroup days = history.findViewById(R.id.case_history_lv);
    View day = row(days, "2024-05-05");
    // Two day groups, with the earlier day first; the opened day's group holds three files.
    assertEquals(2, days.getChildCount());
    assertEquals("2024-05-04", ((TextView) days.getChildAt(0).findViewById(R.id.time_text)).getText().toString());
    ViewGroup files = day.findViewById(R.id.child_list);
    assertEquals(3, files.getChildCount());

    PDFViewActivity pdf = openPdf(row(files, "入院记录"));
    assertEquals(FILES + "1010/report.pdf", pdf.getIntent().getStringExtra("pdf_url"));
    assertPdfShown(pdf, "入院记录");
    row(files, "病程记录").performClick();
    assertArrayEquals(new String[] {FILES + "1011/scan.png"}, follow(ImagePagerActivity.class).getIntent().getStringArrayExtra("IMAGES"));
    // The video belongs to the other day's group, so it is looked up under child 0.
    row(days.getChildAt(0).findViewById(R.id.child_list), "手术录像").performClick();
    assertPlays(follow(SurfaceViewActivity.class), FILES + "1012/video.mp4");

    row(files, "动态心电数据").performClick();
    // Gives the unsupported-type alert time to show before its message is read.
    settle(100);
    assertEquals("暂不支持查看该类型的文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  // ---------------------------------------------------------------------------------------------

  /** The seeded consultant's case screen, reached from the list of cases waiting for them. */
  private static CaseDetailActivity consultantCase(String patient) {
    // Signing in with no account argument reaches the consultant's list, which is found by its
    // view class once the home screen shows it.
    HomeActivity home = signIn(HomeActivity.class);
    waitUntil("the consultant's list", () -> find(home.getWindow().getDecorView(), ConsultantView.class) != null);
    row(find(home.getWindow().getDecorView(), ConsultantView.class).findViewById(R.id.homelist), patient).performClick();
    CaseDetailActivity detail = follow(CaseDetailActivity.class);
    waitUntil("the case", () -> detail.findViewById(R.id.success_lout).getVisibility() == View.VISIBLE);
    // The extra settle lets the case screen finish laying out before callers tap its rows.
    settle(300);
    return detail;
  }

  /** The applicant's case data screen: their list → the case → its data (seeded applicant 2). */
  private static ApplicationCaseDataActivity applicantCaseData(String patient) {
    HomeActivity home = signIn(HomeActivity.class, "13800000002");
    waitUntil("the applicant's list", () -> find(home.getWindow().getDecorView(), ApplicantView.class) != null);
    row(find(home.getWindow().getDecorView(), ApplicantView.class).findViewById(R.id.my_apply_listview), patient).performClick();
    ConsultationDetailActivity consultation = follow(ConsultationDetailActivity.class);
    // `isShown` also requires every ancestor to be visible, not just the row itself.
    waitUntil("the application", () -> consultation.findViewById(R.id.go_case_data_lout).isShown());
    click(consultation, R.id.go_case_data_lout);
    ApplicationCaseDataActivity data = follow(ApplicationCaseDataActivity.class);
    waitUntil("the case data", () -> data.findViewById(R.id.success_lout).getVisibility() == View.VISIBLE);
    settle(300);
    return data;
  }

  /** The child of a list as laid out on screen that shows a text starting so. */
  private static View row(ViewGroup list, String text) {
    // A one-element array lets the lambda store the match, since captured locals must be
    // effectively final.
    View[] found = new View[1];
    waitUntil("a row showing " + text, () -> {
      // The loop ends at the first match. Only laid-out children are searched, so rows scrolled
      // out of a list are not found.
      for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
        found[0] = shows(list.getChildAt(i), text) ? list.getChildAt(i) : null;
      }
      return found[0] != null;
    });
    return found[0];
  }

  private static boolean shows(View view, String text) {
    // Prefix match, so a label with more text after the wanted words still counts.
    if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
      return true;
    }
    // Depth-first over nested groups; the first TextView anywhere in the subtree that matches
    // makes the whole child count.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (shows(((ViewGroup) view).getChildAt(i), text)) {
        return true;
      }
    }
    return false;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static PDFViewActivity openPdf(View row) {
    // Clears toasts so a "1 / 2" left by an earlier PDF cannot satisfy the next wait.
    ShadowToast.reset();
    row.performClick();
    return follow(PDFViewActivity.class);
  }

  /** The PDF screen downloads the server's 2-page PDF, keeps it and shows its first page of two. */
  private static void assertPdfShown(PDFViewActivity pdf, String title) {
    // The page toast is the sign that the download finished and a page was drawn.
    waitUntil("the PDF's pages", () -> "1 / 2".equals(toast()));
    assertEquals(title, text(pdf, R.id.title_content));
    assertEquals(View.GONE, pdf.findViewById(R.id.no_resources_lout).getVisibility());
    String path = pdf.getIntent().getStringExtra("pdf_path");
    assertEquals(path, pdf.getSharedPreferences("pdf", 0).getString(path, null));
    // The kept local file must exist; an empty stored path makes `isFile` false.
    assertTrue(new File(pdf.getSharedPreferences("pdf", 0).getString(path + "path", "")).isFile());
  }

  /** The video screen plays the given file once its surface is there. */
  private void assertPlays(SurfaceViewActivity video, String url) {
    assertEquals(url, video.getIntent().getStringExtra("play_url"));
    // Registers media info for this source (duration 1000 ms, no preparation delay) so the shadow
    // player can be set up with it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    SurfaceView surface = find(video.getWindow().getDecorView(), SurfaceView.class);
    SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
    // The callbacks are copied first so a callback that changes the holder's list while running
    // cannot disturb the loop.
    for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
      callback.surfaceCreated(holder);
    }
    // Runs the work that the surface callbacks posted, which is where the player is created and
    // started.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowMediaPlayer player = players.get(players.size() - 1);
    assertEquals(DataSource.toDataSource(url), player.getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
  }

  private static String chart(String id, String day) {
    // One temperature-chart document for case 101 in the server's JSON form, with the given id and
    // collection day.
    return "{\"id\": \"" + id + "\", \"case\": \"101\", \"category\": \"temperature_chart\", \"name\": \"体温单\", \"type\": \"image/png\","
        + " \"file\": \"chart.png\", \"rank\": 1, \"collected_at\": \"" + day + "T09:00:00+08:00\"}";
  }

  /** A finger drags the content down by this distance and lets go. */
  private static void pull(View layout, float distance) {
    // Every event shares one timestamp. The finger moves from y = 10 through 10 + distance/2 to 10
    // + distance; for 400 that is 10, 210 and 410, lifting at 410.
    long now = SystemClock.uptimeMillis();
    float x = layout.getWidth() / 2f;
    for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 10 + distance / 2},
        {MotionEvent.ACTION_MOVE, 10 + distance}, {MotionEvent.ACTION_UP, 10 + distance}}) {
      // The MotionEvent is recycled after dispatch because obtain takes it from a shared pool.
      MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], x, step[1], 0);
      layout.dispatchTouchEvent(event);
      event.recycle();
    }
    // Idling the main looper runs the refresh that the release started before the caller checks
    // the result.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
