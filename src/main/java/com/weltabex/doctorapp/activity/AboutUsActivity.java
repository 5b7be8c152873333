/*
 * Shows the about screen: it fills the title and the installed version name, then routes taps to
 * three actions. The back area closes the screen. The update row compares the installed version
 * code with the values held in Commbean and shows an update dialog, a forced-exit dialog or a
 * toast. The service phone row opens the dialer with the number from string resources. initViews
 * looks up the views once, and onCreate calls it after the layout is set.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.util.ToastUtils;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener
{

    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private TextView servicePhone;
    private TextView versionName;
    private Button titleRightButton;
    private RelativeLayout updateLayout;

    /**
     * 初始化界面
     */
    private void initViews()
    {
        // These lookups only succeed after setContentView in onCreate has inflated
        // activity_about_us; called earlier, findViewById returns null and the setText calls below
        // would throw.
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        servicePhone = (TextView) findViewById(R.id.service_phone);
        versionName = (TextView) findViewById(R.id.version_name);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);
        updateLayout = (RelativeLayout) findViewById(R.id.update_lout);
        titleText.setText(R.string.about_title);
        versionName.setText(TextUtil.getVersionName(this));
        // The activity is the listener for all three views, and onClick tells them apart by view
        // id.
        titleLeftLayout.setOnClickListener(this);
        servicePhone.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
    }

    /**
     * 检查更新
     */
    private void checkUpdate()
    {
        // An update is offered only when Commbean.APP_VERSION exceeds the installed version code. If
        // Commbean.MIN_VERSION also exceeds it, the force-exit dialog is shown instead of the
        // normal update dialog.
        if (Commbean.APP_VERSION > TextUtil.getVersionCode(this))
        {
            if (Commbean.MIN_VERSION > TextUtil.getVersionCode(this))
            {
                AppUtils.showForceExitDialog(Commbean.UPDATE_NOTE ,this);
            }else
            {
                AppUtils.showUpdateDialog(Commbean.UPDATE_NOTE, this);
            }
        }else
        {
            // Reached when Commbean.APP_VERSION is equal to or below the installed version code.
            ToastUtils.showToast(this, "已经是最新版本了");
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.update_lout:
                checkUpdate();
                break;
            case R.id.service_phone:
                // ACTION_DIAL only fills the dialer with the number from the service_phone string;
                // the user still places the call, so no call permission is involved.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.service_phone)));
                // If no installed app handles the dial intent, the tap does nothing, so
                // startActivity cannot throw ActivityNotFoundException here.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
    }
}
