/*
 * Shows one remote consultation case, loaded by the id passed in the launching intent, and lets
 * the user add images to it as case documents. onCreate runs the setup in a fixed order: bind
 * views, create the gallery callback, build the gallery config that captures it, then start the
 * case-detail request and the document-list request side by side. The case reply fills the field
 * detail, and bindCaseDetail then shows or hides each section by the case status. The document
 * list and newly picked images share resourceList, whose index 0 is an empty placeholder that acts
 * as the add tile. Picked images are uploaded one request each; uploadingResources tracks the
 * entries still in flight so their tiles ignore taps until the request ends.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.CaseResourceAdapter;
import com.weltabex.doctorapp.adapter.PurposesAdapter;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.entity.DiagnosisInfo;
import com.weltabex.doctorapp.entity.PurposesInfo;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.GlideImageLoader;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ItemClickListener;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.widget.FullyGridLayoutManager;
import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.inter.IHandlerCallBack;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 会诊项目详情
 */
public class ConsultationDetailActivity extends BaseActivity implements View.OnClickListener, ItemClickListener {
    /**
     * Layouts that bindCaseDetail shows or hides by case status and content, plus the title and
     * retry areas that initViews wires to onClick.
     */
    private LinearLayout diagnosisInfoLayout, currentlyDiagnosisLayout, noDoctorLayout, doctorLayout, goCaseDataLayout, goProgressLayout,
            diagnosisHintLayout, outsideHospitalLayout, cancelLayout, allLayout, primaryDiagnosisLayout, consultationGistLayout,
            purposeLayout, diseaseDescLayout, titleLeftLayout;
    private RelativeLayout pastSurveyLayout, mySurveyLayout, supplementaryBackground, errorLayout;
    private ImageView doctorIconImage;
    private Button supplementaryQuestionButton, inputSurveyButton, titleRightButton;
    private ListView diagnosisListView;
    private TextView titleText, patientInfoText, originNoText, primaryDiagnosisText, purposeText, diagnosisTimeText, currentDoctorInfoText, currentIsPendedText,
            diagnosisText, impressionDiagnosisText, resultDoctorInfoText, consultationGistText, informalDiagnosisText, categoryText, diseaseDescText;
    private TextView currentConsultationDoctorTitle, diagnosisTitle, impressionDiagnosisTitle, informalDiagnosisTitle,
            consultationInfoTitle, categoryTitle, diseaseDescTitle, originNoTitle, patientTitle, primaryDiagnosisTitle, consultationGistTitle, purposeTitle;
    private PurposesAdapter purposeAdapter;
    /**
     * Null until the first successful case request. Each later successful load replaces it, and
     * bindCaseDetail and the click handlers read it.
     */
    private CaseDetail detail;
    private CardView menuCardView;
    /**
     * Case id taken from the intent extra "id". It goes into the case URL, the document-list
     * headers and every upload.
     */
    private String remoteCaseId;
    private ProgressBar loadingBar;

    private LinearLayout resourceLayout;
    private RecyclerView imageRecyclerView;
    private RelativeLayout uploadLayout;
    private CaseResourceAdapter resourceAdapter;
    /**
     * Backs the image grid, and its positions match adapter positions. loadResources always puts
     * an empty CaseResources at index 0, so onItemClick treats position 0 as the add tile and real
     * documents start at 1.
     */
    private List<CaseResources> resourceList = new ArrayList<>();
    /**
     * Paths from the latest gallery pick only. It is cleared on each pick, and the handler uses
     * its size to find the new entries at the tail of resourceList.
     */
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Entries whose upload request has started but not finished. uploadDocument adds the entry,
     * and both upload callbacks remove it.
     */
    private List<CaseResources> uploadingResources = new ArrayList<>();
    private FullyGridLayoutManager gridLayoutManager;
    private GalleryConfig galleryConfig;
    private IHandlerCallBack galleryCallback;
    private String logTag = "---example---";
    /**
     * The what-code that asks uploadHandler to start uploading the latest picked images.
     */
    private final int loadImagesMessage = 1;
    /**
     * Request code for the camera permission. It is checked in onRequestPermissionsResult and
     * passed on to the permission dialog so a retry comes back to the same case.
     */
    private final int cameraPermissionRequest = 123;
    private Handler uploadHandler;
    /**
     * Highest document rank so far. bindCaseDetail seeds it from the case, and each picked image
     * takes ++documentMaxRank. With a maximum of 5 and two images picked, they get ranks 6 and 7.
     * It stays 0 until the case has been bound.
     */
    private int documentMaxRank;

