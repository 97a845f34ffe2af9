/*
 * Handles each incoming FCM message: raises a stored push count and the launcher badge, and lets
 * CleverTap draw its own pushes. Every other message is shown through NotificationBuilder, with
 * MainActivity as the tap target. The message is then passed on to the Flutter Firebase plugin.
 * Refreshed tokens are also registered with CleverTap.
 */
package com.alvevo.howzatfantasy;

import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

import j9.BadgeUtils;
import j9.PrefsStore;

import java.util.Map;

import s8.NotificationBuilder;
import s8.PrefKeys;

public class MyFirebaseMessagingService extends FlutterFirebaseMessagingService {

    /**
     * Counts only while the user allows notifications; if that check itself throws, the push is
     * counted anyway. Example: a stored 2 becomes 3, and the badge shows 3.
     */
    private void incrementPushCount() {
        try {
            boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (!enabled) {
                return;
            }
        } catch (Exception ignore) {
        }
        int count = getPushCount();
        count += 1;
        PrefsStore.putInt(this ,PrefKeys.PUSH_COUNT_KEY,count);
        BadgeUtils.update(count, this);
    }

    private int getPushCount() {
        return PrefsStore.getInt(this ,PrefKeys.PUSH_COUNT_KEY);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Counted before rendering, so NotificationBuilder below receives the raised count.
        incrementPushCount();
        boolean renderedByCleverTap = false;
        try {
            if (data != null && data.size() > 0) {
                // Copies the string data into a Bundle, the form CleverTap inspects to tell
                // whether a push is its own.
                Bundle extras = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }
                if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                    try {
                        CleverTapAPI.createNotification(getApplicationContext(), extras);
                        // Set only after createNotification returns without error.
                        renderedByCleverTap = true;
                        CleverTapAPI.getDefaultInstance(this).pushNotificationViewedEvent(extras);
                    } catch (NoClassDefFoundError e) {
                        Log.d("MYFCMLIST", "Error parsing FCM message", e);
                    }
                }
            }
        } catch (Throwable t) {
            Log.d("MYFCMLIST", "Error parsing FCM message", t);
        }
        // Other pushes, and CleverTap's when its SDK is missing, are shown through NotificationBuilder.
        if(data != null && !renderedByCleverTap){
            int pushCount = getPushCount();
            new NotificationBuilder(this,pushCount).show(
                    message,
                    MainActivity.class
            );
        }
        // Called last on every path, so the Flutter plugin still receives the message.
        super.onMessageReceived(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            // The token goes to CleverTap with the registered flag true. Any failure is ignored so
            // a token refresh never fails here.
            CleverTapAPI.getDefaultInstance(getApplicationContext()).pushFcmRegistrationId(token, true);
        } catch (Exception e) {
            // Ignore
        }
    }
}
