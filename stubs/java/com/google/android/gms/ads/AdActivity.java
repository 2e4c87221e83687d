// Stand-in for the Google Mobile Ads SDK's full-screen ad activity (old API), written for this app:
// shows the one ad currently showing as a plain "Ad" screen for a fixed time.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plays for DURATION_MILLIS of resumed time, then reports the ad played through and closes
 * itself. Back (or any other finish) before that skips the ad: it is only closed.
 */
public class AdActivity extends Activity {
    public static final long DURATION_MILLIS = 5000;

    /**
     * What the ad being shown is told.
     */
    interface Playback {
        void onOpened();

        void onPlayedThrough();

        void onClosed();
    }

    /**
     * The one ad currently showing: set by show(), taken by the activity, cleared on close.
     */
    private static Playback showing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (playback != null) {
                playback.onPlayedThrough();
            }
            finish();
        }
    };

    private Playback playback;
    private long remainingMillis = DURATION_MILLIS;
    private long resumedAt;

    static void show(Context context, Playback ad) {
        showing = ad;
        Intent intent = new Intent(context, AdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playback = showing;
        if (playback == null) {
            finish();
            return;
        }
        // A fixed grey "Ad" text stands in for the ad creative that the real SDK renders.
        TextView view = new TextView(this);
        view.setText("Ad");
        view.setTextSize(48);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        view.setGravity(Gravity.CENTER);
        setContentView(view);
        if (savedInstanceState == null) {
            playback.onOpened();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedAt = SystemClock.uptimeMillis();
        handler.postDelayed(end, remainingMillis);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(end);
        remainingMillis = Math.max(0, remainingMillis - (SystemClock.uptimeMillis() - resumedAt));
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        close();
    }

    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations()) {
            close();
        }
        super.onDestroy();
    }

    private void close() {
        handler.removeCallbacks(end);
        if (playback == null) {
            return;
        }
        Playback ad = playback;
        playback = null;
        if (showing == ad) {
            showing = null;
        }
        ad.onClosed();
    }
}
