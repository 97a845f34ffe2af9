/*
 * Registers the high-importance channel under CHANNEL_ID on Android 8 and later, where a post to a
 * missing channel is not shown; older versions have no channels, so init does nothing there.
 */
package s8;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Creates the channel NotificationBuilder posts to; creating it again changes nothing.
 */
public class SdkInitializer {
    public static final String CHANNEL_ID = "default";

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
