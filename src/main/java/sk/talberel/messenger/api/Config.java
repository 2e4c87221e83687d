package sk.talberel.messenger.api;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * Where the backend is. The address is the string resource server_url; a preference of the same
 * name, when set, takes its place (runs and tests point it at the server on this machine).
 */
public class Config {
    public static final String SERVER_URL_KEY = "server_url";

    /**
     * @return the backend's base address, ending with "/"
     */
    public static String getServerUrl() {
        String url = AppPreferences.getInstance().getString(SERVER_URL_KEY);
        // An empty preference falls back to the resource.
        if (url.isEmpty()) {
            url = AndroidApp.getContext().getString(R.string.server_url);
        }
        // A value ending in ":8080" gets a "/" added, so endpoint names can be appended directly.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Uploaded files are served by the backend itself, under uploads/.
     */
    public static String getUploadsUrl() {
        // The same base address as the API requests.
        return getServerUrl();
    }
}
