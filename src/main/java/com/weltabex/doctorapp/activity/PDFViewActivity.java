/*
 * Displays a PDF named by the intent, downloading it once and reusing the local copy on later
 * opens. The "pdf" preferences store the "pdf_path" value under itself as a cached marker, and the
 * local file path under pdf_path + "path". Both the cached and the downloaded case end in a
 * Handler message: what 1 renders localPath and what 2 shows the error layout. Tapping the error
 * layout reruns initViews.
 */
package com.weltabex.doctorapp.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.PdfDownloader;

import java.io.File;

/**
 * 病例资源详情
 */
public class PDFViewActivity extends BaseActivity {
    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private RelativeLayout noResourcesLayout;
    private RelativeLayout errorLayout;
    private TextView noDataHint;
    private ProgressBar loadingBar;
    private PDFView pdfView;
    //  本地地址
    private String localPath;
    private SharedPreferences pdfPrefs;
    // PDF的最新的URL
    private String pdfPath;
    /**
     * Created on the main thread, so messages posted from PdfDownloadTask's background thread are
     * handled on the UI thread, where the views can be changed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    loadingBar.setVisibility(View.GONE);
                    File file = new File(localPath);
                    // If the cached file is gone, the error layout is shown and every entry in the
                    // "pdf" preferences is cleared, so the next attempt downloads again.
                    if (file.exists()){
                        errorLayout.setVisibility(View.GONE);
                        // Opens on page 1 without a minimap and toasts "page / count" on each page
                        // change.
                        pdfView.fromFile(file)
                                .defaultPage(1)
                                .showMinimap(false)
                                .enableSwipe(true)
                                .onPageChange(new OnPageChangeListener() {
                                    @Override
                                    public void onPageChanged(int page, int pageCount) {
                                        Toast.makeText(getApplicationContext(),page+" / "+pageCount, Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .load();
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = pdfPrefs.edit();
                        editor.clear();
                        editor.commit();
                    }
                    break;
                case 2:
                    loadingBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pdfview);
        initViews();
    }

    private void initViews(){
        pdfView = (PDFView)findViewById(R.id.pdfview);
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        noDataHint = (TextView) findViewById(R.id.no_data_hint);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        pdfPrefs = getSharedPreferences("pdf", MODE_PRIVATE);
        titleText.setText(getIntent().getStringExtra("title"));
        // 拿到pdf的URL
        pdfPath = getIntent().getStringExtra("pdf_path");
        noDataHint.setText(R.string.case_resource_hint);
        // A missing "pdf_url" means there is no resource, so the empty layout is shown; the cache
        // check itself is keyed by "pdf_path".
        if (getIntent().getStringExtra("pdf_url") != null){
            // SharedPreferences对比pdf的URL是否改变来判断是否加载
            if (pdfPrefs.getString(pdfPath,"").equals(pdfPath)){
                // The message is handled only after this method returns on the main thread, so
                // localPath is assigned below before handleMessage reads it.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                // 设置要加载本地的路径
                localPath = pdfPrefs.getString(pdfPath + "path", null);
            } else {
                new PdfDownloadTask().execute();
            }
        } else {
            noResourcesLayout.setVisibility(View.VISIBLE);
        }
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying reruns the whole setup, including the cache check or a new download.
                initViews();
            }
        });
    }

    /**
     * Downloads "pdf_url" off the main thread. A non-null path is recorded in the preferences
     * before the render message is sent, and a null path sends what 2.
     */
    class PdfDownloadTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 判断是否下载
            localPath = PdfDownloader.downloadPdf(PDFViewActivity.this,
                    getIntent().getStringExtra("pdf_url"));
            Message msg = handler.obtainMessage();
            // 当有本地路径的时候
            if (localPath != null){
                msg.what = 1;
                SharedPreferences.Editor editor = pdfPrefs.edit();
                editor.putString(pdfPath, pdfPath);
                editor.putString(pdfPath + "path", localPath);
                editor.commit();
            } else {
                msg.what = 2;
            }
            handler.sendMessage(msg);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
