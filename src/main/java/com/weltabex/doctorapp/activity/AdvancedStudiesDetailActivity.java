/*
 * Shows one study event, fetched by the id in the launching Intent, and lets a certified user sign
 * up for it or cancel a sign-up. loadDetail drives the page: its response fills the shared detail
 * and isAccepted fields, the text views, price labels, applicant row and plan list, then loads the
 * event's content page into the WebView, and only a finished load reveals the main layouts.
 * Signing up goes through two bottom sheets in order: join opens the plan picker, next needs a
 * chosen plan and opens the contact form, and the confirm button validates the form before
 * submitApply. A successful apply or cancel reloads the detail and sets dataChanged, so leaving
 * the screen reports result code 1.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.EventPlansAdapter;
import com.weltabex.doctorapp.adapter.SelectProjectAdapter;
import com.weltabex.doctorapp.adapter.StudyPeopleAdapter;
import com.weltabex.doctorapp.entity.AdvancedStudiesDetail;
import com.weltabex.doctorapp.entity.EventPlans;
import com.weltabex.doctorapp.entity.IntegrationDetail;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;
import com.weltabex.doctorapp.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * Acts as the click listener for every tappable view registered in initViews, and onClick
 * dispatches by view id.
 */
public class AdvancedStudiesDetailActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView peopleRecyclerView, selectProjectRecyclerView, priceExplanationRecyclerView;
    private TextView titleText, startTimeText, hospitalNameText, priceText, priceRangeText;
    private TextView acceptedCountText, studyTitleText, categoryNameText, summaryText, displayText;
    private TextView submitHospitalNameText, availableSeatsText, joinText;
    private WebView webView;
    private LinearLayout priceLayout, selectProjectLayout, sureInfoLayout, appliedPeopleLayout;
    private LinearLayout successLayout, priceStatusLayout;
    private RelativeLayout selectProjectCloseLayout, sureInfoCloseLayout, errorLayout;
    private LinearLayout titleLeftLayout;
    private View outsideView, priceExplanationView;
    private EditText nameEdit, phoneEdit, departmentEdit, remarkEdit;
    private ImageButton nameDeleteButton, phoneDeleteButton, departmentDeleteButton;
    private ImageView joinImage;
    private Button nextButton, sureInfoButton, closeCancelButton, goCancelButton, cancelButton, sureButton;
    private RelativeLayout priceExplanationCloseLayout, joinLayout;
    private Dialog cancelApplyDialog, loadingDialog;
    private ProgressBar progressBar;
    /**
     * Fed with the event's plans each time the price explanation dialog opens.
     */
    private EventPlansAdapter planPriceAdapter;
    private StudyPeopleAdapter appliedPeopleAdapter;
    private SelectProjectAdapter selectProjectAdapter;
    /**
     * Parsed server response for the current event; null until loadDetail first gets a 200 or 201,
     * and replaced on each reload after an apply or cancel.
     */
    private AdvancedStudiesDetail detail;
    private List<IntegrationDetail> integrationList = new ArrayList<>();
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Copy of detail.is_accepted() taken on each load; it decides whether tapping join opens the
     * cancel sheet or the plan picker, and whether the price row shows the event's single price.
     */
    private boolean isAccepted = false;
    /**
     * Cleared for good once the user taps the expand text, which keeps that text hidden afterwards
     * even though the summary then spans more than five lines.
     */
    private boolean canExpand = true;
    /**
     * Passed to setResult only when dataChanged is true, so the caller sees 1 after a successful
     * apply or cancel and the default result otherwise.
     */
    private int resultCode = 1;
    private boolean dataChanged = false;
    private InputMethodManager inputMethodManager;
    private LayoutInflater inflater;
    /**
     * Summary line count as measured by the pre-draw listener, rewritten on every draw pass.
     */
    private int summaryLineCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_studies_detail);
        // All view lookups, listeners and the first network request happen in initViews, so the
        // layout must be set before it runs.
        initViews();
    }

    /**
     * Binds views, wires listeners, prefills the sign-up form and starts the first detail request;
     * the order matters because loadDetail's callback uses the adapters and layout managers
     * created here.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        peopleRecyclerView = (RecyclerView) findViewById(R.id.people_recycler_view);
        selectProjectRecyclerView = (RecyclerView) findViewById(R.id.select_project_recycler_view);
        priceLayout = (LinearLayout) findViewById(R.id.price_lout);
        selectProjectLayout = (LinearLayout) findViewById(R.id.select_project_lout);
        sureInfoLayout = (LinearLayout) findViewById(R.id.sure_info_lout);
        appliedPeopleLayout = (LinearLayout) findViewById(R.id.applied_people_lout);
        successLayout = (LinearLayout) findViewById(R.id.success_lout);
        priceStatusLayout = (LinearLayout) findViewById(R.id.price_status_lout);
        selectProjectCloseLayout = (RelativeLayout) findViewById(R.id.select_project_close_lout);
        sureInfoCloseLayout = (RelativeLayout) findViewById(R.id.sure_info_close_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        webView = (WebView) findViewById(R.id.advanced_studies_webview);
        outsideView = (View) findViewById(R.id.outside_view);
        joinLayout = (RelativeLayout) findViewById(R.id.join_lout);
        nextButton = (Button) findViewById(R.id.next_btn);
        sureInfoButton = (Button) findViewById(R.id.sure_info_btn);
        remarkEdit = (EditText) findViewById(R.id.input_remark);
        departmentEdit = (EditText) findViewById(R.id.input_people_department);
        phoneEdit = (EditText) findViewById(R.id.input_people_phone);
        nameEdit = (EditText) findViewById(R.id.input_people_name);
        studyTitleText = (TextView) findViewById(R.id.study_title);
        categoryNameText = (TextView) findViewById(R.id.category_name);
        summaryText = (TextView) findViewById(R.id.summary);
        displayText = (TextView) findViewById(R.id.display_text);
        startTimeText = (TextView) findViewById(R.id.start_time_text);
        hospitalNameText = (TextView) findViewById(R.id.hospital_name);
        priceText = (TextView) findViewById(R.id.price_text);
        acceptedCountText = (TextView) findViewById(R.id.accepted_people_count);
        joinText = (TextView) findViewById(R.id.join_text);
        priceRangeText = (TextView) findViewById(R.id.price_range);
        submitHospitalNameText = (TextView) findViewById(R.id.submit_hospital_name);
        availableSeatsText = (TextView) findViewById(R.id.available_seats);
        nameDeleteButton = (ImageButton) findViewById(R.id.name_delect_btn);
        phoneDeleteButton = (ImageButton) findViewById(R.id.phone_delect_btn);
        departmentDeleteButton = (ImageButton) findViewById(R.id.department_delect_btn);
        joinImage = (ImageView) findViewById(R.id.join_image);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        //句柄
        peopleRecyclerView.setHasFixedSize(true);
        // Every listener set below routes to onClick, which switches on the view id.
        priceLayout.setOnClickListener(this);
        joinLayout.setOnClickListener(this);
        outsideView.setOnClickListener(this);
        selectProjectCloseLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        sureInfoCloseLayout.setOnClickListener(this);
        nameDeleteButton.setOnClickListener(this);
        phoneDeleteButton.setOnClickListener(this);
        departmentDeleteButton.setOnClickListener(this);
        appliedPeopleLayout.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);
        displayText.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        sureInfoButton.setOnClickListener(this);
        // Created once and reused; showCancelSheet replaces its content view each time it opens.
        cancelApplyDialog = new Dialog(currentContext, R.style.transparentFrameWindowStyle);
        appliedPeopleAdapter = new StudyPeopleAdapter(this);
        planPriceAdapter = new EventPlansAdapter(this);
        selectProjectAdapter = new SelectProjectAdapter(this);
        selectProjectRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shown before submitApply and cancelApply run, and cancelled in every branch of their
        // callbacks.
        loadingDialog = DialogUtils.createLoadingDialog(this, "");
        //名称
        titleText.setText(R.string.study_detail_title);
        //人员
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        // A staggered grid with one span laid out horizontally gives a single scrolling row of
        // applicant avatars.
        peopleRecyclerView.setLayoutManager(layoutManager);
        //报名表详情
        nameEdit.setText(AppUtils.getUserName(this));
        // The form fields start with the profile values kept by AppUtils; the user may edit or
        // clear them before validateInput checks them.
        phoneEdit.setText(AppUtils.getMobile(this));
        departmentEdit.setText(AppUtils.getDepartment(this));
        submitHospitalNameText.setText(AppUtils.getHospitalName(this));
        loadDetail();
        // The watchers are attached after the prefill above, so setting that text does not toggle
        // the clear buttons; they change only on later edits or focus changes.
        bindInputWatchers();
        // Returning true consumes every long press, which stops the WebView's default long-press
        // handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return  true;
            }
        });
    }

    /**
     * Sets the join bar's icon, label and colour from the server status string, and needs detail
     * to be set because two branches read detail.is_accepted(). For apply the bar stays tappable
     * and reads as joined or join-now; for due it stays tappable only for accepted users, who can
     * still reach the cancel sheet; doing and ended make it untappable. Any other status leaves
     * the bar as it was.
     */
    private void updateButtonState(String status) {
        switch (status) {
            case "apply":
                if (detail.is_accepted()) {
                    joinImage.setBackgroundResource(R.mipmap.accepted_people_mark);
                    joinText.setText("已报名");
                    joinLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.accepted_color));
                } else {
                    joinImage.setBackgroundResource(R.drawable.null_background);
                    joinText.setText("我要参加");
                    joinLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.balance_text));
                }
                break;
            case "due":
                joinImage.setBackgroundResource(R.mipmap.accepted_people_mark);
                joinLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.accepted_color));
                if (detail.is_accepted()) {
                    joinText.setText("已报名");
                } else {
                    joinText.setText("报名已截止");
                    joinLayout.setClickable(false);
                }
                break;
            case "doing":
                joinImage.setBackgroundResource(R.mipmap.accepted_people_mark);
                joinText.setText("活动进行中");
                joinLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.accepted_color));
                joinLayout.setClickable(false);//进行中
                break;
            case "ended":
                joinImage.setBackgroundResource(R.mipmap.accepted_people_mark);
                joinText.setText("活动已结束");
                joinLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.accepted_color));
                joinLayout.setClickable(false);//已结束
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the event named by the Intent's id extra and, on 200 or 201, fills the page from it.
     * It is also the retry path from the error layout and the refresh after an apply or cancel.
     * Any other code, or an I/O failure, hides the spinner and shows the error layout, which
     * retries when tapped.
     */
    private void loadDetail() {
        Map<String, String> params = new HashMap<>();
        // The user token travels in the params map under the Authorization key.
        params.put("Authorization", AppUtils.getToken(this));
        HttpHelper httpHelper = HttpHelper.getInstance(this);
        // getStringExtra returns null when the id extra is missing, and that null is what
        // ApiPaths.eventPath receives.
        String url = "https://api.events-service.example/api" + ApiPaths.eventPath(getIntent().getStringExtra("id"));
        httpHelper.get(url, params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // I/O failures are reported to handleHttpError as code 500 with an empty body.
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response okResponse) {
                // Only 200 and 201 count as success; every other code, including any other 2xx,
                // takes the error branch.
                if (okResponse.code() == 200 || okResponse.code() == 201) {
                    Gson gson = new Gson();
                    detail = gson.fromJson(response, AdvancedStudiesDetail.class);
                    isAccepted = detail.is_accepted();
                    studyTitleText.setText(detail.getTitle());
                    categoryNameText.setText(detail.getCategory_name());
                    // getSummary must be non-null here, since isEmpty on null throws; an empty
                    // summary hides the text view instead of showing a blank line.
                    if (detail.getSummary().isEmpty()) {
                        summaryText.setVisibility(View.GONE);
                    } else {
                        summaryText.setText(detail.getSummary());
                    }
                    startTimeText.setText(detail.getStart_at() + " 到 " + detail.getEnd_at());
                    hospitalNameText.setText(detail.getHospital_name() + "  " + detail.getDepartment());
                    // A null seat count means unlimited places; otherwise the count is shown in
                    // the accent colour through Html.fromHtml.
                    if (detail.getAvailable_seats() != null) {
                        availableSeatsText.setText(Html.fromHtml("剩余  <font color=#20c6c6>" + detail.getAvailable_seats() + "</font>  名额"));
                    } else {
                        availableSeatsText.setText("不限名额");
                    }
                    // The status string picks the join bar's look; updateButtonState handles four
                    // known values.
                    updateButtonState(detail.getStatus());
                    setupSummaryLayoutListener();
                    // The price labels are updated only when at least one plan exists, because
                    // updatePrice calls Collections.min, which throws on an empty list.
                    if (detail.getEvent_plans() != null && detail.getEvent_plans().size() > 0) {
                        updatePrice(detail.getEvent_plans());
                    }
                    bindUserList();
                    // The plan picker gets the same list, which may be null or empty, and the
                    // adapter is reattached on every load.
                    selectProjectAdapter.setItems(detail.getEvent_plans());
                    selectProjectRecyclerView.setAdapter(selectProjectAdapter);
                    // The content page is loaded last; the main layouts become visible only when
                    // that page finishes loading.
                    loadWebContent(detail.getContent_url());
                } else {
                    AppUtils.handleHttpError(okResponse.code(), currentContext, response);
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        }, this);
    }

    /**
     * Registers a pre-draw listener that shows the expand text only while the summary spans more
     * than five lines and has not been expanded. Example: a summary wrapping to 7 lines with
     * canExpand true shows it; at 5 lines or fewer, or after a tap clears canExpand, it is hidden.
     * The listener stays registered and re-checks before every draw, and each successful load adds
     * another one. Returning true lets each draw proceed. The returned value is whatever the
     * listener stored before, since the new listener has not run yet.
     */
    private int setupSummaryLayoutListener() {
        ViewTreeObserver vto = summaryText.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                summaryLineCount = summaryText.getLineCount();
                if (summaryLineCount <= 5 || !canExpand) {
                    displayText.setVisibility(View.GONE);
                } else {
                    displayText.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        return summaryLineCount;
    }

    /**
     * Shows at most as many applicant avatars as fit across the screen at 70 dp each, and hides
     * the whole row when nobody has applied.
     */
    private void bindUserList() {
        // Example: on a 1080-pixel-wide screen where 70 dp is 210 pixels, 1080 / 210 = 5.14 floors
        // to 5, so with 8 users only the first 5 go to the adapter.
        final int MAX_DISPLAY_ITEMS = (int) Math.floor(peopleRecyclerView
                .getResources().getDisplayMetrics().widthPixels
                / ViewUtils.dpToPx(70.0F));
        // getUsers must be non-null here; a size of 0 hides the applicant row.
        final int USERS_SIZE = detail.getUsers().size();
        if (USERS_SIZE == 0) {
            appliedPeopleLayout.setVisibility(View.GONE);
        } else if (USERS_SIZE > MAX_DISPLAY_ITEMS) {
            appliedPeopleLayout.setVisibility(View.VISIBLE);
            List tempDisplayList = new ArrayList<>();
            for (int index = 0; index < MAX_DISPLAY_ITEMS; index++) {
                tempDisplayList.add(detail.getUsers().get(index));
            }
            appliedPeopleAdapter.setPeople(tempDisplayList);
        } else {
            appliedPeopleLayout.setVisibility(View.VISIBLE);
            appliedPeopleAdapter.setPeople(detail.getUsers());
        }
        // The label uses the server's users_count rather than the list size, so it can exceed the
        // number of avatars shown.
        acceptedCountText.setText("已报名人数" + detail.getUsers_count());
        peopleRecyclerView.setAdapter(appliedPeopleAdapter);
    }

    /**
     * Derives the headline price and the price range from the plan prices; the caller guarantees a
     * non-empty list.
     */
    private void updatePrice(List<EventPlans> eventPlans) {
        List<Integer> integerPrice = new ArrayList<Integer>();
        int sum = 0;
        // The loop variable shadows the detail field only inside the loop; after it, detail refers
        // to the event again.
        for (EventPlans detail : eventPlans) {
            sum = sum + detail.getPrice();
            integerPrice.add(detail.getPrice());
        }
        // Example: prices 0, 200 and 500 give sum 700, min 0 and max 500, so the labels read 0元起
        // and ¥0-¥500; prices 300 and 800 give 300元起 and ¥300-¥800; all zero gives 免费 in both
        // labels.
        int minPrice = (Collections.min(integerPrice));//最小金钱
        int maxPrice = (Collections.max(integerPrice));
        // The sum is checked first because, when no price is negative, a sum of zero means every
        // plan is free.
        if (sum == 0) {
            priceText.setText("免费");
            priceRangeText.setText("免费");
        } else if (minPrice == 0) {
            priceText.setText("0元起");
            priceRangeText.setText("¥0-¥" + maxPrice);
        } else if (minPrice > 0 && eventPlans.size() > 0) {
            priceText.setText(minPrice + "元起");
            priceRangeText.setText("¥" + minPrice + "-¥" + maxPrice);
        } else {
            priceText.setText(minPrice + "元");
            priceRangeText.setText("¥" + minPrice);
        }

        // For a user who has already signed up, the range label is replaced by the event's own
        // price from detail, or by a free label in the price colour when that price is 0.
        if (isAccepted && detail.getPrice() > 0) {
            priceRangeText.setText(Html.fromHtml("<font color=#333333>价格：</font>¥" + detail.getPrice()));
        } else if (isAccepted && detail.getPrice() == 0) {
            priceRangeText.setTextColor(ContextCompat.getColor(this, R.color.price_color));
            priceRangeText.setText("免费");
        }
    }

    /**
     * Posts the sign-up with the chosen plan ids and the form values; the caller has already
     * validated the form and shown the loading dialog.
     */
    private void submitApply() {
        Map<String, String> params = new HashMap<>();
        HttpHelper httpHelper = HttpHelper.getInstance(this);
        String url = "https://api.events-service.example/api/v4/users_events?";
        params.put("Authorization", AppUtils.getToken(this));
        // The event id comes from the launching Intent, the same id loadDetail fetched.
        params.put("event_id", getIntent().getStringExtra("id"));
        params.put("event_plans", selectProjectAdapter.getSelectedIds());
        params.put("name", nameEdit.getText().toString());
        params.put("mobile", phoneEdit.getText().toString());
        params.put("department", departmentEdit.getText().toString());
        params.put("note", remarkEdit.getText().toString());
        httpHelper.post(url, params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response okResponse) {
                // On success the page reloads, so isAccepted, the join bar and the applicant list
                // reflect the new sign-up; the form sheet closes, and dataChanged marks the result
                // for the caller. The loading dialog is closed on every path.
                if (okResponse.code() == 200 || okResponse.code() == 201) {
                    ToastUtils.showToast(AdvancedStudiesDetailActivity.this, "报名成功");
                    loadDetail();
                    hideSureInfo();
                    dataChanged = true;
                } else {
                    AppUtils.handleHttpError(okResponse.code(), currentContext, response);
                }
                loadingDialog.cancel();
            }
        }, this);
    }

    /**
     * Sends a PUT to the event's cancel path with only the token. On 200 or 201 it reloads the
     * detail, so isAccepted turns false, and sets dataChanged; otherwise it passes the code to
     * handleHttpError. The loading dialog opened by showCancelDialog is closed on every path.
     */
    private void cancelApply() {
        Map<String, String> params = new HashMap<>();
        HttpHelper httpHelper = HttpHelper.getInstance(this);
        String url = "https://api.events-service.example/api" + ApiPaths.eventCanceledPath(getIntent().getStringExtra("id"));
        params.put("Authorization", AppUtils.getToken(this));
        httpHelper.put(url, params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response okResponse) {
                if (okResponse.code() == 200 || okResponse.code() == 201) {
                    ToastUtils.showToast(AdvancedStudiesDetailActivity.this, "取消成功");
                    loadingDialog.cancel();
                    loadDetail();
                    dataChanged = true;
                } else {
                    AppUtils.handleHttpError(okResponse.code(), currentContext, response);
                }
                loadingDialog.cancel();
            }
        }, this);
    }

    /**
     * Slides the contact form sheet out and removes the dim overlay; it does nothing when the
     * sheet is already hidden, which lets the outside-tap handler call it unconditionally.
     */
    private void hideSureInfo() {
        if (sureInfoLayout.getVisibility() == View.VISIBLE) {
            sureInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_out));
            // Fill-after is turned off so the view is not held at the animation's final frame, and
            // GONE then removes it from the layout.
            sureInfoLayout.getAnimation().setFillAfter(false);
            sureInfoLayout.setVisibility(View.GONE);
            outsideView.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the WebView for script, zoom and caching, then loads the event content page.
     */
    private void loadWebContent(String contentUrl) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(false);
        // Without a network the cache is preferred and the network is used only on a miss, so a
        // page visited before can still show offline.
        if (AppUtils.isNetworkAvailable(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //开启缓存(离线)
        }
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        String url = contentUrl;
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        webView.setWebViewClient(new WebViewClient() {
            // Only a finished page hides the error and the spinner and reveals the content and
            // price layouts.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                errorLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                priceStatusLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // Loading every link inside this WebView keeps navigation in the app and builds the
            // history that the back key walks through in onKeyDown.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Raising the line limit to 100 shows the whole summary; clearing canExpand makes the
            // pre-draw listener hide this expand text from then on.
            case R.id.display_text:
                summaryText.setMaxLines(100);
                canExpand = false;
                break;

            case R.id.price_lout:
                showPriceExplanation();
                break;

            case R.id.applied_people_lout:
                // detail must be loaded here, because its id is passed on to the applicant list
                // screen.
                Intent intent = new Intent();
                intent.putExtra("id", detail.getId());
                intent.setClass(this, AppliedPeopleActivity.class);
                startActivity(intent);
                break;

            case R.id.join_lout:
                // Uncertified users get a hint dialog, and neither sheet opens.
                if (!AppUtils.isCertified(AdvancedStudiesDetailActivity.this)) {
                    DialogUtils.showAlertDialog(AdvancedStudiesDetailActivity.this, "温馨提示",
                            getString(R.string.no_certification_hint));
                    return;
                }
                // A user who has already signed up goes to the cancel sheet; anyone else gets the
                // plan picker over the dim overlay.
                if (isAccepted) {
                    showCancelSheet();
                } else {
                    selectProjectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_in));
                    selectProjectLayout.getAnimation().setFillAfter(false);
                    selectProjectLayout.setVisibility(View.VISIBLE);
                    outsideView.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.outside_view:
                // Tapping the dim overlay closes whichever sheet is open, hides the overlay, and
                // dismisses the soft keyboard when a focused view holds a window token.
                hideSureInfo();
                if (selectProjectLayout.getVisibility() == View.VISIBLE) {
                    selectProjectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_out));
                    selectProjectLayout.getAnimation().setFillAfter(false);
                    selectProjectLayout.setVisibility(View.GONE);
                }
                outsideView.setVisibility(View.GONE);
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;

            case R.id.select_project_close_lout:
                selectProjectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_out));
                selectProjectLayout.getAnimation().setFillAfter(false);
                selectProjectLayout.setVisibility(View.GONE);
                outsideView.setVisibility(View.GONE);
                break;

            case R.id.next_btn:
                // At least one plan must be chosen; the picker is then swapped for the contact
                // form, with no exit animation on the picker.
                if (selectProjectAdapter.getSelectedIds().isEmpty()) {
                    ToastUtils.showToast(this, "请选择项目");
                    return;
                }
                selectProjectLayout.setVisibility(View.GONE);
                sureInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_in));
                sureInfoLayout.getAnimation().setFillAfter(false);
                sureInfoLayout.setVisibility(View.VISIBLE);
                outsideView.setVisibility(View.VISIBLE);
                break;

            case R.id.sure_info_close_lout:
                hideSureInfo();
                break;

            case R.id.name_delect_btn:
                nameEdit.setText("");
                break;

            case R.id.phone_delect_btn:
                phoneEdit.setText("");
                break;

            case R.id.department_delect_btn:
                departmentEdit.setText("");
                break;

            case R.id.sure_info_btn:
                // The loading dialog is shown before the request, and submitApply's callback
                // closes it.
                if (validateInput()) {
                    loadingDialog.show();
                    submitApply();
                }
                break;

            case R.id.title_left_lout:
                // Leaving through the title bar reports result code 1 only after a successful
                // apply or cancel.
                if (dataChanged) {
                    setResult(resultCode);
                }
                finish();
                break;

            case R.id.error_lout:
                // Retry: hide the error, show the spinner and fetch again.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadDetail();
                break;

            default:
                break;
        }
    }

    /**
     * Opens a dialog listing each plan's price from detail. It inflates a fresh layout each time
     * but reuses one adapter, and its close area cancels the dialog.
     */
    private void showPriceExplanation() {
        inflater = LayoutInflater.from(this);
        priceExplanationView = inflater.inflate(R.layout.price_explanation_dialog, null);
        priceExplanationCloseLayout = (RelativeLayout) priceExplanationView.findViewById(R.id.price_explanation_close_lout);
        priceExplanationRecyclerView = (RecyclerView) priceExplanationView.findViewById(R.id.price_explanation_recycler_view);

        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedStudiesDetailActivity.this);
        builder.setView(priceExplanationView);
        final Dialog explanationDialog = builder.show();
        priceExplanationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        planPriceAdapter.setPlans(detail.getEvent_plans());
        priceExplanationRecyclerView.setAdapter(planPriceAdapter);

        priceExplanationCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explanationDialog.cancel();
            }
        });
    }

    /**
     * Shows the reused bottom dialog with a freshly inflated cancel layout. Setting y to the
     * display height and width to match parent places it as a full-width sheet at the bottom edge.
     * Its go-cancel button opens the confirmation dialog and then dismisses the sheet; the close
     * button only dismisses it.
     */
    private void showCancelSheet() {
        View view = getLayoutInflater().inflate(R.layout.cancel_apply, null);
        cancelApplyDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = cancelApplyDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The changed attributes are applied through onWindowAttributesChanged before the dialog
        // is shown.
        cancelApplyDialog.onWindowAttributesChanged(lp);
        cancelApplyDialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
        cancelApplyDialog.show();
        goCancelButton = (Button) view.findViewById(R.id.go_cancel_btn);
        closeCancelButton = (Button) view.findViewById(R.id.close_cancel_btn);

        goCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
                cancelApplyDialog.cancel();
            }
        });

        closeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelApplyDialog.cancel();
            }
        });
    }

    /**
     * Asks for confirmation before cancelling; only the sure button shows the loading dialog and
     * calls cancelApply. It stores its inflated view in the same field the price dialog uses.
     */
    private void showCancelDialog() {
        inflater = LayoutInflater.from(this);
        priceExplanationView = inflater.inflate(R.layout.cancel_dialog, null);
        cancelButton = (Button) priceExplanationView.findViewById(R.id.cancel_btn);
        sureButton = (Button) priceExplanationView.findViewById(R.id.sure_btn);
        sureButton.setTextColor(ContextCompat.getColor(this, R.color.main_content_text));

        AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedStudiesDetailActivity.this);
        builder.setView(priceExplanationView);
        final Dialog explanationDialog = builder.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explanationDialog.cancel();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explanationDialog.cancel();
                loadingDialog.show();
                cancelApply();
            }
        });
    }

    /**
     * Each of the three editable fields gets the same pair of listeners: a text watcher that shows
     * the clear button while the text is non-empty, and a focus listener that shows it on focus
     * only if text exists and hides it on blur. INVISIBLE rather than GONE keeps the row's layout
     * steady. The remark field has no clear button.
     */
    private void bindInputWatchers() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: deleting the last character gives length 0 and hides the button; typing
                // one character shows it again.
                if (s.toString().length() == 0) {
                    nameDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    nameDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!nameEdit.getText().toString().isEmpty()) {
                        nameDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    nameDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    phoneDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    phoneDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!phoneEdit.getText().toString().isEmpty()) {
                        phoneDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    phoneDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        departmentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 0) {
                    departmentDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    departmentDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        departmentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!departmentEdit.getText().toString().isEmpty()) {
                        departmentDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    departmentDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Checks name, phone and department in that order after trimming whitespace, and shows a toast
     * only for the first empty one; the remark may be empty. Example: a filled name with a phone
     * of only spaces fails at the phone check, and the department is never looked at.
     */
    protected boolean validateInput() {
        boolean isValidated = false;
        if (nameEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
        } else if (phoneEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
        } else if (departmentEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "科室不能为空", Toast.LENGTH_SHORT).show();
        } else {
            isValidated = true;
        }
        return isValidated;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && sureInfoLayout.getVisibility() == View.VISIBLE) {
            sureInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_out));
            sureInfoLayout.getAnimation().setFillAfter(false);
            sureInfoLayout.setVisibility(View.GONE);
            outsideView.setVisibility(View.GONE);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && selectProjectLayout.getVisibility() == View.VISIBLE) {
            selectProjectLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_out));
            selectProjectLayout.getAnimation().setFillAfter(false);
            selectProjectLayout.setVisibility(View.GONE);
            outsideView.setVisibility(View.GONE);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
        } else {
            // When dataChanged is set, exiting reports result code 1, the same as the title bar's
            // back action.
            if (dataChanged) {
                setResult(resultCode);
            }
            return super.onKeyDown(keyCode, event);
        }
        // Returning true marks the key as handled, so the activity stays open.
        return true;
    }
}
