package sk.talberel.messenger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.room.DataTestSupport.count;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;

import com.android.internal.util.HexDump;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.firebase.messaging.RemoteMessage;
import com.klinker.android.send_message.BroadcastUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.TestMmsProvider;
import sk.talberel.messenger.activities.ContactDetailActivity;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.helpers.SmsMmsUtils;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.ContactViewModel;
import sk.talberel.messenger.models.LocalNotification;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.server.BackendServer;

/**
 * An incoming SMS, the push messages and the message notifications, as Android and the
 * replacement backend deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {
    private static final String SENDER = "+421900123456";
    private static final String ME = "+421905111222";

    private Context context;
    private NotificationManager notifications;
    private AppPreferences preferences;
    private BackendServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = AppPreferences.getInstance();
        TestDevice.install(new Object[]{7, "Jana", SENDER});
        TestDevice.createChannelGroups();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        DataTestSupport.closeDatabase();
    }

    @Test
    public void smsDeliverIsSavedStoredAndNotified() {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        // SMS-DELIVER from +421 900 123 456 (international, digits swapped in pairs), GSM 7-bit "Ahoj"
        byte[] pdu = HexDump.hexStringToByteArray("00040C912491002143650000521010214365000441F45B0D");
        intent.putExtra("pdus", new Object[]{pdu});
        intent.putExtra("format", "3gpp");

        context.sendBroadcast(intent);
        DataTestSupport.waitFor(() -> count("SELECT * FROM message WHERE address = ? AND body = 'Ahoj' AND sms_id > 0", SENDER) == 1);

        ShadowContentResolver.InsertStatement insert = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        assertEquals(Telephony.Sms.CONTENT_URI, insert.getUri());
        assertEquals("Ahoj", insert.getContentValues().getAsString(Telephony.Sms.BODY));
        Notification notification = posted();
        assertEquals("Jana", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("default_channel", notification.getChannelId());
    }

    @Test
    public void mmsWithTextAndPictureIsStoredWithItsAttachmentAndNotified() throws Exception {
        TestMmsProvider mms = TestMmsProvider.install();
        SendReq pdu = new SendReq();
        pdu.setFrom(new EncodedStringValue(SENDER));
        pdu.setTo(new EncodedStringValue[]{new EncodedStringValue(ME)});
        pdu.setDate(1000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "Look".getBytes()));
        body.addPart(part("image/png", png.toByteArray()));
        pdu.setBody(body);
        // klinker composes no retrieve-conf; one with a send request's headers is the same bytes
        // but for the message type
        byte[] bytes = new PduComposer(context, pdu).make();
        bytes[1] = (byte) PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF;
        File downloaded = new File(context.getCacheDir(), "download.dat");
        Files.write(downloaded.toPath(), bytes);

        // klinker's download ends in this broadcast, which its receiver persists into the provider
        Intent received = new Intent().putExtra("file_path", downloaded.getPath());
        BroadcastUtils.sendExplicitBroadcast(context, received, "com.klinker.android.messaging.MMS_RECEIVED");
        DataTestSupport.waitFor(() -> shadowOf(notifications).size() == 1);

        assertEquals(1, count("SELECT * FROM message WHERE address = ? AND body = 'Look' AND mms_id > 0", SENDER));
        DataTestSupport.waitFor(() -> count("SELECT * FROM attachment WHERE message_id = (SELECT id FROM message) AND file_name LIKE 'attachment_%.jpg'") == 1);
        File[] saved = context.getFilesDir().listFiles((dir, name) -> name.startsWith("attachment_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals("Jana", posted().extras.getString(Notification.EXTRA_TITLE));
        mms.shutdown();
    }

    private static PduPart part(String type, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(type.replace('/', '.').getBytes());
        part.setData(data);
        return part;
    }

    @Test
    public void encryptedFreeMessageIsStoredDecryptedWithItsAttachment() throws Exception {
        server = new BackendServer().start(0);
        preferences.setString(Config.SERVER_URL_KEY, server.getUrl());
        server.addUser(ME, "my-token", EncryptionUtils.getDevicePublicKey());
        preferences.setString("my_phone_number", SENDER);
        File photo = new File(context.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        ChatMessage sent = new ChatMessage();
        sent.setAddress(ME);
        sent.setBody("Secret hello");
        sent.setDate(1000L);
        sent.setPublicKey(EncryptionUtils.getDevicePublicKey());
        sent.setAttachments(new ArrayList<>(Collections.singletonList(photo)));
        ApiClient.sendFreeMessage(sent, null);
        DataTestSupport.waitFor(() -> server.getPushes("my-token").size() == 1);
        Map<String, String> push = server.getPushes("my-token").get(0);
        assertFalse(push.get("body").contains("Secret"));

        receive(push);
        DataTestSupport.waitFor(() -> shadowOf(notifications).size() == 1);

        assertEquals(1, count("SELECT * FROM message WHERE address = ? AND body = 'Secret hello' AND message_id = ?", SENDER, push.get("id")));
        assertEquals("Secret hello", posted().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(new File(context.getFilesDir(), "photo.jpg").exists());
        DataTestSupport.waitFor(() -> server.getFile("attachments/" + push.get("id") + "/photo.jpg") == null);
    }

    @Test
    public void freeMessageWithoutIdOrDateAndUnknownTypesAreDropped() {
        receive(push("free_message", "address", SENDER, "body", "Hi", "date", "1000"));
        receive(push("free_message", "id", "3", "address", SENDER, "body", "Hi", "attachments", "[]"));
        receive(push("something_else", "title", "T", "message", "M"));
        receive(push(null, "title", "T"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count("SELECT * FROM message"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newStickersClearsTheDownloadAndNotifies() {
        preferences.setBoolean("stickers_downloaded", true);

        receive(push("new_stickers", "title", "New stickers", "message", "Five new sounds"));

        assertFalse(preferences.getBoolean("stickers_downloaded"));
        assertEquals("New stickers", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void friendRegisteredNamesTheContactAndOpensItsDetail() {
        receive(push("friend_registered", "title", "New friend", "message", "%s uses Messenger now", "phone_number", SENDER));

        Notification notification = posted();
        assertEquals("Jana uses Messenger now", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent detail = intents[intents.length - 1];
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(SENDER, detail.getStringExtra("address"));
        assertTrue(detail.getBooleanExtra("contact_is_registered", false));
    }

    @Test
    public void mutedAddressAndStickerMessagesUseTheirChannels() {
        Contact muted = new Contact(7, "Jana", SENDER);
        muted.setIsMuted(1);
        new ContactViewModel(RuntimeEnvironment.getApplication()).insert(new ArrayList<>(Collections.singletonList(muted)));
        DataTestSupport.waitFor(() -> count("SELECT * FROM contact WHERE is_muted = 1") == 1);

        NotificationUtils.createMessageNotification(new ContactInfo(SENDER), message(SENDER, "Quiet"));
        assertEquals("default_channel_muted", posted().getChannelId());

        // an unknown sticker key falls back to the default sticker and its picture
        String other = "+421900999888";
        NotificationUtils.createMessageNotification(new ContactInfo(other), message(other, ChatMessage.STICKER_START + "laugh" + ChatMessage.STICKER_END));
        // posted under the sender's digits, narrowed to an int
        Notification sticker = shadowOf(notifications).getNotification((int) 421900999888L);
        assertEquals("default", sticker.getChannelId());
        assertEquals(other + " sent sound sticker", sticker.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(sticker.getLargeIcon());
    }

    @Test
    public void stickerAndTextNotificationsUseARealChannelAndOpenTheirOwnSender() throws Exception {
        // a downloaded sticker whose channel was never made
        preferences.setJSONArray("stickers", new JSONArray().put(new JSONObject().put("name", "Laugh")
                .put("image", "laugh.png").put("sound", "laugh.mp3").put("key", "laugh").put("is_premium", 0)));
        String other = "+421900999888";
        NotificationUtils.createMessageNotification(new ContactInfo(SENDER), message(SENDER, ChatMessage.STICKER_START + "laugh" + ChatMessage.STICKER_END));
        NotificationUtils.createMessageNotification(new ContactInfo(other), message(other, "Hi"));

        Notification sticker = shadowOf(notifications).getNotification((int) 421900123456L);
        assertEquals("laugh", sticker.getChannelId());
        assertNotNull(notifications.getNotificationChannel("laugh"));
        // the older notification still opens its own sender's chat
        Intent[] intents = shadowOf(sticker.contentIntent).getSavedIntents();
        assertEquals(SENDER, intents[intents.length - 1].getStringExtra("address"));
    }

    @Test
    public void mmsTextReadFromItsPartKeepsItsLineBreaks() throws Exception {
        TestMmsProvider mms = TestMmsProvider.install();
        ContentValues part = new ContentValues();
        part.put("mid", 5);
        part.put("ct", "text/plain");
        part.put("_data", "part");
        Uri uri = context.getContentResolver().insert(Uri.parse(SmsMmsUtils.MMS_PART_URI), part);
        Files.write(new File(context.getCacheDir(), "mms_part_" + uri.getLastPathSegment()).toPath(), "Hi\nsee you\n".getBytes());

        assertEquals("Hi\nsee you", SmsMmsUtils.getChatMessageFromMmsCursor(context.getContentResolver(), 5).getBody());
        mms.shutdown();
    }

    @Test
    public void notificationsPreferenceOffPostsNothing() throws Exception {
        preferences.setBoolean("notifications", false);
        LocalNotification reminder = new LocalNotification().parseJSON(new JSONObject(
                "{type:'more_apps', trigger_time:'minute 1', interval:'day 1', repeat_time:'', title:'T', message:'M', active:true}"));

        NotificationUtils.createMessageNotification(new ContactInfo(SENDER), message(SENDER, "Hi"));
        NotificationUtils.createLocalNotification(context, reminder);
        NotificationUtils.createNewStickersNotification("T", "M");
        NotificationUtils.createNewFriendRegisteredNotification("T", "%s", SENDER);

        assertEquals(0, shadowOf(notifications).size());
    }

    private static ChatMessage message(String address, String body) {
        ChatMessage message = new ChatMessage();
        message.setAddress(address);
        message.setBody(body);
        message.setDate(1000L);
        message.setType(ChatMessage.TYPE_INBOX);
        return message;
    }

    private static Bundle push(String type, String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    private void receive(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        receive(bundle);
    }

    private void receive(Bundle data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }
}
