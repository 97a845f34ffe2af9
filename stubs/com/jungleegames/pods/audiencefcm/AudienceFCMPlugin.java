// Stand-in for the AudienceFCM Flutter plugin: its static sink is filled when Dart listens on its
// event channel.
package com.jungleegames.pods.audiencefcm;

import io.flutter.plugin.common.EventChannel;

public class AudienceFCMPlugin implements EventChannel.StreamHandler {
    public static final String CHANNEL = "audience_fcm";
    public static EventChannel.EventSink eventSink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
}
