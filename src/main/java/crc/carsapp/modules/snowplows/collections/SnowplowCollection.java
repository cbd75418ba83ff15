/*
 * Holds the sorted list of snowplows for the map and keeps counts of how many are location plows
 * and how many are camera plows. fetch hands the request to the superclass with TGSnowplow as the
 * parse type. processJSONResponse then converts each returned TGSnowplow that has views into a
 * Snowplow, swaps in the new list, sorts it and recomputes the counts. The filter methods build
 * new collections that hold the same Snowplow objects. Only the list travels through a Parcel
 * inside a Bundle; the counts are rebuilt from it on read.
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
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.imageWithLocation.collections.CollectionWithLocationFilter;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.modules.snowplows.models.TGSnowplow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SnowplowCollection extends CollectionWithLocationFilter<Snowplow>
        implements Parcelable {
    private static final String LOG_TAG = "SnowplowCollection";

    /**
     * Cached count of plows whose display type is LOCATION. It is set only by setPlowCounts, so it
     * stays 0 until a parcel read or a successful response.
     */
    private int m_currentPlowLocationInstances;

    /**
     * Cached count of CAMERA plows, kept in step with the LOCATION count by setPlowCounts.
     */
    private int m_currentPlowCameraInstances;

    private static final String SNOWPLOW_COLLECTION_SNOWPLOWS_KEY = "snowplows";

    public SnowplowCollection() {
        //Assign no models
    }

    //Only for creating from parcel
    private SnowplowCollection(Parcel in) {
        Bundle bundle = in.readBundle(SnowplowCollection.class.getClassLoader());
        // The constructor and writeToParcel use the same key, so the list written is the list read
        // back. The counts are not in the bundle and are recomputed next.
        m_models = bundle.getParcelableArrayList(SNOWPLOW_COLLECTION_SNOWPLOWS_KEY);
        setPlowCounts();
    }

    @Override
    @NotNull
    public SnowplowCollection filterCollection(@NotNull CollectionFilter filter) {
        ArrayList<Snowplow> dataInRange = new ArrayList<>();

        for (Snowplow plow : m_models) {
            if (filter.isItemInRange(plow)) {
                dataInRange.add(plow);
            }
        }

        // The result keeps each accepted plow in the current order and shares the same Snowplow
        // references. Its counts are never computed, so its totalPlow methods return 0.
        SnowplowCollection filteredCollection =  new SnowplowCollection();
        filteredCollection.m_models = dataInRange;

        return filteredCollection;
    }

    @Override
    @NotNull
    public SnowplowCollection filterCollectionToBounds(@NotNull LatLngBounds bounds) {
        ArrayList<Snowplow> dataInRange = new ArrayList<>();

        for (Snowplow plow : m_models) {
            if (bounds.contains(plow.getLocation())) {
                dataInRange.add(plow);
            }
        }

        SnowplowCollection filteredCollection =  new SnowplowCollection();
        filteredCollection.m_models = dataInRange;

        return filteredCollection;
    }

    @NotNull
    public SnowplowCollection filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE plowDisplayType) {
        ArrayList<Snowplow> dataInRange = new ArrayList<>();

        for (Snowplow plow : m_models) {
            // The comparison uses the plow's computed display type, so a plow lands in at most one
            // of the LOCATION and CAMERA results.
            if (plow.determinePlowDisplayType() == plowDisplayType) {
                dataInRange.add(plow);
            }
        }

        SnowplowCollection filteredCollection =  new SnowplowCollection();
        filteredCollection.m_models = dataInRange;

        return filteredCollection;
    }

    @Nullable
    @Override
    public ImageWithLocation findItemById(@NotNull String identifier) {
        ImageWithLocation desiredSnowplow = null;

        // Linear scan that stops at the first plow whose id equals the identifier. It returns null
        // when none matches or the list is empty.
        for (Snowplow plow : m_models) {
            if (plow.getId().equals(identifier)) {
                desiredSnowplow = plow;
                break;
            }
        }

        return desiredSnowplow;
    }

    @Override
    public boolean hasItems() {
        return m_models.size() > 0;
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // Builds the endpoint from the API base string resource; for example, a base of B gives
        // B/plows.
        return (context.getString(R.string.tgsnowplows_api_base) + "/plows");
    }

    @Override
    public void fetch(@NotNull Context context) {
        // Delegates to the superclass fetch with TGSnowplow as the type that responses are parsed
        // into. Both overloads pass null as the last argument.
        fetch(context, TGSnowplow.class, null,
                null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {
        fetch(context, TGSnowplow.class, params,
                null);
    }

    @Nullable
    @Override
    public CollectionUpdateData<Snowplow> processJSONResponse(@NotNull ApiResponseWrapper response) {
        CollectionUpdateData<Snowplow> updateInstance = null;

        // Every failure path returns null and leaves m_models unchanged, so callers must treat
        // null as no update.
        if (response.wasRequestSuccessful()) {
            ArrayList<TGSnowplow> tgSnowplows = null;

            // The cast checks only that the result is an ArrayList. Element types are not checked
            // until the loop below uses them.
            try {
                //noinspection unchecked
                tgSnowplows = (ArrayList<TGSnowplow>)response.getObjectArray();
            } catch (ClassCastException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to an array " +
                        "of TGSnowplow instances");
            }

            if (tgSnowplows != null) {
                ArrayList<Snowplow> transformedSnowplows = new ArrayList<>(tgSnowplows.size());

                for (TGSnowplow snowplow : tgSnowplows) {
                    // Plows with no views are dropped. For example, three returned plows, one of
                    // them with an empty view list, leave two in the collection.
                    if (snowplow.getViews().size() > 0) {
                        transformedSnowplows.add(new Snowplow(snowplow));
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "TGSnowplow with id " + snowplow.getId() +
                                " has no current images. Not adding it to collection");
                    }
                }

                // The previous list is kept so the update data can carry both the new and the old
                // contents.
                final ArrayList<Snowplow> oldData = this.m_models;
                this.m_models = transformedSnowplows;

                //Sort these immediately
                Collections.sort(this.m_models);

                // Counts are recomputed after the swap so they describe the new list; sorting
                // first does not change them.
                setPlowCounts();

                updateInstance = new CollectionUpdateData<>(m_models, null, oldData);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No snowplow instances returned");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Snowplow request was not successful. Reason is " +
                    response.getErrorMessage());
        }

        return updateInstance;
    }

    public int totalPlowLocationInstances() {
        return m_currentPlowLocationInstances;
    }

    public int totalPlowCameraInstances() {
        return m_currentPlowCameraInstances;
    }

    /**
     * Runs two full passes, one per display type. A plow of any other type is counted in neither.
     */
    private void setPlowCounts() {
        m_currentPlowLocationInstances = filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.LOCATION).
                getAllModels().size();

        m_currentPlowCameraInstances = filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA).
                getAllModels().size();
    }

    //Parcelable support
    //==================
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle saveBundle = new Bundle(1);

        saveBundle.putParcelableArrayList(SNOWPLOW_COLLECTION_SNOWPLOWS_KEY, m_models);

        out.writeBundle(saveBundle);
    }

    /**
     * Android uses this creator to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SnowplowCollection> CREATOR = new Parcelable.Creator<SnowplowCollection>() {
        @Override
        public SnowplowCollection createFromParcel(@NotNull Parcel in) {
            return new SnowplowCollection(in);
        }

        @Override
        public SnowplowCollection[] newArray(int size) {
            return new SnowplowCollection[size];
        }
    };

}
