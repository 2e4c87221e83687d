package sk.talberel.messenger.api;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.EncryptionUtils;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.MessengerAppViewModel;
import sk.talberel.messenger.models.Region;

/**
 * Talks to the app's backend (Config.getServerUrl()): each call POSTs a JSON object to server URL +
 * endpoint name and reads a JSON object back. Requests run on a background thread; handlers are
 * called on the main thread. Once the device is verified every request carries its number as
 * "my_phone_number".
 */
public class ApiClient {
    /**
     * 15 s to connect and 30 s to read the answer, both in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Threads are created as needed and idle ones reused, so a burst of calls, such as one per
     * contact, runs in parallel.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ApiClientListener {
        /**
         * @param result the answer, or null when there is none
         */
        void onComplete(Object result);
    }

    /**
     * What one request got: a status code (-1 when the server was not reached) and the JSON answer.
     */
    private static class Response {
        /**
         * -1 leads to onNetworkError. 0 is set when the parameters could not be built, which leads
         * to onFailure.
         */
        int statusCode = -1;
        String message = "";
        JSONObject json;
    }

    public static void post(String endpoint, JSONObject params, ApiResponseHandler handler) {
        post(endpoint, () -> params, handler);
    }

    /**
     * Builds the parameters and sends them on a background thread; a failure to build them is
     * reported as onFailure(0, its message).
     */
    private static void post(String endpoint, Callable<JSONObject> params, ApiResponseHandler handler) {
        executor.execute(() -> {
            Response response;
            try {
                // Building the parameters runs here, on the background thread. That covers work
                // such as message::toJSON or reading the device key.
                response = request(endpoint, params.call());
            } catch (Exception e) {
                response = new Response();
                response.statusCode = 0;
                // String.valueOf turns a null exception message into "null".
                response.message = String.valueOf(e.getMessage());
            }
            final Response result = response;
            new Handler(Looper.getMainLooper()).post(() -> deliver(endpoint, result, handler));
        });
    }

    private static void deliver(String endpoint, Response response, ApiResponseHandler handler) {
        if (handler == null) {
            return;
        }
        if (response.statusCode < 0) {
            handler.onNetworkError();
        } else if (response.statusCode / 100 != 2 || response.json == null) {
            handler.onFailure(response.statusCode, response.message);
        } else {
            handler.requestSuccess(endpoint, response.message, response.json);
        }
    }

    /**
     * Sends one request on the calling thread.
     */
    private static Response request(String endpoint, JSONObject params) throws JSONException {
        Response response = new Response();
        AppPreferences preferences = AppPreferences.getInstance();
        if (!TextUtils.isEmpty(preferences.getString("my_phone_number"))) {
            // This adds to the caller's own JSONObject, which then carries the number too.
            params.put("my_phone_number", preferences.getString("my_phone_number"));
            // the server ranks the caller on the leaderboard by the uses this device counted
            if (endpoint.equals("get-leaderboard")) {
                params.put("my_apps", getMyApps());
            }
        }

        String text;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.getServerUrl() + endpoint).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int statusCode = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream, which may be null. read returns
            // "" for a null stream.
            text = read(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            response.statusCode = statusCode;
        } catch (IOException e) {
            // The status stays -1, so the handler gets onNetworkError. That includes a failure
            // while reading after a status was received.
            return response;
        }

        // The raw text stays as the message unless it parses as a JSON object. Then the "message"
        // field replaces it, or "" when that field is absent.
        response.message = text;
        try {
            response.json = new JSONObject(text);
            response.message = response.json.optString("message");
        } catch (JSONException ignored) {
        }
        return response;
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) {
            try (InputStream in = stream) {
                byte[] buffer = new byte[8192];
                // Ends when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The messenger apps of app_list with the number of uses this device recorded for each.
     */
    private static JSONArray getMyApps() throws JSONException {
        ArrayList<App> apps = App.parseArray(AppPreferences.getInstance().getJSONArray("app_list"));
        // A new view model is made for each call. The counts are read synchronously on the request
        // thread.
        MessengerAppViewModel model = new MessengerAppViewModel((Application) AndroidApp.getContext());
        for (App app : apps) {
            Integer count = model.getNumberOfUsage(app.getPackageName());
            // An app with no recorded use counts as 0.
            app.setNumberOfUsage(count == null ? 0 : count);
        }
        return App.toJSONArray(apps);
    }

    /**
     * Gives the listener the public key of the user with this phone number, or null when the
     * number is not registered or the server can't be asked.
     */
    public static void getUser(String address, ApiClientListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("address", address);
        } catch (JSONException ignored) {
        }
        post("get-user", params, new ApiResponseHandler() {
            @Override
            public void requestSuccess(String endpoint, String message, JSONObject response) {
                String publicKey = response.optString("public_key");
                // A missing or empty key is reported like an unregistered number.
                listener.onComplete(TextUtils.isEmpty(publicKey) ? null : publicKey);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                listener.onComplete(null);
            }

            @Override
            public void onNetworkError() {
                listener.onComplete(null);
            }
        });
    }

    /**
     * Registers this device: its verified number, push token and public key, so others can send
     * it free messages.
     */
    public static void savePhoneNumber(Region region) {
        // With no handler, the answer and any failure are dropped.
        post("save-phone-number", () -> new JSONObject()
                .put("phone_number", region.getPhoneNumber())
                .put("push_token", AppPreferences.getInstance().getString("push_token"))
                .put("public_key", EncryptionUtils.getDevicePublicKey()), null);
    }

    /**
     * Sends the message (encrypted when its public key is set); the answer's "id" is the id the
     * server gave it.
     */
    public static void sendFreeMessage(ChatMessage message, ApiResponseHandler handler) {
        post("send-free-message", message::toJSON, handler);
    }

    /**
     * Deletes the messages, with their attachments, from the server. Runs on the calling thread,
     * which must not be the main thread.
     */
    public static void deleteMessages(List<Integer> messageIds) {
        try {
            // Blocks until the server answers or times out. The result is ignored.
            request("delete-messages", new JSONObject().put("ids", new JSONArray(messageIds)));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Deletes the server's copies of a message's attachments, once they are downloaded.
     */
    public static void deleteAttachments(int messageId) {
        JSONObject params = new JSONObject();
        try {
            params.put("message_id", messageId);
        } catch (JSONException ignored) {
        }
        post("delete-attachments", params, null);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndroidApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when there is no active network, or it is not connected.
        return info != null && info.isConnected();
    }
}
