/*
 * Walks the stickers screen through the fragments it places in fragment_container: the download
 * offer, downloading, download complete, the sticker grid and the message form, chosen from
 * preferences and from the starting intent. setUp adds three stickers to a local backend server,
 * crown being the premium one, and creates notification channel groups. A free user has to go
 * through AdActivity, which the test builds itself and lets run for DURATION_MILLIS, while a
 * subscriber skips it. Each step is checked through the shown fragment, the stored preferences and
 * the files written to the app's files directory.
 */
package sk.talberel.messenger.activities;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import sk.talberel.messenger.R;
import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.fragments.DownloadCompleteFragment;
import sk.talberel.messenger.fragments.DownloadStickersFragment;
import sk.talberel.messenger.fragments.DownloadingStickersFragment;
import sk.talberel.messenger.fragments.StickerMessageFragment;
import sk.talberel.messenger.fragments.StickersFragment;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.room.MessengerDatabase;
import sk.talberel.messenger.server.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.room.DataTestSupport.closeDatabase;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class StickersActivityTest {
    private static final String CONTACT = "+421905123456";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppPreferences preferences;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        preferences = AppPreferences.getInstance();
        TestDevice.createChannelGroups();
        server = new BackendServer().start(0);
        server.addSticker("laugh", "Laugh", 2, false);
        server.addSticker("clap", "Clap", 1, false);
        // crown is the only sticker added with the last argument true, and the grid test expects
        // it to be the premium one.
        server.addSticker("crown", "Crown", 0, true);
        preferences.setString(Config.SERVER_URL_KEY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        closeDatabase();
        // These static fields outlive each activity, so values left by one test would otherwise be
        // seen by the next test's activity.
        StickersActivity.address = null;
        StickersActivity.selectedSticker = null;
        StickersActivity.stickerKey = null;
        StickersActivity.fromChatActivity = false;
    }

    /**
     * Tests identify the current screen by the class of the fragment in fragment_container.
     */
    private static Fragment shown(StickersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private StickersActivity start(Intent intent) {
        // setClass sets the target, so callers pass an intent that carries only extras.
        return Robolectric.buildActivity(StickersActivity.class, intent.setClass(app, StickersActivity.class)).setup().get();
    }

    /** What a finished download leaves behind: the catalogue stored and the unlock recorded. */
    private void storeDownloadedStickers() throws Exception {
        // Three stickers, each with an image and a sound; only crown gets is_premium 1.
        JSONArray stickers = new JSONArray();
        for (String key : new String[]{"laugh", "clap", "crown"}) {
            stickers.put(new JSONObject().put("key", key).put("name", key).put("image", key + ".png")
                    .put("sound", key + ".wav").put("is_premium", key.equals("crown") ? 1 : 0));
        }
        preferences.setJSONArray("stickers", stickers);
        preferences.setBoolean("stickers_downloaded", true);
        // Stamped with the current time, as a download just done would be.
        preferences.setLong("last_stickers_downloaded", System.currentTimeMillis());
    }

    @Test
    public void freeUserWatchesTheVideoAndGetsTheStickers() throws Exception {
        StickersActivity activity = start(new Intent());
        assertTrue(shown(activity) instanceof DownloadStickersFragment);

        activity.findViewById(R.id.download_button).performClick();
        // Idling runs the work posted by the click, so the start of the ad activity is recorded
        // before it is read.
        shadowOf(getMainLooper()).idle();
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        // Robolectric only records the ad start, so the test builds AdActivity from that intent
        // and then idles the main looper for DURATION_MILLIS to let the video run to its end.
        Robolectric.buildActivity(AdActivity.class, ad).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AdActivity.DURATION_MILLIS));

        waitFor(() -> shown(activity) instanceof DownloadCompleteFragment);
        for (String file : new String[]{"laugh.png", "laugh.wav", "clap.png", "clap.wav", "crown.png", "crown.wav"}) {
            // Three stickers with an image and a sound each give six files, and every one has to
            // be non-empty.
            assertTrue(file, new File(app.getFilesDir(), file).length() > 0);
        }
        assertEquals(3, preferences.getJSONArray("stickers").length());
        assertTrue(preferences.getBoolean("stickers_downloaded"));
        // The download time has to fall within the last minute.
        assertTrue(System.currentTimeMillis() - preferences.getLong("last_stickers_downloaded") < 60000);

        activity.findViewById(R.id.show_stickers).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof StickersFragment);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void closingTheVideoEarlyDownloadsNothing() {
        StickersActivity activity = start(new Intent());
        Button download = activity.findViewById(R.id.download_button);
        download.performClick();
        // The button is disabled while the video is pending; after the early close it has to be
        // enabled again and show the unlock text.
        assertFalse(download.isEnabled());
        shadowOf(getMainLooper()).idle();

        AdActivity ad = Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // A back press before DURATION_MILLIS has passed closes the video early.
        ad.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof DownloadStickersFragment);
        assertTrue(download.isEnabled());
        assertEquals(app.getString(R.string.unlock), download.getText().toString());
        assertFalse(preferences.getBoolean("stickers_downloaded"));
    }

    @Test
    public void gridBadgesPremiumStickersWhichNeedASubscription() throws Exception {
        storeDownloadedStickers();
        StickersActivity activity = start(new Intent());
        assertTrue(shown(activity) instanceof StickersFragment);
        // Idling lets the grid bind its three rows before they are read.
        shadowOf(getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(3, grid.getChildCount());
        // free stickers come first
        View free = grid.getChildAt(0);
        // Index 2 is crown, the only premium sticker, placed after the two free ones.
        View premium = grid.getChildAt(2);
        assertEquals(View.GONE, free.findViewById(R.id.premium).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.premium).getVisibility());

        // A premium sticker sends the user to the subscription screen, while a free one goes to
        // the contacts screen with its key as selected_sticker.
        premium.findViewById(R.id.image).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        free.findViewById(R.id.image).performClick();
        Intent contacts = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals("laugh", contacts.getStringExtra("selected_sticker"));
    }

    @Test
    public void subscriberGoesStraightToDownloading() throws Exception {
        preferences.setBoolean("subscription_active", true);
        // Only create() is called, so the first fragment can be checked before the activity
        // starts; executePendingTransactions commits any fragment transaction added during
        // creation.
        ActivityController<StickersActivity> controller = Robolectric.buildActivity(StickersActivity.class,
                new Intent(app, StickersActivity.class)).create();
        StickersActivity activity = controller.get();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof DownloadingStickersFragment);
        controller.start().resume().visible();
        waitFor(() -> shown(activity) instanceof DownloadCompleteFragment);
        // A subscriber reaches the complete screen without an ad activity being started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadReturnsToTheDownloadScreen() throws Exception {
        preferences.setBoolean("subscription_active", true);
        // Appending "missing/" sends the sticker requests to paths the server does not serve, so
        // the download fails, a toast is shown and the offer comes back.
        preferences.setString(Config.SERVER_URL_KEY, server.getUrl() + "missing/");
        StickersActivity activity = start(new Intent());
        waitFor(() -> shown(activity) instanceof DownloadStickersFragment);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean("stickers_downloaded"));
    }

    @Test
    public void emptyCatalogueKeepsTheStoredStickers() throws Exception {
        storeDownloadedStickers();
        preferences.setBoolean("stickers_downloaded", false);
        preferences.setBoolean("subscription_active", true);
        // A new server has no stickers, so it returns an empty catalogue; the three stored
        // stickers must remain and the downloaded flag must stay false.
        server.stop();
        server = new BackendServer().start(0);
        preferences.setString(Config.SERVER_URL_KEY, server.getUrl());
        StickersActivity activity = start(new Intent());
        waitFor(() -> shown(activity) instanceof DownloadStickersFragment);
        assertEquals(3, preferences.getJSONArray("stickers").length());
        assertFalse(preferences.getBoolean("stickers_downloaded"));
    }

    @Test
    public void undecodableStickerImageFailsTheDownload() throws Exception {
        // Zeroing clap.png's bytes and disallowing invalid image data make that one image fail to
        // decode; the whole download is expected to fail, leaving no clap.png and an empty stored
        // list.
        java.util.Arrays.fill(server.getFile("stickers/images/clap.png"), (byte) 0);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        preferences.setBoolean("subscription_active", true);
        StickersActivity activity = start(new Intent());
        waitFor(() -> shown(activity) instanceof DownloadStickersFragment);
        assertFalse(new File(app.getFilesDir(), "clap.png").exists());
        assertEquals(0, preferences.getJSONArray("stickers").length());
        assertFalse(preferences.getBoolean("stickers_downloaded"));
    }

    private StickersActivity startMessage(boolean contactRegistered) throws Exception {
        storeDownloadedStickers();
        StickersActivity activity = start(new Intent().putExtra("selected_sticker", "laugh")
                .putExtra("address", CONTACT).putExtra("contact_is_registered", contactRegistered));
        assertTrue(shown(activity) instanceof StickerMessageFragment);
        return activity;
    }

    private int storedMessageId() {
        // Queries the message table through the open helper for the id stored for CONTACT; it
        // returns -1 while there is no row yet, so the wait further down keeps polling.
        try (Cursor cursor = MessengerDatabase.getDatabase(app).getOpenHelper().getReadableDatabase()
                .query("SELECT message_id FROM message WHERE address = ?", new Object[]{CONTACT})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Test
    public void stickerMessageToARegisteredContactIsSentAndStored() throws Exception {
        server.addUser(CONTACT, "token", TestDevice.otherDevicePublicKey());
        preferences.setBoolean("device_paired", true);
        StickersActivity activity = startMessage(true);
        // the connectivity broadcast (sticky on a device) starts the registration check
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // canSendFreeMessage turns true once that check has finished, and sending is attempted
        // only after that.
        waitFor(() -> activity.canSendFreeMessage);

        ((EditText) activity.findViewById(R.id.message)).setText("Hi there");
        activity.findViewById(R.id.send_message).performClick();
        waitFor(activity::isFinishing);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(CONTACT, chat.getStringExtra("address"));
        // The typed text is kept as the message for the laugh sticker.
        assertEquals("Hi there", Helper.getStickerMessage("laugh"));
        waitFor(() -> storedMessageId() > 0);
        // The server has received a message with the same id, addressed to CONTACT.
        assertEquals(CONTACT, server.getMessage(storedMessageId()).getString("address"));
    }

    @Test
    public void unregisteredContactGetsAnInvite() throws Exception {
        preferences.setBoolean("device_paired", true);
        StickersActivity activity = startMessage(false);
        activity.findViewById(R.id.send_message).performClick();
        // For an unregistered contact, sending shows the invite dialog instead of sending
        // anything.
        assertTrue(activity.dialog.isShowing());
        assertEquals(CustomDialog.TYPE_INVITE_FRIENDS, activity.dialog.getType());

        activity.dialog.findViewById(R.id.dialog_primary_btn).performClick();
        // The primary button opens a share chooser and dismisses the dialog.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void unpairedUserIsSentToUnlockFeatures() throws Exception {
        // device_paired is never set in this test, so sending goes to UnlockFeaturesActivity and
        // no dialog is ever created.
        StickersActivity activity = startMessage(true);
        activity.findViewById(R.id.send_message).performClick();
        assertEquals(UnlockFeaturesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.dialog);
    }
}
