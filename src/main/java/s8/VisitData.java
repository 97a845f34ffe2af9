/*
 * Puts the fifteen constructor arguments into one HashMap under keys named like the parameters,
 * with numbers boxed as Double, Integer or Long. HashMap keeps null values, so a missing token or
 * model is stored under its key rather than dropped. toMap returns a fresh copy on each call, so
 * adding to or removing from the result leaves this object unchanged.
 */
package s8;

import java.util.HashMap;
import java.util.Map;

/**
 * The visit part of the analytics payload, from the saved device info and app config.
 */
public class VisitData {
    private final Map<String, Object> fields = new HashMap<>();

    public VisitData(double appVersion, String fullAppVersion, int channelId, long timestamp, String fcmToken,
                     String productCode, String manufacturer, String model, String networkOperator,
                     String networkType, String osName, String osVersion, int productId, String serialId,
                     int userId) {
        fields.put("appVersion", appVersion);
        fields.put("fullAppVersion", fullAppVersion);
        fields.put("channelId", channelId);
        fields.put("timestamp", timestamp);
        fields.put("fcmToken", fcmToken);
        fields.put("productCode", productCode);
        fields.put("manufacturer", manufacturer);
        fields.put("model", model);
        fields.put("networkOperator", networkOperator);
        fields.put("networkType", networkType);
        fields.put("osName", osName);
        fields.put("osVersion", osVersion);
        fields.put("productId", productId);
        fields.put("serialId", serialId);
        fields.put("userId", userId);
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(fields);
    }
}
