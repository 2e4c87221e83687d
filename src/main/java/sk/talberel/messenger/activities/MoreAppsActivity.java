package sk.talberel.messenger.activities;

import android.os.Bundle;

import sk.talberel.messenger.R;
import sk.talberel.messenger.fragments.MoreAppsFragment;

/**
 * Promotes the maker's two other apps, voice call and video call. A visit stops the "more apps"
 * reminder (see LocalPushReceiver).
 */
public class MoreAppsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);
        setTitle(R.string.apps_more_apps);

        // Restored fragments come back on their own, so they are added only on first creation.
        if (savedInstanceState == null) {
            // Index 0 fills the voice call slot and 1 the video call slot.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.more_apps_voice_call, MoreAppsFragment.newInstance(0))
                    .add(R.id.more_apps_video_call, MoreAppsFragment.newInstance(1))
                    .commit();
        }

        // Set on every creation, including recreation.
        preferences.setBoolean("more_apps_visited", true);
    }
}
