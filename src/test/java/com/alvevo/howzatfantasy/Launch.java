/*
 * Starts MainActivity from the launcher intent, then reads the calls file line by line, skipping
 * blank and # lines. Each line goes to play, which dispatches on its first word. listen, push,
 * tap, download and wait act on event channels, the FCM service, notifications, the shadow
 * DownloadManager or the clock. Any other word is a channel name for a method call, whose replies
 * a Printer writes out. After every line, printWhatShows reports new toasts, started activities
 * and a changed notification list, keeping the last toast and list in fields so that only changes
 * print.
 */
package com.alvevo.howzatfantasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): Android, played by Robolectric, starts the Application and
 * MainActivity from its launcher intent; then each line of the file named by -Dcalls is one thing
 * that Dart, FCM, a person or the system's download service does, and what follows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;
    private MyFirebaseMessagingService fcm;
    private Toast lastToast;
    private String lastNotifications = "[]";

    @Test
    public void run() throws Exception {
        // The device's shared storage, where files from the calls file can be reached by path.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
        // Both calls point at one folder, so Environment's root and its public directories, such
        // as Download and Pictures, all resolve under target/sdcard.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/sdcard").toAbsolutePath());
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so the app is fully shown
        // before the first line plays.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("started " + app.getClass().getName() + ", " + controller.get().getClass().getName());
        // Without -Dcalls the loop has no lines, and only the start line prints.
        String calls = System.getProperty("calls", "");
        for (String line : calls.isEmpty() ? new ArrayList<String>() : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The line is trimmed and split on runs of whitespace into at most two parts, the
                // command and the untouched rest, so JSON with spaces stays whole; e.g. push
                // {"title": "Hi"} gives push and the JSON.
                play(line.trim().split("\\s+", 2));
            } catch (Exception e) {
                // One bad line prints its error, and the run goes on with the next.
                System.out.println("error: " + e);
            }
            // Running the looper here delivers replies and events posted by the line before the
            // screen state prints.
            Dart.idle();
            printWhatShows();
        }
    }

    private void play(String[] words) throws Exception {
        switch (words[0]) {
            case "listen":
                if (!messenger.listen(words[1], new Printer(words[1]))) {
                    System.out.println("no event channel " + words[1]);
                }
                break;
            case "push":
                // The FCM service is set up on the first push only and reused, so any state it
                // holds carries across pushes.
                if (fcm == null) {
                    fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
                }
                Map<String, String> data = new HashMap<>();
                ((Map<?, ?>) toJava(new JSONObject(words[1]))).forEach((k, v) -> data.put((String) k, String.valueOf(v)));
                // onMessageReceived is called directly, so the message carries only this data and
                // no notification part; the address given to the builder is only its destination.
                fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
                break;
            case "tap":
                List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
                // The newest notification's saved tap intent reaches the running activity as a new
                // intent; with none shown, get(-1) throws and the error prints.
                controller.newIntent(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent());
                break;
            case "download":
                DownloadManager downloads = (DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE);
                // Acts on the latest enqueued request; the three numbers are DownloadManager's
                // status code, bytes so far and total, so a status followed by 50 200 reports 50
                // of 200 bytes.
                DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
                String[] numbers = words[1].split("\\s+");
                shadowOf(request).setStatus(Integer.parseInt(numbers[0]));
                shadowOf(request).setBytesSoFar(Long.parseLong(numbers[1]));
                shadowOf(request).setTotalSize(Long.parseLong(numbers[2]));
                break;
            case "wait":
                // Fractional seconds work: 0.5 waits 500 ms, running the looper and printing
                // changes every 20 ms so that stream events show as they arrive.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    Dart.idle();
                    printWhatShows();
                    Thread.sleep(20);
                }
                break;
            default:
                // Any other first word is read as a channel name: APP_UPDATER getFreeSpaceMb calls
                // with no arguments, and JSON after the method becomes the arguments; a lone word
                // is refused.
                if (words.length < 2) {
                    throw new IllegalArgumentException("unknown line");
                }
                String[] parts = words[1].split("\\s+", 2);
                // nextValue takes any JSON value, so the argument may be a bare string, number or
                // list, not only an object.
                Object arguments = parts.length > 1 ? toJava(new JSONTokener(parts[1]).nextValue()) : null;
                messenger.invokeMethod(words[0], parts[0], arguments, new Printer(words[0] + " " + parts[0]));
        }
    }

    /** JSON as Flutter's codec hands it over; "@path" stands for that file's bytes. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // The rest after @ is a path, relative to the working directory unless absolute; a missing
        // file throws, and that line's error prints.
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        }
        // JSONObject.NULL becomes Java null; numbers, booleans and other strings pass through as
        // org.json parsed them.
        return json == JSONObject.NULL ? null : json;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void printWhatShows() {
        // Compares the toast object, not its text, so a new toast with the same text still prints.
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so this drains every activity
        // started since the last check and none prints twice.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: action=" + started.getAction() + " data=" + started.getData()
                    + " type=" + started.getType() + " package=" + started.getPackage()
                    + " extras=" + (started.getExtras() == null ? null : started.getExtras().size() + " " + started.getExtras()));
        }
        List<String> shown = new ArrayList<>();
        // Each entry reads title: text (number), the number being the one the notification was
        // built with.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + n.number + ")");
        }
        // The list is compared as text with the last one printed, so it prints only on a change;
        // since lastNotifications starts as [], an empty list at start prints nothing.
        if (!shown.toString().equals(lastNotifications)) {
            lastNotifications = shown.toString();
            System.out.println("notifications: " + lastNotifications);
        }
    }

    /** Prints a reply or an event as it comes. */
    private static class Printer implements MethodChannel.Result, EventChannel.EventSink {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void success(Object result) {
            // Byte arrays print as their length only.
            System.out.println(name + ": " + (result instanceof byte[] ? ((byte[]) result).length + " bytes" : result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println(name + " error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println(name + ": not implemented");
        }

        @Override
        public void endOfStream() {
            System.out.println(name + ": end of stream");
        }
    }
}
