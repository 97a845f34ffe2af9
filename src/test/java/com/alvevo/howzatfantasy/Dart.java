package com.alvevo.howzatfantasy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays Dart's side in tests: MainActivity started as Android does, then calls on its channels. */
class Dart {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BinaryMessenger messenger;

    Dart() {
        // Android starts the app from home with this intent.
        this(launcherIntent());
    }

    Dart(Intent intent) {
        // setup runs create, start, resume and makes the activity visible, so the engine and its
        // channels exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Calls go through the activity's own engine, so they reach the same handlers Dart's calls
        // would.
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Sends a call for which no reply is awaited. */
    void send(String channel, String method, Object arguments) {
        // The reply is collected and dropped. idle runs the handler and whatever it posts before
        // this returns.
        messenger.invokeMethod(channel, method, arguments, new Sink(new ArrayList<>()));
        idle();
    }

    /** Sends a call and returns its reply; an error or "not implemented" fails. */
    Object call(String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        messenger.invokeMethod(channel, method, arguments, new Sink(replies));
        // Replies may be posted later from background work, so the looper keeps running until one
        // arrives.
        await(() -> !replies.isEmpty());
        // Sink stores error and notImplemented as AssertionError; rethrowing here fails the test
        // with the code and message.
        if (replies.get(0) instanceof AssertionError) {
            throw (AssertionError) replies.get(0);
        }
        return replies.get(0);
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static void await(BooleanSupplier condition) {
        // A wall-clock limit. A condition that is already true returns without running the looper
        // at all.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // idle runs only what the main thread has queued. The sleep gives background
                // threads time to post more.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects replies and events; an error arrives as an AssertionError "CODE: message". */
    static class Sink implements MethodChannel.Result, EventChannel.EventSink {
        final List<Object> received;

        Sink(List<Object> received) {
            this.received = received;
        }

        @Override
        public void success(Object result) {
            // Replies and events share one list, in order of arrival.
            received.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // errorDetails is dropped; only the code and message are kept.
            received.add(new AssertionError(errorCode + ": " + errorMessage));
        }

        @Override
        public void notImplemented() {
            received.add(new AssertionError("not implemented"));
        }

        /**
         * The end of a stream is not recorded.
         */
        @Override
        public void endOfStream() {
        }
    }
}
