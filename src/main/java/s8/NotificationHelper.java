/*
 * Holds one eagerly built, stateless instance whose cancel removes a posted notification by the id
 * it was shown with; an id that was never shown changes nothing.
 */
package s8;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {
    private static final NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return instance;
    }

    public void cancel(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
