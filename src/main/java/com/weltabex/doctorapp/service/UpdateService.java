/*
 * Runs an app update in the background: each start request takes the current download URL, fetches
 * the APK on a new thread, saves it to a fixed file in the cache and opens the system package
 * installer on it. download and install run in that order on the same worker thread, so install
 * only ever sees a fully written, closed file. Download or Uri errors are only logged, and in
 * every case the thread then stops the service for its own start id.
 */
package com.weltabex.doctorapp.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.weltabex.doctorapp.util.Commbean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new version's APK from Commbean.UPDATE_URL (set from the server's version list at
 * start-up) into the cache and hands it to the package installer, then stops.
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Read once on the calling thread, so the worker uses the value as it stood when this
        // request arrived.
        final String url = Commbean.UPDATE_URL;
        // onStartCommand runs on the main thread, so the network call and file writing move to a
        // new thread for each request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    install(download(url));
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "update download failed: " + url, e);
                }
                // Runs after success or a caught failure. stopSelf(startId) stops the service only
                // if no later start request has arrived, so an overlapping request keeps it alive
                // until its own thread ends.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the system does not recreate the service, so an interrupted
        // update is not retried.
        return START_NOT_STICKY;
    }

    private File download(String url) throws IOException {
        // getExternalCacheDir is null when external storage is unavailable; the internal cache is
        // used then.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // A fixed name, so each update overwrites the previous APK.
        File apk = new File(dir, "doctorapp.apk");
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            // A non-2xx status becomes an IOException, so an error page is never saved as the APK.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            response.close();
        }
        return apk;
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Required because the activity is started from a Service, not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a file: Uri may not leave the app; the installer reads it through
            // the app's FileProvider.
            uri = FileProvider.getUriForFile(this, "com.weltabex.doctorapp.FileProvider", apk);
            // Lets the installer open the content Uri, which it could not read otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
