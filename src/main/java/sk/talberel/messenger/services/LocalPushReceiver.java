/*
 * Schedules and handles local reminder notifications through AlarmManager broadcasts aimed back at
 * this receiver. setLocalNotifications reads the stored JSON list. For each entry with a positive
 * trigger time it arms a one-shot alarm on the notification's request code and a repeating alarm
 * on request code plus 10, and both intents carry only the type extra. When an alarm fires,
 * onReceive looks the notification up by type and either shows it or, once a preference flag says
 * its goal was met, cancels the repeating alarm. If showing it left the notification marked
 * changed, the repeating alarm is re-armed and the cleared flag is saved back to preferences.
 */
package sk.talberel.messenger.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.LocalNotification;
import sk.talberel.messenger.models.Sticker;

public class LocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every alarm set in this class puts the type extra, so a broadcast with no extras has
        // nothing to look up.
        if(intent.getExtras() == null)
            return;

        String type = intent.getExtras().getString("type");

        // A JSONException thrown anywhere in this block ends the broadcast silently, with no
        // rescheduling.
        try {
            LocalNotification notification = LocalNotification.getByType(type);
            boolean needToUpdateSchedule;

            if(notification == null || notification.getType() == null)
                return;

            // The first three types share one rule: a preference flag that marks the goal as
            // reached cancels the repeating alarm, and otherwise the notification is shown.
            // sound_stickers shows only while Sticker.needToUnlock() is true and never cancels its
            // alarm.
            switch (notification.getType()){
                case "unlock_feature":
                    if (AppPreferences.getInstance().getBoolean("device_paired")) {
                        cancelScheduledRepeatingAlarm(context, notification);
                        needToUpdateSchedule = false;
                    } else {
                        NotificationUtils.createLocalNotification(context, notification);
                        // isChanged is read after the notification is shown, so a change made
                        // while showing it triggers the reschedule below.
                        needToUpdateSchedule = notification.isChanged();
                    }
                    break;
                case "premium_membership":
                    if (AppPreferences.getInstance().getBoolean("subscription_active")) {
                        cancelScheduledRepeatingAlarm(context, notification);
                        needToUpdateSchedule = false;
                    } else {
                        NotificationUtils.createLocalNotification(context, notification);
                        needToUpdateSchedule = notification.isChanged();
                    }
                    break;
                case "more_apps":
                    if (AppPreferences.getInstance().getBoolean("more_apps_visited")) {
                        cancelScheduledRepeatingAlarm(context, notification);
                        needToUpdateSchedule = false;
                    } else {
                        NotificationUtils.createLocalNotification(context, notification);
                        needToUpdateSchedule = notification.isChanged();
                    }
                    break;
                case "sound_stickers":
                    if (Sticker.needToUnlock()) {
                        NotificationUtils.createLocalNotification(context, notification);
                        needToUpdateSchedule = notification.isChanged();
                    } else {
                        needToUpdateSchedule = false;
                    }
                    break;
                // Unknown types return here, so needToUpdateSchedule is assigned on every path
                // that reaches the check below.
                default:
                    return;
            }


            if (needToUpdateSchedule) {
                updateScheduleAlarm(context, notification);
            }
        } catch (JSONException ignored) {

        }
    }

    /**
     * Cancelling first lets the new start time and interval replace the old repeating alarm.
     * Clearing and saving the changed flag keeps the next firing from rescheduling again.
     */
    private void updateScheduleAlarm(Context context, LocalNotification notification) {
        cancelScheduledRepeatingAlarm(context, notification);
        scheduleRepeatingAlarm(context, notification);
        notification.setChanged(false);
        LocalNotification.updateNotificationInPrefs(notification);
    }

    private void cancelScheduledRepeatingAlarm(Context context, LocalNotification notification) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null)
            return;

        Intent i = new Intent(context, LocalPushReceiver.class);
        i.putExtra("type", notification.getType());

        // Request code plus 10, with the same component and type extra, matches the PendingIntent
        // from scheduleRepeatingAlarm, which cancel needs. The one-shot alarm on the plain request
        // code is not touched.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.getRequestCode() + 10, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    private static void scheduleAlarm(Context context, LocalNotification notification) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, LocalPushReceiver.class);
        i.putExtra("type", notification.getType());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.getRequestCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();

        long scheduledTime;
        // A trigger of at least one day with an hour set means whole days ahead at a fixed clock
        // time. For example, a trigger of 2.5 days with hour 9 and minute 30 fires two days from
        // now at 09:30, and the half day is dropped. Otherwise the trigger is a plain millisecond
        // offset from now.
        if (notification.getTriggerTime() >= AlarmManager.INTERVAL_DAY && notification.getHour() > -1) {
            calendar.add(Calendar.DAY_OF_MONTH, (int) (notification.getTriggerTime() / AlarmManager.INTERVAL_DAY));
            calendar.set(Calendar.HOUR_OF_DAY, notification.getHour());
            calendar.set(Calendar.MINUTE, notification.getMinute());

            scheduledTime = calendar.getTimeInMillis();
        } else {
            scheduledTime = calendar.getTimeInMillis() + notification.getTriggerTime();
        }

        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
    }

    private static void scheduleRepeatingAlarm(Context context, LocalNotification notification) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, LocalPushReceiver.class);
        i.putExtra("type", notification.getType());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.getRequestCode() + 10, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();

        long scheduledTime;
        if (notification.getHour() > -1) {
            // With an hour set, the first repeat lands after the trigger days plus the interval
            // days, at the fixed clock time. For example, trigger 1 day, interval 3 days and hour
            // 10 give four days from now at 10:00, then every 3 days. Without an hour, the first
            // repeat comes one interval from now.
            calendar.add(Calendar.DAY_OF_MONTH,(((int) (notification.getTriggerTime() / AlarmManager.INTERVAL_DAY)) + ((int) (notification.getInterval() / AlarmManager.INTERVAL_DAY))));
            calendar.set(Calendar.HOUR_OF_DAY, notification.getHour());
            calendar.set(Calendar.MINUTE, notification.getMinute());

            scheduledTime = calendar.getTimeInMillis();
        } else {
            scheduledTime = System.currentTimeMillis() + notification.getInterval();
        }

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime, notification.getInterval(), pendingIntent);
    }

    public static void setLocalNotifications(Context context){
        List<LocalNotification> notifications = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(AppPreferences.getInstance().getString("local_notifications"));

            // If an entry fails to parse, the loop stops there, but the entries added before it
            // are still scheduled.
            for (int i = 0; i < jsonArray.length(); i++) {
                notifications.add(new LocalNotification().parseJSON(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }

        for(LocalNotification notification: notifications){
            // Entries with a zero or negative trigger time get no alarms at all.
            if(notification.getTriggerTime() > 0) {
                scheduleAlarm(context, notification);
                scheduleRepeatingAlarm(context, notification);
            }
        }
    }
}
