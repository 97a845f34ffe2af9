// Stand-in for Flutter's FlutterFragmentActivity: as Flutter does, it creates the engine in
// onCreate and hands it to configureFlutterEngine; Dart's side reaches the engine's messenger.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import com.jungleegames.pods.audiencefcm.AudienceFCMPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

/**
 * Extends Activity here, while Flutter's extends FragmentActivity.
 */
public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The plugin registration that Flutter's generated registrant does.
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), AudienceFCMPlugin.CHANNEL)
                .setStreamHandler(new AudienceFCMPlugin());
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
