package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports exceptions to the device log, and sends the attribution events to the Dart side.
 */
public class ErrorLogger {
    /**
     * Both stay empty until init and initialize run, so earlier reports show empty fields.
     */
    private static String packageName = "";
    private static String userId = "";

    /**
     * Throws when there is no context, and error logging then stays off for the caller.
     */
    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * Reports from now on name the session's user.
     */
    public static void initialize() {
        // Null if SessionUtils.initialize has not run yet, and reports then name user null.
        userId = SessionUtils.getUserId();
    }

    public static void logException(Exception ex) {
        // Passing ex as the last argument also writes its stack trace to the log.
        Log.e("wordsearch", "error in " + packageName + " for user " + userId + ": " + ex, ex);
    }

    public static void trackCustomInstall(String refid, String syncid) {
        send("customInstall", "refid", refid, "syncid", syncid);
    }

    public static void trackEvent(String refid, String eventToken, String duration) {
        send("event", "refid", refid, "eventToken", eventToken, "duration", duration);
    }

    public static void logNotifSent(String day, String slot, String name, String kind) {
        send("notifSent", "day", day, "slot", slot, "name", name, "kind", kind);
    }

    private static void send(String action, String... keysAndValues) {
        try {
            JSONObject message = new JSONObject().put("route", "tracking").put("action", action);
            // Takes key and value pairs. An odd count runs past the end of the array when the last
            // key's value is read.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // With org.json, putting a null value removes the key, so that field is left out
                // of the message.
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            FlutterBridge.sendMessage(message.toString(), false, true);
        } catch (JSONException e) {
            logException(e);
        }
    }
}
