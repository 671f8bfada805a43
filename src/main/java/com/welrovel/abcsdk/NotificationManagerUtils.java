/*
 * Tells whether the system lets this app post notifications, for the settings screen.
 */
package com.welrovel.abcsdk;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationManagerUtils {

    /**
     * Before API 24 there is no per-app switch that can be read, so notifications count as on.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
        return true;
    }
}
