/*
 * Lets the user choose academic titles and other titles from two tag lists loaded from the server,
 * add custom other titles, and save the choice. onCreate opens the "user" preferences and calls
 * initViews, which starts loadTitles; that builds both adapters, preselects the titles stored
 * through AppUtils and keeps the selection sets read right afterwards. The save button joins the
 * selected titles into comma-separated strings, and submitTitles sends them; on success saveTitles
 * stores them locally and closes the screen. Leaving by the title bar or the back key compares the
 * kept sets with the current selections and asks for confirmation when they differ.
 */
package com.weltabex.doctorapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.Titles;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.TextUtil;
import com.weltabex.doctorapp.util.ToastUtils;
import com.weltabex.doctorapp.widget.InputMethodRelativeLayout;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Response;

/**
 * Receives its own view clicks (title bar, save, add, retry and both dialog buttons) and the
 * keyboard size callbacks of the root layout.
 */
public class AddNormalizeTitleActivity extends BaseActivity implements View.OnClickListener,
        InputMethodRelativeLayout.OnSizeChangedListenner {

    private TextView titleView, normalizeTitleText;
    private LinearLayout titleLeftLayout, allLayout;
    private TagFlowLayout teachTitleList, otherTitleList;
    private Button titleRightButton, addButton, cancelButton, sureButton;
    private ProgressBar loadingBar;
    private RelativeLayout errorLayout;
    private EditText addContent;
    private LayoutInflater inflater;
    private View cancelDialogView;
    private TagAdapter<String> teachAdapter, otherAdapter;
    private Dialog loadingDialog, alertDialog;
    /**
     * loadTitles replaces academicTitles and otherTitles with the server lists; otherTitleItems
     * stays null until a load succeeds, and it is then the same list object as otherTitles because
     * mergeTitles returns the list it was given.
     */
    private List<String> academicTitles = new ArrayList<>(), otherTitles = new ArrayList<>(), otherTitleItems;
    private SharedPreferences prefs;
    private InputMethodRelativeLayout rootLayout;
    private InputMethodManager inputMethodManager;
    /**
     * Hold the selection sets read from the tag lists right after loading; onClick and onKeyDown
     * compare them with the current selections to decide whether anything changed.
     */
    private Set<Integer> selectedAcademicIds = new HashSet<Integer>(), selectedOtherIds = new HashSet<Integer>();

    // 自定义排序规则
    private List<Integer> sortIntegers(List<Integer> intValue) {
        Collections.sort(intValue, new Comparator<Integer>() {
            public int compare(Integer one, Integer other) {
                return one.compareTo(other);
            }
        });
        return intValue;
    }

    // 转化整型set
    private Set<Integer> parseSelectedIndices(String selected, List<String> titles) {
        String[] items = selected.split(",");
        Set<Integer> indexSet = new TreeSet<>();
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < titles.size(); j++) {
                if (titles.get(j).equals(items[i])) {
                    indexSet.add(j);
                    break;
                }
            }
        }
        return indexSet;
    }

    /**
     * Binds the views and listeners, then starts the first load; the loading bar and error layout
     * are what this screen shows until loadTitles answers.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        teachTitleList = (TagFlowLayout) findViewById(R.id.teach_title_list);
        otherTitleList = (TagFlowLayout) findViewById(R.id.other_title_list);
        titleRightButton = (Button) findViewById(R.id.title_right_btn);
        addButton = (Button) findViewById(R.id.add_btn);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        addContent = (EditText) findViewById(R.id.add_content);
        normalizeTitleText = (TextView) findViewById(R.id.normalize_title_text);
        allLayout = (LinearLayout) findViewById(R.id.all_lout);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        inflater = LayoutInflater.from(this);
        titleLeftLayout.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // This dialog is shown only while submitTitles waits for the server.
        loadingDialog = DialogUtils.createLoadingDialog((Context) AddNormalizeTitleActivity.this, "");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rootLayout = (InputMethodRelativeLayout) findViewById(R.id.input_consultation_opinions_page);
        // Registers for keyboard show and hide events so onSizeChange can shift the layout.
        rootLayout.setOnSizeChangedListenner(this);
        titleView.setText(R.string.add_title);
        titleRightButton.setText(R.string.save_text);
        normalizeTitleText.setText(AppUtils.getNormalizeTitle(this));
        // The load only starts here; until a success arrives, otherTitleItems is null and the save
        // button does nothing.
        loadTitles();
    }

    // 同步头衔信息
    private void submitTitles(final String academicTitle,final String otherTitle) {
        loadingDialog.show();
        final Map<String, String> maps = new HashMap<>();
        String token = AppUtils.getToken(this);
        maps.put("Authorization", token);
        maps.put("academic_title", academicTitle);
        maps.put("other_title", otherTitle);
        HttpHelper.getInstance(this).put("https://api.example/api/v4/users/profile?", maps, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    saveTitles(academicTitle,otherTitle);
                } else {
                    AppUtils.handleHttpError(response.code(), currentContext, result);
                }
                // Runs on both reply branches, so the dialog is dismissed whether or not the save
                // succeeded.
                loadingDialog.cancel();
            }
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                AppUtils.handleHttpError(500, currentContext, "");
            }
        }, this);
    }

    // 提示对话框
    private void showConfirmDialog(String title, String content, String cancel, String sure) {
        inflater = LayoutInflater.from(AddNormalizeTitleActivity.this);
        cancelDialogView = inflater.inflate(R.layout.cancel_dialog, null);
        cancelButton = (Button) cancelDialogView.findViewById(R.id.cancel_btn);
        sureButton = (Button) cancelDialogView.findViewById(R.id.sure_btn);
        TextView titleText = (TextView) cancelDialogView.findViewById(R.id.dialog_title);
        TextView contentText = (TextView) cancelDialogView.findViewById(R.id.dialog_content);
        titleText.setText(title);
        contentText.setText(content);
        cancelButton.setText(cancel);
        sureButton.setText(sure);
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(AddNormalizeTitleActivity.this);
        builder.setView(cancelDialogView);
        // builder.show() creates and shows the dialog in one step; it is kept in alertDialog so
        // onClick can dismiss it later.
        alertDialog = builder.show();
        // Touching outside does not close it, so the user has to pick one of the two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    // 组合标准头衔
    private List<String> mergeTitles(String selectedTitles, List<String> normalTitles) {
        if (!selectedTitles.isEmpty()) {
            List<String> addItems = new ArrayList<String>();
            String[] items = selectedTitles.split(",");
            for (String item : items) {
                addItems.add(item);
            }
            addItems.removeAll(normalTitles);
            normalTitles.addAll(addItems);
        }
        return normalTitles;
    }

    // 头衔信息载入
    private void loadTitles() {
        HttpHelper.getInstance(this).get("https://api.example/api/v4/titles?", null, new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String result, Response response) {
                if (response.code() == 200 || response.code() == 201) {
                    Gson gson = new Gson();
                    Titles titles = gson.fromJson(result, Titles.class);
                    academicTitles = titles.getAcademic_title();
                    otherTitles = titles.getOther_title();
                    // Each tag is a TextView inflated from adapter_title and set to the title
                    // text.
                    teachAdapter = new TagAdapter<String>(academicTitles) {
                        @Override
                        public View getView(FlowLayout parent, int position, String o) {
                            TextView tv = (TextView) inflater.inflate(R.layout.adapter_title, teachTitleList, false);
                            tv.setText(o);
                            return tv;
                        }
                    };
                    teachTitleList.setAdapter(teachAdapter);
                    // Preselects the academic tags whose names match the stored academic string.
                    Set<Integer> selectedIndices = parseSelectedIndices(AppUtils.getAcademicTitle(AddNormalizeTitleActivity.this), academicTitles);
                    teachAdapter.setSelectedList(selectedIndices);
                    selectedAcademicIds = teachTitleList.getSelectedList();
                    // Adds the stored custom titles to the other list so that they appear as tags
                    // as well.
                    otherTitleItems = mergeTitles(AppUtils.getOtherTitle(AddNormalizeTitleActivity.this), otherTitles);
                    otherAdapter = new TagAdapter<String>(otherTitleItems) {
                        @Override
                        public View getView(FlowLayout parent, int position, String o) {
                            TextView tv = (TextView) inflater.inflate(R.layout.adapter_title, otherTitleList, false);
                            tv.setText(o);
                            return tv;
                        }
                    };
                    otherTitleList.setAdapter(otherAdapter);
                    // otherTitles is the merged list at this point, so the stored custom titles
                    // are also found and preselected.
                    Set<Integer> selectedOtherIndices = parseSelectedIndices(AppUtils.getOtherTitle(AddNormalizeTitleActivity.this), otherTitles);
                    otherAdapter.setSelectedList(selectedOtherIndices);
                    selectedOtherIds = otherTitleList.getSelectedList();
                    errorLayout.setVisibility(View.GONE);
                    allLayout.setVisibility(View.VISIBLE);
                } else {
                    AppUtils.handleHttpError(response.code(), AddNormalizeTitleActivity.this, result);
                    errorLayout.setVisibility(View.VISIBLE);
                    allLayout.setVisibility(View.GONE);
                }
                // Hides the progress bar on both branches; the failure path below hides it too.
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(IOException e) {
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                allLayout.setVisibility(View.GONE);
                AppUtils.handleHttpError(500, AddNormalizeTitleActivity.this, "");
            }
        }, this);
    }

    // 设置头衔
    private void saveTitles(String academicTitle,String otherTitle){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("academic_title", academicTitle);
        editor.putString("other_title", otherTitle);
        editor.commit();
        ToastUtils.showToast(this, "保存成功");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                // Closes at once when neither selection changed; otherwise asks before the edits
                // are lost.
                if (TextUtil.isSameSelection(selectedAcademicIds, teachTitleList.getSelectedList())
                        && TextUtil.isSameSelection(selectedOtherIds, otherTitleList.getSelectedList())) {
                    finish();
                } else {
                    showConfirmDialog("提醒",
                            getResources().getString(R.string.edit_skills_hint), "取消", "确定");
                }
                break;
            case R.id.title_right_btn:
                // Nothing is saved before a successful load, because the index-to-name lookups
                // below need the loaded lists.
                if (otherTitleItems == null) {
                    break;
                }
                // Copies the selected indices into a list, sorts them and joins their names:
                // selection {2, 0} over [A, B, C] gives "A,C," before the trailing comma is
                // removed.
                Set<Integer> academicList = teachTitleList.getSelectedList();
                List<Integer> academicIntList = new ArrayList<>();
                for (int key : academicList) {
                    academicIntList.add(key);
                }
                academicIntList = sortIntegers(academicIntList);
                String academicResult = "";
                for (int i = 0; i < academicIntList.size(); i++) {
                    academicResult += academicTitles.get(academicIntList.get(i)) + ",";
                }
                Set<Integer> otherList = otherTitleList.getSelectedList();
                List<Integer> otherIntList = new ArrayList<>();
                for (int key : otherList) {
                    otherIntList.add(key);
                }
                otherIntList = sortIntegers(otherIntList);
                String otherResult = "";
                for (int i = 0; i < otherIntList.size(); i++) {
                    // Names come from otherTitleItems, so custom titles added on this screen are
                    // included.
                    otherResult += otherTitleItems.get(otherIntList.get(i)) + ",";
                }
                // Removes the single trailing comma; an empty selection stays an empty string.
                if (academicResult.length() > 0) {
                    academicResult = academicResult.substring(0, academicResult.length() - 1);
                }
                if (otherResult.length() > 0) {
                    otherResult = otherResult.substring(0, otherResult.length() - 1);
                }
                submitTitles(academicResult,otherResult);
                break;
            case R.id.cancel_btn:
                alertDialog.dismiss();
                break;
            case R.id.sure_btn:
                alertDialog.dismiss();
                finish();
                break;
            case R.id.error_lout:
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadTitles();
                break;
            case R.id.add_btn:
                // The input is passed through TextUtil.format and then has every space removed
                // before the checks below.
                String title = TextUtil.format(addContent.getText().toString()).replace(" ", "");
                if (title.isEmpty()) {
                    ToastUtils.showToast(this, "请先填写头衔");
                } else {
                    // Rejects an exact duplicate of an existing tag and returns early, leaving the
                    // typed text in place.
                    for (int i = 0; i < otherTitleItems.size(); i++) {
                        if (otherTitleItems.get(i).equals(title)) {
                            ToastUtils.showToast(this, "您添加的内容已存在");
                            return;
                        }
                    }
                    // The current selection is copied before the list grows, then reapplied
                    // together with the new last index after notifyDataChanged, so the earlier
                    // choices stay selected and the added tag appears selected.
                    Set<Integer> keptOtherIndices = new HashSet<>(otherTitleList.getSelectedList());
                    otherTitleItems.add(title);
                    keptOtherIndices.add(otherTitleItems.size() - 1);
                    otherAdapter.notifyDataChanged();
                    otherAdapter.setSelectedList(keptOtherIndices);
                    // Clears the field only after a successful add.
                    addContent.setText("");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_normalize_title);
        prefs = getSharedPreferences("user", MODE_PRIVATE);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TextUtil.isSameSelection(selectedAcademicIds, teachTitleList.getSelectedList())
                    && TextUtil.isSameSelection(selectedOtherIds, otherTitleList.getSelectedList())) {
                finish();
            } else {
                showConfirmDialog("提醒",
                        getResources().getString(R.string.edit_skills_hint), "取消", "确定");
            }
        }
        return false;
    }

    // 输入法弹出
    @Override
    public void onSizeChange(boolean shown, int w, int h) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        if (shown && addContent.isFocused()) {
            int[] pos = new int[2];
            addContent.getLocationOnScreen(pos);
            int keyboardHeight = screenHeight - (pos[1] + addContent.getHeight());
            int delta = h - keyboardHeight;
            if (delta > 0) {
                rootLayout.setPadding(0, -delta, 0, 0);
            }
        } else {
            rootLayout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
