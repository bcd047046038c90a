/*
 * Holds the application context for the pspn classes and turns events and metrics into JSON
 * messages on the "pspn" route. These go to FlutterBridge.sendJson with v4 false.
 */
package in.mellavo.pspn;

import android.app.Activity;
import android.content.Context;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events and metrics on the "pspn" route to the Dart side.
 */
public class PspnTracker {
    /**
     * The app's context, kept for the pspn classes.
     */
    static Context context;

    public static void initialize(Activity activity) {
        // The application context, which outlives the activity that passed it.
        context = activity.getApplicationContext();
    }

    public static void sendEvent(String eventName, String eventData) {
        send("event", eventName, eventData);
    }

    public static void sendMetric(String metricName, String jsonPayload) {
        send("metric", metricName, jsonPayload);
    }

    private static void send(String action, String name, String data) {
        try {
            // The payload goes in as a string field, so a JSON payload arrives quoted, not nested.
            JSONObject message = new JSONObject().put("route", "pspn").put("controller", "tracker")
                    .put("action", action).put("name", name).put("data", data);
            FlutterBridge.sendJson(message.toString(), false);
        } catch (JSONException e) {
            ErrorLogger.logException(e);
        }
    }
}
