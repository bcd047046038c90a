package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the start, under Robolectric, the app's host here (see README). Puts the native data
 * file named by -Dnative.data, if any, where the Dart side saves it, launches MainActivity as
 * Android does, and prints the app's log lines; those tagged "flutter" are what reached the Dart
 * side.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        // Empty when the property is unset, and then the data file is left as it is.
        String nativeData = System.getProperty("native.data", "");
        if (!nativeData.isEmpty()) {
            // The file is read as UTF-8 and written where the Dart side would save it.
            TestSupport.writeNativeData(new String(Files.readAllBytes(Paths.get(nativeData)), StandardCharsets.UTF_8));
        }
        TestSupport.launch();
        // Idling runs the start-up work posted to the main looper, so its log lines print before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
