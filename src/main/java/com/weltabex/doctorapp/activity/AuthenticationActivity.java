/*
 * Shows the state of two certifications, identity and professional, and lets the user open either
 * one in an editing screen. loadCertifications sends two GET requests with the stored token. Each
 * successful reply fills its entity field, sets its row's text and colour from the status, sets
 * its loaded flag and posts message 1 to statusHandler. The handler writes to the "user"
 * preferences only once both flags and both entities are set. An editing screen that returns
 * RESULT_OK makes both requests run again.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Authenticate;
import com.weltabex.doctorapp.entity.ProfessionalCertification;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView nameStatusText;
    private TextView professionalStatusText;
    private LinearLayout titleLeftLayout;
    private LinearLayout nameLayout;
    private LinearLayout professionalLayout;
    private Authenticate authenticate;
    private ProfessionalCertification professionalCertification;
    /**
     * Both flags are cleared at the start of every load, so the handler waits for fresh replies
     * instead of acting on the previous load's.
     */
    private boolean nameLoaded;
    private boolean professionalLoaded;
    /**
     * Request codes 1 and 2 tell onActivityResult which editing screen has returned.
     */
    private int nameRequestCode = 1;
    private int professionalRequestCode = 2;
    private SharedPreferences userPrefs;

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_content);
        nameStatusText = (TextView) findViewById(R.id.name_certificates_status);
        professionalStatusText = (TextView) findViewById(R.id.professional_certification_status);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        nameLayout = (LinearLayout) findViewById(R.id.name_certificates_lout);
        professionalLayout = (LinearLayout) findViewById(R.id.professional_certification_lout);

        titleLeftLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        professionalLayout.setOnClickListener(this);
        titleText.setText(R.string.certification_title);

        loadCertifications();
    }

    /**
     * Two independent requests whose replies can arrive in either order. Each reply posts to
     * statusHandler, which writes nothing until both replies of the current load have arrived.
     */
    private void loadCertifications() {
        nameLoaded = false;
        professionalLoaded = false;
        Map<String, String> headers = new HashMap<>();
        String token = AppUtils.getToken(this);
        headers.put("Authorization", token);

        HttpHelper.getInstance(this).get("https://api.service-host.example/api/v4/users/id_card?", headers,
                new HttpHelper.ResponseCallback() {
                    // A network failure leaves this row's text as it was and nameLoaded false, so
                    // the handler writes nothing for this load.
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onSuccess(String responseStr, Response res) {
                        if (res.code() == 200 || res.code() == 201) {
                            Gson gson = new Gson();
                            // The parsed entity is kept in a field so onClick can pass it to the
                            // editing screen and the handler can read its status.
                            authenticate = gson.fromJson(responseStr, Authenticate.class);
                            nameLoaded = true;
                            nameStatusText.setText(authenticate.getStatus_desc());
                            // Status colours: "checking" and "checked" each get their own colour,
                            // and "unchecked" gets the hint colour. Any other value gets the
                            // failure colour, so an unknown status shows as failed.
                            if (authenticate.getStatus().equals("checking")) {
                                nameStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.doing_certification_status));
                            } else if (authenticate.getStatus().equals("checked")) {
                                nameStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.did_certification_status));
                            } else {
                                if (authenticate.getStatus().equals("unchecked")) {
                                    nameStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.hint_text));
                                } else {
                                    nameStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.fail_certification_status));
                                }
                            }

                            // A zero delay still queues the message, so the both-replies check
                            // runs later from the handler's queue, not inside this callback.
                            statusHandler.sendEmptyMessageDelayed(1, 0);
                        }
                    }
                }, this);

        // This request reuses the same headers map. Its reply is handled like the identity one,
        // but it fills professionalCertification and professionalLoaded.
        HttpHelper.getInstance(this).get("https://api.service-host.example/api/v4/users/doctor_certificate?", headers,
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onSuccess(String responseStr, Response res) {
                        if (res.code() == 200 || res.code() == 201) {
                            Gson gson = new Gson();
                            professionalCertification = gson.fromJson(responseStr, ProfessionalCertification.class);
                            professionalLoaded = true;
                            professionalStatusText.setText(professionalCertification.getStatus_desc());
                            if (professionalCertification.getStatus().equals("checking")) {
                                professionalStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.doing_certification_status));
                            } else if (professionalCertification.getStatus().equals("checked")) {
                                professionalStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.did_certification_status));
                            } else {
                                if (professionalCertification.getStatus().equals("unchecked")) {
                                    professionalStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.hint_text));
                                } else {
                                    professionalStatusText.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.fail_certification_status));
                                }
                            }
                            statusHandler.sendEmptyMessageDelayed(1, 0);
                        }
                    }
                }, this);
    }

    /**
     * Created without a Looper, so it is bound to the thread building the activity. It writes
     * certification flags into the "user" preferences; is_certification follows the latest status.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Runs once per reply, but only acts once both replies of the current load
                    // have arrived.
                    if (nameLoaded && professionalLoaded && authenticate != null && professionalCertification != null) {
                        {
                            // For example, identity "unchecked" with professional "checked" still
                            // stores true, while professional "checking" stores false whatever the
                            // identity status.
                            SharedPreferences.Editor editor = userPrefs.edit();
                            editor.putBoolean("is_certification", professionalCertification.getStatus().equals("checked"));
                            // commit writes the preference synchronously before the next step
                            // reads on.
                            editor.commit();
                        }

                        // The description is written only when both statuses are "checked".
                        // Otherwise any description stored earlier stays as it was.
                        if (authenticate.getStatus().equals("checked") && professionalCertification.getStatus().equals("checked")) {
                            SharedPreferences.Editor editor = userPrefs.edit();
                            editor.putString("certification_status_desc", "已认证");
                            editor.commit();
                        }
                    }

                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a reload, so a cancelled editing screen leaves the shown
        // statuses alone. Either request code reloads both certifications, not just the one that
        // was edited.
        if (requestCode == nameRequestCode && resultCode == RESULT_OK) {
            loadCertifications();
        }

        if (requestCode == professionalRequestCode && resultCode == RESULT_OK) {
            loadCertifications();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.name_certificates_lout:
                // Until the identity reply has arrived this field is null, and the tap does
                // nothing.
                if (authenticate != null) {
                    Intent intent1 = new Intent(this, NameVerifiedActivity.class);
                    intent1.putExtra("authenticate", authenticate);
                    startActivityForResult(intent1, nameRequestCode);
                }

                break;
            case R.id.professional_certification_lout:
                // Opens the professional screen once the reply has loaded, unless the status is
                // "checked" with no papers. A "checked" status with papers opens it, and
                // "checking" opens it even without papers.
                if (professionalCertification != null && !(professionalCertification.getStatus().equals("checked") && professionalCertification.getPapers() == null)) {
                    Intent intent2 = new Intent(this, ProfessionalCertificationActivity.class);
                    intent2.putExtra("professionalCertification", professionalCertification);
                    startActivityForResult(intent2, professionalRequestCode);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        // This is assigned before initViews starts the requests whose handler writes to it.
        userPrefs = getSharedPreferences("user", MODE_PRIVATE);
        initViews();
    }
}
