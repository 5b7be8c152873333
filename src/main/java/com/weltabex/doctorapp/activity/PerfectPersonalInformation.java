/*
 * Collects a newly registered doctor's name, hospital, department and medical title, sends them to
 * the server, and then lets the user into the home screen. On create, initViews wires the views
 * and calls refreshToken. A successful refresh writes the returned user into the "user"
 * preferences and then loads the title list; a failed refresh wipes those preferences and sends
 * the user to the login guide. The hospital comes back through onActivityResult and the title
 * comes from a list dialog. The submit button runs isValidInput before submitFullInfo, whose
 * success saves the profile again with isRegister true, opening HomeActivity and closing this
 * screen.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.TitleAdapter;
import com.weltabex.doctorapp.entity.Titles;
import com.weltabex.doctorapp.entity.Token;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

/**
 * Every click on this screen goes to onClick, and the back key goes to onKeyDown, which needs two
 * presses to leave the app.
 */
public class PerfectPersonalInformation extends BaseActivity implements
        View.OnClickListener {

    /**
     * Static, so every instance shares this pending-exit flag; it is true only during the two
     * seconds after a first back press.
     */
    private static Boolean isExit = false;
    private SharedPreferences preferences;
    /**
     * A single editor, opened in onCreate and reused by saveUserInformation and gotoLogin, each of
     * which ends with commit.
     */
    private SharedPreferences.Editor editor;
    /**
     * Holds the last parsed reply from refreshToken or submitFullInfo; saveUserInformation reads
     * it, so it must be set before that call.
     */
    private Token token;
    /**
     * hospitalId stays null until the hospital picker returns; roles starts empty and is built up
     * by refreshToken.
     */
    private String hospitalId, roles = "";
    private LayoutInflater inflater;
    private TextView titleView, hospitalText, titleText;
    private LinearLayout titleLeftLayout;
    private EditText nameEdit, departmentEdit;
    private ImageButton nameDeleteButton, departmentDeleteButton;
    private Button submitButton;
    private TitleAdapter titleAdapter;
    private Dialog dialogSave;
    private View dialogView;
    /**
     * Used both as the request code for the hospital picker and as the result code that
     * onActivityResult expects back from it.
     */
    private final int selectHospitalRequestCode = 1;
    /**
     * Stays null until loadTitles succeeds; onClick uses that null check to start the request
     * again.
     */
    private List<String> normalizeTitles = null;


    /**
     * Writes the user in the current token into the "user" preferences, and for a registration
     * then opens HomeActivity with is_register set and closes this screen. When doctor_info is
     * missing, only the basic fields are saved and is_perfect is false; roles is written only in
     * the doctor_info branch.
     */
    private void saveUserInformation(boolean isRegister) {

        /* 保存用户信息到本地 */
        if (token.getToken() != null) {
            editor.putString("token", token.getToken());
        }
        editor.putString("id", token.getUser().getId());
        editor.putString("name", token.getUser().getName());
        editor.putString("mobile", token.getUser().getMobile());
        editor.putString("gender", token.getUser().getGender());
        editor.putString("avatar_url", token.getUser().getAvatar_url());

        if (token.getUser().getDoctor_info() != null) {
            editor.putString("normalize_title", token.getUser().getDoctor_info().getNormalize_title());
            editor.putString("academic_title", token.getUser().getDoctor_info().getAcademic_title());
            editor.putString("other_title", token.getUser().getDoctor_info().getOther_title());
            editor.putString("hospital_name", token.getUser().getDoctor_info().getHospital_name());
            editor.putString("department", token.getUser().getDoctor_info().getDepartment());
            editor.putString("skills", token.getUser().getDoctor_info().getSkills());
            editor.putString("intro", token.getUser().getDoctor_info().getIntro());
            editor.putString("bio_position", token.getUser().getDoctor_info().getBio_position());
            editor.putString("bio_philosophy", token.getUser().getDoctor_info().getBio_philosophy());
            editor.putString("bio_feature", token.getUser().getDoctor_info().getBio_feature());
            editor.putString("bio_experience", token.getUser().getDoctor_info().getBio_experience());
            editor.putString("bio_achievement", token.getUser().getDoctor_info().getBio_achievement());
            editor.putString("inviter_url", token.getUser().getDoctor_info().getInviter_url());
            editor.putString("roles", roles);
            editor.putBoolean("is_perfect", true);
        } else {
            editor.putBoolean("is_perfect", false);
        }
        // commit returns only after the write, so the values are stored before the next screen is
        // started below.
        editor.commit();
        if (isRegister) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("is_register", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Exchanges the current authorization for a fresh user record. A 200 or 201 reply is parsed
     * into token, its roles are joined into roles, the record is saved without leaving this
     * screen, and only then are the titles fetched. Any other status, or an I/O failure, is
     * reported and sends the user to login.
     */
    private void refreshToken() {
        Map<String, String> refreshTokenParam = new HashMap<>();
        refreshTokenParam.put("Authorization", AppUtils.getToken(PerfectPersonalInformation.this));
        HttpHelper.getInstance(PerfectPersonalInformation.this).get("https://api.example/api/v4/users/refresh_token?", refreshTokenParam, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // I/O failures are reported as status 500 with an empty body.
                AppUtils.handleHttpError(500, currentContext, "");
                gotoLogin();
            }

            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    token = gson.fromJson(result, Token.class);

                    // Role names are appended in order with no separator, so roles "a" and "b"
                    // give "ab".
                    for (int i = 0; i < token.getUser().getRoles().size(); i++) {
                        roles = roles + token.getUser().getRoles().get(i);
                    }
                    // false: this refresh only stores the data and keeps the user on this screen.
                    saveUserInformation(false);
                    //获取医学职称
                    loadTitles();

                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, result);
                    gotoLogin();
                }
            }
        }, PerfectPersonalInformation.this);

    }

    /**
     * Clears every key in the "user" preferences, the token included, before opening
     * LoginGuideActivity and closing this screen.
     */
    private void gotoLogin() {
        editor.clear();
        editor.commit();
        Intent intent = new Intent();
        intent.setClass(PerfectPersonalInformation.this, LoginGuideActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the form with PUT. The values are the raw, untrimmed field texts, although
     * isValidInput only checked their trimmed form; hospital_id is the id returned by the hospital
     * picker. The loading dialog is shown by onClick beforehand and cancelled here on every
     * outcome.
     */
    private void submitFullInfo() {
        Map<String, String> fullInfoParams = new HashMap<>();
        fullInfoParams.put("Authorization", AppUtils.getToken(PerfectPersonalInformation.this));
        fullInfoParams.put("name", nameEdit.getText().toString());
        fullInfoParams.put("hospital_id", hospitalId);
        fullInfoParams.put("department", departmentEdit.getText().toString());
        fullInfoParams.put("normalize_title", titleText.getText().toString());
        HttpHelper.getInstance(PerfectPersonalInformation.this).put("https://api.example/api/v4/users/full_info?", fullInfoParams, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                dialogSave.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    token = gson.fromJson(result, Token.class);
                    // true: after saving, the user moves on to HomeActivity.
                    saveUserInformation(true);

                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, result);
                }
                dialogSave.cancel();
            }
        }, PerfectPersonalInformation.this);


    }


    /**
     * Failures are reported, and normalizeTitles stays as it was, null on first load.
     */
    private void loadTitles() {
        // No Authorization entry is passed, unlike the other requests here. A status other than
        // 200 or 201 leaves normalizeTitles unchanged with no message. On success the list goes to
        // the shared titleAdapter, so a dialog already showing that adapter refreshes.
        HttpHelper.getInstance(PerfectPersonalInformation.this).get("https://api.example/api/v4/titles?", null, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    Titles titles = gson.fromJson(result, Titles.class);
                    normalizeTitles = titles.getNormalize_title();
                    titleAdapter.setTitles(normalizeTitles);
                    titleAdapter.notifyDataSetChanged();

                }
            }
        }, PerfectPersonalInformation.this);
    }

    /**
     * Builds a new list dialog over the shared titleAdapter each time. Tapping a row copies the
     * entry of normalizeTitles at that position into titleText, which submitFullInfo sends as
     * normalize_title.
     */
    private void showTitleDialog() {
        inflater = LayoutInflater.from(PerfectPersonalInformation.this);
        dialogView = inflater.inflate(R.layout.select_title_dialog, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.select_title_list);
        listView.setDivider(null);
        listView.setAdapter(titleAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(PerfectPersonalInformation.this);
        builder.setView(dialogView);
        final Dialog dialogTitle = builder.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                titleText.setText(normalizeTitles.get(position));
                dialogTitle.cancel();

            }
        });

    }

    /**
     * Keeps each delete button visible only while its field has both text and focus. Typing
     * toggles the button on whether the field is empty, gaining focus shows it only for non-empty
     * text, and losing focus hides it.
     */
    private void bindTextWatchers() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (s.toString().length() == 0) {
                    nameDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    nameDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!nameEdit.getText().toString().isEmpty()) {
                        nameDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    nameDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        departmentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().length() == 0) {
                    departmentDeleteButton.setVisibility(View.INVISIBLE);
                } else {
                    departmentDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        departmentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!departmentEdit.getText().toString().isEmpty()) {
                        departmentDeleteButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    departmentDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Looks up the views, hides the left title-bar area, creates the loading dialog and the
     * adapter, and routes clicks to onClick. refreshToken is started only after titleAdapter
     * exists, because its success path calls loadTitles, which feeds that adapter.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        hospitalText = (TextView) findViewById(R.id.select_hospital_text);
        titleText = (TextView) findViewById(R.id.select_title_text);
        nameEdit = (EditText) findViewById(R.id.name);
        departmentEdit = (EditText) findViewById(R.id.department);
        nameDeleteButton = (ImageButton) findViewById(R.id.name_delete);
        departmentDeleteButton = (ImageButton) findViewById(R.id.department_delete);
        submitButton = (Button) findViewById(R.id.full_info_btn);
        titleLeftLayout.setVisibility(View.GONE);
        titleView.setText(R.string.perfect_info_title);
        dialogSave = DialogUtils.createLoadingDialog((Context) PerfectPersonalInformation.this, "");
        titleAdapter = new TitleAdapter(PerfectPersonalInformation.this);
        hospitalText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        nameDeleteButton.setOnClickListener(this);
        departmentDeleteButton.setOnClickListener(this);

        refreshToken();
        bindTextWatchers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect_personal_information);

        // The editor must exist before initViews, because refreshToken's callbacks write through
        // it.
        preferences = this.getSharedPreferences("user", MODE_PRIVATE);
        editor = preferences.edit();
        initViews();
    }

    /**
     * Checks the fields in screen order and shows a toast only for the first missing one. Text
     * made only of whitespace counts as missing because of trim. The hospital is checked through
     * its label text, not through hospitalId.
     */
    private boolean isValidInput() {
        if (nameEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(PerfectPersonalInformation.this, "请输入姓名", Toast.LENGTH_SHORT).show();
            return false;
        } else if (hospitalText.getText().toString().trim().isEmpty()) {
            Toast.makeText(PerfectPersonalInformation.this, "请选择医院名称", Toast.LENGTH_SHORT).show();
            return false;
        } else if (departmentEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(PerfectPersonalInformation.this, "请输入科室名称", Toast.LENGTH_SHORT).show();
            return false;
        } else if (titleText.getText().toString().trim().isEmpty()) {
            Toast.makeText(PerfectPersonalInformation.this, "请选择医学职称", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }


    // 双击退出程序
    private void exitBy2Click() {
        Timer tExit = null;
        // First press: set the flag, show a toast, and start a one-shot timer that clears the flag
        // after 2000 ms and then cancels its own Timer.
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(PerfectPersonalInformation.this, "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            final Timer timer = new Timer();
            tExit = timer;
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    timer.cancel();
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            // Second press inside the window: disconnect from RongIM, finish every activity held
            // in activityStack, then finish this one.
            RongIM.getInstance().disconnect();
            for (int i = 0; i < activityStack.size(); i++) {
                activityStack.get(i).finish();
            }
            finish();
        }
    }

    /**
     * Uses only a hospital-picker reply whose result code also equals selectHospitalRequestCode.
     * That reply supplies the id sent as hospital_id and the name shown in hospitalText. Any other
     * result, a cancelled picker included, leaves both unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent arg2) {
        super.onActivityResult(requestCode, resultCode, arg2);
        switch (requestCode) {
            case selectHospitalRequestCode:
                if (resultCode == selectHospitalRequestCode) {
                    hospitalId = arg2.getStringExtra("id");
                    hospitalText.setText(arg2.getStringExtra("hospital_name"));
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.name_delete:
                nameEdit.setText("");
                break;
            case R.id.select_hospital_text:
                intent = new Intent(PerfectPersonalInformation.this, SelectHospitalActivity.class);
                startActivityForResult(intent, selectHospitalRequestCode);
                break;
            case R.id.department_delete:
                departmentEdit.setText("");
                break;
            case R.id.select_title_text:
                // If the list has never loaded, a new request is started. The dialog below still
                // opens straight after that call, over whatever the adapter holds.
                if (normalizeTitles == null) {
                    loadTitles();
                }
                showTitleDialog();
                break;
            case R.id.full_info_btn:
                if (isValidInput()) {
                    // Shown here and cancelled by submitFullInfo's callbacks.
                    dialogSave.show();
                    submitFullInfo();
                }
                break;
        }
    }

    /**
     * Back presses go to exitBy2Click. super.onKeyDown is never called, and false is returned for
     * every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

}
