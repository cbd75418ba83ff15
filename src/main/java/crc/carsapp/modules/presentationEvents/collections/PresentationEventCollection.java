/*
 * Holds event reports fetched from the event reports service, each wrapped as a
 * PresentationEventItem with the cameras and snowplows near it attached. A fetch runs as a chain:
 * the camera collection is fetched first, then the snowplow collection, then the event reports.
 * Each next step starts from the listener callbacks, which re-enter dependentFetch. A step is
 * skipped when its collection is null, already loaded or its module is disabled. The context and
 * params are held between steps, and the context reference is cleared once the report response is
 * processed; finish() detaches and drops everything, and the nested builder produces the params
 * map for fetch.
 */
package crc.carsapp.modules.presentationEvents.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.json.TGEventReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection holding EventReport data.
 */
public class PresentationEventCollection extends ModelCollection<PresentationEventItem> implements Parcelable, Fetchable.FetchableListener {

    /**
     * Rebuilds instances through the private Parcel constructor, which reads the same bundle keys
     * that writeToParcel writes.
     */
    public static final Creator<PresentationEventCollection> CREATOR = new Creator<PresentationEventCollection>() {
        @Override
        public PresentationEventCollection createFromParcel(Parcel source) {
            return new PresentationEventCollection(source);
        }

        @Override
        public PresentationEventCollection[] newArray(int size) {
            return new PresentationEventCollection[size];
        }
    };

    private static final String LOG_TAG = "PresentationEventCollection";
    //region Keys for parcel bundle
    private static final String PRESENTATION_EVENTS_KEY = "presentationEvents";
    /**
     * These keys must match between writeToParcel and the Parcel constructor, or a restored
     * collection comes back with nulls.
     */
    private static final String CAMERA_COLLECTION_KEY = "cameraCollection";
    private static final String SNOWPLOW_COLLECTION_KEY = "snowplowCollection";
    private static final String EVENT_MAP_FEATURE_COLLECTION_KEY = "eventMapFeatureCollection";
    private static final String RWIS_COLLECTION_KEY = "rwisCollection";
    //endregion

    //region Member variables
    @Nullable
    private CameraCollection m_cameraCollection;
    @Nullable
    private SnowplowCollection m_snowplowCollection;
    /**
     * The event map feature and RWIS collections are only parcelled and cleared by finish; items
     * built here get null for both.
     */
    private EventMapFeatureCollection m_eventMapFeatureCollection;
    private RwisCollection m_rwisCollection;
    //endregion

    @NotNull
    private WeakReference<Context> m_context = new WeakReference<>(null);

    /**
     * A flag is true once its collection has been fetched, has failed, was null or already had
     * models; dependentFetch skips a loaded collection. A collection restored from a parcel starts
     * with all flags false, because only the public constructor calls checkCollectionStatus.
     */
    private boolean m_camerasLoaded;
    private boolean m_snowplowsLoaded;
    private boolean m_nearbyEventsLoaded;
    private boolean m_weatherStationsLoaded;

    /**
     * Kept so the final event request, started from a callback, still gets the caller's params.
     */
    @Nullable
    private Map<String, String> m_params;



