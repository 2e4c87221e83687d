package sk.talberel.messenger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import sk.talberel.messenger.TestDevice;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * The reminders of local_notifications: scheduled as alarms, and each alarm posting its reminder
 * until the feature it advertises is used, then cancelling its repeating alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushReceiverTest {
    private static final String[] TYPES = {"unlock_feature", "premium_membership", "more_apps", "sound_stickers"};

    private Context context;
    private AppPreferences preferences;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        preferences = AppPreferences.getInstance();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestDevice.createChannelGroups();

        JSONArray list = new JSONArray();
        for (String type : TYPES) {
            list.put(new JSONObject().put("type", type).put("trigger_time", "day 1").put("interval", "day 2")
                    .put("repeat_time", "18:30").put("title", "Title " + type).put("message", "Text")
                    .put("active", true).put("changed", type.equals("more_apps")));
        }
        preferences.setJSONArray("local_notifications", list);
        LocalPushReceiver.setLocalNotifications(context);
    }

    @Test
    public void eachTypePostsItsReminderWhileTheFeatureIsUnused() throws Exception {
        assertEquals(8, alarms.getScheduledAlarms().size());

        for (String type : TYPES) {
            alarm(type);
            assertEquals("Title " + type, shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        }

        // a changed reminder is scheduled again and stored as unchanged
        assertEquals(8, alarms.getScheduledAlarms().size());
        assertFalse(preferences.getJSONArray("local_notifications").getJSONObject(2).getBoolean("changed"));
    }

    @Test
    public void aUsedFeatureCancelsItsRepeatingAlarmWithoutPosting() {
        preferences.setBoolean("device_paired", true);
        preferences.setBoolean("more_apps_visited", true);
        preferences.setBoolean("stickers_downloaded", true);
        preferences.setLong("last_stickers_downloaded", System.currentTimeMillis());

        alarm("unlock_feature");
        alarm("more_apps");
        alarm("sound_stickers");
        alarm("unknown");

        assertEquals(0, shadowOf(notifications).size());
        assertEquals(6, alarms.getScheduledAlarms().size());
    }

    /** The alarm's broadcast, delivered to the receiver the manifest declares. */
    private void alarm(String type) {
        context.sendBroadcast(new Intent(context, LocalPushReceiver.class).putExtra("type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
