/*
 * Hosts the sticker screens and picks the first fragment in onCreate from the stored
 * "subscription_active" flag, the saved sticker list and any sticker passed in the intent.
 * Fragments move between the download, downloading, complete, list and message screens by calling
 * changeFragment. A sticker tap either opens the message screen in place or hands the sticker key
 * to ContactsActivity. A rewarded video is shown as soon as it loads; watching it through, or
 * failing to load it, leads to the downloading screen. Connectivity broadcasts, registered from
 * onStart to onStop, trigger a server lookup of the contact whose result updates the message
 * fragment's send button.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;

import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.StickersAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.fragments.DownloadCompleteFragment;
import sk.talberel.messenger.fragments.DownloadStickersFragment;
import sk.talberel.messenger.fragments.DownloadingStickersFragment;
import sk.talberel.messenger.fragments.StickerMessageFragment;
import sk.talberel.messenger.fragments.StickersFragment;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;
import sk.talberel.messenger.models.Sticker;
import sk.talberel.messenger.services.NetworkBroadcastReceiver;

public class StickersActivity extends AppCompatActivity
        implements OnFragmentInteractionListener,
        CustomDialog.CustomDialogInterface,
        StickersAdapter.OnStickerClickListener,
        NetworkBroadcastReceiver.NetworkReceiverInterface,
        RewardedVideoAdListener {

    /**
     * Request code used when a premium sticker tap launches SubscriptionActivity.
     */
    private static final int SUBSCRIBE_REQUEST_CODE = 0;

    /**
     * Recipient address from the intent; passed both to StickerMessageFragment and to
     * ApiClient.getUser.
     */
    public static String address;
    /**
     * When true, a sticker tap switches to the message fragment here instead of starting
     * ContactsActivity.
     */
    public static boolean fromChatActivity;
    public static String selectedSticker;
    /**
     * Key given to StickerMessageFragment.newInstance, so it must be assigned before
     * changeFragment("fragment_sticker_message") runs.
     */
    public static String stickerKey;

    /**
     * Set true by onRewarded or onRewardedVideoCompleted and false on load or when the ad leaves
     * the app; onRewardedVideoAdClosed reads it to decide whether the unlock counts.
     */
    private boolean rewardedVideoFullyWatched;
    private RewardedVideoAd rewardedVideoAd;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private OnFragmentInteractionListener listener;
    private ActionBar actionBar;
    /**
     * Assigned only in the unlock branch of onCreate; onBackPressed shows the interstitial through
     * it and then clears it, so that ad is shown on back at most once per onCreate.
     */
    private AndroidApp app;
    private AppPreferences preferences;
    /**
     * Filled from the "stickers" preference; stays empty if parsing throws.
     */
    private ArrayList<Sticker> stickers = new ArrayList<>();

    /**
     * Written by checkIsUserRegistered: true, with publicKey set, when getUser returns a non-null
     * result; false on a null result or when the device is not paired.
     */
    public boolean canSendFreeMessage = false;
    public boolean contactIsRegistered = false;
    /**
     * Must be assigned before onPrimaryClicked or onNotNowClicked run, since both call methods on
     * it.
     */
    public CustomDialog dialog;
    public String publicKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        setSupportActionBar(findViewById(R.id.toolbar));

        actionBar = getSupportActionBar();
        preferences = AppPreferences.getInstance();
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        selectedSticker = getIntent().getStringExtra("selected_sticker");
        address = getIntent().getStringExtra("address");
        contactIsRegistered = getIntent().getBooleanExtra("contact_is_registered", false);

        // A JSONException from reading or parsing the sticker array is swallowed, and then no
        // fragment is placed at all.
        try {
            stickers = Sticker.parseArray(preferences.getJSONArray("stickers"));

            // Subscribed path: a passed sticker opens the message screen; otherwise, with fewer
            // saved stickers than "stickers_count" (default 8), the downloading screen opens, e.g.
            // 5 saved against 8 expected; with 8 or more saved, the list opens.
            if (preferences.getBoolean("subscription_active")) {
                if (selectedSticker != null) {
                    stickerKey = selectedSticker;
                    changeFragment("fragment_sticker_message");
                } else if (preferences.getInt("stickers_count", 8) > stickers.size()) {
                    changeFragment("fragment_downloading_stickers");
                } else {
                    changeFragment("fragment_stickers");
                }
            } else {
                // Unsubscribed path: when Sticker.needToUnlock() is true, an interstitial is
                // loaded and the download screen shown; otherwise the list or the message screen
                // opens, the same as for subscribers.
                if (Sticker.needToUnlock()) {
                    app = (AndroidApp) getApplication();
                    app.loadInterstitialAd(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            // The back press first shows the ad and clears app, so this second
                            // call takes the normal back path instead of showing the ad again.
                            StickersActivity.this.onBackPressed();
                        }
                    });
                    changeFragment("fragment_download_stickers");
                } else if (selectedSticker == null) {
                    changeFragment("fragment_stickers");
                } else {
                    stickerKey = selectedSticker;
                    changeFragment("fragment_sticker_message");
                }
            }
        } catch (JSONException ignored) {}
    }

    /**
     * The outcome arrives in onRewardedVideoAdLoaded, which shows the video, or in
     * onRewardedVideoAdFailedToLoad, which goes straight to downloading.
     */
    public void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
    }

    /**
     * The rewarded ad instance is given each lifecycle change of the activity: resume, pause and
     * destroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is created once and reused; registering in onStart and unregistering in
        // onStop keeps each registration paired with one removal.
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
        }

        registerReceiver(networkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every menu item counts as handled even though only the home
        // button does anything.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        Helper.hideSoftKeyboard(this);

        // With a sticker passed in, back returns to ContactsActivity carrying it. Otherwise a task
        // root opens the chat list, and a loaded interstitial is shown instead of leaving.
        if (selectedSticker != null) {
            Intent intent = new Intent(this, ContactsActivity.class);
            intent.putExtra("selected_sticker", selectedSticker);
            startActivity(intent);
            finish();
        } else {
            if (isTaskRoot()) {
                startActivity(new Intent(this, ChatListActivity.class));
                finish();
            } else if (app != null && app.getInterstitialAd().isLoaded()) {
                app.getInterstitialAd().show();
                app = null;
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Only the message screen is added to the back stack, so super.onBackPressed returns from it
     * to the screen beneath. The downloading and complete screens use commitAllowingStateLoss,
     * which still commits after state has been saved, where commit would throw. An unknown name
     * replaces nothing and only hides the up arrow.
     */
    @Override
    public void changeFragment(String fragmentName) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = null;

        switch (fragmentName) {
            case "fragment_download_stickers":
                fragment = DownloadStickersFragment.newInstance();
                manager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                break;
            case "fragment_stickers":
                fragment = StickersFragment.newInstance();
                manager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, fragment).commit();
                break;
            case "fragment_sticker_message":
                fragment = StickerMessageFragment.newInstance(address, stickerKey);
                manager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_out_left, R.animator.slide_in_right)
                        .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
                break;
            case "fragment_downloading_stickers":
                fragment = DownloadingStickersFragment.newInstance();
                manager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
                break;
            case "fragment_download_complete":
                fragment = DownloadCompleteFragment.newInstance();
                manager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
                break;
        }

        // The up arrow is shown on the download, list and message screens and hidden while
        // downloading or on the complete screen.
        if (fragmentName.equals("fragment_download_stickers")
                || fragmentName.equals("fragment_stickers")
                || fragmentName.equals("fragment_sticker_message")) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

    /**
     * Lazily caches this activity as the listener, so the same object always comes back.
     */
    public OnFragmentInteractionListener getListener() {
        if (listener == null) {
            listener = this;
        }
        return listener;
    }

    /**
     * Only a paired device queries the server; a non-null reply is taken to be the contact's
     * public key as a String.
     */
    private void checkIsUserRegistered() {
        if (preferences.getBoolean("device_paired")) {
            ApiClient.getUser(address, new ApiClient.ApiClientListener() {
                @Override
                public void onComplete(Object result) {
                    if (result == null) {
                        canSendFreeMessage = false;
                    } else {
                        canSendFreeMessage = true;
                        publicKey = (String) result;
                    }

                    // The message fragment may already be gone when the async reply arrives, so
                    // the type check is required.
                    Fragment fragment = getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container);

                    if (fragment instanceof StickerMessageFragment) {
                        ((StickerMessageFragment) fragment).changeSendMessageBtn();
                    }
                }
            });
        } else {
            canSendFreeMessage = false;
        }
    }

    @Override
    public void onPrimaryClicked() {
        // The no-connection dialog re-checks registration of the contact; the invite dialog opens a
        // share chooser. Other types leave the dialog open.
        switch (dialog.getType()) {
            case CustomDialog.TYPE_NO_CONNECTION:
                checkIsUserRegistered();
                dialog.dismiss();
                break;
            case CustomDialog.TYPE_INVITE_FRIENDS:
                startActivity(Intent.createChooser(Helper.createSharingIntent(this), ""));
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onNotNowClicked() {
        dialog.dismiss();
    }

    @Override
    public void onStickerClick(Sticker sticker) {
        // A premium sticker without an active subscription only opens SubscriptionActivity; the
        // tap does nothing else.
        if (sticker.isPremium() && !AppPreferences.getInstance().getBoolean("subscription_active")) {
            startActivityForResult(new Intent(this, SubscriptionActivity.class), SUBSCRIBE_REQUEST_CODE);
            return;
        }

        if (fromChatActivity) {
            stickerKey = sticker.getKey();
            changeFragment("fragment_sticker_message");
        } else {
            Intent intent = new Intent(this, ContactsActivity.class);
            intent.putExtra("selected_sticker", sticker.getKey());
            startActivity(intent);
        }
    }

    @Override
    public void onNetworkStatusChange(boolean isConnected) {
        checkIsUserRegistered();
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewardedVideoFullyWatched = true;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Cleared before showing so that a reward from an earlier video does not count for this
        // one.
        rewardedVideoFullyWatched = false;
        rewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A completed watch moves on to downloading. Otherwise the download button is re-enabled
        // as "unlock"; findViewById returns null when that button is not on screen, and the catch
        // absorbs the resulting exception.
        if (rewardedVideoFullyWatched) {
            changeFragment("fragment_downloading_stickers");
        } else {
            try {
                Button downloadButton = findViewById(R.id.download_button);
                downloadButton.setEnabled(true);
                downloadButton.setText(R.string.unlock);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // A click-out resets the flag, so closing afterwards returns to the unlock button unless a
        // reward or completion callback arrives in between.
        rewardedVideoFullyWatched = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load still proceeds to downloading, so the unlock is not blocked by ad
        // availability.
        changeFragment("fragment_downloading_stickers");
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewardedVideoFullyWatched = true;
    }
}
