package in.mellavo;

import android.app.Application;
import android.content.Intent;

import in.mellavo.wordsearch.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the native data file that the Dart side saves, the app's start, and the
 * messages that reached the Dart side.
 */
public class TestSupport {
    public static void writeNativeData(String json) throws IOException {
        // The context is set first because tests write this file before launch() starts anything.
        GameServices.setContext(RuntimeEnvironment.getApplication());
        File file = new File(GameServices.getFlutterFilePath("ws_native_data.json"));
        // The folder may not exist yet in a fresh test app.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts MainActivity with the launcher intent, as Android does.
     */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible in that order.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static String dartMessages() {
        // An empty string when nothing was sent since the last ShadowLog.clear.
        return ShadowLog.getLogsForTag("flutter").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }
}
