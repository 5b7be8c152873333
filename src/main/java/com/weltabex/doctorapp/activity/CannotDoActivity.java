package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * 诊疗申请拒绝页面
 */
public class CannotDoActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView titleView, reasonText, noCompleteHint;
    private LinearLayout titleLeftLayout;
    private Button titleRightButton;
    private RadioButton meansButton, professionButton, purposeButton, otherButton, stopButton;
    private RelativeLayout meansLayout, professionLayout, purposeLayout, otherLayout;
    private RelativeLayout meansClickLayout, professionClickLayout, purposeClickLayout, otherClickLayout, stopClickLayout;
    private RelativeLayout stopLayout;
    private EditText meansInput, professionReasonInput, purposeReasonInput, otherReasonInput, stopReasonInput;
    private Dialog loadingDialog;
    private boolean isReject = true;
    private String reason;
    private String memo;

    //Initialized views
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        reasonText = (TextView) findViewById(R.id.reason_text);
        noCompleteHint = (TextView) findViewById(R.id.case_data_no_complete);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);
        meansButton = (RadioButton) findViewById(R.id.means_btn);
        professionButton = (RadioButton) findViewById(R.id.profession_btn);
        purposeButton = (RadioButton) findViewById(R.id.purpose_btn);
        otherButton = (RadioButton) findViewById(R.id.other_btn);
        stopButton = (RadioButton) findViewById(R.id.stop_btn);
        meansLayout = (RelativeLayout) findViewById(R.id.means_lout);
        professionLayout = (RelativeLayout) findViewById(R.id.profession_lout);
        purposeLayout = (RelativeLayout) findViewById(R.id.purpose_lout);
        otherLayout = (RelativeLayout) findViewById(R.id.other_lout);
        meansClickLayout = (RelativeLayout) findViewById(R.id.means_click_lout);
        professionClickLayout = (RelativeLayout) findViewById(R.id.profession_click_lout);
        purposeClickLayout = (RelativeLayout) findViewById(R.id.purpose_click_lout);
        otherClickLayout = (RelativeLayout) findViewById(R.id.other_click_lout);
        stopClickLayout = (RelativeLayout) findViewById(R.id.stop_click_lout);
        stopLayout = (RelativeLayout) findViewById(R.id.stop_lout);
        meansInput = (EditText) findViewById(R.id.input_means);
        professionReasonInput = (EditText) findViewById(R.id.input_profession_reason);
        purposeReasonInput = (EditText) findViewById(R.id.input_purpose_reason);
        stopReasonInput = (EditText) findViewById(R.id.input_stop_reason);
        otherReasonInput = (EditText) findViewById(R.id.input_other_reason);
        titleLeftLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        meansClickLayout.setOnClickListener(this);
        professionClickLayout.setOnClickListener(this);
        purposeClickLayout.setOnClickListener(this);
        otherClickLayout.setOnClickListener(this);
        stopClickLayout.setOnClickListener(this);
        meansButton.setOnCheckedChangeListener(this);
        professionButton.setOnCheckedChangeListener(this);
        purposeButton.setOnCheckedChangeListener(this);
        stopButton.setOnCheckedChangeListener(this);
        otherButton.setOnCheckedChangeListener(this);
        loadingDialog = DialogUtils.createLoadingDialog((Context) this, "");

        titleRightButton.setText("提交");

        //Checked cannot do type
        if (getIntent().getStringExtra("type").equals("CANNOT_DO")) {
            titleView.setText(R.string.cannot_do_title);
            reasonText.setText("请选择无法处理的原因");
            noCompleteHint.setText("病例资料不齐全");
        } else {
            titleView.setText(R.string.refuse_title);
            reasonText.setText("请选择拒绝的原因");
            noCompleteHint.setText("病例资料不齐全（退回）");
        }
    }


    /**
     * POST Selected reason to server
     */
    private void submitRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(CannotDoActivity.this));
        params.put("is_reject", isReject + "");
        params.put("reason", reason);
        params.put("memo", memo);
        HttpHelper.getInstance(CannotDoActivity.this).post("https://api.example/api" + ApiPaths.remoteCaseFeedbackPath(getIntent().getStringExtra("id")), params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String body, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    if (getIntent().getStringExtra("type").equals("CANNOT_DO") && meansButton.isChecked()) {
                        CannotDoActivity.this.finish();
                    } else {
                        Intent intent = new Intent("pending");
                        sendBroadcast(intent);
                        CannotDoActivity.this.finish();
                        App.finishActivity("CaseDetailActivity");
                    }
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, body);
                }
                loadingDialog.cancel();
            }
        }, null);
    }

    //Showed alert dialog when check request by other reason
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CannotDoActivity.this);
        builder.setTitle("提示");
        builder.setMessage("确定退回此次会诊申请吗?");
        builder.setPositiveButton("退回", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadingDialog.show();
                submitRequest();
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Checked reason valid
     *
     * @return true is valid, otherwise false
     */
    protected boolean checkReason() {
        isReject = true;
        if (meansButton.isChecked()) {
            if (getIntent().getStringExtra("type").equals("CANNOT_DO")) {
                isReject = false;
            } else {
                isReject = true;
            }
            memo = meansInput.getText().toString();
        } else if (professionButton.isChecked()) {
            memo = professionReasonInput.getText().toString();
        } else if (purposeButton.isChecked()) {
            memo = purposeReasonInput.getText().toString();
        } else if (stopButton.isChecked()) {
            memo = stopReasonInput.getText().toString();
        } else if (otherButton.isChecked()) {
            memo = otherReasonInput.getText().toString();
        } else {
            if (getIntent().getStringExtra("type").equals("CANNOT_DO")) {
                ToastUtils.showToast(CannotDoActivity.this, "请选择无法处理的原因");
            } else {
                ToastUtils.showToast(CannotDoActivity.this, "请选择拒绝的原因");
            }
            return false;
        }

        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.means_btn:
                if (isChecked) {
                    professionButton.setChecked(false);
                    purposeButton.setChecked(false);
                    otherButton.setChecked(false);
                    stopButton.setChecked(false);
                    meansLayout.setVisibility(View.VISIBLE);
                    professionLayout.setVisibility(View.GONE);
                    purposeLayout.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.GONE);
                    stopLayout.setVisibility(View.GONE);
                    reason = "missing_documents";
                }
                break;
            case R.id.profession_btn:
                if (isChecked) {
                    meansButton.setChecked(false);
                    purposeButton.setChecked(false);
                    otherButton.setChecked(false);
                    stopButton.setChecked(false);
                    meansLayout.setVisibility(View.GONE);
                    professionLayout.setVisibility(View.VISIBLE);
                    purposeLayout.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.GONE);
                    stopLayout.setVisibility(View.GONE);
                    reason = "wrong_department";
                }
                break;
            case R.id.purpose_btn:
                if (isChecked) {
                    professionButton.setChecked(false);
                    meansButton.setChecked(false);
                    otherButton.setChecked(false);
                    stopButton.setChecked(false);
                    meansLayout.setVisibility(View.GONE);
                    professionLayout.setVisibility(View.GONE);
                    purposeLayout.setVisibility(View.VISIBLE);
                    otherLayout.setVisibility(View.GONE);
                    stopLayout.setVisibility(View.GONE);
                    reason = "wrong_purpose";
                }
                break;
            case R.id.stop_btn:
                if (isChecked) {
                    professionButton.setChecked(false);
                    purposeButton.setChecked(false);
                    meansButton.setChecked(false);
                    otherButton.setChecked(false);
                    meansLayout.setVisibility(View.GONE);
                    professionLayout.setVisibility(View.GONE);
                    purposeLayout.setVisibility(View.GONE);
                    stopLayout.setVisibility(View.VISIBLE);
                    otherLayout.setVisibility(View.GONE);
                    reason = "absent";
                }
                break;
            case R.id.other_btn:
                if (isChecked) {
                    professionButton.setChecked(false);
                    purposeButton.setChecked(false);
                    meansButton.setChecked(false);
                    stopButton.setChecked(false);
                    meansLayout.setVisibility(View.GONE);
                    professionLayout.setVisibility(View.GONE);
                    purposeLayout.setVisibility(View.GONE);
                    stopLayout.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.VISIBLE);
                    reason = "other";
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.means_click_lout:
                meansButton.setChecked(true);
                break;
            case R.id.profession_click_lout:
                professionButton.setChecked(true);
                break;
            case R.id.purpose_click_lout:
                purposeButton.setChecked(true);
                break;
            case R.id.stop_click_lout:
                stopButton.setChecked(true);
                break;
            case R.id.other_click_lout:
                otherButton.setChecked(true);
                break;
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.title_right_btn:
                if (checkReason()) {
                    if (meansButton.isChecked()) {
                        loadingDialog.show();
                        submitRequest();// POST request to server
                    } else {
                        showConfirmDialog();//Ask for confirmation first
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cannot_do);
        initViews();
    }
}
