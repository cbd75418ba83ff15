/*
 * Groups a change set for map features: features to add, features to update, and strings listed
 * for removal. The same constants serve as the JSON names on the @JsonProperty getters and as the
 * Parcel Bundle keys, so "add", "update" and "remove" name each list in both places. writeToParcel
 * stores the two feature lists as Parcelable array lists and the removals as a string array list.
 * The private constructor reached through CREATOR reads them back with the matching typed getters.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TGEventMapFeatureCollection implements Parcelable {

    //**********  Private Members **********


    private static final String EVENT_MAP_FEATURE_COLLECTION_ADD_KEY = "add";
    private static final String EVENT_MAP_FEATURE_COLLECTION_UPDATE_KEY = "update";
    private static final String EVENT_MAP_FEATURE_COLLECTION_REMOVE_KEY = "remove";


    /**
     * Each list may be null, meaning that section was absent; null and an empty list stay distinct
     * through a Parcel round trip.
     */
    @Nullable
    private ArrayList<TGEventMapFeature> m_additions;
    @Nullable
    private ArrayList<TGEventMapFeature> m_updates;
    @Nullable
    private ArrayList<String> m_removals;


    //**********  Construction **********


    public TGEventMapFeatureCollection() {
    }


    //**********  Accessors **********


    @JsonProperty(EVENT_MAP_FEATURE_COLLECTION_ADD_KEY)
    @Nullable
    public ArrayList<TGEventMapFeature> getAdd() {
        return m_additions;
    }

    public void setAdd(@Nullable ArrayList<TGEventMapFeature> add) {
        m_additions = add;
    }

    /**
     * The JSON name "update" differs from the accessor name, and renaming the constant changes
     * both the JSON field and the Bundle key at once.
     */
    @JsonProperty(EVENT_MAP_FEATURE_COLLECTION_UPDATE_KEY)
    @Nullable
    public ArrayList<TGEventMapFeature> getUpdates() {
        return m_updates;
    }

    public void setUpdates(@Nullable ArrayList<TGEventMapFeature> updates) {
        m_updates = updates;
    }

    @JsonProperty(EVENT_MAP_FEATURE_COLLECTION_REMOVE_KEY)
    @Nullable
    public ArrayList<String> getRemovals() {
        return m_removals;
    }

    public void setRemovals(@Nullable ArrayList<String> removals) {
        m_removals = removals;
    }


    //**********  Parcelable **********

    private TGEventMapFeatureCollection(@NotNull Parcel source) {
        Bundle bundle = source.readBundle(TGEventMapFeatureCollection.class.getClassLoader());

        // getParcelableArrayList needs this class's loader to rebuild each TGEventMapFeature, and
        // each of those then unpacks its own nested Bundle.
        m_additions = bundle.getParcelableArrayList(EVENT_MAP_FEATURE_COLLECTION_ADD_KEY);
        m_updates = bundle.getParcelableArrayList(EVENT_MAP_FEATURE_COLLECTION_UPDATE_KEY);
        // Removals are plain strings, so they use the string-list getter rather than the
        // Parcelable one; a type mismatch between put and get would return null.
        m_removals = bundle.getStringArrayList(EVENT_MAP_FEATURE_COLLECTION_REMOVE_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The 3 is a capacity hint for the three lists; null lists are still written and come back
        // as null.
        Bundle bundle = new Bundle(3);

        bundle.putParcelableArrayList(EVENT_MAP_FEATURE_COLLECTION_ADD_KEY, m_additions);
        bundle.putParcelableArrayList(EVENT_MAP_FEATURE_COLLECTION_UPDATE_KEY, m_updates);
        bundle.putStringArrayList(EVENT_MAP_FEATURE_COLLECTION_REMOVE_KEY, m_removals);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGEventMapFeatureCollection> CREATOR = new Parcelable.Creator<TGEventMapFeatureCollection>() {
        @Override
        public TGEventMapFeatureCollection createFromParcel(@NotNull Parcel source) {
            return new TGEventMapFeatureCollection(source);
        }

        @Override
        public TGEventMapFeatureCollection[] newArray(int size) {
            return new TGEventMapFeatureCollection[size];
        }
    };


}
