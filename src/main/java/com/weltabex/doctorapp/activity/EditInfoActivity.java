/*
 * A general text editor: the caller passes a title and the current content, and when the user
 * saves, the text goes back under "content" with result code 1. Leaving through the title's back
 * area or the Back key compares the input with the original. If it changed, a dialog asks whether
 * to keep editing or save. The dialog's two buttons are routed to the same onClick as the page
 * controls.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;

public class EditInfoActivity extends BaseActivity implements View.OnClickListener {

	private EditText contentInput;
	private TextView titleText;
	private LinearLayout titleLeftLayout;
	private Button rightButton;
	/**
	 * Content passed in by the caller, captured in onCreate before initViews copies it into the
	 * input; null when the caller gave no extra.
	 */
	private String originalContent;
	private Button cancelButton;
	private Button sureButton;
	private LayoutInflater layoutInflater;
	private Dialog dialog;

	private final int defaultMode = 1;

	private void initViews() {
		contentInput = (EditText) this.findViewById(R.id.input_doctor_info);
		titleText = (TextView) this.findViewById(R.id.title_content);
		titleLeftLayout = (LinearLayout) this.findViewById(R.id.title_left_lout);
		rightButton = (Button) this.findViewById(R.id.title_right_btn);

		titleLeftLayout.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		rightButton.setText("保存");
		titleText.setText(this.getIntent().getStringExtra("title"));
		contentInput.setHint("请填写您的" + this.getIntent().getStringExtra("title"));
		contentInput.setText(originalContent);

	}

	/**
	 * Builds the dialog view on each call and keeps the shown dialog in dialog, so the cancel_btn
	 * and sure_btn cases in onClick dismiss the most recent one.
	 */
	private void showConfirmDialog(String confirmDialogTitle, String confirmDialogContent, String confirmDialogLeftBtn, String confirmDialogRightBtn) {
		layoutInflater = LayoutInflater.from(this);
		View view = layoutInflater.inflate(R.layout.cancel_dialog, null);
		cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		sureButton = (Button) view.findViewById(R.id.sure_btn);
		TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView dialogContent = (TextView) view.findViewById(R.id.dialog_content);

		dialogTitle.setText(confirmDialogTitle);
		dialogContent.setText(confirmDialogContent);
		cancelButton.setText(confirmDialogLeftBtn);
		sureButton.setText(confirmDialogRightBtn);
		cancelButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		dialog = builder.show();

		// Touches outside the dialog do not close it; the user has to pick one of its buttons.
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		Intent myIntent;
		switch (v.getId()) {
		case R.id.title_left_lout:
			// The check compares untrimmed text, so an original "abc" against an input of "abc "
			// prompts even though saving would trim it back to "abc". With no original, any
			// non-empty text prompts; otherwise the page closes with no result.
			if (originalContent != null && !originalContent.equals(contentInput.getText().toString())) {
				showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
			} else if (originalContent == null && !contentInput.getText().toString().isEmpty()){
				showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
			} else {
				finish();
			}
			break;

		case R.id.title_right_btn:
			myIntent = new Intent();
			// Returns the trimmed text, even when it is empty, with defaultMode so the caller
			// applies it.
			myIntent.putExtra("content",contentInput.getText().toString().trim());
			this.setResult(defaultMode,myIntent);
			finish();
			break;

		case R.id.cancel_btn:
			dialog.dismiss();
			break;
		case R.id.sure_btn:
			dialog.dismiss();
			myIntent = new Intent();
			myIntent.putExtra("content", contentInput.getText().toString().trim());
			this.setResult(defaultMode,myIntent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info);

		originalContent = this.getIntent().getStringExtra("content");
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The Back key runs the same unsaved-change check as the title back area.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (originalContent != null && !originalContent.equals(contentInput.getText().toString())) {
				showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
			} else if (originalContent == null && !contentInput.getText().toString().isEmpty()){
				showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
			} else {
				finish();
			}
			// Both branches return false and super.onKeyDown is not called, so keys get no default
			// handling here.
			return false;
		}
		return false;
	}
}
