package crc.carsapp.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;

/**
 * The app's Application. It keeps the running instance and the app's own preferences file, which
 * holds the ids of floodgate messages the user has already seen.
 */
public class CarsApplication extends Application {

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
    }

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
