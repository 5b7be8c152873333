/*
 * Builds its layout in code as a black FrameLayout holding one full-size SurfaceView, then listens
 * to that surface's lifecycle. surfaceCreated makes a player bound to the holder and prepares it
 * in the background. onPrepared resizes the view and starts playback, and surfaceDestroyed
 * releases the player. Setup failures and player errors both go through onError.
 */
package com.weltabex.doctorapp.activity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.util.ToastUtils;

import java.io.IOException;

/**
 * Plays the video at the "play_url" extra full screen, kept to its aspect ratio. Playback starts
 * once the surface exists and stops when it goes away; a video that can't be played closes the
 * page with a toast.
 */
public class SurfaceViewActivity extends BaseActivity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private FrameLayout rootLayout;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        rootLayout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(rootLayout);
        // Registering the callback is what starts playback: nothing happens until the surface
        // exists.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player is made for each surface, because surfaceDestroyed releases the previous
        // one and clears the field.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("play_url"));
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A setup failure takes the same path as a playback error, so either one closes the
            // page with the toast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check lets a later destroy pass without touching a player that is already
        // released.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        // Zero video sizes, or a root that has not been laid out yet, skip the resize, and the
        // view stays full size.
        if (videoWidth > 0 && videoHeight > 0 && rootLayout.getWidth() > 0) {
            // The smaller ratio fits the video inside the root. For example, a 1080x1920 root and
            // a 1280x720 video give min(0.84375, 2.67) = 0.84375, which makes the view 1080x607.
            float scale = Math.min((float) rootLayout.getWidth() / videoWidth, (float) rootLayout.getHeight() / videoHeight);
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams((int) (videoWidth * scale),
                    (int) (videoHeight * scale), Gravity.CENTER));
        }
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ToastUtils.showToast(this, "视频无法播放");
        finish();
        // Returning true marks the error as handled, so the player does not go on to report a
        // completion.
        return true;
    }
}
