/*
 * Shows one consultant's profile, passed in as a serialized "consultant" intent extra, and lets
 * the user expand or collapse each long biography section. onCreate inflates the layout and then
 * calls initViews, which binds the views, fills them from the consultant and registers pre-draw
 * listeners through observeLineCounts. Those listeners hide a section's expand button when its
 * text is short. onClick is the single handler for the back area and the six expand buttons. It
 * flips one boolean flag per section, so each button alternates between collapsed and expanded on
 * successive taps.
 */
package com.weltabex.doctorapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Consultant;
import com.weltabex.doctorapp.util.ViewUtils;
import com.weltabex.doctorapp.util.TextUtil;
import com.squareup.picasso.Picasso;

public class DoctorIntroductionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Text targets filled from the consultant; the six bio and intro views are also the ones whose
     * line limit onClick changes.
     */
    private TextView
            titleContent,
            doctorName,
            normalizeTitle,
            otherTitle,
            hospitalName,
            departmentName,
            skills,
            bioPhilosophy,
            bioPosition,
            bioFeature,
            bioExperience,
            bioAchievement,
            doctorIntro;
    /**
     * Containers whose visibility initViews sets to VISIBLE only when the matching consultant text
     * is non-null and non-empty; titleLeftLayout instead acts as the back control.
     */
    private LinearLayout
            titleLeftLayout,
            skillsLayout,
            bioPhilosophyLayout,
            bioPositionLayout,
            bioFeatureLayout,
            bioExperienceLayout,
            bioAchievementLayout,
            doctorIntroLayout;
    private ImageView
            doctorImage,
            authenticationIcon;
    /**
     * Expand and collapse toggles, one per long text section; each is paired with the flag of the
     * same section below.
     */
    private ImageButton
            bioPhilosophyButton,
            bioPositionButton,
            bioFeatureButton,
            bioExperienceButton,
            bioAchievementButton,
            doctorIntroButton;
    /**
     * One flag per section, all starting false, so the first tap on any button expands that
     * section; onClick alone reads and flips them.
     */
    private boolean
            philosophyExpanded = false,
            positionExpanded = false,
            featureExpanded = false,
            experienceExpanded = false,
            achievementExpanded = false,
            introExpanded = false;

    /**
     * Must run after setContentView, because every findViewById here searches the inflated layout,
     * and the listeners are attached to the views it returns.
     */
    private void initViews() {
        titleContent = (TextView) findViewById(R.id.title_content);
        doctorName = (TextView) findViewById(R.id.doctor_name);
        normalizeTitle = (TextView) findViewById(R.id.normalize_title);
        hospitalName = (TextView) findViewById(R.id.hospital_name);
        departmentName = (TextView) findViewById(R.id.department_name);
        skills = (TextView) findViewById(R.id.skills);
        bioPhilosophy = (TextView) findViewById(R.id.bio_philosophy);
        bioPosition = (TextView) findViewById(R.id.bio_position);
        bioFeature = (TextView) findViewById(R.id.bio_feature);
        bioExperience = (TextView) findViewById(R.id.bio_experience);
        bioAchievement = (TextView) findViewById(R.id.bio_achievement);
        doctorIntro = (TextView) findViewById(R.id.doctor_intro);
        otherTitle = (TextView) findViewById(R.id.other_title);
        doctorImage = (ImageView) findViewById(R.id.doctor_image_icon);
        bioPhilosophyButton = (ImageButton) findViewById(R.id.bio_philosophy_btn);
        bioPositionButton = (ImageButton) findViewById(R.id.bio_position_btn);
        bioFeatureButton = (ImageButton) findViewById(R.id.bio_feature_btn);
        bioExperienceButton = (ImageButton) findViewById(R.id.bio_experience_btn);
        bioAchievementButton = (ImageButton) findViewById(R.id.bio_achievement_btn);
        doctorIntroButton = (ImageButton) findViewById(R.id.doctor_intro_btn);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        skillsLayout = (LinearLayout) findViewById(R.id.skills_lout);
        bioPhilosophyLayout = (LinearLayout) findViewById(R.id.bio_philosophy_lout);
        bioPositionLayout = (LinearLayout) findViewById(R.id.bio_position_lout);
        bioFeatureLayout = (LinearLayout) findViewById(R.id.bio_feature_lout);
        bioExperienceLayout = (LinearLayout) findViewById(R.id.bio_experience_lout);
        bioAchievementLayout = (LinearLayout) findViewById(R.id.bio_achievement_lout);
        doctorIntroLayout = (LinearLayout) findViewById(R.id.doctor_intro_lout);
        authenticationIcon = (ImageView) findViewById(R.id.authentication_icon);

        // This activity is the shared listener; onClick tells the seven sources apart by view id.
        titleLeftLayout.setOnClickListener(this);
        bioFeatureButton.setOnClickListener(this);
        bioExperienceButton.setOnClickListener(this);
        bioAchievementButton.setOnClickListener(this);
        doctorIntroButton.setOnClickListener(this);
        bioPhilosophyButton.setOnClickListener(this);
        bioPositionButton.setOnClickListener(this);

        // The extra is stored under the key "consultant" and cast to Consultant, so the sender
        // must put a Consultant there under that exact key.
        Consultant consultant = (Consultant) getIntent().getSerializableExtra("consultant");
        titleContent.setText(consultant.getName());
        Picasso.with(DoctorIntroductionActivity.this).load(consultant.getAvatar_url()).into(doctorImage);

        if (consultant != null
                && consultant.getAcademic_title() != null && consultant.getOther_title() != null) {

            // Commas in either title list become the "丨" separator and the two lists are joined
            // with one more; for example academic "A,B" and other "C" give "A丨B丨C".
            String title = consultant.getAcademic_title().replace(",", "丨") + "丨" +
                    consultant.getOther_title().replace(",", "丨");

            // Titles made only of separators and spaces count as empty; for example academic " "
            // and other "," give " 丨丨", which strips to nothing, so the line is hidden instead of
            // showing bare separators.
            if (title.replace("丨", "").replace(" ", "").isEmpty()) {
                otherTitle.setVisibility(View.GONE);
            } else {
                otherTitle.setVisibility(View.VISIBLE);
                otherTitle.setText(title);
            }
        } else {
            otherTitle.setVisibility(View.GONE);
        }
        // The certification flag only chooses which of two background images the badge shows; the
        // badge itself is never hidden.
        if (consultant.is_certification()) {
            authenticationIcon.setBackgroundResource(R.mipmap.authentication_mark);
        } else {
            authenticationIcon.setBackgroundResource(R.mipmap.no_authentication_mark);
        }
        doctorName.setText(consultant.getName());
        normalizeTitle.setText(consultant.getNormalize_title());
        hospitalName.setText(consultant.getHospital_name());
        departmentName.setText(consultant.getDepartment());
        // Skills go through TextUtil.formatSkills before display, while the visibility check below
        // tests the raw getSkills value.
        skills.setText(TextUtil.formatSkills(consultant.getSkills()));
        bioPhilosophy.setText(consultant.getBio_philosophy());
        bioPosition.setText(consultant.getBio_position());
        bioFeature.setText(consultant.getBio_feature());
        bioExperience.setText(consultant.getBio_experience());
        bioAchievement.setText(consultant.getBio_achievement());
        doctorIntro.setText(consultant.getIntro());
        // Each section appears only if its own field has text; a null or empty field leaves its
        // container at the visibility set in the layout.
        if (consultant.getSkills() != null && !consultant.getSkills().isEmpty()) {
            skillsLayout.setVisibility(View.VISIBLE);
        }
        if (consultant.getBio_philosophy() != null && !consultant.getBio_philosophy().isEmpty()) {
            bioPhilosophyLayout.setVisibility(View.VISIBLE);
        }
        if (consultant.getBio_position() != null && !consultant.getBio_position().isEmpty()) {
            bioPositionLayout.setVisibility(View.VISIBLE);
        }
        if (consultant.getBio_feature() != null && !consultant.getBio_feature().isEmpty()) {
            bioFeatureLayout.setVisibility(View.VISIBLE);
        }
        if (consultant.getBio_experience() != null && !consultant.getBio_experience().isEmpty()) {
            bioExperienceLayout.setVisibility(View.VISIBLE);
        }
        if (consultant.getBio_achievement() != null && !consultant.getBio_achievement().isEmpty()) {
            bioAchievementLayout.setVisibility(View.VISIBLE);
        }
        if (consultant.getIntro() != null && !consultant.getIntro().isEmpty()) {
            doctorIntroLayout.setVisibility(View.VISIBLE);
        }
        // Called last, after every setText, so the listeners measure the final text of each view.
        observeLineCounts();
    }

    /**
     * Adds one pre-draw listener per expandable text view; each runs before every frame, when
     * layout is done and getLineCount reflects the current text and width.
     */
    private void observeLineCounts() {

        ViewTreeObserver bioPhilosophyViewTreeObserver = bioPhilosophy.getViewTreeObserver();
        ViewTreeObserver bioPositionViewTreeObserver = bioPosition.getViewTreeObserver();
        ViewTreeObserver bioFeatureViewTreeObserver = bioFeature.getViewTreeObserver();
        ViewTreeObserver bioExperienceViewTreeObserver = bioExperience.getViewTreeObserver();
        ViewTreeObserver bioAchievementViewTreeObserver = bioAchievement.getViewTreeObserver();
        ViewTreeObserver doctorIntroViewTreeObserver = doctorIntro.getViewTreeObserver();

        bioPhilosophyViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Fewer than four lines means nothing is hidden by the three-line collapsed state,
                // so the button would do nothing; for example two lines hide it, five keep it.
                // Nothing here makes a button visible again, so once hidden it stays hidden.
                if (bioPhilosophy.getLineCount() < 4) {
                    bioPhilosophyButton.setVisibility(View.GONE);
                }
                // Returning true lets the frame draw; the listener is never removed, so it keeps
                // running on later frames.
                return true;
            }
        });
        bioPositionViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (bioPosition.getLineCount() < 4) {
                    bioPositionButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
        bioFeatureViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (bioFeature.getLineCount() < 4) {
                    bioFeatureButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
        bioExperienceViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (bioExperience.getLineCount() < 4) {
                    bioExperienceButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
        bioAchievementViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (bioAchievement.getLineCount() < 4) {
                    bioAchievementButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
        doctorIntroViewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (doctorIntro.getLineCount() < 4) {
                    doctorIntroButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    /**
     * Each expandable case follows the same pattern: collapsing sets three visible lines and
     * restores the plain more_btn icon, while expanding allows up to 100 lines and shows more_btn
     * rotated by 180 degrees through ViewUtils.rotateBitmap.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back area in the title bar closes the screen.
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.bio_philosophy_btn:
                // The flag is read before it is flipped, so it always names the state the section
                // is leaving.
                if (philosophyExpanded) {
                    philosophyExpanded = false;
                    bioPhilosophy.setMaxLines(3);
                    bioPhilosophyButton.setImageResource(R.mipmap.more_btn);
                } else {
                    philosophyExpanded = true;
                    // The 100-line limit is the expanded height; text longer than 100 lines stays
                    // cut off even when expanded.
                    bioPhilosophy.setMaxLines(100);
                    bioPhilosophyButton.setImageBitmap(ViewUtils.rotateBitmap(DoctorIntroductionActivity.this, R.mipmap.more_btn, 180));
                }
                break;
            case R.id.bio_position_btn:
                if (positionExpanded) {
                    positionExpanded = false;
                    bioPosition.setMaxLines(3);
                    bioPositionButton.setImageResource(R.mipmap.more_btn);
                } else {
                    positionExpanded = true;
                    bioPosition.setMaxLines(100);
                    bioPositionButton.setImageBitmap(ViewUtils.rotateBitmap(DoctorIntroductionActivity.this, R.mipmap.more_btn, 180));
                }
                break;
            case R.id.bio_feature_btn:
                if (featureExpanded) {
                    featureExpanded = false;
                    bioFeature.setMaxLines(3);
                    bioFeatureButton.setImageResource(R.mipmap.more_btn);
                } else {
                    featureExpanded = true;
                    bioFeature.setMaxLines(100);
                    bioFeatureButton.setImageBitmap(ViewUtils.rotateBitmap(DoctorIntroductionActivity.this, R.mipmap.more_btn, 180));
                }
                break;
            case R.id.bio_experience_btn:
                if (experienceExpanded) {
                    experienceExpanded = false;
                    bioExperience.setMaxLines(3);
                    bioExperienceButton.setImageResource(R.mipmap.more_btn);
                } else {
                    experienceExpanded = true;
                    bioExperience.setMaxLines(100);
                    bioExperienceButton.setImageBitmap(ViewUtils.rotateBitmap(DoctorIntroductionActivity.this, R.mipmap.more_btn, 180));
                }
                break;
            case R.id.bio_achievement_btn:
                if (achievementExpanded) {
                    achievementExpanded = false;
                    bioAchievement.setMaxLines(3);
                    bioAchievementButton.setImageResource(R.mipmap.more_btn);
                } else {
                    achievementExpanded = true;

                    bioAchievement.setMaxLines(100);
                    bioAchievementButton.setImageBitmap(ViewUtils.rotateBitmap(DoctorIntroductionActivity.this, R.mipmap.more_btn, 180));
                }
                break;
            case R.id.doctor_intro_btn:
                if (introExpanded) {
                    introExpanded = false;
                    doctorIntro.setMaxLines(3);
                    doctorIntroButton.setImageResource(R.mipmap.more_btn);
                } else {
                    introExpanded = true;
                    doctorIntro.setMaxLines(100);
                    doctorIntroButton.setImageBitmap(ViewUtils.rotateBitmap(DoctorIntroductionActivity.this, R.mipmap.more_btn, 180));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initViews, because initViews looks up views in it and would
        // find none otherwise.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doctor_introduction);
        initViews();
    }

}
