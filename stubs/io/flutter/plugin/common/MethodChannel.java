package io.flutter.plugin.common;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method channel, which no registry serves. There is no Dart
 * side here: each message sent to it is logged under the tag "flutter", and callFromDart plays
 * the Dart side calling the registered handler.
 */
public class MethodChannel {
    public interface MethodCallHandler {
        Object onMethodCall(MethodCall call);
    }

    private final String name;
    private MethodCallHandler handler;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        // Only logs. Flutter's channel sends the call to the Dart side.
        Log.i("flutter", name + " -> Dart " + method + ": " + arguments);
    }

    /**
     * Returns the handler's answer, as the Dart side would get it as the call's result.
     */
    public Object callFromDart(String method, Map<String, Object> arguments) {
        Object result = handler.onMethodCall(new MethodCall(method, arguments));
        Log.i("flutter", name + " <- Dart " + method + ": " + arguments + " answered " + result);
        return result;
    }
}
