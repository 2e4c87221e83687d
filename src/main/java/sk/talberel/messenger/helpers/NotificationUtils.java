package sk.talberel.messenger.helpers;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.ContactDetailActivity;
import sk.talberel.messenger.activities.MoreAppsActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.SubscriptionActivity;
import sk.talberel.messenger.activities.VerificationActivity;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.Contact;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.LocalNotification;
import sk.talberel.messenger.models.Sticker;

/**
 * Builds and posts the app's notifications. On API 26 and up, sound and vibration come from
 * notification channels. Below that, they come from builder defaults.
 */
public class NotificationUtils {
    private static final String MUTED_CHANNEL_ID = "default_channel_muted";
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_GROUP_ID = "default_group";
    private static final String DEFAULT_NAME = "Default";
    private static final String MUTED_CHANNEL_NAME = "Muted";

    /**
     * Fallback id for a sender address that has no digits. It is narrowed to an int when posted.
     */
    public static final Long NOTIFICATION_DEFAULT_ID = 999999999999L;

    private static final String STICKERS_GROUP_ID = "stickers_group";

    /**
     * Posts the notification for an incoming message. Its id comes from the sender's digits, so a
     * newer message from the same sender replaces the older one.
     */
    public static void createMessageNotification(ContactInfo contactInfo, ChatMessage message) {
        // do not create notifications in case an inbox notifications are disabled
        if (!AppPreferences.getInstance().getBoolean("notifications", true)) return;

        Context context = AndroidApp.getContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        ArrayList<String> mutedAddresses = Helper.getMutedAddresses();
        Sticker sticker = message.getSticker();
        Bitmap largeImage = null;
        String messageSubject;

        Intent intent = new Intent();
        intent.setClass(context, ChatActivity.class);
        intent.setAction(ChatActivity.class.getName());

        // When the message comes from the app's own name while verification is on screen, a flag
        // is stored and the chat opens on the code-entry fragment.
        if (VerificationActivity.isActive && message.getAddress().equals(context.getString(R.string.app_name))) {
            AppPreferences.getInstance().setBoolean("verification_sms_received", true);
            intent.putExtra("fragment_enter_code", true);
        }

        intent.putExtra("address", message.getAddress());
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(intent);
        // The request code comes from the sender's address, so each sender's notification keeps
        // its own PendingIntent. FLAG_UPDATE_CURRENT lets a newer message from the same sender
        // replace the extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(message.getAddress().hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = DEFAULT_CHANNEL_ID;
        // Channel ids only matter from API 26. A muted address wins over a sticker channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // check if the address is muted and send it to the muted channel
            if (mutedAddresses.contains(message.getAddress())) {
                channelId = MUTED_CHANNEL_ID;
            } else if (sticker != null) {
                // The sticker key doubles as the channel id. A channel with that id is created in
                // createGroupsAndChannels.
                channelId = sticker.getKey();
            }
        }

        String authorName = TextUtils.isEmpty(contactInfo.getName()) ? message.getAddress() : contactInfo.getName();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(authorName)
            .setContentText(message.getCleanBody())
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Sticker or attachment messages get an image and a subject line. Plain text messages use
        // the expanded-text style instead.
        if (sticker != null || message.getAttachments().size() > 0) {
            if (sticker != null) {
                largeImage = sticker.getImageFile();
                messageSubject = "sound sticker";
            } else {
                Attachment attachment = message.getAttachments().get(0);
                // An image is decoded from its file. Other types only change the subject text.
                if (attachment.getType() == Attachment.TYPE_IMAGE) {
                    messageSubject = "an attachment";
                    largeImage = BitmapFactory.decodeFile(attachment.getFile(context).getPath());
                } else { // voice or video
                    messageSubject = attachment.isVideo() ? "video message" : "voice message";
                }
            }

            if (TextUtils.isEmpty(message.getCleanBody())) {
                // With no text body, the content becomes a sentence saying the author sent the
                // given kind of item.
                builder.setContentText(context.getString(R.string.user_sent_attachment, authorName, messageSubject));
            }

            if (largeImage != null) {
                // small image in corner
                builder.setLargeIcon(Helper.createNotificationLargeIcon(largeImage));
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        // large image after expanding notification
                        .bigPicture(Helper.createNotificationBigPicture(largeImage))
                        .bigLargeIcon(null)
                        .setSummaryText(message.getCleanBody()));
            }

