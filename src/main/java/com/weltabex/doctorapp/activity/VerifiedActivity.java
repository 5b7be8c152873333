/*
 * Lets the user supply front and back photos of an ID card, from the gallery or the camera, and
 * uploads them. initView reads the Authenticate extra, shows any images already on file and shows
 * or hides the failure hint. A tap on either card area sets is_front and opens the photo chooser
 * dialog, whose buttons lead to the gallery or, after a CAMERA permission check, to the camera.
 * onActivityResult decodes and compresses the image, shows it, stores its File in front or back,
 * and enables the upload button once both hints are hidden. UploadPhoto posts the files that are
 * set, along with the token, and on success returns RESULT_OK and deletes those files on
 * background threads.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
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
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.ImageUtils;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

public class VerifiedActivity extends BaseActivity implements View.OnClickListener
{
    private LinearLayout title_left_lout;
    private TextView title_content;
    private ImageView front_photo,back_photo;
    private FrameLayout front_lout,back_lout;
    /**
     * Side the next gallery pick belongs to, and the side whose temp file and request code
     * compressHeadPhoto uses. onClick sets it before showDialog; camera results are told apart by
     * request code instead.
     */
    private boolean is_front = true;
    private TextView front_hint,back_hint,failure_hint;
    /**
     * Request codes let onActivityResult tell a gallery pick from a front or back camera capture.
     */
    private static final int imageRequestCode = 0;
    private static final int frontCameraRequestCode = 1;
    private static final int backCameraRequestCode = 2;
    private Button openPhones, openCamera, cancel,update_btn;
    private Dialog photo_dialog,dialog;
    /**
     * front and back are the files to upload and stay null until a photo is chosen for that side.
     * files is the camera output target, and rotateFile is the last processed camera image.
     */
    private File front,back,files,rotateFile;
    /**
     * The temp names receive the raw camera output. The other two names hold the rotated,
     * compressed copy that is set as front or back and uploaded.
     */
    private static final String frontFileNameTemp = "front.jpg";
    private static final String frontFileName = "front_id_card.jpg";
    private static final String backFileNameTemp = "back.jpg";
    private static final String backFileName = "back_id_card.jpg";
    private Authenticate authenticate;
    private LayoutInflater mInflater;
    private View dialogView;
    private Button cancel_btn, go_btn;
    private Dialog authenticate_dialog;
    /**
     * One client serves every upload; UploadPhoto adds the Authorization header to it on each
     * call.
     */
    private AsyncHttpClient asyncHttpClient = null;
    private String imgUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified);
        initView();
    }

    private void initView() {
        title_content = (TextView) findViewById(R.id.title_content);
        title_left_lout = (LinearLayout) findViewById(R.id.title_left_lout);
        front_lout = (FrameLayout) findViewById(R.id.front_lout);
        back_lout = (FrameLayout) findViewById(R.id.back_lout);
        front_photo = (ImageView) findViewById(R.id.front_photo);
        back_photo = (ImageView) findViewById(R.id.back_photo);
        front_hint = (TextView) findViewById(R.id.front_hint);
        back_hint = (TextView) findViewById(R.id.back_hint);
        failure_hint = (TextView) findViewById(R.id.failure_hint);
        update_btn = (Button) findViewById(R.id.update_btn);
        // Created once and reused; showDialog replaces its content view each time it opens.
        photo_dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        asyncHttpClient = new AsyncHttpClient();
        dialog = DialogUtils.createLoadingDialog(this, "正在上传中...");
        front_lout.setOnClickListener(this);
        back_lout.setOnClickListener(this);
        update_btn.setOnClickListener(this);
        title_left_lout.setOnClickListener(this);
        // Stays disabled until onActivityResult finds both hints hidden.
        update_btn.setClickable(false);
        title_content.setText(R.string.verified_title);
        // The starting intent must carry an Authenticate under "authenticate" with a non-null
        // status, since both are dereferenced without checks.
        authenticate = (Authenticate) getIntent().getSerializableExtra("authenticate");
        // Images on file are shown only when both URLs are set. Hiding both hints here does not
        // enable upload, because that check runs only in onActivityResult. After one new photo the
        // check passes, and only that side's file is sent.
        if(authenticate.getFront() != null && authenticate.getBack() != null){
            front_hint.setVisibility(View.GONE);
            back_hint.setVisibility(View.GONE);
            Picasso.with(this)
                    .load(authenticate.getFront())
                    .into(front_photo);
            Picasso.with(this)
                    .load(authenticate.getBack())
                    .into(back_photo);
        }
        if(authenticate.getStatus().equals("failed")){
            failure_hint.setVisibility(View.VISIBLE);
        } else {
            failure_hint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The photo chooser and hint dialog buttons are also routed here, because showDialog and
        // showHintDialog register this activity as their listener.
        switch (v.getId()){
            case R.id.title_left_lout:
                showHintDialog("提醒",getResources().getString(R.string.no_complete_hint),"退出","继续认证");
                break;
            case R.id.front_lout:
                is_front = true;
                showDialog();
                break;
            case R.id.back_lout:
                is_front = false;
                showDialog();
                break;
            case R.id.update_btn:
                // The loading dialog opens before the asynchronous post, and both response
                // callbacks close it.
                dialog.show();
                UploadPhoto();
                break;
            // Left button of the hint dialog: closes the dialog and leaves the screen. The right
            // button (go_btn) only closes the dialog.
            case R.id.cancel_btn:
                authenticate_dialog.cancel();
                finish();
                break;
            case R.id.go_btn:
                authenticate_dialog.cancel();
                break;
            case R.id.cancel:
                photo_dialog.cancel();
                break;
            case R.id.openCamera:
                // The camera path goes through the CAMERA permission check before
                // compressHeadPhoto launches the capture.
                insertDummyContactWrapper();
                break;
            case R.id.openPhones:
                ImageUtils.openImagePicker(this, imageRequestCode);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED is 0, so a cancelled pick or capture skips all processing, including the
        // upload button check below.
        if (resultCode != 0) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case imageRequestCode:
                    Uri uri = null;
                    try {
                        // Loads the full bitmap, shrinks it with compressBitmapToSize(…, 1500) and
                        // inserts it into MediaStore. The new entry's Uri gives the file path that
                        // becomes the upload file. On IOException the break leaves the switch, but
                        // the button check below still runs.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        photo_dialog.cancel();
                        bitmap = ImageUtils.compressBitmapToSize(bitmap, 1500);
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null));
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    // is_front still holds the side chosen before the chooser opened.
                    if (is_front) {
                        front = new File(ImageUtils.getPathFromUri(this, uri));
                        front_hint.setVisibility(View.GONE);
                        front_photo.setImageBitmap(bitmap);
                    } else {
                        back = new File(ImageUtils.getPathFromUri(this, uri));
                        back_hint.setVisibility(View.GONE);
                        back_photo.setImageBitmap(bitmap);
                    }
                    break;
                case frontCameraRequestCode:
                    // Reads the file the camera app wrote through EXTRA_OUTPUT in
                    // compressHeadPhoto, decodes it scaled, and rotates it by its EXIF angle
                    // before saving the front copy.
                    final File fronttempFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), frontFileNameTemp);
                    photo_dialog.cancel();
                    Bitmap bmc = ImageUtils.decodeScaledBitmap(fronttempFile);
                    int degree = ImageUtils.getExifRotation(fronttempFile.getAbsolutePath());
                    bitmap = ImageUtils.rotateBitmap(degree, bmc);
                    rotateFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), frontFileName);
                    try {
                        // compress writes to rotateFile, and its return replaces bitmap. A null
                        // return stops the case, so front and the hint are left unchanged.
                        bitmap = ImageUtils.compress(bitmap, new FileOutputStream(rotateFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmap == null) {
                        break;
                    }
                    front_hint.setVisibility(View.GONE);
                    front_photo.setImageBitmap(bitmap);
                    front = rotateFile;
                    // The raw capture is deleted on a background thread once the processed copy
                    // exists, keeping file I/O off the UI thread.
                    if (fronttempFile.exists()) {
                        new Thread() {
                            public void run() {
                                fronttempFile.delete();
                            }
                        }.start();
                    }
                    break;
                case backCameraRequestCode:
                    // Same steps as the front capture, using the back temp and output names.
                    final File backtempFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), backFileNameTemp);
                    photo_dialog.cancel();
                    Bitmap backbmc = ImageUtils.decodeScaledBitmap(backtempFile);
                    int back_degree = ImageUtils.getExifRotation(backtempFile.getAbsolutePath());
                    bitmap = ImageUtils.rotateBitmap(back_degree, backbmc);
                    rotateFile = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), backFileName);
                    try {
                        bitmap = ImageUtils.compress(bitmap, new FileOutputStream(rotateFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (bitmap == null) {
                        break;
                    }
                    back_hint.setVisibility(View.GONE);
                    back_photo.setImageBitmap(bitmap);
                    back = rotateFile;
                    if (backtempFile.exists()) {
                        new Thread() {
                            public void run() {
                                backtempFile.delete();
                            }
                        }.start();
                    }
                    break;
            }
            // Upload is enabled only when each side shows an image, either loaded in initView or
            // chosen now. For example, picking only the front while the back hint is visible keeps
            // the button disabled.
            if (front_hint.getVisibility() == View.GONE && back_hint.getVisibility() == View.GONE) {
                update_btn.setBackgroundResource(R.drawable.cash_background);
                update_btn.setTextColor(ContextCompat.getColor(this, R.color.white));
                update_btn.setClickable(true);
            } else {
                update_btn.setClickable(false);
            }
        }
    }

    private void UploadPhoto(){
        // The token is added on every call, so a retry after a failure sends it again.
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(VerifiedActivity.this));
        RequestParams requestParams = new RequestParams();
        try {
            // Only non-null sides are attached, so a request may carry one file or none. A
            // FileNotFoundException skips any sides not yet added, but the post still goes out.
            if (front != null) {
                requestParams.put("front",front);
            }
            if (back != null) {
                requestParams.put("back",back);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        asyncHttpClient.post("https://api.clinic-service.example/api/v4/id_cards",requestParams,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ToastUtils.showToast(VerifiedActivity.this, "认证资料上传完成，可以提现啦!");
                // Reports RESULT_OK to the caller and finishes. The files held in front and back
                // are then removed on background threads.
                VerifiedActivity.this.setResult(Activity.RESULT_OK);
                VerifiedActivity.this.finish();
                dialog.cancel();
                if (front != null && front.exists()) {
                    new Thread() {
                        public void run() {
                            front.delete();
                        }
                    }.start();
                }
                if (back != null && back.exists()) {
                    new Thread() {
                        public void run() {
                            back.delete();
                        }
                    }.start();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.cancel();
                // The response body is passed as text when present, otherwise null.
                AppUtils.handleHttpError(i, VerifiedActivity.this, bytes == null ? null : new String(bytes));
                if (bytes != null) {
                    Log.d("QQQQQ",new String(bytes));
                }
            }
        });
    }

    /**
     * Launches the camera. The output goes to the temp file for the current side, and the capture
     * is aborted with a toast when external storage is not mounted. The request code also follows
     * is_front, so onActivityResult knows which temp file to read.
     */
    private void compressHeadPhoto() {
        if (AppUtils.isExternalStorageMounted()) {
            if (is_front) {
                files = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), frontFileNameTemp);
            } else {
                files = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName(), backFileNameTemp);
            }
        } else {
            ToastUtils.showToast(this, R.string.noSdCard);
            return;
        }
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isExternalStorageMounted()) {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(files));
        }
        if (is_front) {
            startActivityForResult(intentFromCapture, frontCameraRequestCode);
        } else {
            startActivityForResult(intentFromCapture, backCameraRequestCode);
        }
    }

    /**
     * Inflates a fresh chooser layout on each call into the shared photo_dialog, full width and
     * anchored to the bottom of the screen.
     */
    private void showDialog(){
        View view = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        photo_dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        openPhones = (Button) view.findViewById(R.id.openPhones);
        openCamera = (Button) view.findViewById(R.id.openCamera);
        cancel = (Button) view.findViewById(R.id.cancel);
        Window window = photo_dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset equal to the display height pushes the dialog to the bottom edge.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        photo_dialog.onWindowAttributesChanged(wl);
        photo_dialog.show();
        photo_dialog.setCanceledOnTouchOutside(true);
        // Listeners are attached after show, and every tap lands in onClick by view id.
        openPhones.setOnClickListener(this);
        openCamera.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * Builds a two-button confirm dialog. The left text goes on cancel_btn and the right on
     * go_btn, both handled in onClick. Each call inflates a new view and replaces
     * authenticate_dialog. Touches outside the dialog do not close it.
     */
    private void showHintDialog(String title, String content, String left, String right){
        mInflater = LayoutInflater.from(this);
        dialogView = mInflater.inflate(R.layout.verification_dialog, null);
        cancel_btn = (Button) dialogView.findViewById(R.id.cancel_btn);
        go_btn = (Button) dialogView.findViewById(R.id.go_btn);
        TextView dialog_title = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView dialog_content = (TextView) dialogView.findViewById(R.id.dialog_content);
        dialog_title.setText(title);
        dialog_content.setText(content);
        cancel_btn.setText(left);
        go_btn.setText(right);
        cancel_btn.setOnClickListener(this);
        go_btn.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        authenticate_dialog = builder.show();
        authenticate_dialog.setCanceledOnTouchOutside(false);
    }

    private void insertDummyContactWrapper() {
        // Despite the variable name, this checks the CAMERA permission. It either requests it,
        // with the result arriving in onRequestPermissionsResult, or launches the camera straight
        // away.
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            compressHeadPhoto();
        }
    }

    /**
     * Shared with DialogUtils.showPermissionDialog, so a renewed request comes back to the same
     * case below.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Android returns empty result arrays when a permission request is interrupted, so
                // nothing is done.
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compressHeadPhoto();
                } else {
                    // After a denial, false here means the system will not ask again, so the user
                    // is sent to settings. Otherwise the reason is shown and the permission is
                    // requested again.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {
                        DialogUtils.showSettingsDialog(this, getResources().getString(R.string.open_camera_hint_again));
                    } else {
                        DialogUtils.showPermissionDialog(this,REQUEST_CODE_ASK_PERMISSIONS,getResources().getString(R.string.open_camera_hint),Manifest.permission.CAMERA);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the same exit confirmation as the title bar's back area.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            showHintDialog("提醒",getResources().getString(R.string.no_complete_hint),"退出","继续认证");
        }
        // super.onKeyDown is skipped for every key. Leaving the screen therefore goes through the
        // dialog's left button, which calls finish.
        return false;
    }
}
