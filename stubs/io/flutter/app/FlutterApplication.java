// Stand-in for Flutter's FlutterApplication: the Flutter engine is not rebuilt here.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
