/*
 * Drives ChatActivity for the contact ALICE under Robolectric, with a fresh database and a local
 * BackendServer for each test. It checks what reaches the message list, the Room tables, the SMS
 * and MMS shadows and the server. open waits until the list holds the expected rows and the input
 * hint shows whether the contact counts as registered. Send results are fed back by firing the
 * captured sent PendingIntent with a chosen result code. tearDown destroys the activity before
 * stopping the server and closing the database, and resets the static StickersActivity flag.
 */
package sk.talberel.messenger.activities;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.TestMmsProvider;
import sk.talberel.messenger.adapters.ChatAdapter;
import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessageContactAttachment;
import sk.talberel.messenger.room.AttachmentEntity;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessengerDatabase;
import sk.talberel.messenger.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.activities.ChatListActivityTest.ALICE;
import static sk.talberel.messenger.activities.ChatListActivityTest.BOB;
import static sk.talberel.messenger.activities.ChatListActivityTest.store;
import static sk.talberel.messenger.room.DataTestSupport.count;
import static sk.talberel.messenger.room.DataTestSupport.offMain;
import static sk.talberel.messenger.room.DataTestSupport.waitFor;

/**
 * The conversation screen against the replacement backend on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private Application app;
    private BackendServer server;
    /**
     * Stays null in tests that never open ChatActivity, which tearDown checks before destroying
     * it.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs first so each test starts from its own empty database before anything reads it.
        ChatListActivityTest.freshDatabase(app);
        server = new BackendServer().start(0);
        // The server's URL is stored in preferences so the app's requests reach this server.
        AppPreferences.getInstance().setString(Config.SERVER_URL_KEY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes first, while the server and database are still open, so nothing in its
        // shutdown runs against a closed resource.
        if (controller != null) controller.pause().stop().destroy();
        // Reset because the stickers test sets this static flag and it would otherwise carry into
        // later tests.
        StickersActivity.fromChatActivity = false;
        server.stop();
        DataTestSupport.closeDatabase();
    }

    /** This device paired and the contact registered with this device's key. */
    private void register() {
        AppPreferences.getInstance().setBoolean("device_paired", true);
        AppPreferences.getInstance().setString("my_phone_number", BOB);
        // ALICE is registered with this device's own public key, so messages the app encrypts for
        // her can be read back on this device.
        server.addUser(ALICE, "token", EncryptionUtils.getDevicePublicKey());
    }

    private void open(Intent intent, int rows, String hint) {
        controller = Robolectric.buildActivity(ChatActivity.class, intent.putExtra("address", ALICE)).setup();
        activity = controller.get();
        // Waits on both conditions at once: the row count, because messages load asynchronously,
        // and the hint, which becomes "Free message" for a registered contact and stays "Text
        // message" otherwise.
        waitFor(() -> list().getChildCount() == rows && hint.equals(input().getHint().toString()));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.messages);
    }

    private EditText input() {
        return activity.findViewById(R.id.message);
    }

    private List<MessageContactAttachment> stored() throws Exception {
        // The DAO call is a blocking read, so it runs through offMain.
        return offMain(() -> MessengerDatabase.getDatabase(app).messageDao().getMessagesByAddresses(new String[]{ALICE}));
    }

    private void send(String text) {
        input().setText(text);
        activity.findViewById(R.id.send).performClick();
    }

    @Test
    public void showsTheAddressMessagesAsBubblesAndMarksThemRead() throws Exception {
        store(app, ALICE, "Hello there", 1000, ChatMessage.TYPE_INBOX);
        store(app, ALICE, "Hi back", 2000, ChatMessage.TYPE_SENT);
        // The BOB message is stored to show that only the opened address is listed: two rows, not
        // three.
        store(app, BOB, "Not this one", 3000, ChatMessage.TYPE_INBOX);
        open(new Intent(), 2, "Text message");

        // newest at the bottom: the sent reply below the received message
        View received = list().getLayoutManager().findViewByPosition(1);
        // Position 0 is the newest message, the reply at 2000; the list fills from the bottom, so
        // the older received message sits above it with the smaller y.
        View sent = list().getLayoutManager().findViewByPosition(0);
        assertEquals("Hello there", ((TextView) received.findViewById(R.id.body)).getText().toString());
        assertNotNull(received.findViewById(R.id.mute));
        assertEquals("Hi back", ((TextView) sent.findViewById(R.id.body)).getText().toString());
        assertNotNull(sent.findViewById(R.id.progress_bar));
        assertTrue(received.getY() < sent.getY());

        assertTrue(ChatActivity.isActive);
        assertEquals(ALICE, ChatActivity.address);
        // Marking messages read happens asynchronously after the screen opens, so the test polls
        // the database instead of asserting once.
        DataTestSupport.waitForQuery(() -> stored().get(0).getMessageEntity().getIsRead() == 1);
        // Pausing clears the static isActive flag that the screen set while in front.
        controller.pause();
        assertFalse(ChatActivity.isActive);
    }

    @Test
    public void textGoesAsSmsToAnUnregisteredContactAndIsStored() throws Exception {
        open(new Intent(), 0, "Text message");
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

        // A whitespace-only text is not sent; the single stored row below shows it was dropped.
        send("  ");
        send("See you");
        waitFor(() -> smsManager.getLastSentTextMessageParams() != null);
        assertEquals(ALICE, smsManager.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("See you", smsManager.getLastSentTextMessageParams().getText());
        assertEquals("", input().getText().toString());

        List<MessageContactAttachment> rows = stored();
        assertEquals(1, rows.size());
        assertEquals("See you", rows.get(0).getMessageEntity().getBody());
        // The row stays TYPE_OUTBOX until the radio reports back; the next line fires the captured
        // sent intent with RESULT_OK to move it to TYPE_SENT.
        assertEquals(ChatMessage.TYPE_OUTBOX, rows.get(0).getMessageEntity().getType());

        // the radio took it: shown as sent
        smsManager.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        DataTestSupport.waitForQuery(() -> stored().get(0).getMessageEntity().getType() == ChatMessage.TYPE_SENT);
        // The spinner on the sent bubble disappears once the list re-reads the changed row.
        waitFor(() -> list().getChildCount() == 1
                && list().getChildAt(0).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void twoTextsInFlightTakeTheirOwnResultsAndAFailureShowsFailed() throws Exception {
        open(new Intent(), 0, "Text message");
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // The shadow is shared across tests, so it is cleared first; otherwise the wait below
        // could pass on an earlier test's params.
        smsManager.clearLastSentTextMessageParams();
        send("One");
        waitFor(() -> smsManager.getLastSentTextMessageParams() != null);
        // The shadow keeps only the last send, so the first intent is captured before Two replaces
        // it; each intent must carry its own message, or the OK for One would mark Two.
        PendingIntent first = smsManager.getLastSentTextMessageParams().getSentIntent();
        send("Two");
        waitFor(() -> "Two".equals(smsManager.getLastSentTextMessageParams().getText()));

        first.send(app, Activity.RESULT_OK, null);
        waitFor(() -> count("SELECT * FROM message WHERE body = 'One' AND type = ?", ChatMessage.TYPE_SENT) == 1);
        // the radio was off for the second one
        smsManager.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        waitFor(() -> count("SELECT * FROM message WHERE body = 'Two' AND type = ?", ChatMessage.TYPE_FAILED) == 1);
        // Exactly one row is sent: the OK for One did not touch Two, and the failure for Two did
        // not touch One.
        assertEquals(1, count("SELECT * FROM message WHERE type = ?", ChatMessage.TYPE_SENT));
        // Cleared again so later tests do not see this test's last send.
        smsManager.clearLastSentTextMessageParams();
    }

    @Test
    public void textGoesAsEncryptedFreeMessageToARegisteredContact() throws Exception {
        register();
        open(new Intent(), 0, "Free message");
        // Cleared so the null check at the end proves that no SMS went out for this free message.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        send("Secret");

        DataTestSupport.waitForQuery(() -> stored().size() == 1);
        MessageEntity row = stored().get(0).getMessageEntity();
        assertEquals("Secret", row.getBody());
        assertEquals(ChatMessage.TYPE_SENT, row.getType());
        // The server copy is found by the message id stored in the row; its sender is this
        // device's number, and its body must not be the plain text.
        JSONObject onServer = server.getMessage(row.getMessageId());
        assertEquals(BOB, onServer.getString("sender"));
        assertNotEquals("Secret", onServer.getString("body"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void recordedVoiceFileIsSentAsAnAttachment() throws Exception {
        register();
        open(new Intent(), 0, "Free message");
        // The voice file is written directly into the files directory, so no recording runs; its
        // name is what the stored attachment must carry.
        File voice = new File(app.getFilesDir(), "voice_message_1.3gp");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});

        shadowOf(activity).clickMenuItem(R.id.voice_message);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaMessageActivity.class.getName(), request.getComponent().getClassName());
        // media_type 2 asks MediaMessageActivity for voice; the video tests below use 1, and their
        // result ends in .mp4.
        assertEquals(2, request.getIntExtra("media_type", 0));
        // receiveResult hands back the same extras that
        // mediaMessageActivityRecordsVoiceAndReturnsTheFile shows MediaMessageActivity returning.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("output_file", voice.getAbsolutePath()).putExtra("media_type", 2));

        DataTestSupport.waitForQuery(() -> stored().size() == 1 && stored().get(0).getAttachmentEntities().size() == 1);
        assertEquals("voice_message_1.3gp", stored().get(0).getAttachmentEntities().get(0).getFileName());
        assertEquals(Attachment.TYPE_VOICE, stored().get(0).getAttachmentEntities().get(0).getType());
        int id = stored().get(0).getMessageEntity().getMessageId();
        // The server's copy of the same message id carries one attachment, the uploaded voice
        // file.
        assertEquals(1, server.getMessage(id).getJSONArray("attachments").length());
    }

    @Test
    public void mediaMessageActivityRecordsVoiceAndReturnsTheFile() {
        MediaMessageActivity media = Robolectric.buildActivity(MediaMessageActivity.class,
                new Intent().putExtra("media_type", 2)).setup().get();
        // Voice mode hides the camera preview and starts with the send button hidden.
        assertEquals(View.GONE, media.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.GONE, media.findViewById(R.id.send_btn).getVisibility());

        media.findViewById(R.id.record_btn).performClick();
        media.findViewById(R.id.send_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        Intent result = shadowOf(media).getResultIntent();
        assertEquals(2, result.getIntExtra("media_type", 0));
        // The output path lies in the files directory and begins with voice_message_, the pattern
        // the voice tests above write by hand.
        assertTrue(result.getStringExtra("output_file").startsWith(new File(app.getFilesDir(), "voice_message_").getPath()));
        assertTrue(media.isFinishing());
    }

    /**
     * Opens the video recorder with its front camera at cameraId (any lower ids are back cameras)
     * and that camera's low-quality profile, at display orientation 0.
     */
    private MediaMessageActivity openVideoRecorder(int cameraId) {
        // Lower ids get a default CameraInfo, which is back-facing, so the only front camera is at
        // cameraId.
        for (int id = 0; id < cameraId; id++) ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(cameraId, front);
        // Registers a QUALITY_LOW profile under this camera id so the recorder finds one for the
        // chosen camera.
        ShadowCamcorderProfile.addProfile(cameraId, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(10, 1, 2, 2, 100000, 15, 176, 144, 2, 12000, 8000, 1));
        MediaMessageActivity media = Robolectric.buildActivity(MediaMessageActivity.class,
                new Intent().putExtra("media_type", 1)).setup().get();
        // Robolectric never creates a real surface, so the test calls surfaceChanged itself with a
        // 640 by 480 size to drive the activity's preview setup.
        media.surfaceChanged(((SurfaceView) media.findViewById(R.id.camera_preview)).getHolder(), 0, 640, 480);
        return media;
    }

    @Test
    public void mediaMessageActivityRecordsVideoFromAnUnrotatedCamera() {
        // the display orientation is 0: the recorder's hint must be 0 too, not 360
        MediaMessageActivity media = openVideoRecorder(0);
        // With this camera set-up the activity stays open after setup instead of finishing.
        assertFalse(media.isFinishing());
        media.findViewById(R.id.record_btn).performClick();
        media.findViewById(R.id.send_btn).performClick();
        assertEquals(1, shadowOf(media).getResultIntent().getIntExtra("media_type", 0));
        assertTrue(shadowOf(media).getResultIntent().getStringExtra("output_file").endsWith(".mp4"));
    }

    @Test
    public void subscriberRecordsVideoUpToThePremiumLimitOnTheFrontCamera() throws Exception {
        AppPreferences.getInstance().setBoolean("subscription_active", true);
        MediaMessageActivity media = openVideoRecorder(1);

        // The recorder field is private, so reflection reads it; its shadow records the maximum
        // duration set on it, 30000 ms for a subscriber.
        java.lang.reflect.Field recorder = MediaMessageActivity.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        assertEquals(30000, shadowOf((android.media.MediaRecorder) recorder.get(media)).getMaxDuration());
    }

    @Test
    public void voiceToAnUnregisteredContactGoesAsMmsAndTakesItsId() throws Exception {
        // Installed before the activity opens so its MMS writes reach the in-memory tables; shut
        // down at the end of the test.
        TestMmsProvider mms = TestMmsProvider.install();
        open(new Intent(), 0, "Text message");
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        PendingIntent sent = sendVoiceMms(smsManager, 2);
        // The MMS is handed to the SMS manager as a content uri of the app's own MmsFileProvider.
        assertEquals(app.getPackageName() + ".MmsFileProvider", smsManager.getLastSentMultimediaMessageParams().getContentUri().getAuthority());
        // The voice data was also written as exactly one audio part in the MMS provider.
        try (Cursor audio = app.getContentResolver().query(Uri.parse("content://mms/part"), null, "ct LIKE 'audio/%'", null, null)) {
            assertEquals(1, audio.getCount());
        }
        DataTestSupport.waitForQuery(() -> stored().size() == 1 && stored().get(0).getAttachmentEntities().size() == 1);
        // As with an SMS, the row stays TYPE_OUTBOX until the sent intent reports back.
        assertEquals(ChatMessage.TYPE_OUTBOX, stored().get(0).getMessageEntity().getType());

        sent.send(app, Activity.RESULT_OK, null);
        DataTestSupport.waitForQuery(() -> stored().get(0).getMessageEntity().getType() == ChatMessage.TYPE_SENT);
        // After the send result, the row carries a positive mms id from the MMS provider.
        assertTrue(stored().get(0).getMessageEntity().getMmsId() > 0);
        mms.shutdown();
    }

    /** Records a voice message for the contact and gives the sent intent of its MMS. */
    private PendingIntent sendVoiceMms(ShadowSmsManager smsManager, int n) throws Exception {
        // Clearing first makes the wait below see only this send's params.
        smsManager.clearLastSentMultimediaMessageParams();
        // n gives each call its own file name, so several sends in one test do not share a file.
        File voice = new File(app.getFilesDir(), "voice_message_" + n + ".3gp");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).clickMenuItem(R.id.voice_message);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("output_file", voice.getAbsolutePath()).putExtra("media_type", 2));
        waitFor(() -> smsManager.getLastSentMultimediaMessageParams() != null);
        return smsManager.getLastSentMultimediaMessageParams().getSentIntent();
    }

    @Test
    public void eachMmsSendResultMarksOnlyItsOwnMessage() throws Exception {
        TestMmsProvider mms = TestMmsProvider.install();
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        open(new Intent(), 0, "Text message");

        // no service, then sent, then no mobile data
        sendVoiceMms(smsManager, 3).send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        // Each result is awaited before the next send; after three sends, two rows are failed and
        // one is sent, so each result landed on its own message.
        waitFor(() -> count("SELECT * FROM message WHERE type = ?", ChatMessage.TYPE_FAILED) == 1);
        sendVoiceMms(smsManager, 4).send(app, Activity.RESULT_OK, null);
        waitFor(() -> count("SELECT * FROM message WHERE type = ?", ChatMessage.TYPE_SENT) == 1);
        sendVoiceMms(smsManager, 5).send(app, SmsManager.MMS_ERROR_NO_DATA_NETWORK, null);
        waitFor(() -> count("SELECT * FROM message WHERE type = ?", ChatMessage.TYPE_FAILED) == 2);
        assertEquals(1, count("SELECT * FROM message WHERE type = ?", ChatMessage.TYPE_SENT));
        smsManager.clearLastSentMultimediaMessageParams();
        mms.shutdown();
    }

    @Test
    public void contextMenuCopiesAndDeletesAMessage() throws Exception {
        store(app, ALICE, "Copy me", 1000, ChatMessage.TYPE_INBOX);
        open(new Intent(), 1, "Text message");

        // A long click opens the row's context menu; items are then picked by id: 1 copies, 0
        // deletes, as the assertions after each show.
        list().getChildAt(0).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(1));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.onContextItemSelected(new RoboMenuItem(0));
        DataTestSupport.waitForQuery(() -> stored().isEmpty());
        waitFor(() -> list().getChildCount() == 0);
    }

    /** The screen and the input row dark, the input's text white on them. */
    private boolean darkMode() {
        Drawable screen = activity.findViewById(R.id.chat_screen).getBackground();
        Drawable input = activity.findViewById(R.id.input_row).getBackground();
        return screen instanceof ColorDrawable && ((ColorDrawable) screen).getColor() == activity.getColor(R.color.dark_mode_background)
                && input instanceof ColorDrawable && ((ColorDrawable) input).getColor() == activity.getColor(R.color.dark_mode_input)
                && input().getCurrentTextColor() == Color.WHITE;
    }

    @Test
    public void muteStreetModeStickersAndTheCodeStep() {
        // fragment_enter_code changes where back leads, which the end of this test checks.
        open(new Intent().putExtra("fragment_enter_code", true), 0, "Text message");
        ChatAdapter adapter = (ChatAdapter) list().getAdapter();

        // Mute toggles; the adapter flag and the stored muted-address set change together, in both
        // directions.
        shadowOf(activity).clickMenuItem(R.id.mute);
        waitFor(adapter::isMuted);
        assertTrue(Helper.getMutedAddresses().contains(ALICE));
        shadowOf(activity).clickMenuItem(R.id.mute);
        waitFor(() -> !adapter.isMuted());
        assertFalse(Helper.getMutedAddresses().contains(ALICE));

        // street mode waits for its unlock, then shows the camera behind the messages
        shadowOf(activity).clickMenuItem(R.id.street_mode);
        Intent unlock = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnlockModeActivity.STREET_MODE, unlock.getIntExtra("mode_type", -1));
        View preview = activity.findViewById(R.id.street_mode_preview);
        assertEquals(View.GONE, preview.getVisibility());
        // The preview appears only once the unlock screen returns RESULT_OK.
        shadowOf(activity).receiveResult(unlock, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, preview.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.street_mode);
        assertEquals(View.GONE, preview.getVisibility());
        // With street_mode_unlocked set, the toggle shows the preview without the unlock screen,
        // as the null next-activity check confirms.
        AppPreferences.getInstance().setBoolean("street_mode_unlocked", true);
        shadowOf(activity).clickMenuItem(R.id.street_mode);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // dark mode waits for its own unlock; a subscriber switches it without one
        shadowOf(activity).clickMenuItem(R.id.dark_mode);
        Intent darkUnlock = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnlockModeActivity.DARK_MODE, darkUnlock.getIntExtra("mode_type", -1));
        assertFalse(darkMode());
        shadowOf(activity).receiveResult(darkUnlock, Activity.RESULT_OK, null);
        assertTrue(darkMode());
        shadowOf(activity).clickMenuItem(R.id.dark_mode);
        assertFalse(darkMode());
        // A subscriber switches dark mode on without an unlock screen, again checked by the null
        // next-activity.
        AppPreferences.getInstance().setBoolean("subscription_active", true);
        shadowOf(activity).clickMenuItem(R.id.dark_mode);
        assertTrue(darkMode());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.stickers);
        Intent stickers = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), stickers.getComponent().getClassName());
        assertEquals(ALICE, stickers.getStringExtra("address"));
        // Opening stickers sets this static flag, which tearDown resets.
        assertTrue(StickersActivity.fromChatActivity);

        // Because the screen was opened with fragment_enter_code, back brings VerificationActivity
        // to the front and finishes this screen.
        activity.onBackPressed();
        Intent verification = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertTrue((verification.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anImageOpensAfterANewerMessageIsDeleted() throws Exception {
        offMain(() -> {
            MessengerDatabase db = MessengerDatabase.getDatabase(app);
            // The image message is inserted directly at time 1000, older than the text stored next
            // at 2000, and its attachment row refers to message 50.
            db.messageDao().insert(new MessageEntity(50, 0, 50, 0, ALICE, "", 1000L, ChatMessage.TYPE_INBOX, 1, 0));
            db.attachmentDao().insert(new AttachmentEntity(0, 50, "photo.jpg", null, Attachment.TYPE_IMAGE));
            return null;
        });
        store(app, ALICE, "Delete me", 2000, ChatMessage.TYPE_INBOX);
        open(new Intent(), 2, "Text message");

        // the image row moves from position 1 to 0 without being bound again
        list().getLayoutManager().findViewByPosition(0).performLongClick();
        // Deleting position 0, the newer text, leaves the image row as the only one.
        activity.onContextItemSelected(new RoboMenuItem(0));
        waitFor(() -> list().getChildCount() == 1);
        ((ViewGroup) list().getChildAt(0).findViewById(R.id.attachment_layout)).getChildAt(0).performClick();
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
    }
}
