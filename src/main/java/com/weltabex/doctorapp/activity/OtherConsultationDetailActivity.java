/*
 * Shows one remote consultation case, chosen by the "id" intent extra, and lets the doctor fill in
 * its purpose and the category-specific disease description or gross specimen text, attach images,
 * and then invite experts. onCreate binds the views, builds the gallery callback before the
 * gallery config that holds it, and starts two loads: the case detail (plus an upload-guide URL)
 * and the case's image documents. caseResourcesList is shared by the grid adapter, the upload code
 * and the tap handler, and loadCaseImages puts an empty placeholder "add" tile at index 0, so
 * image positions are offset by one. Picked images get ranks that continue from the server's
 * maximum rank and are uploaded shortly afterwards through a Handler message. Text edits come back
 * through onActivityResult, after which refreshInviteButton decides again whether the invite
 * button is clickable.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.CaseResourceAdapter;
import com.weltabex.doctorapp.entity.CaseDetail;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.GlideImageLoader;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ItemClickListener;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.widget.FullyGridLayoutManager;
import com.yancy.gallerypick.config.GalleryConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the item click listener of the image grid
 * adapter.
 */
public class OtherConsultationDetailActivity extends BaseActivity implements View.OnClickListener, ItemClickListener {

    private LinearLayout titleLeftLayout;
    private LinearLayout allLayout;
    private RelativeLayout errorLayout; //错误布局，点击后重新加载请求异常页面
    private ProgressBar loadingBar;

    private TextView titleView;
    private TextView originNoView;
    private TextView createdAtView;
    private TextView patientInfoView;

    private TextView categoryDescView;

    private RelativeLayout addPurposesLayout;   //添加目的布局
    private RelativeLayout addDiseaseDescLayout;    //添加病情描述布局
    private RelativeLayout addGrossSpecimenLayout;  //添加大体标本布局
    private RelativeLayout diseaseDescTitleLayout;
    private RelativeLayout grossSpecimenTitleLayout;

    private TextView purposeContent;
    private TextView diseaseDescContent;
    private TextView grossSpecimenContent;

    private LinearLayout purposeEditLayout; //编辑父布局
    private LinearLayout diseaseDescEditLayout;
    private LinearLayout grossSpecimenEditLayout;

    private Button inviteButton;    //邀请专家会诊
    private TextView howUploadView;

    /**
     * Shown when the invite is confirmed and cancelled in both the success and failure callbacks
     * of the invite request.
     */
    private Dialog loadingDialog;
    private FullyGridLayoutManager layoutManager;

    /**
     * Null until the detail request succeeds; onClick and refreshInviteButton read its category to
     * pick the editor extras and the required sections.
     */
    private CaseDetail caseDetail;
    private List<CaseResources> caseResourcesList = new ArrayList<>(); //图片集合
    private RecyclerView imageRecyclerView;
    private CaseResourceAdapter imageAdapter;

    /**
     * Rebuilt after every gallery pick and changed in onItemClick before the picker opens.
     */
    private GalleryConfig galleryConfig;
    /**
     * Must be assigned before initGalleryConfig runs, because the builder takes the reference held
     * at build time.
     */
    private com.yancy.gallerypick.inter.IHandlerCallBack galleryCallback;
    /**
     * Paths from the latest gallery pick only; the handler uploads these, and they match the last
     * entries appended to caseResourcesList.
     */
    private List<String> pendingImagePaths = new ArrayList<>();
    /**
     * Entries whose upload is in flight; onItemClick checks membership with contains, so a tile is
     * ignored from upload start until a callback removes it.
     */
    private List<CaseResources> uploadingResources = new ArrayList<>();

    private String caseId;
    /**
     * Filled from the guide request's "url" field and passed unchanged to the help web page.
     */
    private String howUploadUrl;
    /**
     * Seeded from the case's maximum document rank and pre-incremented for each picked image, so a
     * case at rank 5 that picks two images assigns 6 and 7.
     */
    private int maxRank;

