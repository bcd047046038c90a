/*
 * Gathers static pass-through calls so other code can reach session time, error logging, PSPN
 * events and metrics, consent flags, the Flutter JSON channel and game messaging from one class.
 * It holds no state. Each method hands its arguments unchanged to a single helper and returns that
 * helper's result, if it has one.
 */
package in.mellavo;

import in.mellavo.common.ErrorLogger;
import in.mellavo.common.SessionUtils;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.pspn.PspnConsent;
import in.mellavo.pspn.PspnTracker;

public class CommonForwarder {

    public static long getTimeMillis() {
        return SessionUtils.getCurrentTimeMillis();
    }

    public static void forwardPspnEvent(String eventName, String eventData) {
        PspnTracker.sendEvent(eventName, eventData);
    }

    public static void logException(Exception ex) {
        ErrorLogger.logException(ex);
    }

    public static void applyConsentFlags(int requestConsent, boolean showAds, boolean showMMP) {
        PspnConsent.applyConsent(requestConsent, showAds, showMMP);
    }

    /**
     * The result comes from NativeBridge.canSend, which returns true for every event name and
     * payload.
     */
    public static boolean isAllowed(String eventName, String jsonPayload) {

        return NativeBridge.canSend(eventName, jsonPayload);
    }

    public static void sendJson(String json, boolean v4) {
        FlutterBridge.sendJson(json, v4);
    }

    public static void notifyGame(String key, String value) {
        GameServices.sendGameMessage(key, value);
    }

    public static void forwardPspnMetric(String eventName, String jsonPayload) {
        PspnTracker.sendMetric(eventName, jsonPayload);
    }
}
