/*
 * Builds the app's dialogs: a loading dialog made in code, one-button alerts, a permission
 * rationale that requests the permission on confirm, a shortcut to the app's system settings page,
 * and a bottom dialog filled from a layout. Only createLoadingDialog returns its dialog for the
 * caller to show and cancel; every other method shows its dialog itself. Button clicks close
 * AlertDialogs as AlertDialog does by default, including buttons with a null listener.
 */
package com.weltabex.doctorapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltabex.doctorapp.R;

/**
 * 对话框工具类
 *
 */
public class DialogUtils {

  /**
   * 加载框：转圈的进度条，message不为空时显示在下面。调用者自己show和cancel
   */
  public static Dialog createLoadingDialog(Context context, String message) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    // 20 dp in pixels, e.g. 40 px at density 2.0; half of it separates the message from the
    // spinner.
    int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    layout.addView(new ProgressBar(context));
    if (message != null && !message.isEmpty()) {
      TextView messageText = new TextView(context);
      messageText.setText(message);
      messageText.setPadding(0, padding / 2, 0, 0);
      layout.addView(messageText);
    }
    Dialog dialog = new Dialog(context);
    // Must come before setContentView, because a window feature cannot be requested once content
    // has been added.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    // 点外面不关闭，返回键可以关闭
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * 提示框，只有一个确定按钮
   */
  public static void showAlertDialog(Activity activity, String title, String message) {
    // Delegates with a fixed confirm label.
    showHintDialog(activity, title, message, "确定");
  }

  /**
   * 提示框，按钮文字由调用者给出，点击只关闭对话框
   */
  public static void showHintDialog(Activity activity, String title, String message, String buttonText) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(buttonText, null);
    builder.show();
  }

  /**
   * 说明为什么需要该权限，确定后申请权限，结果回到activity的onRequestPermissionsResult(requestCode)
   */
  public static void showPermissionDialog(final Activity activity, final int requestCode, String message,
                                          final String permission) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("温馨提示");
    builder.setIcon(android.R.drawable.ic_dialog_info);
    builder.setMessage(message);
    // Only the confirm button requests the permission; cancelling makes no request, so the
    // activity receives no permission result.
    builder.setPositiveButton("去允许", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
      }
    });
    builder.setNegativeButton("取消", null);
    builder.show();
  }

  /**
   * 权限被拒绝且不再询问时，引导到本应用的系统设置页
   */
  public static void showSettingsDialog(final Activity activity, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("提示");
    builder.setIcon(android.R.drawable.ic_dialog_info);
    builder.setMessage(message);
    builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: Uri carrying this app's package name opens the details page of this app, not
        // of another.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
      }
    });
    builder.setNegativeButton("取消", null);
    builder.show();
  }

  /**
   * 底部弹出的"是否保存"对话框：取消、保存、不保存三个按钮由布局的android:onClick="on_click"交给activity处理
   */
  public static void showBottomDialog(Activity activity, Dialog dialog) {
    // The caller keeps the Dialog it passes, so its on_click handler can dismiss it. The null
    // parent means the size given to setContentView below decides the layout width.
    View view = activity.getLayoutInflater().inflate(R.layout.save_confirm_dialog, null);
    dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    Window window = dialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.x = 0;
    // A y offset of the full display height pushes the window toward the bottom of the screen;
    // width MATCH_PARENT makes it span the screen.
    lp.y = activity.getWindowManager().getDefaultDisplay().getHeight();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // Hands the changed attributes to the window so the position and size apply before show.
    dialog.onWindowAttributesChanged(lp);
    // Unlike the loading dialog, a touch outside dismisses this one.
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }
}
