/*
 * Holds two display flags, whether to show the user's distance and whether to hide the map, and
 * lets them cross process or component boundaries as a Parcelable. Both flags are packed into a
 * Bundle under fixed string keys, and the private parcel constructor reads them back by the same
 * keys. CREATOR routes unparceling to that constructor.
 */
package crc.carsapp.modules.staticContent.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGDisplaySettings implements Parcelable {
    /**
     * The read and write paths both use these keys, so renaming one changes what older parcels
     * restore.
     */
    private static final String DISPLAY_SETTINGS_HIDE_MAP_KEY = "hideMap";
    private static final String DISPLAY_SETTINGS_DISTANCE_KEY = "displayDistance";

    private boolean m_uiShouldDisplayUserDistance;
    private boolean m_shouldHideMap;

    public TGDisplaySettings() {

    }

    public boolean getDisplayDistance() {
        return m_uiShouldDisplayUserDistance;
    }

    public void setDisplayDistance(boolean displayDistance) {
        m_uiShouldDisplayUserDistance = displayDistance;
    }

    public boolean getHideMap() {
        return m_shouldHideMap;
    }

    public void setHideMap(boolean hideMap) {
        m_shouldHideMap = hideMap;
    }

    /**
     * Reads the Bundle with this class's loader; a key absent from the Bundle comes back as false
     * through getBoolean's default.
     */
    private TGDisplaySettings(@NotNull Parcel parcel) {
        Bundle bundle = parcel.readBundle(TGDisplaySettings.class.getClassLoader());

        m_uiShouldDisplayUserDistance = bundle.getBoolean(DISPLAY_SETTINGS_DISTANCE_KEY);
        m_shouldHideMap = bundle.getBoolean(DISPLAY_SETTINGS_HIDE_MAP_KEY);
    }

    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        // Capacity 2 matches the two entries written below.
        Bundle bundle = new Bundle(2);

        bundle.putBoolean(DISPLAY_SETTINGS_DISTANCE_KEY, m_uiShouldDisplayUserDistance);
        bundle.putBoolean(DISPLAY_SETTINGS_HIDE_MAP_KEY, m_shouldHideMap);

        parcel.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TGDisplaySettings> CREATOR = new Parcelable.Creator<TGDisplaySettings>() {

        @Override
        public TGDisplaySettings createFromParcel(@NotNull Parcel source) {
            return new TGDisplaySettings(source);
        }

        @Override
        public TGDisplaySettings[] newArray(int size) {
            return new TGDisplaySettings[size];
        }
    };
}
