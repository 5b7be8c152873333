/*
 * Builds the Alipay withdrawal form shown inside the withdraw-cash activity: account, name and
 * amount fields, each with a clear button that text and focus listeners show or hide. On creation
 * it shows a loading dialog and fetches any saved Alipay account to prefill the fields. Submitting
 * validates the inputs, opens a verification-code dialog and requests a code for the user's mobile
 * number. Confirming a non-empty code posts the withdrawal with account, name, amount and code.
 * All requests share one AsyncHttpClient, and one click handler serves both the form and the code
 * dialog, whose widgets exist only after that dialog is built.
 */
package com.weltabex.doctorapp.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.activity.CashRulesActivity;
import com.weltabex.doctorapp.activity.WithdrawCashActivity;
import com.weltabex.doctorapp.entity.CashAccount;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.CodeCountDownTimer;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.TextUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 提现页面 - 支付宝（自定义view）
 */
public class AlipayView extends LinearLayout implements View.OnClickListener {

    private View view;
    /**
     * Host activity taken from the view's context; the view must be inflated with a
     * WithdrawCashActivity context or the cast in init throws ClassCastException.
     */
    private WithdrawCashActivity wcactivity;
    private EditText alipay_text, cash_gold, name_text; // note: 支付宝账号 提现金额 支付宝名称
    private TextView cash_rules;       // note: 提现规则
    private Button submit_btn;    // note:  确定提现
    private ImageButton alipay_delect, menoy_delect, name_delect; // note: 清空	 删除账号 删除金额 删除名称
    private ImageButton service_btn;
    private LinearLayout alipay_lout; // note: 外层布局，点击隐藏键盘
    /**
     * Loading dialog shown while the account fetch or the withdrawal post is pending; both
     * callbacks of each request cancel it.
     */
    private Dialog dialog;
    /**
     * One client for every request; headers added to it stay on it for later requests, so getCode
     * also sends the Authorization header added by getCashAccount.
     */
    private AsyncHttpClient asyncHttpClient = null;
    /**
     * Countdown bound to the get-code button; it is created in showCodeDialog, so it stays null
     * until the first submit passes validation.
     */
    private CodeCountDownTimer my;
    private Button get_code_btn; // note: 获取验证码
    /**
     * This and the following code-dialog widgets are reassigned each time showCodeDialog runs, so
     * they always point at the most recently built dialog.
     */
    private Dialog code_dialog; //note: 验证码 dialog
    private TextView cash_price;// note: 价格
    private EditText code_text; // note: 验证码
    private Button cancel_btn, sure_btn; // note: 取消 确认
    private ImageButton code_delect; // note: 删除验证码
    private View dialogView;
    private LayoutInflater mInflater;
    private InputMethodManager manager;

    public AlipayView(Context context) {
        super(context);
        init();
    }

    public AlipayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public AlipayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * note: 初始化
     */
    private void init() {
        // Inflates the layout with this view as parent and attaches it, so findViewById on this
        // view finds the form widgets.
        view = View.inflate(getContext(), R.layout.view_alipay, this);
        wcactivity = (WithdrawCashActivity) this.getContext();
        initViews();
        // Listeners are attached after initViews, so the name prefilled there does not pass
        // through the name watcher.
        initTextWatch();
    }

    /**
     * note: 初始化控件
     */
    private void initViews() {
        alipay_text = (EditText) findViewById(R.id.alipay_text);
        cash_gold = (EditText) findViewById(R.id.cash_gold);
        name_text = (EditText) findViewById(R.id.name_text);
        cash_rules = (TextView) findViewById(R.id.cash_rules);
        alipay_delect = (ImageButton) findViewById(R.id.alipay_delect);
        menoy_delect = (ImageButton) findViewById(R.id.menoy_delect);
        name_delect = (ImageButton) findViewById(R.id.name_delect);
        service_btn = (ImageButton) findViewById(R.id.service_btn);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        alipay_lout = (LinearLayout) findViewById(R.id.alipay_lout);
        asyncHttpClient = new AsyncHttpClient();
        // The keyboard manager is looked up here for the outer layout's tap-to-hide handler.
        manager = (InputMethodManager) wcactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        dialog = DialogUtils.createLoadingDialog(wcactivity, ""); //note:加载框
        cash_rules.setOnClickListener(this);
        alipay_delect.setOnClickListener(this);
        menoy_delect.setOnClickListener(this);
        service_btn.setOnClickListener(this);
        submit_btn.setOnClickListener(this);
        alipay_lout.setOnClickListener(this);
        name_delect.setOnClickListener(this);
        // The loading dialog stays up until getCashAccount's success or failure callback cancels
        // it.
        dialog.show();// 由于填入信息等同步，做这个loading
        // The hint shows the balance held in Commbean.MyBalance; the field itself stays empty.
        cash_gold.setHint("可提现金额" + Commbean.MyBalance + "元");// note: hint
        // Default name from the stored user name; a saved non-empty account name from
        // getCashAccount replaces it.
        name_text.setText(AppUtils.getUserName(wcactivity));
        getCashAccount(); // note: 获取提现账户
    }