    private String logTag = "---consultation---";
    /**
     * Request code for the purpose editor, matched by case 1 in onActivityResult; codes 2, 3 and 4
     * are written as literals below.
     */
    private final int startRequestCode = 1;
    /**
     * Shared by requestPermissions and the camera branch of onRequestPermissionsResult, and handed
     * to the rationale dialog for the repeated request.
     */
    private final int cameraRequestCode  =123;

    /**
     * Needs setContentView to have run first, since every lookup reads the inflated layout.
     */
    private void initViews(){
        titleView = findViewById(R.id.title_content);
        originNoView = findViewById(R.id.origin_no);
        createdAtView = findViewById(R.id.created_at);
        patientInfoView = findViewById(R.id.patient_personal_info);

        titleLeftLayout = findViewById(R.id.title_left_lout);
        allLayout = findViewById(R.id.all_lout);
        errorLayout = findViewById(R.id.error_lout);
        imageRecyclerView = findViewById(R.id.image_data_view);
        categoryDescView = findViewById(R.id.category_desc);

        addPurposesLayout = findViewById(R.id.add_purposes_lout);
        addDiseaseDescLayout = findViewById(R.id.add_disease_desc_lout);
        addGrossSpecimenLayout = findViewById(R.id.add_gross_specimen_lout);

        diseaseDescTitleLayout = findViewById(R.id.disease_desc_title_lout);
        grossSpecimenTitleLayout = findViewById(R.id.gross_specimen_title_lout);

        purposeContent = findViewById(R.id.purpose_content);
        diseaseDescContent = findViewById(R.id.disease_desc_content);
        grossSpecimenContent = findViewById(R.id.gross_specimen_content);

        purposeEditLayout = findViewById(R.id.purpose_edit_lout);
        diseaseDescEditLayout = findViewById(R.id.disease_desc_edit_lout);
        grossSpecimenEditLayout = findViewById(R.id.gross_specimen_edit_lout);

        inviteButton = findViewById(R.id.invite_experts_btn);
        howUploadView = findViewById(R.id.how_upload);

        loadingBar = findViewById(R.id.loading);
        // Built once with an empty message and reused for each invite request.
        loadingDialog = DialogUtils.createLoadingDialog(this, "");

        titleLeftLayout.setOnClickListener(this);
        addPurposesLayout.setOnClickListener(this);
        addDiseaseDescLayout.setOnClickListener(this);
        addGrossSpecimenLayout.setOnClickListener(this);
        purposeEditLayout.setOnClickListener(this);
        diseaseDescEditLayout.setOnClickListener(this);
        grossSpecimenEditLayout.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        howUploadView.setOnClickListener(this);

        titleView.setText(R.string.consultation_detail_title);

        // Four-column grid; the adapter holds caseResourcesList itself, so list changes appear
        // once notifyDataSetChanged is called.
        layoutManager = new FullyGridLayoutManager(this, 4);
        imageRecyclerView.setLayoutManager(layoutManager);
        imageAdapter = new CaseResourceAdapter(this, caseResourcesList);
        imageAdapter.setOnItemClickListener(this);
        imageRecyclerView.setAdapter(imageAdapter);
    }

    /**
     * Prepares the overlay on one tile: a 0 to 100 scale that matches the percentage the upload
     * callback reports.
     */
    private void setupWaveProgress(WaveProgressView waveProgressbar){
        waveProgressbar.setMaxProgress(100);
        waveProgressbar.setText("#ffffff",52);
        waveProgressbar.setWaveColor("#66bbbbbb");
        waveProgressbar.setmWaveSpeed(100);
    }

