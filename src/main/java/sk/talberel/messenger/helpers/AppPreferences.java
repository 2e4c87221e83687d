package sk.talberel.messenger.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's settings and cached server data, kept in one SharedPreferences file.
 */
public class AppPreferences {
    private static final String PREFERENCES_NAME = "app_preferences";

    /**
     * Holds no context itself, so it can exist before the Application's onCreate. Storage is
     * reached only on each call.
     */
    private static final AppPreferences instance = new AppPreferences();

    /**
     * Android keeps one SharedPreferences object per name, so this asks the app's context each time.
     */
    private static SharedPreferences preferences() {
        // Needs AndroidApp.onCreate to have run first, since getContext() is null before then.
        return AndroidApp.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but the next read in this process already sees
        // the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A missing value reads as an empty string.
     */
    public String getString(String key) {
        return preferences().getString(key, "");
    }

    public void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        // A missing value reads as 0, e.g. "last_stickers_downloaded" before the first download.
        return preferences().getLong(key, 0);
    }

    public void setLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * A missing array reads as an empty one; a stored value that is no array throws.
     */
    public JSONArray getJSONArray(String key) throws JSONException {
        // Stored as text. setJSONArray writes toString(), which this constructor parses back.
        return new JSONArray(preferences().getString(key, "[]"));
    }

    public void setJSONArray(String key, JSONArray value) {
        setString(key, value.toString());
    }
}
