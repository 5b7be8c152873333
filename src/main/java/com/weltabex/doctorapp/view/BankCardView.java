/*
 * Builds the bank-card withdrawal form and drives its three requests: a GET that prefills a saved
 * card, a POST that sends an SMS code, and a POST that submits the withdrawal. Submitting passes
 * the checks in checkEdit, then opens a verification-code dialog and starts its countdown and code
 * request. Confirming in that dialog sends the withdrawal with the entered code. One
 * AsyncHttpClient is shared by all three requests, so headers added to it stay on later calls. One
 * onClick handles both the form buttons and the dialog buttons.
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

/**
 * The view must sit inside a WithdrawCashActivity, since init casts its context to that class. It
 * is the click listener for its own buttons and for the buttons of each code dialog it creates.
 */
public class BankCardView extends LinearLayout implements View.OnClickListener {
    private WithdrawCashActivity wcactivity;
    private View view;
    /**
     * Shared by all requests; each addHeader call adds to the headers this client sends on later
     * requests.
     */
    private AsyncHttpClient asyncHttpClient = null;
    private EditText card_number, cash_gold, name_text;
    private TextView cash_rules;
    private ImageButton card_delect, menoy_delect, name_delect, service_btn;
    private Button submit_btn;
    private LinearLayout bankcard_lout;
    private InputMethodManager manager;
    private Dialog dialog;
    /**
     * Created in showCodeDialog, so it is null until the first successful submit.
     */
    private CodeCountDownTimer my;
    private View dialogView;
    private EditText code_text;
    private TextView cash_price;
    private Button get_code_btn, cancel_btn, sure_btn;
    /**
     * Holds the most recent code dialog; each submit replaces it, along with dialogView, code_text
     * and the dialog's buttons.
     */
    private Dialog code_dialog;
    private ImageButton code_delect;

    private LayoutInflater mInflater;

    public BankCardView(Context context) {
        super(context);
        init();
    }

    public BankCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public BankCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is inflated first so that initViews can find the child views. The activity cast
     * must also come before initViews, which uses wcactivity for the system service, the dialogs
     * and the user name.
     */
    private void init() {
        view = inflate(getContext(), R.layout.view_bankcard, this);
        wcactivity = (WithdrawCashActivity) getContext();
        initViews();
        initTextWatch();
    }

