package com.weltabex.doctorapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weltabex.doctorapp.activity.HomeActivity;
import com.weltabex.doctorapp.activity.LoginGuideActivity;
import com.weltabex.doctorapp.activity.MainActivity;
import com.weltabex.doctorapp.activity.PerfectPersonalInformation;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;
import com.weltabex.doctorapp.view.PasswordView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import stubs.server.AppServer;

/**
 * Drives the app under Robolectric the way a user does, against the replacement server: starts it
 * from MainActivity, follows the activities it starts, waits for the server's answers.
 */
public final class AppRun {
  public static final String MOBILE = "13800000001";
  public static final String PASSWORD = "123456";

  private AppRun() {
  }

  /** Runs the main looper until the condition holds; the server answers on OkHttp's threads. */
  public static void waitUntil(String what, BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** Lets the app's pending calls finish: the main looper runs for the given time. */
  public static void settle(long millis) {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The next activity the app started, from any context, or null; the system's permission requests are passed over. */
  public static Intent nextStarted() {
    Intent next;
    do {
      next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
    return next;
  }

  /** The next activity the app started, waiting for it. */
  public static Intent nextIntent() {
    Intent[] next = new Intent[1];
    waitUntil("an activity to start", () -> (next[0] = nextStarted()) != null);
    return next[0];
  }

  /** Opens the activity the app started next, and checks it is of the given class. */
  public static <T extends Activity> T follow(Class<T> expected) {
    Intent intent = nextIntent();
    if (!expected.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("expected " + expected.getName() + " but the app started " + intent.getComponent().getClassName());
    }
    return open(expected, intent);
  }

  public static <T extends Activity> T open(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** A fresh server and a fresh install that has been allowed storage, started from its launcher. */
  public static MainActivity launch() {
    newProcess();
    AppServer.reset();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  /**
   * A new process of the app, as after the last one was killed: its calls are dropped unanswered, and
   * the app's static fields hold their first values again (the JVM keeps them from test to test).
   */
  private static void newProcess() {
    calls().cancelAll();
    for (long end = System.currentTimeMillis() + 15000; calls().runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    ((Handler) field(HttpHelper.class, "handler", http())).removeCallbacksAndMessages(null);

    BaseActivity.activityStack.clear();
    BaseActivity.currentContext = null;
    ((Map<?, ?>) field(App.class, "activities", null)).clear();
    setStatic(HomeActivity.class, "isExit", false);
    setStatic(HomeActivity.class, "activityContext", null);
    setStatic(LoginGuideActivity.class, "exitPending", false);
    setStatic(PerfectPersonalInformation.class, "isExit", false);
    setStatic(ToastUtils.class, "toast", null);
    Commbean.MyDevices = null;
    Commbean.StudyTips = null;
    Commbean.MyBalance = null;
    Commbean.MyIntegration = null;
    Commbean.ID = null;
    Commbean.IMAGE_COUNT = 0;
    Commbean.PAGE_NOW = 0;
    Commbean.APP_VERSION = 1.0;
    Commbean.MIN_VERSION = 1.0;
    Commbean.UPDATE_NOTE = null;
    Commbean.UPDATE_URL = null;
    Commbean.Service_ID = "";
    Commbean.Service_Avatar = null;
    Commbean.is_Refresh = true;
  }

  /** Whether every call the app made has been answered, and the answer handled on the main thread. */
  public static boolean answered() {
    return calls().runningCallsCount() == 0 && calls().queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
  }

  private static HttpHelper http() {
    return HttpHelper.getInstance(RuntimeEnvironment.getApplication());
  }

  /** The app's calls, as the OkHttp client of its HttpHelper runs them. */
  private static Dispatcher calls() {
    return ((OkHttpClient) field(HttpHelper.class, "client", http())).dispatcher();
  }

  private static Object field(Class<?> type, String name, Object owner) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void setStatic(Class<?> type, String name, Object value) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** What the server answers the signed-in user for a GET of this path under /api/v4/. */
  public static String serverGet(String path) {
    return serverCall(new Request.Builder().url("https://api.example/api/v4/" + path));
  }

  /** A POST by the signed-in user with these form fields (name, value, …), as another of their devices would send it. */
  public static String serverPost(String path, String... fields) {
    FormBody.Builder form = new FormBody.Builder();
    for (int i = 0; i < fields.length; i += 2) {
      form.add(fields[i], fields[i + 1]);
    }
    return serverCall(new Request.Builder().url("https://api.example/api/v4/" + path).post(form.build()));
  }

  private static String serverCall(Request.Builder builder) {
    Request request = builder.header("Authorization", AppUtils.getToken(RuntimeEnvironment.getApplication())).build();
    try {
      return new OkHttpClient().newCall(request).execute().body().string();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Signs the seeded doctor in with the password, as a user does from the start; returns Home. */
  public static <T extends Activity> T signIn(Class<T> home) {
    return signIn(home, MOBILE);
  }

  /** Signs the seeded doctor with this mobile in, as above. */
  public static <T extends Activity> T signIn(Class<T> home, String mobile) {
    launch();
    Activity guide = follow(com.weltabex.doctorapp.activity.LoginGuideActivity.class);
    click(guide, R.id.login_btn);
    Activity login = follow(com.weltabex.doctorapp.activity.LoginActivity.class);
    click(login, R.id.btn2);
    View page = find(login.getWindow().getDecorView(), PasswordView.class);
    ((EditText) page.findViewById(R.id.phone_text)).setText(mobile);
    ((EditText) page.findViewById(R.id.password)).setText(PASSWORD);
    page.findViewById(R.id.login_button).performClick();
    T next = follow(home);
    waitUntil("the screen loaded", AppRun::answered);
    return next;
  }

  public static void click(Activity activity, int id) {
    View view = activity.findViewById(id);
    assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** The first view of the given class under root. */
  public static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  public static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }
}
