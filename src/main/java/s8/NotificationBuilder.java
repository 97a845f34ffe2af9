/*
 * Turns each incoming RemoteMessage into one posted notification on SdkInitializer's channel. show
 * takes a fresh id from the shared static counter and builds a tap intent that carries the data
 * map as JSON. It wraps that intent in a PendingIntent keyed by the id and posts under the same
 * id, showing the count fixed at construction as the notification number.
 */
package s8;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a push; its tap opens the given activity with the extras MainActivity.handleNotification
 * reads. Each notification has its own id and its own PendingIntent.
 */
public class NotificationBuilder {
    /**
     * Seeded from the clock cut to an int, so a new process likely starts away from the last run's
     * ids; incrementAndGet gives each show a distinct id even across threads.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private final Context context;
    private final int pushCount;

    public NotificationBuilder(Context context, int pushCount) {
        this.context = context;
        this.pushCount = pushCount;
    }

    /** Title and text come from the notification part, else from the data. */
    public void show(RemoteMessage message, Class<?> activityClass) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // When a notification part exists, its title and body are used even if null; the data's
        // title and body are read only when that part is absent.
        String title = notification != null ? notification.getTitle() : data.get("title");
        String text = notification != null ? notification.getBody() : data.get("body");
        int notificationId = nextId.incrementAndGet();

        Intent intent = new Intent(context, activityClass);
        // Together these flags bring an existing instance of the activity to the top and hand it
        // the tap through onNewIntent instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AudienceNotiClick", true);
        intent.putExtra("notificationId", String.valueOf(notificationId));
        intent.putExtra("trackingId", data.get("trackingId"));
        intent.putExtra("sentTime", message.getSentTime());
        intent.putExtra("remoteMessage", new JSONObject(data).toString());
        // Using the notification id as request code keeps the PendingIntents apart; with one
        // shared code, FLAG_UPDATE_CURRENT would rewrite earlier notifications' extras with the
        // newest.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SdkInitializer.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(pushCount)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
