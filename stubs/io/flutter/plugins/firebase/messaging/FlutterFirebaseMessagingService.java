// Stand-in for the Flutter Firebase Messaging plugin's service: the real FirebaseMessagingService,
// with no Dart side to hand messages on to.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
}
