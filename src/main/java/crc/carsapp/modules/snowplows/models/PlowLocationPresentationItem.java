/*
 * Wraps one snowplow chosen for presentation along with a count of location plows, and passes the
 * camera, snowplow, rwis and event collections to PresentationItem. Its id and sort order come
 * from the primary snowplow. finish detaches that plow's listeners before the superclass finish
 * runs. This class's parcel data is written after the superclass data and read back in that same
 * order.
 */
package crc.carsapp.modules.snowplows.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.models.presentations.PresentationItem;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlowLocationPresentationItem extends PresentationItem
        implements Parcelable, Comparable<PlowLocationPresentationItem> {
    @NotNull
    private final Snowplow m_primarySnowplow;

    /**
     * The caller supplies this count, which is stored as is; nothing here recomputes it.
     */
    private final int m_totalPlowLocationInstances;

    public PlowLocationPresentationItem(@NotNull Snowplow primarySnowplow,
                                        int totalPlowLocationInstances,
                                        @Nullable CameraCollection cameraCollection,
                                        @Nullable SnowplowCollection snowplowCollection,
                                        @Nullable RwisCollection rwisCollection,
                                        @Nullable AuxiliaryEventMapFeatureCollection eventCollection) {
        super(cameraCollection, snowplowCollection, rwisCollection, eventCollection);
        m_primarySnowplow = primarySnowplow;
        m_totalPlowLocationInstances = totalPlowLocationInstances;
    }

    @NotNull
    public Snowplow getPrimarySnowplow() {
        return m_primarySnowplow;
    }

    @NotNull
    @Override
    public String getPresentationId() {
        // The presentation id is the plow's id, so two items for the same plow share an id.
        return m_primarySnowplow.getId();
    }

    public int getTotalPlowLocationInstances() {
        return m_totalPlowLocationInstances;
    }

    @Override
    public void finish() {
        // Clears every listener on the plow before the superclass finish runs.
        m_primarySnowplow.removeAllListeners();

        super.finish();
    }

    //Parcelable support
    //==================
    private PlowLocationPresentationItem(@NotNull Parcel in) {
        // The superclass reads its part of the parcel first. This order must match writeToParcel,
        // which writes the superclass data before this bundle.
        super(in);

        final Bundle bundle = in.readBundle(PlowLocationPresentationItem.class.getClassLoader());

        final Snowplow snowplow = bundle.getParcelable(PRIMARY_SNOWPLOW_KEY);

        // A parcel without a plow gets a default Snowplow, so the NotNull field is never null. A
        // missing count reads as 0.
        m_primarySnowplow = snowplow != null ? snowplow : new Snowplow();

        m_totalPlowLocationInstances = bundle.getInt(TOTAL_PLOW_LOCATIONS_KEY, 0);
    }

    private static final String PRIMARY_SNOWPLOW_KEY = "primarySnowplow";
    private static final String TOTAL_PLOW_LOCATIONS_KEY = "totalPlowLocations";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int i) {
        // Superclass data goes first so the Parcel constructor can read it back before this
        // bundle.
        super.writeToParcel(out, i);

        final Bundle saveBundle = new Bundle(2);

        saveBundle.putParcelable(PRIMARY_SNOWPLOW_KEY, m_primarySnowplow);
        saveBundle.putInt(TOTAL_PLOW_LOCATIONS_KEY, m_totalPlowLocationInstances);

        out.writeBundle(saveBundle);
    }

    public static final Parcelable.Creator<PlowLocationPresentationItem> CREATOR =
            new Parcelable.Creator<PlowLocationPresentationItem>() {
                @Override
                public PlowLocationPresentationItem createFromParcel(@NotNull Parcel in) {
                    return new PlowLocationPresentationItem(in);
                }

                @Override
                public PlowLocationPresentationItem[] newArray(int size) {
                    return new PlowLocationPresentationItem[size];
                }
            };

    //Comparable support
    //==================
    @Override
    public int compareTo(@NotNull PlowLocationPresentationItem other) {
        // Ordering delegates entirely to Snowplow.compareTo, so sorted items follow the same order
        // as sorted plows.
        return m_primarySnowplow.compareTo(other.m_primarySnowplow);
    }
}