    /***
     * @param imagePath 图片在本地的路径,上传到服务器，该参数相当于file_path
     * @param index 该图片位置在本地存储数组中的位置
     * @param rank 图片顺序
     * */
    private void uploadImage(String imagePath, final int index, final int rank){
        // Upload metadata goes in headers (token, case id and rank) while the image goes as the
        // "file_path" file part.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("remote_case_id", caseId);
        headers.put("rank", String.valueOf(rank));

        Map<String, File> files = new HashMap<>();
        files.put("file_path", new File(imagePath));

        // findViewByPosition returns a view only for a laid-out position; the handler's 100 ms
        // delay after notifyDataSetChanged gives newly added tiles time to be laid out.
        View imageView = layoutManager.findViewByPosition(index);
        CaseResourceAdapter.CaseResourceViewHolder cnharViewHolder = (CaseResourceAdapter.CaseResourceViewHolder)imageRecyclerView.getChildViewHolder(imageView);
        final WaveProgressView waveProgressView = cnharViewHolder.itemView.findViewById(R.id.waveProgressbar);
        setupWaveProgress(waveProgressView);
        // The entry is captured by reference so the callbacks update the same list item; adding it
        // to uploadingResources blocks taps on its tile until a callback removes it.
        final CaseResources entry = caseResourcesList.get(index);
        uploadingResources.add(entry);
        HttpHelper.getInstance(this).uploadFilesWithProgress("https://api.example/api/v4/remote_case_documents?", headers, files, new HttpHelper.UploadCallback() {
            @Override
            public void onProgress(int current, int total) {
                // current is treated as a percentage and also shown as text, e.g. 40 shows "40%".
                waveProgressView.setCurrent(current, current+"%");
            }

            @Override
            public void onSuccess(String data, Response response) {
                // Removed before the status check so both a good and a bad response unblock taps
                // on the tile.
                uploadingResources.remove(entry);
                // Only 200 and 201 count as success; any other status keeps the tile as a failed,
                // retryable entry.
                if (response.code() == 200 || response.code() == 201){
                    CaseResources caseResources = new Gson().fromJson(data, CaseResources.class);
                    waveProgressView.setVisibility(View.GONE);
                    // entry is the list item captured when the upload started. It is updated in
                    // place with the server's id, path and URL.
                    entry.setIs_successed(true);
                    entry.setId(caseResources.getId());
                    entry.setDocument_path(caseResources.getDocument_path());
                    entry.setDocument_url(caseResources.getDocument_url());
                }else {
                    // The overlay stays visible at zero with a failure label, and is_successed
                    // false makes the next tap retry the upload.
                    waveProgressView.setVisibility(View.VISIBLE);
                    waveProgressView.setCurrent(0, "上传失败");
                    entry.setIs_successed(false);
                    AppUtils.handleHttpError(response.code(), currentContext, data);
                }
            }

            @Override
            public void onFailure(IOException error) {
                // A transport failure is reported to the shared error handler as status 500 and
                // leaves the entry retryable in the same way as a bad status.
                waveProgressView.setVisibility(View.VISIBLE);
                waveProgressView.setCurrent(0, "上传失败");
                uploadingResources.remove(entry);
                entry.setIs_successed(false);
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, index);
    }

    private void loadCaseDetail(){
        Map<String, String> headers = new HashMap<>();
        // Both requests below are sent independently; the guide request carries no headers and
        // only fills howUploadUrl.
        headers.put("Authorization", AppUtils.getToken(this));

        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.remoteCasePath(caseId), headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String data, Response response) {
                Gson gson;

                if (response.code() == 200 || response.code() == 201) {
                    gson = new Gson();
                    caseDetail = gson.fromJson(data, CaseDetail.class);
                    if (caseDetail!=null) {
                        // Seeds the rank counter used by the gallery callback for newly picked
                        // images.
                        maxRank = caseDetail.getDocument_max_rank();
                        patientInfoView.setText(caseDetail.getPatient_name() + "     " + caseDetail.getPatient_gender() + "    " + caseDetail.getPatient_age());
                        createdAtView.setText(TextUtil.formatDate(caseDetail.getCreated_at()));
                        originNoView.setText(caseDetail.getId());

                        categoryDescView.setText(caseDetail.getCategory_desc()); //病例类别描述

                        // A null or empty purpose shows the add tile; otherwise the text and its
                        // edit row are shown and the add tile is hidden.
                        if (caseDetail.getPurpose() != null && !caseDetail.getPurpose().isEmpty() ){
                            purposeContent.setText(caseDetail.getPurpose());
                            purposeContent.setVisibility(View.VISIBLE);
                            purposeEditLayout.setVisibility(View.VISIBLE);
                            addPurposesLayout.setVisibility(View.GONE);
                        }else {
                            purposeContent.setVisibility(View.GONE);
                            purposeEditLayout.setVisibility(View.GONE);
                            addPurposesLayout.setVisibility(View.VISIBLE);
                        }

                        // The case category picks the second section: radiology shows the disease
                        // description, pathology shows the gross specimen, and any other category
                        // leaves both sections as the layout defines them.
                        if ("remote_case_radiology".equals(caseDetail.getCategory())){ //放射科病例
                            diseaseDescTitleLayout.setVisibility(View.VISIBLE);
                            grossSpecimenTitleLayout.setVisibility(View.GONE);

                            grossSpecimenContent.setVisibility(View.GONE);
                            addGrossSpecimenLayout.setVisibility(View.GONE);

                            // Both categories share one server field, shown either as the disease
                            // description or as the gross specimen text.
                            if (caseDetail.getDisease_desc_or_gross_specimen() != null &&  !caseDetail.getDisease_desc_or_gross_specimen().isEmpty()){
                                diseaseDescContent.setText(caseDetail.getDisease_desc_or_gross_specimen());
                                addDiseaseDescLayout.setVisibility(View.GONE);
                                diseaseDescContent.setVisibility(View.VISIBLE);
                                diseaseDescEditLayout.setVisibility(View.VISIBLE);
                            }else {
                                addDiseaseDescLayout.setVisibility(View.VISIBLE);
                                diseaseDescContent.setVisibility(View.GONE);
                                diseaseDescEditLayout.setVisibility(View.GONE);
                            }
                        }else if ("remote_case_pathology".equals(caseDetail.getCategory())){    //病理科病例
                            grossSpecimenTitleLayout.setVisibility(View.VISIBLE);
                            diseaseDescTitleLayout.setVisibility(View.GONE);

                            diseaseDescContent.setVisibility(View.GONE);
                            addDiseaseDescLayout.setVisibility(View.GONE);

                            if (caseDetail.getDisease_desc_or_gross_specimen() != null &&  !caseDetail.getDisease_desc_or_gross_specimen().isEmpty()){
                                grossSpecimenContent.setText(caseDetail.getDisease_desc_or_gross_specimen());
                                addGrossSpecimenLayout.setVisibility(View.GONE);
                                grossSpecimenContent.setVisibility(View.VISIBLE);
                                grossSpecimenEditLayout.setVisibility(View.VISIBLE);
                            }else {
                                addGrossSpecimenLayout.setVisibility(View.VISIBLE);
                                grossSpecimenEditLayout.setVisibility(View.GONE);
                                grossSpecimenContent.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The page is revealed for any 200 or 201 response, even when the body parses
                    // to null.
                    errorLayout.setVisibility(View.GONE);
                    allLayout.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.VISIBLE);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.GONE);
                    allLayout.setVisibility(View.GONE);

                    AppUtils.handleHttpError(response.code(), currentContext, data);
                }

                loadingBar.setVisibility(View.GONE);
                // The button state is refreshed only after a successful response, since
                // refreshInviteButton reads caseDetail's category.
                if (response.code() == 200 || response.code() == 201) refreshInviteButton();
            }

            @Override
            public void onFailure(IOException error) {
                // Hides the loading bar and shows the error layout, whose click reloads both the
                // detail and the images.
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                inviteButton.setVisibility(View.GONE);
                allLayout.setVisibility(View.GONE);

                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);

        //get 图片上传帮助
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.guidePath("upload"), null, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String data, Response response) {
                if (response.code() == 200 || response.code() == 201){
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Only the "url" field is read; a parse error is printed and howUploadUrl
                        // keeps its previous value.
                        howUploadUrl = jsonObject.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(IOException error) {

            }
        }, this);
    }

    private void loadCaseImages(){
        // The list is reset to just the placeholder tile before the request, but the adapter is
        // told only when a successful response arrives.
        caseResourcesList.clear();
        CaseResources resources = new CaseResources();
        caseResourcesList.add(resources); //第一张图片为+图标

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("remote_case_id", caseId);
        // The same documents endpoint used for uploads is queried with GET, scoped by the case id
        // header.
        HttpHelper.getInstance(this).get("https://api.example/api/v4/remote_case_documents?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String data, Response response) {
                Gson gson;

                if (response.code()==200 || response.code()==201){
                    gson = new Gson();
                    // A TypeToken is needed so Gson can build a list of CaseResources rather than
                    // untyped maps.
                    Type type = new TypeToken<LinkedList<CaseResources>>() {
                    }.getType();
                    List<CaseResources> resourcesList = gson.fromJson(data, type);
                    // Every server document is marked as uploaded, but only those whose content
                    // type contains "image" are added; "image/jpeg" is kept, "application/pdf" is
                    // dropped.
                    for (int i=0; i<resourcesList.size(); i++){
                        resourcesList.get(i).setIs_successed(true);
                        if (resourcesList.get(i).getContent_type().contains("image")) caseResourcesList.add(resourcesList.get(i));
                    }
                    imageAdapter.notifyDataSetChanged();

                    errorLayout.setVisibility(View.GONE);
                    allLayout.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.VISIBLE);
                }

                // Runs for any response status, not only for 200 or 201.
                refreshInviteButton();
            }

            @Override
            public void onFailure(IOException error) {
                // On a transport failure the whole page is swapped for the error layout, the same
                // as a failed detail load.
                errorLayout.setVisibility(View.VISIBLE);
                inviteButton.setVisibility(View.GONE);
                allLayout.setVisibility(View.GONE);

                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }


    private void inviteExperts(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        // POSTs to the invite path for this case with only the token header.
        HttpHelper.getInstance(this).post("https://api.example/api" + ApiPaths.inviteConsultantPath(caseId), headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String data, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    // A "refresh" broadcast is sent first; the same Intent object is then given
                    // the case id and a target class, used to open ConsultationDetailActivity, and
                    // this screen closes.
                    Intent intent = new Intent("refresh");
                    sendBroadcast(intent); //发送刷新广播
                    intent.putExtra("id", caseId);
                    intent.setClass(OtherConsultationDetailActivity.this, ConsultationDetailActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    // On a non-success status the screen stays open and the error is passed to the
                    // shared handler.
                    AppUtils.handleHttpError(response.code(), currentContext, data);
                }

                // The dialog is cancelled for both success and error statuses.
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException error) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }


    private void initGalleryConfig(){
        // The picker allows up to 9 images at once, shows a camera entry, shares files through the
        // app's FileProvider authority and saves photos under a folder named after the package.
        galleryConfig = new GalleryConfig.Builder()
                .imageLoader(new GlideImageLoader())
                .iHandlerCallBack(galleryCallback)
                .provider("com.weltabex.doctorapp.FileProvider")
                .multiSelect(true, 9)
                .isShowCamera(true)
                .filePath("/" + getPackageName() + "/Pictures")//图片存放路径
                .build();
    }

    /**
     * Only onSuccess does work; the other picker events are logged.
     */
    private void initGalleryCallback(){
        galleryCallback = new com.yancy.gallerypick.inter.IHandlerCallBack() {
            @Override
            public void onStart() {
                Log.i(logTag, "onStart: 开启");
            }

            @Override
            public void onSuccess(List<String> pathList) {
                Log.i(logTag, "onSuccess: 返回数据");
                // Clearing first keeps the handler from uploading paths from an earlier pick
                // again.
                pendingImagePaths.clear();
                for (String path : pathList){
                    // Pre-increment gives each new image the next rank; the entry starts as not
                    // uploaded, which the tap handler treats as retryable.
                    CaseResources resources = new CaseResources(path, false, ++maxRank);
                    Log.d(logTag, maxRank+"" );
                    // Appended at the end, so the new entries fill the last pathList.size() slots
                    // that the handler indexes into.
                    caseResourcesList.add(resources);
                    pendingImagePaths.add(path);
                }
                imageAdapter.notifyDataSetChanged();

                // The config is rebuilt after each pick so the next picker session starts from
                // fresh settings.
                initGalleryConfig(); //重新生成图库配置
                // Message 1 triggers the uploads 100 ms later, after the grid has had time to lay
                // out the new tiles.
                handler.sendEmptyMessageDelayed(1, 100);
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


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case cameraRequestCode:
                // An empty result array, which Android returns when the request is interrupted, is
                // ignored.
                if (grantResults.length == 0) break;
                if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    // Opens the picker with the current config once the camera permission has just
                    // been granted.
                    com.yancy.gallerypick.config.GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(this);
                }else {
                    // If Android still allows a rationale, the permission is asked again through a
                    // dialog; otherwise the user is pointed to the settings screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                        DialogUtils.showPermissionDialog(this, cameraRequestCode, getResources().getString(R.string.open_camera_hint), Manifest.permission.CAMERA);
                    }else {
                        DialogUtils.showSettingsDialog(this, getResources().getString(R.string.open_camera_hint_again));
                    }
                }
                break;
            default:
                // Request codes other than the camera one go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void openCameraOrRequestPermission(){
        // The picker opens either here at once or later from onRequestPermissionsResult after the
        // user grants the camera permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},cameraRequestCode);
        }else {
            com.yancy.gallerypick.config.GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(this);
        }
    }

