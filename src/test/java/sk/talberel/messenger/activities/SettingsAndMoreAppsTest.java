/*
 * Covers two screens that need no backend: the cookie consent switches, whose stored preferences
 * and FirebaseAnalytics allow_personalized_ads user property change together, and the more-apps
 * screen, which shows the voice call and video call entries and records a visit. startCookies
 * writes both cookie preferences before building the activity, so the switches start from those
 * values.
 */
package sk.talberel.messenger.activities;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMoreAppsTest {

    /**
     * The preferences are set before setup because the switches take the stored values when the
     * activity is created.
     */
    private CookiesSettingsActivity startCookies(boolean analytical, boolean marketing) {
        AppPreferences.getInstance().setBoolean("analytical_cookies_enabled", analytical);
        AppPreferences.getInstance().setBoolean("marketing_cookies_enabled", marketing);
        return Robolectric.buildActivity(CookiesSettingsActivity.class).setup().get();
    }

    @Test
    public void analyticalCookiesOffTurnsMarketingOffAndMarketingOnTurnsAnalyticalOn() {
        CookiesSettingsActivity activity = startCookies(true, true);
        SwitchCompat analytical = activity.findViewById(R.id.analytical_cookies);
        SwitchCompat marketing = activity.findViewById(R.id.marketing_cookies);
        assertTrue(analytical.isChecked() && marketing.isChecked());

        // Turning analytics off also turns marketing off, in the switch, in both preferences and
        // in the user property, which reads as the string "false".
        analytical.performClick();

        assertFalse(marketing.isChecked());
        assertFalse(AppPreferences.getInstance().getBoolean("analytical_cookies_enabled"));
        assertFalse(AppPreferences.getInstance().getBoolean("marketing_cookies_enabled"));
        assertEquals("false", FirebaseAnalytics.getInstance(activity).getUserProperty("allow_personalized_ads"));

        // marketing back on turns analytics on too
        marketing.performClick();
        // Both switches end up checked, both preferences become true and the user property reads
        // "true".
        assertTrue(marketing.isChecked() && analytical.isChecked());
        assertTrue(AppPreferences.getInstance().getBoolean("marketing_cookies_enabled"));
        assertTrue(AppPreferences.getInstance().getBoolean("analytical_cookies_enabled"));
        assertEquals("true", FirebaseAnalytics.getInstance(activity).getUserProperty("allow_personalized_ads"));
    }

    @Test
    public void moreAppsShowsBothAppsAndRecordsTheVisit() {
        // Asserted false first, so the true value below can only come from opening the screen.
        assertFalse(AppPreferences.getInstance().getBoolean("more_apps_visited"));

        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();

        assertTrue(AppPreferences.getInstance().getBoolean("more_apps_visited"));
        TextView voice = activity.findViewById(R.id.more_apps_voice_call).findViewById(R.id.app_name);
        TextView video = activity.findViewById(R.id.more_apps_video_call).findViewById(R.id.app_name);
        assertEquals(activity.getString(R.string.voice_call), voice.getText().toString());
        assertEquals(activity.getString(R.string.video_call), video.getText().toString());
    }

    @Test
    public void moreAppsKeepsBothAppsWhenRecreated() {
        // recreate() destroys the activity and builds a new one, so the video entry must be filled
        // in again by the new instance.
        MoreAppsActivity activity = Robolectric.buildActivity(MoreAppsActivity.class).setup().recreate().get();
        TextView video = activity.findViewById(R.id.more_apps_video_call).findViewById(R.id.app_name);
        assertEquals(activity.getString(R.string.video_call), video.getText().toString());
    }
}
