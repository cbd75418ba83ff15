package crc.carsapp.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import crc.apikit.CrcLogger;
import crc.carsapp.util.AppModuleConfigurator;

import org.jetbrains.annotations.NotNull;

/**
 * The app's Application. It keeps the running instance and the app's own preferences file, which
 * holds the ids of floodgate messages the user has already seen, and keeps every activity's screen
 * on while the "stay awake" setting is on.
 */
public class CarsApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "CarsApplication";

    /**
     * Set in onCreate, before any activity or fragment of the app runs.
     */
    public static CarsApplication INSTANCE;

    /**
     * The file RootActivity names as the app's preferences file.
     */
    public static SharedPreferences appPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        INSTANCE = this;
        appPrefs = getSharedPreferences(RootActivity.SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        // Read on every resume, so a change made in the settings applies when the user comes back.
        if (AppModuleConfigurator.getSharedInstance().stayAwake(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(@NotNull Activity activity) {}
    @Override public void onActivityPaused(@NotNull Activity activity) {}
    @Override public void onActivityStopped(@NotNull Activity activity) {}
    @Override public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {}
    @Override public void onActivityDestroyed(@NotNull Activity activity) {}

    /**
     * Called with objects (fragments, lists of image views) that should be released once their
     * owner is destroyed. Nothing watches them here; the call is only logged.
     *
     * @param object the object that should be released soon
     */
    public void monitorObject(@NotNull Object object) {
        CrcLogger.LOG_DEBUG(LOG_TAG, "Object to be released: " + object.getClass().getName());
    }
}
