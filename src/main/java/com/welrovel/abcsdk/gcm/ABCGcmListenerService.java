/*
 * Turns incoming GCM messages into system notifications. onMessageReceived reads the message text
 * and an optional bulletin_id, then posts a notification only when the in-app push preference is
 * on. generateNotification is public and static, so it can also be called directly with an
 * Application. Tapping the notification opens the activity class named in the SDK manager's
 * config, carrying the bulletin id when there is one.
 */
package com.welrovel.abcsdk.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renvovia.abcsdk.R;
import com.welrovel.abcsdk.ABCPreferences;
import com.welrovel.abcsdk.ABCSDKManagerImpl;
import com.google.android.gms.gcm.GcmListenerService;

public class ABCGcmListenerService extends GcmListenerService {
    private static final String TAG = ABCGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        final String message = data.getString("message");
        Long bulletinId = null;

        if (data.containsKey("bulletin_id")) {
            try {
                // A missing or non-numeric id leaves bulletinId null, and the notification is
                // still shown without it.
                bulletinId = Long.parseLong(data.getString("bulletin_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "bulletinId: " + bulletinId);

        if (ABCPreferences.isPushNotificationEnabled(this)) {
            generateNotification(getApplication(), message, bulletinId);
        }
    }

    public static void generateNotification(Application context, String message, Long bulletinId) {
        int icon = R.drawable.ic_notification;
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, ABCSDKManagerImpl.getInstance(context).getConfig().notificationReceiverClass);
        if (bulletinId != null) {
            notificationIntent.putExtra("bulletinId", bulletinId);
        }
        // The same code keys both the PendingIntent and the notification id. A newer message for
        // the same bulletin therefore replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes
        // its extras. All messages without an id share 0, and ids beyond int range keep only their
        // low 32 bits.
        int requestCode = (bulletinId != null) ? bulletinId.intValue() : 0;

        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, requestCode,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(intent)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setWhen(when);

        Notification notification = builder.getNotification();
        notificationManager.notify(requestCode, notification);
    }
}
