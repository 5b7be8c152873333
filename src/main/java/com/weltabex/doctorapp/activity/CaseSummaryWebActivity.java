package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.widget.ProgressWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 病例材料摘要webview页面
 */
public class CaseSummaryWebActivity extends BaseActivity {

    private ProgressWebView webView;
    private TextView titleView;
    private LinearLayout titleLeftLayout;

    //Initialized views
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        webView = (ProgressWebView) findViewById(R.id.case_summary_webview);
        titleView.setText(getIntent().getStringExtra("name"));
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //Load html page to webview
    private void loadPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //Set the webview support javascript

        webSettings.setDisplayZoomControls(false);//Set the webview hide zoom controls
        if (AppUtils.isNetworkAvailable(CaseSummaryWebActivity.this)) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//Set default use cache
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//Set no network connection load use cache
        }
        webSettings.setSupportZoom(true);//Support zoom
        webSettings.setBuiltInZoomControls(true);//Set built-in zoom controls
        webSettings.setUseWideViewPort(true);//Set adjust screen use

        //Prefix a scheme when the url has none
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            /**
             * Receiving and opening a load page are performed in the program
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        //Jointed with Auth information over https only
        Map<String, String> extraHeaders = new HashMap<String, String>();
        if (url != null && url.startsWith("https://")) {
            extraHeaders.put("Authorization", AppUtils.getToken(CaseSummaryWebActivity.this));
        }

        webView.loadUrl(url, extraHeaders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_summary_web);
        initViews();
        loadPage(getIntent().getStringExtra("url"));
    }
}
