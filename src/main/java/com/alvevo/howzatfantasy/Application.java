/*
 * Runs once at process start, before any activity opens: hooks CleverTap into activity lifecycle
 * events, turns on Branch logging and creates its shared instance, then starts Haptik and
 * SdkInitializer.
 */
package com.alvevo.howzatfantasy;

import ai.haptik.android.wrapper.sdk.HaptikSDK;
import ai.haptik.android.wrapper.sdk.model.InitData;

import com.clevertap.android.sdk.ActivityLifecycleCallback;

import io.branch.referral.Branch;
import io.flutter.app.FlutterApplication;

import s8.SdkInitializer;

public class Application extends FlutterApplication {
    @Override
    public void onCreate() {
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        // Branch object initialization
        Branch.enableLogging();
        Branch.getAutoInstance(this);

        InitData data = new InitData();
        // False keeps Haptik's header shown.
        data.setNoHeader(false);
        HaptikSDK.INSTANCE.init(this, data);

        SdkInitializer.init(this);

    }
}