    /**
     * Looks up every view and sets up the image grid. It must run before loadCaseDetail and
     * loadResources, because their callbacks write to these fields.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);

        patientInfoText = (TextView) findViewById(R.id.patient_personal_info);
        originNoTitle = (TextView) findViewById(R.id.origin_no_title);
        originNoText = (TextView) findViewById(R.id.origin_no);

        consultationGistText = (TextView) findViewById(R.id.consultation_gist);
        primaryDiagnosisText = (TextView) findViewById(R.id.primary_diagnosis);
        purposeText = (TextView) findViewById(R.id.purpose_text);

        diagnosisTimeText = (TextView) findViewById(R.id.diagnosis_time);

        currentDoctorInfoText = (TextView) findViewById(R.id.current_doctor_info);
        resultDoctorInfoText = (TextView) findViewById(R.id.result_current_doctor_info);
        diagnosisText = (TextView) findViewById(R.id.diagnosis);
        impressionDiagnosisText = (TextView) findViewById(R.id.impression_diagnosis);
        currentIsPendedText = (TextView) findViewById(R.id.current_is_pended);

        consultationInfoTitle = (TextView) findViewById(R.id.consultation_info_title);
        patientTitle = (TextView) findViewById(R.id.patient_title);
        primaryDiagnosisTitle = (TextView) findViewById(R.id.primary_diagnosis_title);
        consultationGistTitle = (TextView) findViewById(R.id.consultation_gist_title);
        purposeTitle = (TextView) findViewById(R.id.purpose_title);

        diagnosisTitle = (TextView) findViewById(R.id.diagnosis_title);
        informalDiagnosisTitle = (TextView) findViewById(R.id.informal_diagnosis_title);
        informalDiagnosisText = (TextView) findViewById(R.id.informal_diagnosis);
        categoryTitle = (TextView) findViewById(R.id.category_title);
        categoryText = (TextView) findViewById(R.id.category);

        diseaseDescTitle = (TextView) findViewById(R.id.disease_desc_or_gross_specimen_title);
        diseaseDescText = (TextView) findViewById(R.id.disease_desc_or_gross_specimen);


        doctorLayout = (LinearLayout) findViewById(R.id.current_doctor_lout);
        noDoctorLayout = (LinearLayout) findViewById(R.id.current_no_doctor_lout);

        currentConsultationDoctorTitle = (TextView) findViewById(R.id.current_consultation_doctor_title);
        impressionDiagnosisTitle = (TextView) findViewById(R.id.impression_diagnosis_title);

        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        allLayout = (LinearLayout) findViewById(R.id.all_lout);
        diagnosisInfoLayout = (LinearLayout) findViewById(R.id.diagnosis_info_lout);
        currentlyDiagnosisLayout = (LinearLayout) findViewById(R.id.currently_diagnosis_lout);
        diagnosisHintLayout = (LinearLayout) findViewById(R.id.diagnosis_hint_lout);
        cancelLayout = (LinearLayout) findViewById(R.id.cancel_lout);
        outsideHospitalLayout = (LinearLayout) findViewById(R.id.outside_hospital_lout);
        goCaseDataLayout = (LinearLayout) findViewById(R.id.go_case_data_lout);
        goProgressLayout = (LinearLayout) findViewById(R.id.go_progress_lout);

        primaryDiagnosisLayout = (LinearLayout) findViewById(R.id.primary_diagnosis_lout);
        consultationGistLayout = (LinearLayout) findViewById(R.id.consultation_gist_lout);
        purposeLayout = (LinearLayout) findViewById(R.id.purpose_lout);
        diseaseDescLayout = (LinearLayout) findViewById(R.id.disease_desc_or_gross_specimen_lout);

        diagnosisListView = (ListView) findViewById(R.id.diagnosis_lv);
        doctorIconImage = (ImageView) findViewById(R.id.current_consultation_doctor_icon);

        supplementaryQuestionButton = (Button) findViewById(R.id.supplementary_question_btn);
        inputSurveyButton = (Button) findViewById(R.id.input_consultation_survey);
        menuCardView = (CardView) findViewById(R.id.menu_btn_cardview);
        pastSurveyLayout = (RelativeLayout) findViewById(R.id.past_survey_lout);
        mySurveyLayout = (RelativeLayout) findViewById(R.id.my_survey_lout);
        supplementaryBackground = (RelativeLayout) findViewById(R.id.supplementary_question_background);

        resourceLayout = (LinearLayout) findViewById(R.id.resource_lout);
        imageRecyclerView = (RecyclerView) findViewById(R.id.image_data_view);
        uploadLayout = (RelativeLayout) findViewById(R.id.upload_documents_lout);

        loadingBar = (ProgressBar) findViewById(R.id.loading);

        titleLeftLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        goCaseDataLayout.setOnClickListener(this);
        resultDoctorInfoText.setOnClickListener(this);
        doctorLayout.setOnClickListener(this);
        supplementaryQuestionButton.setOnClickListener(this);
        inputSurveyButton.setOnClickListener(this);
        pastSurveyLayout.setOnClickListener(this);
        mySurveyLayout.setOnClickListener(this);
        goProgressLayout.setOnClickListener(this);

        // Created once here. bindCaseDetail gives it the earlier rounds and attaches it to
        // diagnosisListView only when there is more than one purpose.
        purposeAdapter = new PurposesAdapter(this);

        titleText.setText(getResources().getString(R.string.consultation_detail_title));
        titleRightButton.setText("联系医生");
        titleRightButton.setTextSize(15);

        // Four-column grid. uploadDocument finds a tile's view through this manager by adapter
        // position.
        gridLayoutManager = new FullyGridLayoutManager(this, 4);
        imageRecyclerView.setLayoutManager(gridLayoutManager);


        // The adapter is built over resourceList and sends tile taps to onItemClick.
        // notifyDataSetChanged is called after the list changes.
        resourceAdapter = new CaseResourceAdapter(this, resourceList);
        resourceAdapter.setOnItemClickListener(this);
        imageRecyclerView.setAdapter(resourceAdapter);

    }

    /**
     * Sets up a tile's wave indicator on a 0 to 100 scale, with a white label of size 52 and a
     * translucent grey wave. It is called each time an upload starts on a tile.
     */
    private void styleWaveProgress(final WaveProgressView waveProgressView) {
        waveProgressView.setMaxProgress(100);
        waveProgressView.setText("#ffffff", 52);
        waveProgressView.setWaveColor("#66bbbbbb");
        waveProgressView.setmWaveSpeed(100);
    }

