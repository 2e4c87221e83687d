/*
 * Calls ApiClient against a BackendServer on a free loopback port, whose URL is stored in
 * AppPreferences under Config.SERVER_URL_KEY before each test. Answers arrive asynchronously,
 * through ApiResponseHandler callbacks or lambdas. Each answer is stored in an AtomicReference,
 * and the test polls with DataTestSupport.waitFor until a value appears. Server-side effects are
 * then checked through the server's getters, such as getUser, getMessage, getPushes and getFile.
 * tearDown stops the server and resets the preference keys the tests write, so each test starts
 * from the same settings.
 */
package sk.talberel.messenger.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.net.ConnectivityManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import sk.talberel.messenger.async.DownloadAttachmentsAsyncTask;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.Region;
import sk.talberel.messenger.models.Sticker;
import sk.talberel.messenger.room.DataTestSupport;
import sk.talberel.messenger.room.MessengerAppEntity;
import sk.talberel.messenger.room.MessengerDatabase;
import sk.talberel.messenger.server.BackendServer;
import sk.talberel.messenger.services.MyFirebaseMessagingService;

/**
 * Each ApiClient call against the replacement backend on loopback, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * ME and FRIEND are Slovak numbers in international form; FRIEND's national form, 0905 000
     * 002, is what getUserGivesThePublicKeyOrNull passes to getUser.
     */
    private static final String ME = "+421905000001";
    private static final String FRIEND = "+421905000002";

    private BackendServer server;
    private AppPreferences preferences;

    /** Records what a request answered: the JSON, "code message" on failure, or "network error". */
    private static class Recorder extends ApiResponseHandler {
        /**
         * An AtomicReference because callbacks may run on another thread; await treats null as no
         * answer yet, so every callback stores a non-null value.
         */
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void requestSuccess(String endpoint, String message, JSONObject response) {
            result.set(response);
        }

        @Override
        public void onFailure(int statusCode, String error) {
            // A failure becomes "code message", for example "404 Unknown endpoint
            // no-such-endpoint".
            result.set(statusCode + " " + error);
        }

        @Override
        public void onNetworkError() {
            // A fixed marker that tells a failed connection apart from an HTTP error status.
            result.set("network error");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        preferences = AppPreferences.getInstance();
        preferences.setString(Config.SERVER_URL_KEY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears each key the tests write, so one test's number, token or app list does not change
        // the next test's requests.
        for (String key : new String[]{Config.SERVER_URL_KEY, "my_phone_number", "push_token", "app_list", "local_notifications"}) {
            preferences.setString(key, "");
        }
        // stickers_count goes back to 8, a non-zero value, so the check for a fetched 0 in
        // settingsAreFetchedAsTheAppStarts only passes if the fetch wrote it.
        preferences.setInt("stickers_count", 8);
    }

    private static <T> T await(AtomicReference<T> ref) {
        DataTestSupport.waitFor(() -> ref.get() != null);
        return ref.get();
    }

    private Object post(String endpoint, JSONObject params) {
        // Returns what the Recorder captured: a JSONObject on success, or a String on an HTTP or
        // network failure.
        Recorder recorder = new Recorder();
        ApiClient.post(endpoint, params, recorder);
        return await(recorder.result);
    }

    @Test
    public void getStickersListsPremiumOnlyWhenAsked() throws Exception {
        // One free and one premium sticker, going by the last argument: only laugh comes back when
        // include_premium is false.
        server.addSticker("laugh", "Laugh", 2, false);
        server.addSticker("drum", "Drum", 1, true);

        JSONArray free = ((JSONObject) post("get-stickers", new JSONObject().put("include_premium", false))).getJSONArray("stickers");
        JSONArray all = ((JSONObject) post("get-stickers", new JSONObject().put("include_premium", true))).getJSONArray("stickers");

        assertEquals(1, free.length());
        assertEquals("laugh", free.getJSONObject(0).getString("key"));
        assertEquals(2, all.length());
        // The full list holds both stickers, with the premium one second and its is_premium sent
        // as the integer 1.
        assertEquals(1, all.getJSONObject(1).getInt("is_premium"));
        // the app fetches each sticker's image from its URL
        try (InputStream in = new URL(Sticker.parse(all.getJSONObject(1)).getImageUrl()).openStream()) {
            // 0x89 is the first byte of the PNG file signature, so the sticker URL serves an
            // image.
            assertEquals(0x89, in.read());
        }
    }

    @Test
    public void getUserGivesThePublicKeyOrNull() throws Exception {
        server.addUser(FRIEND, "token", "KEY");
        AtomicReference<Object> registered = new AtomicReference<>();
        AtomicReference<Object> unknown = new AtomicReference<>();

        // getUser takes the national form and still finds FRIEND, so it normalises the number to
        // +421905000002 before asking the server.
        ApiClient.getUser("0905 000 002", registered::set);
        // An unknown number answers null, which is mapped to "null" because await would treat a
        // stored null as no answer.
        ApiClient.getUser("+421905999999", result -> unknown.set(result == null ? "null" : result));

        assertEquals("KEY", await(registered));
        assertEquals("null", await(unknown));
    }

    @Test
    public void savePhoneNumberRegistersThisDevice() throws Exception {
        // the token the push service was handed
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("my-token");
        Region region = new Region("SK");
        // With region SK, 0905 000 001 becomes ME.
        region.setPhoneNumber("0905 000 001");

        ApiClient.savePhoneNumber(region);

        // savePhoneNumber takes no callback, so the test polls the server until the user appears;
        // it then carries the token given to onNewToken and this device's public key.
        DataTestSupport.waitFor(() -> server.getUser(ME) != null);
        assertEquals("my-token", server.getUser(ME).getString("push_token"));
        assertEquals(EncryptionUtils.getDevicePublicKey(), server.getUser(ME).getString("public_key"));
    }

    @Test
    public void freeMessageIsStoredPushedDownloadedAndDeleted() throws Exception {
        preferences.setString("my_phone_number", ME);
        // the friend holds this device's key, so the test can read what the friend receives
        server.addUser(FRIEND, "friend-token", EncryptionUtils.getDevicePublicKey());
        ChatMessage message = new ChatMessage(0, 0, 0, 0, FRIEND, "hello", 1000L, ChatMessage.TYPE_OUTBOX, 1);
        message.setPublicKey(EncryptionUtils.getDevicePublicKey());
        Attachment attachment = new Attachment(0, "photo.jpg", Attachment.TYPE_IMAGE);
        attachment.setBytes(new byte[]{1, 2, 3});
        message.addAttachment(attachment);

        Recorder recorder = new Recorder();
        ApiClient.sendFreeMessage(message, recorder);
        // On success the server answers with the id it stored the message under.
        int id = ((JSONObject) await(recorder.result)).getInt("id");

        assertEquals(FRIEND, server.getMessage(id).getString("address"));
        // The first push sent to FRIEND's token carries the message id and ME as the sender.
        Map<String, String> push = server.getPushes("friend-token").get(0);
        assertEquals(String.valueOf(id), push.get("id"));
        assertEquals(ME, push.get("address"));

        // the friend's side, as MyFirebaseMessagingService builds it
        ChatMessage received = new ChatMessage();
        received.setBody(push.get("body"));
        received.setEncryptedKey(push.get("encrypted_key"));
        // Decrypts using encrypted_key from the push; this works only because the recipient key
        // was this device's own.
        received.decryptBody();
        assertEquals("hello", received.getBody());
        JSONObject sent = new JSONArray(push.get("attachments")).getJSONObject(0);
        // The push's file name, server path and type are enough to build the Attachment that the
        // download task fetches.
        received.addAttachment(new Attachment(id, sent.getString("file_name"), sent.getString("file_path"), sent.getInt("type")));
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Boolean> downloaded = new AtomicReference<>();
        // The task reports true or false through the callback; on success the file is written
        // under getFilesDir with its original name.
        new DownloadAttachmentsAsyncTask(app, received, downloaded::set).execute();

        assertTrue(await(downloaded));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "photo.jpg").toPath()));

        ApiClient.deleteAttachments(id);
        // deleteAttachments takes no callback, so the test polls until the server no longer has
        // the file.
        DataTestSupport.waitFor(() -> server.getFile("attachments/" + id + "/photo.jpg") == null);
        assertNull(server.getFile("attachments/" + id + "/photo.jpg"));
        ApiClient.deleteMessages(new ArrayList<>(Collections.singletonList(id)));
        assertNull(server.getMessage(id));
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        ChatMessage message = new ChatMessage();
        // Points at a folder on the server where nothing was uploaded, so the download fails and
        // the callback gets false.
        message.addAttachment(new Attachment(1, "gone.jpg", server.getUrl() + "uploads/attachments/1/", Attachment.TYPE_IMAGE));
        AtomicReference<Boolean> downloaded = new AtomicReference<>();

        new DownloadAttachmentsAsyncTask(RuntimeEnvironment.getApplication(), message, downloaded::set).execute();

        assertFalse(await(downloaded));
    }

    @Test
    public void leaderboardRanksRegisteredContactsThenMyPosition() throws Exception {
        preferences.setString("my_phone_number", ME);
        // app_list names com.viber.voip, the package counted in the local usage records inserted
        // below.
        preferences.setString("app_list", "[{\"name\":\"Viber\",\"package_name\":\"com.viber.voip\",\"icon\":\"v.png\"}]");
        server.addUser(ME, "t0", "K0");
        String[] numbers = {"+421905000011", "+421905000012", "+421905000013", "+421905000014"};
        // WhatsApp uses per friend. The leaderboard ranks by count: Friend 1 (9), Friend 3 (7),
        // Friend 0 (5) and Friend 2 (1). ME, with 2 Viber uses, comes fourth, ahead of Friend 2.
        int[] uses = {5, 9, 1, 7};
        ArrayList<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < numbers.length; i++) {
            server.addUser(numbers[i], "t" + i, "K" + i);
            server.setAppUsage(numbers[i], "com.whatsapp", uses[i]);
            contacts.add(new Contact(i + 1, "Friend " + i, numbers[i]));
        }
        // This number has no user on the server, so it never appears in the leaderboard.
        contacts.add(new Contact(9, "Not registered", "+421905000099"));
        // this device counted two uses of Viber
        Thread insert = new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication()).messengerAppDao()
                        .insert(new MessengerAppEntity(0, "com.viber.voip", 1000L, 1));
            }
        });
        insert.start();
        insert.join();

        JSONObject answer = (JSONObject) post("get-leaderboard", new JSONObject().put("contacts", Contact.toJSONArray(contacts)));
        ArrayList<Contact> leaderboard = Contact.parseArray(answer.getJSONArray("leaderboard"));

        // Four entries: the three top contacts, then this device's own entry at position 4, with
        // Friend 2 left out.
        assertEquals(4, leaderboard.size());
        assertEquals("Friend 1", leaderboard.get(0).getName());
        assertEquals(9, leaderboard.get(0).getMostUsedApp().getNumberOfUsage());
        assertEquals("Friend 3", leaderboard.get(1).getName());
        assertEquals("Friend 0", leaderboard.get(2).getName());
        assertEquals(3, leaderboard.get(2).getPosition());
        assertEquals(ME, leaderboard.get(3).getPhoneNumber());
        assertEquals(4, leaderboard.get(3).getPosition());
        assertEquals("com.viber.voip", leaderboard.get(3).getMostUsedApp().getPackageName());
    }

    @Test
    public void settingsAreFetchedAsTheAppStarts() throws Exception {
        ((AndroidApp) RuntimeEnvironment.getApplication()).onCreate();

        DataTestSupport.waitFor(() -> !preferences.getString("app_list").isEmpty());
        assertEquals(5, preferences.getJSONArray("app_list").length());
        assertEquals("unlock_feature", preferences.getJSONArray("local_notifications").getJSONObject(0).getString("type"));
        assertEquals(0, preferences.getInt("stickers_count", -1));
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Start-up also schedules at least one alarm.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void errorsReachTheirCallbacks() throws Exception {
        assertEquals("404 Unknown endpoint no-such-endpoint", post("no-such-endpoint", new JSONObject()));

        int closedPort;
        // Binds to a free port and closes it at once, so a connection to that port is refused and
        // the client reports a network error instead of an HTTP status.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        preferences.setString(Config.SERVER_URL_KEY, "http://127.0.0.1:" + closedPort + "/");
        assertEquals("network error", post("get-stickers", new JSONObject()));
    }

    @Test
    public void networkAvailabilityFollowsTheActiveNetwork() {
        // Robolectric's default active network is connected.
        assertTrue(ApiClient.isNetworkAvailable());

        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network is marked available but in state DISCONNECTED; isNetworkAvailable turns
        // false, so it depends on the connection state and not only on a network being present.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        assertFalse(ApiClient.isNetworkAvailable());
    }
}
