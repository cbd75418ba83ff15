package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection of event map features fetched with a normal fetch and held as a List
 */
public class AuxiliaryEventMapFeatureCollection extends ModelCollection<EventMapFeature>
        implements Parcelable {
    /**
     * Key for a Parcelable bundle used to represent an event's map feature
     */
    private static final String EVENT_MAP_FEATURES_KEY = "eventMapFeatures";

    /**
     * Android Log Tag for this class
     */
    private static final String LOG_TAG = "AuxiliaryEventMapFeatureCollection";

    /**
     * Constructor used to initialize this collection to default values
     */
    public AuxiliaryEventMapFeatureCollection() { super(); }

    /**
     * Used to create instances of Parcelable classes
     */
    public static final Parcelable.Creator<AuxiliaryEventMapFeatureCollection> CREATOR =
            new Parcelable.Creator<AuxiliaryEventMapFeatureCollection>() {
                @Override
                public AuxiliaryEventMapFeatureCollection createFromParcel(Parcel parcel) {
                    // The parcel must have been written by writeToParcel, because the constructor
                    // expects one bundle under EVENT_MAP_FEATURES_KEY.
                    return new AuxiliaryEventMapFeatureCollection(parcel);
                }

                @Override
                public AuxiliaryEventMapFeatureCollection[] newArray(int i) {
                    return new AuxiliaryEventMapFeatureCollection[i];
                }
            };

    /**
     * Filters the collection's models to just a collection of models contained within the bounds
     * @param mapBounds Bounds to filter the collection's models on
     * @return Subset of the aggregation of models that are contained within the specified bounds
     */
    @NotNull
    public AuxiliaryEventMapFeatureCollection filterCollectionToBounds(@NotNull LatLngBounds mapBounds) {
        List<EventMapFeature> filteredModels = new ArrayList<>();

        for (EventMapFeature eventMapFeature : m_models) {
            // A feature is kept only if at least one of its primary coordinates lies within the
            // bounds. No match gives an empty collection, not null.
            if (!eventMapFeature.primaryCoordinatesUsingBounds(mapBounds).isEmpty()) {
                filteredModels.add(eventMapFeature);
            }
        }

        AuxiliaryEventMapFeatureCollection mapFeatureCollection =
                new AuxiliaryEventMapFeatureCollection();
        // The result holds the same feature instances as this collection, so changing a feature
        // shows in both.
        mapFeatureCollection.setAllModels(filteredModels);

        return mapFeatureCollection;
    }

    /**
     * Get the URL String used to retrieve content for this collection
     * @param context Android context that can be used to dereference string IDs
     * @return the URL for this object's request
     */
    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // With a base URL of B, the request goes to B/eventMapFeatures.
        return EventReportsController.getSharedInstance().getURL() + "/" + EVENT_MAP_FEATURES_KEY;
    }

    /**
     * Get all of the event map features from the server
     * @param context Android context that can be used to dereference string IDs
     */
    @Override
    public void fetch(@NotNull Context context) {
        // Items are parsed as TGEventMapFeature, which processJSONResponse then casts back.
        this.fetch(context, TGEventMapFeature.class, null, null);
    }

    /**
     * Get the event map features from the server
     * @param context Android context that can be used to dereference string IDs
     * @param queryParameters parameters used in the URL to get a faster and more narrow fetch. These
     *                        are usually string IDs of search elements in a GET query, and callers
     *                        should take into account when a queryParameter is valid or not
     */
    @Override
    public void fetch(@NotNull final Context context, @Nullable final Map<String, String> queryParameters) {
        this.fetch(context, TGEventMapFeature.class, queryParameters, null);
    }

    /**
     * Process the JSON response using a model-specific use case
     * @param serverResponse JSON response downloaded from the server
     * @return the new/old instances in the collection and if there is an error message, the error
     * message that goes with the response
     */
    @Nullable
    @Override
    public CollectionUpdateData<EventMapFeature> processJSONResponse(
            @NotNull final ApiResponseWrapper serverResponse) {
        // A failed request returns null and leaves m_models untouched.
        if (serverResponse.wasRequestSuccessful()) {
            ArrayList<TGEventMapFeature> eventMapFeaturesList = null;

            try {
                // This cast checks only the list type. The element type is checked when the loop
                // below reads each item.
                eventMapFeaturesList = (ArrayList<TGEventMapFeature>)serverResponse.getObjectArray();
            }
            catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Unable to cast response to List of TGEventMapFeature instances");
            }

            // A failed cast or a missing array both end here: the error is logged, null is
            // returned and m_models keeps its old contents.
            if (eventMapFeaturesList != null) {
                int featureCount = eventMapFeaturesList.size();
                ArrayList<EventMapFeature> typedEventMapFeatures =
                        new ArrayList<>(featureCount);
                EventMapFeature typedEventMapFeature;

                for (TGEventMapFeature tgEventMapFeature : eventMapFeaturesList) {
                    typedEventMapFeature = new EventMapFeature(tgEventMapFeature);
                    typedEventMapFeatures.add(typedEventMapFeature);
                }

                //  Lastly, actually change what we contain - will need to get the array processed
                //  first, so that we know whether or not folks can get the new data and old data
                ArrayList<EventMapFeature> oldModels = m_models;
                // The whole list is replaced, not merged. The previous list is handed to the
                // update data as the old set.
                m_models = typedEventMapFeatures;
                CollectionUpdateData<EventMapFeature> collectionUpdateData =
                        new CollectionUpdateData<>(m_models, null, oldModels);

                return collectionUpdateData;
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No eventMapFeatures in our response from server");
                return null;
            }
        }
        else {
            return null;
        }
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
        modelCollectionBundle.putParcelableArrayList(EVENT_MAP_FEATURES_KEY, m_models);

        //  Write the bundle to the parcel
        parcel.writeBundle(modelCollectionBundle);
    }

    /**
     * Private constructor used to rebuild this collection from a parcel
     * @param in Parcel used to build this object
     */
    private AuxiliaryEventMapFeatureCollection(@NotNull Parcel in) {
        // The EventMapFeature class loader is needed to unmarshal the features, and the key must
        // match the one writeToParcel uses.
        Bundle modelData = in.readBundle(EventMapFeature.class.getClassLoader());
        ArrayList<EventMapFeature> eventMapFeatures = modelData.getParcelableArrayList(
                EVENT_MAP_FEATURES_KEY);

        // If the bundle has no list under the key, m_models becomes null.
        m_models = eventMapFeatures;
    }

    /**
     * We currently return zero contents for this object
     * @return zero
     */
    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }
}
