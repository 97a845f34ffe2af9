/*
 * Copies the eight constructor arguments into one HashMap under fixed keys, boxing the int, double
 * and long values. toMap returns a new shallow copy on each call, so changing the returned map
 * leaves this event as it was, while the nested eventData map is the same object in both.
 */
package s8;

import java.util.HashMap;
import java.util.Map;

/**
 * One event of the analytics payload, e.g. notification_open with its tracking data.
 */
public class EventData {
    private final Map<String, Object> fields = new HashMap<>();

    public EventData(String eventName, String eventCategory, String eventLabel, int userId, double appVersion,
                     String fullAppVersion, long timestamp, Map<String, Object> eventData) {
        fields.put("eventName", eventName);
        fields.put("eventCategory", eventCategory);
        fields.put("eventLabel", eventLabel);
        fields.put("userId", userId);
        fields.put("appVersion", appVersion);
        fields.put("fullAppVersion", fullAppVersion);
        fields.put("timestamp", timestamp);
        fields.put("eventData", eventData);
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(fields);
    }
}
