/*
 * Shows a full-screen swipeable gallery of a case's images, taken from string arrays in the
 * starting Intent. When "mark" is null, overscrolling past the last loaded image fetches the next
 * page of images from the server. When "mark" is "YES", the user can delete the shown document
 * instead. The adapter shares the activity's own lists, so network callbacks change those lists
 * and then call notifyDataSetChanged. The back button and back key return result code 1 to the
 * caller once any deletion has succeeded.
 */
package com.weltabex.doctorapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.entity.CaseResources;
import com.weltabex.doctorapp.entity.SubImagesDocuments;
import com.weltabex.doctorapp.util.ApiPaths;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.viewpager.HackyViewPager;
import com.weltabex.doctorapp.viewpager.ImageDetailFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

    private ImagePagerAdapter adapter;
    private HackyViewPager viewPager;

    /**
     * Raw extras, copied once into the lists below by setupViews.
     */
    private String[] images;
    private String[] paths;
    private String[] ids;
    /**
     * "YES" shows the delete button; null enables loading more pages; any other value enables
     * neither.
     */
    private String mark;
    /**
     * Parallel lists indexed by pager position: loads append to the first two, and deletions
     * remove the same index from all three.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private List<String> imagePaths = new ArrayList<String>();
    private List<String> documentIds = new ArrayList<String>();
    /**
     * position is the current page, also used as the target page after a load. totalCount is the
     * count shown in the indicator, which may exceed the images loaded so far. nextPage is the
     * next sub_page to request.
     */
    private int position, totalCount, nextPage, pendingPage; // pendingPage用于防止同一页被重复加载
    private TextView indicator;
    private ImageButton backButton;
    private Button deleteButton;
    /**
     * Result code the caller receives when at least one document was deleted.
     */
    private final int resultDeleted = 1;
    /**
     * idle starts false; deleted starts false and is set only by a successful delete.
     */
    private boolean idle, deleted = false;

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public List<String> imageUrls;
        public List<String> imagePaths;

        /**
         * Holds the activity's own list instances, so items added to or removed from them are what
         * getCount and getItem(int) see. Both lists must stay the same length.
         */
        public ImagePagerAdapter(FragmentManager fm, List<String> imageUrls, List<String> imagePaths) {
            super(fm);
            this.imageUrls = imageUrls;
            this.imagePaths = imagePaths;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(imageUrls.get(position), imagePaths.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every fragment on
            // notifyDataSetChanged, so a removed or appended item shows its new content rather
            // than the fragment previously held at that index.
            return POSITION_NONE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        if (savedInstanceState != null) {
            // The restored index is written back into the Intent so setupViews reads it from the
            // same extra as on first launch.
            position = savedInstanceState.getInt("STATE_POSITION");
            getIntent().putExtra("IMAGE_POSITION", position);
        }
        // Defaults to 0 when the extra is absent.
        this.totalCount = this.getIntent().getIntExtra("image_count", 0);
        this.mark = this.getIntent().getStringExtra("mark");
        setupViews();
    }

    private void setupViews() {
        Bundle bundle = getIntent().getExtras();
        position = bundle.getInt("IMAGE_POSITION", 0);
        // The next page to request follows the last sub page the opening screen has loaded
        // ("page_now"). For example, after sub_page 1 the pager requests sub_page 2 first.
        nextPage = bundle.getInt("page_now") + 1;
        images = bundle.getStringArray("IMAGES");
        paths = bundle.getStringArray("PATHS");
        ids = bundle.getStringArray("ids");
        pendingPage = nextPage;
        viewPager = (HackyViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);
        backButton = (ImageButton) findViewById(R.id.back_btn);
        deleteButton = (Button) findViewById(R.id.delete_btn);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        if (mark != null && mark.equals("YES")) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        // IMAGES and PATHS are assumed present, with one path per image, because the adapter
        // indexes both lists by the same position.
        for (String image : images) {
            imageUrls.add(image);
        }
        for (String path : paths) {
            imagePaths.add(path);
        }
        if (ids != null) {
            for (String id : ids) {
                documentIds.add(id);
            }
        }
        adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUrls, imagePaths);
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);

        // The indicator is one-based: position 0 is formatted as 1, against totalCount.
        String text = getString(R.string.viewpager_indicator, position + 1, totalCount);
        indicator.setText(text);
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pageState) {
                switch (pageState) {
                    case 0: // 表示静止
                        // idle is false at state 0 only when a drag ended without a settle phase
                        // (1 then 0). This happens when the user pulls past the last page, since a
                        // real page change passes through state 2, which sets idle true first.
                        if (mark == null && viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !idle) { // 停住时，到达末页
                            // Points at the first item the load will append, so setCurrentItem in
                            // onSuccess moves there.
                            position = viewPager.getCurrentItem() + 1;
                            // With nothing pending, pendingPage equals nextPage, so the request
                            // goes out. Each further pull raises pendingPage, and the check fails
                            // until a callback resets pendingPage to nextPage.
                            if (pendingPage < nextPage + 1) {
                                loadSubImages(nextPage);
                            }
                            pendingPage++;
                        }
                        idle = true;
                        break;
                    case 1:// 表示正在滑动
                        idle = false;
                        break;
                    case 2:// 表示滑动完毕
                        idle = true;
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                String text = getString(R.string.viewpager_indicator, position + 1, totalCount);
                ImagePagerActivity.this.position = position;
                indicator.setText(text);
            }

        });
    }

    /**
     * The paging parameters travel as headers, 30 images per sub_page, for the case id taken from
     * the Intent.
     */
    private void loadSubImages(final int page) {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", AppUtils.getToken(this));
        headerMap.put("category", "examination");
        headerMap.put("sub_per_page", "30");
        headerMap.put("sub_page", String.valueOf(page));
        HttpHelper.getInstance(this).get("https://api.example/api" + ApiPaths.remoteCaseDocumentPath(getIntent().getStringExtra("id")), headerMap, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                // Resetting the guard lets the next pull retry the same page.
                pendingPage = nextPage;
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response httpResponse) {
                if (httpResponse.code() == 200 || httpResponse.code() == 201) {
                    CaseResources caseResources = new Gson().fromJson(response, CaseResources.class);
                    List<SubImagesDocuments> subImagesDocumentsList = caseResources.getSub_images_documents();
                    // The server's total replaces the one passed in by the caller.
                    totalCount = caseResources.getSub_image_documents_total_count();
                    if (subImagesDocumentsList.size() > 0) {
                        for (SubImagesDocuments entity : subImagesDocumentsList) {
                            imageUrls.add(entity.getDocument_url());
                            imagePaths.add(entity.getDocument_path());
                        }
                    }
                    // Redraws the adapter first, so setCurrentItem can reach the newly appended
                    // index.
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(position);
                    // nextPage advances only after a successful response, so a failed page is
                    // requested again on the next pull.
                    nextPage++;
                    pendingPage = nextPage;
                } else {
                    pendingPage = nextPage;
                    AppUtils.handleHttpError(httpResponse.code(), currentContext, response);
                }
            }
        }, this);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(R.string.delete_documents_hint);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the activity's position field at the moment the user confirms.
                deleteDocument(position);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The parameter shadows the position field. documentIds.get fails unless the "ids" extra held
     * an entry for this index.
     */
    private void deleteDocument(final int position) {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Authorization", AppUtils.getToken(this));
        HttpHelper.getInstance(this).delete("https://api.example/api" + ApiPaths.remoteCaseDocumentUrl(documentIds.get(position)), headerMap, new HttpHelper.ResponseCallback() {
            @Override
            public void onFailure(IOException e) {
                AppUtils.handleHttpError(500, currentContext, "");
            }

            @Override
            public void onSuccess(String response, Response httpResponse) {
                if (httpResponse.code() == 200 || httpResponse.code() == 201) {
                    deleted = true;
                    // Removing the same index from all three lists keeps them aligned for later
                    // deletes and for the adapter.
                    documentIds.remove(position);
                    imageUrls.remove(position);
                    imagePaths.remove(position);
                    // Once the last document is gone, the activity closes with result 1 instead of
                    // showing an empty pager.
                    if (documentIds.size() > 0) {
                        // Decrements totalCount before formatting. Deleting the 3rd of 10 shows 3
                        // of 9, now for the item that moved into that slot.
                        String text = getString(R.string.viewpager_indicator, position + 1, --totalCount);
                        indicator.setText(text);
                        adapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent();
                        setResult(resultDeleted, intent);
                        finish();
                    }
                } else {
                    AppUtils.handleHttpError(httpResponse.code(), currentContext, response);
                }
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                showDeleteDialog();
                break;
            case R.id.back_btn:
                // Without a deletion no result is set, so the caller gets the default result.
                if (deleted) {
                    Intent intent = new Intent();
                    setResult(resultDeleted, intent);
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back button: result 1 if anything was deleted, then finish. The method
        // returns false for every key and never calls super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (deleted) {
                Intent intent = new Intent();
                setResult(resultDeleted, intent);
            }
            finish();
        }
        return false;
    }
}
