/*
 * Loads one exchanged item by the "goods_id" intent extra and shows its first detail picture,
 * point price, description and exchange amount. loadGoodsDetail issues the GET, and its callback
 * switches between the success and error layouts. Tapping the error layout hides it, shows the
 * spinner and calls loadGoodsDetail again. The spinner is hidden on every outcome of the callback.
 */
package com.weltabex.doctorapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.ExchangeGoodsDetail;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * This class it used for show exchange goods detail
 */

public class ExchangeGoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView goodsImage;                 //goods image

    private TextView integrationNumber;           //integration number

    private TextView goodsIntroduction;           //goods introduction

    private TextView goodsNumber;                 //goods number

    private TextView titleText;                   //title content

    private LinearLayout successLayout;           //success layout

    private LinearLayout backLayout;              //title back

    private RelativeLayout errorLayout;           //error layout

    private ProgressBar loadingBar;

    /**
     * Parsed response of the latest successful load; replaced on each retry.
     */
    private ExchangeGoodsDetail goodsDetail;

    /**
     * Method: onCreate
     * Description: Set content view
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_goods_detail);
        initViews();
    }

    /**
     * Method: initViews
     * Description: View initialization
     */
    private void initViews() {

        goodsImage = (ImageView)findViewById(R.id.goods_image);
        integrationNumber = (TextView)findViewById(R.id.integration_number);
        goodsIntroduction = (TextView)findViewById(R.id.goods_introduction);
        goodsNumber = (TextView)findViewById(R.id.goods_number);
        titleText = (TextView)findViewById(R.id.title_content);
        successLayout = (LinearLayout)findViewById(R.id.success_lout);
        backLayout = (LinearLayout)findViewById(R.id.title_left_lout);
        errorLayout = (RelativeLayout)findViewById(R.id.error_lout);
        loadingBar = (ProgressBar)findViewById(R.id.loading);

        errorLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        titleText.setText(R.string.exchange_goods_title);

        // The request starts once views are bound, since its callbacks write to these fields.
        loadGoodsDetail();
    }

    /**
     * Method: loadGoodsDetail
     * Description: Request the exchange goods detail
     */
    private void loadGoodsDetail() {

        final Map<String, String> params = new HashMap<>();
        // Only the auth token is sent as a parameter; the item id goes into the path built by
        // ApiPaths.
        params.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.memberPointExchangePath(getIntent().getStringExtra("goods_id")),
                params, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // A network failure shows the error layout for retry and is reported as status 500
                // with no body.
                AppUtils.handleHttpError(500, BaseActivity.currentContext, "");
            }

            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    goodsDetail = gson.fromJson(result, ExchangeGoodsDetail.class);
                    // Loads only the first detail picture. stableKey makes Picasso cache it under
                    // the picture path rather than the URL, and RGB_565 uses 2 bytes per pixel
                    // instead of 4, with no alpha.
                    Picasso.with(ExchangeGoodsDetailActivity.this).load(goodsDetail.getDetail_pictures().get(0).getPicture_750_url()).
                            stableKey(goodsDetail.getDetail_pictures().get(0).getPicture_path()).config(Bitmap.Config.RGB_565).into(goodsImage);
                    integrationNumber.setText(goodsDetail.getGift_price_in_points());
                    goodsIntroduction.setText(goodsDetail.getGift_description());
                    // The amount follows a fixed label, so an amount of 3 is shown as that label
                    // ending in "x3".
                    goodsNumber.setText("数量 x" + goodsDetail.getExchange_amount());
                    successLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    successLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    // Non-2xx responses get the same error layout, plus the shared handler with
                    // the status and body.
                    AppUtils.handleHttpError(response.code(), BaseActivity.currentContext, result);
                }
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    /**
     * Method: onClick
     * Description: Click events
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_lout:
                finish();
                break;

            case R.id.error_lout:
                // Retry hides the error layout and shows the spinner before requesting again; the
                // success layout changes only when the new response arrives.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadGoodsDetail();
                break;

            default:
                break;
        }
    }
}
