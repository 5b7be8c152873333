/*
 * Shows one points-priced gift item, fetched by the id in the "goods_id" intent extra, and lets
 * the user pick a quantity and exchange it for points. onCreate inflates the layout and calls
 * initViews, which binds views, routes clicks to onClick and starts loadGoodsDetail. That request
 * fills goodsDetail, which updateExchangeButton, showExchangeDialog and exchangeGoods all read.
 * The quantity field is rewritten by the text watcher, the plus and minus buttons and the dialog,
 * and is compared against the shared points total in Commbean.MyIntegration. A successful exchange
 * subtracts its cost from that total.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.GoodsDetail;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView goodsImage;
    private TextView integrationNumber;
    private TextView goodsIntroduction;

    private EditText numberText;
    private Button reduceButton;
    private Button addButton;

    /**
     * Chosen quantity, starting at 1; after a successful exchange it is multiplied by the price to
     * find how many points to deduct.
     */
    private int quantity = 1;

    private TextView titleText;
    private Button exchangeButton;
    private LinearLayout successLayout;
    private LinearLayout titleLeftLayout;
    private RelativeLayout errorLayout;
    private ProgressBar loadingBar;

    /**
     * Null until the detail request returns 200 or 201; then holds the parsed response, read for
     * price, name, pictures and status.
     */
    private GoodsDetail goodsDetail;

    /**
     * These dialog fields are reassigned each time showExchangeDialog runs, since it inflates a
     * fresh layout on every call.
     */
    private LayoutInflater inflater;
    private View dialogView;
    private Button cancelButton;
    private Button sureButton;
    /**
     * Created once with an empty message; it is shown while an exchange request runs and cancelled
     * in both of its callbacks.
     */
    private Dialog loadingDialog;

    private void initViews() {
        goodsImage = (ImageView) findViewById(R.id.goods_image);
        integrationNumber = (TextView) findViewById(R.id.integration_number);
        goodsIntroduction = (TextView) findViewById(R.id.goods_introduction);

        numberText = (EditText) findViewById(R.id.number_text);

        titleText = (TextView) findViewById(R.id.title_content);
        reduceButton = (Button) findViewById(R.id.reduce_btn);
        addButton = (Button) findViewById(R.id.add_btn);
        exchangeButton = (Button) findViewById(R.id.exchange_btn);
        successLayout = (LinearLayout) findViewById(R.id.success_lout);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        loadingDialog = DialogUtils.createLoadingDialog(GoodsDetailActivity.this, "");

        reduceButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);

        titleText.setText(R.string.goods_title);

        // Starts the detail request; its callbacks later switch between the content layout and the
        // error layout and hide the progress bar.
        loadGoodsDetail();

        numberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text other than zeros becomes the new quantity. Setting "1" for a
                // typed zero runs this watcher again, and it then takes the first branch.
                if (!s.toString().trim().isEmpty() && !s.toString().trim().matches("0+")) {
                    // The setText calls in the plus and minus handlers also land here, so their
                    // new value is parsed again and the button state is refreshed a second time.
                    quantity = Integer.parseInt(s.toString());
                    updateExchangeButton();
                } else if (!s.toString().trim().isEmpty() && s.toString().trim().matches("0+")) {
                    // a quantity of zero is reset to one
                    numberText.setText("1");
                }else {
                    // Empty text disables exchanging and shows the same message that the exchange
                    // click handler uses in its toast.
                    exchangeButton.setBackgroundResource(R.drawable.exchange_btn_pressed);
                    exchangeButton.setText("数量不能为空");
                    exchangeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void updateExchangeButton() {
        // Expects goodsDetail to be loaded. Exchanging is allowed only while price times quantity
        // does not exceed the integer parsed from Commbean.MyIntegration (until that total has
        // loaded, the server decides). For example, a price of
        // 200 and a quantity of 3 gives 600, so a value of 500 shows "积分不足".
        if (Commbean.MyIntegration != null && Integer.parseInt(goodsDetail.getPrice_in_points())*quantity > Integer.parseInt(Commbean.MyIntegration)) {
            exchangeButton.setBackgroundResource(R.drawable.exchange_btn_pressed);
            exchangeButton.setText("积分不足");
            exchangeButton.setEnabled(false);
        }else {
            exchangeButton.setBackgroundResource(R.drawable.exchange_btn_normal);
            exchangeButton.setText("立即兑换");
            exchangeButton.setEnabled(true);
        }
    }

    /**
     * Sends a GET with the stored token as the Authorization header, to a path built from the
     * "goods_id" extra. A 200 or 201 response fills the screen, while any other status or an
     * IOException shows the error layout, which onClick treats as a retry target.
     */
    private void loadGoodsDetail() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppUtils.getToken(GoodsDetailActivity.this));
        HttpHelper httpHelper = HttpHelper.getInstance(GoodsDetailActivity.this);
        httpHelper.get("https://doctor-api.example/api" + ApiPaths.giftSkuPath(getIntent().getStringExtra("goods_id")),
                headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        successLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        // A transport failure has no status code, so it is reported as 500 with an
                        // empty body.
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String responseBody, Response response) {
                        // Only 200 and 201 count as success; a status such as 404 takes the else
                        // branch and its body is passed on to handleHttpError.
                        if (response.code() == HttpURLConnection.HTTP_OK
                                || response.code() == HttpURLConnection.HTTP_CREATED) {
                            Gson gson = new Gson();
                            goodsDetail = gson.fromJson(responseBody, GoodsDetail.class);
                            // Loads the first detail picture's 750 URL. stableKey makes its path
                            // the cache key instead of the URL. The network policies neither read
                            // nor write the HTTP disk cache, and RGB_565 uses 2 bytes per pixel
                            // rather than 4.
                            Picasso.with(GoodsDetailActivity.this)
                                    .load(goodsDetail.getDetail_pictures().get(0).getPicture_750_url())
                                    .stableKey(goodsDetail.getDetail_pictures().get(0).getPicture_path())
                                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                                    .config(Bitmap.Config.RGB_565)
                                    .into(goodsImage);
                            integrationNumber.setText(goodsDetail.getPrice_in_points());
                            goodsIntroduction.setText(goodsDetail.getDescription());
                            // Status "ready" locks every quantity control and the exchange button
                            // under "即将上线". Any other status goes through the points check
                            // instead.
                            if (goodsDetail.getStatus().equals("ready")) {
                                exchangeButton.setBackgroundResource(R.drawable.exchange_btn_pressed);
                                exchangeButton.setText("即将上线");
                                exchangeButton.setEnabled(false);
                                reduceButton.setEnabled(false);
                                numberText.setEnabled(false);
                                addButton.setEnabled(false);
                            }else {
                                updateExchangeButton();
                            }
                            successLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                        } else {
                            successLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            AppUtils.handleHttpError(response.code(), currentContext, responseBody);
                        }
                        // Runs after both response branches, so the progress bar is hidden whether
                        // the status was accepted or not.
                        loadingBar.setVisibility(View.GONE);
                    }
                }, GoodsDetailActivity.this);
    }

    /**
     * Posts the exchange with the token and the quantity text as an "amount" header. The header
     * uses the raw text of numberText, which showExchangeDialog has just parsed into quantity.
     */
    private void exchangeGoods() {
        loadingDialog.show();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppUtils.getToken(GoodsDetailActivity.this));
        headers.put("amount", numberText.getText().toString());
        HttpHelper httpHelper = HttpHelper.getInstance(GoodsDetailActivity.this);
        httpHelper.post("https://doctor-api.example/api" + ApiPaths.giftSkuExchangePath(getIntent().getStringExtra("goods_id")),
                headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        loadingDialog.cancel();
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String responseBody, Response response) {
                        if (response.code() == HttpURLConnection.HTTP_OK
                                || response.code() == HttpURLConnection.HTTP_CREATED) {
                            // On success the button shows "已兑换" with the pressed background, and
                            // the cached points total is reduced.
                            exchangeButton.setBackgroundResource(R.drawable.exchange_btn_pressed);
                            exchangeButton.setText("已兑换");
                            if (Commbean.MyIntegration != null) {
                                // For example, a total of 1000, a price of 200 and a quantity of 3
                                // leave "400". Later updateExchangeButton checks then compare
                                // against the reduced total.
                                Commbean.MyIntegration = String.valueOf(Integer.parseInt(Commbean.MyIntegration)
                                        - Integer.parseInt(goodsDetail.getPrice_in_points()) * quantity);
                            }
                            ToastUtils.showToast(GoodsDetailActivity.this, "兑换成功");
                        }else {
                            AppUtils.handleHttpError(response.code(), currentContext, responseBody);
                        }
                        // Runs after both status branches, so the loading dialog closes whatever
                        // code the server returned.
                        loadingDialog.cancel();
                    }
                }, GoodsDetailActivity.this);

    }

    /**
     * Builds a confirmation dialog from a freshly inflated layout. It first re-reads the quantity
     * from the text, then shows total points, item name and count as HTML, with grey wording and
     * orange values. A price of 200 and text "3" show 600 points and x3.
     */
    private void showExchangeDialog() {
        inflater = LayoutInflater.from(GoodsDetailActivity.this);
        dialogView = inflater.inflate(R.layout.cancel_dialog, null);
        cancelButton = (Button) dialogView.findViewById(R.id.cancel_btn);
        sureButton = (Button) dialogView.findViewById(R.id.sure_btn);
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_content);
        quantity = Integer.parseInt(numberText.getText().toString());
        dialogContent.setText(Html.fromHtml("<font color=#666666>使用</font>"
                + "<font color=#ff8903>" + Integer.parseInt(goodsDetail.getPrice_in_points())*quantity +
                "积分</font>" + "<font color=#666666>兑换</font>"
                +  "<font color=#ff8903><font color=#ff8903>" + goodsDetail.getName() + "</font>"
                + "<font color=#666666> x</font>" + "<font color=#ff8903>" + "<font color=#ff8903>" + numberText.getText().toString() + "</font>"));

        AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailActivity.this);
        builder.setView(dialogView);
        // builder.show() creates and displays the dialog at once; the returned Dialog is final so
        // both click listeners below can cancel it.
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
                // The dialog closes before the request starts, and the loading dialog then covers
                // the wait; the cancel button only closes it.
                dialog.cancel();
                exchangeGoods();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches all five click targets registered in initViews by view id.
        switch (v.getId()) {
            case R.id.reduce_btn:
                // Empty text counts as 0. Minus acts only above 1, so "2" becomes "1" while "1" or
                // empty is left unchanged, and the buttons never go below 1.
                if (numberText.getText().toString().isEmpty())
                    quantity = 0;
                else
                    quantity = Integer.parseInt(numberText.getText().toString());
                if (quantity > 1) {
                    quantity--;
                    numberText.setText(quantity + "");
                    updateExchangeButton();
                }
                break;
            // Empty text counts as 0, so plus on an empty field gives "1"; otherwise the parsed
            // value is raised by one, such as "4" to "5".
            case R.id.add_btn:
                if (numberText.getText().toString().isEmpty())
                    quantity = 0;
                else
                    quantity = Integer.parseInt(numberText.getText().toString());

                quantity++;
                numberText.setText(quantity + "");
                updateExchangeButton();
                break;
            case R.id.exchange_btn:
                // An empty field gives a toast instead of a dialog. showExchangeDialog parses the
                // text, so this keeps an empty string away from it.
                if (numberText.getText().toString().isEmpty())
                    ToastUtils.showToast(GoodsDetailActivity.this, "数量不能为空");
                else
                    showExchangeDialog();
                break;
            case R.id.error_lout:
                // Tapping the error layout retries: it hides the error, shows the progress bar and
                // sends the detail request again.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadGoodsDetail();
                break;
            case R.id.title_left_lout:
                // The left title area works as a back button and closes the activity.
                GoodsDetailActivity.this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, because every findViewById there looks up views
        // in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        initViews();
    }
}