    @Override
    public void onClick(View v) {
        // Handles ids from both the form and the code dialog, since showCodeDialog registers this
        // same listener on the dialog's buttons.
        switch (v.getId()) {
            case R.id.code_delect: // 清空验证码
                code_text.setText("");
                break;
            case R.id.cancel_btn: // note: 取消验证
                code_dialog.cancel();
                break;
            case R.id.sure_btn: //note: 确认
                // An empty code keeps the dialog open; otherwise the dialog closes and the loading
                // dialog covers the withdrawal post.
                if (code_text.getText().toString().isEmpty()) {
                    Toast.makeText(wcactivity, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else {
                    code_dialog.cancel();
                    dialog.show();
                    asyncHttpPost();    // note: 确认提现
                }
                break;
            case R.id.get_code_btn:// note: 获取验证码
                // Restarts the countdown before requesting a new code; getCode's failure callback
                // cancels it and restores the button text.
                my.start();
                getCode(); // note: 获取验证码
                break;
            case R.id.alipay_lout: // note: 隐藏键盘
                manager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.alipay_delect: // 清空账号
                alipay_text.setText("");
                break;
            case R.id.name_delect: // note: 清空支付宝名称
                name_text.setText("");
                break;
            case R.id.menoy_delect: // 清空金额
                cash_gold.setText("");
                break;
            case R.id.cash_rules: // 跳转规则界面
                Intent intent1 = new Intent();
                intent1.setClass(wcactivity, CashRulesActivity.class);
                wcactivity.startActivity(intent1);
                break;
            case R.id.submit_btn: //确定提现
                // With no network only the network dialog is shown; no validation or request
                // happens.
                if (AppUtils.isNetworkAvailable(wcactivity.getApplicationContext())) {
                    // 检查输入框是否出错
                    if (checkEdit()) {
                        showCodeDialog(); // note: 验证码界面
                        my.start();
                        getCode();// note: 获取验证码
                    }
                } else {
                    AppUtils.showNetworkDialog(wcactivity);
                }
                break;
            case R.id.service_btn: // 客服电话
                Intent mIntent = new Intent(Intent.ACTION_DIAL);
                mIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.service_phone)));
                // The dial intent starts only if some activity can handle it, so devices without a
                // dialer do nothing on this tap.
                if (mIntent.resolveActivity(wcactivity.getPackageManager()) != null) {
                    wcactivity.startActivity(mIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取提现账户
     */
    private void getCashAccount() {
        // Adding the header again replaces the client's stored value under the same name, so the
        // latest token is sent.
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(wcactivity));
        RequestParams requestParams = new RequestParams();
        requestParams.put("category", "alipay");
        // The category parameter limits the query to the Alipay account.
        asyncHttpClient.get("https://api.clinic.example/api/v4/cash_accounts", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                dialog.cancel();
                Gson gson = new Gson();
                // The whole response body is mapped onto CashAccount with Gson.
                CashAccount cashAccount = gson.fromJson(new String(arg2), CashAccount.class);
                // Fields are filled only when an account is returned; the clear buttons are hidden
                // even though the watchers just made them visible, so they reappear only on focus
                // or further edits.
                if (cashAccount.getAccount() != null) {
                    alipay_text.setText(cashAccount.getAccount());
                    alipay_delect.setVisibility(View.GONE);
                    // The saved name replaces the prefilled user name only when it is non-empty.
                    if (!cashAccount.getAccount_name().isEmpty()) {
                        name_text.setText(cashAccount.getAccount_name());
                        name_delect.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                dialog.cancel();
            }
        });
    }

    /**
     * 异步请求post - 提现
     */
    private void asyncHttpPost() {
        // Sends the current token with the withdrawal request.
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(wcactivity));
        RequestParams requestParams = new RequestParams();
        // 推送后台 账号 姓名 金额
        requestParams.put("account", alipay_text.getText().toString());
        requestParams.put("account_name", name_text.getText().toString());
        requestParams.put("amount", cash_gold.getText().toString());
        requestParams.put("category", "alipay");
        requestParams.put("verification_code", code_text.getText().toString());
        asyncHttpClient.post("https://api.clinic.example/api/v4/balances/withdraw", requestParams,
                new AsyncHttpResponseHandler() {
                    // On success the loading dialog closes and a hint dialog reports the request
                    // as accepted.
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        dialog.cancel();
                        DialogUtils.showHintDialog(wcactivity, "申请成功", "您的提现将在2-5个工作日内处理完成", "确定");
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        dialog.cancel();
                        // A null error body is passed as null instead of being turned into a
                        // string.
                        AppUtils.handleHttpError(arg0, wcactivity, arg2 == null ? null : new String(arg2));
                    }
                });
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        // No header is added here; the request relies on the one already stored on the shared
        // client.
        RequestParams requestParams = new RequestParams();
        requestParams.put("mobile", AppUtils.getMobile(wcactivity));
        requestParams.put("user_group", "doctor");
        requestParams.put("category", "withdraw"); // 提现
        asyncHttpClient.post("https://api.clinic.example/api/v4/mobile_verifications", requestParams,
                new AsyncHttpResponseHandler() {
                    // Nothing happens on success; the countdown keeps running until it finishes on
                    // its own.
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                        // The null check skips cancelling when no countdown exists, so the button
                        // text is still restored.
                        if (my != null){
                            my.cancel();
                        }
                        // Restores the button label so the user can request a code again.
                        get_code_btn.setText("获取验证码");
                        AppUtils.handleHttpError(arg0, wcactivity, arg2 == null ? null : new String(arg2));
                    }
                });
    }

    /**
     * 验证界面
     */
    private void showCodeDialog() {
        // A new dialog view is inflated on every call, so any code typed into an earlier dialog is
        // not carried over.
        mInflater = LayoutInflater.from(wcactivity);
        dialogView = mInflater.inflate(R.layout.verification_dialog, null);
        cancel_btn = (Button) dialogView.findViewById(R.id.cancel_btn);
        sure_btn = (Button) dialogView.findViewById(R.id.sure_btn);
        code_text = (EditText) dialogView.findViewById(R.id.code_text);
        cash_price = (TextView) dialogView.findViewById(R.id.cash_price);
        code_delect = (ImageButton) dialogView.findViewById(R.id.code_delect);
        get_code_btn = (Button) dialogView.findViewById(R.id.get_code_btn);
        // The countdown is bound to the new dialog's button, replacing any earlier timer
        // reference.
        my = new CodeCountDownTimer(get_code_btn);
        get_code_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        sure_btn.setOnClickListener(this);
        code_delect.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(wcactivity);
        builder.setView(dialogView);
        // builder.show() both creates and displays the dialog; the returned instance is kept so
        // cancel and sure can close it.
        code_dialog = builder.show();
        // The entered amount text gets a yuan suffix, e.g. "100" shows as "100元".
        cash_price.setText(cash_gold.getText() + "元");
        // 验证码输入 获取焦点 监听
        code_text.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear-code button shows on focus only when the field already has text, and
                // hides whenever focus leaves.
                if (hasFocus) {
                    if (!code_text.getText().toString().isEmpty()) {
                        code_delect.setVisibility(View.VISIBLE);
                    }
                } else {
                    code_delect.setVisibility(View.GONE);
                }
            }
        });

        code_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear-code button follows the field's contents while typing: hidden when
                // empty, shown otherwise.
                if (s.toString().length() == 0) {
                    code_delect.setVisibility(View.GONE);
                } else {
                    code_delect.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 输入框监听
     */
    private void initTextWatch() {
        // ///先给alipay_text加一个监听器
        alipay_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The account clear button tracks emptiness while typing, independent of focus.
                if (s.toString().length() == 0) {
                    alipay_delect.setVisibility(View.GONE);
                } else {
                    alipay_delect.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 账号输入 获取焦点 监听
        alipay_text.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the account clear button shows only if text exists; losing focus always
                // hides it.
                if (hasFocus) {
                    if (!alipay_text.getText().toString().isEmpty()) {
                        alipay_delect.setVisibility(View.VISIBLE);
                    }
                } else {
                    alipay_delect.setVisibility(View.GONE);
                }
            }
        });
        // ///先给alipay_name加一个监听器
        name_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same emptiness rule for the name clear button.
                if (s.toString().length() == 0) {
                    name_delect.setVisibility(View.GONE);
                } else {
                    name_delect.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // ////名称
        name_text.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus rule for the name field and its clear button.
                if (hasFocus) {
                    if (!name_text.getText().toString().isEmpty()) {
                        name_delect.setVisibility(View.VISIBLE);
                    }
                } else {
                    name_delect.setVisibility(View.GONE);
                }
            }
        });
        // ///先给cash_gold加一个监听器
        cash_gold.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same emptiness rule for the amount clear button.
                if (s.toString().length() == 0) {
                    menoy_delect.setVisibility(View.GONE);
                } else {
                    menoy_delect.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 金额
        cash_gold.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus rule for the amount field and its clear button.
                if (hasFocus) {
                    if (!cash_gold.getText().toString().isEmpty()) {
                        menoy_delect.setVisibility(View.VISIBLE);
                    }
                } else {
                    menoy_delect.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 检查输入框是否出错
     */
    protected boolean checkEdit() {
        // Checks run in order and only the first failing one shows a toast; the name field is not
        // checked.
        boolean flag = true;
        if (alipay_text.getText().toString().trim().isEmpty()) {
            Toast.makeText(wcactivity, "支付宝账号不能为空", Toast.LENGTH_SHORT).show();
            flag = false;
        } else if (cash_gold.getText().toString().trim().isEmpty()) {
            Toast.makeText(wcactivity, "请输入提现金额", Toast.LENGTH_SHORT).show();
            flag = false;
        } else if (TextUtil.parseAmount(cash_gold.getText().toString().trim()) < 1) {
            Toast.makeText(wcactivity, "提现金额需大于或等于1元", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }


}
