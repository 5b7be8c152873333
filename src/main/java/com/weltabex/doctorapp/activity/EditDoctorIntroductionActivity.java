/*
 * Shows a consultant's profile from the launching intent and lets the user edit its biography
 * fields one at a time. Tapping an edit row starts an editor for result with a request code from 0
 * to 6. onActivityResult puts the returned text into the matching view and at once calls
 * submitProfile, which sends every field to the server with a PUT. On a 200 or 201 reply the same
 * fields are written to the "user" preferences. The text views hold the working state: the
 * request, the saved preferences and the preview read their values back from them, except skills,
 * which lives in the consultant field.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Consultant;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * 编辑医生介绍页面
 */

public class EditDoctorIntroductionActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;
    private TextView doctorNameText;
    private TextView normalizeTitleText;
    private TextView hospitalNameText;
    private TextView departmentText;
    private TextView skillsText;
    private TextView bioPhilosophyText;
    private TextView bioPositionText;
    private TextView bioFeatureText;
    private TextView bioExperienceText;
    private TextView bioAchievementText;
    private TextView doctorIntroText;
    private TextView otherTitleText;
    private ImageView doctorImageIcon;
    private ImageView authenticationIcon;
    private LinearLayout titleLeftLayout;
    private LinearLayout skillsEditLayout;
    private LinearLayout bioPhilosophyEditLayout;
    private LinearLayout bioPositionEditLayout;
    private LinearLayout bioFeatureEditLayout;
    private LinearLayout bioExperienceEditLayout;
    private LinearLayout bioAchievementEditLayout;
    private LinearLayout doctorIntroEditLayout;
    private Button titleRightButton;

    /**
     * Profile received under the "consultant" extra. initViews reads it without a null check, so
     * the extra must be present. Later code reads back only its skills and avatar; the other
     * fields come from the views.
     */
    private Consultant consultant;
    /**
     * Created once in initViews with an empty message, shown when a submit starts, and cancelled
     * in both callback paths.
     */
    private Dialog loadingDialog;
    /**
     * Opened in onCreate before initViews; saveProfileToPreferences depends on it being set.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Result code an editor must return for its text to be applied; EditInfoActivity sets the same
     * value, 1, when the user saves. Any other code, such as the cancelled result of finishing
     * without setResult, leaves the page untouched.
     */
    private final int defaultMode = 1;

    /**
     * 初始化页面元素
     */
    private void initViews() {

        // These lookups depend on the layout set by setContentView in onCreate, which must run
        // first.
        titleText = (TextView) this.findViewById(R.id.title_content);
        doctorNameText = (TextView) this.findViewById(R.id.doctor_name);
        normalizeTitleText = (TextView) this.findViewById(R.id.normalize_title);
        hospitalNameText = (TextView) this.findViewById(R.id.hospital_name);
        departmentText = (TextView) this.findViewById(R.id.department_name);
        skillsText = (TextView) this.findViewById(R.id.skills);
        bioPhilosophyText = (TextView) this.findViewById(R.id.bio_philosophy);
        bioPositionText = (TextView) this.findViewById(R.id.bio_position);
        bioFeatureText = (TextView) this.findViewById(R.id.bio_feature);
        bioExperienceText = (TextView) this.findViewById(R.id.bio_experience);
        bioAchievementText = (TextView) this.findViewById(R.id.bio_achievement);
        doctorIntroText = (TextView) this.findViewById(R.id.doctor_intro);
        otherTitleText = (TextView) this.findViewById(R.id.other_title);
        doctorImageIcon = (ImageView) this.findViewById(R.id.doctor_image_icon);
        titleLeftLayout = (LinearLayout) this.findViewById(R.id.title_left_lout);
        skillsEditLayout = (LinearLayout) this.findViewById(R.id.skills_edit);
        bioPhilosophyEditLayout = (LinearLayout) this.findViewById(R.id.bio_philosophy_edit);
        bioPositionEditLayout = (LinearLayout) this.findViewById(R.id.bio_position_edit);
        bioFeatureEditLayout = (LinearLayout) this.findViewById(R.id.bio_feature_edit);
        bioExperienceEditLayout = (LinearLayout) this.findViewById(R.id.bio_experience_edit);
        bioAchievementEditLayout = (LinearLayout) this.findViewById(R.id.bio_achievement_edit);
        doctorIntroEditLayout = (LinearLayout) this.findViewById(R.id.doctor_intro_edit);
        titleRightButton = (Button) this.findViewById(R.id.title_right_btn);
        authenticationIcon = (ImageView) this.findViewById(R.id.authentication_icon);

        // Every clickable row and both title controls go to onClick, which dispatches on the view
        // id.
        titleLeftLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        skillsEditLayout.setOnClickListener(this);
        bioPhilosophyEditLayout.setOnClickListener(this);
        bioPositionEditLayout.setOnClickListener(this);
        bioFeatureEditLayout.setOnClickListener(this);
        bioExperienceEditLayout.setOnClickListener(this);
        bioAchievementEditLayout.setOnClickListener(this);
        doctorIntroEditLayout.setOnClickListener(this);

        loadingDialog = DialogUtils.createLoadingDialog(this, "");

        // A missing extra makes the following getName call throw a NullPointerException.
        consultant = (Consultant)getIntent().getSerializableExtra("consultant");
        titleText.setText(consultant.getName());
        titleRightButton.setText(R.string.show_text);

        // Picasso loads the avatar asynchronously and shows the default head image while loading
        // and when the load fails.
        Picasso.with(this)
                .load(consultant.getAvatar_url())
                .error(R.mipmap.head_default)
                .placeholder(R.mipmap.head_default)
                .into(doctorImageIcon);
        // Builds the title line from two comma-separated lists, turning every comma and the join
        // between the lists into the same separator character. For example, academic "A,B" and
        // other "C" give A, B and C with the separator between each.
        String replaceText = "\u4e28";
        String otherTitle = AppUtils.getAcademicTitle(this).replace(",", replaceText);
        otherTitle += "\u4e28" + AppUtils.getOtherTitle(this).replace(",", replaceText);
        doctorNameText.setText(consultant.getName());
        normalizeTitleText.setText(consultant.getNormalize_title());
        // Hides the line when only separators and spaces remain. With both lists empty the text is
        // the lone joining separator, which strips to empty, so the view is set to GONE.
        if (otherTitle.replace("\u4e28", "").replace(" ", "").isEmpty()) {
            otherTitleText.setVisibility(View.GONE);
        } else {
            otherTitleText.setVisibility(View.VISIBLE);
            otherTitleText.setText(otherTitle);
        }
        if (consultant.is_certification()) {
            authenticationIcon.setBackgroundResource(R.mipmap.authentication_mark);
        } else {
            authenticationIcon.setBackgroundResource(R.mipmap.no_authentication_mark);
        }
        hospitalNameText.setText(consultant.getHospital_name());
        departmentText.setText(consultant.getDepartment());
        // The view shows skills after TextUtil.formatSkills while the raw value stays in
        // consultant, which is why other code reads skills from consultant and not from
        // skillsText.
        skillsText.setText(TextUtil.formatSkills(consultant.getSkills()));
        bioPhilosophyText.setText(consultant.getBio_philosophy());
        bioPositionText.setText(consultant.getBio_position());
        bioFeatureText.setText(consultant.getBio_feature());
        bioExperienceText.setText(consultant.getBio_experience());
        bioAchievementText.setText(consultant.getBio_achievement());
        doctorIntroText.setText(consultant.getIntro());
    }

    /**
     * 提交信息
     */
    private void submitProfile(){

        // Sends all seven biography fields on every call, not only the one just edited, so the
        // server receives the whole page.
        loadingDialog.show();

        // The token goes into the same map as the form fields, under the Authorization key.
        Map<String, String> map = new HashMap<>();
        map.put("Authorization", AppUtils.getToken(this));
        // Raw skills from consultant, kept current by the request-code 0 branch of
        // onActivityResult; the other values are the displayed texts.
        map.put("skills", consultant.getSkills());
        map.put("intro", doctorIntroText.getText().toString());
        map.put("bio_position", bioPositionText.getText().toString());
        map.put("bio_philosophy", bioPhilosophyText.getText().toString());
        map.put("bio_feature", bioFeatureText.getText().toString());
        map.put("bio_experience", bioExperienceText.getText().toString());
        map.put("bio_achievement", bioAchievementText.getText().toString());

        HttpHelper.getInstance(this).put("https://api.example/api/v4/users/profile?", map, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // On a network failure the spinner is dismissed and the error is reported through
                // the same handler, with code 500 and an empty body.
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response okResponse) {

                // Only 200 and 201 count as success. Preferences are written only then, so a
                // rejected save keeps the old stored values while the views already show the new
                // text.
                if (okResponse.code() == 200 || okResponse.code() == 201) {
                    saveProfileToPreferences();
                } else {
                    AppUtils.handleHttpError(okResponse.code(), currentContext, response);
                }
                // Cancelled after both branches so the spinner closes whatever the status code.
                loadingDialog.cancel();
            }
        }, this);
    }

    /**
     * 生成Consultant对象
     */
    private Consultant buildConsultant() {

        // A new object for the preview, so the consultant field is left unchanged; this local
        // shadows the field, hence the explicit this.consultant below.
        Consultant consultant = new Consultant();
        consultant.setName(doctorNameText.getText().toString());
        consultant.setNormalize_title(normalizeTitleText.getText().toString());
        // Titles come from AppUtils, not from the views, because otherTitleText shows them merged
        // with separators.
        consultant.setAcademic_title(AppUtils.getAcademicTitle(this));
        consultant.setOther_title(AppUtils.getOtherTitle(this));
        consultant.setHospital_name(hospitalNameText.getText().toString());
        consultant.setDepartment(departmentText.getText().toString());
        // This takes the raw skills value in this.consultant, not the displayed, formatted text.
        consultant.setSkills(this.consultant.getSkills());
        consultant.setIntro(doctorIntroText.getText().toString());
        consultant.setBio_position(bioPositionText.getText().toString());
        consultant.setBio_philosophy(bioPhilosophyText.getText().toString());
        consultant.setBio_feature(bioFeatureText.getText().toString());
        consultant.setBio_experience(bioExperienceText.getText().toString());
        consultant.setBio_achievement(bioAchievementText.getText().toString());
        // Avatar URL and certification are not shown as text, so they come from the received
        // profile and from AppUtils.
        consultant.setAvatar_url(this.consultant.getAvatar_url());
        consultant.setIs_certification(AppUtils.isCertified(this));

        return consultant;
    }

    /**
     * 保存医生简介信息到preference里
     */
    private void saveProfileToPreferences(){

        // Writes the same keys and values as the request body in submitProfile, so the stored copy
        // matches what the server accepted.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("skills", consultant.getSkills());
        editor.putString("intro", doctorIntroText.getText().toString());
        editor.putString("bio_position", bioPositionText.getText().toString());
        editor.putString("bio_philosophy", bioPhilosophyText.getText().toString());
        editor.putString("bio_feature", bioFeatureText.getText().toString());
        editor.putString("bio_experience", bioExperienceText.getText().toString());
        editor.putString("bio_achievement", bioAchievementText.getText().toString());
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match those passed to startActivityForResult in onClick: 0 skills, 1
        // philosophy, 2 position, 3 feature, 4 experience, 5 achievement, 6 intro. Any other code
        // does nothing.
        switch (requestCode) {
            //擅长技能页面
            case 0:
                // Only a result of defaultMode is applied, and data is read only then, when the
                // editor has attached the content extra.
                if(resultCode == defaultMode){
                    skillsText.setText(TextUtil.formatSkills(data.getStringExtra("content")));
                    // The raw value must also go into consultant, because submitProfile,
                    // saveProfileToPreferences and buildConsultant read skills from there. Without
                    // this step they would send and store the old skills.
                    consultant.setSkills(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
            //执业理念页面
            case 1:
                if(resultCode == defaultMode){
                    // For the other fields, setting the view text is enough, because submitProfile
                    // reads them from their views.
                    bioPhilosophyText.setText(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
            //社会职务页面
            case 2:
                if(resultCode == defaultMode){
                    bioPositionText.setText(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
            //临床特色页面
            case 3:
                if(resultCode == defaultMode){
                    bioFeatureText.setText(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
            //执业经历页面
            case 4:
                if(resultCode == defaultMode){
                    bioExperienceText.setText(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
            //学术成果页面
            case 5:
                if(resultCode == defaultMode){
                    bioAchievementText.setText(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
            //医生简介页面
            case 6:
                if(resultCode == defaultMode){
                    doctorIntroText.setText(data.getStringExtra("content"));
                    submitProfile();
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        Intent myIntent;
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            // Opens a preview built from the current page values instead of the profile first
            // received.
            case R.id.title_right_btn:
                myIntent = new Intent();
                myIntent.putExtra("consultant", buildConsultant());
                myIntent.setClass(EditDoctorIntroductionActivity.this,
                        DoctorIntroductionActivity.class);
                startActivity(myIntent);
                break;
            // Skills have their own editor and get the raw value. The other rows share
            // EditInfoActivity, passing a title and the current text, which that editor keeps as
            // the original to detect unsaved changes.
            case R.id.skills_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditSkillsActivity.class);
                myIntent.putExtra("skills", consultant.getSkills());
                startActivityForResult(myIntent, 0);
                break;
            case R.id.bio_philosophy_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditInfoActivity.class);
                myIntent.putExtra("title", "执业理念");
                myIntent.putExtra("content", bioPhilosophyText.getText().toString());
                startActivityForResult(myIntent, 1);
                break;
            case R.id.bio_position_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditInfoActivity.class);
                myIntent.putExtra("title", "社会职务");
                myIntent.putExtra("content", bioPositionText.getText().toString());
                startActivityForResult(myIntent, 2);
                break;
            case R.id.bio_feature_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditInfoActivity.class);
                myIntent.putExtra("title", "临床特色");
                myIntent.putExtra("content", bioFeatureText.getText().toString());
                startActivityForResult(myIntent, 3);
                break;
            case R.id.bio_experience_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditInfoActivity.class);
                myIntent.putExtra("title", "执业经历");
                myIntent.putExtra("content", bioExperienceText.getText().toString());
                startActivityForResult(myIntent, 4);
                break;
            case R.id.bio_achievement_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditInfoActivity.class);
                myIntent.putExtra("title", "学术成果");
                myIntent.putExtra("content", bioAchievementText.getText().toString());
                startActivityForResult(myIntent, 5);
                break;
            case R.id.doctor_intro_edit:
                myIntent = new Intent(EditDoctorIntroductionActivity.this,
                        EditInfoActivity.class);
                myIntent.putExtra("title", "医生简介");
                myIntent.putExtra("content", doctorIntroText.getText().toString());
                startActivityForResult(myIntent, 6);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_doctor_introduction);

        // Must come before initViews and before any result handling, so saveProfileToPreferences
        // has preferences to write to.
        sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        initViews();
    }
}
