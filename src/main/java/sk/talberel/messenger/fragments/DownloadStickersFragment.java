/*
 * Shows the sticker download screen and starts the download flow from it. onAttach requires a
 * StickersActivity host and takes its listener and an analytics instance from it. onViewCreated
 * chooses the banner image by whether any stickers are already stored, then wires the button. A
 * click disables the button, shows the loading text, asks the activity to load a rewarded video
 * and logs a download_stickers event, so the activity drives the next step.
 */
package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;

public class DownloadStickersFragment extends Fragment {
    private StickersActivity activity;
    private OnFragmentInteractionListener listener;
    private FirebaseAnalytics firebaseAnalytics;

    public static DownloadStickersFragment newInstance() {
        return new DownloadStickersFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Failing at attach time keeps the later casts and calls on activity and listener from
        // running against a different host.
        if (!(context instanceof StickersActivity)) {
            throw new ClassCastException(context.toString() + " must be instance of StickersActivity");
        }

        StickersActivity activity = (StickersActivity) context;
        this.activity = activity;
        this.listener = activity.getListener();
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_stickers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView image = view.findViewById(R.id.image);
        // Starts as an empty array, so a parse failure below leaves length 0 and selects the plain
        // download image.
        JSONArray stickers = new JSONArray();
        try {
            stickers = AppPreferences.getInstance().getJSONArray("stickers");
        } catch (JSONException e) {
            // error parsing json
        }

        // Any stored sticker, for example a saved array of 12, selects download_new_stickers; an
        // empty or unreadable array selects download_stickers.
        int imageResource = stickers.length() > 0 ? R.drawable.download_new_stickers : R.drawable.download_stickers;
        Glide.with(this.activity)
                .load(this.activity.getResources().getDrawable(imageResource))
                .apply(RequestOptions.fitCenterTransform())
                .into(image);

        Button download = view.findViewById(R.id.download_button);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Disabling the button before the video loads keeps repeated taps from
                    // requesting it again.
                    download.setEnabled(false);
                    download.setText(R.string.loading);
                    activity.loadRewardedVideo();
                    firebaseAnalytics.logEvent("download_stickers", new Bundle());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
