/*
 * Shows two consent switches backed by stored preference flags, and keeps the switches, the flags
 * and the Firebase Analytics settings in step. Each click flips a boolean field, stores it and
 * updates Analytics collection or the personalised-ads user property. The two switches depend on
 * each other: turning analytics off also turns marketing off, and turning marketing on also turns
 * analytics on. The stored marketing flag is therefore only set to true while the stored analytics
 * flag is true too.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * Lets the user turn analytical and marketing cookies on or off.
 */
public class CookiesSettingsActivity extends AppCompatActivity {
	/**
	 * Mirrors of the stored flags. Clicks toggle these fields instead of reading the switches, so
	 * each field must start equal to its switch; the setChecked call after each listener makes
	 * sure of that.
	 */
	private boolean analyticalCookiesEnabled, marketingCookiesEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cookies_settings);

		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		AppPreferences preferences = AppPreferences.getInstance();
		SwitchCompat analyticalCookiesSwitch = findViewById(R.id.analytical_cookies);
		SwitchCompat marketingCookiesSwitch = findViewById(R.id.marketing_cookies);

		analyticalCookiesEnabled = preferences.getBoolean("analytical_cookies_enabled");
		// An OnClickListener fires only on user taps, not on setChecked. So the later setChecked
		// calls, including the cross-updates inside the listeners, never re-enter these handlers.
		analyticalCookiesSwitch.setOnClickListener(view -> {
			analyticalCookiesEnabled = !analyticalCookiesEnabled;
			preferences.setBoolean("analytical_cookies_enabled", analyticalCookiesEnabled);

			// Marketing needs analytics. Switching analytics off clears the marketing switch,
			// field and flag, and withdraws personalised ads before collection is disabled below.
			if (!analyticalCookiesSwitch.isChecked()) {
				marketingCookiesSwitch.setChecked(false);
				marketingCookiesEnabled = false;
				preferences.setBoolean("marketing_cookies_enabled", false);
				FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", "false");
			}

			FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(analyticalCookiesEnabled);
		});
		analyticalCookiesSwitch.setChecked(analyticalCookiesEnabled);

		marketingCookiesEnabled = preferences.getBoolean("marketing_cookies_enabled");
		marketingCookiesSwitch.setOnClickListener(view -> {
			marketingCookiesEnabled = !marketingCookiesEnabled;
			preferences.setBoolean("marketing_cookies_enabled", marketingCookiesEnabled);

			// The reverse dependency: enabling marketing also enables analytics collection, its
			// switch and its stored flag.
			if (marketingCookiesSwitch.isChecked()) {
				FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", "true");
				FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
				analyticalCookiesSwitch.setChecked(true);
				analyticalCookiesEnabled = true;
				preferences.setBoolean("analytical_cookies_enabled", true);
			} else {
				FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", "false");
			}
		});
		marketingCookiesSwitch.setChecked(marketingCookiesEnabled);

		AndroidApp.loadBannerAd(findViewById(R.id.adView), false);
	}
}
