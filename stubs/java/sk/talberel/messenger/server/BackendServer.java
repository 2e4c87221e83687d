// Stands in for the app's backend (not the real server, which can't be had): a small HTTP server
// on this machine's loopback with the endpoints api/ApiClient calls, doing their work on a store
// it keeps in memory. Sticker images and app icons are generated plain PNGs, sounds short WAVs.
// Tests start it on port 0 and point the preference "server_url" at getUrl(); main() runs it on
// the port of the string resource server_url (8080) for the app.
package sk.talberel.messenger.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every endpoint takes a POST of a JSON object at server URL + endpoint name and answers a JSON
 * object with "status" ("success" or "error") and "message", plus its data. Files are served by GET
 * under uploads/. The caller's own number comes in "my_phone_number" (ApiClient adds it once the
 * device is verified).
 */
public class BackendServer {
    /**
     * Set by start and cleared by stop; while it is null the server is not listening, and getPort
     * and getUrl need a started server.
     */
    private HttpServer server;
    private ExecutorService executor;

    /** phone number -> {phone_number, push_token, public_key, apps: {package -> App JSON}} */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /**
     * Stored free messages keyed by id; the id doubles as the folder name of their files under
     * attachments/.
     */
    private final TreeMap<Integer, JSONObject> messages = new TreeMap<>();
    /**
     * Last id given out; ids start at 1 and go up by one per sent message, so a removed id is not
     * reused and no message ever has id 0.
     */
    private int lastMessageId = 0;
    /**
     * Stickers in the order they were added, which is the order get-stickers lists them; their
     * "position" field is separate from this order.
     */
    private final List<JSONObject> stickers = new ArrayList<>();
    /** path under uploads/ -> content */
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /**
     * Push token -> the push data sent to it, oldest first.
     */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /**
     * Known messenger apps; withAppInfo copies names and icons from here, and get-settings returns
     * it as app_list.
     */
    private final JSONArray appList = new JSONArray();
    private final JSONArray localNotifications = new JSONArray();

