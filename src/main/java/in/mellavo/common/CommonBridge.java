/*
 * Gives the shared session, error and analytics classes the context. Once per Application, it also
 * registers lifecycle callbacks that keep SessionUtils.activities in step with started and
 * destroyed activities.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Sets up the shared classes for the app.
 */
public class CommonBridge {
    private static Application registeredWith;

    /**
     * Safe to call more than once: the lifecycle callbacks are registered once per application.
     */
    public static void initialize(Activity activity) {
        // Runs before the guard, so every call refreshes the context even when the callbacks are
        // already in place.
        setContext(activity);
        Application application = activity.getApplication();
        if (application == registeredWith) return;
        registeredWith = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                // Keyed by local class name, so a second instance of the same class replaces the
                // first.
                SessionUtils.activities.put(a.getLocalClassName(), a);
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // The two-argument remove drops the entry only while it still maps to this very
                // activity, so destroying an older instance leaves a newer one listed.
                SessionUtils.activities.remove(a.getLocalClassName(), a);
            }
        });
    }

    public static void setContext(Context context) {
        SessionUtils.setContext(context);
        ErrorLogger.init(context);
        AnalyticsLogger.setContext(context);
    }
}