    /**
     * Uploads one image file for the tile at the given adapter position, along with the case id
     * and the rank. Nothing is sent when that tile's view is not laid out. The entry is then left
     * untouched, so it is neither marked in flight nor updated, and a later tap on it calls this
     * again.
     */
    private void uploadDocument(String picturePath, final int index, int rank) {

        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("remote_case_id", remoteCaseId);
        params.put("rank", String.valueOf(rank));
        Map<String, File> fileMap = new HashMap<>();
        // The file goes in the multipart field "file_path". The token, case id and rank go in the
        // params map.
        fileMap.put("file_path", new File(picturePath));

        String url = "https://api.example/api/v4/remote_case_documents?";

        // Returns null for a position that has no view yet, which is why uploadHandler waits
        // briefly after a pick before calling this.
        View view = gridLayoutManager.findViewByPosition(index);
        if (view != null) {
            CaseResourceAdapter.CaseResourceViewHolder holder = (CaseResourceAdapter.CaseResourceViewHolder) imageRecyclerView.getChildViewHolder(view);
            final WaveProgressView waveProgressView = (WaveProgressView) holder.itemView.findViewById(R.id.waveProgressbar);
            styleWaveProgress(waveProgressView);
            // The entry object is captured, so the callbacks update this object even if
            // loadResources has since cleared and refilled resourceList.
            final CaseResources entry = resourceList.get(index);
            uploadingResources.add(entry);
            HttpHelper.getInstance(ConsultationDetailActivity.this).uploadFilesWithProgress(url, params, fileMap, new HttpHelper.UploadCallback() {
                @Override
                public void onProgress(int bytesWritten, int contentLength) {
                    waveProgressView.setCurrent(bytesWritten, bytesWritten + "%");
                }

                @Override
                public void onFailure(IOException e) {
                    // On a transport failure the indicator stays visible with a failure label. The
                    // entry leaves the in-flight list and is marked failed, so tapping the tile
                    // retries the upload with the same position and rank.
                    waveProgressView.setVisibility(View.VISIBLE);
                    waveProgressView.setCurrent(0, "上传失败");
                    uploadingResources.remove(entry);
                    entry.setIs_successed(false);
                    // Transport failures have no status or body, so they are reported as code 500
                    // with an empty body.
                    AppUtils.handleHttpError(500, currentContext, "");
                }

                @Override
                public void onSuccess(String json, okhttp3.Response response) {
                    // The entry is removed before the status is checked, so the tile becomes
                    // tappable again whatever the reply.
                    uploadingResources.remove(entry);
                    // Both 200 and 201 count as success. The server's id, path and url are copied
                    // into the entry captured when the upload started, which the pager later reads.
                    if (response.code() == 200 || response.code() == 201) {
                        CaseResources resource = new Gson().fromJson(json, CaseResources.class);
                        waveProgressView.setVisibility(View.GONE);
                        entry.setIs_successed(true);
                        entry.setId(resource.getId());
                        entry.setDocument_path(resource.getDocument_path());
                        entry.setDocument_url(resource.getDocument_url());
                    } else {
                        // A non-2xx reply is shown like a transport failure, but handleHttpError
                        // gets the real status code and response body.
                        waveProgressView.setVisibility(View.VISIBLE);
                        waveProgressView.setCurrent(0, "上传失败");
                        entry.setIs_successed(false);
                        AppUtils.handleHttpError(response.code(), currentContext, json);
                    }
                }
            }, index);
        }

    }


