package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeatureCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

/**
 * Collection of event map features that is updated serially with additions, updates and removals
 */
public class EventMapFeatureCollection extends SerialUpdateModelCollection<EventMapFeature>
        implements Parcelable {
    /**
     * Key for a Parcelable bundle used to represent an event's map feature
     */
    private static final String EVENT_MAP_FEATURE_KEY = "eventMapFeatures";

    /**
     * Android Log Tag for this class
     */
    private static final String LOG_TAG = "EventMapFeatureCollection";

    /**
     * Used to create instances of Parcelable classes
     */
    public static final Parcelable.Creator<EventMapFeatureCollection> CREATOR =
            new Parcelable.Creator<EventMapFeatureCollection>() {
        @Override
        public EventMapFeatureCollection createFromParcel(Parcel parcel) {
            return new EventMapFeatureCollection(parcel);
        }

        @Override
        public EventMapFeatureCollection[] newArray(int i) { return new EventMapFeatureCollection[i]; }
    };

    /**
     * Constructor
     * @param context Android context passed on to the parent collection
     */
    public EventMapFeatureCollection(@NotNull Context context) {
        super(context);
    }

    /**
     * Get the URL String used to retrieve content for this collection
     * @param context Android context that can be used to dereference string IDs
     * @return the URL for this object's request
     */
    @NotNull
    @Override
    public String getURL(@NotNull Context context) {
        // With a base URL of B, updates are posted to B/eventMapFeatures/updateMap.
        return EventReportsController.getSharedInstance().getURL() + "/" + EVENT_MAP_FEATURE_KEY +
                "/updateMap";
    }

    @NotNull
    @Override
    protected Runnable getNewBackgroundRunnable(ObjectNode rootNode) {
        // The runnable writes into rootNode itself (it adds knownKeys), so the caller's node is
        // changed by the fetch.
        return new FetchEventMapFeatureRunnable(rootNode);
    }

    /**
     * Used to try and write an instance of this class to a parcel
     * @param parcel Parcel to write to
     * @param flags Flags passed in by OS, usually dictates important information and changing of
     *              access rights to some attributes
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        //  Bundle up our models and their associated data
        Bundle modelCollectionBundle = new Bundle(1);

        //  Write our array list of map features
        modelCollectionBundle.putParcelableArrayList(EVENT_MAP_FEATURE_KEY, m_models);

        //  Write the bundle to the parcel
        parcel.writeBundle(modelCollectionBundle);
    }

    /**
     * We currently return zero contents for this object
     * @return zero
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuild this collection from a parcel
     * @param in Parcel used to build this object
     */
    private EventMapFeatureCollection(@NotNull Parcel in) {
        // The key and class loader must match writeToParcel, or the features cannot be read back.
        Bundle modelData = in.readBundle(EventMapFeature.class.getClassLoader());
        ArrayList<EventMapFeature> eventMapFeatures = modelData.getParcelableArrayList(
                EVENT_MAP_FEATURE_KEY);

        m_models = eventMapFeatures;
    }

    /**
     * Class used to help build parameters to fetch map feature data from the server
     */
    public static class FetchParamsBuilder {
        /**
         * Set the event classifications to fetch
         * @param eventClassifications to use in fetching data
         * @return the builder with filters applied
         */
        public FetchParamsBuilder setEventClassifications(@Nullable List<String> eventClassifications) {
            m_eventClassifications = eventClassifications;
            return this;
        }

        /**
         * Set the keys of the map features that were already downloaded
         * @param knownEventFeatures to use in fetching data
         * @return the builder with filters applied
         */
        public FetchParamsBuilder setKnownKeys(@Nullable List<String> knownEventFeatures) {
            m_knownKeys = knownEventFeatures;
            return this;
        }

        /**
         * Set the map bounds to fetch data within. NOTE: this method call will call the setSouthwest
         * and setNortheast method calls to more accurately filter on our map bounds
         * @param bounds to fetch these features within
         * @return the builder with filters applied
         */
        public FetchParamsBuilder setBounds(@NotNull LatLngBounds bounds) {
            // The southwest corner supplies the minimum latitude and longitude, and the northeast
            // corner the maximums.
            setSouthwest(bounds.southwest);
            setNortheast(bounds.northeast);

            return this;
        }

        /**
         * Set the southwest corner of this fetch's bounds
         * @param minLat lowest latitude to grab data for
         * @param minLon lowest longitude to grab data for
         * @return the builder with filter applied
         */
        public FetchParamsBuilder setSouthwest(double minLat, double minLon) {
            m_boundsMinLat = minLat;
            m_boundsMinLon = minLon;

            return this;
        }

        /**
         * Set the southwest corner of this fetch's bounds
         * @param latitudeLongitude southwest corner of our fetch
         * @return the builder with filter applied
         */
        public FetchParamsBuilder setSouthwest(@NotNull LatLng latitudeLongitude) {
            setSouthwest(latitudeLongitude.latitude, latitudeLongitude.longitude);

            return this;
        }

        /**
         * Set the northeast corner of this fetch's bounds
         * @param maxLat highest latitude to grab data for
         * @param maxLon highest longitude to grab data for
         * @return the builder with filter applied
         */
        public FetchParamsBuilder setNortheast(double maxLat, double maxLon) {
            m_boundsMaxLat = maxLat;
            m_boundsMaxLon = maxLon;

            return this;
        }

        /**
         * Set the northeast corner of this fetch's bounds
         * @param latitudeLongitude northeast corner of our fetch
         * @return the builder with filter applied
         */
        public FetchParamsBuilder setNortheast(@NotNull LatLng latitudeLongitude) {
            setNortheast(latitudeLongitude.latitude, latitudeLongitude.longitude);

            return this;
        }

        /**
         * Set the map's zoom value for this fetch
         * @param zoom of this search
         * @return the builder with filter applied
         */
        public FetchParamsBuilder setZoom(int zoom) {
            m_zoom = zoom;
            return this;
        }

        /**
         * Get a JSON representation of the fetch parameters
         * @return a JSON representation of this builder's parameters
         */
        @NotNull
        public ObjectNode toJSON() throws JSONException {
            final ObjectNode rootNode = JsonNodeFactory.instance.objectNode();

            // A null list leaves out the "eventClassifications" field entirely, while an empty
            // list sends an empty array.
            if (m_eventClassifications != null) {
                //  Create an array for our event classifications
                final ArrayNode classificationsArray = rootNode.putArray("eventClassifications");

                //  Add each event classification to the array
                for (String eventClassification : m_eventClassifications) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Setting event classification " +
                            eventClassification + " for our event classification request");
                    classificationsArray.add(eventClassification);
                }
            }
            else {
                CrcLogger.LOG_INFO(LOG_TAG, "No event classifications for our event classification request");
            }

            // The same rule applies here. FetchEventMapFeatureRunnable then replaces this array
            // with the keys it currently holds.
            if (m_knownKeys != null) {
                //  Create an array for our known keys
                final ArrayNode knownKeysArray = rootNode.putArray("knownKeys");

                //  Add each known key to a new ArrayNode
                for (String knownKey : m_knownKeys) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Setting Known Key " + knownKey);
                    knownKeysArray.add(knownKey);
                }
            }
            else {
                CrcLogger.LOG_INFO(LOG_TAG, "No Known keys for our event classification request");

            }

            // Bounds and zoom are always sent; any corner never set goes out as 0.0, and an unset
            // zoom as 0.
            final ObjectNode boundsNode = rootNode.putObject("bounds");
            boundsNode.put("minLat", m_boundsMinLat);
            boundsNode.put("minLon", m_boundsMinLon);
            boundsNode.put("maxLat", m_boundsMaxLat);
            boundsNode.put("maxLon", m_boundsMaxLon);

            rootNode.put("zoom", m_zoom);

            //  Always request a max begin date offset of zero
            rootNode.put("maxBeginDateOffset", 0);

            return rootNode;
        }

        /**
         * Event classifications to request
         */
        @Nullable private List<String> m_eventClassifications;

        /**
         * Known map keys to eliminate from our fetch
         */
        @Nullable private List<String> m_knownKeys;

        /**
         * Coordinate bounds for the minimum and maximum longitude and latitude to download
         */
        private double m_boundsMinLat, m_boundsMinLon, m_boundsMaxLat, m_boundsMaxLon;

        /**
         * Map's zoom when fetching
         */
        private int m_zoom;
    }

    /**
     * Background runnable used to fetch map for a particular event map feature collection
     */
    private class FetchEventMapFeatureRunnable implements Runnable {
        /**
         * JSON parameters for the request to the server
         */
        private ObjectNode m_params;

        /**
         * Node factory used to instantiate other necessary JSON classes
         */
        final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

        /**
         * Constructor that uses an ObjectNode initializing values to build our request
         * @param params JSON parameters for building the JSON request to the server
         */
        FetchEventMapFeatureRunnable(@NotNull ObjectNode params) {
            // The node is kept by reference, not copied, so run() changes the caller's params.
            m_params = params;
        }

        /**
         * Run method used to fetch from the API and process the additions, updates and removals of
         * the corresponding EventMapFeature instances
         */
        @Override
        public void run() {
            //  Create an array for the keys of the features we already have
            final ArrayNode knownKeysArray = m_params.putArray("knownKeys");

            //  Add each event map feature's key to the array
            for (EventMapFeature eventMapFeature : m_models) {
                String key = eventMapFeature.getKey();

                if (key != null) {
                    // Features with a null key are left out of the known keys.
                    knownKeysArray.add(key);
                }
            }

            //  Get our JSON response
            ApiResponseWrapper responseData = NetworkingHelper.jsonPOSTRequest(m_urlString, m_params,
                    TGEventMapFeatureCollection.class);

            if (!responseData.wasRequestSuccessful()) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Retrieving event map features failed. Reason is " +
                        responseData.getErrorMessage());
                // A what of -1 tells the main thread the fetch failed, and m_models has not been
                // changed.
                m_mainThreadHandler.sendEmptyMessage(FAILED_REQUEST_MESSAGE_CODE);
                return;
            }

            //  Fail completely if we have no instances in the response
            final TGEventMapFeatureCollection instance =
                    (TGEventMapFeatureCollection)responseData.getFirstInstance();

            if (instance == null) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Retrieving event map features failed because the " +
                        "collection is null");
                m_mainThreadHandler.sendEmptyMessage(FAILED_REQUEST_MESSAGE_CODE);
                return;
            }

            // Additions are only converted here and are not yet in m_models. Updates and removals
            // therefore match only features held before this response, so an update or removal for
            // an ID added in the same response is ignored.
            ArrayList<TGEventMapFeature> additions = instance.getAdd();
            CrcLogger.LOG_INFO(LOG_TAG, "Processing " + (additions == null ? 0 : additions.size()) +
                    " additions");
            ArrayList<EventMapFeature> addedModels = processAdditions(additions);
            ArrayList<TGEventMapFeature> updates = instance.getUpdates();
            CrcLogger.LOG_INFO(LOG_TAG, "Processing " + (updates == null ? 0 : updates.size()) +
                    " updates");
            ArrayList<EventMapFeature> updateModels = processUpdates(updates);
            ArrayList<String> removals = instance.getRemovals();
            CrcLogger.LOG_INFO(LOG_TAG, "Processing " + (removals == null ? 0 : removals.size()) +
                    " removes");
            ArrayList<EventMapFeature> removalModels = processRemovals(removals);

            //  Updates are applied in place, so only additions and removals change the list
            synchronized (m_lock) {
                // removalModels holds the very instances taken from m_models, so removeAll finds
                // them. A duplicated removal is harmless.
                m_models.addAll(addedModels);
                m_models.removeAll(removalModels);
            }

            //  Send all of this data to the main thread for optional UI processing
            Message updateCompleteMessage = new Message();
            // On success the message keeps the default what of 0, which separates it from the -1
            // failures. The bundle keys "add", "update" and "remove" are what the handler reads.
            Bundle messageData = new Bundle(3);
            messageData.putParcelableArrayList("add", addedModels);
            messageData.putParcelableArrayList("update", updateModels);
            messageData.putParcelableArrayList("remove", removalModels);
            updateCompleteMessage.setData(messageData);
            m_mainThreadHandler.sendMessage(updateCompleteMessage);
        }

        /**
         * Convert the EventMapFeature additions from the server into model instances
         * @param eventMapFeaturesList with additions to process
         */
        @NotNull
        private ArrayList<EventMapFeature> processAdditions(
                @Nullable final ArrayList<TGEventMapFeature> eventMapFeaturesList) {
            if (eventMapFeaturesList == null) {
                // A null list becomes empty, so run() can addAll it and put it in the bundle
                // without null checks.
                return new ArrayList<>(0);
            }

            final int featureCount = eventMapFeaturesList.size();
            final ArrayList<EventMapFeature> typedEventMapFeatures =
                    new ArrayList<>(featureCount);

            for (TGEventMapFeature tgEventMapFeature : eventMapFeaturesList) {
                EventMapFeature typedEventMapFeature = new EventMapFeature(tgEventMapFeature);
                typedEventMapFeatures.add(typedEventMapFeature);
            }

            return typedEventMapFeatures;
        }

        /**
         * Apply the EventMapFeature updates from the server to the matching existing features
         * @param eventMapFeaturesList with updates to process
         * @return the existing features that were updated
         */
        @NotNull
        private ArrayList<EventMapFeature> processUpdates(
                @Nullable final ArrayList<TGEventMapFeature> eventMapFeaturesList) {
            if (eventMapFeaturesList == null) {
                return new ArrayList<>(0);
            }

            final int featureCount = eventMapFeaturesList.size();
            final ArrayList<EventMapFeature> typedEventMapFeatures =
                    new ArrayList<>(featureCount);

            synchronized (m_lock) {
                //  Iterate over each update from the server
                for (TGEventMapFeature tgEventMapFeature : eventMapFeaturesList) {
                    // Every update must carry an id; a null id throws here.
                    final String currentFeatureId = tgEventMapFeature.getId();

                    //  Get the first match in our EventMapFeatures collection
                    for (EventMapFeature existingEventMapFeature : m_models) {
                        //  Update an existing event map feature if we find one with the same ID that
                        //  we got from the server for this update object
                        if (currentFeatureId.equals(existingEventMapFeature.getId())) {
                            CrcLogger.LOG_ERROR(LOG_TAG, "Updating event map feature with id " +
                                    existingEventMapFeature.getId());

                            // The feature is updated in place, so its identity is kept and anyone
                            // holding a reference sees the new data without a list change.
                            existingEventMapFeature.update(tgEventMapFeature);

                            typedEventMapFeatures.add(existingEventMapFeature);
                            // Only the first feature with a matching ID is updated. An update with
                            // no matching feature is dropped without a message.
                            break;
                        }
                    }
                }
            }

            return typedEventMapFeatures;
        }

        /**
         * Find the existing features matching the EventMapFeature removal IDs from the server
         * @param eventMapFeaturesList with IDs of the features to remove
         * @return the existing features to remove
         */
        @NotNull
        private ArrayList<EventMapFeature> processRemovals(
                @Nullable final ArrayList<String> eventMapFeaturesList) {
            if (eventMapFeaturesList == null) {
                return new ArrayList<>(0);
            }

            final int featureCount = eventMapFeaturesList.size();
            final ArrayList<EventMapFeature> typedEventMapFeatures =
                    new ArrayList<>(featureCount);

            synchronized (m_lock) {
                //  Iterate over each removal ID from the server
                for (String currentFeatureId : eventMapFeaturesList) {
                    //  Get the first match in our EventMapFeatures collection
                    for (EventMapFeature existingEventMapFeature : m_models) {
                        // A removal ID with no match is dropped. The same ID listed twice adds the
                        // same instance twice.
                        if (currentFeatureId.equals(existingEventMapFeature.getId())) {
                            typedEventMapFeatures.add(existingEventMapFeature);
                            break;
                        }
                    }
                }
            }

            return typedEventMapFeatures;
        }
    }
}
