/*
 * Static helpers shared by the app's screens. They turn HTTP status codes and error bodies into
 * toasts, show network, update and forced-exit dialogs, and check connectivity and storage state.
 * They also read the logged-in user's fields from the private SharedPreferences file "user", and
 * the mobile number and device list from the separate file "mobile". The update dialogs hand the
 * download to UpdateService. The forced-exit dialog finishes the activities tracked in
 * BaseActivity.activityStack.
 */
package com.weltabex.doctorapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.service.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * 方法工具类
 *
 */
public class AppUtils {
  /**
   * 根据构建类型返回部署环境
   */
  public static String getBuildEnv() {
    // Both comparisons are between fixed string literals, so the second branch is the one taken
    // and the method returns "prd".
    String env = "prd";
    if ("release".equals("debug")) {
      env = "dev";
    } else if ("release".equals("release")) {
      env = "prd";
    }

    return env;
  }

  /**
   * 处理异常请求回调显示toast
   */
  public static void handleHttpError(int code, Context context, String respBody) {
    // A null context returns before anything is shown, because every branch needs it to show a
    // toast or load a string resource.
    if (context == null) {
      return;
    }
    //根据不同的错误码提示不同的提示信息

    switch (code) {
      // For 401 the server's own text is shown, read from the JSON path error.msg. If the body is
      // null, or is not JSON with that shape, the JSONException is printed and no toast appears.
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        if (respBody != null) {
          try {
            JSONObject jsonObject = new JSONObject(respBody);
            ToastUtils.showToast(context, jsonObject.getJSONObject("error").get("msg").toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;
      case HttpURLConnection.HTTP_FORBIDDEN:
        // 403 and 404 show fixed string resources and ignore respBody.
        ToastUtils.showToast(context, context.getResources().getString(R.string.noAuthentic));
        break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        ToastUtils.showToast(context, context.getResources().getString(R.string.noFind));
        break;
      // 400 is handled like 401: the toast shows error.msg from the body, or nothing if parsing
      // fails.
      case HttpURLConnection.HTTP_BAD_REQUEST:
        if (respBody != null) {
          try {
            JSONObject jsonObject = new JSONObject(respBody);
            ToastUtils.showToast(context, jsonObject.getJSONObject("error").get("msg").toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;
      // Every other code, including 5xx and any 2xx passed in, falls through to the generic
      // no-connection message.
      default:
        ToastUtils.showToast(context, context.getResources().getString(R.string.noConnect));
        break;
    }
  }

  /**
   * 显示提示没有网络的对话框
   *
   * @param activity 用于startActivity操作
   */
  public static void showNetworkDialog(final Activity activity) {
    // The dialog can be dismissed with the back key. Only the positive button leads anywhere, and
    // the negative button's listener does nothing beyond closing it.
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog.setIcon(R.mipmap.logo);
    dialog.setTitle("网络提示信息");
    dialog.setMessage("网络不可用，如果继续，请先设置网络！");
    dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = null;
        // Above API level 10 the generic settings action is used. Older levels get an explicit
        // intent naming the system Settings activity's component.
        if (Build.VERSION.SDK_INT > 10) {
          intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
          intent = new Intent();
          ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings");
          intent.setComponent(component);
          intent.setAction("android.intent.action.VIEW");
        }
        activity.startActivity(intent);
      }
    });
    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    dialog.create();
    dialog.show();
  }

  /**
   * 清除用户Preferences
   */
  public static void clearUserPrefs(Context context) {
    // Clears only the "user" file, which holds the token, id and profile fields. The "mobile" file
    // read by getMobile and getMyDevices is left as it is. commit writes synchronously, so the
    // getters below return their defaults right after this returns.
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.clear();
    editor.commit();
  }

  /**
   * Optional update prompt. Cancel just closes the dialog, and confirming starts UpdateService
   * with the given context.
   */
  public static void showUpdateDialog(String description, final Context context) {

    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    //设置标题
    dialog.setTitle("检查到新版本，是否更新?");
    dialog.setMessage(description);
    dialog.setNegativeButton("取消", null);
    dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        context.startService(new Intent(context, UpdateService.class));
      }
    });
    AlertDialog alertDialog = dialog.create();
    alertDialog.show();
  }

  public static String getUserName(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("name", "");
  }

  /**
   * 显示强制更新,退出的弹出框
   */
  public static void showForceExitDialog(String message, final Context context) {
    // Unlike showUpdateDialog, the negative button here exits the app instead of only closing the
    // dialog.
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    //设置标题
    dialog.setTitle("检查到新版本，是否更新?");
    dialog.setMessage(message);
    dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Walks BaseActivity.activityStack by index and calls finish on the entries.
        for (int i = 0; i < BaseActivity.activityStack.size(); i++) {
          BaseActivity.activityStack.get(i).finish();
        }
      }
    });
    dialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        context.startService(new Intent(context, UpdateService.class));
      }
    });
    // Not cancelable, so the back key and outside taps cannot dismiss it and the user has to pick
    // exit or update.
    dialog.setCancelable(false);
    AlertDialog alertDialog = dialog.create();
    alertDialog.show();
  }

  /**
   * 判断sd卡是否存在
   */
  public static boolean isExternalStorageMounted() {

    // True only for the MEDIA_MOUNTED state; read-only mounts and all other states return false.
    if (Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED)) {
      return true;
    }
    return false;
  }

  public static String getUserId(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("id", "");
  }

  public static String getMobile(Context context) {
    // Reads from the "mobile" file, not "user", so clearUserPrefs does not remove this value.
    SharedPreferences sharedPreferences = context.getSharedPreferences("mobile", Context.MODE_PRIVATE);
    return sharedPreferences.getString("mobile", "");
  }


  public static String getAvatarUrl(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", context.MODE_PRIVATE);
    // Defaults to null instead of "", so callers must null-check the result before using it.
    return sharedPreferences.getString("avatar_url", null);
  }

  public static String getGender(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("gender", "");
  }

  public static String getToken(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("token", "");
  }

  public static String getMyDevices(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("mobile", Context.MODE_PRIVATE);
    return sharedPreferences.getString("MyDevices", "");
  }

  public static String getDepartment(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("department", "");
  }

  public static String getHospitalName(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("hospital_name", "");
  }

  public static String getRoles(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("roles", "");
  }


  public static String getNormalizeTitle(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("normalize_title", "");
  }

  public static String getAcademicTitle(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("academic_title", "");
  }

  public static String getOtherTitle(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("other_title", "");
  }

  public static String getInviterUrl(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("inviter_url", "");
  }

  public static boolean isCertified(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    // Defaults to false when no login has stored the flag.
    return sharedPreferences.getBoolean("is_certification", false);
  }

  public static String getCertificationStatusDesc(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    return sharedPreferences.getString("certification_status_desc", "");
  }

  /**
   * 判断现在网络是否可用
   */
  public static boolean isNetworkAvailable(Context context) {
    // Any exception, for example from a missing system service, is printed and reported as no
    // network.
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = connectivityManager.getActiveNetworkInfo();

      // All three checks must pass: a network must exist, be available and be connected. An
      // available but still-connecting network gives false.
      if (info != null && info.isAvailable()) {
        if (info.isConnected()) {
          return true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
