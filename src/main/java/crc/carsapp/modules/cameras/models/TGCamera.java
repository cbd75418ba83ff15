/*
 * TGCamera holds one camera's id, public flag, name, last-update time, location, list of views and
 * an optional distance weight, and can be passed between Android components as a Parcelable.
 * writeToParcel packs every field into a single Bundle under the fixed string keys below, and the
 * private Parcel constructor reads the same keys back, so both sides must change together. The
 * distance weight is written only when set, and on reading, the key's presence decides whether the
 * weight comes back or stays null.
 */
package crc.carsapp.modules.cameras.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.modules.rwis.models.RwisLocation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TGCamera implements Parcelable {

    final private static String CAMERA_ID_KEY = "id";
    final private static String CAMERA_PUBLIC_KEY = "public";
    final private static String CAMERA_NAME_KEY = "name";
    final private static String CAMERA_LAST_UPDATED_KEY = "lastUpdated";
    final private static String CAMERA_LOCATION_KEY = "location";
    final private static String CAMERA_VIEWS_KEY = "views";
    /**
     * Absence of this key in a parcelled bundle is how a null distance weight is represented.
     */
    final private static String DISTANCE_WEIGHT_KEY = "distanceWeight";

    /**
     * The unique ID of the camera
     */
    private int m_id;

    /**
     * A flag to determine if this is a public camera or not
     */
    private boolean m_public;

    /**
     * The name of the camera
     */
    private @NotNull String m_name = "";

    /**
     * The last time the data for the camera was updated
     */
    private long m_lastUpdated;

    /**
     * The location of the camera
     */
    private @NotNull RwisLocation m_location = new RwisLocation();

    /**
     * The different views of the camera
     */
    private @NotNull ArrayList<CameraView> m_views = new ArrayList<>();

    /**
     * A distance weight value for this camera
     */
    private @Nullable Double m_distanceWeight;

    public TGCamera() { }

    private TGCamera(@NotNull Parcel in) {
        // Passing this class's loader lets the bundle rebuild the nested RwisLocation and
        // CameraView parcelables.
        Bundle bundleIn = in.readBundle(TGCamera.class.getClassLoader());

        this.m_id = bundleIn.getInt(CAMERA_ID_KEY);
        this.m_public = bundleIn.getBoolean(CAMERA_PUBLIC_KEY);
        // The two-argument getString also falls back to the empty string when the value is null,
        // keeping the name non-null.
        this.m_name = bundleIn.getString(CAMERA_NAME_KEY, "");
        this.m_lastUpdated = bundleIn.getLong(CAMERA_LAST_UPDATED_KEY);
        this.m_location = bundleIn.getParcelable(CAMERA_LOCATION_KEY);
        this.m_views = bundleIn.getParcelableArrayList(CAMERA_VIEWS_KEY);
        // The containsKey check is needed because getDouble returns 0.0 for a missing key; without
        // it, an unset weight would come back as 0.0 instead of null.
        this.m_distanceWeight = bundleIn.containsKey(DISTANCE_WEIGHT_KEY)
                ? bundleIn.getDouble(DISTANCE_WEIGHT_KEY) : null;
    }

    // ***** Getters / setters ***** //

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        this.m_id = id;
    }

    public boolean getPublic() {
        return m_public;
    }

    public void setPublic(boolean isPublic) {
        this.m_public = isPublic;
    }

    public String getName() {
        return m_name;
    }

    public void setName(@NotNull String name) {
        this.m_name = name;
    }

    public long getLastUpdated() {
        return m_lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.m_lastUpdated = lastUpdated;
    }

    @NotNull
    public RwisLocation getLocation() {
        return m_location;
    }

    public void setLocation(@NotNull RwisLocation location) {
        this.m_location = location;
    }

    @NotNull
    public List<CameraView> getViews() {
        // m_views can be null after unparcelling if the bundle had no list, so an unstored empty
        // list is returned; otherwise the live field is returned and edits to it change this
        // camera.
        return (this.m_views != null) ? this.m_views : new ArrayList<CameraView>(0);
    }

    public void setViews(@NotNull ArrayList<CameraView> views) {
        this.m_views = views;
    }

    @Nullable
    public Double getDistanceWeight() {
        return this.m_distanceWeight;
    }

    public void setDistanceWeight(@Nullable Double distanceWeight) {
        this.m_distanceWeight = distanceWeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The capacity hint matches the up to seven entries put below.
        Bundle bundleOut = new Bundle(7);

        bundleOut.putInt(CAMERA_ID_KEY, this.m_id);
        bundleOut.putBoolean(CAMERA_PUBLIC_KEY, this.m_public);
        bundleOut.putString(CAMERA_NAME_KEY, this.m_name);
        bundleOut.putLong(CAMERA_LAST_UPDATED_KEY, this.m_lastUpdated);
        bundleOut.putParcelable(CAMERA_LOCATION_KEY, this.m_location);
        bundleOut.putParcelableArrayList(CAMERA_VIEWS_KEY, this.m_views);
        if (this.m_distanceWeight != null) {
            // Skipping the put when the weight is null leaves the key absent, which the Parcel
            // constructor reads back as null.
            bundleOut.putDouble(DISTANCE_WEIGHT_KEY, this.m_distanceWeight);
        }

        // Everything is written as one bundle, so the constructor reads it back with a single
        // readBundle call.
        dest.writeBundle(bundleOut);
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<TGCamera> CREATOR = new Creator<TGCamera>() {
        @Override
        public TGCamera createFromParcel(@NotNull Parcel in) {
            return new TGCamera(in);
        }

        @Override
        public TGCamera[] newArray(int size) {
            return new TGCamera[size];
        }
    };
}
