// Replaces GalleryPick's picker screen: a grid of the images in the configured folder (under external
// storage) and the device's pictures; taps choose up to the configured count (one pick ends at once
// when multiSelect is off), 完成 hands the chosen paths to the config's IHandlerCallBack. With
// isShowCamera the first cell takes a picture; with isOpenCamera the camera opens at once instead of
// the grid. Its views are built in code. The manifest declares it.
package com.yancy.gallerypick.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PickerActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int COLUMNS = 3;

    private GalleryConfig config;
    private final List<String> images = new ArrayList<>();
    private final List<String> chosen = new ArrayList<>();
    private String picturePath;
    private TextView countView;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = GalleryPick.getInstance().getGalleryConfig();
        if (config == null) {
            // Restarted in a new process: nobody is waiting for the result any more.
            finish();
            return;
        }
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getString("picturePath");
        }
        if (config.isOpenCamera()) {
            if (savedInstanceState == null) {
                takePicture();
            }
            return;
        }
        listImages();
        setContentView(buildViews());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picturePath", picturePath);
    }

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), config.getFilePath() == null ? "" : config.getFilePath());
    }

    /** The folder's images, newest first, then the device's other pictures, newest first. */
    private void listImages() {
        File[] files = folder().listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                    images.add(file.getAbsolutePath());
                }
            }
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        } catch (SecurityException e) {
            // Without the storage permission only the folder is listed.
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && !images.contains(path) && new File(path).isFile()) {
                    images.add(path);
                }
            }
            cursor.close();
        }
    }

    private View buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        bar.addView(cancel);
        countView = new TextView(this);
        countView.setGravity(Gravity.CENTER);
        bar.addView(countView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chosen.isEmpty()) {
                    cancel();
                } else {
                    succeed(new ArrayList<>(chosen));
                }
            }
        });
        bar.addView(done);
        root.addView(bar);

        final int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        final int offset = config.isShowCamera() ? 1 : 0;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size() + offset;
            }

            @Override
            public Object getItem(int position) {
                return position < offset ? null : images.get(position - offset);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position < offset) {
                    TextView camera = new TextView(PickerActivity.this);
                    camera.setText("拍照");
                    camera.setGravity(Gravity.CENTER);
                    camera.setBackgroundColor(Color.DKGRAY);
                    camera.setTextColor(Color.WHITE);
                    camera.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
                    return camera;
                }
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PickerActivity.this);
                image.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String path = images.get(position - offset);
                boolean selected = chosen.contains(path);
                // A chosen image gets a blue frame.
                image.setPadding(selected ? 8 : 0, selected ? 8 : 0, selected ? 8 : 0, selected ? 8 : 0);
                image.setBackgroundColor(selected ? Color.rgb(0x21, 0x96, 0xF3) : Color.TRANSPARENT);
                image.setSelected(selected);
                config.getImageLoader().displayImage(PickerActivity.this, path, image, cellSize, cellSize);
                return image;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < offset) {
                    takePicture();
                } else {
                    choose(images.get(position - offset));
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        showCount();
        return root;
    }

    private void showCount() {
        countView.setText(chosen.size() + "/" + config.getMaxSize());
    }

    private void choose(String path) {
        if (!config.isMultiSelect()) {
            succeed(Collections.singletonList(path));
            return;
        }
        if (chosen.contains(path)) {
            chosen.remove(path);
        } else if (chosen.size() < config.getMaxSize()) {
            chosen.add(path);
        } else {
            Toast.makeText(this, "最多选择" + config.getMaxSize() + "张", Toast.LENGTH_SHORT).show();
        }
        showCount();
        adapter.notifyDataSetChanged();
    }

    private void takePicture() {
        File dir = folder();
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            config.getIHandlerCallBack().onError();
            if (config.isOpenCamera()) {
                end();
            }
            return;
        }
        picturePath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, config.getProvider(), file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode == RESULT_OK && picturePath != null && new File(picturePath).length() > 0) {
            succeed(Collections.singletonList(picturePath));
        } else if (config.isOpenCamera()) {
            cancel();
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void succeed(List<String> paths) {
        config.getIHandlerCallBack().onSuccess(paths);
        end();
    }

    private void cancel() {
        config.getIHandlerCallBack().onCancel();
        end();
    }

    private void end() {
        config.getIHandlerCallBack().onFinish();
        finish();
    }
}
