/*
 * Builds a fresh MainActivity through Dart in each test, sends NATIVE_CHANNEL calls as Dart would,
 * and checks what they leave in Robolectric's shadows: preferences, notifications, started
 * intents, toasts, files and media scans. Package manager entries are added before a call so that
 * its intents can resolve. Native graphics mode makes bitmaps encode and decode with real pixels,
 * which the image tests rely on.
 */
package com.alvevo.howzatfantasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import j9.PrefsStore;
import s8.PrefKeys;
import s8.SdkInitializer;

/** The app start and the NATIVE_CHANNEL calls, sent through MainActivity's engine as Dart does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startZeroesTheCountAndCancelsShownNotifications() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A count of 3 and a shown notification set before start show that starting resets both;
        // the channel check shows the default channel exists once the activity is up.
        PrefsStore.putInt(context, PrefKeys.PUSH_COUNT_KEY, 3);
        notifications.notify(7, new Notification());
        new Dart();
        assertEquals(0, PrefsStore.getInt(context, PrefKeys.PUSH_COUNT_KEY));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNotNull(notifications.getNotificationChannel(SdkInitializer.CHANNEL_ID));
    }

    @Test
    public void launchOpensTheAppThatHandlesTheUrlElseToasts() {
        Dart dart = new Dart();
        Intent pay = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=shop@bank"));
        // Only the UPI intent gets a resolving app, so the https launch finds none and toasts
        // instead of starting anything.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(pay, resolveInfo("com.bank"));
        dart.send("NATIVE_CHANNEL", "launch_upi_payment", Map.of("url", "upi://pay?pa=shop@bank"));
        // Comparing the data shows the UPI URL was started as sent.
        assertEquals(pay.getData(), shadowOf(dart.activity).getNextStartedActivity().getData());
        dart.send("NATIVE_CHANNEL", "launch_intent", Map.of("url", "https://example.com/"));
        assertEquals("No application available to handle this request!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEmailCarriesAddressesAndAttachmentUris() {
        Dart dart = new Dart();
        // The file is never written; only its path becomes a content URI.
        String attachment = new File(context.getCacheDir(), "report.txt").getPath();
        // to, cc, bcc and attachments go as lists, and the empty bcc list is sent as it is.
        dart.send("NATIVE_CHANNEL", "sendEmail", Map.of("subject", "Hi", "body", "Hello", "to", list("a@example.com"),
                "cc", list("c@example.com"), "bcc", list(), "attachments", list(attachment)));
        Intent email = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"a@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"c@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        // Attachments use the flutter_downloader provider authority, not the fileprovider one that
        // shareFile uses; cache/ stands for the cache directory.
        assertEquals(List.of(Uri.parse("content://com.alvevo.howzatfantasy.flutter_downloader.provider/cache/report.txt")),
                email.getExtras().get(Intent.EXTRA_STREAM));
    }

    @Test
    public void getUserAgentAnswersTheHttpAgent() {
        // The reply is the http.agent system property, as set just before the activity starts.
        System.setProperty("http.agent", "Agent/1.0");
        assertEquals("Agent/1.0", new Dart().call("NATIVE_CHANNEL", "getUserAgent", null));
    }

    @Test
    public void compressImagesWritesThreeSquaresTurnedAsExifSays() throws Exception {
        // Left half red, right half blue; EXIF says to turn it 90 degrees, so red ends on top.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // Writes a 20x20 red block at the left of the 40x20 blue bitmap: source offset 0 and
        // stride 20, then x 0, y 0, width 20, height 20.
        source.setPixels(filled(400, Color.RED), 0, 20, 0, 0, 20, 20);
        File photo = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Only the EXIF tag changes, while the stored pixels stay 40x20 landscape, so the outputs
        // show the turn only if compressImages applies it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Each temp_*.jpg key names an output file and its side in pixels, and quality is the JPEG
        // quality; the reply is the directory holding the three files.
        String dir = (String) new Dart().call("NATIVE_CHANNEL", "compressImages", Map.of("path", photo.getPath(),
                "quality", 90, "temp_profile.jpg", 30, "temp_original.jpg", 60, "temp_thumbnail.jpg", 10));
        for (Map.Entry<String, Integer> size : Map.of("temp_profile.jpg", 30, "temp_original.jpg", 60, "temp_thumbnail.jpg", 10).entrySet()) {
            Bitmap written = BitmapFactory.decodeFile(new File(dir, size.getKey()).getPath());
            // Every output is square at its size, although the source is 40x20.
            assertEquals(size.getValue().intValue(), written.getWidth());
            assertEquals(size.getValue().intValue(), written.getHeight());
        }
        Bitmap original = BitmapFactory.decodeFile(new File(dir, "temp_original.jpg").getPath());
        // In the 60 px original, (45, 15) lies in the top half and must be red, while (15, 45)
        // lies in the bottom half and must be blue; the bounds allow for JPEG colour drift.
        assertTrue(Color.red(original.getPixel(45, 15)) > 200 && Color.blue(original.getPixel(45, 15)) < 60);
        assertTrue(Color.blue(original.getPixel(15, 45)) > 200 && Color.red(original.getPixel(15, 45)) < 60);
    }

    @Test
    public void shareFileSendsToTheNamedAppOnly() throws Exception {
        Dart dart = new Dart();
        File image = new File(context.getCacheDir(), "share.png");
        image.createNewFile();
        // The resolve info is tied to a send intent with type image/png and package com.chat, so
        // only that app resolves for an image share.
        Intent toChat = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage("com.chat");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(toChat, resolveInfo("com.chat"));

        assertEquals(true, dart.call("NATIVE_CHANNEL", "shareFile", Map.of("appName", "com.chat", "filePath", image.getPath(), "textToShare", "Look")));
        Intent shared = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("com.chat", shared.getPackage());
        assertEquals("Look", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The image goes as a fileprovider content URI under cache/.
        assertEquals(Uri.parse("content://com.alvevo.howzatfantasy.fileprovider/cache/share.png"), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without filePath only text is shared, typed text/plain.
        dart.call("NATIVE_CHANNEL", "shareFile", Map.of("appName", "com.chat", "textToShare", "Text only"));
        assertEquals("text/plain", shadowOf(dart.activity).getNextStartedActivity().getType());
        // com.other has no resolve info, so the call toasts instead of sharing, yet still replies,
        // as Dart.call needs.
        dart.call("NATIVE_CHANNEL", "shareFile", Map.of("appName", "com.other", "textToShare", "Text only"));
        assertEquals("App not installed.", ShadowToast.getTextOfLatestToast());
        // A path with no file also toasts rather than starting a share.
        dart.call("NATIVE_CHANNEL", "shareFile", Map.of("appName", "com.chat", "filePath", "/missing.png", "textToShare", "Look"));
        assertEquals("File not found.", ShadowToast.getTextOfLatestToast());
        // With no appName the reply is an error or not implemented, which Dart.call raises as an
        // AssertionError.
        assertThrows(AssertionError.class, () -> dart.call("NATIVE_CHANNEL", "shareFile", Map.of("textToShare", "Look")));
    }

    @Test
    public void saveCallsLandInFlutterSharedPreferences() {
        Dart dart = new Dart();
        // Each save stores its value under the given key in the FlutterSharedPreferences file; the
        // exact-map check shows the keys keep their names and nothing else is written there.
        dart.call("NATIVE_CHANNEL", "saveAnalyticsUrl", Map.of("key", "analytics_url", "value", "http://analytics/visit"));
        dart.call("NATIVE_CHANNEL", "saveDeviceInfo", Map.of("key", "device_info", "value", "{\"model\":\"A1\"}"));
        dart.call("NATIVE_CHANNEL", "saveAppConfig", Map.of("key", "appConfig", "value", "{\"userId\":42}"));
        Map<String, ?> saved = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getAll();
        assertEquals(Map.of("analytics_url", "http://analytics/visit", "device_info", "{\"model\":\"A1\"}", "appConfig", "{\"userId\":42}"), saved);
    }

    @Test
    public void getInstalledAppsLeavesSystemAppsOutUnlessAsked() {
        // A package flagged FLAG_SYSTEM is added to the package manager before start.
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.phone";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(system);
        Dart dart = new Dart();
        // Without system apps only this app remains; asking for them brings the flagged package
        // in.
        assertEquals(List.of(context.getPackageName()), packages(dart.call("NATIVE_CHANNEL", "getInstalledApps", Map.of("getWithSystemApps", false))));
        assertTrue(packages(dart.call("NATIVE_CHANNEL", "getInstalledApps", Map.of("getWithSystemApps", true))).contains("com.android.phone"));
    }

    @Test
    public void saveImageWritesToPicturesAndScansIt() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The bytes travel as a byte[] argument, and the file lands in the public Pictures
        // directory under the given name.
        new Dart().call("NATIVE_CHANNEL", "saveImage", Map.of("bytes", jpeg.toByteArray(), "name", "saved.jpg"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "saved.jpg");
        // The scan may finish after the reply, so the looper runs until the saved path, compared
        // as the exact string, appears.
        Dart.await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
        assertEquals(8, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * With the setPixels call above, 400 values fill one 20x20 block.
     */
    private static int[] filled(int size, int color) {
        int[] pixels = new int[size];
        Arrays.fill(pixels, color);
        return pixels;
    }

    /**
     * Keeps each app map's packageName in reply order.
     */
    private static List<Object> packages(Object apps) {
        List<Object> names = new ArrayList<>();
        for (Object app : (List<?>) apps) {
            names.add(((Map<?, ?>) app).get("packageName"));
        }
        return names;
    }

    /**
     * A minimal ResolveInfo naming an activity in the given package, enough for the package
     * manager to report that an intent resolves.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
