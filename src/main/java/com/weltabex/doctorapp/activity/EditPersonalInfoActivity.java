/*
 * A text editor like EditInfoActivity, but it refuses to save blank text and offers a clear button
 * whose visibility follows the input's text and focus. Saving returns the trimmed text under
 * "content" with result code 1. Going back finishes without a result, so the caller sees a
 * cancelled result and changes nothing.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.util.ToastUtils;

public class EditPersonalInfoActivity extends BaseActivity implements View.OnClickListener {

	private EditText contentInput;
	private TextView titleText;
	private LinearLayout titleLeftLayout;
	private Button rightButton;
	private ImageButton deleteButton;

	private final int defaultMode = 1;

	private void initViews() {
		contentInput = (EditText) this.findViewById(R.id.input_personal_info);
		titleText = (TextView) this.findViewById(R.id.title_content);
		titleLeftLayout = (LinearLayout) this.findViewById(R.id.title_left_lout);
		rightButton = (Button) this.findViewById(R.id.title_right_btn);
		deleteButton = (ImageButton) this.findViewById(R.id.delete_btn);


		titleLeftLayout.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		rightButton.setText("保存");
		titleText.setText(this.getIntent().getStringExtra("title"));
		contentInput.setHint("请填写您的" + this.getIntent().getStringExtra("title"));
		// The initial text is set before bindListeners adds the watcher, so it does not change the
		// delete button; the button first reacts to focus or typing.
		contentInput.setText(this.getIntent().getStringExtra("content"));

	}

	private void bindListeners() {
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Hides the clear button whenever the text becomes empty, including after
				// delete_btn sets it to an empty string.
				if (charSequence.toString().length() == 0) {
					deleteButton.setVisibility(View.INVISIBLE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// Gaining focus shows the button only for non-empty text, and losing focus always
				// hides it, so the button can show only while the input has focus.
				if (b) {
					if (!contentInput.getText().toString().isEmpty()) {
						deleteButton.setVisibility(View.VISIBLE);
					}
				} else {
					deleteButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent myIntent;
		switch (v.getId()) {
		case R.id.title_left_lout:
			finish();
			break;
		case R.id.title_right_btn:
			// Whitespace-only input is rejected with a toast naming the field, and the page stays
			// open.
			if (contentInput.getText().toString().trim().isEmpty()) {
				ToastUtils.showToast(this, "请填写您的" + this.getIntent().getStringExtra("title"));
			} else {
				myIntent = new Intent();
				myIntent.putExtra("content",contentInput.getText().toString().trim());
				this.setResult(defaultMode,myIntent);
				finish();
			}

			break;
		case R.id.delete_btn:
			contentInput.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info_text);

		// initViews must run first so that contentInput and deleteButton exist when the listeners
		// are attached.
		initViews();
		bindListeners();
	}

}
