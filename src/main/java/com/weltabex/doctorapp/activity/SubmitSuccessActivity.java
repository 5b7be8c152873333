/*
 * Confirmation screen shown after a submission, with hint text chosen by the "is_past_diagnosis"
 * extra. The back key and the title-left button both finish this screen, close the case detail
 * screen and broadcast "completed". The view-opinions button instead opens the opinions screen
 * with the same "id" extra and broadcasts both "completed" and "SubmitSuccess".
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.App;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;

public class SubmitSuccessActivity extends BaseActivity {
    private Button viewOpinionsButton;
    private TextView titleText, successHintOne, successHintTwo;
    private LinearLayout titleLeftLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_success);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and the case detail screen, then broadcasts "completed".
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            App.finishActivity("CaseDetailActivity");
            Intent intent = new Intent("completed");
            sendBroadcast(intent);
        }

        // Returns false for every key, so the event is reported as not consumed even after back
        // has finished the screen.
        return false;
    }

    private void initViews() {
        viewOpinionsButton = (Button) findViewById(R.id.view_opinions_btn);
        titleText = (TextView) findViewById(R.id.title_content);
        successHintOne = (TextView) findViewById(R.id.success_hint_one);
        successHintTwo = (TextView) findViewById(R.id.success_hint_two);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);

        titleText.setText(R.string.submit_success_title);

        // A missing extra defaults to false, which gives the regular two hints. The past-diagnosis
        // path joins two strings with a full-width comma into the second hint and hides the first.
        if (!getIntent().getBooleanExtra("is_past_diagnosis", false)) {
            successHintOne.setText(R.string.success_hint_one);
            successHintTwo.setText(R.string.success_hint_two);
        } else {
            successHintTwo.setText("" + getResources().getString(R.string.success_past_hint_one) + "，" + getResources().getString(R.string.success_past_hint_two));
            successHintOne.setVisibility(View.GONE);
        }

        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.finishActivity("CaseDetailActivity");
                finish();

                Intent intent = new Intent("completed");
                sendBroadcast(intent);
            }
        });

        viewOpinionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike back and title-left, this path leaves the case detail screen open and
                // also broadcasts "SubmitSuccess".
                finish();

                Intent intent = new Intent();
                intent.putExtra("id", getIntent().getStringExtra("id"));
                intent.setClass(SubmitSuccessActivity.this, ConsultationOpinionsActivity.class);
                startActivity(intent);
                Intent intent2 = new Intent("completed");
                sendBroadcast(intent2);
                Intent intent3 = new Intent("SubmitSuccess");
                sendBroadcast(intent3);
            }
        });
    }
}
