package com.example.yamen.rassed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Wraps a Context to create the app's notification channel and build notifications posted to it.
 * The channel is created in the constructor, so every instance (re)registers it.
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.example.yamen.rassed";
    public static final String ANDROID_CHANNEL_NAME = "RASSED CHANNEL";

    public NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        createChannels();
    }

    /**
     * NotificationChannel exists only from API 26. Registering the same ID again does not change
     * importance, lights or vibration on a channel that already exists.
     */
    public void createChannels() {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(true);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.YELLOW);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        androidChannel.setShowBadge(true);
        // From API 26 the channel's sound is the one played, whatever a notification's builder sets.
        androidChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());


        getManager().createNotificationChannel(androidChannel);

    }

    /**
     * Fetches the system NotificationManager once and keeps it for later calls.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Builds a notification that stays after being tapped and shows an indeterminate progress bar.
     * setProgress(0, 0, true) means no max and no current value.
     */
    public Notification.Builder getChannelNotification(String title, String body) {
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setAutoCancel(false)
                .setContentText(body)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.smalllogo)
                .setProgress(0,0,true)
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setNumber(1)
                .setAutoCancel(false);

    }
    /**
     * Builds a notification with a custom sound from the app's resources. Unlike the one above, it
     * is dismissed when tapped.
     */
    public  Notification.Builder getChannelBeepNotification(String title,String body){
        return new Notification.Builder(getApplicationContext(),ANDROID_CHANNEL_ID)

                .setContentText(body)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.smalllogo)
                .setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.notification))
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setNumber(1)
                .setAutoCancel(true);
    }



}
