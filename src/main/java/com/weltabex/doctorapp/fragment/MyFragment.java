/*
 * Shows the signed-in doctor's profile page, with name, hospital, department, titles and
 * certification state read from the "user" preferences on each resume, and rows that open other
 * screens. Tapping the avatar opens a bottom chooser dialog. The camera path checks the CAMERA
 * permission first, and both camera and gallery images go through ImageUtils.cropImage. One
 * onClick handles both the page rows and the dialog's buttons, and onActivityResult dispatches on
 * request codes 0 (gallery), 1 (camera) and 2, whose extras carry the final bitmap under "data".
 * That bitmap is saved under the external cache directory and then uploaded.
 */
package com.weltabex.doctorapp.fragment;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.AddNormalizeTitleActivity;
import com.weltabex.doctorapp.activity.AuthenticationActivity;
import com.weltabex.doctorapp.activity.ConsultDoctorActivity;
import com.weltabex.doctorapp.activity.EditDoctorIntroductionActivity;
import com.weltabex.doctorapp.activity.IntegrationExchangeActivity;
import com.weltabex.doctorapp.activity.PersonalInfoEditActivity;
import com.weltabex.doctorapp.activity.SetActivity;
import com.weltabex.doctorapp.activity.WalletActivity;
import com.weltabex.doctorapp.entity.Consultant;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ImageUtils;
import com.weltabex.doctorapp.util.ToastUtils;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment implements View.OnClickListener{
    /**
     * Inflated layout root; initViews looks up every widget through it, so onCreateView must
     * assign it before calling initViews.
     */
    View rootView;
    private RelativeLayout introductionLayout,integrationExchangeLayout,walletLayout,consultantDoctorLayout;
    private RelativeLayout setLayout,nameCertificatesLayout,addTitleLayout;
    private LinearLayout infoEditLayout;
    private ImageView logoImage,certificatesMarkImage;
    private TextView hospitalNameText,departmentText,nameText,normalizeTitleText,certificatesMarkText;
    /**
     * Backed by the private "user" preferences file; onResume and buildConsultant read profile
     * fields from it, and the upload callback writes avatar_url into it.
     */
    private SharedPreferences userPrefs;
    private String titleAndOrgText;

    /**
     * Built once in initViews and reused; showPhotoDialog replaces its content view on every
     * opening, and it is cancelled on the cancel button, after an upload attempt and when saving
     * the cropped image fails.
     */
    private Dialog photoChooseDialog;
    private Button openPhotosButton,openCameraButton,cancelButton;
    private File faceImageFile, avatarFile;
    private String pictureDirPath;    // 头像图片保存目录
    /**
     * avatarBitmap holds the image taken from the request-code-2 result and is shown in logoImage
     * only after the server accepts the upload; croppedBitmap holds the EXIF-rotated camera
     * picture.
     */
    private Bitmap avatarBitmap,croppedBitmap;

    /**
     * Kept apart from the activity request codes 0, 1 and 2 so onRequestPermissionsResult can tell
     * the camera reply from other requests, which go to super.
     */
    private final int CAMERA_PERMISSION_REQUEST = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my, container, false);
        // Opened before initViews so it is ready when onResume fills the text views.
        userPrefs = getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);
        initViews();
        return rootView;
    }

    private void initViews(){
        logoImage = (ImageView) rootView.findViewById(R.id.imageset_logo);
        hospitalNameText = (TextView) rootView.findViewById(R.id.hospital_name);
        departmentText = (TextView) rootView.findViewById(R.id.department_name);
        introductionLayout = (RelativeLayout) rootView.findViewById(R.id.introduction_lout);
        integrationExchangeLayout = (RelativeLayout) rootView.findViewById(R.id.integration_exchange_lout);
        walletLayout = (RelativeLayout) rootView.findViewById(R.id.wallet_lout);
        setLayout = (RelativeLayout) rootView.findViewById(R.id.set_lout);
        addTitleLayout = (RelativeLayout) rootView.findViewById(R.id.add_title_lout);
        consultantDoctorLayout = (RelativeLayout) rootView.findViewById(R.id.consultant_doctor_lout);
        nameCertificatesLayout = (RelativeLayout) rootView.findViewById(R.id.name_certificates_lout);
        nameText = (TextView) rootView.findViewById(R.id.name_text);
        normalizeTitleText = (TextView) rootView.findViewById(R.id.normalize_title);
        infoEditLayout = (LinearLayout) rootView.findViewById(R.id.info_edit_lout);
        certificatesMarkImage = (ImageView) rootView.findViewById(R.id.certificates_mark);
        certificatesMarkText = (TextView) rootView.findViewById(R.id.certificates_mark_text);

        // Its window position and animation are set only when showPhotoDialog opens it.
        photoChooseDialog = new Dialog(getActivity(), R.style.transparentFrameWindowStyle);
        // Directory for the cropped avatar file; onActivityResult case 2 creates it with mkdirs on
        // first use.
        pictureDirPath = getActivity().getExternalCacheDir() + "/picture/";

        // The fragment itself is the listener; onClick switches on the view id to pick the action.
        logoImage.setOnClickListener(this);
        introductionLayout.setOnClickListener(this);
        integrationExchangeLayout.setOnClickListener(this);
        setLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        addTitleLayout.setOnClickListener(this);
        consultantDoctorLayout.setOnClickListener(this);
        infoEditLayout.setOnClickListener(this);
        nameCertificatesLayout.setOnClickListener(this);

        //获取图片
        Picasso.with(getActivity()).load(AppUtils.getAvatarUrl(getActivity())).error(R.mipmap.head_default).placeholder(R.mipmap.head_default).into(logoImage);
    }

    /**
     * 上传头像到服务器端，并更新shareprefence中保存的avatar_url数据
     */
    private void uploadAvatar(File file) {
        // Sent as a PUT with the file under the multipart field "avatar_path" and the stored token
        // in the Authorization header.
        String api_url = "https://api.example/api/v4/users/avatar?";
        String method = "put";
        Map<String, String> header = new HashMap<String,String>();
        header.put("Authorization", AppUtils.getToken(getActivity()));
        Map<String, File> files = new HashMap<String,File>();
        files.put("avatar_path",file);

        HttpHelper httpHelper = HttpHelper.getInstance(getActivity());
        httpHelper.sendRequest(api_url, method, header, files, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                photoChooseDialog.cancel();
                // Network failures are reported as status 500 with an empty body, reusing the HTTP
                // error handler.
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String res, Response response) {
                // Only 200 and 201 count as success; any other code goes to handleHttpError with
                // the response body.
                if (response.code() == 200 || response.code() == 201) {
                    try {
                        // The new avatar is shown only after acceptance, so a rejected upload
                        // leaves the previous image visible.
                        logoImage.setImageBitmap(avatarBitmap);
                        JSONObject jsonObj = new JSONObject(res);
                        SharedPreferences.Editor editor = userPrefs.edit();
                        // Stores the URL returned by the server; if the body lacks avatar_url the
                        // JSONException is only printed and the preference keeps its old value.
                        editor.putString("avatar_url", jsonObj.getString("avatar_url"));
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, res);
                }
                photoChooseDialog.cancel();
            }
        },this);
    }
    /**
     * Snapshot of the stored profile for the introduction editor. Missing keys become empty
     * strings (the avatar URL null, which Picasso accepts), and certification defaults to false.
     */
    private Consultant buildConsultant(){
        Consultant consultant=new Consultant();
        consultant.setName(userPrefs.getString("name", ""));//医生姓名
        consultant.setNormalize_title(userPrefs.getString("normalize_title", ""));//医生职称
        consultant.setHospital_name(userPrefs.getString("hospital_name", ""));//所属医院
        consultant.setDepartment(userPrefs.getString("department", ""));//所属科室
        consultant.setSkills(userPrefs.getString("skills", ""));//擅长
        consultant.setIntro(userPrefs.getString("intro", ""));//医生简介
        consultant.setBio_position(userPrefs.getString("bio_position", ""));
        consultant.setBio_philosophy(userPrefs.getString("bio_philosophy", ""));
        consultant.setBio_feature(userPrefs.getString("bio_feature", ""));
        consultant.setBio_experience(userPrefs.getString("bio_experience", ""));
        consultant.setBio_achievement(userPrefs.getString("bio_achievement", ""));
        consultant.setAvatar_url(AppUtils.getAvatarUrl(getActivity()));
        consultant.setIs_certification(userPrefs.getBoolean("is_certification", false));
        return consultant;
    }
    /**
     * 显示拍照和相册选择器
     */
    private void showPhotoDialog() {

        // Inflated fresh on each call, so the three button fields always refer to the dialog's
        // current content.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
        photoChooseDialog.setContentView(dialogView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        openPhotosButton = (Button)dialogView.findViewById(R.id.openPhones);
        openCameraButton = (Button)dialogView.findViewById(R.id.openCamera);
        cancelButton = (Button)dialogView.findViewById(R.id.cancel);

        Window window = photoChooseDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        // x at 0 with full width and a y offset equal to the display height push the chooser to
        // the bottom edge of the screen.
        lp.x = 0;
        lp.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Applies the edited attributes to the dialog window.
        photoChooseDialog.onWindowAttributesChanged(lp);
        photoChooseDialog.setCanceledOnTouchOutside(true);
        photoChooseDialog.show();

        // Clicks on these buttons arrive in onClick under the openPhones, openCamera and cancel
        // ids.
        openPhotosButton.setOnClickListener(this);
        openCameraButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 打开启动相机进行拍照
     */
    private void openCameraCapture() {
        // Without mounted external storage the camera is not started and a toast reports the
        // missing SD card.
        if (AppUtils.isExternalStorageMounted()) {
            avatarFile = new File(Environment.getExternalStorageDirectory(), "avatar.png");
        } else {
            ToastUtils.showToast(getActivity(), R.string.noSdCard);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isExternalStorageMounted()) {
            // EXTRA_OUTPUT makes the camera app write the full-size picture to avatar.png at the
            // storage root, the same path that onActivityResult case 1 reads back.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
        }
        // Request code 1 routes the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * 请求拍照权限
     */
    private void checkCameraPermission(){
        // The camera opens at once when permission is already granted; otherwise the reply arrives
        // in onRequestPermissionsResult, which opens the camera on grant.
        int cameraPermissionStatus = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA);
        if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA },CAMERA_PERMISSION_REQUEST);
        }else{
            openCameraCapture();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();
        // Only RESULT_CANCELED is filtered out, so any other result code goes on to the branch for
        // its request code.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    // Reads the picture the camera wrote through EXTRA_OUTPUT; the returned intent
                    // is not used in this branch.
                    File cameraFile = new File(Environment.getExternalStorageDirectory(), "avatar.png");
                    Bitmap bitmap = ImageUtils.decodeScaledBitmap(cameraFile);

                    // The rotation comes from the EXIF orientation tag, so a photo taken with the
                    // device turned is upright before cropping.
                    int iOrientation = ImageUtils.getExifRotation(cameraFile.getAbsolutePath());
                    croppedBitmap = ImageUtils.rotateBitmap(iOrientation, bitmap);

                    // The rotated copy is written to a separate file that becomes the crop input;
                    // PNG is lossless, so the quality value of 100 has no effect.
                    faceImageFile = new File(Environment.getExternalStorageDirectory(), "faceImage_avatar.png");
                    try {
                        FileOutputStream faceOut = new FileOutputStream(faceImageFile);
                        croppedBitmap.compress(Bitmap.CompressFormat.PNG,100, faceOut);
                        faceOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If writing fails, break skips the crop and the chooser dialog stays
                        // open.
                        break;
                    }

                    ImageUtils.cropImage(Uri.fromFile(faceImageFile), this);
                    break;

                case 0:
                    // Gallery picks come back as a content URI in data and go straight to
                    // cropping, without rotation.
                    ImageUtils.cropImage(data.getData(), this);
                    break;

                case 2:
                    // The camera's original file is deleted on a background thread, so the file
                    // work stays off the UI thread.
                    final File oldAvatar = new File(Environment.getExternalStorageDirectory(), "avatar.png");
                    if(oldAvatar.exists()){
                        new Thread(){
                            @Override
                            public void run() {
                                oldAvatar.delete();
                            }
                        }.start();
                    }

                    File faceImageCropFile = null;
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {

                            // The bitmap comes from the result extras under "data" and stays in
                            // avatarBitmap until the upload callback displays it.
                            avatarBitmap = extras.getParcelable("data");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                            try {
                                // The file name is fixed, so each new avatar overwrites the
                                // previous one in pictureDirPath.
                                faceImageCropFile = new File(pictureDirPath + "faceImage_avatar.png");
                                File dir = faceImageCropFile.getParentFile();
                                // The directory and an empty file are created on first use; later
                                // runs open the existing file, which FileOutputStream truncates.
                                if (!faceImageCropFile.exists()) {
                                    dir.mkdirs();
                                    faceImageCropFile.createNewFile();
                                }

                                FileOutputStream out = new FileOutputStream(faceImageCropFile);
                                avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                photoChooseDialog.cancel();
                                break;
                            }
                        }
                    }
                    uploadAvatar(faceImageCropFile);//上传图像
                    // The chooser closes as soon as the upload starts, without waiting for the
                    // server's answer.
                    photoChooseDialog.cancel();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // One Intent is built per click; each branch only fills in the target class and any
        // extras.
        Intent intent=new Intent();
        switch (view.getId()){
            case R.id.name_certificates_lout:
                // Without a network the certification screen is not opened and a no-connection
                // toast is shown.
                if (!AppUtils.isNetworkAvailable(getActivity())){
                    ToastUtils.showToast(getActivity(), this.getResources().getString(R.string.noConnect));
                }else{
                    intent.setClass(getActivity(), AuthenticationActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.cancel:
                photoChooseDialog.cancel();
                break;
            case R.id.info_edit_lout:
                intent.setClass(getActivity(), PersonalInfoEditActivity.class);
                startActivity(intent);
                break;
            case R.id.imageset_logo:
                showPhotoDialog();
                break;
            case R.id.add_title_lout:
                intent.setClass(getActivity(), AddNormalizeTitleActivity.class);
                startActivity(intent);
                break;
            case R.id.introduction_lout:
               //启动个人简介编辑界面
                intent.putExtra("consultant",buildConsultant());
                intent.setClass(getActivity(),EditDoctorIntroductionActivity.class);
                startActivity(intent);
                break;
            case R.id.integration_exchange_lout:
                intent.setClass(getActivity(),IntegrationExchangeActivity.class);
                startActivity(intent);
                break;
            case R.id.wallet_lout:
                intent.setClass(getActivity(),WalletActivity.class);
                startActivity(intent);
                break;
            case R.id.consultant_doctor_lout:
                // Consulting other doctors needs certification; otherwise an alert explains why
                // the screen does not open.
                if (AppUtils.isCertified(getActivity())) {
                    intent.setClass(getActivity(), ConsultDoctorActivity.class);
                    startActivity(intent);
                } else {
                    DialogUtils.showAlertDialog(getActivity(),"温馨提示",getString(R.string.no_certification_hint));
                }
                break;
            case R.id.set_lout:
                intent.setClass(getActivity(), SetActivity.class);
                startActivity(intent);
                break;
            case R.id.openCamera:
                checkCameraPermission();
                break;
            case R.id.openPhones:
                // Request code 0 sends the picked image to the gallery branch of onActivityResult.
                ImageUtils.openImagePicker(this, 0);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                // An empty result array means the permission interaction was interrupted, so
                // nothing happens and the user can tap again.
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraCapture();
                } else {
                    // After a denial, a rationale value of true means prompts are still allowed,
                    // so the explanation dialog asks again; false means further prompts are
                    // blocked, so the user is sent toward system settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)) {
                        DialogUtils.showPermissionDialog(getActivity(), CAMERA_PERMISSION_REQUEST,getResources().getString(R.string.open_camera_hint),Manifest.permission.CAMERA);
                    } else {
                        DialogUtils.showSettingsDialog(getActivity(),getResources().getString(R.string.open_camera_hint_again));
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // Commas in both title strings become spaces. For example, academic "A,B" and other "C"
        // give "A B C", while two empty strings give " ", which the next check treats as empty.
        titleAndOrgText=AppUtils.getAcademicTitle(getActivity()).replace(",", " ")+" "+
                AppUtils.getOtherTitle(getActivity()).replace(",", " ");
        // Removing the spaces catches the single-space result of two empty titles, so the " 丨 "
        // separator appears only when there is title text.
        if (titleAndOrgText.replace(" ","").isEmpty()){
            normalizeTitleText.setText(userPrefs.getString("normalize_title", ""));
        }else{
            normalizeTitleText.setText(userPrefs.getString("normalize_title", "")+" 丨 "+titleAndOrgText);
        }

        nameText.setText(userPrefs.getString("name", ""));
        hospitalNameText.setText(userPrefs.getString("hospital_name", ""));
        departmentText.setText(userPrefs.getString("department", ""));
        certificatesMarkText.setText(AppUtils.getCertificationStatusDesc(getActivity()));

        // Certified doctors get the certified badge and the info edit row is hidden; others see
        // the uncertified badge and the row for completing their details.
        if (AppUtils.isCertified(getActivity())) {
            certificatesMarkImage.setBackgroundResource(R.mipmap.certificates_mark);
            infoEditLayout.setVisibility(View.GONE);
        } else {
            certificatesMarkImage.setBackgroundResource(R.mipmap.no_certificates_mark);
            infoEditLayout.setVisibility(View.VISIBLE);
        }
        // Page tracking starts before super.onResume and ends in onPause before super.onPause.
        MobclickAgent.onPageStart(getClass().getName());
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getClass().getName());
        super.onPause();
    }
}
