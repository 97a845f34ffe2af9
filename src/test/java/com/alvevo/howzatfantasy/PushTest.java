/*
 * Drives the push path end to end under Robolectric. A data message is handed to
 * MyFirebaseMessagingService, which must show one notification and count it in PrefsStore. The
 * notification's saved tap intent is then passed to dart.controller.newIntent. The analytics URL,
 * device info and app config are saved first through NATIVE_CHANNEL calls. The tap must post a
 * visit with the config's cookie to a local HttpServer, cancel the notification, reset the count
 * and send the tracking id to Dart on the audience channel.
 */
package com.alvevo.howzatfantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvevo.howzatfantasy.audience.PostAnalyticsTask;
import com.google.firebase.messaging.RemoteMessage;
import com.jungleegames.pods.audiencefcm.AudienceFCMPlugin;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import j9.PrefsStore;
import s8.PrefKeys;

/** A push, its notification and its tap, with the visit posted to a local analytics server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final List<String> posted = new ArrayList<>();
    private HttpServer server;
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port, which url() reads back, so the tests
        // never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/visit", exchange -> {
            // Each request is recorded as its Cookie header, one space, then the UTF-8 body; the
            // first test strips the cookie and the space to parse the JSON that follows.
            posted.add(exchange.getRequestHeaders().getFirst("Cookie") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body; status is read on each request, so setting it
            // before a call changes the reply.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void pushIsShownAndItsTapReportsTheVisit() throws Exception {
        Dart dart = new Dart();
        // These are saved before the tap because the posted visit is built from them: userId,
        // productId and cookie come from the config, fullAppVersion from the device info.
        dart.call("NATIVE_CHANNEL", "saveAnalyticsUrl", Map.of("key", "analytics_url", "value", url()));
        dart.call("NATIVE_CHANNEL", "saveDeviceInfo", Map.of("key", "device_info", "value", "{\"appVersion\":1.5,"
                + "\"fullAppVersion\":\"1.5.2\",\"fcmToken\":\"tok\",\"manufacturer\":\"Acme\",\"model\":\"A1\",\"networkOperator\":\"Net\","
                + "\"networkType\":\"wifi\",\"osName\":\"android\",\"osVersion\":\"15\",\"serialId\":\"s1\"}"));
        dart.call("NATIVE_CHANNEL", "saveAppConfig", Map.of("key", "appConfig", "value", "{\"channelId\":3,\"productId\":7,\"userId\":42,\"cookie\":\"sid=abc\"}"));
        List<Object> toDart = new ArrayList<>();
        // Listening makes the stub plugin keep this sink, so whatever the app sends to Dart on
        // that channel lands in toDart.
        dart.messenger.listen(AudienceFCMPlugin.CHANNEL, new Dart.Sink(toDart));

        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onNewToken("token");
        Intent tap = push(fcm);
        // One push is counted; the tap below must bring this back to zero.
        assertEquals(1, PrefsStore.getInt(context, PrefKeys.PUSH_COUNT_KEY));
        assertEquals("t-1", tap.getStringExtra("trackingId"));

        dart.controller.newIntent(tap);
        // The post reaches the server on the server's own thread, so the test waits for posted to
        // fill instead of reading it at once.
        Dart.await(() -> !posted.isEmpty());
        assertTrue(posted.get(0).startsWith("sid=abc {"));
        JSONObject body = new JSONObject(posted.get(0).substring("sid=abc ".length()));
        assertEquals(42, body.getJSONObject("visit").getInt("userId"));
        // productId 7, saved as a JSON number, must come back as the string "7" under productCode.
        assertEquals("7", body.getJSONObject("visit").getString("productCode"));
        JSONObject event = body.getJSONArray("events").getJSONObject(0);
        assertEquals("notification_open", event.getString("eventName"));
        assertEquals("1.5.2", event.getString("fullAppVersion"));
        assertEquals("t-1", event.getJSONObject("eventData").getString("trackingId"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, PrefsStore.getInt(context, PrefKeys.PUSH_COUNT_KEY));
        // The first event sent to Dart is a JSON string carrying the push's trackingId.
        assertEquals("t-1", new JSONObject((String) toDart.get(0)).getString("trackingId"));
    }

    @Test
    public void tapWithNothingOrTooLittleSavedPostsNothingAndStillCancels() throws Exception {
        Dart dart = new Dart();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The first tap comes before anything is saved. The second comes after saving empty device
        // info and a config with only channelId. Neither tap may post, yet both must clear the
        // notification.
        dart.controller.newIntent(push(fcm));
        dart.call("NATIVE_CHANNEL", "saveAnalyticsUrl", Map.of("key", "analytics_url", "value", url()));
        dart.call("NATIVE_CHANNEL", "saveDeviceInfo", Map.of("key", "device_info", "value", "{}"));
        dart.call("NATIVE_CHANNEL", "saveAppConfig", Map.of("key", "appConfig", "value", "{\"channelId\":3}"));
        dart.controller.newIntent(push(fcm));
        // There is no post to wait for, so the test sleeps to give any stray post time to arrive
        // before it checks that posted is still empty.
        Thread.sleep(300);
        Dart.idle();
        assertTrue(posted.isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void cleverTapPushIsCountedAndLeftToCleverTap() {
        // A push whose data carries wzrk_pn must still be counted, but the app shows no
        // notification of its own for it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .setData(Map.of("wzrk_pn", "true", "nt", "Match", "nm", "Starts soon")).build());
        assertEquals(1, PrefsStore.getInt(context, PrefKeys.PUSH_COUNT_KEY));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void serverErrorReachesOnFailureWithItsCode() {
        // Every reply from the local server is now 500.
        status = 500;
        List<Integer> failures = new ArrayList<>();
        new PostAnalyticsTask(new PostAnalyticsTask.AnalyticsCallback() {
            @Override
            public void onSuccess() {
                // A success is recorded as 0, so it fails the equality check below instead of
                // passing unnoticed.
                failures.add(0);
            }

            @Override
            public void onFailure(Integer responseCode) {
                failures.add(responseCode);
            }
        }).execute(url(), "{}", "sid=abc");
        Dart.await(() -> !failures.isEmpty());
        assertEquals(List.of(500), failures);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/visit";
    }

    /** Delivers a data push as FCM does; returns the shown notification's tap intent. */
    private Intent push(MyFirebaseMessagingService fcm) {
        // A data-only message with title, body and trackingId keys, delivered straight to the
        // service.
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .setData(Map.of("title", "Match", "body", "Starts soon", "trackingId", "t-1")).build());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Match", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The shadow returns the intent wrapped by the notification's PendingIntent, so the test
        // can deliver the tap itself.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }
}
