package com.weltabex.doctorapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.weltabex.doctorapp.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

/** Start: the splash asks for storage, then routes by the stored session; leaving by double back. */
@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  /** No session → guide; a doctor with a hospital → Home; a session without one → profile screen. */
  @Test
  public void routesBySession() {
    AppRun.launch();
    AppRun.follow(LoginGuideActivity.class);
    AppRun.signIn(HomeActivity.class);
    relaunch();
    AppRun.follow(HomeActivity.class);

    signInWithoutProfile();
    relaunch();
    AppRun.follow(PerfectPersonalInformation.class);
  }

  @Test
  public void refusedStorageShowsTheCodesDialogs() {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> splash = splashAskingForStorage();
    ShadowActivity main = shadowOf(splash.get());

    // refused once: the code explains and asks again
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    ShadowActivity.PermissionsRequest first = main.getLastRequestedPermission();
    refuse(splash.get());
    assertTrue(pressDialog("去允许").contains("请点击允许"));
    assertTrue(main.getLastRequestedPermission() != first);

    // refused for good: the code sends to the app's settings
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
    refuse(splash.get());
    assertTrue(pressDialog("去设置").contains("请在应用权限设置中打开存储权限"));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.weltabex.doctorapp", settings.getData().toString());

    // allowed there: back on the splash, it goes on to the guide
    shadowOf(app).grantPermissions(STORAGE);
    splash.pause().stop().restart().start().resume();
    AppRun.follow(LoginGuideActivity.class);
  }

  /** Refused for good, then back from the app's settings without allowing it: the dialog shows again. */
  @Test
  public void backFromSettingsWithoutStorageAsksAgain() {
    ActivityController<MainActivity> splash = splashAskingForStorage();
    refuse(splash.get());
    pressDialog("去设置");
    splash.pause().stop().restart().start().resume();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(pressDialog("去设置").contains("请在应用权限设置中打开存储权限"));
  }

  /** Guide, profile screen and Home: one back press warns, a second one within 2 s leaves. */
  @Test
  public void doubleBackLeaves() throws InterruptedException {
    AppRun.launch();
    Activity guide = AppRun.follow(LoginGuideActivity.class);
    AccountSteps.back(guide);
    assertEquals("再按一次退出程序", AppRun.toast());
    assertFalse(guide.isFinishing());
    Thread.sleep(2200);
    AccountSteps.back(guide);
    assertFalse("the window has closed", guide.isFinishing());
    AccountSteps.back(guide);
    assertTrue(guide.isFinishing());

    Activity home = AppRun.signIn(HomeActivity.class);
    AccountSteps.back(home);
    assertFalse(home.isFinishing());
    AccountSteps.back(home);
    assertTrue(home.isFinishing());

    Activity profile = signInWithoutProfile();
    AccountSteps.back(profile);
    assertEquals("再按一次退出程序", AppRun.toast());
    assertFalse(profile.isFinishing());
    AccountSteps.back(profile);
    assertTrue(profile.isFinishing());
  }

  /** The seeded doctor who registered but has no profile yet signs in with the password. */
  static PerfectPersonalInformation signInWithoutProfile() {
    AccountSteps.prefs("user").edit().clear().commit();
    AppRun.launch();
    return AccountSteps.signIn(AppRun.follow(LoginGuideActivity.class), "13800000009", PerfectPersonalInformation.class);
  }

  private static void relaunch() {
    AppRun.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  /** A fresh install started from its launcher, the splash's storage request pending. */
  private static ActivityController<MainActivity> splashAskingForStorage() {
    AppServer.reset();
    ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    ShadowActivity main = shadowOf(splash.get());
    AppRun.waitUntil("the storage request", () -> main.getLastRequestedPermission() != null);
    assertEquals(STORAGE, main.getLastRequestedPermission().requestedPermissions[0]);
    return splash;
  }

  private static void refuse(Activity splash) {
    splash.onRequestPermissionsResult(123, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses the button of the splash's latest dialog, which must read as given; returns its message. */
  private static String pressDialog(String button) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return message;
  }
}
