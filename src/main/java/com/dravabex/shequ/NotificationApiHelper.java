/*
 * Wraps two newer platform calls: the NotificationChannel constructor (API 26) and startForeground
 * with a service type (API 29). VoiceCallService checks the SDK level before calling either.
 */
package com.dravabex.shequ;

import android.app.Notification;
import android.app.NotificationChannel;

public final class NotificationApiHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void startForegroundWithType(VoiceCallService service, int notificationId,
                                               Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
