/*
 * Lets the user pick a city from a server-loaded list and hands the choice back to the calling
 * screen. loadCities fetches the cities matching a keyword, with an empty keyword for the full
 * list. It replaces the cities field, rebuilds the adapter and the letter index bar, and shows an
 * empty or error overlay when needed. The side bar and item clicks read that field, so positions
 * refer to the last loaded list. A choice is saved under city in the mobile preferences and
 * returned with result code 1 in the city_name extra.
 */
package com.weltabex.doctorapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import com.gjiazhe.wavesidebar.WaveSideBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.CityAdapter;
import com.weltabex.doctorapp.entity.City;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.DialogUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ItemClickListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class SelectCityActivity extends BaseActivity implements View.OnClickListener, ItemClickListener
{
    private RecyclerView cityList;
    private EditText searchEdit;
    private ImageButton searchDeleteButton;
    private LinearLayout titleLeftLayout, locationLayout;
    private RelativeLayout errorLayout, noResourcesLayout;
    private TextView titleText, locationCityName, locationHint, noDataHint;
    private Button searchButton;
    private CityAdapter cityAdapter;
    /**
     * Starts empty, so the index listener and item clicks do nothing before the first load; each
     * successful load replaces it.
     */
    private List<City> cities = new ArrayList<>();
    private Dialog loadingDialog;
    private SharedPreferences preferences;
    private WaveSideBar sideBar;
    private ProgressBar loadingBar;
    /**
     * Passed to setResult. It is 1, not RESULT_OK (-1), so a caller must compare against 1.
     */
    private final int resultCode = 1;

    /**
     * Besides binding views, this fills the located-city label and starts the first, unfiltered
     * load.
     */
    private void initViews()
    {
        sideBar = (WaveSideBar) findViewById(R.id.side_bar);
        cityList = (RecyclerView) findViewById(R.id.city_contacts);
        errorLayout = (RelativeLayout) findViewById(R.id.error_lout);
        noResourcesLayout = (RelativeLayout) findViewById(R.id.no_resources_lout);
        locationHint = (TextView) findViewById(R.id.location_hint);
        noDataHint = (TextView) findViewById(R.id.no_data_hint);
        locationLayout = (LinearLayout) findViewById(R.id.location_lout);
        titleText = (TextView) findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left_lout);
        locationCityName = (TextView) findViewById(R.id.location_city_name);
        searchEdit = (EditText) findViewById(R.id.search_content);
        searchButton = (Button) findViewById(R.id.search_btn);
        searchDeleteButton = (ImageButton) findViewById(R.id.search_delete);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        cityList.setLayoutManager(new LinearLayoutManager(this));

        titleLeftLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        locationCityName.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchDeleteButton.setOnClickListener(this);
        preferences = getSharedPreferences("mobile", Context.MODE_PRIVATE);
        loadingDialog = DialogUtils.createLoadingDialog((Context) this, "");
        titleText.setText(R.string.select_city_title);
        // A missing or empty location_name extra leaves the failure text on the label, and onClick
        // will not save that text.
        if (getIntent().getStringExtra("location_name") != null && !getIntent().getStringExtra("location_name").isEmpty())
            locationCityName.setText(getIntent().getStringExtra("location_name"));
        else locationCityName.setText("定位失败");
        initSearchListeners();
        // The first load shows no dialog; the progress bar is hidden when its reply arrives.
        loadCities("");

        // Jump to the first city whose pinyin index matches the selected letter
        sideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener()
        {
            @Override
            public void onSelectIndexItem(String index)
            {
                // Scans from the top, so with groups A, B, C, choosing B scrolls to the first B
                // city. A letter with no match leaves the list where it is.
                for (int i = 0; i < cities.size(); i++)
                {
                    if (cities.get(i).getCity_pinyin().equals(index))
                    {
                        LinearLayoutManager mLayoutManager = (LinearLayoutManager) cityList.getLayoutManager();
                        mLayoutManager.scrollToPositionWithOffset(i, 0);
                        break;
                    }
                }
            }
        });

        searchEdit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down half of Enter searches, so one press starts one load;
                // returning false lets the field still handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    loadingDialog.show();
                    loadCities(searchEdit.getText().toString());
                }
                return false;
            }
        });

    }

    private void loadCities(String keyword)
    {
        // Both overlays are hidden first, so the state left by an earlier load does not linger
        // while this one runs.
        noResourcesLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        Map<String, String> map = new HashMap<>();
        map.put("category", "city");
        map.put("keyword", keyword);
        HttpHelper.getInstance(this).get("https://api.example/api/v4/districts?", map, new HttpHelper.ResponseCallback()
        {
            @Override
            public void onFailure(IOException e)
            {
                loadingDialog.cancel();
                loadingBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response responseBody)
            {
                if (responseBody.code() == 200 || responseBody.code() == 201)
                {
                    Type listType = new TypeToken<LinkedList<City>>()
                    {
                    }.getType();
                    Gson gson = new Gson();
                    cities = gson.fromJson(response, listType);
                    // The adapter is rebuilt from the new list, so it and the cities field index
                    // the same items.
                    cityAdapter = new CityAdapter(SelectCityActivity.this, cities);
                    cityList.setAdapter(cityAdapter);
                    cityAdapter.setItemClickListener(SelectCityActivity.this);
                    updateIndexBar(cities);
                    if (cities.size() > 0)
                    {
                        noResourcesLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        // An empty result shows the no-results overlay instead of a list.
                        noDataHint.setText(R.string.no_search_hint);
                        noResourcesLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // On an HTTP error the previous list and adapter stay behind the error
                    // overlay, which retries when tapped.
                    errorLayout.setVisibility(View.VISIBLE);
                    AppUtils.handleHttpError(responseBody.code(), currentContext, response);
                }
                // Runs for success and error alike, closing the dialog for searches and the bar
                // for the first load and retries.
                loadingDialog.cancel();
                loadingBar.setVisibility(View.GONE);
            }
        }, this);
    }

    // Builds the side bar letters from the distinct consecutive pinyin indexes of the cities
    private void updateIndexBar(List<City> cities) {

        List<String> citys = new ArrayList<>();

        // Pinyins A, A, B, C, C give A, B, C. Letters are unique only if the list is grouped by
        // pinyin: A, B, A gives A, B, A. An empty list gives an empty bar.
        for(int i = 0;i < cities.size(); ++i) {
            if(i == 0 || !(cities.get(i - 1)).getCity_pinyin().equals(cities.get(i).getCity_pinyin())) {
                citys.add(cities.get(i).getCity_pinyin());
            }
        }

        String[] sideBarString = new String[citys.size()];
        citys.toArray(sideBarString);
        sideBar.setIndexItems(sideBarString);
    }
    /**
     * Typing does not search. Once the text becomes empty, the full list is fetched again without
     * the dialog, while non-empty edits only show the delete button.
     */
    private void initSearchListeners()
    {
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                if (s.toString().length() == 0)
                {
                    searchDeleteButton.setVisibility(View.INVISIBLE);
                    loadCities("");
                }
                else
                    searchDeleteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // The delete button shows only while the field has focus and text, and hides on blur even
        // if text remains.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (!searchEdit.getText().toString().isEmpty())
                        searchDeleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    searchDeleteButton.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Uses the same mobile preference file in which RegisterActivity stores the phone number;
     * commit writes synchronously.
     */
    private void saveCity(String city)
    {
        SharedPreferences.Editor cityEditor = preferences.edit();
        cityEditor.putString("city", city);
        cityEditor.commit();
    }

    @Override
    public void onItemClick(View view, int pos)
    {
        // pos indexes the cities field, which matches the adapter built from it in the same
        // callback.
        saveCity(cities.get(pos).getCity());
        Intent intent = new Intent();
        intent.putExtra("city_name", cities.get(pos).getCity());
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.title_left_lout:
                finish();
                break;
            case R.id.search_btn:
                // User-started searches show the dialog, and loadCities cancels it when the reply
                // arrives.
                loadingDialog.show();
                loadCities(searchEdit.getText().toString());
                break;
            case R.id.search_delete:
                // Emptying the field fires the watcher, which hides this button and reloads the
                // full list.
                searchEdit.setText("");
                break;
            case R.id.location_city_name:
                // 定位失败 is handed back (the hospital picker ignores it) but is no city to save.
                if (!locationCityName.getText().toString().equals("定位失败"))
                    saveCity(locationCityName.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("city_name", locationCityName.getText().toString());
                setResult(resultCode, intent);
                finish();
                break;
            case R.id.error_lout:
                // A retry shows the progress bar instead of the dialog and keeps the current
                // search text.
                errorLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadCities(searchEdit.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must precede initViews, which looks up every view and begins the first
        // load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        initViews();
    }

}
