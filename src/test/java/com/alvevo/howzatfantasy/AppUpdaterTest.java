/*
 * Sends each APP_UPDATER method through a Dart helper built on MainActivity's engine and checks
 * the replies. Downloads are driven by editing rows in Robolectric's shadow DownloadManager: a
 * test enqueues or waits for a request and sets its status, bytes and total. It then runs the main
 * looper until the expected reply or DOWNLOAD_PROGRESS event arrives. Each test builds its own
 * activity.
 */
package com.alvevo.howzatfantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.DownloadStreamHandler;

/** The APP_UPDATER calls and the DOWNLOAD_PROGRESS stream, through MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = context.getSystemService(DownloadManager.class);

    @Test
    public void getFreeSpaceMbAnswersTheFreeMegabytes() {
        // The amount depends on the machine, so only the sign is checked; the cast also requires
        // an Integer reply.
        assertTrue((Integer) new Dart().call("APP_UPDATER", "getFreeSpaceMb", null) > 0);
    }

    @Test
    public void queryDownloadProgressReadsTheSavedDownloadThenKeepsTheLastRow() {
        Dart dart = new Dart();
        // With no download id saved yet, the reply is null.
        assertNull(dart.call("APP_UPDATER", "queryDownloadProgress", null));

        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://example.com/app.apk")).setTitle("app.apk"));
        ShadowDownloadManager.ShadowRequest row = shadowOf(shadowOf(downloads).getRequest(id));
        row.setStatus(DownloadManager.STATUS_RUNNING);
        row.setBytesSoFar(30);
        row.setTotalSize(120);
        // Saving the id is what ties the call to this row: 30 of 120 bytes gives progress 25, and
        // the reply is a list holding one map.
        DownloadStreamHandler.DownloadPrefs.saveDownloadId(context, id);
        Map<?, ?> progress = (Map<?, ?>) ((List<?>) dart.call("APP_UPDATER", "queryDownloadProgress", null)).get(0);
        assertEquals(Map.of("downloadId", id, "fileName", "app.apk", "progress", 25, "filePath", "Path not available"), progress);

        // After the row leaves DownloadManager, the call still answers with the saved id, now at
        // progress 100.
        downloads.remove(id);
        Map<?, ?> last = (Map<?, ?>) ((List<?>) dart.call("APP_UPDATER", "queryDownloadProgress", null)).get(0);
        assertEquals(100, last.get("progress"));
        assertEquals(id, last.get("downloadId"));
    }

    @Test
    public void computeChecksumAnswersTheMd5OrEmptyForAMissingFile() throws Exception {
        File file = new File(context.getCacheDir(), "app.apk");
        Files.write(file.toPath(), "abc".getBytes());
        Dart dart = new Dart();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", dart.call("APP_UPDATER", "computeChecksum", Map.of("filepath", file.getPath())));
        // A path with no file answers an empty string, not an error.
        assertEquals("", dart.call("APP_UPDATER", "computeChecksum", Map.of("filepath", "/missing.apk")));
    }

    @Test
    public void openAppSettingsAndInstallApkStartTheirScreens() {
        Dart dart = new Dart();
        assertEquals(true, dart.call("APP_UPDATER", "openAppSettings", null));
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.alvevo.howzatfantasy"), settings.getData());

        // This path is not written here; installApk still answers true and starts the installer
        // with a fileprovider content URI, cache/ standing for the cache directory.
        String apk = new File(context.getCacheDir(), "app.apk").getPath();
        assertEquals(true, dart.call("APP_UPDATER", "installApk", Map.of("downloadApkLink", apk)));
        Intent install = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.parse("content://com.alvevo.howzatfantasy.fileprovider/cache/app.apk"), install.getData());
    }

    @Test
    public void startDownloadStreamsProgressAndAnswersThePath() {
        Dart dart = new Dart();
        List<Object> events = new ArrayList<>();
        // Listening before the call means every progress event reaches the sink.
        dart.messenger.listen("DOWNLOAD_PROGRESS", new Dart.Sink(events));
        List<Object> replies = new ArrayList<>();
        dart.messenger.invokeMethod("APP_UPDATER", "startDownload", Map.of("fileUrl", "https://example.com/app.apk", "fileName", "app.apk"), new Dart.Sink(replies));
        ShadowDownloadManager.ShadowRequest row = enqueued(1);
        row.setStatus(DownloadManager.STATUS_RUNNING);
        row.setBytesSoFar(50);
        row.setTotalSize(200);
        // 50 of 200 bytes is 25; waiting for that event before marking success keeps the running
        // state from being passed over.
        Dart.await(() -> events.contains(25));
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        row.setBytesSoFar(200);
        Dart.await(() -> !replies.isEmpty());
        // The success state adds two events of 100 after the 25; the list fixes that count and
        // order.
        assertEquals(List.of(25, 100, 100), events);
        // The reply maps the download id, as a String, to the file's path in the Download
        // directory.
        String path = (String) ((Map<?, ?>) replies.get(0)).get(String.valueOf(row.getId()));
        assertTrue(path.endsWith("/Download/app.apk"));

        dart.messenger.invokeMethod("APP_UPDATER", "startDownload", Map.of("fileUrl", "https://example.com/app.apk", "fileName", "app.apk"), new Dart.Sink(replies));
        ShadowDownloadManager.ShadowRequest failed = enqueued(2);
        failed.setBytesSoFar(10);
        // A total of -1 marks an unknown size, so these 10 bytes send no progress. The failure
        // arrives on the stream as an error with code -100, which the sink stores as an
        // AssertionError.
        failed.setTotalSize(-1);
        failed.setStatus(DownloadManager.STATUS_FAILED);
        // The failed download still answers its call.
        Dart.await(() -> replies.size() == 2);
        assertEquals("an unknown total sends no progress", 4, events.size());
        assertEquals("-100: Download Failed", ((AssertionError) events.get(events.size() - 1)).getMessage());
    }

    /** The download that startDownload enqueued as the count-th, once it is there. */
    private ShadowDownloadManager.ShadowRequest enqueued(int count) {
        // The request is enqueued only after the call is handled, so the looper runs until the
        // shadow holds count requests; getRequest counts from zero, hence count - 1.
        Dart.await(() -> shadowOf(downloads).getRequestCount() == count);
        return shadowOf(shadowOf(downloads).getRequest(count - 1));
    }
}
