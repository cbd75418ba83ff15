package crc.carsapp.modules.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

import org.jetbrains.annotations.NotNull;

/**
 * Enumeration of valid travel modes
 */
public enum TravelMode {
    /**
     * The preference values "0" and "1" are what gets stored and what the values array must
     * contain. Changing them makes previously stored selections throw in getByPreferencesValue.
     */
    DRIVER(/* preferences value: */ "0", /* icon resource: */ R.drawable.driver_icon),
    PASSENGER(/* preferences value: */ "1", /* icon resource: */ R.drawable.passenger_icon);

    /**
     * The value stored in preferences file that represents this mode
     */
    @NotNull
    private final String m_preferenceValue;

    /**
     * Icon resource that may be used to represent this mode
     */
    private final int m_iconResource;

    /**
     * Determines whether or not a travel mode selector needs to be enabled
     * @param context caller's context
     * @return true if travel mode is required, false otherwise.
     */
    public static boolean canSelectTravelMode(@NotNull Context context) {
        // True if either feature is enabled. This is also one of the conditions for showing
        // settings at all.
        return AppModuleConfigurator.isTellMeEnabled(context)
            || AppModuleConfigurator.isEventFeedbackEnabled(context);
    }

    /**
     * Returns the travel mode currently in preferences file.
     * @param context the callers context.  Typically an activity to pull shared preferences from
     * @return the travel mode currently stored in a system shared preferences file.
     */
    @NotNull
    public static TravelMode getCurrentTravelMode(@NotNull Context context) {
        // Reads the same key as SavedPreferencesKeys.TRAVEL_MODE_SELECTED_KEY by literal. An unset
        // value defaults to PASSENGER, but a stored value other than "0" or "1" throws.
        return getByPreferencesValue(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("pref_travelModeSetting", PASSENGER.m_preferenceValue));
    }

    /**
     * Returns the enumeration corresponding to the given string.
     * @param preferencesValue the string representation of the Travel Mode
     * @return the corresponding enumeration
     * @throws java.lang.IllegalArgumentException if the string is not valid
     */
    @NotNull
    public static TravelMode getByPreferencesValue(@NotNull String preferencesValue) {
        // Matching is exact and case-sensitive, so "0 " with a trailing space throws.
        for (TravelMode travelMode : TravelMode.values()) {
            if (travelMode.m_preferenceValue.equals(preferencesValue)) {
                return travelMode;
            }
        }
        throw new IllegalArgumentException("Unknown preferences value: " + preferencesValue);
    }

    /**
     * Returns a list of image resource IDs corresponding to the valid values in the passed string array.
     * @param preferencesValues the string array containing all possible travel mode values
     * @return an int array containing the image resources for each passed value
     */
    @NotNull
    public static int[] mapValuesToImageResources(@NotNull String[] preferencesValues) {
        // Output order follows input order: {"1","0"} gives {passenger_icon, driver_icon}. Any
        // unknown value aborts the whole mapping.
        int[] images = new int[preferencesValues.length];
        for (int i = 0 ; i < preferencesValues.length ; i++) {
            TravelMode mode = getByPreferencesValue(preferencesValues[i]);
            images[i] = mode.getIconResource();
        }
        return images;
    }

    /**
     * Private constructor
     * @param prefMode the string representation
     * @param drawableId the image resource to utilize for the symbol
     */
    TravelMode(@NotNull String prefMode, int drawableId) {
        m_preferenceValue = prefMode;
        m_iconResource = drawableId;
    }

    /**
     * Getter method for the image resource that should be used to represent this value.
     * @return the image resource that should be used to represent this value.
     */
    public int getIconResource() {
        return m_iconResource;
    }

}
