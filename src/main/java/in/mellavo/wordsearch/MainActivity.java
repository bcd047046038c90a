/*
 * On create, wires the Dart channel into NativeBridge and FlutterBridge, then forwards each
 * lifecycle step and each launching or new intent to NativeBridge.
 */
package in.mellavo.wordsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.mellavo.MediationBridge;
import in.mellavo.NativeBridge;
import in.mellavo.common.flutter.FlutterBridge;

import io.flutter.plugin.common.MethodChannel;

/**
 * The start: opens the channel to the Dart side, then hands over to NativeBridge and
 * MediationBridge.
 */
public class MainActivity extends Activity {
    private static long lastActiveTime = 0;

    public static void setLastActiveTime(long time) {
        lastActiveTime = time;
    }

    public static long getLastActiveTime() {
        return lastActiveTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MethodChannel channel = new MethodChannel("in.mellavo/native");
        channel.setMethodCallHandler(NativeBridge::handleDartCall);
        // Set before NativeBridge.initialize, so messages sent during startup reach the channel
        // instead of being dropped.
        FlutterBridge.setChannel(channel);
        NativeBridge.initialize(this);
        MediationBridge.initPlacements();
        // The launching intent is handled here and later ones in onNewIntent, so a notification
        // tap is seen whether or not the activity already exists.
        NativeBridge.handleLocalNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativeBridge.handleLocalNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeBridge.onResumeHook();
    }

    @Override
    protected void onPause() {
        // Hooks run before super on pause, stop and destroy, and after super on resume.
        NativeBridge.onPauseHook();
        super.onPause();
    }

    @Override
    protected void onStop() {
        NativeBridge.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NativeBridge.onDestroyHook();
        NativeBridge.onAppExit(this);
        super.onDestroy();
    }
}
