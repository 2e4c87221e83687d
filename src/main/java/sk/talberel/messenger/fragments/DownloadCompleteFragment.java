package sk.talberel.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.Sticker;

/**
 * Last screen of the sticker download. It records the download, so that Sticker.needToUnlock()
 * lets a free user in for the next day, and leads on to the sticker grid.
 */
public class DownloadCompleteFragment extends Fragment {
    private StickersActivity activity;

    public static DownloadCompleteFragment newInstance() {
        return new DownloadCompleteFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The fragment calls back into the host for its sticker list and for navigation, so
        // attaching to any other activity fails here rather than on first use.
        if (!(context instanceof StickersActivity)) {
            throw new ClassCastException(context.toString() + " must be instance of StickersActivity");
        }
        activity = (StickersActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences preferences = AppPreferences.getInstance();
        // Set in onCreate, so a re-created fragment also sets the flag and the timestamp again.
        preferences.setBoolean("stickers_downloaded", true);
        preferences.setLong("last_stickers_downloaded", System.currentTimeMillis());

        // The activity read its list before the download; the grid shares that list, so it is
        // refilled in place with the stickers just stored.
        try {
            // onAttach runs before onCreate, so activity is already set here.
            ArrayList<Sticker> stickers = activity.getStickers();
            // Cleared before parsing, so if the stored JSON fails to parse, the grid shows an
            // empty list instead of the old one.
            stickers.clear();
            stickers.addAll(Sticker.parseArray(preferences.getJSONArray("stickers")));
        } catch (JSONException e) {
            // error parsing json stickers
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_complete, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Switches the host to the grid, which shows the list refilled in onCreate.
        view.findViewById(R.id.show_stickers).setOnClickListener(v -> activity.changeFragment("fragment_stickers"));
    }
}