    private void initViews() {
        card_number = (EditText) findViewById(R.id.card_number);
        cash_gold = (EditText) findViewById(R.id.cash_gold);
        name_text = (EditText) findViewById(R.id.name_text);
        cash_rules = (TextView) findViewById(R.id.cash_rules);
        card_delect = (ImageButton) findViewById(R.id.card_delect);
        menoy_delect = (ImageButton) findViewById(R.id.menoy_delect);
        name_delect = (ImageButton) findViewById(R.id.name_delect);
        service_btn = (ImageButton) findViewById(R.id.service_btn);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        bankcard_lout = (LinearLayout) findViewById(R.id.bankcard_lout);
        asyncHttpClient = new AsyncHttpClient();
        manager = (InputMethodManager) wcactivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        dialog = DialogUtils.createLoadingDialog(wcactivity, "");
        cash_rules.setOnClickListener(this);
        card_delect.setOnClickListener(this);
        menoy_delect.setOnClickListener(this);
        service_btn.setOnClickListener(this);
        name_delect.setOnClickListener(this);
        submit_btn.setOnClickListener(this);
        bankcard_lout.setOnClickListener(this);
        // The hint shows the balance held in Commbean.MyBalance when the view is built; it does
        // not change if that value changes later.
        cash_gold.setHint("可提现金额" + Commbean.MyBalance + "元");
        // Prefills the name from AppUtils; getCashAccount may replace it with the saved account
        // name.
        name_text.setText(AppUtils.getUserName(wcactivity));
        // Starts the card lookup as soon as the view is built; its callbacks fill in the fields
        // later on the UI thread.
        getCashAccount();

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The code_delect, cancel_btn, sure_btn and get_code_btn cases only fire after
            // showCodeDialog has set those views and my, so their fields are non-null here.
            case R.id.code_delect:
                code_text.setText("");
                break;
            case R.id.cancel_btn:
                code_dialog.cancel();
                break;
            case R.id.sure_btn:
                // An empty code keeps the dialog open and shows a toast. A non-empty code closes
                // it, shows the loading dialog and sends the withdrawal, which closes the loading
                // dialog on either result.
                if (!code_text.getText().toString().isEmpty()) {
                    code_dialog.cancel();
                    dialog.show();
                    asyncHttpPost();
                } else {
                    Toast.makeText(wcactivity, "请输入验证码", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.get_code_btn:
                // Restarts the countdown on the dialog's button and asks for a new code, reusing
                // the same dialog.
                my.start();
                getCode();
                break;
            case R.id.name_delect:
                name_text.setText("");
                break;
            case R.id.menoy_delect:
                cash_gold.setText("");
                break;
            case R.id.cash_rules:
                intent = new Intent();
                intent.setClass(wcactivity, CashRulesActivity.class);
                wcactivity.startActivity(intent);
                break;
            case R.id.submit_btn:
                if (AppUtils.isNetworkAvailable(wcactivity.getApplicationContext())) {
                    // The dialog is shown before my.start because showCodeDialog is what creates
                    // the timer for this dialog's button. The code request is then sent right
                    // away, without a tap on get_code_btn.
                    if (checkEdit()) {
                        showCodeDialog();
                        my.start();
                        getCode();


                    }
                } else {
                    AppUtils.showNetworkDialog(wcactivity);
                }

                break;
            case R.id.service_btn:
                String serviceNum = getResources().getString(R.string.service_phone);
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + serviceNum));
                // The dial intent starts only when some activity can handle it; otherwise
                // startActivity would throw ActivityNotFoundException.
                if (intent.resolveActivity(wcactivity.getPackageManager()) != null) {
                    wcactivity.startActivity(intent);
                }
                break;
            case R.id.bankcard_lout:
                // Tapping the form background hides the keyboard. The focus check skips this when
                // no view has focus, since there is no window token to pass.
                if (wcactivity.getCurrentFocus() != null) {
                    manager.hideSoftInputFromWindow(wcactivity
                                    .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                break;
            case R.id.card_delect:
                card_number.setText("");
                break;

            default:
                break;
        }
    }

    private void getCashAccount() {

        // Adds the user's token to the shared client, so the withdrawal and code requests also
        // carry it.
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(wcactivity));
        RequestParams requestParams = new RequestParams();
        requestParams.put("category", "bank_card");
        asyncHttpClient.get("https://api.example/api/v4/cash_accounts", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, org.apache.http.Header[] headers, byte[] bytes) {

                dialog.cancel();
                Gson gson = new Gson();
                // The response body is parsed into a CashAccount; a null account means no saved
                // card, and the fields keep what the user typed.
                CashAccount cashAccount = gson.fromJson(new String(bytes), CashAccount.class);
                if (cashAccount.getAccount() != null) {
                    card_number.setText(cashAccount.getAccount());
                    // setText just before this fires the card watcher, which shows the clear
                    // button; hiding it here must come after, or the button would stay visible.
                    card_delect.setVisibility(GONE);

                    // The saved account name replaces the prefilled user name only when it is
                    // non-empty; its clear button is hidden for the same reason as the card's.
                    if (!(cashAccount.getAccount_name().isEmpty())) {
                        name_text.setText(cashAccount.getAccount_name());
                        name_delect.setVisibility(GONE);
                    }

                }
            }

            @Override
            public void onFailure(int i, org.apache.http.Header[] headers, byte[] bytes, Throwable throwable) {

                dialog.cancel();
            }
        });
    }

    private void asyncHttpPost() {
        // Sends the card number, name and entered code as typed. Only the card number and amount
        // were checked by checkEdit; an empty name is sent as is.
        asyncHttpClient.addHeader("Authorization", AppUtils.getToken(wcactivity));
        RequestParams requestParams = new RequestParams();
        requestParams.put("account", card_number.getText().toString());
        requestParams.put("account_name", name_text.getText().toString());
        // The amount goes out as typed. checkEdit() has already required a number of at least 1.
        requestParams.put("amount", cash_gold.getText().toString());
        requestParams.put("category", "bank_card");
        requestParams.put("verification_code", code_text.getText().toString());
        asyncHttpClient.post("https://api.example/api/v4/balances/withdraw", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, org.apache.http.Header[] headers, byte[] bytes) {
                dialog.cancel();
                // On success the form keeps its values; only the hint dialog reports the result.
                DialogUtils.showHintDialog(wcactivity, "申请成功", "您的提现将在2-5个工作日内处理完成", "确定");
            }

            @Override
            public void onFailure(int i, org.apache.http.Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.cancel();
                // The body is turned into a string only when present, because a failure without a
                // response passes null bytes.
                AppUtils.handleHttpError(i, wcactivity, bytes == null ? null : new String(bytes));
            }
        });
    }

    /**
     * Requests an SMS code with category "withdraw" for the phone number stored in the "mobile" prefs.
     */
    private void getCode() {
        // This request adds no Authorization header of its own, so it carries whatever headers
        // earlier calls left on the shared client.
        RequestParams requestParams = new RequestParams();
        requestParams.put("mobile", AppUtils.getMobile(wcactivity));
        requestParams.put("user_group", "doctor");
        requestParams.put("category", "withdraw");
        asyncHttpClient.post("https://api.example/api/v4/mobile_verifications", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, org.apache.http.Header[] headers, byte[] bytes) {

            }

            @Override
            public void onFailure(int i, org.apache.http.Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed request stops the countdown and restores the button label, so the user
                // can ask for a code again at once.
                if (my != null) {
                    my.cancel();
                }
                get_code_btn.setText("获取验证码");
                AppUtils.handleHttpError(i, wcactivity, bytes == null ? null : new String(bytes));
            }
        });
    }

    /**
     * Builds a fresh dialog on each call and repoints the dialog fields and the timer at the new
     * views. Earlier dialogs are not kept.
     */
    private void showCodeDialog() {
        mInflater = LayoutInflater.from(wcactivity);
        dialogView = mInflater.inflate(R.layout.verification_dialog, null);
        cancel_btn = (Button) dialogView.findViewById(R.id.cancel_btn);
        sure_btn = (Button) dialogView.findViewById(R.id.sure_btn);
        code_text = (EditText) dialogView.findViewById(R.id.code_text);
        cash_price = (TextView) dialogView.findViewById(R.id.cash_price);
        code_delect = (ImageButton) dialogView.findViewById(R.id.code_delect);
        get_code_btn = (Button) dialogView.findViewById(R.id.get_code_btn);

        // The timer is tied to this dialog's get-code button, so the countdown shows on that
        // button.
        my = new CodeCountDownTimer(get_code_btn);
        get_code_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        sure_btn.setOnClickListener(this);
        code_delect.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(wcactivity);
        builder.setView(dialogView);
        code_dialog = builder.show();
        // The amount is copied as typed, with "元" appended. For an input of 100 the dialog shows
        // "100元".
        cash_price.setText(cash_gold.getText() + "元");

        code_text.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The code field follows the same clear-button rules as the form fields in
                // initTextWatch.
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
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().length() == 0) {
                    code_delect.setVisibility(View.GONE);
                } else {
                    code_delect.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Each of the four form fields gets the same pair of listeners for its clear button. The text
     * watcher shows the button whenever the text is non-empty, even if the field has no focus, so
     * text set by code also shows it. The focus listener hides the button on blur and shows it on
     * focus only when there is text.
     */
    private void initTextWatch() {
        card_number.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Emptying the field by typing or by its clear button hides the button, since the
                // watcher sees a length of 0.
                if (s.toString().length() == 0) {
                    card_delect.setVisibility(View.GONE);
                } else {
                    card_delect.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        card_number.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!card_number.getText().toString().isEmpty()) {
                        card_delect.setVisibility(View.VISIBLE);
                    }
                } else {
                    card_delect.setVisibility(View.GONE);
                }
            }
        });
        name_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().length() == 0) {
                    name_delect.setVisibility(View.GONE);
                } else {
                    name_delect.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        name_text.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!name_text.getText().toString().isEmpty()) {
                        name_delect.setVisibility(View.VISIBLE);
                    }
                } else {
                    name_delect.setVisibility(View.GONE);
                }
            }
        });
        // The amount field follows the same pattern, using its menoy_delect button.
        cash_gold.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().length() == 0) {
                    menoy_delect.setVisibility(View.GONE);
                } else {
                    menoy_delect.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cash_gold.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
     * Checks run in order and stop at the first failure, showing one toast for it; the name field
     * is not checked. A card number of only spaces counts as empty because of the trim.
     */
    protected boolean checkEdit() {

        if (card_number.getText().toString().trim().isEmpty()) {
            Toast.makeText(wcactivity, "储蓄卡号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if (cash_gold.getText().toString().trim().isEmpty()) {

                Toast.makeText(wcactivity, "请输入提现金额", Toast.LENGTH_SHORT).show();
                return false;
            } else if (TextUtil.parseAmount(cash_gold.getText().toString().trim()) < 1) {

                Toast.makeText(wcactivity, "提现金额需大于或等于1元",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }
}