    /**
     * Fetches the case with the token in the Authorization header. A 200 or 201 reply is parsed
     * into detail and bound. A transport failure or any other status hides the content and shows
     * the error layout, whose tap retries the request.
     */
    private void loadCaseDetail() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        String url = "https://api.example/api" + (ApiPaths.remoteCasePath(remoteCaseId));
        HttpHelper.getInstance(this).get(url, headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                allLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String json, okhttp3.Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    // Replaces any earlier detail, so a retry rebinds everything from the new
                    // reply.
                    detail = gson.fromJson(json, CaseDetail.class);
                    bindCaseDetail();
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    allLayout.setVisibility(View.GONE);
                    AppUtils.handleHttpError(response.code(), currentContext, json);
                }
                // Runs after both branches, so the loading bar is hidden whether the status was
                // accepted or not.
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    /**
     * Maps the case onto the screen and does nothing while detail is null. It reads
     * purposes_info.get(0) unconditionally, so the case must have at least one purpose. Status
     * picks one of three branches: "canceled", "pending" or "preparing", and every other status
     * including "transferred" and "sent".
     */
    private void bindCaseDetail() {
        if (detail != null) {
            // Seeds the rank counter so images picked after this load follow the server's highest
            // rank.
            documentMaxRank = detail.getDocument_max_rank();

            // Patient name, gender and age on one line, separated by runs of spaces.
            patientInfoText.setText(detail.getPatient_name() + "     " + detail.getPatient_gender() + "    " + detail.getPatient_age());
            categoryText.setText(detail.getCategory_desc());
            if (detail.getPrimary_diagnosis() != null && !detail.getPrimary_diagnosis().isEmpty()) {
                primaryDiagnosisText.setText(detail.getPrimary_diagnosis());
                primaryDiagnosisLayout.setVisibility(View.VISIBLE);
            } else {
                primaryDiagnosisLayout.setVisibility(View.GONE);
            }
            if (detail.getPurpose() != null && !detail.getPurpose().isEmpty()) {
                purposeText.setText(detail.getPurpose());
                purposeLayout.setVisibility(View.VISIBLE);
            } else {
                purposeLayout.setVisibility(View.GONE);
            }
            // The case id is shown as the origin number.
            originNoText.setText(detail.getId());

            // The upload area is shown only for the pathology and radiology categories. Other
            // categories can still view documents but get no upload area.
            if (detail.getCategory().equals("remote_case_pathology") || detail.getCategory().equals("remote_case_radiology")) {
                uploadLayout.setVisibility(View.VISIBLE);
            } else {
                uploadLayout.setVisibility(View.GONE);
            }

            // The consultation basis comes from the first purpose's category, turned into a
            // display name by TextUtil.getCategoryName.
            if (detail.getPurposes_info().get(0).getCategory() != null && !detail.getPurposes_info().get(0).getCategory().isEmpty()) {
                consultationGistText.setText(TextUtil.getCategoryName(detail.getPurposes_info().get(0).getCategory()));
                consultationGistLayout.setVisibility(View.VISIBLE);
            } else {
                consultationGistLayout.setVisibility(View.GONE);
            }


            // With a single purpose the description is shown here. With more, it is attached to
            // the last earlier round at the end of this method. Its title depends on the category,
            // and other categories keep whatever title the layout has.
            if (detail.getDisease_desc_or_gross_specimen() != null && !detail.getDisease_desc_or_gross_specimen().isEmpty() && detail.getPurposes_info().size() == 1) {
                if (detail.getCategory().equals("remote_case_pathology")) {
                    diseaseDescTitle.setText("大体标本:");
                } else if (detail.getCategory().equals("remote_case_radiology")) {
                    diseaseDescTitle.setText("病情描述:");
                }

                diseaseDescText.setText(detail.getDisease_desc_or_gross_specimen());
                diseaseDescLayout.setVisibility(View.VISIBLE);
            } else {
                diseaseDescLayout.setVisibility(View.GONE);
            }

            // Visible by default. Only the "transferred" status hides it again below.
            resourceLayout.setVisibility(View.VISIBLE);


            // A canceled case shows the no-doctor and cancel layouts, hides the menu, turns titles
            // and contents to the cancel colours and uses the cancel doctor mark.
            if (detail.getStatus().equals("canceled")) {
                noDoctorLayout.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.VISIBLE);

                menuCardView.setVisibility(View.GONE);

                consultationInfoTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                categoryTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                categoryText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                patientTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                patientInfoText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                originNoTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                originNoText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                primaryDiagnosisTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                primaryDiagnosisText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                consultationGistTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                consultationGistText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                purposeTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                purposeText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                diseaseDescTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                diseaseDescText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                informalDiagnosisTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_title_color));
                informalDiagnosisText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                currentConsultationDoctorTitle.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));
                currentIsPendedText.setTextColor(ContextCompat.getColor(this, R.color.cancel_content_color));

                doctorIconImage.setBackgroundResource(R.mipmap.cancel_doctor_mark);
            } else if (detail.getStatus().equals("pending") || detail.getStatus().equals("preparing")) {
                noDoctorLayout.setVisibility(View.VISIBLE);
                menuCardView.setVisibility(View.GONE);
                titleRightButton.setVisibility(View.GONE);
                doctorIconImage.setBackgroundResource(R.mipmap.cancel_doctor_mark);
                if (detail.getRemote_case_survey() != null && detail.getPurposes_info().size() > 1) {
                    pastSurveyLayout.setVisibility(View.VISIBLE);
                } else {
                    pastSurveyLayout.setVisibility(View.GONE);
                }

            } else {
                // The first purpose is the current round. Its first diagnosis entry is treated as
                // the current consultant throughout this branch and in onClick.
                List<DiagnosisInfo> diagnosisInfos = detail.getPurposes_info().get(0).getDiagnosis_info();

                // A consultant is assigned and the case is not transferred. The doctor card is
                // shown, then replaced by the result block if a diagnosis time exists.
                if (diagnosisInfos.size() > 0 && !detail.getStatus().equals("transferred")) {
                    titleRightButton.setVisibility(View.VISIBLE);
                    doctorLayout.setVisibility(View.VISIBLE);

                    // Html.fromHtml renders the consultant's title in grey #666666 after the name.
                    currentDoctorInfoText.setText(Html.fromHtml(diagnosisInfos.get(0).getConsultant().getName() + "   <font color=#666666>" + detail.getPurposes_info().get(0).getDiagnosis_info().get(0).getConsultant().getNormalize_title() + "</font>"));

                    // A non-null diagnosed_at means the diagnosis is in, so the doctor card gives
                    // way to the result block with doctor, date and diagnosis text.
                    if (diagnosisInfos.get(0).getDiagnosed_at() != null) {
                        resultDoctorInfoText.setText(diagnosisInfos.get(0).getConsultant().getName() + "  " + diagnosisInfos.get(0).getConsultant().getNormalize_title());

                        doctorLayout.setVisibility(View.GONE);
                        currentlyDiagnosisLayout.setVisibility(View.VISIBLE);

                        diagnosisText.setText(diagnosisInfos.get(0).getDiagnosis());
                        diagnosisTimeText.setText(TextUtil.formatDate(diagnosisInfos.get(0).getDiagnosed_at()));

                        diagnosisHintLayout.setVisibility(View.VISIBLE);
                        menuCardView.setVisibility(View.VISIBLE);

                        // With a survey already filed, the input button is hidden and the survey
                        // link shows as past or own depending on whether earlier rounds exist.
                        // Only "sent" keeps the supplementary-question background. Any other
                        // status also hides the menu.
                        if (detail.getRemote_case_survey() != null) {
                            inputSurveyButton.setVisibility(View.GONE);
                            if (detail.getPurposes_info().size() > 1) {
                                pastSurveyLayout.setVisibility(View.VISIBLE);
                            } else {
                                mySurveyLayout.setVisibility(View.VISIBLE);
                            }

                            if (detail.getStatus().equals("sent")) {
                                supplementaryBackground.setVisibility(View.VISIBLE);
                            } else {
                                supplementaryBackground.setVisibility(View.GONE);
                                menuCardView.setVisibility(View.GONE);
                            }

                        } else {
                            // No survey yet, so the button to submit one is offered.
                            inputSurveyButton.setVisibility(View.VISIBLE);
                        }


                        // Each of the three diagnosis fields shows together with its title only
                        // when it is non-null and non-empty. Otherwise both are hidden.
                        if (diagnosisInfos.get(0).getDiagnosis() != null && !diagnosisInfos.get(0).getDiagnosis().isEmpty()) {
                            diagnosisText.setVisibility(View.VISIBLE);
                            diagnosisText.setText(diagnosisInfos.get(0).getDiagnosis());
                            diagnosisTitle.setVisibility(View.VISIBLE);
                        } else {
                            diagnosisTitle.setVisibility(View.GONE);
                            diagnosisText.setVisibility(View.GONE);
                        }
                        if (diagnosisInfos.get(0).getImpression_diagnosis() != null && !diagnosisInfos.get(0).getImpression_diagnosis().isEmpty()) {
                            impressionDiagnosisText.setVisibility(View.VISIBLE);
                            impressionDiagnosisText.setText(diagnosisInfos.get(0).getImpression_diagnosis());
                            impressionDiagnosisTitle.setVisibility(View.VISIBLE);
                        } else {
                            impressionDiagnosisTitle.setVisibility(View.GONE);
                            impressionDiagnosisText.setVisibility(View.GONE);
                        }

                        if (diagnosisInfos.get(0).getInformal_diagnosis() != null && !diagnosisInfos.get(0).getInformal_diagnosis().isEmpty()) {
                            informalDiagnosisText.setVisibility(View.VISIBLE);
                            informalDiagnosisText.setText(diagnosisInfos.get(0).getInformal_diagnosis());
                            informalDiagnosisTitle.setVisibility(View.VISIBLE);
                        } else {
                            informalDiagnosisTitle.setVisibility(View.GONE);
                            informalDiagnosisText.setVisibility(View.GONE);
                        }

                    } else {
                        // Assigned but not yet diagnosed: the past-survey link follows only
                        // whether a survey exists, with no check on the number of rounds.
                        if (detail.getRemote_case_survey() != null) {
                            pastSurveyLayout.setVisibility(View.VISIBLE);
                        } else {
                            pastSurveyLayout.setVisibility(View.GONE);
                        }

                        mySurveyLayout.setVisibility(View.GONE);
                        menuCardView.setVisibility(View.GONE);
                        currentlyDiagnosisLayout.setVisibility(View.GONE);

                    }
                } else if (detail.getStatus().equals("transferred")) {
                    noDoctorLayout.setVisibility(View.GONE);
                    titleRightButton.setVisibility(View.GONE);
                } else {
                    // Not transferred and no diagnosis entries, so no consultant is assigned yet.
                    noDoctorLayout.setVisibility(View.VISIBLE);
                }

                // Transferred cases show the outside-hospital notice and hide the documents area
                // that was made visible above.
                if (detail.getStatus().equals("transferred")) {
                    outsideHospitalLayout.setVisibility(View.VISIBLE);
                    resourceLayout.setVisibility(View.GONE);
                }
            }

            // Runs after every status branch, so can_touch alone decides the chat button. For
            // example, a pending case hides it above, but can_touch true shows it again here.
            if (detail.isCan_touch()) {
                titleRightButton.setVisibility(View.VISIBLE);
            } else {
                titleRightButton.setVisibility(View.GONE);
            }

            // With more than one purpose, the rounds after the first are listed as earlier rounds.
            if (detail.getPurposes_info().size() > 1) {
                diagnosisInfoLayout.setVisibility(View.VISIBLE);
                diagnosisHintLayout.setVisibility(View.VISIBLE);
                // The earlier rounds are a copy without the first purpose, so detail keeps the
                // current one that the chat button and doctor click handlers read with get(0).
                List<PurposesInfo> purposesInfoList = new ArrayList<>(detail.getPurposes_info().subList(1, detail.getPurposes_info().size()));

                // The copy is a new list holding the same objects, so these flags also change on
                // the items inside detail.
                for (int i = 0; i < purposesInfoList.size(); i++) {
                    purposesInfoList.get(i).setIs_pulled(false);
                }
                // The last earlier round carries the case description, titled by category as in
                // the single-purpose case above.
                purposesInfoList.get(purposesInfoList.size() - 1).setDisease_desc_or_gross_specimen(detail.getDisease_desc_or_gross_specimen());
                if (detail.getCategory().equals("remote_case_pathology")) {
                    purposesInfoList.get(purposesInfoList.size() - 1).setDisease_specimen_title("大体标本：");
                } else if (detail.getCategory().equals("remote_case_radiology")) {
                    purposesInfoList.get(purposesInfoList.size() - 1).setDisease_specimen_title("病情描述：");
                }
                purposeAdapter.setPurposes(purposesInfoList);
                diagnosisListView.setAdapter(purposeAdapter);
            } else {
                diagnosisInfoLayout.setVisibility(View.GONE);
            }

            // When the menu is hidden but the hint is shown, the hint's margins are set to zero.
            // The cast assumes the hint sits in a LinearLayout.
            if (menuCardView.getVisibility() == View.GONE && diagnosisHintLayout.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) diagnosisHintLayout.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                diagnosisHintLayout.setLayoutParams(params);
            }


            // The content is shown and the error view hidden only after every section has been
            // set.
            allLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the grid to just the add tile, then requests the case's documents with the token and
     * case id as headers. On 200 or 201 only entries whose content type contains "image" are
     * appended, each marked as uploaded. Any other status leaves the list unchanged and shows
     * nothing.
     */
    private void loadResources() {
        resourceList.clear();
        // Placeholder at index 0. It is added before the request, so it is present whether or not
        // the request succeeds.
        CaseResources mCaseResources = new CaseResources();
        resourceList.add(mCaseResources);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("remote_case_id", remoteCaseId);

        String url = "https://api.example/api/v4/remote_case_documents?";
        HttpHelper.getInstance(this).get(url, headers, new HttpHelper.ResponseCallback() {
            // On failure the error view is shown; tapping it reloads the details and the documents.
            @Override
            public void onFailure(IOException e) {
                errorLayout.setVisibility(View.VISIBLE);
                allLayout.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String json, okhttp3.Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Type listType = new TypeToken<LinkedList<CaseResources>>() {
                    }.getType();
                    // The reply is parsed as a list, and its image entries are copied into
                    // resourceList after the placeholder.
                    List<CaseResources> tempList = new Gson().fromJson(json, listType);
                    for (int i = 0; i < tempList.size(); i++) {
                        tempList.get(i).setIs_successed(true);
                        // content_type must be non-null for every entry in the reply, because
                        // contains is called on it.
                        if (tempList.get(i).getContent_type().contains("image")) {
                            resourceList.add(tempList.get(i));
                        }
                    }
                    resourceAdapter.notifyDataSetChanged();
                }
            }
        }, this);
    }

    /**
     * Gallery setup: multiple selection up to 9 images, a camera entry, and pictures stored under
     * "/<package name>/Pictures". It captures galleryCallback, so createGalleryCallback must run
     * first. It is rebuilt after each successful pick.
     */
    private void buildGalleryConfig() {
        galleryConfig = new GalleryConfig.Builder()
                .imageLoader(new GlideImageLoader())    // ImageLoader 加载框架
                .iHandlerCallBack(galleryCallback)     // 监听接口
                .provider("com.weltabex.doctorapp.FileProvider")   // provider
                .multiSelect(true, 9)   // 多选，最多 9 张
                .isShowCamera(true)     // 显示相机
                .filePath("/" + getPackageName() + "/Pictures")          // 图片存放路径
                .build();
    }

    /**
     * Receives the gallery result. Only onSuccess changes state; the other callbacks just log.
     */
    private void createGalleryCallback() {
        // 创建监听
        galleryCallback = new IHandlerCallBack() {
            @Override
            public void onStart() {

                Log.i(logTag, "onStart: 开启");
            }

            @Override
            public void onSuccess(List<String> photoList) {
                Log.i(logTag, "onSuccess: 返回数据");
                // Cleared so the handler uploads only this pick and not images from earlier picks.
                selectedPaths.clear();
                for (String path : photoList) {
                    // Each picked path becomes an entry built from the path, false and the next
                    // rank, added after the existing tiles.
                    CaseResources mCaseResources = new CaseResources(path, false, ++documentMaxRank);
                    resourceList.add(mCaseResources);
                    selectedPaths.add(path);
                }
                resourceAdapter.notifyDataSetChanged();
                buildGalleryConfig();
                // The 100 ms delay gives the grid time to lay out the new tiles. uploadDocument
                // looks tiles up by position and sends nothing for a tile that has no view.
                uploadHandler.sendEmptyMessageDelayed(loadImagesMessage, 100);
            }

            @Override
            public void onCancel() {
                Log.i(logTag, "onCancel: 取消");
            }

            @Override
            public void onFinish() {
                Log.i(logTag, "onFinish: 结束");
            }

            @Override
            public void onError() {
                Log.i(logTag, "onError: 出错");
            }
        };
    }

    /**
     * Opens the gallery only once camera permission is granted. Otherwise it asks for it, and
     * onRequestPermissionsResult opens the gallery if the user grants it.
     */
    private void openGallery() {
        if (ContextCompat.checkSelfPermission(ConsultationDetailActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ConsultationDetailActivity.this, new String[]{Manifest.permission.CAMERA},
                    cameraPermissionRequest);
        } else {
            com.yancy.gallerypick.config.GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(ConsultationDetailActivity.this);
        }
    }

    /**
     * Position 0 is the add tile. Every other position is a document at the same index in
     * resourceList.
     */
    @Override
    public void onItemClick(View view, final int index) {

        if (index == 0) {
            galleryConfig.getBuilder().isOpenCamera(false).build();
            openGallery();
        } else {
            // A tile whose upload is still running ignores taps. Entries that failed are retried
            // with their original position and rank. Tapping an entry that succeeded opens the
            // pager instead.
            if (uploadingResources.contains(resourceList.get(index))) return;
            if (!resourceList.get(index).is_successed()) {
                uploadDocument(resourceList.get(index).getPath(), index, resourceList.get(index).getRank());
            } else {
                List<String> documentUrls = new ArrayList<>();
                List<String> documentPaths = new ArrayList<>();
                List<String> resourceIds = new ArrayList<>();
                // Starts at 1 to skip the placeholder, so the pager's positions are one less than
                // the grid's. Tapping grid position 3 opens the pager at IMAGE_POSITION 2, the
                // third document, and image_count equals the array length.
                for (int i = 1; i < resourceList.size(); i++) {
                    documentUrls.add(resourceList.get(i).getDocument_url());
                    documentPaths.add(resourceList.get(i).getDocument_path());
                    resourceIds.add(resourceList.get(i).getId());
                }

                // The three arrays have the same length and order, so urls[i], paths[i] and ids[i]
                // describe the same document.
                final int MAX_COUNT = documentUrls.size();
                String[] urls = new String[MAX_COUNT];
                String[] paths = new String[MAX_COUNT];
                String[] ids = new String[MAX_COUNT];

                for (int i = 0; i < urls.length; i++) {
                    urls[i] = documentUrls.get(i);
                }
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = documentPaths.get(i);
                }
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = resourceIds.get(i);
                }

                Intent intent = new Intent();
                intent.putExtra("IMAGES", urls);
                intent.putExtra("PATHS", paths);
                intent.putExtra("ids", ids);
                intent.putExtra("mark", "YES");
                intent.putExtra("image_count", resourceList.size() - 1);
                intent.putExtra("IMAGE_POSITION", index - 1);
                intent.setClass(ConsultationDetailActivity.this, ImagePagerActivity.class);
                // Request code 4 is the one onActivityResult checks to decide whether to reload
                // documents.
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * When the pager returns result code 1, the document list is fetched again from the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == 1) {
                    loadResources();
                }
                break;
        }
    }

    /**
     * Routes taps on the views registered in initViews. The chat button checks that detail is set,
     * and the survey links check that a survey exists. The other cases read detail directly.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            // Group chat opens only when the chat client instance exists, the case has a group id
            // and the current round has a diagnosis entry. The first consultant's name is passed
            // along with the group id, and Commbean.is_Refresh is then set to true.
            case R.id.title_right_btn:
                if (detail != null && detail.getPurposes_info().size() > 0) {
                    List<DiagnosisInfo> diagnosisInfoList = detail.getPurposes_info().get(0).getDiagnosis_info();

                    if (RongIM.getInstance() != null && detail.getIm_group_id() != null && diagnosisInfoList.size() > 0) {
                        RongIM.getInstance().startGroupChat(ConsultationDetailActivity.this, detail.getIm_group_id(), diagnosisInfoList.get(0).getConsultant().getName());
                        Commbean.is_Refresh = true;
                    }
                }
                break;
            case R.id.title_left_lout:
                finish();
                break;
            // Both the supplementary-question and survey-input screens get the case id and its
            // category.
            case R.id.supplementary_question_btn:
                intent.putExtra("id", detail.getId());
                intent.putExtra("Category", detail.getCategory());
                intent.setClass(ConsultationDetailActivity.this, SupplementaryQuestionsActivity.class);
                startActivity(intent);
                break;
            case R.id.input_consultation_survey:
                intent.putExtra("id", detail.getId());
                intent.putExtra("Category", detail.getCategory());
                intent.setClass(ConsultationDetailActivity.this, SubmitConsultationSurveyActivity.class);
                startActivity(intent);
                break;
            // The own-survey and past-survey links open the same survey screen with is_me set to
            // true.
            case R.id.my_survey_lout:
                if (detail.getRemote_case_survey() != null) {
                    intent.putExtra("is_me", true);
                    intent.putExtra("Survey", detail.getRemote_case_survey());
                    intent.setClass(ConsultationDetailActivity.this, ShowConsultationSurveyActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.past_survey_lout:
                if (detail.getRemote_case_survey() != null) {
                    intent.putExtra("is_me", true);
                    intent.putExtra("Survey", detail.getRemote_case_survey());
                    intent.setClass(ConsultationDetailActivity.this, ShowConsultationSurveyActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.go_case_data_lout:
                intent.putExtra("id", detail.getId());
                intent.setClass(ConsultationDetailActivity.this, ApplicationCaseDataActivity.class);
                startActivity(intent);
                break;
            // The doctor card and the diagnosing doctor's name both open the introduction for the
            // current round's first consultant.
            case R.id.current_doctor_lout:
                intent.putExtra("consultant", detail.getPurposes_info().get(0).getDiagnosis_info().get(0).getConsultant());
                intent.setClass(ConsultationDetailActivity.this, DoctorIntroductionActivity.class);
                startActivity(intent);
                break;
            case R.id.result_current_doctor_info:
                intent.putExtra("consultant", detail.getPurposes_info().get(0).getDiagnosis_info().get(0).getConsultant());
                intent.setClass(ConsultationDetailActivity.this, DoctorIntroductionActivity.class);
                startActivity(intent);
                break;
            // Retry hides the error view, shows the loading bar and reloads both the case and its
            // documents.
            case R.id.error_lout:
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadCaseDetail();
                loadResources();
                break;
            case R.id.go_progress_lout:
                intent.putExtra("id", detail.getId());
                intent.setClass(this, ConsultationProgressActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Setup order matters: the case id is read before any request, and initViews runs before the
     * requests whose callbacks write to views. createGalleryCallback runs before
     * buildGalleryConfig, which captures the callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_detail);

        remoteCaseId = getIntent().getStringExtra("id");

        App.putActivity(this, "ConsultationDetailActivity");

        // Built with no Looper argument, so it uses the creating thread's Looper and handleMessage
        // runs on the main thread.
        uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case loadImagesMessage:
                        // The newly picked entries are the last selectedPaths.size() items. With
                        // six entries (the placeholder, three documents and two new images) and
                        // two paths, positions 4 and 5 are uploaded with their own ranks.
                        for (int i = 0; i < selectedPaths.size(); i++) {
                            uploadDocument(selectedPaths.get(i), resourceList.size() - selectedPaths.size() + i,
                                    resourceList.get(resourceList.size() - selectedPaths.size() + i).getRank());
                        }

                        break;
                }
            }
        };

        initViews();
        createGalleryCallback();
        buildGalleryConfig();
        loadCaseDetail();
        loadResources();

    }

    /**
     * Handles the camera permission answer. An empty result array does nothing. A grant opens the
     * gallery. A denial shows a settings dialog when no rationale should be shown, and otherwise
     * shows a rationale dialog that asks again with the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case cameraPermissionRequest: {

                if (grantResults.length == 0) {
                    break;
                }
                int grantResult = grantResults[0];

                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    com.yancy.gallerypick.config.GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(ConsultationDetailActivity.this);
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(ConsultationDetailActivity.this, Manifest.permission.CAMERA)) {
                        DialogUtils.showSettingsDialog(ConsultationDetailActivity.this, getResources().getString(R.string.open_camera_hint_again));
                    } else {
                        DialogUtils.showPermissionDialog(ConsultationDetailActivity.this, cameraPermissionRequest, getResources().getString(R.string.open_camera_hint),
                                Manifest.permission.CAMERA);
                    }
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
