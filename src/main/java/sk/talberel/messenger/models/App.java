/*
 * Models an app entry with a display name, package name, server icon file name, usage count and
 * last-used time. toJSON and parse use the same keys, so lists can be stored with toJSONArray and
 * read back with parseArray. The launcher icon is looked up from the installed package on first
 * request and cached, while getIconUrl builds a server address from the icon name.
 */
package sk.talberel.messenger.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AndroidApp;

public class App {
    /**
     * id and timestamp are not written by toJSON, so after a JSON round trip they are back to 0
     * and null.
     */
    private int id = 0;
    private String name;
    private String packageName;
    private Drawable applicationIcon;
    private String icon;
    private int numberOfUsage = 0;
    /**
     * Starts at 0L rather than null; only the five-argument constructor can set it to null.
     */
    private Long lastUsed = 0L;
    private Long timestamp;

    public App(String applicationName, String packageName, String icon) {
        this.name = applicationName;
        this.packageName = packageName;
        this.icon = icon;
    }

    public App(String applicationName, String packageName, String icon, int numberOfUsage, Long lastUsed) {
        this.name = applicationName;
        this.packageName = packageName;
        this.icon = icon;
        this.numberOfUsage = numberOfUsage;
        this.lastUsed = lastUsed;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.name);
        jsonObject.put("package_name", this.packageName);
        jsonObject.put("icon", this.icon);
        jsonObject.put("number_of_usage", this.numberOfUsage);
        jsonObject.put("last_used", this.lastUsed);
        return jsonObject;
    }

    public static JSONArray toJSONArray(ArrayList<App> applications) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (App app : applications) {
            jsonArray.put(app.toJSON());
        }
        return jsonArray;
    }

    public static ArrayList<App> parseArray(JSONArray jsonArray) throws JSONException {
        int arrayLength = jsonArray.length();
        ArrayList<App> apps = new ArrayList<>();
        for (int i = 0; i < arrayLength; i++) {
            // A malformed element throws and abandons the whole array; no partial list is
            // returned.
            apps.add(App.parse(jsonArray.getJSONObject(i)));
        }
        return apps;
    }

    public static App parse(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when name, package_name or icon is missing; the usage
        // count and last-used time are optional and keep their defaults.
        App app = new App(
                jsonObject.getString("name"),
                jsonObject.getString("package_name"),
                jsonObject.getString("icon")
        );
        if (jsonObject.has("number_of_usage")) {
            app.setNumberOfUsage(jsonObject.getInt("number_of_usage"));
        }
        if (jsonObject.has("last_used")) {
            app.setLastUsed(jsonObject.getLong("last_used"));
        }
        return app;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        if (icon == null) {
            return null;
        }
        // The parts are joined with no separator added, so for icon a.png the result is the server
        // URL followed directly by uploads/apps/a.png.
        return Config.getServerUrl() + "uploads/apps/" + icon;
    }

    public Drawable getApplicationIcon() {
        // A missing package throws NameNotFoundException, which is swallowed and leaves the field
        // null, so the lookup is retried on every call.
        if (applicationIcon == null) {
            try {
                Context context = AndroidApp.getContext();
                PackageManager packageManager = context.getPackageManager();
                applicationIcon = packageManager.getApplicationIcon(this.packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return applicationIcon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfUsage() {
        return numberOfUsage;
    }

    public String getPackageName() {
        return packageName;
    }

    public void incrementNumberOfUsage() {
        this.numberOfUsage++;
    }

    public Long getLastUsed() {
        return lastUsed;
    }

    public String getFormattedLastUsed() {
        String formattedLastUsed = "";
        // Null gives an empty string; any other value, including the default 0, is formatted as
        // day, short month name and 24-hour time in the default locale.
        if (lastUsed != null) {
            formattedLastUsed = new SimpleDateFormat("dd. MMM HH:mm", Locale.getDefault()).format(lastUsed);
        }
        return formattedLastUsed;
    }

    public void setLastUsed(long lastUsedTimeInMillis) {
        this.lastUsed = lastUsedTimeInMillis;
    }

    public void setNumberOfUsage(int numberOfUsage) {
        this.numberOfUsage = numberOfUsage;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
