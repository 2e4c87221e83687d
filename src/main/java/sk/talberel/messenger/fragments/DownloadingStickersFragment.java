/*
 * Fetches the sticker list from the get-stickers endpoint, downloads each sticker's image and
 * sound into the app's files directory in parallel, and stores the list only when every sticker
 * succeeded. While this runs, three staggered pulsing balls are shown. Each DownloadStickerThread
 * posts one message, 0 for success and 1 for failure, to a Handler whose callback is this
 * fragment. handleMessage counts these messages against total and acts once after the last one.
 * The shared state between the callbacks is downloaded, total, failed and stickersArr.
 */
package sk.talberel.messenger.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;
import sk.talberel.messenger.models.Sticker;

public class DownloadingStickersFragment extends Fragment implements Handler.Callback {
    /**
     * downloaded counts finished tasks, whatever their result, and total is the number of tasks
     * queued; the last message is the one that makes them equal.
     */
    private int downloaded, total;
    /**
     * Sticky: once any task reports 1, this stays true for the rest of the run.
     */
    private boolean failed;
    private OnFragmentInteractionListener listener;
    /**
     * The server's array as received, so the exact JSON is what gets persisted and handed to
     * notification setup.
     */
    private JSONArray stickersArr;
    private StickersActivity activity;

    public static DownloadingStickersFragment newInstance() {
        return new DownloadingStickersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listener stays null when there is no host activity at this point.
        this.activity = (StickersActivity) getActivity();
        if (this.activity != null) {
            this.listener = this.activity.getListener();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloading_stickers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        for (int i = 0; i < 3; i++) {
            // Balls are found by resource name, loading_ball_0 to loading_ball_2, in the host's
            // package.
            final ImageView ball = view.findViewById(getResources().getIdentifier("loading_ball_" + i, "id", this.activity.getPackageName()));
            // Each ball shrinks to 65% around its own centre over 600 ms, then grows back,
            // repeating forever.
            Animation scale = new ScaleAnimation(1f, .65f, 1f, .65f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            scale.setDuration(600);
            scale.setRepeatCount(ScaleAnimation.INFINITE);
            scale.setRepeatMode(ScaleAnimation.REVERSE);

            // Start delays of 0, 300 and 600 ms put each ball half a shrink behind the one before
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ball.startAnimation(scale);
                }
            }, i * 300);
        }

        JSONObject stickerParams = new JSONObject();
        try {
            stickerParams.put("include_premium", true);
        } catch (JSONException e) {
            // error putting include_premium to json
        }

        ApiClient.post("get-stickers", stickerParams, new ApiResponseHandler() {
            @Override
            public void requestSuccess(String endpoint, String message, JSONObject response) {
                // A response without a stickers key is treated like a failed request.
                if (response.has("stickers")) {
                    try {
                        stickersArr = response.getJSONArray("stickers");

                        ArrayList<Sticker> stickers = Sticker.parseArray(stickersArr);
                        Sticker oldSticker;

                        int cores = Runtime.getRuntime().availableProcessors();
                        // An empty list runs no task, so it is reported as a failure below.
                        if (stickers.size() > 0) {
                            // Pool size is twice the core count, so 4 cores give 8 threads;
                            // further tasks wait in the unbounded queue.
                            ThreadPoolExecutor executor = new ThreadPoolExecutor(cores * 2, cores * 2, 10, TimeUnit.SECONDS, new LinkedBlockingDeque());
                            // Set before any task is queued, so no completion message is compared
                            // against a stale total.
                            total = stickers.size();
                            for (int i = 0; i < stickers.size(); i++) {
                                Sticker sticker = stickers.get(i);
                                // The stored sticker with the same key, which the task uses to
                                // remove its outdated files.
                                oldSticker = Sticker.getStickerByKey(sticker.getKey());
                                // Each Handler takes the looper of the thread running this
                                // callback, so handleMessage runs on that thread rather than on a
                                // pool thread.
                                executor.execute(new DownloadStickerThread(activity, sticker, oldSticker, new Handler(DownloadingStickersFragment.this)));
                            }
                            // The queued tasks still run; the threads end once the queue is empty.
                            executor.shutdown();
                        } else {
                            onFailure(0, null);
                        }
                    } catch (JSONException e) {
                        // error parsing json stickers
                        onFailure(0, e.getMessage());
                    }
                } else {
                    onFailure(0, null);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // Reached on server errors and on the three local cases above; returning to the
                // download screen lets the user start again.
                Toast.makeText(activity, "An error has occurred while downloading. Please, try again later.", Toast.LENGTH_LONG).show();
                activity.changeFragment("fragment_download_stickers");
            }
        });
    }

