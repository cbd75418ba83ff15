/*
 * Holds the nearby camera, snowplow, RWIS station and event map feature collections that a
 * presentation shows, and passes them through a Parcel as one Bundle. The public constructor and
 * the Parcel constructor derive the image flag by the same rule, so an item rebuilt from a Parcel
 * gives the same hasImages() answer as the one written. writeToParcel and the Parcel constructor
 * share four Bundle keys and read each collection back by key. After finish(), the four collection
 * getters return null.
 */
package crc.carsapp.models.presentations;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model object for holding/setting information shared between presentations (events, areas)
 *
 */
public class PresentationItem implements Parcelable {

    private static final String LOG_TAG = "PresentationItem";

    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor. If a key is renamed on only
     * one side, Bundle.getParcelable finds nothing under it and that collection reads back as
     * null.
     */
    private static final String CAMERAS_NEARBY_KEY = "nearbyCameras";
    private static final String SNOWPLOWS_NEARBY_KEY = "nearbySnowplows";
    private static final String STATIONS_NEARBY_KEY = "nearbyStationReports";
    private static final String EVENT_MAP_FEATURES_NEARBY_KEY = "nearbyEventMapFeatures";

    @Nullable
    private CameraCollection m_nearbyCameras;

    @Nullable
    private SnowplowCollection m_nearbySnowplows;

    @Nullable
    private RwisCollection m_nearbyRwisStations;

    @Nullable
    private AuxiliaryEventMapFeatureCollection m_nearbyEventMapFeatures;

    /**
     * True when cameras or snowplows have items. RWIS stations and event map features never affect
     * it. Only the two constructors set it.
     */
    private boolean m_hasImages;

    /**
     * PresentationItem constructor.  Also sets m_hasImages based on provided parameters.
     * @param nearbyCameras The collection of nearby cameras.
     * @param nearbySnowplows The collection of nearby snowplows.
     * @param nearbyRwisStations The collection of nearby RWIS stations.
     * @param nearbyEventMapFeatures The collection of nearby event map features
     */
    public PresentationItem(@Nullable CameraCollection nearbyCameras,
                            @Nullable SnowplowCollection nearbySnowplows,
                            @Nullable RwisCollection nearbyRwisStations,
                            @Nullable AuxiliaryEventMapFeatureCollection nearbyEventMapFeatures) {
        m_nearbyCameras = nearbyCameras;
        m_nearbySnowplows = nearbySnowplows;
        m_nearbyRwisStations = nearbyRwisStations;
        m_nearbyEventMapFeatures = nearbyEventMapFeatures;

        // Example: null cameras and a snowplow collection whose hasItems() is true give true. An
        // empty camera collection and null snowplows give false.
        m_hasImages = (m_nearbyCameras != null && m_nearbyCameras.hasItems()) || (m_nearbySnowplows != null && m_nearbySnowplows.hasItems());
    }

    /**
     * Releases the four collections. m_hasImages is not touched here, so hasImages() keeps the
     * answer computed at construction.
     */
    public void finish() {
        m_nearbyCameras = null;
        m_nearbySnowplows = null;
        m_nearbyRwisStations = null;
        m_nearbyEventMapFeatures = null;
    }

    public boolean hasImages() { return m_hasImages; }

    @Nullable
    public CameraCollection getCameras() {
        return m_nearbyCameras;
    }

    @Nullable
    public SnowplowCollection getSnowplows() {
        return m_nearbySnowplows;
    }

    @Nullable
    public RwisCollection getStationReports() {
        return m_nearbyRwisStations;
    }

    @Nullable
    public AuxiliaryEventMapFeatureCollection getNearbyEventMapFeatures() { return m_nearbyEventMapFeatures; }

    /**
     * Logs a warning and returns an empty string, so this class itself gives callers no real
     * identifier.
     */
    @NotNull
    public String getPresentationId() {
        CrcLogger.LOG_WARNING(LOG_TAG, "Base class getPresentationId() should not be called!");
        return "";
    }

    //////////////////////////////
    // Parcelable
    //////////////////////////////

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PresentationItem> CREATOR
            = new Parcelable.Creator<PresentationItem>() {

        @NotNull
        @Override
        public PresentationItem createFromParcel(@NotNull final Parcel source) {
            return new PresentationItem(source);
        }

        @Override
        public PresentationItem[] newArray(final int size) {
            return new PresentationItem[size];
        }
    };

    protected PresentationItem(@NotNull final Parcel source) {
        // The Bundle uses the class loader passed here to create the nested Parcelable collections
        // when they are read.
        final Bundle bundle = source.readBundle(PresentationEventItem.class.getClassLoader());

        m_nearbyCameras = bundle.getParcelable(CAMERAS_NEARBY_KEY);
        m_nearbySnowplows = bundle.getParcelable(SNOWPLOWS_NEARBY_KEY);
        m_nearbyRwisStations = bundle.getParcelable(STATIONS_NEARBY_KEY);
        m_nearbyEventMapFeatures = bundle.getParcelable(EVENT_MAP_FEATURES_NEARBY_KEY);

        m_hasImages = (m_nearbyCameras != null && m_nearbyCameras.hasItems()) || (m_nearbySnowplows != null && m_nearbySnowplows.hasItems());
    }

    @Override
    public void writeToParcel(@NotNull final Parcel dest, final int flags) {
        // The 4 is only an initial capacity. Null collections are still stored under their keys
        // and read back as null.
        final Bundle bundle = new Bundle(4);
        bundle.putParcelable(CAMERAS_NEARBY_KEY, m_nearbyCameras);
        bundle.putParcelable(SNOWPLOWS_NEARBY_KEY, m_nearbySnowplows);
        bundle.putParcelable(STATIONS_NEARBY_KEY, m_nearbyRwisStations);
        bundle.putParcelable(EVENT_MAP_FEATURES_NEARBY_KEY, m_nearbyEventMapFeatures);
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
