/*
 * Lets a doctor upload a photo of a professional certificate, picked from the gallery or taken
 * with the camera, and shows the upload progress on a wave view. The certification object in the
 * launching intent decides whether uploading is allowed. When its status is checking or checked,
 * the stored image is shown and the upload area stops responding to clicks. Tapping the upload
 * area opens a bottom dialog; the gallery returns under request code 0 and the camera under 1,
 * both in onActivityResult, which prepares certificationBitmap and uploadFile and then calls
 * uploadCertificate. A successful response posts message 1 to uploadHandler, which shows the
 * image, sets RESULT_OK and closes the screen after a short pause.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.ProfessionalCertification;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ImageUtils;
import com.weltabex.doctorapp.util.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class ProfessionalCertificationActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout titleLeftLayout;
    private TextView     certificationHintText;
    private TextView     titleText;
    private RelativeLayout uploadLayout;
    private ImageView      uploadImage;
    private Dialog         photoChooseDialog;
    private Button openPhotosButton;
    private Button openCameraButton;
    private Button cancelButton;
    /**
     * Output target handed to the camera app in openCamera; onActivityResult rebuilds the same
     * path instead of reading this field.
     */
    private File   cameraFile;
    /**
     * File sent by uploadCertificate; onActivityResult sets it before each upload, and
     * uploadHandler deletes it after a successful upload.
     */
    private File   uploadFile;

    private ProfessionalCertification certification;
    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult; it is
     * separate from the activity request codes 0 (gallery) and 1 (camera).
     */
    private final int cameraRequestCode = 123;
    /**
     * Image prepared in onActivityResult and shown by uploadHandler only after the server accepts
     * the upload.
     */
    private Bitmap certificationBitmap = null;
    private WaveProgressView waveProgressView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);
        initViews();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        certificationHintText = (TextView) findViewById(R.id.certification_hint);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        uploadLayout = (RelativeLayout) findViewById(R.id.upload_lout);
        uploadImage = (ImageView) findViewById(R.id.upload_image);
        waveProgressView = (WaveProgressView) findViewById(R.id.waveProgressbar);
        titleLeftLayout.setOnClickListener(this);
        uploadLayout.setOnClickListener(this);

        photoChooseDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        titleText.setText(R.string.professional_certification_title);
        setupWaveProgress();
        certificationHintText.setText(Html.fromHtml("<font color=#16aaee>温馨提示：</font>" +
                               getResources().getString(R.string.certification_hint)));
        // The launching intent must carry this extra with a non-null status; any status other than
        // checking or checked leaves the upload area clickable.
        certification = (ProfessionalCertification) getIntent().getSerializableExtra("professionalCertification");
        if (certification.getStatus().equals("checking") || certification.getStatus().equals("checked")) {
            Picasso.with(this).load(certification.getPapers()).into(uploadImage);
            uploadLayout.setClickable(false);
        }
    }

    private void setupWaveProgress() {
        // A maximum of 100 makes the values passed to setCurrent in onProgress read directly as
        // percentages.
        waveProgressView.setMaxProgress(100);
        waveProgressView.setText("#FFFFFF", 60);
        waveProgressView.setWaveColor("#5be4ee");
        waveProgressView.setmWaveSpeed(100);
    }

    /**
     * The handler is created while the activity is constructed, so handleMessage runs on that
     * thread and can update views whatever thread the upload callback used.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    uploadImage.setImageBitmap(certificationBitmap);
                    ToastUtils.showToast(ProfessionalCertificationActivity.this, "上传成功");
                    // Blocks a second upload once the server has accepted one.
                    uploadLayout.setClickable(false);
                    setResult(RESULT_OK);
                    // The temporary file is deleted on a background thread; the image already on
                    // screen comes from certificationBitmap, not from this file.
                    if (uploadFile.exists()) {
                        new Thread() {
                            public void run() {
                                uploadFile.delete();
                            }
                        }.start();
                    }
                    // The 1.5 second wait leaves the success toast visible before the screen
                    // closes; the caller then receives the RESULT_OK set above.
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(1500);
                                finish();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Sends uploadFile under the field name papers, with the stored token in params under
     * Authorization. Progress callbacks drive the wave view. A 200 or 201 response hands off to
     * uploadHandler, while any other code goes to AppUtils.handleHttpError with the response body.
     * An IOException is reported as code 500 with an empty body.
     */
    private void uploadCertificate() {
        waveProgressView.setVisibility(View.VISIBLE);
        Map<String,String> params=new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        Map<String, File> files = new HashMap<>();
        files.put("papers", uploadFile);
        HttpHelper.getInstance(this).uploadFilesWithProgress("https://doctor-api.example/api/v4/doctor_certificates?", params,
                files, new HttpHelper.UploadCallback() {

            @Override
            public void onSuccess(String obj, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    // A delay of 0 just queues message 1 on the handler's thread.
                    uploadHandler.sendEmptyMessageDelayed(1, 0);
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, obj);
                }
            }

            @Override
            public void onProgress(int current, int maxProgress) {
                // Read against the maximum of 100 from setupWaveProgress, so a current of 42 fills
                // the wave to 42 percent and labels it 42%.
                waveProgressView.setCurrent(current, current + "%");
            }

            @Override
            public void onFailure(IOException error) {
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    /**
     * Inflates a new layout into the reused dialog on each call, so the three button fields always
     * point at the view being shown, and this activity becomes their click listener.
     */
    private void showPhotoChooseDialog() {
        View view = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        photoChooseDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        openPhotosButton = (Button) view.findViewById(R.id.openPhones);
        openCameraButton = (Button) view.findViewById(R.id.openCamera);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        Window window = photoChooseDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Offsetting by the display height, with full width and wrapped height, places the dialog
        // along the bottom of the screen.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        photoChooseDialog.onWindowAttributesChanged(wl);
        photoChooseDialog.show();
        photoChooseDialog.setCanceledOnTouchOutside(true);

        openPhotosButton.setOnClickListener(this);
        openCameraButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * With permission already granted the camera opens at once; otherwise the flow continues in
     * onRequestPermissionsResult under cameraRequestCode.
     */
    private void checkCameraPermission() {
        int checkCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
        } else {
            openCamera();
        }
    }

    /**
     * The camera writes to professional_upload.jpg in a folder named after the package on external
     * storage, and its result returns under request code 1. Without mounted storage, only a toast
     * is shown and no camera is started.
     */
    private void openCamera() {
        if (AppUtils.isExternalStorageMounted()) {
            cameraFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), "professional_upload.jpg");
            // Creates the package folder so the camera app has a place to write the photo.
            cameraFile.getParentFile().mkdirs();
        } else {
            ToastUtils.showToast(this, R.string.noSdCard);
            return;
        }
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isExternalStorageMounted()) {
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        }
        startActivityForResult(imageCaptureIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != 0) {
            switch (requestCode) {
                case 0:
                    Uri imgUri = null;
                    try {
                        // The picked image is loaded, reduced through compressBitmapToSize with
                        // 1500, and rotated by the EXIF angle of the original file. It is then
                        // saved as a new MediaStore image, whose file path becomes uploadFile, so
                        // the uploaded file already carries the rotation. An IOException ends the
                        // method with no upload.
                        certificationBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        photoChooseDialog.cancel();
                        certificationBitmap = ImageUtils.compressBitmapToSize(certificationBitmap, 1500);
                        int angle = ImageUtils.getExifRotation(ImageUtils.getPathFromUri(this, data.getData()));
                        certificationBitmap = ImageUtils.rotateBitmap(angle, certificationBitmap);
                        imgUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), certificationBitmap, null, null));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    uploadFile = new File(ImageUtils.getPathFromUri(this, imgUri));
                    uploadCertificate();
                    break;
                case 1:
                    // Rebuilds the same path that openCamera passed to the camera app.
                    final File photoFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), "professional_upload.jpg");
                    photoChooseDialog.cancel();
                    // The raw photo is decoded at a reduced scale, rotated by its EXIF angle, and
                    // re-encoded as JPEG at quality 80 into camera_upload.jpg; that file becomes
                    // uploadFile, and the raw photo is deleted in the background.
                    Bitmap bitmap1 = ImageUtils.decodeScaledBitmap(photoFile);
                    int angle1 = ImageUtils.getExifRotation(photoFile.getAbsolutePath());
                    certificationBitmap = ImageUtils.rotateBitmap(angle1, bitmap1);
                    File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), "camera_upload.jpg");
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        certificationBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // Closing in finally releases the stream even if compress fails; out stays
                        // null when the file could not be opened.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    uploadFile = file;
                    if (photoFile.exists()) {
                        new Thread() {
                            public void run() {
                                photoFile.delete();
                            }
                        }.start();
                    }
                    uploadCertificate();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.upload_lout:
                showPhotoChooseDialog();
                break;
            case R.id.cancel:
                photoChooseDialog.cancel();
                break;
            case R.id.openCamera:
                checkCameraPermission();
                break;
            case R.id.openPhones:
                // The picker's result returns to onActivityResult under request code 0.
                ImageUtils.openImagePicker(this, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case cameraRequestCode:
                // An empty result means the request was interrupted, so nothing happens.
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    DialogUtils.showSettingsDialog(this, getResources().getString(R.string.open_camera_hint_again));
                } else {
                    DialogUtils.showPermissionDialog(this, cameraRequestCode, getResources().getString(R.string.open_camera_hint), Manifest.permission.CAMERA);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
