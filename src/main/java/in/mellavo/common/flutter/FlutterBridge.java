/*
 * Packs each outgoing message into an ordered argument map and invokes the named method on the
 * stored MethodChannel. There is no queue: anything sent before setChannel is only logged.
 */
package in.mellavo.common.flutter;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends messages to the Dart side through the channel that MainActivity hands over. Until then,
 * messages are logged and dropped.
 */
public class FlutterBridge {
    private static MethodChannel channel;

    public static void setChannel(MethodChannel methodChannel) {
        channel = methodChannel;
    }

    public static MethodChannel getChannel() {
        return channel;
    }

    public static boolean isReady() {
        return channel != null;
    }

    /**
     * The Dart side receives json, v4 and async as named arguments, in that order.
     */
    public static void sendMessage(String json, boolean v4, boolean async) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("json", json);
        arguments.put("v4", v4);
        arguments.put("async", async);
        send("sendMessage", arguments);
    }

    /**
     * Same as sendMessage, but without the async flag.
     */
    public static void sendJson(String json, boolean v4) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("json", json);
        arguments.put("v4", v4);
        send("sendJson", arguments);
    }

    private static void send(String method, Map<String, Object> arguments) {
        // A dropped message is not retried, so anything sent before MainActivity.onCreate sets the
        // channel is lost.
        if (channel == null) {
            Log.d("wordsearch", "flutter: no channel yet, dropped " + method + ": " + arguments);
            return;
        }
        channel.invokeMethod(method, arguments);
    }
}
