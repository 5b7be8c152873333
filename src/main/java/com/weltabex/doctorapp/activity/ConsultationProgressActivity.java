/*
 * Fetches the service log entries for the case named by the intent's "id" extra and lists them in
 * a RecyclerView through ConsultationProgressAdapter. loadProgress runs once from initViews and
 * again on each tap of the error layout. Both callback paths hide the loading bar. The error
 * layout appears only when the list has nothing on screen.
 */
package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.ConsultationProgressAdapter;
import com.weltabex.doctorapp.entity.ServiceLogs;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ConsultationProgressActivity extends BaseActivity {

    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private RelativeLayout errorLayout;
    private RecyclerView progressRecyclerView;
    private ConsultationProgressAdapter progressAdapter;
    private ProgressBar loadingBar;

    private void initViews() {
        titleText = findViewById(R.id.title_content);
        titleLeftLayout = findViewById(R.id.title_left_lout);
        progressRecyclerView = findViewById(R.id.progress_view);
        errorLayout = findViewById(R.id.error_lout);
        loadingBar = findViewById(R.id.loading);

        progressRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created once. Each successful load replaces its logs and re-attaches it
        // to the RecyclerView.
        progressAdapter = new ConsultationProgressAdapter(this);
        titleText.setText(R.string.consultation_progress_title);
        // The first load starts before the click listeners are set. The callbacks touch only views
        // already found above.
        loadProgress();
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadProgress();
            }
        });
    }

    private void loadProgress() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));

        HttpHelper httpHelper = HttpHelper.getInstance(this);
        httpHelper.get("https://api.example/api" + ApiPaths.remoteCaseServiceLogsPath(getIntent().getStringExtra("id")), headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                // A child count of zero means no rows are shown. So a failed retry after an
                // earlier success keeps the old list visible, and the user sees only the error
                // report.
                if (progressRecyclerView.getChildCount() == 0) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String resBody, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    // A TypeToken carries the generic element type into Gson, so the JSON array is
                    // parsed into a LinkedList of ServiceLogs.
                    Type type = new TypeToken<LinkedList<ServiceLogs>>() {
                    }.getType();
                    List<ServiceLogs> logsList = gson.fromJson(resBody, type);

                    progressAdapter.setLogs(logsList);
                    // Setting the adapter again after new logs are assigned makes the view rebuild
                    // its rows from the new list.
                    progressRecyclerView.setAdapter(progressAdapter);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    if (progressRecyclerView.getChildCount() == 0) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    AppUtils.handleHttpError(response.code(), currentContext, resBody);
                }
                // The spinner is hidden after both branches, whether the list loaded or the error
                // was reported.
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_progress);
        initViews();
    }
}
