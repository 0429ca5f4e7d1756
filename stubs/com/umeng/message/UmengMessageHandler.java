/* Stand-in for the Umeng push SDK (not served by any registry): handles received push messages.
 * This build has no push service, so it is never called with one. */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    private int notificationId = 0;

    /** Shows the notification that getNotification builds for the message, if any. */
    public void dealWithNotificationMessage(Context context, UMessage message) {
        Notification notification = getNotification(context, message);
        if (notification == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(++notificationId, notification);
        }
    }

    /** A message for the app itself; nothing is shown. */
    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    /** The notification to show for a message; none by default. */
    public Notification getNotification(Context context, UMessage message) {
        return null;
    }
}
