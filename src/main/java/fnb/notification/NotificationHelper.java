/*
 * Posts notifications through the context's platform NotificationManager; each getInstance call
 * makes a new helper.
 */
package fnb.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Shows the app's notifications.
 */
public final class NotificationHelper {

    private final NotificationManager manager;

    private NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A helper for the context's notification manager.
     */
    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context);
    }

    public void show(int id, Notification notification) {
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, notification);
    }
}
