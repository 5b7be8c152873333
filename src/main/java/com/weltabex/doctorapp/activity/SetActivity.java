/*
 * Settings screen for changing the password, the about page, clearing the cache and logging out.
 * On creation it adds up the sizes of the external cache directory and the picasso-cache folder
 * and shows the total; clearing recomputes the same two paths after deleting. When a device token
 * is stored, logout is two steps: the token is first deleted on the server, and only a 200 or 201
 * reply leads to logout2. logout2 logs out of RongIM, resets the shared flags, closes the home
 * activity, clears the user preferences and opens the login guide.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.CacheCleaner;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ImageUtils;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class SetActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout changePwdLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout aboutUsLayout;
    private TextView titleView;
    private TextView cacheSizeView;
    private LinearLayout titleLeftLayout;
    private Button exitButton;
    /**
     * The "pdf" preferences file, which cache clearing empties completely.
     */
    private SharedPreferences preferences;

    /**
     * These dialog fields are rebuilt each time the clear-cache dialog opens.
     */
    private LayoutInflater layoutInflater;
    private View cancelDialogView;
    private Button cancelButton;
    private Button sureButton;

    private Dialog loadingDialog;

    private void initViews() {
        changePwdLayout = (RelativeLayout) findViewById(R.id.change_pwd_lout);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_lout);
        aboutUsLayout = (RelativeLayout) findViewById(R.id.about_us_lout);
        titleView = (TextView) findViewById(R.id.title_content);
        cacheSizeView = (TextView) findViewById(R.id.file_size);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        exitButton = (Button) findViewById(R.id.exit_button);

        titleView.setText(R.string.set_title);
        titleLeftLayout.setOnClickListener(this);
        changePwdLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        preferences = getSharedPreferences("pdf", Context.MODE_PRIVATE);
        loadingDialog = DialogUtils.createLoadingDialog((Context) this,"");

        // Only these two locations are counted in the shown size, both here and after clearing.
        long externalSize = ImageUtils.getFileSize(getExternalCacheDir().toString());
        long internalSize = ImageUtils.getFileSize(getCacheDir().toString() + "/picasso-cache/");
        String size = ImageUtils.formatFileSize(externalSize + internalSize);
        cacheSizeView.setText("\u5f53\u524d\u7f13\u5b58   " + size);
    }

    /**
     * Confirming either logs out at once or first unregisters the device token, depending on
     * whether a token is stored.
     */
    private void showLogoutConfirm(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SetActivity.this);
        builder.setTitle("\u63d0\u793a");
        builder.setMessage("\u786e\u5b9a\u9000\u51fa\u5f53\u524d\u8d26\u53f7\u5417?");
        builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 有设备令牌时先解绑设备再退出
                if (AppUtils.getMyDevices(currentContext) == null || AppUtils.getMyDevices(currentContext).isEmpty()){
                    // A null or empty stored token skips the server call.
                    logout2();
                }else{
                    // Both callbacks of unregisterDeviceToken cancel this dialog.
                    loadingDialog.show();
                    unregisterDeviceToken();
                }
            }
        });
        // A null listener just dismisses the dialog.
        builder.setNegativeButton("\u53d6\u6d88", null);

        builder.show();
    }

    private void showClearCacheDialog(){
        layoutInflater = LayoutInflater.from(this);
        cancelDialogView = layoutInflater.inflate(R.layout.cancel_dialog,null);
        cancelButton = (Button)cancelDialogView.findViewById(R.id.cancel_btn);
        sureButton = (Button)cancelDialogView.findViewById(R.id.sure_btn);

        TextView dialogContent = (TextView) cancelDialogView.findViewById(R.id.dialog_content);

        dialogContent.setText(getResources().getString(R.string.clear_hint));
        sureButton.setText("\u786e\u5b9a");
        sureButton.setTextColor(ContextCompat.getColor(this,R.color.case_subtitle_mark));

        AlertDialog.Builder builder = new AlertDialog.Builder(SetActivity.this);
        builder.setView(cancelDialogView);

        // show returns the dialog, which is kept so both buttons can cancel it.
        final Dialog dialog = builder.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every key in the "pdf" file, not just cache entries.
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();

                //删除Picasso的图片缓存
                CacheCleaner.deleteDirectory(getCacheDir().toString() + "/picasso-cache/",true);
                //删除PDF附件的缓存
                CacheCleaner.deleteDirectory(getExternalCacheDir().toString(),true);
                // A third folder is deleted: the image cache under the app's package name at the
                // external storage root.
                CacheCleaner.deleteDirectory(Environment.getExternalStorageDirectory() + "/" +
                        getPackageName() + "/cache/image/",true);

                // Recomputed from the same two paths as in initViews.
                long externalSize = ImageUtils.getFileSize(getExternalCacheDir().toString());
                long internalSize = ImageUtils.getFileSize(getCacheDir().toString() + "/picasso-cache/");
                String size = ImageUtils.formatFileSize(externalSize + internalSize);

                cacheSizeView.setText("\u5f53\u524d\u7f13\u5b58   " + size);
                dialog.cancel();
            }
        });
    }

    /**
     * Sends a DELETE with the auth token, platform and device token as headers. Any code other
     * than 200 or 201 reports the error and leaves the user logged in.
     */
    private void unregisterDeviceToken(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("platform", "android");
        headers.put("device_token", AppUtils.getMyDevices(this));

        HttpHelper.getInstance(this).delete("https://service.example/api/v4/devices?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                // A network failure is reported as status 500 with an empty body.
                AppUtils.handleHttpError(500,currentContext,"");
            }

            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    logout2();
                } else {
                    AppUtils.handleHttpError(response.code(),currentContext,result);
                }

                // Runs after both branches; on success logout2 has already started the login
                // screen.
                loadingDialog.cancel();
            }
        },this);
    }

    /**
     * The user preferences are cleared only here, after any unregister request has already read
     * its token from them.
     */
    private void logout2(){
        //退出融云账号
        RongIM.getInstance().logout();
        // 重置全局状态
        Commbean.is_Connected = false;
        Commbean.is_Logout = true;

        // Asks App to finish the activity registered under the key "homeActivity".
        App.finishActivity("homeActivity");
        //清除账号
        AppUtils.clearUserPrefs((Context) this);
        Intent intent = new Intent();
        intent.setClass(SetActivity.this,LoginGuideActivity.class);
        startActivity(intent);

        SetActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by the branches that start a screen.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.change_pwd_lout:
                intent.setClass(this,ChangePwdActivity.class);
                startActivity(intent);
                break;
            case R.id.clear_lout:
                showClearCacheDialog();
                break;
            case R.id.about_us_lout:
                intent.setClass(this,AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.exit_button:
                showLogoutConfirm();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initViews();
    }
}