    //region Constructors
    private PresentationEventCollection(@NotNull Parcel source) {
        // The item class loader lets the bundle rebuild the PresentationEventItem list and the
        // nested collections.
        Bundle bundle = source.readBundle(PresentationEventItem.class.getClassLoader());
        m_models = bundle.getParcelableArrayList(PRESENTATION_EVENTS_KEY);
        m_cameraCollection = bundle.getParcelable(CAMERA_COLLECTION_KEY);
        m_snowplowCollection = bundle.getParcelable(SNOWPLOW_COLLECTION_KEY);
        m_eventMapFeatureCollection = bundle.getParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY);
        m_rwisCollection = bundle.getParcelable(RWIS_COLLECTION_KEY);
    }

    /**
     * Any argument may be null; a null collection counts as loaded, so the chain skips it.
     */
    public PresentationEventCollection(@Nullable CameraCollection cameraCollection,
                                       @Nullable SnowplowCollection snowplowCollection,
                                       @Nullable EventMapFeatureCollection eventMapFeatureCollection,
                                       @Nullable RwisCollection rwisCollection) {
        super();
        m_cameraCollection = cameraCollection;
        m_snowplowCollection = snowplowCollection;
        m_eventMapFeatureCollection = eventMapFeatureCollection;
        m_rwisCollection = rwisCollection;
        checkCollectionStatus();
    }
    //endregion

    //region ModelCollection things
    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // The request goes to the event reports controller's base URL with "/eventReports"
        // appended.
        return EventReportsController.getSharedInstance().getURL() + "/eventReports";
    }

    /**
     * Fetch collection from web service and information from supplemental collections.
     */
    @Override
    public void fetch(@NotNull Context context) {
        // No params, so the final event request is sent without a query map.
        dependentFetch(context, null);
    }

    /**
     * Fetch collection from web service and information from supplemental collections.
     */
    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {
        dependentFetch(context, params);
    }

    /**
     * Call this function to clean up the auxiliary collections, listeners and models held by
     * this collection.
     */
    public void finish() {
        // Removing this object from the camera and snowplow listeners stops their callbacks from
        // restarting the chain; afterwards a fetch goes straight to the event reports, since both
        // collections are null.
        CrcLogger.LOG_INFO(LOG_TAG, "Finish called. Clearing collections and models.");
        removeAllListeners();
        if (m_cameraCollection != null) {
            m_cameraCollection.removeListener(this);
        }
        if (m_snowplowCollection != null) {
            m_snowplowCollection.removeListener(this);
        }
        m_cameraCollection = null;
        m_snowplowCollection = null;
        m_eventMapFeatureCollection = null;
        m_rwisCollection = null;
        m_context.clear();
        if (m_models != null) {
            m_models.clear();
        }
    }

    /**
     * Only one request is started per call. Example: cameras and snowplows both present, empty and
     * enabled. The first call fetches cameras, and the camera callback sets m_camerasLoaded and
     * calls back in. That call fetches snowplows, and the third call requests the events.
     */
    private void dependentFetch(@NotNull Context context, @Nullable Map<String, String> params) {
        // Held weakly so a pending chain does not keep the context alive; if it is collected, the
        // callbacks log and stop.
        m_context = new WeakReference<>(context);
        m_params = params;

        if (m_cameraCollection != null &&
                !m_camerasLoaded &&
                AppModuleConfigurator.areCamerasEnabled(context)) {
            m_cameraCollection.addListener(this);
            m_cameraCollection.fetch(context);
        } else if (m_snowplowCollection != null &&
                    !m_snowplowsLoaded &&
                    AppModuleConfigurator.areSnowplowsEnabled(context)) {
            m_snowplowCollection.addListener(this);
            m_snowplowCollection.fetch(context);
        } else {
            // TGEventReport tells the base class how to deserialize the response, which then
            // arrives in processJSONResponse.
            super.fetch(context, TGEventReport.class, params, null);
        }
    }

    @Nullable
    @Override
    public CollectionUpdateData<PresentationEventItem> processJSONResponse(@NotNull ApiResponseWrapper apiResponseWrapper) {
        // update stays null when the request failed or the cast failed, and m_models is then left
        // unchanged.
        CollectionUpdateData<PresentationEventItem> update = null;

        if (apiResponseWrapper.wasRequestSuccessful()) {
            ArrayList<TGEventReport> eventReports = null;
            try {
                // Catches the case where the parsed array is not an ArrayList.
                eventReports = (ArrayList<TGEventReport>) apiResponseWrapper.getObjectArray();
            } catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to List of TGEventReports");
            }

            if (eventReports != null) {
                int count = eventReports.size();
                ArrayList<PresentationEventItem> newEvents = new ArrayList<>(count);
                TGEventReport jsonEventReport;
                EventReport eventReport;

                // Each JSON report becomes an EventReport and is wrapped together with its local
                // cameras and snowplows.
                for (int i = 0; i < count; i++) {
                    jsonEventReport = eventReports.get(i);
                    eventReport = new EventReport(jsonEventReport);
                    newEvents.add(addAuxiliaryInformationToEventReport(eventReport));
                }

                // The list is replaced, not merged. The previous list goes to CollectionUpdateData
                // alongside the new sorted one.
                ArrayList<PresentationEventItem> oldEvents = m_models;
                m_models = newEvents;
                // Order comes from PresentationEventItem.compareTo, which defers to EventReport
                // ordering.
                Collections.sort(m_models);
                update = new CollectionUpdateData<>(m_models, null, oldEvents);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No events in our response from server");
            }
        }
        // Runs on success and failure alike, ending the chain so later fetches of the auxiliary
        // collections no longer call back here.
        m_context.clear();
        if (m_cameraCollection != null) {
            m_cameraCollection.removeListener(this);
        }
        if (m_snowplowCollection != null) {
            m_snowplowCollection.removeListener(this);
        }
        return update;
    }
    //endregion

    @NotNull
    private PresentationEventItem addAuxiliaryInformationToEventReport(@NotNull EventReport eventReport) {
        // The filter is built from the event report and narrows the cameras to those matching it.
        // Snowplows are first reduced to the CAMERA display type, then filtered the same way. A
        // null collection gives null.
        CollectionFilter filter = new CollectionFilter(eventReport);
        CameraCollection localCameras =
                m_cameraCollection != null ? m_cameraCollection.filterCollection(filter) : null;
        SnowplowCollection localSnowplows =
                m_snowplowCollection != null ? m_snowplowCollection.filterCollectionByType(
                        Snowplow.PLOW_DISPLAY_TYPE.CAMERA).filterCollection(filter) : null;

        // The RWIS and auxiliary map feature slots are left null.
        return new PresentationEventItem(eventReport, localCameras, localSnowplows, null, null);
    }

    private void checkCollectionStatus() {
        // Example: a camera collection already holding 12 models counts as loaded and is not
        // fetched again; an empty one is fetched.
        m_camerasLoaded = m_cameraCollection == null || m_cameraCollection.getAllModels().size() > 0;
        m_snowplowsLoaded = m_snowplowCollection == null || m_snowplowCollection.getAllModels().size() > 0;
    }

    //region Fetchable.FetchableListener methods
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object info) {
        // The loaded flag must be set before re-entering dependentFetch. Otherwise the same
        // collection would be fetched again in an endless loop. Each step moves the chain on
        // once: a later update of a loaded collection comes from another fetch of it.
        if (fetchable instanceof CameraCollection && !m_camerasLoaded) {
            m_camerasLoaded = true;
            // If the context was collected meanwhile, the chain stops here and the event reports
            // are never requested.
            if (m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        } else if (fetchable instanceof SnowplowCollection && !m_snowplowsLoaded) {
            m_snowplowsLoaded = true;
            if (m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        // A failure is handled like a success: the collection is marked loaded and the chain moves
        // on, so the events still load without cameras or snowplows.
        if (fetchable instanceof CameraCollection && !m_camerasLoaded) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Camera collection failed. Error code is "+errorCode);
            m_camerasLoaded = true;
            if (m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        } else if (fetchable instanceof SnowplowCollection && !m_snowplowsLoaded) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplow collection failed. Error code is "+errorCode);
            m_snowplowsLoaded = true;
            if (m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
            }
        }
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One slot per key. The loaded flags, context and params are not written, so they do not
        // survive parcelling.
        Bundle bundle = new Bundle(5);
        bundle.putParcelableArrayList(PRESENTATION_EVENTS_KEY, m_models);
        bundle.putParcelable(CAMERA_COLLECTION_KEY, m_cameraCollection);
        bundle.putParcelable(SNOWPLOW_COLLECTION_KEY, m_snowplowCollection);
        bundle.putParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY, m_eventMapFeatureCollection);
        bundle.putParcelable(RWIS_COLLECTION_KEY, m_rwisCollection);

        dest.writeBundle(bundle);
    }

    /**
     * Builds the params map passed to fetch(context, params).
     */
    public static class FetchParamsBuilder {
        @Nullable
        private List<String> m_eventClassifications;
        private double m_boundsMinLat;
        private double m_boundsMinLon;
        private double m_boundsMaxLat;
        private double m_boundsMaxLon;

        public FetchParamsBuilder setEventClassifications(@Nullable List<String> eventClassifications) {
            m_eventClassifications = eventClassifications;
            return this;
        }

        /**
         * The southwest corner fills the minimum coordinates and the northeast corner the maximum
         * ones.
         */
        public FetchParamsBuilder setBounds(@NotNull LatLngBounds bounds) {
            setSouthwest(bounds.southwest);
            setNortheast(bounds.northeast);
            return this;
        }

        public FetchParamsBuilder setSouthwest(double latitude, double longitude) {
            m_boundsMinLat = latitude;
            m_boundsMinLon = longitude;
            return this;
        }

        public FetchParamsBuilder setSouthwest(@NotNull LatLng southwest) {
            setSouthwest(southwest.latitude, southwest.longitude);
            return this;
        }

        public FetchParamsBuilder setNortheast(double latitude, double longitude) {
            m_boundsMaxLat = latitude;
            m_boundsMaxLon = longitude;
            return this;
        }

        public FetchParamsBuilder setNortheast(@NotNull LatLng northeast) {
            setNortheast(northeast.latitude, northeast.longitude);
            return this;
        }

        /**
         * Example: classifications ["a","b"], southwest (39.5, -105.2) and northeast (40.1,
         * -104.6) give eventClassifications "a,b" and bounds "[-105.2,39.5,-104.6,40.1]",
         * longitude before latitude. Classifications are omitted when null. Unset bounds are
         * written as 0.0, and maxBeginDateOffset is always "0".
         */
        public HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<>(3);
            if (m_eventClassifications != null) {
                map.put("eventClassifications", TextUtils.join(",", m_eventClassifications));
            }
            map.put("bounds", "[" + m_boundsMinLon + "," + m_boundsMinLat + "," + m_boundsMaxLon + "," + m_boundsMaxLat + "]");
            map.put("maxBeginDateOffset", "0");
            return map;
        }
    }
}
