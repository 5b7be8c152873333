/*
 * Lets the user attach photos of the front and back of an ID card and upload both, or view the
 * submitted pair read-only when the passed-in Authenticate status is "checking" or "checked".
 * Tapping a card side sets frontSide and opens a bottom chooser. Both sources end in
 * onActivityResult: the camera uses request code 1 for the front and 2 for the back, and the
 * gallery uses code 0. That method stores frontFile or backFile and enables the upload button once
 * both files exist. A successful upload finishes with RESULT_OK and deletes the local images, and
 * back navigation asks for confirmation unless the screen is read-only.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Authenticate;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ImageUtils;
import com.weltabex.doctorapp.util.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * 身份证图片上传
 */

public class NameVerifiedActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private FrameLayout frontLayout;
    private FrameLayout backLayout;
    private ImageView frontPhoto;
    private ImageView backPhoto;
    private TextView frontHint;
    private TextView backHint;
    private TextView failureHint;
    private Button updateButton;
    private LayoutInflater inflater;
    private Button openPhonesButton;
    private Button openCameraButton;
    private Button cancelButton;
    /**
     * Request code for the runtime CAMERA permission; onRequestPermissionsResult matches it as the
     * literal 123, so both must change together.
     */
    private final int cameraRequestCode = 123;
    private Dialog photoDialog;
    // 区分正反面
    private boolean frontSide = true;
    /**
     * Files to upload for each side; each stays null until a photo is chosen, and upload is
     * enabled only when both are non-null and exist on disk.
     */
    private File frontFile;
    private File backFile;
    /**
     * Last JPEG written from a camera shot; it is shared by both sides, so it holds whichever side
     * was captured most recently.
     */
    private File compressedFile;
    /**
     * Target of the camera's EXTRA_OUTPUT, set in openCamera; onActivityResult rebuilds the same
     * path instead of reading this field.
     */
    private File photoFile;
    private Dialog loadingDialog;
    private SharedPreferences prefs;
    /**
     * Read from the "authenticate" intent extra; its status decides read-only mode here, in
     * onClick and in onKeyDown, so the extra must be present.
     */
    private Authenticate authenticate;
    // 取消上传
    private Dialog confirmDialog;
    private View cancelDialogView;
    private Button cancelBtn;
    private Button sureBtn;

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        frontLayout = (FrameLayout) findViewById(R.id.front_lout);
        backLayout = (FrameLayout) findViewById(R.id.back_lout);
        frontPhoto = (ImageView) findViewById(R.id.front_photo);
        backPhoto = (ImageView) findViewById(R.id.back_photo);
        frontHint = (TextView) findViewById(R.id.front_hint);
        backHint = (TextView) findViewById(R.id.back_hint);
        failureHint = (TextView) findViewById(R.id.failure_hint);
        updateButton = (Button) findViewById(R.id.update_btn);
        photoDialog = new Dialog(NameVerifiedActivity.this, R.style.transparentFrameWindowStyle);
        loadingDialog = DialogUtils.createLoadingDialog((Context) NameVerifiedActivity.this, "正在上传中...");
        frontLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);
        // Stays unclickable until onActivityResult sees both side files on disk.
        updateButton.setClickable(false);
        titleText.setText(R.string.name_certification_title);
        authenticate = (Authenticate) getIntent().getSerializableExtra("authenticate");
        // Read-only mode: the stored front and back image URLs load through Picasso, both card
        // areas stop responding and the upload button disappears; any other status, including
        // "failed", leaves the screen editable.
        if (authenticate.getStatus().equals("checking") || authenticate.getStatus().equals("checked")) {
            frontHint.setVisibility(View.GONE);
            backHint.setVisibility(View.GONE);
            Picasso.with(this).load(authenticate.getFront()).into(frontPhoto);
            Picasso.with(this).load(authenticate.getBack()).into(backPhoto);
            frontLayout.setClickable(false);
            backLayout.setClickable(false);
            updateButton.setVisibility(View.GONE);
        }
        if (authenticate.getStatus().equals("failed")) {
            failureHint.setVisibility(View.VISIBLE);
        } else {
            failureHint.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh confirmation dialog on each call, replacing cancelBtn, sureBtn and
     * confirmDialog. Both buttons route to onClick: cancel_btn (labelled "退出", exit, by the
     * callers) dismisses and finishes the activity, while sure_btn ("继续认证", continue) only
     * dismisses.
     */
    private void showCancelDialog(String tip, String content, String cancel, String sure) {
        inflater = LayoutInflater.from(this);
        cancelDialogView = inflater.inflate(R.layout.cancel_dialog, null);
        cancelBtn = (Button) cancelDialogView.findViewById(R.id.cancel_btn);
        sureBtn = (Button) cancelDialogView.findViewById(R.id.sure_btn);
        TextView cancelDialogTitle = (TextView) cancelDialogView.findViewById(R.id.dialog_title);
        TextView cancelDialogContent = (TextView) cancelDialogView.findViewById(R.id.dialog_content);
        cancelDialogTitle.setText(tip);
        cancelDialogContent.setText(content);
        cancelBtn.setText(cancel);
        sureBtn.setText(sure);
        cancelBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(cancelDialogView);
        confirmDialog = builder.show();
        // Outside touches do not dismiss it, so the user must pick a button or press back.
        confirmDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Sends frontFile and backFile under the keys "front" and "back" as a "post" request through
     * HttpHelper, with the token in the Authorization header. Both fields must be non-null, which
     * the upload button's clickability ensures.
     */
    private void uploadIdCards() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        Map<String, File> files = new HashMap<>();
        files.put("front", frontFile);
        files.put("back", backFile);
        HttpHelper.getInstance(this).sendRequest("https://api.example/api/v4/id_cards?",
                "post",
                headers, files, new HttpHelper.ResponseCallback() {

                    @Override
                    public void onSuccess(String jsonArrayStr, Response response) {
                        // Only 200 and 201 count as success; any other code goes to
                        // AppUtils.handleHttpError with the response body.
                        if (response.code() == 200 || response.code() == 201) {
                            ToastUtils.showToast(NameVerifiedActivity.this, "认证资料上传完成，可以提现啦!");
                            // RESULT_OK tells the caller the documents were submitted; the deletes
                            // below still run because finish() only schedules the activity's
                            // teardown.
                            setResult(RESULT_OK);
                            finish();
                            // Deletion runs on a separate thread. For a gallery pick the file is
                            // the media-library copy inserted in onActivityResult; for a camera
                            // shot it is front_id_card.jpg or back_id_card.jpg.
                            if (frontFile.exists()) {
                                new Thread() {
                                    public void run() {
                                        frontFile.delete();
                                    }
                                }.start();
                            }
                            // Records "is_first_card_hint" as true in the "user" preferences
                            // opened in onCreate.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("is_first_card_hint", true);
                            editor.commit();
                            if (backFile.exists()) {
                                new Thread() {
                                    public void run() {
                                        backFile.delete();
                                    }
                                }.start();
                            }
                        } else {
                            AppUtils.handleHttpError(response.code(), currentContext, jsonArrayStr);
                        }
                        // The loading dialog shown by the upload button is closed on both success
                        // and error codes.
                        loadingDialog.cancel();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // Network failures are reported as a 500 with an empty body.
                        loadingDialog.cancel();
                        AppUtils.handleHttpError(500, currentContext, "");
                    }
                }, this);
    }

    /**
     * Picks <external storage>/<package name>/front.jpg or back.jpg according to frontSide,
     * creates the folder and launches the camera with that file as EXTRA_OUTPUT. Request code 1
     * means front and 2 means back, so the result branch knows the side without reading frontSide
     * again.
     */
    private void openCamera() {
        if (AppUtils.isExternalStorageMounted()) {
            if (frontSide) {
                photoFile = new File(Environment
                        .getExternalStorageDirectory()
                        + "/"
                        + getPackageName(), "front.jpg");
            } else {
                photoFile = new File(Environment
                        .getExternalStorageDirectory()
                        + "/"
                        + getPackageName(), "back.jpg");
            }
            photoFile.getParentFile().mkdirs();
        } else {
            // Without mounted external storage there is no place for the capture, so the camera is
            // not opened.
            ToastUtils.showToast(this, R.string.noSdCard);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isExternalStorageMounted()) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        if (frontSide) {
            startActivityForResult(intent, 1);
        } else {
            startActivityForResult(intent, 2);
        }
    }
    /**
     * Inflates the chooser layout into photoDialog on every open and rebinds its three buttons to
     * onClick.
     */
    private void showPhotoChooser() {
        View photoView = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        photoDialog.setContentView(photoView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        openPhonesButton = (Button) photoView.findViewById(R.id.openPhones);
        openCameraButton = (Button) photoView.findViewById(R.id.openCamera);
        cancelButton = (Button) photoView.findViewById(R.id.cancel);
        Window dialogWindow = photoDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = getWindowManager().getDefaultDisplay().getHeight();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        photoDialog.onWindowAttributesChanged(lp);
        photoDialog.show();
        // Unlike the confirmation dialog, this chooser can be dismissed by touching outside it.
        photoDialog.setCanceledOnTouchOutside(true);
        openPhonesButton.setOnClickListener(this);
        openCameraButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    // 跳转到相机前的检查
    private void checkCameraPermission() {
        // When CAMERA is not yet granted, the camera opens later from onRequestPermissionsResult;
        // otherwise it opens at once.
        if (ContextCompat.checkSelfPermission(NameVerifiedActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NameVerifiedActivity.this,
                    new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
        } else {
            openCamera();
        }
    }

    /**
     * Handles three picture sources: 0 is a gallery pick, 1 a front camera shot and 2 a back
     * camera shot. A cancelled result changes nothing, including the upload button. Each branch
     * closes the chooser, shows the upright image and records the file for its side.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri imageUri = null;
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // Gallery pick: the bitmap is read from the returned content Uri, passed to
                // compressBitmapToSize with 1500, rotated by the source's EXIF angle and inserted
                // into the media library. The file behind the new entry becomes the upload file
                // for the side chosen by frontSide.
                case 0: {
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        // 压缩图片
                        photoDialog.cancel();
                        bitmap = ImageUtils.compressBitmapToSize(bitmap, 1500);
                        int angle = ImageUtils.getExifRotation(ImageUtils.getPathFromUri(this, data.getData()));
                        //用于获取正确的图片方向 正置
                        bitmap = ImageUtils.rotateBitmap(angle, bitmap);
                        //插入媒体库
                        String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                        imageUri = Uri.parse(url);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On IOException neither the file field nor the preview changes, but the
                        // upload-button check below still runs.
                        break;
                    }
                    if (frontSide) {
                        frontFile = new File(ImageUtils.getPathFromUri(this, imageUri));
                        frontHint.setVisibility(View.GONE);
                        frontPhoto.setImageBitmap(bitmap);
                    } else {
                        backFile = new File(ImageUtils.getPathFromUri(this, imageUri));
                        backHint.setVisibility(View.GONE);
                        backPhoto.setImageBitmap(bitmap);
                    }
                    break;
                }
                case 1:
                    // Rebuilds the path openCamera used for the front capture.
                    final File tempFile = new File(Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + getPackageName(), "front.jpg");
                    photoDialog.cancel();
                    //根据图片路径 创建适合屏幕大小的Bitmap
                    Bitmap bitmap = ImageUtils.decodeScaledBitmap(tempFile);
                    //返回图片的旋转角度
                    int angle = ImageUtils.getExifRotation(tempFile.getAbsolutePath());
                    //用于获取正确的图片方向 正置
                    bitmap = ImageUtils.rotateBitmap(angle, bitmap);
                    frontHint.setVisibility(View.GONE);
                    frontPhoto.setImageBitmap(bitmap);
                    // Re-encodes the rotated bitmap as JPEG at quality 100 into front_id_card.jpg,
                    // so the uploaded file matches the upright preview.
                    compressedFile = new File(Environment.getExternalStorageDirectory()
                            + "/" + getPackageName(), "front_id_card.jpg");
                    try {
                        FileOutputStream out = new FileOutputStream(compressedFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Assigned even if writing failed; when no file was created, the exists()
                    // check at the end keeps the button disabled.
                    frontFile = compressedFile;
                    // The raw capture is no longer needed after re-encoding and is removed on a
                    // background thread.
                    if (tempFile.exists()) {
                        new Thread() {
                            public void run() {
                                tempFile.delete();
                            }
                        }.start();
                    }
                    break;
                // Same steps as case 1 for the back side, writing back_id_card.jpg.
                case 2:
                    final File backTempFile = new File(Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + getPackageName(), "back.jpg");
                    photoDialog.cancel();
                    //根据图片路径 创建适合屏幕大小的Bitmap
                    Bitmap bitmapback = ImageUtils.decodeScaledBitmap(backTempFile);
                    //返回图片的旋转角度
                    int anglea = ImageUtils.getExifRotation(backTempFile.getAbsolutePath());
                    //用于获取正确的图片方向 正置
                    bitmapback = ImageUtils.rotateBitmap(anglea, bitmapback);
                    backHint.setVisibility(View.GONE);
                    backPhoto.setImageBitmap(bitmapback);
                    compressedFile = new File(Environment.getExternalStorageDirectory()
                            + "/" + getPackageName(), "back_id_card.jpg");
                    try {
                        FileOutputStream out = new FileOutputStream(compressedFile);
                        bitmapback.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    backFile = compressedFile;
                    if (backTempFile.exists()) {
                        new Thread() {
                            public void run() {
                                backTempFile.delete();
                            }
                        }.start();
                    }
                    break;
            }
            // Example: picking only the front leaves backFile null, so the button stays
            // unclickable. Once the back is added both files exist, and the button turns white on
            // cash_background and becomes clickable.
            if (frontFile != null
                    && backFile != null
                    && frontFile.exists()
                    && backFile.exists()) {
                updateButton.setBackgroundResource(R.drawable.cash_background);
                updateButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                updateButton.setClickable(true);
            } else {
                updateButton.setClickable(false);
            }
        }

    }

    /**
     * Single dispatcher, keyed by view id, for the screen, the chooser dialog and the confirmation
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.front_lout:
                // frontSide must be set before the chooser opens, because openCamera and the
                // gallery branch of onActivityResult read it to pick the side.
                frontSide = true;
                showPhotoChooser();
                break;
            case R.id.back_lout:
                frontSide = false;
                showPhotoChooser();
                break;
            case R.id.title_left_lout:
                if (authenticate.getStatus().equals("checking") || authenticate.getStatus().equals("checked")) {
                    finish();
                } else {
                    showCancelDialog("提醒", getResources().getString(R.string.no_complete_hint), "退出", "继续认证");
                }
                break;
            case R.id.update_btn:
                // Shown here and closed in the callbacks of uploadIdCards.
                loadingDialog.show();
                uploadIdCards();
                break;
            case R.id.cancel_btn:
                // Exit button: closes the dialog and leaves without uploading.
                confirmDialog.cancel();
                finish();
                break;
            case R.id.sure_btn:
                confirmDialog.cancel();
                break;
            case R.id.cancel:
                photoDialog.cancel();
                break;
            case R.id.openCamera:
                checkCameraPermission();
                break;
            case R.id.openPhones:
                // Request code 0 routes the picked image to the gallery branch of
                // onActivityResult.
                ImageUtils.openImagePicker(this, 0);
                break;
            default:
                break;
        }
    }

    /**
     * prefs is opened before initViews and must exist before any upload succeeds, since the
     * success callback writes to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified);
        prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
        initViews();
    }

    /**
     * Back key: in read-only mode the activity closes directly; otherwise it shows the same
     * confirmation as the title-bar back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (authenticate.getStatus().equals("checking") || authenticate.getStatus().equals("checked")) {
                finish();
            } else {
                showCancelDialog("提醒", getResources().getString(R.string.no_complete_hint), "退出", "继续认证");
            }
        }
        return false;
    }

    /**
     * Answers the CAMERA request from checkCameraPermission, and a grant opens the camera. After a
     * denial for which Android no longer offers a rationale (for example after "don't ask again"),
     * a dialog points to settings. Otherwise an explanation dialog is shown with cameraRequestCode
     * and the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale
                            (NameVerifiedActivity.this, Manifest.permission.CAMERA)) {
                        DialogUtils.showSettingsDialog(NameVerifiedActivity.this, getResources().
                                getString(R.string.open_camera_hint_again));
                        return;
                    }
                    DialogUtils.showPermissionDialog(NameVerifiedActivity.this, cameraRequestCode, getResources()
                            .getString(R.string.open_camera_hint), Manifest.permission.CAMERA);
                }
                return;
            }
            // Other request codes go to the base class.
            default :super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }
}