    /***
     * 处理会诊之前的提示框
     * */
    private void showInviteDialog(){
        // Not cancelable, so the user must pick a button; "继续编辑" only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(R.string.invite_consultant_hint);
        builder.setNegativeButton("继续编辑", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setPositiveButton("邀请专家会诊", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The loading dialog is shown before the request and cancelled in the invite
                // callbacks.
                loadingDialog.show(); //提示loading
                inviteExperts();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void refreshInviteButton(){
        // Enabled only when the purpose is non-blank and, for radiology, the disease description
        // or, for pathology, the gross specimen is non-blank; other categories need only the
        // purpose. Text is trimmed, so whitespace-only input counts as empty.
        boolean hasContent = true;
        if (purposeContent.getText().toString().trim().isEmpty()) hasContent = false;
        else {
            if ("remote_case_radiology".equals(caseDetail.getCategory()) && diseaseDescContent.getText().toString().trim().isEmpty()) hasContent = false;
            else if ("remote_case_pathology".equals(caseDetail.getCategory()) && grossSpecimenContent.getText().toString().trim().isEmpty()) hasContent = false;
        }

        if (!hasContent){
            // Disabling uses setClickable(false) with the no_invite_experts color rather than
            // hiding the button; it is made visible in both cases.
            inviteButton.setClickable(false);
            inviteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.no_invite_experts));
        }else {
            inviteButton.setClickable(true);
            inviteButton.setBackgroundColor(ContextCompat.getColor(this, R.color.apply_doing_bg));
        }

        inviteButton.setVisibility(View.VISIBLE);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // New entries sit at the end of the list, so with 6 entries (placeholder, 3
                    // old, 2 new) and 2 pending paths the uploads target indices 4 and 5, each
                    // with the rank stored on its entry.
                    for (int i=0; i<pendingImagePaths.size(); i++) uploadImage(pendingImagePaths.get(i), caseResourcesList.size()-pendingImagePaths.size()+i, caseResourcesList.get(caseResourcesList.size()-pendingImagePaths.size()+i).getRank());
                    break;
            }
        }
    };


    @Override
    public void onClick(View view) {
        // The editor intent is built for every click but used only by the add and edit cases.
        Intent intent = new Intent(this, AddConsultationContentActivity.class);
        intent.putExtra("id", caseId);
        switch (view.getId()){
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.add_purposes_lout: //添加目的
                // Purpose edits use request code 1; the category extra depends on the case
                // category, and other categories send no category extra.
                if ("remote_case_radiology".equals(caseDetail.getCategory())) { //放射科
                    intent.putExtra("category", "radiology_purpose");
                }else if ("remote_case_pathology".equals(caseDetail.getCategory())) {   //病理科
                    intent.putExtra("category", "pathology_purpose");
                }
                startActivityForResult(intent, startRequestCode);
                break;
            case R.id.add_disease_desc_lout: //添加病情描述
                intent.putExtra("category", "disease_desc");
                // Request code 2 routes the editor's result to the disease description section.
                startActivityForResult(intent, 2);
                break;
            case R.id.add_gross_specimen_lout:
                intent.putExtra("category", "gross_specimen");
                // Request code 3 routes the editor's result to the gross specimen section.
                startActivityForResult(intent, 3);
                break;
            case R.id.purpose_edit_lout:
                if ("remote_case_radiology".equals(caseDetail.getCategory())) { //放射科
                    intent.putExtra("category", "radiology_purpose");
                }else if ("remote_case_pathology".equals(caseDetail.getCategory())) {   //病理科
                    intent.putExtra("category", "pathology_purpose");
                }

                //将原来的数据显示在编辑页面
                intent.putExtra("content", purposeContent.getText().toString());
                startActivityForResult(intent, startRequestCode);
                break;
            case R.id.disease_desc_edit_lout:
                intent.putExtra("category", "disease_desc");
                // Edit cases pass the current text as "content" so the editor starts from it.
                intent.putExtra("content", diseaseDescContent.getText().toString());
                startActivityForResult(intent, 2);
                break;
            case R.id.gross_specimen_edit_lout:
                intent.putExtra("category", "gross_specimen");
                intent.putExtra("content", grossSpecimenContent.getText().toString());
                startActivityForResult(intent, 3);
                break;
            case R.id.invite_experts_btn:
                showInviteDialog();
                break;
            case R.id.error_lout:
                // Retrying hides the error layout, shows the loading bar and reloads both the
                // detail and the images.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadCaseDetail();
                loadCaseImages();
                break;
            case R.id.how_upload:
                //查看如何上传
                Intent intent2 = new Intent(this, CaseSummaryWebActivity.class);
                intent2.putExtra("url", howUploadUrl);
                intent2.putExtra("name", getResources().getString(R.string.how_upload_title));
                startActivity(intent2);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 1: //获取返回，判断是否显示+
                // Result code 1 is the editor's success code; other codes leave the section
                // unchanged.
                if (resultCode == 1){
                    // Returned content that is null or empty turns the section back into its add
                    // tile.
                    if (data.getStringExtra("content") != null && !data.getStringExtra("content").isEmpty()){
                        purposeContent.setVisibility(View.VISIBLE);
                        purposeEditLayout.setVisibility(View.VISIBLE);
                        addPurposesLayout.setVisibility(View.GONE);
                        purposeContent.setText(data.getStringExtra("content"));
                    }else {
                        purposeContent.setVisibility(View.GONE);
                        purposeEditLayout.setVisibility(View.GONE);
                        addPurposesLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                if (resultCode == 1){
                    if (data.getStringExtra("content") != null && !data.getStringExtra("content").isEmpty()){
                        addDiseaseDescLayout.setVisibility(View.GONE);
                        diseaseDescContent.setVisibility(View.VISIBLE);
                        diseaseDescEditLayout.setVisibility(View.VISIBLE);
                        diseaseDescContent.setText(data.getStringExtra("content"));
                    }else {
                        addDiseaseDescLayout.setVisibility(View.VISIBLE);
                        diseaseDescContent.setVisibility(View.GONE);
                        diseaseDescEditLayout.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (resultCode == 1){
                    if (data.getStringExtra("content") != null && !data.getStringExtra("content").isEmpty()){
                        addGrossSpecimenLayout.setVisibility(View.GONE);
                        grossSpecimenContent.setVisibility(View.VISIBLE);
                        grossSpecimenEditLayout.setVisibility(View.VISIBLE);
                        grossSpecimenContent.setText(data.getStringExtra("content"));
                    }else {
                        addGrossSpecimenLayout.setVisibility(View.VISIBLE);
                        grossSpecimenEditLayout.setVisibility(View.GONE);
                        grossSpecimenContent.setVisibility(View.GONE);
                    }
                }
                break;
            // Code 4 comes from the image pager; result 1 reloads the image list from the server.
            case 4:
                if (resultCode == 1){
                    loadCaseImages(); //重新获取图片
                }
                break;
            default:
                break;
        }

        // Runs for every result, including cancelled ones and unknown request codes.
        refreshInviteButton();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position 0 is the placeholder add tile and opens the picker instead of an image.
        if (position == 0){
            // Makes the picker open its gallery view instead of going straight to the camera.
            galleryConfig.getBuilder().isOpenCamera(false).build(); //不直接打开相机
            openCameraOrRequestPermission();
        }else {
            // A tile whose upload is still running ignores taps. An entry that is not marked as
            // uploaded (failed) is retried on tap instead of being opened in the viewer.
            if (uploadingResources.contains(caseResourcesList.get(position))) return;
            // Retries with the entry's stored local path, position and rank.
            if (!caseResourcesList.get(position).is_successed()){
                uploadImage(caseResourcesList.get(position).getPath(), position, caseResourcesList.get(position).getRank());
            }else {
                List<String> imageUrls = new ArrayList<>();
                List<String> imagePaths = new ArrayList<>();
                List<String> imageIds = new ArrayList<>();
                // Starts at 1 to skip the placeholder, so the arrays hold every entry after it in
                // grid order.
                for (int i=1; i<caseResourcesList.size(); i++) {
                    imageUrls.add(caseResourcesList.get(i).getDocument_url());
                    imagePaths.add(caseResourcesList.get(i).getDocument_path());
                    imageIds.add(caseResourcesList.get(i).getId());
                }
                String[] images = imageUrls.toArray(new String[imageUrls.size()]);
                String[] paths = imagePaths.toArray(new String[imagePaths.size()]);
                String[] ids = imageIds.toArray(new String[imageIds.size()]);
                Intent intent = new Intent();
                intent.putExtra("IMAGES", images);
                intent.putExtra("PATHS", paths);
                intent.putExtra("ids", ids);
                intent.putExtra("mark", "YES");
                // Grid positions are shifted by one for the pager: tapping position 3 opens array
                // index 2, and the count excludes the placeholder.
                intent.putExtra("image_count", caseResourcesList.size()-1);
                intent.putExtra("IMAGE_POSITION", position-1);
                intent.setClass(this, ImagePagerActivity.class);
                // Request code 4 makes onActivityResult reload the images when the pager returns
                // result 1.
                startActivityForResult(intent, 4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_other_consultation_detail);

        // The case id is read before any request, since every URL or header uses it.
        caseId = getIntent().getStringExtra("id");
        initViews();
        // The callback is created before the config, because the config builder stores the
        // callback reference it receives.
        initGalleryCallback();
        initGalleryConfig();
        loadCaseDetail();
        loadCaseImages();
    }
}
