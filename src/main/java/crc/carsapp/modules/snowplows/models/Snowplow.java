/*
 * Wraps a TGSnowplow as an ImageWithLocation, handing it the id, route, location, distance weight
 * and view lists, and taking icon, description, material, timestamp and title data from the latest
 * status view. The latest view also decides whether the plow is shown as a camera or only as a
 * location. Parcelling stores the wrapped TGSnowplow in a Bundle under one key. fetch asks the
 * plow URL for a TGSnowplow, and processJSONResponse swaps in the parsed instance, so later
 * getters read the new data. updateNonCurrentViews registers a listener, then refetches only when
 * some view is stale.
 */
package crc.carsapp.modules.snowplows.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.EventReportViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Snowplow extends ImageWithLocation {
    public static final String NO_ACTIVE_MATERIAL = "none";
    private static final String LOG_TAG = "Snowplow";
    private static final String TG_SNOWPLOW_KEY = "tgSnowplow";
    /**
     * Every constructor assigns this, and the parcel constructor falls back to an empty
     * TGSnowplow, so the getters below can call it without null checks.
     */
    @NotNull
    private TGSnowplow m_TGSnowplow;

    /**
     * CAMERA when the latest view holds a valid image, LOCATION otherwise; see
     * determinePlowDisplayType.
     */
    public enum PLOW_DISPLAY_TYPE {
        CAMERA, LOCATION
    }

    /**
     * Gives an empty TGSnowplow with id "" and no views, so view-based getters return their empty
     * defaults.
     */
    public Snowplow() {
        super();
        m_TGSnowplow = new TGSnowplow();
        CrcLogger.LOG_WARNING(LOG_TAG, "Default snowplow constructor called.");
    }

    private Snowplow(@NotNull Parcel in) {
        // The class loader lets the Bundle rebuild the TGSnowplow stored under TG_SNOWPLOW_KEY by
        // writeToParcel.
        Bundle bundle = in.readBundle(Snowplow.class.getClassLoader());

        TGSnowplow snowplow = bundle.getParcelable(TG_SNOWPLOW_KEY);
        if (snowplow == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null TGSnowplow instance in parcel!");
            snowplow = new TGSnowplow();
        }

        m_TGSnowplow = snowplow;
    }

    public Snowplow(@NotNull TGSnowplow tgSnowplow) {
        m_TGSnowplow = tgSnowplow;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Holds the single wrapped TGSnowplow; the key must match the one the parcel constructor
        // reads.
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(TG_SNOWPLOW_KEY, m_TGSnowplow);
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Snowplow> CREATOR = new Parcelable.Creator<Snowplow>() {
        @Override
        public Snowplow createFromParcel(@NotNull Parcel in) {
            return new Snowplow(in);
        }

        @Override
        public Snowplow[] newArray(int size) {
            return new Snowplow[size];
        }
    };

    /**
     * hasOldViews does not use this value; it takes its staleness threshold from
     * AppModuleConfigurator.
     */
    public int getCurrentImageThresholdInMinutes() {
        return Integer.MAX_VALUE;
    }

    public int getIconImageResource() {
        return R.drawable.menu_plow_camera;
    }

    @Nullable
    @Override
    @Deprecated
    public String getIconName() {
        return "menu_plow_cameras";
    }

    public PLOW_DISPLAY_TYPE determinePlowDisplayType() {
        if (hasValidView()) {
            return PLOW_DISPLAY_TYPE.CAMERA;
        }

        return PLOW_DISPLAY_TYPE.LOCATION;
    }

    @NotNull
    @Override
    public String getId() {
        return m_TGSnowplow.getId();
    }

    @NotNull
    public String getName() {
        return m_TGSnowplow.getId();
    }

    @Nullable
    @Override
    public String getRouteDesignator() {
        // TGSnowplow.getLocation builds a new RwisLocation from the latest view each call, so with
        // no views this is whatever a default RwisLocation holds.
        return m_TGSnowplow.getLocation().getRouteId();
    }

    @Nullable
    @Override
    public Double getDistanceWeight() {
        return m_TGSnowplow.getDistanceWeight();
    }

    @NotNull
    @Override
    public List<? extends ImageWithLocationView> getImageViewsForAlbum() {
        // The album shows at most one view, the newest by image timestamp; with no views the list
        // is empty.
        ArrayList<PlowStatusEntity> representativeViews = new ArrayList<>(1);
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            representativeViews.add(latestView);
        }

        return representativeViews;
    }

    @NotNull
    @Override
    protected List<? extends ImageWithLocationView> getAllImageViews() {
        // TGSnowplow.getViews gives an empty list when no statuses were set.
        return m_TGSnowplow.getViews();
    }

    public LatLng getLocation() {
        // Each getLocation call rescans the views and builds a fresh RwisLocation, so the latitude
        // and longitude calls each scan once.
        return new LatLng(m_TGSnowplow.getLocation().getLatitude(), m_TGSnowplow.getLocation().getLongitude());
    }

    @Nullable
    @Override
    public Double getPrimaryPointLinearReference() {
        return m_TGSnowplow.getLocation().getLinearReference();
    }

    /**
     * False when there are no views, so such plows are shown by LOCATION.
     */
    public boolean hasValidView() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.isValidImage();
        }

        return false;
    }

    @Override
    @NotNull
    public String getTitle(int position, @NotNull Context context) {
        String cameraString = context.getResources().getString(R.string.plow_cam_title_string);
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        String routeDesignator = getRouteDesignator();
        // With route "I-80" this gives "<plow_cam_title_string> I-80"; with no route it ends in a
        // space.
        String title = cameraString + " " + (routeDesignator == null ? "" : routeDesignator);

        if (latestView != null) {
            // The date text comes from the latest view's timestamp in its own time zone.
            title += ": " + EventReportViewHelper.getStringForDate(latestView.getImageTimestamp(), latestView.getTimezoneId(), false, true);
        }

        return title;
    }

    @NotNull
    @Override
    public String getShortDescription() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        String routeDesignator = getRouteDesignator();
        // Same layout as getTitle, but with fixed text in place of the string resource.
        String description = "Plow Cam " + " " + (routeDesignator == null ? "" : routeDesignator);

        if (latestView != null) {
            description += ": " + EventReportViewHelper.getStringForDate(latestView.getImageTimestamp(), latestView.getTimezoneId(), false, true);
        }

        return description;
    }

    @Override
    public void updateNonCurrentViews(@NotNull Context context, @NotNull Fetchable.FetchableListener listener) {
        // The listener is registered first, so notifyListenersOfUpdate in the else branch reaches
        // it too.
        addListener(listener);
        if (hasOldViews()) {
            fetch(context);
        } else {
            notifyListenersOfUpdate();
        }
    }

    @NotNull
    public String getLocationIconName() {
        // When there is no latest view, this and the getters below log a warning and return a
        // default: "", 0L or null.
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getLocationIcon();
        }

        CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return an icon name for plow location");
        return "";
    }

    @NotNull
    public String getLocationDescription() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getLocationDescription();
        }

        CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return description for plow location");
        return "";
    }

    @NotNull
    public String getActiveMaterial() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getActiveMaterial();
        }

        CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return active material for plow");
        return "";
    }

    public long getTimestamp() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getImageTimestamp();
        }

        CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return timestamp for plow");
        return 0L;
    }

    @Nullable
    public String getTimezone() {
        PlowStatusEntity latestView = m_TGSnowplow.getLatestView();
        if (latestView != null) {
            return latestView.getTimezoneId();
        }

        CrcLogger.LOG_WARNING(LOG_TAG, "No latest view for snowplow. Unable to return timezone for plow");
        return null;
    }

    private boolean hasOldViews() {
        // True as soon as one view is not current under the configured threshold; an empty view
        // list gives false, so no fetch happens.
        int currentImageThreshold = AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes();
        for (PlowStatusEntity view : m_TGSnowplow.getViews()) {
            if (!view.isCurrent(currentImageThreshold)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // For a plow with id "42" this is "<tgsnowplows_api_base>/plows/42".
        return context.getString(R.string.tgsnowplows_api_base) + "/plows/" + m_TGSnowplow.getId();
    }

    @Override
    public void fetch(@NotNull Context context) {
        // TGSnowplow.class tells the fetch which model type to parse the response into.
        Class modelClass = TGSnowplow.class;
        this.fetch(context, modelClass, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> eventData) {
        Class modelClass = TGSnowplow.class;
        this.fetch(context, modelClass, eventData, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper response) {
        // Only the first parsed instance is used; if it is not a TGSnowplow, the old data stays
        // and the error is logged.
        Object obj = response.getFirstInstance();

        if (obj == null || !(obj instanceof TGSnowplow)) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response is not a valid instance of TGSnowplow");
        } else {
            m_TGSnowplow = (TGSnowplow) obj;
        }

        return null;
    }

}
