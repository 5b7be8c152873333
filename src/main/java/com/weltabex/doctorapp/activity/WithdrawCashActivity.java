/*
 * Lets a doctor request a cash withdrawal to a bank card, gated on real-name verification and an
 * SMS code. initViews binds views, sets the amount hint and the account-name label, installs the
 * input watchers and starts two GET requests. One request prefills the card number; the other
 * reads the verification status and either makes the withdraw button clickable or shows a prompt
 * dialog. The withdraw button starts unclickable and becomes clickable on a passing status, or
 * when NameVerifiedActivity returns RESULT_OK for requestCode. All taps, including those on the
 * prompt dialog's buttons, go through onClick, which validates the form before showing the loading
 * dialog and posting the withdrawal.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Authenticate;
import com.weltabex.doctorapp.entity.CashAccount;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.CodeCountDownTimer;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

// 提现界面
public class WithdrawCashActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rebuilt on every showDialog call. cancelDialog is the dialog that the cancel and confirm
     * buttons close.
     */
    private View dialogView;
    private Dialog cancelDialog;             // 提示弹出框

    private Button doCashButton;            // 提现按钮
    private Button getCodeButton;           // 获取验证码按钮
    private Button cancelButton;            // 对话框取消按钮
    private Button sureButton;              // 对话框确定按钮

    private ImageButton accountClearButton; // 删除账号输入值按钮
    private ImageButton cashClearButton;    // 删除提现金额输入值按钮
    private ImageView nameHintButton;       // 显示账户姓名提示信息

    private TextView titleText;             // 标题文本
    private TextView accountNameText;       // 账户姓名
    private TextView authenticateText;      // 认证提现文本
    private EditText cardNumberInput;       // 银行卡卡号输入框
    private EditText cashGoldInput;         // 提现金额输入框
    private TextView serviceAgreementText;  // 医生服务协议文本
    private EditText codeInput;             // 短信验证码输入框
    private TextView verifiedHintText;      // 实名认证提示

    private LinearLayout titleLeftLayout;   // 标题返回按钮
    private LinearLayout verifiedHintLayout;// 实名认证提示布局

    private Dialog loadingDialog;              // 加载中提示框
    /**
     * Created anew on each tap of the code button. The SMS request's error paths and onDestroy
     * cancel it.
     */
    private CodeCountDownTimer countDownTimer; //短信验证码
    private LayoutInflater inflater;


    /**
     * Passed to startActivityForResult and compared in onActivityResult, where a parameter with
     * the same name shadows it.
     */
    private int requestCode = 1;          // 认证请求码
    /**
     * Stays null until the id_card request succeeds, and is passed as an extra to
     * NameVerifiedActivity.
     */
    private Authenticate authenticate;    //认证信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_cash);
        initViews();
    }

    // 初始化控件
    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        accountNameText = (TextView) findViewById(R.id.account_name);
        authenticateText = (TextView) findViewById(R.id.do_authenticate_text);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        doCashButton = (Button) findViewById(R.id.do_cash_btn);
        getCodeButton = (Button) findViewById(R.id.cash_get_code_btn);
        nameHintButton = (ImageView) findViewById(R.id.name_hint_btn);
        accountClearButton = (ImageButton) findViewById(R.id.account_btn);
        cashClearButton = (ImageButton) findViewById(R.id.cash_money_btn);

        cardNumberInput = (EditText) findViewById(R.id.card_number);
        cashGoldInput = (EditText) findViewById(R.id.cash_gold);
        codeInput = (EditText) findViewById(R.id.code_text);
        serviceAgreementText = (TextView) findViewById(R.id.doctor_service_agreement);
        verifiedHintText = (TextView) findViewById(R.id.withdraw_verified_hint);
        verifiedHintLayout = (LinearLayout) findViewById(R.id.verified_hint_lout);

        // Created once here. The withdraw tap shows it and the network callbacks cancel it.
        loadingDialog = DialogUtils.createLoadingDialog(this, "");

        titleLeftLayout.setOnClickListener(this);
        doCashButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        nameHintButton.setOnClickListener(this);
        accountClearButton.setOnClickListener(this);
        cashClearButton.setOnClickListener(this);
        authenticateText.setOnClickListener(this);
        serviceAgreementText.setOnClickListener(this);

        // The button stays unclickable until the verification status or a verification result
        // enables it.
        doCashButton.setClickable(false);
        titleText.setText(R.string.cash_text);

        // 设置edittext可提现金额hint
        cashGoldInput.setHint("可提现金额" + Commbean.MyBalance + "元");
        // The amount hint above takes the balance WalletActivity stored in Commbean.MyBalance,
        // not a value fetched by this screen.
        accountNameText.setText("账户姓名     " + AppUtils.getUserName(this));

        authenticateText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        authenticateText.getPaint().setAntiAlias(true);//抗锯齿

        // The watchers are attached before loadAccountInfo, so the card number it prefills also
        // passes through the card watcher.
        setupInputWatchers();
        loadAccountInfo();
    }

    // 输入框删除按钮的显示控制
    private void setupInputWatchers() {
        // 银行卡输入框文字监听
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // length counts every character, including spaces already inserted, which is why a
                // space lands after each group of four digits.
                int length = s.toString().length();
                // 显示或隐藏银行卡号删除按钮
                if (length == 0) {
                    accountClearButton.setVisibility(View.GONE);
                } else {
                    // count is the number of characters just inserted, so grouping reacts only to
                    // a single typed character. Deletions (count 0) and pastes (count above 1) are
                    // left alone. Example: typing the fourth digit gives length 4, and 4 % 5 is 4,
                    // so a space is appended to make "1234 ". Typing on to "1234 5678" gives
                    // length 9, and 9 % 5 is 4, so another space follows. The nested call from
                    // setText sees count equal to the whole new length, not 1, so it does not
                    // append again.
                    accountClearButton.setVisibility(View.VISIBLE);
                    //5位添加一个空格
                    if (count == 1 && length % 5 == 4) {
                        // 更改文本内容的时候，会递归调用onTextChanged,这里会起到保护作用
                        cardNumberInput.setText(s + " ");
                        // setText puts the cursor back at the start, so it is moved to the end and
                        // typing continues after the new space.
                        cardNumberInput.setSelection(cardNumberInput.getText().toString().length());
                    }
                }
            }
        });

        // 银行卡输入框焦点变化监听
        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the clear button appears only if the field has text. Losing focus
                // hides it even if text remains.
                if (hasFocus) {
                    if (!cardNumberInput.getText().toString().isEmpty()) {
                        accountClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    accountClearButton.setVisibility(View.GONE);
                }
            }
        });

        // 提现金额输入框文字监听
        cashGoldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same rule as the card field applies here: the amount clear button follows
                // whether the text is empty, and no formatting is done.
                int length = s.toString().length();
                // 显示或隐藏删除提现金额按钮
                if (length == 0) {
                    cashClearButton.setVisibility(View.GONE);
                } else {
                    cashClearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 提现金额输入框焦点变化监听
        cashGoldInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors the card field's focus rule for the amount clear button.
                if (hasFocus) {
                    if (!cashGoldInput.getText().toString().isEmpty()) {
                        cashClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    cashClearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    // 提交提现申请
    private void submitWithdraw() {
        // The token travels in the same map as the form fields. The card number is sent as shown,
        // including any spaces added by the watcher or by formatBankCard.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        params.put("account", cardNumberInput.getText().toString());
        // The account name comes from the stored user name, the same value shown in the label, not
        // from any input field.
        params.put("account_name", AppUtils.getUserName(this));
        // The amount is sent as the raw text that validateInput has already read as a number.
        params.put("amount", cashGoldInput.getText().toString());
        params.put("verification_code", codeInput.getText().toString());

        HttpHelper.getInstance(this).post("https://api.example/api/v4/balances/withdraw?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // A transport failure closes the loading dialog and reports code 500 with an empty
                // body.
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response headers) {
                if (headers.code() == 200 || headers.code() == 201) {
                    // On success only a hint dialog is shown, and the inputs keep their values.
                    DialogUtils.showHintDialog(WithdrawCashActivity.this, "申请成功",
                            getResources().getString(R.string.cash_success_hint), "确定");
                } else {
                    AppUtils.handleHttpError(headers.code(), currentContext, response);
                }
                // The loading dialog is closed for every response code, after the hint or the
                // error has been shown.
                loadingDialog.cancel();

            }
        }, this);
    }

    // 请求短信验证码
    private void requestVerifyCode() {
        // This request carries no token. It sends the stored mobile number with fixed group and
        // category values.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", AppUtils.getMobile(this));
        params.put("user_group", "doctor");
        params.put("category", "withdraw");
        HttpHelper.getInstance(this).post("https://api.example/api/v4/mobile_verifications?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // The error paths undo what the code-button tap started: they stop the countdown,
                // restore the label and re-enable the button.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);

                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response headers) {
                // A 200 or 201 response needs no handling here, so the countdown keeps running.
                if (headers.code() != 200 && headers.code() != 201) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);

                    AppUtils.handleHttpError(headers.code(), currentContext, response);
                }
            }
        }, this);
    }

    // 获取账户信息和是否通过实名认证
    private void loadAccountInfo() {
        // The card-account request and the verification request share this map and run
        // independently of each other.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).get("https://api.example/api/v4/cash_accounts?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
            }

            @Override
            public void onSuccess(String response, Response headers) {
                if (headers.code() == 200 || headers.code() == 201) {
                    Gson gson = new Gson();
                    CashAccount account = gson.fromJson(response, CashAccount.class);
                    // With no stored account, the card field stays as the user left it.
                    if (account.getAccount() != null) {
                        cardNumberInput.setText(TextUtil.formatBankCard(account.getAccount()));
                        // Setting the formatted number fires the card watcher, which shows the
                        // clear button. Hiding it right after keeps it out of sight until the
                        // field is edited or focused.
                        accountClearButton.setVisibility(View.GONE);
                    }
                } else {
                    loadingDialog.cancel();
                }
            }
        }, this);

        HttpHelper.getInstance(this).get("https://api.example/api/v4/users/id_card?",
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
            }

            @Override
            public void onSuccess(String response, Response headers) {
                if (headers.code() == 200 || headers.code() == 201) {
                    Gson gson = new Gson();
                    // Kept in the field so that onClick can pass it on to NameVerifiedActivity.
                    authenticate = gson.fromJson(response, Authenticate.class);

                    // 用户认证通过
                    if (authenticate.getStatus().equals("checking") || authenticate.getStatus().equals("checked")) {

                        // A status of "checking" enables withdrawal just as "checked" does: the
                        // button is restyled and made clickable, and the hint bar is hidden.
                        doCashButton.setBackgroundResource(R.drawable.cash_background);  //提现按钮（可点击）
                        doCashButton.setTextColor(ContextCompat.getColor(WithdrawCashActivity.this, R.color.white));
                        doCashButton.setClickable(true);
                        verifiedHintLayout.setVisibility(View.GONE);

                        // 未认证，缴税提示
                    } else if (authenticate.getStatus().equals("unchecked")) {

                        // "unchecked" keeps the button disabled and opens a tax notice whose
                        // confirm button leads to verification.
                        doCashButton.setClickable(false);
                        verifiedHintLayout.setVisibility(View.VISIBLE);

                        showDialog("缴税通知", getResources().getString(R.string.tax_hint), "去认证");

                        // 实名认证失败
                    } else {
                        // Every other status is treated as a failed verification: the hint text is
                        // swapped and a re-verify dialog is shown.
                        verifiedHintText.setText(getResources().getString(R.string.verified_status_hint));
                        doCashButton.setClickable(false);
                        verifiedHintLayout.setVisibility(View.VISIBLE);
                        showDialog("实名认证未通过", getResources().getString(R.string.verified_failure), "重新认证");
                    }

                }
                // The loading dialog is closed after any response code, including the non-success
                // codes that leave the button state unchanged.
                loadingDialog.cancel();
            }
        }, this);
    }

    // 验证输入数据
    protected boolean validateInput() {
        // 银行卡卡号输入为空
        if (cardNumberInput.getText().toString().trim().isEmpty()) {
            // The checks run in order and stop at the first failure, which shows one toast and
            // returns false. True means the card number, an amount of at least 1 and the code are
            // all present. Example: with the card filled and the amount empty, the amount toast is
            // shown and the code check is never reached.
            Toast.makeText(this, "银行卡卡号不能为空", Toast.LENGTH_SHORT).show();
        }
        // 提现金额输入为空
        else if (cashGoldInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
        }
        //提现金额值小于1元
        else if (TextUtil.parseAmount(cashGoldInput.getText().toString().trim()) < 1) {
            Toast.makeText(this, "提现金额需大于或等于1元", Toast.LENGTH_SHORT).show();
        }
        // 验证码输入为空
        else if (codeInput.getText().toString().isEmpty()) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    // 显示对话框
    private void showDialog(String titleStr, String contentStr, String sureStr) {
        // Each call inflates a new layout and reassigns the dialog fields, so cancelButton,
        // sureButton and cancelDialog refer to the latest dialog shown.
        inflater = LayoutInflater.from(WithdrawCashActivity.this);
        dialogView = inflater.inflate(R.layout.cancel_dialog, null);
        cancelButton = (Button) dialogView.findViewById(R.id.cancel_btn);
        sureButton = (Button) dialogView.findViewById(R.id.sure_btn);
        TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView content = (TextView) dialogView.findViewById(R.id.dialog_content);

        title.setText(titleStr);
        content.setText(contentStr);
        sureButton.setText(sureStr);

        // The dialog buttons use the activity as their listener, so their clicks land in onClick's
        // cancel_btn and sure_btn cases.
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(WithdrawCashActivity.this);
        builder.setView(dialogView);
        cancelDialog = builder.show();
        // Touches outside do not dismiss the dialog, so one of the two buttons must be pressed.
        cancelDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 通过实名认证
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // A successful verification result enables the withdraw button the same way a passing
            // status does.
            doCashButton.setBackgroundResource(R.drawable.cash_background);  //提现按钮（可点击）
            doCashButton.setTextColor(ContextCompat.getColor(WithdrawCashActivity.this, R.color.white));
            doCashButton.setClickable(true);
            verifiedHintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Built on every click, but used only by the two branches that open verification.
        Intent intent = new Intent(this, NameVerifiedActivity.class);
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;

            case R.id.doctor_service_agreement:
                startActivity(new Intent(WithdrawCashActivity.this, DoctorServiceAgreementActivity.class));
                break;

            // 姓名输入框提示按钮显示
            case R.id.name_hint_btn:
                DialogUtils.showHintDialog(this, "提示", getResources().getString(R.string.cash_name_hint), "我知道了");
                break;

            // 银行卡号删除按钮
            case R.id.account_btn:
                cardNumberInput.setText("");
                break;

            // 现金删除按钮
            case R.id.cash_money_btn:
                cashGoldInput.setText("");
                break;

            // 获取银行卡验证码
            case R.id.cash_get_code_btn:
                // The countdown starts before the request is sent. requestVerifyCode's error paths
                // cancel it and restore the button.
                countDownTimer = new CodeCountDownTimer(getCodeButton);
                countDownTimer.start();
                requestVerifyCode();
                break;

            // 点击提现按钮
            case R.id.do_cash_btn:
                // Nothing is sent and no dialog appears unless every check in validateInput
                // passes.
                if (validateInput()) {
                    loadingDialog.show();
                    submitWithdraw();
                }
                break;

            // 认证提现
            case R.id.do_authenticate_text:
                intent.putExtra("authenticate", authenticate);
                // Started for a result with requestCode, so onActivityResult can enable the button
                // when verification succeeds.
                startActivityForResult(intent, requestCode);
                break;

            case R.id.cancel_btn:
                cancelDialog.cancel();
                break;

            case R.id.sure_btn:
                // The confirm button closes the prompt and then opens verification the same way
                // the underlined text does.
                cancelDialog.cancel();
                intent.putExtra("authenticate", authenticate);
                startActivityForResult(intent, requestCode);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any countdown still running from a code request before the activity goes away.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

}
