/*
 * Hosts the Flutter UI and answers calls on the NATIVE_CHANNEL method channel, which
 * configureFlutterEngine registers. The native work covers opening URLs, share and email intents,
 * resizing photos into the cache folder, saving images to the public Pictures folder, listing
 * installed apps, and storing strings in the FlutterSharedPreferences file. Strings Dart saves
 * there are read back by handleNotification under the keys analytics_url, appConfig and
 * device_info. handleNotification runs on every launch and every new intent. When the intent comes
 * from a tapped Audience notification, it posts a notification_open event, cancels the
 * notification, lowers the push count and forwards the message to Dart.
 */
package com.alvevo.howzatfantasy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.clevertap.android.sdk.CleverTapAPI;
import com.jungleegames.pods.audiencefcm.AudienceFCMPlugin;
import com.alvevo.howzatfantasy.audience.PostAnalyticsTask;

import app.download.AppUpdater;
import app.download.AppUpdaterChannel;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import j9.BadgeUtils;
import j9.PrefsStore;
import s8.EventData;
import s8.NotificationHelper;
import s8.PrefKeys;
import s8.SdkInitializer;
import s8.VisitData;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Set to the activity whose Flutter engine was configured most recently.
     */
    private static MainActivity currentActivity;

    private CleverTapAPI clevertapDefaultInstance;

    private String cleverTapObjectId = "";

    private AppUpdater appUpdater;
    /**
     * A single background thread shared by every instance, so image saves run one at a time, in
     * submit order, and never on the UI thread.
     */
    private static final ExecutorService executorService  = Executors.newSingleThreadExecutor();

    /**
     * Scales the bitmap to a width×width square, which does not keep the aspect ratio and uses no
     * filtering. It encodes the result as JPEG at the given quality (0–100) and writes it to
     * cacheDir/cacheKey, replacing any earlier file. Example: width 300 with key
     * temp_thumbnail.jpg gives a 300×300 JPEG at cache/temp_thumbnail.jpg. A write failure comes
     * out of the channel handler as an unchecked RuntimeException.
     */
    private void compressImages(Bitmap bitmap, int width, int quality, String cacheKey) {
        Bitmap compressedBitmap = Bitmap.createScaledBitmap(bitmap, width, width, false);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        compressedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        File cacheDir = getApplicationContext().getCacheDir();
        File outputFile = new File(cacheDir, cacheKey);
        // A key that holds a subfolder, such as a/b.jpg, needs that folder made first. For a plain
        // name the parent is the cache folder itself.
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        try (FileOutputStream fileOutputStream = createOutputStream(outputFile)) {
            fileOutputStream.write(outputStream.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private FileOutputStream createOutputStream(File outputFile) throws IOException {
        return new FileOutputStream(outputFile);
    }

    /**
     * A file without the orientation tag, or one that can't be read, yields ORIENTATION_NORMAL,
     * which rotateBitmap leaves unturned.
     */
    public static int getExifOrientation(String filePath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Builds one map per installed app with the keys appName, packageName and versionName; this is
     * the list the getInstalledApps channel call replies with. When withSystemApps is false, apps
     * with FLAG_SYSTEM set are left out.
     */
    private List<Map<String, String>> getInstalledApps(boolean withSystemApps) {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<Map<String, String>> apps = new ArrayList<>();

        for (ApplicationInfo app : installedApps) {
            if (!withSystemApps && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            String appName;
            try {
                // A null label or any exception falls back to "Unknown App", so one bad package
                // can't stop the listing.
                appName = (app.loadLabel(packageManager) != null) ? app.loadLabel(packageManager).toString() : "Unknown App";
            } catch (Exception e) {
                Log.e("AppInfo", "Error loading label for package: " + app.packageName, e);
                appName = "Unknown App";
            }

            String packageName = app.packageName;
            // Stays empty when getPackageInfo throws NameNotFoundException for this package.
            String versionName = "";
            try {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Map<String, String> appInfo = new HashMap<>();
            appInfo.put("appName", appName);
            appInfo.put("packageName", packageName);
            appInfo.put("versionName", versionName);

            apps.add(appInfo);
        }

        return apps;
    }

    private void handleIntent(Intent intent) {
        Intent launchIntent = getIntent();
        String action = launchIntent.getAction();
        Uri data = launchIntent.getData();
    }

    /**
     * Reads extras from getIntent() rather than from its parameter, so the intent to handle must
     * already be the activity's current intent. A launch whose extras lack a true
     * AudienceNotiClick does nothing here beyond tagging the passed intent.
     */
    private void handleNotification(Intent intent) {
        // Tags the passed intent with Branch's branch_force_new_session extra so Branch opens a
        // fresh session for it.
        intent.putExtra("branch_force_new_session", true);

        // Becomes the custom data of the notification_open event, holding the trackingId and
        // sentTime copied from the extras.
        Map<String, Object> eventData = new HashMap<>();

        Bundle extras = getIntent().getExtras();

        // A plain launch with no extras resets the push count and the launcher badge.
        if(extras == null){
            PrefsStore.putInt(this, PrefKeys.PUSH_COUNT_KEY, 0);
            BadgeUtils.clear(this);
        }else if(extras.containsKey("AudienceNotiClick") && extras.getBoolean("AudienceNotiClick")){
            eventData.put("trackingId", extras.get("trackingId"));
            eventData.put("sentTime", extras.get("sentTime"));

            // Same preferences file that saveString writes, so these values are whatever Dart last
            // stored through the save channel calls.
            SharedPreferences prefs = getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
            );

            String analyticUrl = prefs.getString("analytics_url", null);

            try {
                String appConfig = prefs.getString("appConfig", null);
                String deviceInfo = prefs.getString("device_info", null);

                JSONObject appConfigJson = null;
                JSONObject deviceInfoJson = null;

                if(appConfig != null){
                    appConfigJson = new JSONObject(appConfig);
                }

                if(deviceInfo != null){
                    deviceInfoJson = new JSONObject(deviceInfo);
                }

                // All three values must exist, or the report is skipped without a log. Saved JSON
                // that lacks a field read below throws JSONException and lands in the catch.
                if(appConfigJson != null && deviceInfoJson != null && analyticUrl != null){
                    int channelId = appConfigJson.getInt("channelId");
                    int productId = appConfigJson.getInt("productId");
                    int userId = appConfigJson.getInt("userId");
                    // Reads productId a second time, as text: JSONObject.getString turns a number
                    // such as 7 into "7".
                    String productCode = appConfigJson.getString("productId");
                    // appVersion must be numeric. fullAppVersion is used both in the visit and as
                    // the event's device version.
                    double version = deviceInfoJson.getDouble("appVersion");
                    String deviceVersion = deviceInfoJson.getString("fullAppVersion");
                    String cookie = appConfigJson.getString("cookie");

                    // Takes its own timestamp. The event below reads the clock again, so the two
                    // times can differ slightly.
                    VisitData visitData = new VisitData(
                            version,
                            deviceInfoJson.getString("fullAppVersion"),
                            channelId,
                            System.currentTimeMillis(),
                            deviceInfoJson.getString("fcmToken"),
                            productCode,
                            deviceInfoJson.getString("manufacturer"),
                            deviceInfoJson.getString("model"),
                            deviceInfoJson.getString("networkOperator"),
                            deviceInfoJson.getString("networkType"),
                            deviceInfoJson.getString("osName"),
                            deviceInfoJson.getString("osVersion"),
                            productId,
                            deviceInfoJson.getString("serialId"),
                            userId
                    );

                    List<Map<String, Object>> events = new ArrayList<>();

                    events.add((new EventData(
                            "notification_open",
                            "",
                            "",
                            userId,
                            version,
                            deviceVersion,
                            System.currentTimeMillis(),
                            eventData
                    )).toMap());

                    // Final body shape: {"events": [one notification_open map], "visit": visit
                    // map}. It is sent as JSON text together with the saved cookie.
                    Map<String, Object> dataToSend = new HashMap<>();
                    dataToSend.put("events", events);
                    dataToSend.put("visit", visitData.toMap());

                    JSONObject jsonPayload = new JSONObject(dataToSend);

                    // Instantiate the AsyncTask with a callback to handle onSuccess and onFailure
                    PostAnalyticsTask.AnalyticsCallback callback = new PostAnalyticsTask.AnalyticsCallback() {
                        @Override
                        public void onSuccess() {
                            // Handle onSuccess
                            Log.d("MainActivity", "POST request successful");
                        }

                        @Override
                        public void onFailure(Integer responseCode) {
                            // Handle onFailure
                            Log.e("MainActivity", "POST request failed with response code: " + responseCode);
                        }
                    };

                    // Execute the AsyncTask
                    new PostAnalyticsTask(callback).execute(analyticUrl, jsonPayload.toString(), cookie);

                }
            } catch (JSONException e) {
                // Malformed saved JSON or a missing field skips the report; the notification is
                // still cancelled.
                Log.e("MainActivity", "Saved analytics data is malformed", e);
            }

            // notificationId must be present as a decimal string: Integer.parseInt throws on null
            // or non-numeric text.
            String notificationId = extras.getString("notificationId");
            NotificationHelper.getInstance().cancel(this, Integer.parseInt(notificationId));
            int pushCount = PrefsStore.getInt(this, PrefKeys.PUSH_COUNT_KEY);
            // The count never goes below zero: 3 becomes 2, while 0 stays 0.
            if(pushCount != 0){
                pushCount -= 1;
                PrefsStore.putInt(this, PrefKeys.PUSH_COUNT_KEY, pushCount);
            }

            // The raw message reaches Dart only while AudienceFCMPlugin has an event sink
            // attached; otherwise it is dropped.
            if(extras.containsKey("remoteMessage")){
                String message = extras.getString("remoteMessage");
                EventChannel.EventSink sink = AudienceFCMPlugin.eventSink;
                if(sink != null){
                  sink.success(message);
                }
            }
        }
    }

    /**
     * Returns a bitmap turned clockwise by 90, 180 or 270 degrees to match the EXIF tag. Every
     * other value, including the mirrored ones, keeps the pixels unturned. For 90 and 270 the
     * width and height swap, so 4000×3000 becomes 3000×4000.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                // Image is already in the correct orientation
                break;
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns at once, because decoding and writing happen on executorService, so the saveImage
     * call replies before the file exists. The image is written to the public Pictures folder as
     * JPEG at quality 100, whatever format the bytes arrived in, and replaces any file with the
     * same name.
     */
    private void saveImageToGallery(byte[] bytes, String name) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                String absolutePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                File directory = new File(absolutePath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File imageFile = new File(directory, name);
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    // Scan the file so it appears in the gallery
                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{imageFile.toString()}, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Frees the decoded pixels after writing, since this bitmap is used nowhere
                    // else.
                    bitmap.recycle();
                }
            }
        });
    }

    /**
     * apply() returns before the write reaches disk, but the new value is visible at once to later
     * reads of these preferences in this process.
     */
    private void saveString(String key, String value) {
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply(); // Async save
    }

    /**
     * Sends the text, plus an optional file, to the single app whose package is appName. With a
     * filePath, the file must exist and be covered by the <package>.fileprovider FileProvider; it
     * goes out as image/png through a content URI the target is allowed to read. Without a
     * filePath, only the text is sent, as text/plain.
     */
    private void shareFile(String appName, String filePath, String textToShare) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        if (filePath != null) {
            File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
                return;
            }
            shareIntent.setType("image/png");
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() +".fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            shareIntent.setType("text/plain"); // Set the type for text sharing
        }

        // The copy is pinned to appName, so no chooser appears. If that package has no matching
        // activity, the user gets a toast instead.
        Intent newIntent = new Intent(shareIntent);
        newIntent.setPackage(appName);
        if (newIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(newIntent);
        } else {
            Toast.makeText(this, "App not installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wires the Dart side to native code. It must run before onActivityResult can forward
     * anything, since it creates the app updater. It also creates the CleverTap notification
     * channels.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {

        super.configureFlutterEngine(flutterEngine);
        currentActivity = this;
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "NATIVE_CHANNEL");
        channel.setMethodCallHandler(
            (call, result) -> {
                // A failure detaching platform views is only logged, so finish and System.exit
                // still run and end the whole process.
                if (call.method.equals("closeApp")) {
                    try {
                        flutterEngine.getPlatformViewsController().detach();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                    System.exit(0);
                }else if(call.method.equals("launch_upi_payment")) {
                    // Expects a map argument holding the payment URI under url. Whichever
                    // installed app handles that URI's scheme opens it.
                    String param = (String) (((Map<?, ?>) call.arguments()).get("url"));
                    Intent upiPayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
                    // Check if a receiving application exists
                    if (upiPayIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(upiPayIntent);
                    } else {
                        // Handle the case where no receiving application exists.
                        Toast.makeText(getApplicationContext(), "No application available to handle this request!" , Toast.LENGTH_SHORT ).show();
                    }

                } else if(call.method.equals("launch_intent")) {
                    // Same handling as launch_upi_payment: any URL under url goes to an app that
                    // can view it, or a toast appears when none can.
                    String param = (String) (((Map<?, ?>) call.arguments()).get("url"));
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
                    // Check if a receiving application exists
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(viewIntent);
                    } else {
                        // Handle the case where no receiving application exists.
                        Toast.makeText(getApplicationContext(), "No application available to handle this request!" , Toast.LENGTH_SHORT ).show();
                    }

                }else if (call.method.equals("sendEmail")) {
                    // to, cc and bcc must be non-null string lists, because each is turned into an
                    // array without a null check. subject, body and attachments may be absent.
                    Map<String, Object> arguments = call.arguments();

                    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setData(Uri.parse("mailto:"));
                    // setType clears the mailto data set just above, so the intent is matched by
                    // the message/rfc822 type alone.
                    emailIntent.setType("message/rfc822");

                    String subject = (String) arguments.get("subject");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    String body = (String) arguments.get("body");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                    ArrayList<String> to = (ArrayList<String>) arguments.get("to");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[0]));

                    ArrayList<String> cc = (ArrayList<String>) arguments.get("cc");
                    emailIntent.putExtra(Intent.EXTRA_CC, cc.toArray(new String[0]));

                    ArrayList<String> bcc = (ArrayList<String>) arguments.get("bcc");
                    emailIntent.putExtra(Intent.EXTRA_BCC, bcc.toArray(new String[0]));

                    ArrayList<String> attachments = (ArrayList<String>) arguments.get("attachments");

                    ArrayList<Uri> fileUris = new ArrayList<>();

                    // Generate a Uri for each attachment path
                    if (attachments != null) {
                        // One rejected path, for example one outside the provider's configured
                        // folders, ends the loop. URIs made before it are kept and later ones are
                        // dropped: paths a, b, c with b rejected give only a's URI.
                        try {
                            // Loop through the absolute paths and convert them to Uris
                            for (String path : attachments) {
                                File imgFile = new File(path);
                                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".flutter_downloader.provider", imgFile);
                                fileUris.add(contentUri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, fileUris);
                    // NEW_TASK opens the mail app in its own task.
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(emailIntent);
                } else if (call.method.equals("getUserAgent")) {
                    // Replies with the JVM's http.agent system property, the default HTTP user
                    // agent string.
                    result.success(System.getProperty("http.agent"));
                } else if (call.method.equals("compressImages")) {
                    // Needs path, an int quality, and an int width stored under each of the three
                    // file names used as keys. Each copy is written to the cache folder under its
                    // name, and the reply is that folder's path for Dart to join with the names.
                    // Example: temp_profile.jpg mapped to 512 yields cache/temp_profile.jpg at
                    // 512×512.
                    Map<String, Object> arguments = call.arguments();
                    String imagePath = (String) arguments.get("path");

                    int compressQuality =  (int) arguments.get("quality");
                    List<String> cacheKeys = new ArrayList<>();
                    cacheKeys.add("temp_profile.jpg");
                    cacheKeys.add("temp_original.jpg");
                    cacheKeys.add("temp_thumbnail.jpg");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoded once at full resolution and rotated once, so all three copies share
                    // the same corrected orientation.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

                    // check Rotation Issue
                    int orientation = getExifOrientation(imagePath);
                    // Rotate the bitmap
                    Bitmap rotatedBitmap = rotateBitmap(bitmap, orientation);
                    // Compress the bitmap and save it
                    for (int i = 0; i < cacheKeys.size(); i++) {
                        String cacheKey = cacheKeys.get(i);
                        int width = (int) arguments.get(cacheKey);
                        compressImages(rotatedBitmap, width, compressQuality, cacheKey);
                    }
                    result.success(getApplicationContext().getCacheDir().getPath());
                } else if(call.method.equals("shareFile")) {
                    // filePath may be null for a text-only share, but appName and textToShare are
                    // required. The reply is true as soon as shareFile runs, even if it then shows
                    // a file-not-found or app-not-installed toast.
                    String appName = call.argument("appName");
                    String filePath = call.argument("filePath");
                    String textToShare = call.argument("textToShare");
                  if(appName != null && textToShare != null){
                      shareFile(appName, filePath, textToShare);
                      result.success(true);
                  }else {
                    result.error("UNAVAILABLE", "App name, file path, or text to share not available.", null);
                  }
                } else if(call.method.equals("saveAnalyticsUrl")) {
                    // saveAnalyticsUrl, saveDeviceInfo and saveAppConfig all behave the same: the
                    // value is stored under whatever key Dart passes, and the method name does not
                    // change it. handleNotification only finds the values if Dart used
                    // analytics_url, device_info and appConfig.
                    saveString(
                            call.argument("key"),
                            call.argument("value")
                    );
                    result.success(null);
                } else if(call.method.equals("saveDeviceInfo")) {
                    saveString(
                            call.argument("key"),
                            call.argument("value")
                    );
                    result.success(null);
                } else if(call.method.equals("saveAppConfig")) {
                    saveString(
                            call.argument("key"),
                            call.argument("value")
                    );
                    result.success(null);
                } else if(call.method.equals("getInstalledApps")) {
                    // getWithSystemApps must be a boolean, since a missing value can't be unboxed.
                    // The package scan runs on the thread that delivers method channel calls.
                    List<Map<String, String>> apps = getInstalledApps(
                        (boolean) ((Map<?, ?>) call.arguments()).get("getWithSystemApps")
                    );
                    result.success(apps);
                } else if(call.method.equals("saveImage")){
                    // Replies before the image is written; see saveImageToGallery.
                    byte[] bytes = call.argument("bytes");
                    String name = call.argument("name");
                    saveImageToGallery(bytes, name);
                    result.success(null);
                }
            }

        );
        // Kept in a field so onActivityResult can pass activity results to the updater.
        appUpdater = new AppUpdaterChannel(this, flutterEngine.getDartExecutor().getBinaryMessenger()).getAppUpdater();
        clevertapDefaultInstance = CleverTapAPI.getDefaultInstance(getApplicationContext());
        // Notification channels exist only from Android 8.0 (API 26). Each channel gets maximum
        // importance and its own bundled sound. The first string after the context is the channel
        // id a push must name to use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            CleverTapAPI.createNotificationChannel(getApplicationContext(),
                    "hz_alerts", "Stumpline Alerts", "Stumpline Alerts", NotificationManager.IMPORTANCE_MAX, true, "hzvoice.mp3");
            CleverTapAPI.createNotificationChannel(getApplicationContext(),
                    "hz_results", "Results", "Stumpline Match Alerts", NotificationManager.IMPORTANCE_MAX, true, "hzstumpsbreak.mp3");
            CleverTapAPI.createNotificationChannel(getApplicationContext(),
                    "promotions", "Promotions", "Stumpline Promotions", NotificationManager.IMPORTANCE_MAX, true, "alvevo_tone1.mp3");
            CleverTapAPI.createNotificationChannel(getApplicationContext(),
                    "offers", "Stumpline offers", "Stumpline Offers", NotificationManager.IMPORTANCE_MAX, true, "alvevo_tone2.mp3");
        }
        SdkInitializer.init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first launch getIntent() is already the launch intent, so both handlers see the
        // same intent.
        handleIntent(getIntent());
        handleNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        // setIntent has to come before handleNotification, which reads getIntent(). Without it,
        // handleNotification would see the older launch intent.
        setIntent(intent);
        handleNotification(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the updater, whatever the request code.
        appUpdater.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity starts, pending pushes count as seen: the counter returns to
        // zero, the badge is cleared and, on Android 6.0 and later, every notification the app is
        // showing is cancelled.
        PrefsStore.putInt(this ,PrefKeys.PUSH_COUNT_KEY,0);
        BadgeUtils.clear(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }
}
