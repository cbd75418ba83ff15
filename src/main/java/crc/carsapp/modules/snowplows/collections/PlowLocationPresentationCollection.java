/*
 * Builds one album item per snowplow from three sources: a camera collection, the camera-type
 * plows of a snowplow collection and auxiliary event map features. fetch starts a chain through
 * dependentFetch. Event features are fetched first if any classifications are configured, then
 * cameras if they are enabled and not yet loaded. Once both flags are set, the items are built and
 * listeners are notified. The two flags, the params and the weakly held context are the state
 * shared between the fetch callbacks. The whole collection, with its sources and built items, is
 * written to a Parcel as one Bundle.
 */
package crc.carsapp.modules.snowplows.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlowLocationPresentationCollection extends ModelCollection<PlowLocationPresentationItem> implements Parcelable, Fetchable.FetchableListener {
    private static final String CAMERA_COLLECTION_KEY = "cameraCollection";
    private static final String EVENT_MAP_FEATURE_COLLECTION_KEY = "eventMapFeatureCollection";
    private static final String INCLUDED_PLOW_LOCATIONS_KEY = "plowLocationItems";
    private static final String PLOW_LOCATION_PRESENTATION_ITEMS_KEY = "plowLocationPresentationItems";
    private static final String SNOWPLOW_COLLECTION_KEY = "snowplowCollection";
    private static final String LOG_TAG = "PlowLocationPresentationCollection";
    /**
     * Rebuilds the collection through the private Parcel constructor below.
     */
    public static final Parcelable.Creator<PlowLocationPresentationCollection> CREATOR = new Parcelable.Creator<PlowLocationPresentationCollection>() {
        public PlowLocationPresentationCollection createFromParcel(Parcel in) {
            return new PlowLocationPresentationCollection(in);
        }

        public PlowLocationPresentationCollection[] newArray(int size) {
            return new PlowLocationPresentationCollection[size];
        }
    };

    @Nullable
    private Map<String, String> m_params;
    @NotNull
    private CameraCollection m_cameraCollection;

    @Nullable
    private AuxiliaryEventMapFeatureCollection m_eventMapFeatureCollection;

    @NotNull
    private SnowplowCollection m_snowplowCollection;

    @NotNull
    private List<Snowplow> m_snowplows;
    @NotNull
    private WeakReference<Context> m_context = new WeakReference<>(null);

    private boolean m_camerasLoaded;

    private boolean m_nearbyEventsLoaded;

    public PlowLocationPresentationCollection(@NotNull List<Snowplow> inSnowplows, @Nullable CameraCollection inCameraCollection, @NotNull SnowplowCollection inSnowplowCollection) {
        this.m_snowplows = inSnowplows;
        // A null camera collection is replaced by a new one, so m_camerasLoaded then depends on
        // whether that collection has items.
        this.m_cameraCollection = inCameraCollection == null ? new CameraCollection() : inCameraCollection;
        this.m_snowplowCollection = inSnowplowCollection;
        this.m_camerasLoaded = this.m_cameraCollection.hasItems();
        // Event features are never taken as given here, so each new instance fetches them unless
        // no classifications are configured.
        this.m_nearbyEventsLoaded = false;
    }

    @Override
    public void fetch(@NotNull Context inContext) {
        dependentFetch(inContext, null);
    }

    @Override
    public void fetch(@NotNull Context inContext, @Nullable Map<String, String> params) {
        dependentFetch(inContext, params);
    }

    public void finish() {
        CrcLogger.LOG_INFO(LOG_TAG, "Finish called. Clearing collections and models.");
        // Removes this collection's own listeners, and clearing the context below makes any later
        // fetch callback stop at its null check.
        removeAllListeners();
        this.m_cameraCollection = new CameraCollection();
        this.m_snowplowCollection = new SnowplowCollection();
        this.m_eventMapFeatureCollection = new AuxiliaryEventMapFeatureCollection();
        this.m_context.clear();
        // m_models can be null, for example after reading a parcel that held no item list.
        if (this.m_models != null) {
            this.m_models.clear();
        }
    }

    /**
     * Each call re-checks configuration and then does exactly one step. For example, with cameras
     * enabled but not loaded and classifications configured, the first call fetches events. The
     * event callback calls back in and cameras are fetched. The camera callback calls back in
     * again, and this time the items are built.
     */
    private void dependentFetch(@NotNull Context inContext, @Nullable Map<String, String> params) {
        // With cameras switched off there is nothing to wait for, so the camera step is marked
        // done.
        if (!AppModuleConfigurator.areCamerasEnabled(inContext)) {
            CrcLogger.LOG_INFO(LOG_TAG, "Cameras are not enabled, so setting cameras loaded to true.");
            this.m_camerasLoaded = true;
        }
        String eventClassifications = AppModuleConfigurator.additionalLayersForPlowLocationsAlbum(inContext);
        if (eventClassifications.isEmpty()) {
            CrcLogger.LOG_INFO(LOG_TAG, "No auxiliary event map feature layers configured. Setting nearby event map features loaded to true");
            this.m_nearbyEventsLoaded = true;
        }
        this.m_context = new WeakReference<>(inContext);
        this.m_params = params;
        // Events come first because a pending event fetch wins over the camera step.
        if (!this.m_nearbyEventsLoaded) {
            Map<String, String> newParameters = new HashMap<>();
            if (this.m_params != null) {
                // The caller's params are copied into a new map, so the event-specific keys below
                // never change m_params.
                newParameters.putAll(this.m_params);
            }
            newParameters.put("eventClassifications", eventClassifications);
            newParameters.put("maxBeginDateOffset", "0");
            // A fresh collection per fetch, with this collection as its listener, so its result
            // drives the next step.
            this.m_eventMapFeatureCollection = new AuxiliaryEventMapFeatureCollection();
            this.m_eventMapFeatureCollection.addListener(this);
            this.m_eventMapFeatureCollection.fetch(inContext, newParameters);
        } else if (!this.m_camerasLoaded) {
            this.m_cameraCollection.addListener(this);
            this.m_cameraCollection.fetch(inContext);
        } else {
            buildCollectionAndNotifyListeners();
        }
    }

    @Override
    @Nullable
    public CollectionUpdateData<PlowLocationPresentationItem> processJSONResponse(@NotNull ApiResponseWrapper inResponse) {
        // Items are assembled from the dependent collections, never parsed from a response of
        // their own, so this only logs and returns null.
        CrcLogger.LOG_WARNING(LOG_TAG, "Unexpected called to processJSONResponse in PlowLocationPresentationCollection");
        return null;
    }

    private void buildCollectionAndNotifyListeners() {
        CrcLogger.LOG_INFO(LOG_TAG, "Building plow location presentation collection and notifying listeners. There are " + this.m_snowplows.size() + " plows in our collection.");
        // m_models is rebuilt from scratch on every build, so item i always matches
        // m_snowplows.get(i).
        this.m_models = new ArrayList(this.m_snowplows.size());
        for (Snowplow snowplow : this.m_snowplows) {
            PlowLocationPresentationItem presentationItem = buildPresentationItem(snowplow);
            this.m_models.add(presentationItem);
        }
        notifyListenersOfUpdate();
    }

    @NotNull
    private PlowLocationPresentationItem buildPresentationItem(@NotNull Snowplow snowplow) {
        CameraCollection cameras;
        SnowplowCollection plowCameras;
        AuxiliaryEventMapFeatureCollection nearbyEvents;
        CollectionFilter filter;
        // Without both a route designator and a linear reference no CollectionFilter can be made,
        // so the camera and plow-camera sets are used unfiltered. The event features below are
        // still limited by location.
        if (snowplow.getRouteDesignator() == null || snowplow.getPrimaryPointLinearReference() == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Snowplow has incomplete data. Cannot filter using it, so all items will be included");
            filter = null;
        } else {
            filter = new CollectionFilter(snowplow.getRouteDesignator(), snowplow.getPrimaryPointLinearReference().doubleValue());
        }
        if (filter != null) {
            cameras = this.m_cameraCollection.filterCollection(filter);
        } else {
            cameras = this.m_cameraCollection;
        }
        // Plow cameras are taken only from snowplows of display type CAMERA, and then filtered
        // like the fixed cameras when a filter exists.
        SnowplowCollection allPlowCameras = this.m_snowplowCollection.filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA);
        if (filter != null) {
            plowCameras = allPlowCameras.filterCollection(filter);
        } else {
            plowCameras = allPlowCameras;
        }
        if (this.m_eventMapFeatureCollection != null) {
            // Only keep event map features near the plow's location
            LatLngBounds nearbyBounds = GeoUtils.calculateBounds(snowplow.getLocation(), 25749.5);
            // GeoUtils computes the bounds from the plow's location and 25749.5, and only features
            // inside those bounds are kept.
            nearbyEvents = this.m_eventMapFeatureCollection.filterCollectionToBounds(nearbyBounds);
        } else {
            // Used when no event collection exists, so the item still gets a non-null, empty set.
            nearbyEvents = new AuxiliaryEventMapFeatureCollection();
        }
        CrcLogger.LOG_INFO(LOG_TAG, "Building plow location presentation item for " + snowplow.getId() + " with " + cameras.getAllModels().size() + " cameras; " + plowCameras.getAllModels().size() + " plow cameras; and " + nearbyEvents.getAllModels().size() + " nearby event map features.");
        // Every item gets the same total from the whole snowplow collection, not a per-plow count.
        return new PlowLocationPresentationItem(snowplow, this.m_snowplowCollection.totalPlowLocationInstances(), cameras, plowCameras, null, nearbyEvents);
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable inFetchable, @Nullable Object updateData) {
        // The shared cameras move the chain on once; later updates come from other fetches.
        if (inFetchable instanceof CameraCollection && !this.m_camerasLoaded) {
            this.m_camerasLoaded = true;
            // If the Context has already been collected, the chain stops here, items are never
            // built and listeners are not notified.
            if (this.m_context.get() != null) {
                dependentFetch(this.m_context.get(), this.m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        } else if (inFetchable instanceof AuxiliaryEventMapFeatureCollection) {
            // Any update from an event collection marks events done and re-enters the chain, which
            // then moves on to cameras or to building the items.
            this.m_nearbyEventsLoaded = true;
            if (this.m_context.get() != null) {
                dependentFetch(this.m_context.get(), this.m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable inFetchable, int errorCode) {
        // A failed fetch still counts as loaded, so the album is built with whatever the
        // collection holds instead of waiting forever.
        if (inFetchable instanceof CameraCollection && !this.m_camerasLoaded) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Camera collection failed. Error code is " + errorCode);
            this.m_camerasLoaded = true;
            if (this.m_context.get() != null) {
                dependentFetch(this.m_context.get(), this.m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        } else if (inFetchable instanceof AuxiliaryEventMapFeatureCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of nearby event map features failed. Error code is " + errorCode);
            // As with cameras, a failed event fetch still lets the chain go on, with whatever that
            // collection then holds.
            this.m_nearbyEventsLoaded = true;
            if (this.m_context.get() != null) {
                dependentFetch(this.m_context.get(), this.m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        }
    }

    @Override
    @Nullable
    public String getURL(@NotNull Context inContext) {
        // There is no endpoint of its own, because the data comes only from the dependent
        // collections.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // All five members go into one Bundle, and the Parcel constructor reads them back by the
        // same keys.
        Bundle bundle = new Bundle(5);
        bundle.putParcelableArrayList(PLOW_LOCATION_PRESENTATION_ITEMS_KEY, this.m_models);
        bundle.putParcelable(CAMERA_COLLECTION_KEY, this.m_cameraCollection);
        bundle.putParcelable(SNOWPLOW_COLLECTION_KEY, this.m_snowplowCollection);
        bundle.putParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY, this.m_eventMapFeatureCollection);
        // m_snowplows must actually be an ArrayList, or this cast throws ClassCastException.
        bundle.putParcelableArrayList(INCLUDED_PLOW_LOCATIONS_KEY, (ArrayList) this.m_snowplows);
        out.writeBundle(bundle);
    }

    private PlowLocationPresentationCollection(@NotNull Parcel in) {
        Bundle bundle = in.readBundle(PresentationEventItem.class.getClassLoader());
        // May be null if the key is absent, which finish guards against.
        this.m_models = bundle.getParcelableArrayList(PLOW_LOCATION_PRESENTATION_ITEMS_KEY);
        CameraCollection cameraCollection = (CameraCollection) bundle.getParcelable(CAMERA_COLLECTION_KEY);
        // A missing camera or snowplow collection becomes an empty one, so these @NotNull fields
        // are never left null.
        if (cameraCollection != null) {
            this.m_cameraCollection = cameraCollection;
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Camera collection is empty in parcel. Setting to empty collection");
            this.m_cameraCollection = new CameraCollection();
        }
        SnowplowCollection snowplowCollection = (SnowplowCollection) bundle.getParcelable(SNOWPLOW_COLLECTION_KEY);
        if (snowplowCollection != null) {
            this.m_snowplowCollection = snowplowCollection;
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Snowplow collection is empty in parcel. Setting to empty collection");
            this.m_snowplowCollection = new SnowplowCollection();
        }
        // Left null when absent, which buildPresentationItem handles with an empty collection.
        this.m_eventMapFeatureCollection = (AuxiliaryEventMapFeatureCollection) bundle.getParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY);
        List<Snowplow> plows = bundle.getParcelableArrayList(INCLUDED_PLOW_LOCATIONS_KEY);
        // A missing plow list becomes an empty list, so a rebuild yields no items instead of
        // failing.
        if (plows != null) {
            this.m_snowplows = plows;
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Included plow locations is null in parcel. Setting to an empty list");
            this.m_snowplows = new ArrayList();
        }
    }
}
