/*
 * Looks up an Android notification channel by ID and creates it with localized name and
 * description only when it does not exist yet, then returns the ID to use when posting
 * notifications. The system keeps an existing channel's importance and sound once it is created,
 * so the settings here apply only on first creation. NotificationChannel and
 * getNotificationChannel need Android 8.0 (API 26) or later.
 */
package net.talromex.android.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import net.talromex.android.lib.common.R;

/**
 * Notification utility functions.
 */

public class NotificationUtils {

    public static final String DEFAULT_CHANNEL_ID = "default_channel_id";
    public static final String URGENT_CHANNEL_ID = "urgent_channel_id";
    public static final String LOW_PRIORITY_CHANNEL_ID = "low_priority_channel_id";
    public static final String STATUS_CHANNEL_ID = "status_channel_id";

    /** Create a notification channel if needed and return the ID of it. */
    public static String getOrCreateNotificationChannel(Context context, String channelId) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            String name, description;
            // An ID that matches no case falls into the default branch, so an unknown ID such as
            // "foo" creates or reuses the default channel and returns DEFAULT_CHANNEL_ID instead
            // of "foo".
            switch (channelId) {
                case DEFAULT_CHANNEL_ID:
                default:
                    name = context.getString(R.string.channel_name);
                    description = context.getString(R.string.channel_description);
                    channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    break;
                case LOW_PRIORITY_CHANNEL_ID:
                    name = context.getString(R.string.low_priority_channel_name);
                    description = context.getString(R.string.low_priority_description);
                    channel = new NotificationChannel(LOW_PRIORITY_CHANNEL_ID, name,
                            NotificationManager.IMPORTANCE_LOW);
                    // Setting a null sound makes the channel silent, even though its importance
                    // would otherwise allow one.
                    channel.setSound(null, null);
                    break;
                case STATUS_CHANNEL_ID:
                    name = context.getString(R.string.channel_name_status);
                    description = context.getString(R.string.channel_description_status);
                    channel = new NotificationChannel(STATUS_CHANNEL_ID, name,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    // The status channel keeps default importance but plays no sound.
                    channel.setSound(null, null);
                    break;
            }
            // Every branch leaves name and description set, so the description is applied
            // whichever channel was chosen.
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }

        // The channel's own ID is returned, which for an unknown requested ID is the default
        // channel's ID.
        return channel.getId();
    }
    /**
     * Shorthand for the default channel.
     */
    public static String getOrCreateNotificationChannel(Context context) {
        return getOrCreateNotificationChannel(context, DEFAULT_CHANNEL_ID);
    }

    /** Create an urgent notification channel if needed and return the ID of it. */
    public static String getOrCreateUrgentNotificationChannel(Context context,
                                                              Uri notificationSoundUri) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(URGENT_CHANNEL_ID);
        // The sound URI matters only on this first creation; later calls with a different URI find
        // the channel and return its ID unchanged.
        if (channel == null) {
            String name = context.getString(R.string.urgent_channel_name);
            String description = context.getString(R.string.urgent_channel_description);
            // High importance lets the system make a sound and pop the notification up on screen.
            channel = new NotificationChannel(URGENT_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // With no URI the channel keeps the system default notification sound instead of being
            // silenced.
            if (notificationSoundUri != null) {
                channel.setSound(notificationSoundUri, audioAttributes);
            }
            notificationManager.createNotificationChannel(channel);
        }

        return channel.getId();
    }
}
