/*
 * Lets the user edit a comma-separated skills list passed in the "skills" intent extra and hands
 * the edited list back as the "content" result. loadSkills splits the extra into Skills items in a
 * list it gives to SkillsAdapter. onClick then adds entries and toggles an edit mode: entering it
 * sets every item to status 1, and delete removes items at status 2. resetEditState returns the
 * screen to normal mode. The right title button's label tells onClick which mode is active, so the
 * label set in the edit case and in resetEditState must stay in step with the check there. Leaving
 * with changes or typed input goes through a confirm dialog instead of finishing at once.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.SkillsAdapter;
import com.weltabex.doctorapp.entity.Skills;
import com.weltabex.doctorapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class it used for user to edit his skills
 * The class receive the skills from the intent and send data back after user edit his skills
 */

public class EditSkillsActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;                    //show title

    private LinearLayout backLayout;               //title back

    private GridView skillsGrid;                   //skills grid show

    private Button rightButton;                    //title right button

    private Button editButton;                     //edit skills

    private ImageButton deleteButton;              //delete skills

    private LinearLayout inputLine;                //input line

    private LinearLayout inputLayout;              //input layout

    private Button addButton;                      //add skills

    private EditText contentInput;                 //skills input

    private SkillsAdapter adapter;         //adapter

    /**
     * Backing list given to the adapter in loadSkills; later changes edit this same list object
     * rather than replacing it, then notify the adapter.
     */
    private List<Skills> skills = new ArrayList<>();    //skills content

    /**
     * Set by the delete case when any skill has status 2 and cleared by resetEditState; while it
     * is false, delete only shows a toast.
     */
    private boolean hasSelection = false;

    //dialog
    private Dialog dialog;                 //show dialog
    /**
     * Rebuilt on every showConfirmDialog call; the two buttons route back to onClick, where cancel
     * only dismisses and sure also finishes the activity.
     */
    private View dialogView;               //dialog view
    private Button cancelButton;           //cancel button
    private Button sureButton;             //sure button
    private LayoutInflater inflater;

    /**
     * Result code passed to setResult when the save button returns the edited skills.
     */
    private final int resultCode = 1;

    /**
     * Method: onCreate
     * Description: Set content view
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_skills);
        initViews();
    }

    /**
     * Method: initViews
     * Description: View initialization
     */
    private void initViews() {

        titleText = (TextView)findViewById(R.id.title_content);
        backLayout = (LinearLayout)findViewById(R.id.title_left_lout);

        skillsGrid = (GridView)findViewById(R.id.skills_list);
        rightButton = (Button)findViewById(R.id.title_right_btn);

        editButton = (Button)findViewById(R.id.edit_btn);
        deleteButton = (ImageButton)findViewById(R.id.delete_btn);
        inputLine = (LinearLayout) findViewById(R.id.input_line_lout);
        inputLayout = (LinearLayout)findViewById(R.id.input_lout);
        addButton = (Button)findViewById(R.id.add_btn);
        contentInput = (EditText)findViewById(R.id.add_content);

        backLayout.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        adapter = new SkillsAdapter(this);
        titleText.setText("擅长");
        rightButton.setText("保存");

        // Must run after the adapter is created above, since it hands the parsed list to it.
        loadSkills();
    }

    /**
     * Method: showConfirmDialog
     * Description: Show confirm dialog
     * @param title
     * @param content
     */
    private void showConfirmDialog(String title, String content, String cancelContent, String sureContent) {
        // Inflates a fresh dialog layout each time and overwrites dialog, so onClick's cancel and
        // sure cases act on the latest one shown.
        inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.cancel_dialog, null);
        cancelButton = (Button)dialogView.findViewById(R.id.cancel_btn);
        sureButton = (Button)dialogView.findViewById(R.id.sure_btn);

        TextView dialogTitle = (TextView)dialogView.findViewById(R.id.dialog_title);
        TextView dialogContent = (TextView)dialogView.findViewById(R.id.dialog_content);

        dialogTitle.setText(title);
        dialogContent.setText(content);
        cancelButton.setText(cancelContent);
        sureButton.setText(sureContent);

        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        dialog = builder.show();
        // Touches outside the dialog don't close it, so the user has to pick one of its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Method: resetEditState
     * Description: Reset edit state
     */
    private void resetEditState() {
        // Undoes each view change made by the edit_btn case, so the two blocks must be kept as
        // mirror images. It does not reset item statuses; callers do that themselves (cancel sets
        // them to 0, delete rebuilds the kept items at 0).
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();

        inputLine.setBackgroundResource(R.drawable.refuse_btn_background);
        inputLayout.setBackgroundResource(R.drawable.white_four_background);
        addButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        contentInput.setHintTextColor(ContextCompat.getColor(this, R.color.skills_input_hint_color));
        // Both flags are restored because setFocusable(false) in edit mode also clears
        // focusable-in-touch-mode.
        contentInput.setFocusable(true);
        contentInput.setFocusableInTouchMode(true);
        addButton.setClickable(true);

        hasSelection = false;

        rightButton.setText("保存");
    }

    /**
     * Method: loadSkills
     * Description: Load doctor skills form the intent
     */
    private void loadSkills() {
        // Splitting "a,,b" gives "a", "" and "b"; the empty piece is skipped, so two skills load,
        // each with status 0.
        String skillsString = getIntent().getStringExtra("skills");
        String[] array = skillsString.split(",");
        for (int i = 0; i < array.length; i++) {
            if (!array[i].isEmpty()) {
                Skills skillsItem = new Skills(array[i], 0);
                skills.add(skillsItem);
            }
        }

        adapter.setSkills(skills);
        skillsGrid.setAdapter(adapter);
    }

    /**
     * Method: onClick
     * Description: Click events
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.title_left_lout:
                // Leaves at once only when the adapter's joined content still equals the original
                // extra and the input is empty; otherwise it asks for confirmation. onKeyDown
                // repeats this check for the back key.
                if (adapter.joinContents().equals(getIntent().getStringExtra("skills")) && contentInput.getText().toString().isEmpty()) {
                    finish();
                } else {
                    showConfirmDialog("提醒", getResources().getString(R.string.edit_skills_hint), "取消", "确定");
                }
                break;

            case R.id.title_right_btn:
                // The label doubles as the mode flag. It reads this text only after edit_btn
                // switched it, so this branch means leaving edit mode without deleting anything.
                if (rightButton.getText().toString().equals("取消")) {
                    for (int i = 0; i < skills.size(); i++) {
                        skills.get(i).setStatus(0);
                    }
                    resetEditState();
                } else {
                    // Save path: returns the adapter's joined content under "content" with
                    // resultCode 1.
                    Intent intent = new Intent();
                    intent.putExtra("content", adapter.joinContents());
                    setResult(resultCode, intent);
                    finish();
                }
                break;

            case R.id.edit_btn:
                // Entering edit mode marks every skill status 1, then greys out and locks the add
                // input and button until resetEditState runs.
                for (int i = 0; i < skills.size(); i++) {
                    skills.get(i).setStatus(1);
                }
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();

                inputLine.setBackgroundResource(R.drawable.refuse_btn_pressed);
                inputLayout.setBackgroundResource(R.drawable.edit_input_background);
                addButton.setTextColor(ContextCompat.getColor(this, R.color.skills_input_hint_color));
                contentInput.setHintTextColor(ContextCompat.getColor(this, R.color.skills_no_input_hint_color));
                contentInput.setFocusable(false);
                addButton.setClickable(false);

                rightButton.setText("取消");
                break;

            case R.id.delete_btn:
                List<Skills> tempSkills = new ArrayList<>();
                // The first pass only detects whether anything has status 2; the second pass keeps
                // the others as new items at status 0.
                for (int i = 0; i < skills.size(); i++) {
                    if (skills.get(i).getStatus() == 2) {
                        hasSelection = true;
                    }
                }
                if (!hasSelection) {
                    ToastUtils.showToast(this, "请选择您需要删除的选项");
                    return;
                } else {
                    for (int i = 0; i < skills.size(); i++) {
                        if (skills.get(i).getStatus() != 2) {
                            tempSkills.add(new Skills(skills.get(i).getContent(), 0));
                        }
                    }
                }
                // Cleared and refilled in place so the list the adapter was given sees the result.
                skills.clear();
                skills.addAll(tempSkills);

                resetEditState();

                break;

            case R.id.add_btn:
                // Strips full-width commas, spaces and ASCII commas so an entry can't contain the
                // separator loadSkills splits on. For example, " a b,c " becomes "abc", and input
                // made only of commas and spaces becomes empty and is rejected.
                String tempString = contentInput.getText().toString().replace("，", "").replace(" ", "").replace(",", "");
                if (tempString.isEmpty()) {
                    ToastUtils.showToast(this, "请填写擅长信息");
                    return;
                } else {
                    for (int i = 0; i < skills.size(); i++) {
                        // The duplicate check compares the stripped text exactly against existing
                        // contents, so "abc" is refused if it is already present.
                        if (skills.get(i).getContent().equals(tempString)) {
                            ToastUtils.showToast(this, "您添加的内容已存在");
                            return;
                        }
                    }
                }

                Skills addSkills = new Skills(tempString, 0);
                skills.add(addSkills);
                adapter.notifyDataSetChanged();
                // Clearing the input also matters for the leave check, which treats any remaining
                // text as unsaved.
                contentInput.setText("");
                break;

            case R.id.cancel_btn:
                dialog.dismiss();
                break;

            case R.id.sure_btn:
                dialog.dismiss();
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Method: onKeyDown
     * Description: Key down event
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key gets the same leave-or-confirm logic as the title back button.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (adapter.joinContents().equals(getIntent().getStringExtra("skills")) && contentInput.getText().toString().isEmpty()) {
                finish();
            } else {
                showConfirmDialog("提醒", getResources().getString(R.string.edit_skills_hint), "取消", "确定");
            }
        }
        return false;
    }
}