            if (mutedAddresses.contains(message.getAddress())) {
                // set notification without sound
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            } else if (sticker != null) {
                // if it's a default sticker -> only vibrate and lights
                if (sticker.getKey().equals("default")) {
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // else - play custom sound
                    // Below API 26 there is no channel, so the sticker's own sound is started here,
                    // at the same moment the notification is built. From API 26 the sticker's
                    // channel plays it.
                    sticker.getSoundFile().start();
                }
            }
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.getCleanBody()));

            if (mutedAddresses.contains(message.getAddress())) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            } else { // set default notification settings
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
        }

        // check for old android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // set vibrate, play default sound for api 26 and up, sound is being set in notification channel
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

            NotificationChannel channel;
            if (mutedAddresses.contains(message.getAddress())) {
                // get default notification channel without sound
                channel = notificationManager.getNotificationChannel(MUTED_CHANNEL_ID);
            } else {
                if (sticker == null) {
                    // get default notification channel
                    channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                } else {
                    if (sticker.getKey().equals("default")) {
                        // get default notification channel
                        channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                    } else {
                        // get option notification channel by sticker key
                        channel = notificationManager.getNotificationChannel(sticker.getKey());
                    }
                }
            }

            // A missing channel triggers creation of all the base channels and of the stored
            // stickers' channels. Any exception there is ignored and the notification is still posted.
            if (channel == null) {
                try {
                    // create/update all channels
                    createGroupsAndChannels(AppPreferences.getInstance().getJSONArray("stickers"));
                    channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
                    // if there is a default channel - create notification with it
                    if (channel != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                } catch (Exception ignore) {
                }
            } else {
                // create notification with a retrieved channel
                notificationManager.createNotificationChannel(channel);
            }
        }

        Long id;
        try {
            // Every non-digit is stripped from the address. For "+421 900 123 456" this gives
            // 421900123456.
            id = Long.parseLong(message.getAddress().replaceAll("[^\\d]", ""));
        } catch (Exception ignore) {
            id = NOTIFICATION_DEFAULT_ID;
        }
        // set a notification for new sms messages
        notificationManager.notify(id.intValue(), builder.build());
    }

    /**
     * Promotional notification whose target screen depends on the type. Unknown types open
     * MoreAppsActivity.
     */
    public static void createLocalNotification(Context context, LocalNotification localNotification) {
        // do not create notifications in case an inbox notifications are disabled
        if (!AppPreferences.getInstance().getBoolean("notifications", true)) return;
        // do not create notifications in case of a non active notification
        if (!localNotification.isActive()) return;

        // get notification manager from the system service
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Intent intent;
        Class<?> cls;
        switch (localNotification.getType()) {
            case "unlock_feature":
                intent = new Intent(context, ChatListActivity.class);
                intent.putExtra("show_unlock_feature", true);

                cls = ChatListActivity.class;
                break;
            case "premium_membership":
                intent = new Intent(context, SubscriptionActivity.class);

                cls = SubscriptionActivity.class;
                break;
            case "sound_stickers":
                intent = new Intent(context, StickersActivity.class);

                cls = StickersActivity.class;
                break;
            default:
                intent = new Intent(context, MoreAppsActivity.class);

                cls = MoreAppsActivity.class;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(cls);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Always posted on the default channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(localNotification.getTitle())
            .setContentText(localNotification.getMessage())
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(localNotification.getMessage()));

        // check for old android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
            set vibrate, play default sound for api 26 and up,
            sound is being set in notification channel
            */
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

            // the default channel may not exist yet (nothing has posted or downloaded stickers)
            createGroupsAndChannels(new JSONArray());
            // get default notification channel
            NotificationChannel channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            // create notification with a retrieved channel
            notificationManager.createNotificationChannel(channel);
        }

        // show the local notification
        notificationManager.notify(0, builder.build());
    }

    /**
     * Announces new stickers and clears the downloaded flag so the sticker screen fetches them
     * again.
     */
    public static void createNewStickersNotification(String title, String message) {
        // do not create notifications in case an inbox notifications are disabled
        if (!AppPreferences.getInstance().getBoolean("notifications", true)) return;

        Context context = AndroidApp.getContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // reset prefs for the new stickers
        AppPreferences.getInstance().setBoolean("stickers_downloaded", false);

        Intent intent = new Intent();
        intent.setClass(context, StickersActivity.class);
        intent.setAction(StickersActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StickersActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_stickers_badge);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLargeIcon(bmp)
            .setStyle(new NotificationCompat.BigPictureStyle()
                // large image after expanding notification
                .bigPicture(Helper.createNotificationBigPicture(bmp))
                .bigLargeIcon(null)
                .setSummaryText(message));

        // check for old android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
            set vibrate, play default sound for api 26 and up,
            sound is being set in notification channel
            */
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

            // the default channel may not exist yet (nothing has posted or downloaded stickers)
            createGroupsAndChannels(new JSONArray());
            // get default notification channel
            NotificationChannel channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            // create notification with a retrieved channel
            notificationManager.createNotificationChannel(channel);
        }

        // show a notification for new sticker updates
        notificationManager.notify(0, builder.build());
    }

    /**
     * Tells the user that a contact has registered. The "%s" placeholders in messageTemplate are
     * replaced with the contact name, or with the address when no contact is found.
     */
    public static void createNewFriendRegisteredNotification(String title, String messageTemplate, String address) {
        // do not create notifications in case an inbox notifications are disabled
        if (!AppPreferences.getInstance().getBoolean("notifications", true)) return;

        Context context = AndroidApp.getContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        Contact contact = Helper.getContactByPhoneNumber(address);
        String contactName = contact == null ? address : contact.getName();
        // skip the notification when no contact name is available
        if (TextUtils.isEmpty(contactName)) return;

        // replace takes both arguments literally, so a "$" or "\" in the contact name stays as is.
        String message = messageTemplate.replace("%s", contactName);

        Intent intent = new Intent();
        intent.setClass(context, ContactDetailActivity.class);
        intent.setAction(ContactDetailActivity.class.getName());
        intent.putExtra("address", address);
        intent.putExtra("contact_is_registered", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ContactDetailActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message));

        // check for old android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
            set vibrate, play default sound for api 26 and up,
            sound is being set in notification channel
            */
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

            // the default channel may not exist yet (nothing has posted or downloaded stickers)
            createGroupsAndChannels(new JSONArray());
            // get default notification channel
            NotificationChannel channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            // create notification with a retrieved channel
            notificationManager.createNotificationChannel(channel);
        }

        // show a notification about the registered friend
        notificationManager.notify(0, builder.build());
    }

    /**
     * Creates the groups and the channels that do not exist yet, and does nothing below API 26.
     * Channels that already exist are left unchanged, because the system fixes a channel's sound
     * and vibration after creation.
     */
    public static void createGroupsAndChannels(JSONArray stickers) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = AndroidApp.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        List<NotificationChannelGroup> channelGroups = notificationManager.getNotificationChannelGroups();
        // groups are empty
        if (channelGroups.size() == 0) {
            // init new default group
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(DEFAULT_GROUP_ID, DEFAULT_NAME);
            channelGroups.add(notificationChannelGroup);

            notificationChannelGroup = new NotificationChannelGroup(STICKERS_GROUP_ID, context.getText(R.string.live_stickers));
            channelGroups.add(notificationChannelGroup);

            // create all channel groups at once
            notificationManager.createNotificationChannelGroups(channelGroups);
        }

        // parse required stickers
        ArrayList<Sticker> parsedStickers = new ArrayList<>();
        // On a JSON error the list stays empty, so only the fixed channels below are created.
        try {
            parsedStickers = Sticker.parseArray(stickers);
        } catch (JSONException ignore) {
        }

        for (Sticker sticker : parsedStickers) {
            // create a new channel and stickers sound for it
            if (notificationManager.getNotificationChannel(sticker.getKey()) == null) {
                NotificationChannel channel = new NotificationChannel(sticker.getKey(), sticker.getName(), NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setGroup(STICKERS_GROUP_ID);
                // Pattern in milliseconds: wait 0, vibrate 250, pause 250, vibrate 250.
                channel.setVibrationPattern(new long[]{0, 250, 250, 250});

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
                channel.setSound(sticker.getSoundFileUri(), audioAttributes);

                notificationManager.createNotificationChannel(channel);
            }
        }

        // the name of the default sticker is key -"default"
        if (notificationManager.getNotificationChannel("default") == null) {
            NotificationChannel channel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setGroup(STICKERS_GROUP_ID);
            channel.setVibrationPattern(new long[]{0, 250, 250, 250});

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);

            notificationManager.createNotificationChannel(channel);
        }

        if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            // create a new channel with a built in sound
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setGroup(DEFAULT_GROUP_ID);
            channel.setVibrationPattern(new long[]{0, 250, 250, 250});

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);

            notificationManager.createNotificationChannel(channel);
        }

        // IMPORTANCE_LOW and no setSound call mean posts on this channel make no sound.
        if (notificationManager.getNotificationChannel(MUTED_CHANNEL_ID) == null) {
            // create a new channel without a sound
            NotificationChannel channel = new NotificationChannel(MUTED_CHANNEL_ID, MUTED_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setGroup(DEFAULT_GROUP_ID);
            channel.setVibrationPattern(new long[]{0, 250, 250, 250});

            notificationManager.createNotificationChannel(channel);
        }
    }
}
