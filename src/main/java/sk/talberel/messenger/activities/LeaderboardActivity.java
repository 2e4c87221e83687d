/*
 * Builds a leaderboard of contacts ranked by their most used app. onCreate may show an
 * interstitial ad first and then calls initActivity, which loads the cached leaderboard from
 * preferences and starts a loader over the phone contacts. onLoadFinished turns the rows into
 * Contact objects and posts them to the get-leaderboard endpoint. A successful response replaces
 * the cache and is drawn by initViews. A network error or failure redraws from the cached list
 * instead. When no entries exist, an invite dialog appears, and its buttons come back through the
 * CustomDialogInterface callbacks.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Contact;

/**
 * Show most used applications of contacts in leaderboard
 */
public class LeaderboardActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, CustomDialog.CustomDialogInterface {
	/**
	 * Shared between the API callbacks that create the dialog and the button callbacks that
	 * dismiss it, which check it for null first.
	 */
	private CustomDialog dialog;
	/**
	 * Leaderboard cached from the last successful response. It stays empty when nothing is stored
	 * or parsing fails, and it is the fallback when the request fails.
	 */
	private ArrayList<Contact> contactList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When an interstitial is already loaded, it is shown and the layout is built 500 ms after
		// it opens. Otherwise a new ad is requested and the layout is built at once.
		if (AndroidApp.canShowInterstitialAd(false)) {
			AndroidApp app = (AndroidApp) getApplication();

			if (app.getInterstitialAd().isLoaded()) {
				app.getInterstitialAd().setAdListener(new AdListener() {
					@Override
					public void onAdOpened() {
						new Handler().postDelayed(() -> initActivity(), 500);
					}

					@Override
					public void onAdClosed() {
						// Requesting the next ad as soon as this one closes lets a later visit
						// find one loaded.
						app.loadInterstitialAd();
					}
				});
				app.getInterstitialAd().show();
			} else {
				app.loadInterstitialAd();
				initActivity();
			}
		} else {
			initActivity();
		}
	}

	private void initActivity() {
		setContentView(R.layout.activity_leaderboard);

		Helper.incrementInterstitialAdCounter("ad_count");
		try {
			// A JSON error leaves contactList empty, which later selects the invite-dialog path on
			// network errors.
			contactList = Contact.parseArray(preferences.getJSONArray("leaderboard"));
		} catch (JSONException e) {
		}

		// Loader id 0 is also the id destroyed in onLoadFinished once the contacts have been read.
		LoaderManager.getInstance(this).initLoader(0, null, LeaderboardActivity.this);

		FirebaseAnalytics.getInstance(this).logEvent("enter_leaderboard", new Bundle());
		AndroidApp.loadBannerAd(findViewById(R.id.adView), false);
	}

	/**
	 * Entries before index 3 fill podium views whose ids are looked up by name from the index. For
	 * example, i = 1 uses photo_1, name_1, app_1 and count_1. The entry at index 3 is drawn
	 * separately in the position row below the loop.
	 */
	private void initViews(ArrayList<Contact> leaderboard) {
		int circleStroke = getResources().getDimensionPixelSize(R.dimen.circle_stroke);
		int padding = getResources().getDimensionPixelSize(R.dimen.dp_1);

		for (int i = 0; i < leaderboard.size(); i++) {
			if (i == 3) {
				continue;
			}

			Contact contact = leaderboard.get(i);
			int photoId = getResources().getIdentifier("photo_" + i, "id", getPackageName());
			int nameId = getResources().getIdentifier("name_" + i, "id", getPackageName());
			int appId = getResources().getIdentifier("app_" + i, "id", getPackageName());
			int countId = getResources().getIdentifier("count_" + i, "id", getPackageName());

			ImageView contactPhoto = findViewById(photoId);
			TextView contactName = findViewById(nameId);
			ImageView mostUsedApp = findViewById(appId);
			TextView countText = findViewById(countId);

			Bitmap photo = contact.getCircularPhoto(this);

			// Without a photo, a white-tinted account icon is padded by 1 dp. With a photo, the
			// transparent filter replaces any earlier tint and the padding widens to the circle
			// stroke.
			if (photo == null) {
				contactPhoto.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
				contactPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_account));
				contactPhoto.setPadding(padding, padding, padding, padding);
			} else {
				Glide.with(this).load(photo).into(contactPhoto);
				contactPhoto.setColorFilter(ContextCompat.getColor(this, android.R.color.transparent));
				contactPhoto.setPadding(circleStroke, circleStroke, circleStroke, circleStroke);
			}

			contactName.setText(contact.getName());

			// An installed app's own icon is preferred; otherwise the icon is loaded from its URL.
			Drawable appIcon = contact.getMostUsedApp().getApplicationIcon();
			if (appIcon == null) {
				Glide.with(this).load(contact.getMostUsedApp().getIconUrl()).into(mostUsedApp);
			} else {
				Glide.with(this).load(appIcon).into(mostUsedApp);
			}

			countText.setText(String.valueOf(contact.getMostUsedApp().getNumberOfUsage()));

			contactPhoto.setVisibility(View.VISIBLE);
			// Only contacts with a phone number and a positive id open the detail screen, which
			// receives the number as "address".
			if (!TextUtils.isEmpty(contact.getPhoneNumber()) && contact.getId() > 0) {
				contactPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(LeaderboardActivity.this, ContactDetailActivity.class);
						intent.putExtra("address", contact.getPhoneNumber());
						startActivity(intent);
					}
				});
			}
			contactName.setVisibility(View.VISIBLE);
			mostUsedApp.setVisibility(View.VISIBLE);
			countText.setVisibility(View.VISIBLE);
		}

		// The fourth entry fills the separate position row, with its rank from getPosition. With
		// three or fewer entries, the row is hidden but keeps its space because it is INVISIBLE,
		// not GONE.
		if (leaderboard.size() > 3) {
			Contact contact = leaderboard.get(3);

			findViewById(R.id.my_position_wrap).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.count_4)).setText(String.valueOf(contact.getMostUsedApp().getNumberOfUsage()));
			((TextView) findViewById(R.id.my_position)).setText(String.valueOf(contact.getPosition()));
			Drawable appIcon = contact.getMostUsedApp().getApplicationIcon();
			if (appIcon == null) {
				Glide.with(this).load(contact.getMostUsedApp().getIconUrl()).into((ImageView) findViewById(R.id.app_4));
			} else {
				Glide.with(this).load(appIcon).into((ImageView) findViewById(R.id.app_4));
			}
		} else {
			findViewById(R.id.my_position_wrap).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends every device contact to the server. Each outcome below decides between fresh data, the
	 * cached list and the invite dialog.
	 */
	private void getLeaderboard(ArrayList<Contact> contacts) {
		JSONObject params = new JSONObject();
		try {
			params.put("contacts", Contact.toJSONArray(contacts));
		} catch (JSONException e) {
		}

		ApiClient.post("get-leaderboard", params, new ApiResponseHandler() {
			@Override
			public void onNetworkError() {
				// With no cached entries, the invite dialog replaces the empty board; otherwise
				// the cached board is drawn.
				if (LeaderboardActivity.this.contactList.size() == 0) {
					dialog = new CustomDialog(LeaderboardActivity.this, true, CustomDialog.TYPE_INVITE_FRIENDS);
					dialog.show();
				} else {
					initViews(LeaderboardActivity.this.contactList);
				}
			}

			@Override
			public void onFailure(int statusCode, String error) {
				// A server failure always falls back to the cache. An empty cache draws nothing
				// and hides the position row.
				initViews(LeaderboardActivity.this.contactList);
			}

			@Override
			public void requestSuccess(String endpoint, String message, JSONObject resultObject) {
				try {
					// The fresh list is cached before drawing, so later failures fall back to it.
					preferences.setJSONArray("leaderboard", resultObject.getJSONArray("leaderboard"));
					JSONArray leaderboard = new JSONArray(resultObject.getString("leaderboard"));
					if (leaderboard.length() > 0) {
						initViews(Contact.parseArray(leaderboard));
					} else if (LeaderboardActivity.this.contactList.size() == 0) {
						// Returns early so a second invite dialog is not stacked on one already
						// showing.
						if (dialog != null && dialog.isShowing()) {
							return;
						}

						dialog = new CustomDialog(LeaderboardActivity.this, true, CustomDialog.TYPE_INVITE_FRIENDS);
						dialog.setResources(R.drawable.dialog_invite, R.drawable.gradient_yellow, R.string.invite_friends, R.string.leaderboard_invite, null, R.string.invite, R.string.not_now);
						dialog.show();
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
		// Column order matters, because onLoadFinished reads the columns by index 0 to 3.
		String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER};
		return new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		ArrayList<Contact> contacts = new ArrayList<>();

		while (data.moveToNext()) {
			int id = data.getInt(0);
			String name = data.getString(1);
			String number = data.getString(2);

			// The normalized number can be empty, and then the raw number is used instead.
			if (TextUtils.isEmpty(number)) {
				number = data.getString(3);
			}

			contacts.add(new Contact(id, name, number));
		}

		getLeaderboard(contacts);

		// Destroying the loader right after the first result means contact changes do not trigger
		// another request while the activity is open.
		LoaderManager.getInstance(this).destroyLoader(0);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
	}

	@Override
	public void onPrimaryClicked() {
		// Opens the contacts screen and then closes the invite dialog.
		startActivity(new Intent(this, ContactsActivity.class));
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onNotNowClicked() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
