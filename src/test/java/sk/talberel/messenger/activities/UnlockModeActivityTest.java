/*
 * Exercises UnlockModeActivity, opened with a mode_type extra, through its rewarded-video flow.
 * Tapping unlock starts AdActivity, which the test builds itself from the started intent. The test
 * then lets the video run for AdActivity.DURATION_MILLIS or closes it with back. Results are read
 * from the mode's unlocked flag in AppPreferences, the description and button states, and the
 * activity result. watchVideo is package-visible so VerificationActivityTest reuses it on
 * UnlockFeaturesActivity.
 */
package sk.talberel.messenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.room.DataTestSupport.idle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * Street and dark mode unlocked by a rewarded video, on the ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockModeActivityTest {

    /** Taps unlock, then plays the video to its end or skips it with back. */
    static void watchVideo(Activity activity, boolean toTheEnd) {
        activity.findViewById(R.id.button_unlock).performClick();
        // Robolectric only records the started intent and creates no activity, so the player is
        // built from that intent below.
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        ActivityController<AdActivity> player = Robolectric.buildActivity(AdActivity.class, ad).setup();
        if (toTheEnd) {
            // Advancing the clock by the full video length lets the player reach its end and grant
            // the reward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdActivity.DURATION_MILLIS));
        } else {
            // Back before the end closes the player without a reward.
            player.get().onBackPressed();
        }
        // Runs the callbacks the player triggered, so the caller's assertions see their effects.
        idle();
    }

    private static UnlockModeActivity startMode(int mode) {
        // mode_type selects which feature the screen unlocks, using the constants on
        // UnlockModeActivity.
        Intent intent = new Intent().putExtra("mode_type", mode);
        UnlockModeActivity activity = Robolectric.buildActivity(UnlockModeActivity.class, intent).setup().get();
        // Lets the first video load, so a later tap on unlock can start the player at once.
        idle();
        return activity;
    }

    @Test
    public void fullyWatchedVideoUnlocksStreetMode() {
        UnlockModeActivity activity = startMode(UnlockModeActivity.STREET_MODE);
        watchVideo(activity, true);

        assertTrue(AppPreferences.getInstance().getBoolean("street_mode_unlocked"));
        // After the reward, the description changes and not now is hidden, leaving unlock as the
        // only action.
        assertEquals("Street mode has been unlocked!", ((TextView) activity.findViewById(R.id.desc)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_not_now).getVisibility());
        // The same button now closes the screen with RESULT_OK instead of starting another video.
        activity.findViewById(R.id.button_unlock).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skippedVideoLeavesDarkModeLocked() {
        UnlockModeActivity activity = startMode(UnlockModeActivity.DARK_MODE);
        // The dark mode screen shows its own title, taken from the mode extra.
        assertEquals(activity.getString(R.string.dark_mode_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        watchVideo(activity, false);

        assertFalse(AppPreferences.getInstance().getBoolean("dark_mode_unlocked"));
        Button unlock = activity.findViewById(R.id.button_unlock);
        // A skipped video re-enables unlock and leaves the screen open so the user can try again.
        assertTrue(unlock.isEnabled());
        assertFalse(activity.isFinishing());

        // the next tap loads a new video and plays it once it arrives
        unlock.performClick();
        // The button is disabled while the new video loads; the ad screen starts only after idle
        // lets the load finish.
        assertFalse(unlock.isEnabled());
        idle();
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noConnectionShowsNoVideo() {
        UnlockModeActivity activity = startMode(UnlockModeActivity.STREET_MODE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        activity.findViewById(R.id.button_unlock).performClick();
        assertEquals(activity.getString(R.string.no_internet_text), ShadowToast.getTextOfLatestToast());
        // Without a connection the tap only shows a toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
