/*
 * Shows the hospitals of one city in a list with a letter side bar, and lets the user change the
 * city or search by keyword. On creation it checks the coarse location permission. When a location
 * fix arrives, or location fails or is refused, a city is taken from the saved preference, the fix
 * or a fixed default, and searchHospitals fetches that city's list. Each successful search
 * replaces the hospitals field, the list adapter and the side bar items together, so the side bar
 * jump scans the list that is on screen. The locationPromptEnabled flag ties together the
 * permission dialog, the round trip to the settings screen and onRestart.
 */
package com.weltabex.doctorapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gjiazhe.wavesidebar.WaveSideBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.HospitalAdapter;
import com.weltabex.doctorapp.entity.Hospital;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class SelectHospitalActivity extends BaseActivity implements View.OnClickListener,AMapLocationListener {
    private WaveSideBar sideBar;
    private RecyclerView contactList;
    private RelativeLayout errorLayout;
    private RelativeLayout noResourcesLayout;
    private TextView noDataHintView;
    private EditText searchEditText;
    private TextView titleView;
    private TextView cityNameView;
    private LinearLayout titleLeftLayout;
    private LinearLayout selectCityLayout;
    private Button searchButton;
    private ImageButton searchDeleteButton;
    private Dialog loadingDialog;
    private ProgressBar loadingBar;
    private SharedPreferences preferences;   //保存定位城市
    private String locationCity;             //用户本地定位城市

    /**
     * Replaced as a whole by each successful search. The side bar listener reads it by position,
     * so it must stay in the same order as the adapter's list.
     */
    private List<Hospital> hospitals = new ArrayList<>();
    /**
     * Compared against the result code, not the request code, in onActivityResult. The city picker
     * is launched with request code 0, and a reply with result code 1 marks a chosen city.
     */
    private final int selectCityRequestCode = 1;
    /**
     * Set when a city comes back from the picker, so clearing the search text does not fire a
     * second search from the text watcher. The delete button resets it to false.
     */
    private boolean citySelected = false;

    /**
     * Identifies the location permission request in onRequestPermissionsResult; any other request
     * code is passed to the superclass.
     */
    private final int permissionRequestCode = 123;
    /**
     * False means the settings dialog was left through its settings button or was cancelled, which
     * makes onRestart check the permission again.
     */
    private boolean locationPromptEnabled = true; //标记用户是否手动拒绝授权定位

    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;

    /**
     * Called once from onCreate after setContentView, because every view lookup here depends on
     * that layout. The location client and its listener are ready before checkLocationPermission,
     * which may start location immediately.
     */
    private void initViews() {
        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位基本参数
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);

        sideBar = (WaveSideBar) findViewById(R.id.side_bar);
        contactList = (RecyclerView) findViewById(R.id.rv_contacts);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        noDataHintView = (TextView) findViewById(R.id.no_data_hint);
        titleView = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        selectCityLayout = (LinearLayout) findViewById(R.id.select_city_lout);
        cityNameView = (TextView) findViewById(R.id.select_city_name);
        searchEditText = (EditText) findViewById(R.id.search_content);
        searchButton = (Button) findViewById(R.id.search_btn);
        searchDeleteButton = (ImageButton) findViewById(R.id.search_delete);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        titleView.setText(R.string.select_hospital_title);
        contactList.setLayoutManager(new LinearLayoutManager(this));

        titleLeftLayout.setOnClickListener(this);
        selectCityLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchDeleteButton.setOnClickListener(this);

        //设置定位监听
        locationClient.setLocationListener(this);

        // onLocationChanged and applyFallbackCity read the same file and "city" key, so a city
        // saved once takes precedence over later location fixes.
        preferences = getSharedPreferences("mobile", Context.MODE_PRIVATE);
        // Shown only by explicit searches (search button or Enter), and cancelled by every search
        // callback.
        loadingDialog = DialogUtils.createLoadingDialog((Context) this,"");

        bindSearchListeners();

        // 检查并请求定位权限
        checkLocationPermission();

        // Scrolls the list so the first hospital whose pinyin key equals the tapped index sits at
        // the top. The scan stops at the first match, which is the start of its group when
        // hospitals are grouped by that key.
        sideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String index) {
                for (int i=0; i < hospitals.size(); i++) {
                    if (hospitals.get(i).getName_pinyin().equals(index)) {
                        ((LinearLayoutManager)contactList.getLayoutManager()).scrollToPositionWithOffset(i,0);
                        break;
                    }
                }
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a search, so one press searches once.
                // Returning false leaves the event to default handling.
                if(keyCode == KeyEvent.KEYCODE_ENTER&&event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the loading dialog appears over the list.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    loadingDialog.show();
                    searchHospitals(cityNameView.getText().toString(),searchEditText.getText().toString());
                }
                return false;
            }
        });
    }

    /**
     * commit writes synchronously, so the city is stored before the search that follows starts.
     */
    private void saveCity(String city){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("city", city);
        editor.commit();
    }

    /**
     * City and keyword travel as request headers, next to the stored auth token. Both callbacks
     * hide the loading dialog and the progress bar, so any caller may show either one beforehand.
     */
    private void searchHospitals(String city, String keyword) {
        // Hides any earlier error or empty-state view while the new request runs.
        noResourcesLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        final Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("city",city);
        headers.put("keyword",keyword);

        HttpHelper.getInstance(this).get("https://service.example/api/v4/hospitals?", headers, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                loadingDialog.cancel();
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // A network failure is reported to handleHttpError as status 500 with an empty
                // body.
                AppUtils.handleHttpError(500,currentContext,"");

            }

            @Override
            public void onSuccess(String result, Response response) {
                // Only 200 and 201 count as success. Any other code shows the error layout and
                // passes the code and body to handleHttpError.
                if (response.code() == 200 || response.code() == 201) {
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                    // LinkedList of Hospital from the JSON array.
                    Type listType = new TypeToken<LinkedList<Hospital>>() {
                    }.getType();
                    Gson gson = new Gson();
                    hospitals = gson.fromJson(result, listType);

                    // A new adapter is built on every result rather than updating the old one.
                    contactList.setAdapter(new HospitalAdapter(SelectHospitalActivity.this,hospitals));
                    updateIndexItems(hospitals);

                    // For example, zero hospitals with keyword "abc" shows no_search_hint, while
                    // zero hospitals with an empty keyword shows no_hospital_hint.
                    if (hospitals.size() > 0) {
                        noResourcesLayout.setVisibility(View.GONE);
                    } else {
                        if (keyword.isEmpty()){
                            noDataHintView.setText(R.string.no_hospital_hint);
                        }else{
                            noDataHintView.setText(R.string.no_search_hint);
                        }

                        noResourcesLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    AppUtils.handleHttpError(response.code(),currentContext,result);
                }

                // Runs after both the success branch and the error branch.
                loadingDialog.cancel();
                loadingBar.setVisibility(View.GONE);
            }
        },this);
    }

    /**
     * Builds the side bar letters by dropping only adjacent repeats of the pinyin key. Keys A, A,
     * B, A give A, B, A, so each letter appears once only when the list arrives grouped by key. An
     * empty list gives an empty bar.
     */
    private void updateIndexItems(List<Hospital> data) {
        List<String> indexItems = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (i == 0 || !data.get(i - 1).getName_pinyin().equals(data.get(i).getName_pinyin())) {
                indexItems.add(data.get(i).getName_pinyin());
            }
        }

        String[] arrayIndexItems = indexItems.toArray(new String[indexItems.size()]);
        sideBar.setIndexItems(arrayIndexItems);
    }

    /**
     * 检查申请定位权限
     */
    private void checkLocationPermission(){
        //定位权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // The answer arrives later in onRequestPermissionsResult, which starts location or
            // falls back. No search runs before that.
            ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION},permissionRequestCode);
        }else{
            // 启动定位,定位成功后响应onLocationChanged()方法返回定位结果
            locationClient.startLocation();
        }
    }

    /**
     * Used when no location fix is available. A saved city wins. Otherwise a fixed default city
     * string is saved, shown and searched, so later fallbacks and fixes read it back from
     * preferences.
     */
    private void applyFallbackCity(){
        if (!preferences.getString("city", "").isEmpty()) {
            cityNameView.setText(preferences.getString("city", ""));
            searchHospitals(preferences.getString("city", ""),"");
        }else{
            saveCity("\u4e0a\u6d77\u5e02");
            cityNameView.setText("\u4e0a\u6d77\u5e02");
            searchHospitals("\u4e0a\u6d77\u5e02","");
        }
    }

    /**
     * 拒绝权限时弹出设置权限的对话框
     */
    private void showPermissionDeniedDialog(){
        // The dialog cannot be cancelled. It offers either the app details settings screen or
        // closing the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u63d0\u793a");
        builder.setPositiveButton("\u53bb\u8bbe\u7f6e", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared before leaving for settings, so that onRestart on return checks the
                // permission again and either prompts again or starts location.
                locationPromptEnabled = false;
                Intent mIntent = new Intent();
                mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(mIntent);
            }
        });
        builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes the activity instead of falling back to a saved or default
                // city.
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("\u672a\u53d6\u5f97\u60a8\u7684\u4f7f\u7528\u6743\u9650\uff0c\u5c31\u8bca\u901a\u533b\u751f\u7248\u65e0\u6cd5\u5b9a\u4f4d\uff0c\u8bf7\u5728\u5e94\u7528\u6743\u9650\u8bbe\u7f6e\u4e2d\u6253\u5f00\u4f4d\u7f6e\u6743\u9650\u3002");
        builder.setCancelable(false);
        builder.show();

        // 标识已经向用户提示过了授权操作，该标记位用于用户进入设置页点击返回键重新检测权限时的逻辑判断
        locationPromptEnabled = true;

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationPromptEnabled = false;
            }
        });
    }

    /**
     * The delete button shows only while the field has focus and is not empty. Emptying the field
     * reloads the whole city, unless a city was just picked.
     */
    private void bindSearchListeners() {
        // 输入内容时删除按钮变换
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, deleting the last character of "ab" hides the button and, when
                // citySelected is false, searches the current city with an empty keyword.
                if (s.toString().length()==0) {
                    searchDeleteButton.setVisibility(View.INVISIBLE);

                    // 如果不是通过城市选择activity返回来的，而是通过按键触发的，则按键文本变化时都要进行一次查询
                    if (!citySelected)
                    {
                        // This reload shows no loading dialog, and the callbacks still hide the
                        // progress bar.
                        searchHospitals(cityNameView.getText().toString(), "");
                    }
                }
                else {
                    searchDeleteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 搜索框获得焦点时删除按钮变换
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the button only if text is already present; losing focus
                // always hides it.
                if (hasFocus) {
                    if (!searchEditText.getText().toString().isEmpty()) {
                        searchDeleteButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    searchDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Request code 0 is the city picker. The search text is cleared while citySelected is true, so
     * the watcher skips its search and only the search below runs. A fixed sentinel name from the
     * picker leaves the current city as it is. The chosen city is not saved, so the next location
     * fix still shows the saved city.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == selectCityRequestCode) {
                    citySelected = true;
                    searchEditText.setText("");
                    if (!data.getStringExtra("city_name").equals("\u5b9a\u4f4d\u5931\u8d25")) {
                        cityNameView.setText(data.getStringExtra("city_name"));
                        searchHospitals(data.getStringExtra("city_name"),"");
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.select_city_lout:
                Intent intent = new Intent(this,SelectCityActivity.class);
                // Holds the last location fix's city, and stays null until a fix succeeds.
                intent.putExtra("location_name",locationCity);
                startActivityForResult(intent,0);
                break;
            case R.id.error_lout:
                // Retrying from the error view uses the progress bar, not the dialog, and drops
                // any keyword.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                searchHospitals(cityNameView.getText().toString(), "");
                break;
            case R.id.search_btn:
                loadingDialog.show();
                searchHospitals(cityNameView.getText().toString(), searchEditText.getText().toString());
                break;
            case R.id.search_delete:
                // 清空搜索内容
                citySelected = false;
                searchEditText.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_hospital);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                if (!preferences.getString("city", "").isEmpty()) {
                    cityNameView.setText(preferences.getString("city", ""));
                    searchHospitals(preferences.getString("city", ""),"");
                }else {
                    saveCity(amapLocation.getCity());
                    cityNameView.setText(amapLocation.getCity());
                    searchHospitals(amapLocation.getCity(),"");
                }
                locationCity = amapLocation.getCity();
                locationClient.stopLocation();
            } else {
                //定位失败
                locationClient.stopLocation();
                applyFallbackCity();
            }
        } else {
            //定位失败
            applyFallbackCity();
        }
    }

    /**
     * 判断是否授予指定权限的回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults){
        // Empty grantResults, as for an interrupted request, does nothing. A denial with no
        // rationale to show, as after "don't ask again", opens the settings dialog. Any other
        // denial falls back to the saved or default city.
        switch(requestCode){
            case permissionRequestCode:
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 启动定位
                    locationClient.startLocation();
                }else{
                    // shouldShowRequestPermissionRationale(String) 方法的作用是判断是否需要向用户解释，为什么需要申请该权限。
                    boolean shouldRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!shouldRationale){
                        // 弹出设置权限对话框
                        showPermissionDeniedDialog();
                    }else{
                        applyFallbackCity();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 如果用户手动授权了则返回时重启定位
     */
    @Override
    protected void onRestart() {
        // Runs on return from the settings screen. If the permission is still denied and the flag
        // is false, the dialog is shown again. If the permission is granted, the flag is false and
        // the client is not running, location starts once, and the flag is set to true so later
        // restarts do not start it again.
        super.onRestart();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 权限仍未授予且设置对话框已被取消时，再次提示用户手动授予权限
            if (!locationPromptEnabled) {
                showPermissionDeniedDialog();
            }
        }else{
            // 如果用户手动打开权限了，重启定位
            if (!locationPromptEnabled && !locationClient.isStarted()){
                locationPromptEnabled = true;
                locationClient.startLocation();
            }
        }
    }
}
