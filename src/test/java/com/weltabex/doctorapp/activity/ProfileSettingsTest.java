/*
 * Robolectric tests of the settings page and its about page. clearsTheCache writes files into the
 * external and internal cache dirs and a record into the "pdf" preferences before settings() opens
 * the page, then checks the size shown before and after the confirmed clear and that the records
 * are gone. The about test checks the version and that the hotline tap starts a dial intent only
 * once the package manager knows an activity that can take it.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.ProfileRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.weltabex.doctorapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 设置: clearing the cache (J21) and about us (J23). */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

  private static SetActivity settings() {
    HomeActivity home = signIn(HomeActivity.class);
    myTab(home);
    click(home, R.id.set_lout);
    return follow(SetActivity.class);
  }

  /**
   * Creates any missing parent folders, then writes the given number of zero bytes, so only the
   * file sizes matter to the cache total.
   */
  private static void write(File file, int bytes) throws IOException {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[bytes]);
    }
  }

  @Test
  public void clearsTheCache() throws IOException {
    Context app = RuntimeEnvironment.getApplication();
    // What earlier visits left: an attachment, a picture in Picasso's cache, the attachment's record.
    write(new File(app.getExternalCacheDir(), "report.pdf"), 2048);
    write(new File(app.getCacheDir(), "picasso-cache/avatar"), 1024);
    // The pdf record ties an attachment id to its file name; clearing must empty these as well as
    // the files.
    app.getSharedPreferences("pdf", Context.MODE_PRIVATE).edit().putString("1002", "report.pdf").commit();

    SetActivity set = settings();
    // 2048 + 1024 = 3072 bytes, and 3072 / 1024 = 3.00KB; the two files are counted from different
    // cache dirs.
    assertEquals("当前缓存   3.00KB", text(set, R.id.file_size));
    click(set, R.id.clear_lout);
    assertEquals(set.getString(R.string.clear_hint), text(ShadowDialog.getLatestDialog(), R.id.dialog_content));
    ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
    assertEquals("当前缓存   0B", text(set, R.id.file_size));
    assertTrue(app.getSharedPreferences("pdf", Context.MODE_PRIVATE).getAll().isEmpty());
  }

  @Test
  public void showsTheVersionAndDialsTheHotline() {
    SetActivity set = settings();
    click(set, R.id.about_us_lout);
    AboutUsActivity about = follow(AboutUsActivity.class);
    assertEquals("1.0", text(about, R.id.version_name));

    // No dialer on the device: the tap does nothing.
    click(about, R.id.service_phone);
    // No activity resolves ACTION_DIAL yet, so the tap starts nothing.
    assertNull(shadowOf(about).getNextStartedActivity());

    // An activity is registered with a filter for ACTION_DIAL, the default category and the tel
    // scheme, so the dial intent can now resolve.
    ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
    IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
    dial.addCategory(Intent.CATEGORY_DEFAULT);
    dial.addDataScheme("tel");
    shadowOf(about.getPackageManager()).addActivityIfNotPresent(dialer);
    shadowOf(about.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    click(about, R.id.service_phone);
    Intent call = nextIntent();
    assertEquals(Intent.ACTION_DIAL, call.getAction());
    // The number dialled is the app's service_phone string.
    assertEquals(Uri.parse("tel:" + about.getString(R.string.service_phone)), call.getData());
  }
}
