package com.weltabex.doctorapp;

import static com.weltabex.doctorapp.AppRun.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.activity.SelectHospitalActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Steps the profile tests share: the system's answers to the app's requests, and the server's view. */
public final class ProfileRun {
  /** Seeded doctor who is not certified and has no avatar. */
  public static final String UNCERTIFIED = "13800000005";

  private ProfileRun() {
  }

  /** Home → 我的. */
  public static void myTab(HomeActivity home) {
    FragmentTabHost tabs = home.findViewById(android.R.id.tabhost);
    tabs.getTabWidget().getChildAt(3).performClick();
    settle(100);
  }

  /** Hands what the finished child set as its result to the activity that started it for one. */
  public static void answer(Activity caller, Activity child) {
    reply(caller, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  /** Answers the request the app made with this intent, as the system does, through onActivityResult. */
  public static void reply(Activity caller, Intent request, int resultCode, Intent data) {
    shadowOf(caller).receiveResult(request, resultCode, data);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system's permission dialog, if the app's request left one open, goes away with the answer. */
  private static void closePermissionDialog() {
    Intent shown = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    if (shown != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shown.getAction())) {
      shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
  }

  /** The user refuses a permission the activity asked for; rationale true is a plain refusal. */
  public static void refuse(Activity activity, String permission, int requestCode, boolean rationale) {
    closePermissionDialog();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(permission, rationale);
    activity.onRequestPermissionsResult(requestCode, new String[] {permission},
        new int[] {PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A device with its SD card, and the part of the media scanner that the camera intents meet:
   * Android has the file of a capture intent scanned for apps targeting below R and hands the
   * camera the Uri the scanner gives back; this scanner gives back the file's own Uri.
   */
  public static void cameraDevice() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ContentProvider media = new ContentProvider() {
      @Override
      public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
      }

      @Override
      public boolean onCreate() {
        return true;
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
      }

      @Override
      public String getType(Uri uri) {
        return null;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values) {
        return null;
      }

      @Override
      public int delete(Uri uri, String selection, String[] args) {
        return 0;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
      }
    };
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    media.attachInfo(RuntimeEnvironment.getApplication(), info);
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
  }

  /** Answers the camera the app started: the photo is written where the app asked, as the camera app does. */
  public static void takePhoto(Activity caller, int width, int height) {
    Intent camera = nextIntent();
    if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
      throw new AssertionError("the camera did not open; the app started " + camera);
    }
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (FileOutputStream file = new FileOutputStream(output.getPath())) {
      image(width, height, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, file);
    } catch (IOException e) {
      throw new AssertionError("the camera cannot write " + output, e);
    }
    reply(caller, camera, Activity.RESULT_OK, null);
  }

  public static Bitmap image(int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  /** The user allows what the activity (or one of its fragments) asked for last. */
  public static void allow(Activity activity) {
    closePermissionDialog();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The hospital picker the app opened: location refused, so the code's fallback city is listed. */
  public static SelectHospitalActivity hospitalPicker() {
    SelectHospitalActivity picker = follow(SelectHospitalActivity.class);
    refuse(picker, Manifest.permission.ACCESS_COARSE_LOCATION, 123, true);
    waitUntil("hospitals", () -> rows(picker, R.id.rv_contacts).getAdapter() != null);
    return picker;
  }

  public static RecyclerView rows(Activity activity, int id) {
    shadowOf(Looper.getMainLooper()).idle();
    return activity.findViewById(id);
  }

  /** The row of the list whose name reads so, or null. */
  public static View row(Activity activity, int listId, String name) {
    RecyclerView list = rows(activity, listId);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (((TextView) list.getChildAt(i).findViewById(R.id.city_name)).getText().toString().equals(name)) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  public static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  public static String text(Activity activity, int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  public static String text(Dialog dialog, int id) {
    return text(dialog.getWindow().getDecorView(), id);
  }

  /** What the server holds for the signed-in user (GET users/profile with the app's token). */
  public static JSONObject serverProfile() {
    try {
      return new JSONObject(serverGet("users/profile"));
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }
}