    /**
     * An empty store with the app's settings: the messenger apps and the local notifications.
     */
    public BackendServer() {
        // Each app also gets a generated one-colour icon under uploads/apps/, named after its
        // package.
        addApp("WhatsApp", "com.whatsapp", 0xFF25D366);
        addApp("Messenger", "com.facebook.orca", 0xFF0084FF);
        addApp("Viber", "com.viber.voip", 0xFF7360F2);
        addApp("Telegram", "org.telegram.messenger", 0xFF2AABEE);
        addApp("Signal", "org.thoughtcrime.securesms", 0xFF3A76F0);
        // Trigger, interval and repeat texts are stored as given and only passed on through
        // get-settings; the server never reads them.
        addNotification("unlock_feature", "day 1", "day 3", "18:00", "Free messages",
                "Verify your number and send messages for free.");
        addNotification("premium_membership", "day 2", "day 7", "19:00", "Premium",
                "Go premium: no ads and every sticker.");
        addNotification("more_apps", "day 3", "day 7", "17:00", "More apps", "Try our other apps.");
        addNotification("sound_stickers", "hour 6", "day 2", "", "Sound stickers",
                "New sound stickers are waiting for you.");
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.addSampleStickers();
        // The first argument, when given, is the port; otherwise 8080.
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement at " + server.getUrl());
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free port.
     */
    public BackendServer start(int port) throws IOException {
        // Binds to the loopback address only, so other machines can't reach it; backlog 0 leaves
        // the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for every path; handle tells file downloads from endpoints.
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            // Also interrupts running handlers; because server becomes null, a second stop does
            // nothing.
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the base address, ending with "/"
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- seeding and inspection ----

    public synchronized void addUser(String phoneNumber, String pushToken, String publicKey) {
        // A number that matches an existing user by findUser's rules updates that record: the map
        // keeps its first key, the fields are overwritten, and reported app usage is kept.
        JSONObject user = findUser(phoneNumber);
        if (user == null) {
            user = new JSONObject();
            users.put(phoneNumber, user);
        }
        try {
            user.put("phone_number", phoneNumber);
            user.put("push_token", pushToken);
            user.put("public_key", publicKey);
            if (!user.has("apps")) {
                user.put("apps", new JSONObject());
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Records how often a registered user used a messenger app, as the app reports it.
     */
    public synchronized void setAppUsage(String phoneNumber, String packageName, int numberOfUsage) {
        try {
            JSONObject app = new JSONObject().put("package_name", packageName).put("number_of_usage", numberOfUsage);
            // The record under "apps" is replaced whole for this package; name and icon come from
            // app_list when the package is known.
            findUser(phoneNumber).getJSONObject("apps").put(packageName, withAppInfo(app));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds a sticker with a generated image (key.png) and sound (key.wav).
     */
    public synchronized void addSticker(String key, String name, int position, boolean premium) {
        try {
            stickers.add(new JSONObject().put("key", key).put("name", name).put("image", key + ".png")
                    .put("sound", key + ".wav").put("position", position).put("is_premium", premium ? 1 : 0));
        } catch (JSONException ignored) {
        }
        // The colour comes from the key's hash, so the same key always gives the same image and
        // sound.
        files.put("stickers/images/" + key + ".png", png(0xFF000000 | key.hashCode()));
        // The tone lies between 220 and 731 Hz, because only the low nine bits of the hash are
        // added.
        files.put("stickers/sounds/" + key + ".wav", wav(220 + (key.hashCode() & 0x1FF)));
    }

    /**
     * Six free stickers and two premium ones.
     */
    public void addSampleStickers() {
        String[] names = {"Laugh", "Applause", "Wow", "Boing", "Kiss", "Drum", "Fanfare", "Thunder"};
        for (int i = 0; i < names.length; i++) {
            // Positions run 8 down to 1 in array order; only the last two, Fanfare and Thunder,
            // are premium.
            addSticker(names[i].toLowerCase(), names[i], names.length - i, i >= 6);
        }
    }

    /**
     * @return the registered user ({phone_number, push_token, public_key, apps}) or null
     */
    public synchronized JSONObject getUser(String phoneNumber) {
        return findUser(phoneNumber);
    }

    /**
     * @return the stored free message, as sent plus its "id" and "sender", or null
     */
    public synchronized JSONObject getMessage(int id) {
        return messages.get(id);
    }

    /**
     * @return the push data sent to a device token (type free_message: id, address of the sender,
     * body, encrypted_key, date, attachments as a JSON string)
     */
    public synchronized List<Map<String, String>> getPushes(String pushToken) {
        // The stored list itself is returned, so pushes sent later show up in it; an unknown token
        // gives a fresh empty list.
        List<Map<String, String>> list = pushes.get(pushToken);
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    /**
     * @param path under uploads/, e.g. "stickers/images/laugh.png"
     */
    public byte[] getFile(String path) {
        return files.get(path);
    }

    // ---- HTTP ----

    private static class Failure extends Exception {
        /**
         * HTTP status sent with the error answer.
         */
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Leading slashes are dropped, so "/get-user" and "//get-user" both reach get-user; the
        // query string is not part of the path.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            if (path.startsWith("uploads/")) {
                // Files are sent as raw bytes with no JSON wrapper; an unknown path gives a 404
                // JSON error.
                byte[] file = files.get(path.substring("uploads/".length()));
                if (file == null) {
                    throw new Failure(404, "No such file");
                }
                send(exchange, 200, file);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // An empty body counts as an empty request, so get-settings can be called with no
            // body.
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            // Attachment URLs are built from the Host header, so they use the same host and port
            // the client called.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            JSONObject answer;
            // Endpoints run one at a time, together with the synchronized seeding and inspection
            // methods, because users, messages, stickers and pushes are plain collections.
            synchronized (this) {
                answer = answer(path, request, base);
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure f) {
            send(exchange, f.code, error(f.getMessage()));
        } catch (JSONException e) {
            // This also covers a required field that is missing or has the wrong type inside an
            // endpoint, which becomes a 400.
            send(exchange, 400, error("Malformed request: " + e.getMessage()));
        } catch (RuntimeException e) {
            // Other runtime errors, such as Base64 text that can't be decoded, become a 500 with
            // the exception text.
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    private JSONObject answer(String endpoint, JSONObject request, String base) throws JSONException, Failure {
        switch (endpoint) {
            case "save-phone-number":
                return savePhoneNumber(request);
            case "get-user":
                return getUser(request);
            case "send-free-message":
                return sendFreeMessage(request, base);
            case "delete-messages":
                return deleteMessages(request);
            case "delete-attachments":
                return deleteAttachments(request);
            case "get-stickers":
                return getStickers(request);
            case "get-leaderboard":
                return getLeaderboard(request);
            case "get-settings":
                return success("Settings")
                        .put("app_list", appList)
                        .put("local_notifications", localNotifications)
                        .put("stickers_count", stickers.size());
            default:
                throw new Failure(404, "Unknown endpoint " + endpoint);
        }
    }

    // ---- endpoints ----

    /** {phone_number, push_token, public_key} -> {phone_number} */
    private JSONObject savePhoneNumber(JSONObject request) throws JSONException, Failure {
        String number = request.optString("phone_number");
        // The push token may be missing; it is then stored as an empty string.
        if (number.isEmpty() || request.optString("public_key").isEmpty()) {
            throw new Failure(400, "phone_number and public_key are required");
        }
        addUser(number, request.optString("push_token"), request.getString("public_key"));
        return success("Phone number saved").put("phone_number", number);
    }

    /** {address} -> {phone_number, public_key}, 404 when not registered */
    private JSONObject getUser(JSONObject request) throws JSONException, Failure {
        JSONObject user = findUser(request.optString("address"));
        if (user == null) {
            throw new Failure(404, "User not registered");
        }
        return success("User found")
                .put("phone_number", user.getString("phone_number"))
                .put("public_key", user.getString("public_key"));
    }

    /**
     * ChatMessage.toJSON {address (recipient), body, encrypted_key, date, attachments [{file_name,
     * type, bytes, encrypted}]} -> {id}. Attachments are kept under uploads/attachments/ID/ (Base64
     * decoded, or as sent when encrypted) and the recipient gets a free_message push.
     */
    private JSONObject sendFreeMessage(JSONObject request, String base) throws JSONException, Failure {
        // The recipient is looked up by findUser's loose match, so a local or international form
        // of a registered number both work.
        JSONObject recipient = findUser(request.optString("address"));
        if (recipient == null) {
            throw new Failure(404, "User not registered");
        }
        int id = ++lastMessageId;
        // A copy made through the JSON text, so the changes below don't touch the request.
        JSONObject message = new JSONObject(request.toString());
        message.put("id", id).put("sender", request.optString("my_phone_number"));
        // The stored copy keeps no attachment bytes; the list rebuilt below holds only name, type
        // and folder URL.
        message.remove("attachments");

        JSONArray sent = request.optJSONArray("attachments");
        JSONArray attachments = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject sentAttachment = sent.getJSONObject(i);
            String name = sentAttachment.getString("file_name");
            // These rules keep each file inside its message's folder: no path separators, no "..",
            // no hidden names.
            if (name.contains("/") || name.startsWith(".")) {
                throw new Failure(400, "Bad file name");
            }
            String bytes = sentAttachment.optString("bytes");
            // Encrypted content is stored as the UTF-8 text of the string as sent; otherwise it is
            // decoded with the MIME decoder, which accepts line breaks in the Base64 text.
            files.put("attachments/" + id + "/" + name, sentAttachment.optBoolean("encrypted")
                    ? bytes.getBytes(StandardCharsets.UTF_8) : Base64.getMimeDecoder().decode(bytes));
            // "file_path" is the folder URL, not the file URL; a missing type is stored as -1.
            attachments.put(new JSONObject().put("file_name", name).put("type", sentAttachment.optInt("type", -1))
                    .put("file_path", base + "uploads/attachments/" + id + "/"));
        }
        message.put("attachments", attachments);
        messages.put(id, message);

        // Every push value is a string, so the attachment list is sent as JSON text.
        Map<String, String> push = new HashMap<>();
        push.put("type", "free_message");
        push.put("id", String.valueOf(id));
        push.put("address", message.getString("sender"));
        push.put("body", message.optString("body"));
        push.put("encrypted_key", message.optString("encrypted_key"));
        push.put("date", String.valueOf(message.optLong("date")));
        push.put("attachments", attachments.toString());
        String token = recipient.optString("push_token");
        if (!pushes.containsKey(token)) {
            pushes.put(token, new ArrayList<Map<String, String>>());
        }
        pushes.get(token).add(push);

        return success("Message sent").put("id", id);
    }

    /** {ids: [..]} -> {deleted: number of messages removed}; their attachments go too */
    private JSONObject deleteMessages(JSONObject request) throws JSONException {
        JSONArray ids = request.optJSONArray("ids");
        int deleted = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // Ids are removed in order, so when a later id isn't a number the earlier ones are
            // already gone and the request still fails with a 400.
            if (messages.remove(ids.getInt(i)) != null) {
                deleted++;
            }
            // This runs for every id, even one with no stored message, so its files go too; only
            // removed messages are counted.
            removeAttachments(ids.getInt(i));
        }
        return success("Messages deleted").put("deleted", deleted);
    }

    /** {message_id} -> {deleted: number of files removed} */
    private JSONObject deleteAttachments(JSONObject request) throws JSONException {
        // A missing message_id reads as 0, which no message has, so nothing is removed and 0 is
        // returned.
        return success("Attachments deleted").put("deleted", removeAttachments(request.optInt("message_id")));
    }

    /** {include_premium} -> {stickers: [{key, name, image, sound, position, is_premium}]} */
    private JSONObject getStickers(JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject sticker : stickers) {
            // When include_premium is missing or false, only stickers with is_premium 0 are
            // listed.
            if (request.optBoolean("include_premium") || sticker.getInt("is_premium") == 0) {
                list.put(sticker);
            }
        }
        return success("Stickers").put("stickers", list);
    }

    /**
     * {contacts: [{id, name, phone_number}], my_phone_number, my_apps: [App JSON]} -> {leaderboard:
     * [{id, name, phone_number, position, most_used_app: App JSON}]}. The caller's reported usage is
     * stored first. Registered contacts and the caller are ranked by the use count of their most used
     * app; the first three are listed, then, when three are listed, the caller's own entry.
     */
    private JSONObject getLeaderboard(JSONObject request) throws JSONException {
        JSONObject me = findUser(request.optString("my_phone_number"));
        JSONArray myApps = request.optJSONArray("my_apps");
        // The caller's report replaces all of their stored app records; apps left out of it are
        // dropped.
        if (me != null && myApps != null) {
            JSONObject apps = new JSONObject();
            for (int i = 0; i < myApps.length(); i++) {
                JSONObject app = myApps.getJSONObject(i);
                apps.put(app.getString("package_name"), withAppInfo(app));
            }
            me.put("apps", apps);
        }

        List<JSONObject> ranking = new ArrayList<>();
        List<JSONObject> seen = new ArrayList<>();
        JSONArray contacts = request.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            // Contacts can give their number as "phone_number" or "number".
            String number = contact.optString("phone_number", contact.optString("number"));
            JSONObject user = findUser(number);
            // Contacts that are unregistered, that match the caller, that match a user already
            // listed, or whose apps all show zero use are left out.
            if (user != null && user != me && !seen.contains(user) && mostUsedApp(user) != null) {
                seen.add(user);
                ranking.add(new JSONObject().put("id", contact.optInt("id")).put("name", contact.optString("name"))
                        .put("phone_number", number).put("most_used_app", mostUsedApp(user)));
            }
        }
        JSONObject myEntry = null;
        if (me != null && mostUsedApp(me) != null) {
            // The caller's entry uses id 0 and their stored number as its name.
            myEntry = new JSONObject().put("id", 0).put("name", me.getString("phone_number"))
                    .put("phone_number", me.getString("phone_number")).put("most_used_app", mostUsedApp(me));
            ranking.add(myEntry);
        }
        // Highest use first; the sort is stable, so ties keep contact order, with the caller after
        // contacts they tie with.
        Collections.sort(ranking, (a, b) -> Integer.compare(usage(b), usage(a)));

        JSONArray leaderboard = new JSONArray();
        for (int i = 0; i < ranking.size(); i++) {
            // Every entry gets its place, including those not listed; myEntry is the same object,
            // so it carries its true place.
            ranking.get(i).put("position", i + 1);
            if (i < 3) {
                leaderboard.put(ranking.get(i));
            }
        }
        // The caller is added as a fourth item even when already among the first three; with fewer
        // than three ranked entries, nothing is added. For example, with five entries and the
        // caller fifth, the board shows places 1, 2, 3 and 5.
        if (leaderboard.length() == 3 && myEntry != null) {
            leaderboard.put(myEntry);
        }
        return success("Leaderboard").put("leaderboard", leaderboard);
    }

    // ---- helpers ----

    private static int usage(JSONObject entry) {
        // Ranked entries always have most_used_app, since only users with one are ranked.
        return entry.optJSONObject("most_used_app").optInt("number_of_usage");
    }

    private static JSONObject mostUsedApp(JSONObject user) {
        JSONObject apps = user.optJSONObject("apps");
        JSONObject best = null;
        // An empty apps object has null names(), which the loop checks before reading the length.
        for (int i = 0; apps != null && apps.names() != null && i < apps.names().length(); i++) {
            JSONObject app = apps.optJSONObject(apps.names().optString(i));
            // Only use counts above 0 count, and ties keep the first app found, because the
            // comparison is strict.
            if (app.optInt("number_of_usage") > 0
                    && (best == null || app.optInt("number_of_usage") > best.optInt("number_of_usage"))) {
                best = app;
            }
        }
        return best;
    }

    /**
     * Fills an app's name and icon from app_list when the report left them out.
     */
    private JSONObject withAppInfo(JSONObject app) throws JSONException {
        // The same object is changed and returned, and values already present are kept; a package
        // not in app_list is returned unchanged.
        for (int i = 0; i < appList.length(); i++) {
            JSONObject known = appList.getJSONObject(i);
            if (known.getString("package_name").equals(app.optString("package_name"))) {
                if (!app.has("name")) app.put("name", known.getString("name"));
                if (!app.has("icon")) app.put("icon", known.getString("icon"));
            }
        }
        return app;
    }

    /**
     * Numbers match when their digits (leading zeros dropped) are equal or, with at least seven
     * digits, one ends with the other: "0905 123 456" matches "+421905123456".
     */
    private JSONObject findUser(String number) {
        String digits = digits(number);
        for (Map.Entry<String, JSONObject> user : users.entrySet()) {
            String other = digits(user.getKey());
            // && binds tighter than ||: the first test is equal non-empty digits, the second needs
            // both numbers to have at least seven digits. With "0905 123 456" -> "905123456" and
            // "+421905123456" -> "421905123456", the shorter has 9 digits and ends the longer, so
            // they match.
            if (digits.equals(other) && !digits.isEmpty()
                    || Math.min(digits.length(), other.length()) >= 7 && (digits.endsWith(other) || other.endsWith(digits))) {
                // Users are checked in the order they registered, and the first match wins.
                return user.getValue();
            }
        }
        return null;
    }

    private static String digits(String number) {
        // Every non-digit is removed, then leading zeros: "+0421 905" -> "421905"; null gives "".
        return number == null ? "" : number.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    private int removeAttachments(int messageId) {
        int removed = 0;
        // Locks the map by hand because iterating a synchronized map needs it; the copy of the
        // keys lets entries be removed during the loop.
        synchronized (files) {
            for (String path : new ArrayList<>(files.keySet())) {
                if (path.startsWith("attachments/" + messageId + "/") && files.remove(path) != null) {
                    removed++;
                }
            }
        }
        return removed;
    }

    private void addApp(String name, String packageName, int colour) {
        // "com.whatsapp" -> "com_whatsapp.png", served at uploads/apps/com_whatsapp.png.
        String icon = packageName.replace('.', '_') + ".png";
        try {
            appList.put(new JSONObject().put("name", name).put("package_name", packageName).put("icon", icon));
        } catch (JSONException ignored) {
        }
        files.put("apps/" + icon, png(colour));
    }

    private void addNotification(String type, String trigger, String interval, String repeat, String title, String message) {
        try {
            localNotifications.put(new JSONObject().put("type", type).put("trigger_time", trigger)
                    .put("interval", interval).put("repeat_time", repeat).put("title", title)
                    .put("message", message).put("active", true));
        } catch (JSONException ignored) {
        }
    }

    private static JSONObject success(String message) throws JSONException {
        return new JSONObject().put("status", "success").put("message", message);
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // An empty body is sent with no content by send.
            return new byte[0];
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // With HttpServer, a length of 0 would mean a chunked body of any size, so an empty body
        // is sent as -1, meaning no body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream; it returns 0 only for an empty buffer, which
        // can't happen here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A 16x16 PNG of one colour (ARGB; alpha ignored).
     */
    static byte[] png(int colour) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 16; y++) {
                    // Each PNG scanline starts with a filter byte; 0 means the row's bytes are
                    // stored as they are.
                    deflater.write(0);
                    for (int x = 0; x < 16; x++) {
                        // Red, green and blue are bits 23-16, 15-8 and 7-0 of the colour; the top
                        // byte is not written.
                        deflater.write(new byte[]{(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            // The header gives the size and pixel format that the rows above were written for;
            // changing one needs the other to change too.
            chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The PNG checksum covers the chunk type and data but not the length field.
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(int32(data.length, true));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        // getValue holds the CRC in the low 32 bits of a long; the cast keeps just those bits.
        out.write(int32((int) crc.getValue(), true));
    }

    /**
     * A quarter-second 8 kHz 8-bit mono WAV of a square tone.
     */
    static byte[] wav(int frequency) {
        int samples = 2000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size counts everything after this field: 4 bytes "WAVE", 24 for the fmt
            // chunk and 8 + samples for data, so 36 + 2000 = 2036.
            out.write(int32(36 + samples, false));
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            out.write(int32(16, false));
            out.write(new byte[]{1, 0, 1, 0});           // PCM, mono
            out.write(int32(8000, false));               // sample rate
            out.write(int32(8000, false));               // byte rate
            out.write(new byte[]{1, 0, 8, 0});           // block align, bits per sample
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            out.write(int32(samples, false));
            for (int i = 0; i < samples; i++) {
                // The level flips every 8000 / (2 x frequency) samples; at 220 Hz that is about 18
                // samples high, then 18 low. The largest product, 2000 x 731 x 2, fits well within
                // int.
                out.write((i * frequency * 2 / 8000) % 2 == 0 ? 0xA0 : 0x60);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] int32(int value, boolean bigEndian) {
        // PNG fields are big-endian and WAV fields little-endian, hence the flag.
        return bigEndian
                ? new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value}
                : new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }
}
