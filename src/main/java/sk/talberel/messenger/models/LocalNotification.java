/*
 * Reads one scheduled local notification, found by its type string, from a JSON array kept in
 * AppPreferences under "local_notifications". parseJSON turns duration strings such as "hour 2"
 * into milliseconds and an "hour:minute" repeat time into separate fields. It keeps the raw
 * strings so toJSON can write them back unchanged. getRequestCode gives a fixed code for each
 * known type. updateNotificationInPrefs clears the stored changed flag for one type and saves the
 * array again.
 */
package sk.talberel.messenger.models;

import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.AppPreferences;

public class LocalNotification {
    /**
     * One code per known type, returned by getRequestCode; an unknown type gets -1.
     */
    private static final int RC_UNLOCK_FEATURE = 0;
    private static final int RC_PREMIUM_MEMBERSHIP = 1;
    private static final int RC_MORE_APPS = 2;
    private static final int RC_SOUND_STICKERS = 3;

    public static final String UNLOCK_FEATURE = "unlock_feature";
    public static final String PREMIUM_MEMBERSHIP = "premium_membership";
    public static final String MORE_APPS = "more_apps";
    public static final String SOUND_STICKERS = "sound_stickers";

    private String type;
    private long triggerTime = 0;
    /**
     * The underscore fields keep the trigger_time and interval strings as read, for toJSON.
     * triggerTime and interval hold the same values in milliseconds.
     */
    private String _triggerTime;
    private long interval;
    private String _interval;
    private String repeatTime;
    /**
     * hour is -1 when there is no repeat time; minute then stays 0.
     */
    private int hour;
    private int minute;
    private String title;
    private String message;
    private boolean changed;
    private boolean active;

    /**
     * If no entry matches, returns a blank instance whose fields keep their defaults, with null
     * strings. A malformed entry makes getJSONObject or parseJSON throw, and the exception reaches
     * the caller.
     */
    public static LocalNotification getByType(String type) throws JSONException {
        LocalNotification localNotification = new LocalNotification();

        JSONArray localNotifications = AppPreferences.getInstance().getJSONArray("local_notifications");

        for (int i =0; i < localNotifications.length(); i++) {
            JSONObject notificationJson = localNotifications.getJSONObject(i);
            if (notificationJson.optString("type").equals(type)) {
                localNotification.parseJSON(notificationJson);
                break;
            }
        }

        return localNotification;
    }

    /**
     * Only the stored changed flag is written, and always as false; the object's own fields are
     * not saved. With no matching type the array is saved unchanged. A JSONException is swallowed,
     * and if it comes before setJSONArray nothing is saved.
     */
    public static void updateNotificationInPrefs(LocalNotification localNotification) {
        try {
            JSONArray notifications = AppPreferences.getInstance().getJSONArray("local_notifications");

            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notificationJson = notifications.getJSONObject(i);

                if (notificationJson.optString("type").equals(localNotification.type)) {
                    notificationJson.put("changed", false);
                    break;
                }
            }

            AppPreferences.getInstance().setJSONArray("local_notifications", notifications);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Every key except changed and active is required. A missing one throws, leaving the fields
     * set so far. repeatTime must be assigned before setRepeatTime reads it. changed and active
     * default to false.
     */
    public LocalNotification parseJSON(JSONObject data) throws JSONException {
        type = data.getString("type");

        _triggerTime = data.getString("trigger_time");
        triggerTime = parseTimeFromString(_triggerTime);

        repeatTime = data.getString("repeat_time");
        setRepeatTime();

        _interval = data.getString("interval");
        interval = parseTimeFromString(_interval);

        title = data.getString("title");
        message = data.getString("message");

        changed = data.optBoolean("changed");
        active = data.optBoolean("active");

        return this;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("type", type);
        data.put("trigger_time", _triggerTime);
        data.put("interval", _interval);
        data.put("repeat_time", repeatTime);
        data.put("title", title);
        data.put("message", message);
        data.put("changed", changed);
        data.put("active", active);

        return data;
    }

    /**
     * Expects "<unit> <count>", unit first. For example, "day 3" gives 3 × 86,400,000 =
     * 259,200,000 ms. An unknown unit counts as seconds. A missing count or one that is not a
     * number throws, and the count must fit in an int.
     */
    private long parseTimeFromString(String timeString) {
        String[] parts = timeString.split("\\s+");
        long count = Integer.valueOf(parts[1]);
        String unit = parts[0];
        long timeMillis;

        switch (unit) {
            case "day":
                timeMillis = DateUtils.DAY_IN_MILLIS;
                break;

            case "hour":
                timeMillis = DateUtils.HOUR_IN_MILLIS;
                break;

            case "minute":
                timeMillis = DateUtils.MINUTE_IN_MILLIS;
                break;

            default:
                timeMillis = DateUtils.SECOND_IN_MILLIS;
        }

        return count * timeMillis;
    }

    /**
     * For example, "08:30" gives hour 8 and minute 30. Null or empty gives hour -1.
     */
    private void setRepeatTime() {
        if (TextUtils.isEmpty(repeatTime)) {
            hour = -1;
            return;
        }

        String[] repeatTimeParts = repeatTime.split(":");

        hour = Integer.valueOf(repeatTimeParts[0]);
        minute = Integer.valueOf(repeatTimeParts[1]);
    }

    /**
     * Two notifications are equal when their repeat time strings match, with two nulls counting as
     * equal, and their intervals in milliseconds match. Type, text, trigger time and flags are
     * ignored.
     */
    @Override
    public boolean equals(@Nullable Object object) {
        if (!(object instanceof LocalNotification)) {
            return false;
        }

        LocalNotification notification = (LocalNotification) object;
        // Re-parses this side's interval string while the other side uses its cached value; both
        // come from the same parse for parsed objects. An instance with no stored entry has null
        // strings and an interval of 0.
        long interval = this._interval == null ? 0 : parseTimeFromString(this._interval);

        return TextUtils.equals(notification.repeatTime, this.repeatTime)
                && notification.getInterval() == interval;
    }

    public String getType() {
        return type;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getInterval() {
        return interval;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public int getRequestCode() {
        // Matching on a null type, as in the blank instance from getByType, throws.
        switch (type) {
            case SOUND_STICKERS:
                return RC_SOUND_STICKERS;

            case UNLOCK_FEATURE:
                return RC_UNLOCK_FEATURE;

            case PREMIUM_MEMBERSHIP:
                return RC_PREMIUM_MEMBERSHIP;

            case MORE_APPS:
                return RC_MORE_APPS;

            default:
                return -1;
        }
    }

}
