/*
 * Holds the statewide list of floodgate items, fetched from a URL built from a string resource,
 * and carries that list across Android parcels. Both fetch overloads pass FloodgateItem as the
 * model type to the base class's four-argument fetch. processJSONResponse then swaps the parsed
 * items into the shared m_models list and reports both the new and old lists. writeToParcel and
 * the private Parcel constructor must agree on a single Bundle that holds the list under one key.
 */
package crc.carsapp.modules.floodgates.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.floodgates.models.FloodgateItem;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FloodgateCollection extends ModelCollection<FloodgateItem> implements Parcelable {
    private static final String FLOODGATE_ITEMS_KEY = "floodgateItems";
    private static final String LOG_TAG = "FloodgateCollection";

    public FloodgateCollection() {
        super();
    }

    private FloodgateCollection(@NotNull Parcel in) {
        // The FloodgateItem class loader is needed so the Bundle can rebuild the FloodgateItem
        // elements of the stored list.
        final Bundle bundle = in.readBundle(FloodgateItem.class.getClassLoader());
        m_models = bundle.getParcelableArrayList(FLOODGATE_ITEMS_KEY);
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        return context.getString(R.string.tgfloodgates_api_base) + "/floodgates/statewide";
    }

    @Override
    public void fetch(@NotNull Context context) {
        fetch(context, FloodgateItem.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> extraHeaders) {
        fetch(context, FloodgateItem.class, extraHeaders, null);
    }

    @Nullable
    @Override
    public CollectionUpdateData<FloodgateItem> processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {
        if (responseWrapper.wasRequestSuccessful()) {
            ArrayList<FloodgateItem> items = null;
            try {
                // Because of type erasure, this cast only checks that the result is an ArrayList,
                // not that its elements are FloodgateItem instances.
                items = (ArrayList<FloodgateItem>) responseWrapper.getObjectArray();
            } catch (ClassCastException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of FloodgateItem instances");
            }

            // A failed cast and a missing array both end here with null returned, and m_models
            // keeps its previous contents.
            if (items != null) {
                final ArrayList<FloodgateItem> oldItems = m_models;
                m_models = items;
                // The update carries the new list, null as the middle argument, and the replaced
                // list, so callers can compare the contents before and after.
                return new CollectionUpdateData<>(m_models, null, oldItems);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No floodgate items in our response from server");
            }
        }

        // An unsuccessful request also returns null without touching m_models.
        return null;
    }

    /**
     * Parcelable creation code
     */

    @Override
    public void writeToParcel(Parcel out, int flags) {
        final Bundle bundle = new Bundle(1);
        // The key must match the one the Parcel constructor reads, or the list comes back missing.
        bundle.putParcelableArrayList(FLOODGATE_ITEMS_KEY, m_models);
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FloodgateCollection> CREATOR = new Parcelable.Creator<FloodgateCollection>() {
        @Override
        public FloodgateCollection createFromParcel(Parcel in) {
            return new FloodgateCollection(in);
        }

        @Override
        public FloodgateCollection[] newArray(int size) {
            return new FloodgateCollection[size];
        }
    };
}