    /**
     * Called once per finished sticker task, whether the download succeeded or not (what is 1 for
     * a failed sticker).
     */
    @SuppressLint("SetTextI18n")
    @Override
    public boolean handleMessage(Message msg) {
        // Example with total 3 and messages 0, 1, 0: after the third message downloaded is 3 and
        // failed is true, so the error branch runs and nothing is saved.
        downloaded++;
        failed |= msg.what != 0;
        // The list is only persisted after the last task finishes and only when every sticker was
        // saved, so a partial download never replaces the stored stickers.
        if (downloaded == total && failed) {
            Toast.makeText(activity, "An error has occurred while downloading. Please, try again later.", Toast.LENGTH_LONG).show();
            this.listener.changeFragment("fragment_download_stickers");
        } else if (downloaded == total) {
            AppPreferences.getInstance().setJSONArray("stickers", stickersArr);
            // Notification groups and channels are built from the same array that was just saved.
            NotificationUtils.createGroupsAndChannels(stickersArr);
            this.listener.changeFragment("fragment_download_complete");
        }

        // Returning true marks the message as handled.
        return true;
    }

    /**
     * One runnable per sticker. It saves the image, then the sound, and always reports exactly one
     * result message to its handler.
     */
    private class DownloadStickerThread implements Runnable {

        private Context context;
        private Sticker sticker;
        private Sticker oldSticker;
        private Handler handler;

        DownloadStickerThread(Context context, Sticker sticker, Sticker oldSticker, Handler handler) {
            this.context = context;
            this.sticker = sticker;
            this.oldSticker = oldSticker;
            this.handler = handler;
        }

        @Override
        public void run() {
            // A failure in the image step skips the sound step for that sticker, but the task
            // still reports completion below, as a failure.
            int what = 0;
            try {
                saveStickerImage(this.context, this.sticker, this.oldSticker);
                saveStickerSound(this.context, this.sticker, this.oldSticker);
            } catch (Exception e) {
                Log.d("exception", "Sticker download failed", e);
                what = 1;
            }
            // Sent on both paths, so downloaded always reaches total even when tasks fail.
            this.handler.obtainMessage(what).sendToTarget();
        }

        private void saveStickerImage(Context context, Sticker sticker, Sticker oldSticker) throws Exception {
            // The image is downloaded and decoded even when the target file exists; the file is
            // written only when absent, so an existing file with the same name is kept as it is.
            URL url = new URL(sticker.getImageUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any non-200 status, such as 404, throws, and the task then reports 1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + sticker.getImage());
            }
            InputStream stream = connection.getInputStream();
            // decode stream to bitmap
            Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(stream));
            // decodeStream has read the whole body by this point, so the connection can be closed
            // before the file work.
            connection.disconnect();
            File image = resolveInFilesDir(context, sticker.getImage());

            if (!image.exists()) {
                // Checked before the old image is removed and the new file is created.
                if (bm == null) {
                    throw new IOException("Undecodable image: " + sticker.getImage());
                }
                // The old file is removed only when the new name has no file yet, which covers a
                // renamed or lost image. An empty old name skips the removal.
                if (!TextUtils.isEmpty(oldSticker.getImage())) {
                    File oldImage = resolveInFilesDir(context, oldSticker.getImage());
                    if (oldImage.exists()) {
                        oldImage.delete();
                    }
                }
                FileOutputStream outputStream = new FileOutputStream(image);
                // Every image is re-encoded as PNG whatever its source format; PNG is lossless, so
                // the quality value of 100 has no effect.
                bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            }
        }

        private void saveStickerSound(Context context, Sticker sticker, Sticker oldSticker) throws Exception {
            URL url = new URL(sticker.getSoundUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // getResponseCode opens the connection itself, so no explicit connect is needed here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + sticker.getSound());
            }
            InputStream stream = connection.getInputStream();
            File sound = resolveInFilesDir(context, sticker.getSound());
            if (!sound.exists()) {
                if (!TextUtils.isEmpty(oldSticker.getSound())) {
                    File oldSound = resolveInFilesDir(context, oldSticker.getSound());
                    if (oldSound.exists()) {
                        oldSound.delete();
                    }
                }

                FileOutputStream outputStream = new FileOutputStream(sound);
                byte[] buffer = new byte[4096];
                int bufferLength = 0;
                // Copies the sound unchanged in chunks of up to 4096 bytes until read returns -1
                // at end of stream.
                while ((bufferLength = stream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bufferLength);
                }
                outputStream.flush();
                outputStream.close();
            }
            // Closed only after the copy, because the copy reads from this connection's stream.
            connection.disconnect();
        }

        private File resolveInFilesDir(Context context, String name) throws IOException {
            // Both paths are made canonical before comparing, so a name such as ../shared_prefs/x
            // resolves outside the base and throws. Requiring the separator after the base also
            // rejects a name that resolves to the directory itself.
            File base = context.getFilesDir().getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Invalid file name: " + name);
            }
            return file;
        }
    }
}
