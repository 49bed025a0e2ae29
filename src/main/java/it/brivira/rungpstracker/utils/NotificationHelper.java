/*
 * Builds and posts app notifications through two Android 8+ channels created when the helper is
 * constructed. "session_active" carries the ongoing session notice and "other_notifications"
 * carries dismissible messages. The channel ids passed to the builders must match those created in
 * createNotificationChannels. The system NotificationManager is fetched on first use and cached.
 */
package it.brivira.rungpstracker.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import it.brivira.rungpstracker.R;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;

    public NotificationHelper(Context base) {
        super(base);
        createNotificationChannels();
    }


    /**
     * Ongoing, so the user cannot swipe it away, and posted on the low-importance channel. The
     * builder is returned unposted, so the caller can extend it or pass it to showNotification.
     */
    public NotificationCompat.Builder createForegroundNotification(){

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "session_active");
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.foreground_notification_title));
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(getString(R.string.foreground_notification_title));

        return builder;

    }

    /**
     * Auto-cancel dismisses it on tap, and BigTextStyle lets a long message expand beyond one
     * line.
     */
    public NotificationCompat.Builder createNotification(String title, String message){

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "other_notifications");
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        return builder;

    }

    /**
     * Posting again with the same id replaces the earlier notification.
     */
    public void showNotification(int id, NotificationCompat.Builder builder){
        getNotificationManager().notify(id, builder.build());
    }

    public void cancelNotification(int id){
        getNotificationManager().cancel(id);
    }

    @TargetApi(26)
    private void createNotificationChannels(){

        // Below Android 8 channels do not exist and the builders' channel id is ignored.
        // Re-creating a channel with an existing id only updates its name, so building a new
        // helper keeps any settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for active session notifications
            NotificationChannel sessionActiveChannel = new NotificationChannel("session_active", getString(R.string.notification_channel_session_active), NotificationManager.IMPORTANCE_LOW);
            sessionActiveChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().createNotificationChannel(sessionActiveChannel);

            // create the other notification channel
            NotificationChannel generalNotificationChannel = new NotificationChannel("other_notifications", getString(R.string.notification_channel_other), NotificationManager.IMPORTANCE_DEFAULT);
            generalNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(generalNotificationChannel);

        }

    }

    private NotificationManager getNotificationManager() {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }


}
