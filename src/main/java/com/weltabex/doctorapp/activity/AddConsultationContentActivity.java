/*
 * Lets the user write or edit one text field of a remote case and save it to the server. The
 * category extra picks the title and the hint, and on save it picks the parameter name the text is
 * sent under. The content extra, when present, fills the editor and is the baseline for spotting
 * unsaved edits. At start the screen fetches example templates for that category, which the user
 * can show, cycle through and append to the text. A successful save returns the trimmed text to
 * the caller and closes the screen. Leaving with changes first opens a confirm dialog, whose save
 * button runs the same save.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.ExampleMode;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class AddConsultationContentActivity extends BaseActivity implements View.OnClickListener
{

    private TextView titleText;
    private LinearLayout titleLeftLayout;
    private LinearLayout exampleLayout;
    private LinearLayout anotherLayout;
    private Button titleRightButton;
    private TextView lookExampleButton;
    private TextView exampleContent;
    private Button copyButton;
    private EditText inputContent;
    /**
     * Created in initViews and shown by the save paths; every callback branch of both requests
     * cancels it, so it does not stay up after a request ends.
     */
    private Dialog loadingDialog;
    private Button cancelButton;
    private Button sureButton;
    /**
     * Rebuilt on each showConfirmDialog call; its cancel button dismisses it, and its save button
     * starts the same save as the title button.
     */
    private Dialog cancelDialog;
    private LayoutInflater layoutInflater;
    private InputMethodManager inputMethodManager;
    /**
     * Starts empty so the cycle handler's loop runs zero times before the template request
     * returns; loadTemplates also swaps a null server list for an empty one.
     */
    private List<String> templates = new ArrayList<>();//模板例句
    /**
     * Counts taps on the cycle control; the template shown is this count modulo the template
     * count, so it wraps around rather than running past the end.
     */
    private int clickCount = 0;//点换一换的次数
    private String category = null;//申请目的使用的是radiology_purpose或者pathology_purpose,会诊内容使用disease_desc和gross_specimen
    /**
     * Text passed in by the caller, or null when the screen opens for a new entry; back and exit
     * compare the editor against it to decide whether to ask before leaving.
     */
    private String content = null;
    private final int resultCode = 1;//返回码
    /**
     * Tracks whether the example panel is visible, so that one button can toggle it.
     */
    private boolean exampleShown = false;

    /**
     * 初始化界面
     */
    private void initViews()
    {
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);
        exampleLayout = (LinearLayout) findViewById(R.id.example_lout);
        lookExampleButton = (TextView) findViewById(R.id.look_example_btn);
        exampleContent = (TextView) findViewById(R.id.example_content);
        copyButton = (Button) findViewById(R.id.copy_btn);
        anotherLayout = (LinearLayout) findViewById(R.id.another_lout);
        inputContent = (EditText) findViewById(R.id.input_content);

        titleLeftLayout.setOnClickListener(this);
        lookExampleButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        anotherLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        loadingDialog = DialogUtils.createLoadingDialog(AddConsultationContentActivity.this, "");

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The category decides the title and the hint; a category matching none of these branches
        // keeps the layout's defaults.
        if (category.equals("radiology_purpose") || category.equals("pathology_purpose"))
        {
            titleText.setText(R.string.consultation_purposes_title);
            inputContent.setHint(R.string.consultation_purposes_hint);
        } else if (category.equals("disease_desc"))
        {
            titleText.setText(R.string.disease_desc_title);
            inputContent.setHint(R.string.disease_desc_hint);
        } else if (category.equals("gross_specimen"))
        {
            titleText.setText(R.string.gross_specimen_title);
            inputContent.setHint(R.string.gross_specimen_hint);
        }
        // Filling the editor with the passed content makes an untouched editor equal to content,
        // so leaving without typing skips the confirm dialog.
        inputContent.setText(content);
        titleRightButton.setText(R.string.save_text);
        // Templates load while the screen is being built; until the response arrives, the example
        // text and cycle control keep what the layout gives them.
        loadTemplates();
    }

    /**
     * 展示dialog：取消编辑
     */
    private void showConfirmDialog(String titleText, String contentText, String cancelText, String sureText)
    {
        // The dialog view is inflated again on every call, and the activity listens to both
        // buttons, so their taps arrive in onClick as cancel_btn and sure_btn.
        layoutInflater = LayoutInflater.from(this);
        View outerView = layoutInflater.inflate(R.layout.cancel_dialog, null);

        cancelButton = (Button) outerView.findViewById(R.id.cancel_btn);
        sureButton = (Button) outerView.findViewById(R.id.sure_btn);

        TextView title = (TextView) outerView.findViewById(R.id.dialog_title);
        TextView content = (TextView) outerView.findViewById(R.id.dialog_content);

        title.setText(titleText);
        content.setText(contentText);
        cancelButton.setText(cancelText);
        sureButton.setText(sureText);

        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(outerView);

        cancelDialog = builder.show();

        // Taps outside the dialog cannot close it, which leaves its two buttons and the back key
        // as the ways out.
        cancelDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 加载模板例句
     */
    private void loadTemplates()
    {
        Map<String, String> params = new HashMap<>();
        // Both requests send the token as a parameter named Authorization, next to the category or
        // the edited text.
        params.put("Authorization", AppUtils.getToken(this));
        params.put("category", category);
        HttpHelper.getInstance(this).get("https://api.example/api/v4/remote_cases/content_templates?", params, new HttpHelper.ResponseCallback()
        {
            @Override
            public void onSuccess(String entity, Response response)
            {
                // Both 200 and 201 count as success; any other code is passed to
                // AppUtils.handleHttpError together with the response body.
                if (response.code() == 200 || response.code() == 201)
                {
                    Gson gson = new Gson();
                    ExampleMode exampleMode = gson.fromJson(entity, ExampleMode.class);
                    templates = exampleMode.getTemplates();
                    if (templates == null)
                    {
                        templates = new ArrayList<>();
                    }
                    // The first template is shown at once; with three templates, taps on the cycle
                    // control then show the second, third and first in turn.
                    if (!templates.isEmpty())
                    {
                        exampleContent.setText(templates.get(0));
                    }
                    if (templates.size() < 2) //若模板例句的个数小于两个，则隐藏换一换的布局
                    {
                        anotherLayout.setVisibility(View.GONE);
                    } else
                    {
                        anotherLayout.setVisibility(View.VISIBLE);
                    }

                } else //请求失败
                {
                    AppUtils.handleHttpError(response.code(), currentContext, entity);
                }
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException e)
            {
                // A network failure while loading templates only closes the loading dialog, and
                // the example list stays empty.
                loadingDialog.cancel();
            }
        }, this);
    }

    private void submitContent()
    {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", AppUtils.getToken(this));
        // Radiology and pathology purposes are sent as description, and the other two categories
        // go under disease_desc_or_gross_specimen; the text is trimmed in both cases.
        if (category.equals("radiology_purpose") || category.equals("pathology_purpose")) //提交会诊目的
        {
            params.put("description", inputContent.getText().toString().trim());
        } else if (category.equals("disease_desc") || category.equals("gross_specimen"))//病史摘要或者大体标本
        {
            params.put("disease_desc_or_gross_specimen", inputContent.getText().toString().trim());
        }
        // The case id comes from the launching intent and goes into the path built by
        // ApiPaths.remoteCasePathologyPath, whatever the category.
        String id = getIntent().getStringExtra("id");
        String url = "https://api.example/api" + ApiPaths.remoteCasePathologyPath(id);
        HttpHelper.getInstance(this).post(url, params, new HttpHelper.ResponseCallback()
        {
            @Override
            public void onSuccess(String entity, Response response)
            {
                if (response.code() == 200 || response.code() == 201)
                {
                    Intent intent = new Intent();
                    // The caller receives the same trimmed text that was posted, under the content
                    // extra, with result code 1 from the resultCode field.
                    intent.putExtra("content", inputContent.getText().toString().trim());
                    setResult(resultCode, intent);
                    finish();
                } else
                {
                    AppUtils.handleHttpError(response.code(), currentContext, entity);
                }
                loadingDialog.cancel();
            }

            @Override
            public void onFailure(IOException e)
            {
                loadingDialog.cancel();
                // Unlike the template request, a failed save is reported through handleHttpError
                // with code 500 and an empty body.
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.title_left_lout://退出
                if (content != null && !content.equals(inputContent.getText().toString()))//若从详情页跳转到该界面，并修改了内容，未保存，退出时应给出提醒是否保存
                {
                    showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
                } else if (content == null && !inputContent.getText().toString().isEmpty())
                {
                    showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
                } else
                {
                    // Reached when the editor still equals the passed content, or when nothing was
                    // passed and the editor is empty; reopening saved text and leaving it
                    // untouched closes straight away.
                    finish();
                }
                break;
            case R.id.title_right_btn: //保存
                // The loading dialog is shown before the request, and every callback branch of
                // submitContent cancels it.
                loadingDialog.show();
                submitContent();
                break;
            case R.id.look_example_btn:
                // Hides the keyboard so that it does not cover the example panel when the panel
                // opens.
                inputMethodManager.hideSoftInputFromWindow(inputContent.getWindowToken(), 0);
                if (exampleShown) //若示例显示，则取消显示，并将exampleShown的值改为false
                {
                    exampleLayout.setVisibility(View.GONE);
                    exampleShown = false;
                } else
                {
                    exampleLayout.setVisibility(View.VISIBLE);
                    exampleShown = true;
                }
                break;
            case R.id.another_lout: //换一换
                clickCount++;
                // Walks every index and shows the one equal to clickCount modulo the size; with 3
                // templates the 4th tap gives 4 % 3 = 1, the second template. With no templates
                // the loop body never runs, so the modulo is never computed.
                for (int i = 0; i < templates.size(); i++)
                {
                    if (i == clickCount % templates.size())
                    {
                        exampleContent.setText(templates.get(i));
                    }
                }
                break;
            // Appends rather than replaces, so each tap adds another copy of the shown example
            // after the current text.
            case R.id.copy_btn: //复制到详细描述
                inputContent.setText(inputContent.getText().toString() + exampleContent.getText().toString()); //将示例内容拼接到原来的内容并显示
                break;
            case R.id.cancel_btn: //取消编辑
                cancelDialog.dismiss();
                break;
            // The dialog's save button runs the same save as the title button, and on success the
            // screen finishes.
            case R.id.sure_btn://保存
                loadingDialog.show();
                submitContent();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_consultation_content);
        category = getIntent().getStringExtra("category");//申请目的针对category是radiology_purpose或者pathology_purpose，会诊内容针对disease_desc和gross_specimen
        // Null when the caller sends no content extra; in that case the unsaved-change checks
        // treat any non-empty text as an edit.
        content = getIntent().getStringExtra("content");
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key follows the same rules as the title's back area: changed or newly typed
        // text opens the confirm dialog, otherwise the screen finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (content != null && !content.equals(inputContent.getText().toString()))//若内容不为空并且内容被修改
            {
                showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
            } else if (content == null && !inputContent.getText().toString().isEmpty())
            {
                showConfirmDialog("提醒", getResources().getString(R.string.consultation_content_hint), "继续编辑", "保存");
            } else
            {
                finish();
            }
        }
        return false;
    }
}
