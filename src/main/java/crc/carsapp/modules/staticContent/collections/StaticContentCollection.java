/*
 * Holds the static content items of one map layer and refreshes them from fetched responses. The
 * layer constructor copies the layer's URL and id, registers the listener and starts a fetch at
 * once. processJSONResponse copies the response's hide-map flag and replaces the item list. It
 * then gives each item an id built from the collection id and its position, sorts the items, and
 * reports the new and old lists. Parceling carries only the id, URL and display settings, not the
 * items.
 */
package crc.carsapp.modules.staticContent.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.carsapp.modules.staticContent.models.json.TGDisplaySettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StaticContentCollection extends ModelCollection<StaticContentItem> implements Parcelable {

    /**************************************Class Fields***************************************/

    private static final String LOG_TAG = "StaticContentCollection";

    //JSON Keys
    private static final String STATIC_CONTENT_COLLECTION_ID_KEY = "id";
    /**
     * These keys name the Bundle entries written by writeToParcel and read by the Parcel
     * constructor, so both sides must keep the same strings.
     */
    private static final String STATIC_CONTENT_COLLECTION_URL_KEY = "url";
    private static final String STATIC_CONTENT_COLLECTION_DISPLAY_SETTINGS_KEY = "displaySettings";

    /***************************************Instance Fields***********************************/

    @NotNull
    private String m_id;
    @NotNull
    private String m_url;
    @NotNull
    private TGDisplaySettings m_displaySettings;

    public StaticContentCollection() {
        super();
        m_id = "";
        m_url = "";
        m_displaySettings = new TGDisplaySettings();
    }

    /**
     * A fetch starts only when the layer supplies a URL. Otherwise the error is logged and the
     * object stays empty, with id "", URL "" and no listener.
     */
    public StaticContentCollection(@NotNull Context context, @NotNull MapLayerModel staticLayerModel, @NotNull Fetchable.FetchableListener listener) {
        this();
        String url = staticLayerModel.getStaticItemsURL();
        if (url != null) {
            m_url = url;
            m_id = staticLayerModel.getId();
            addListener(listener);
            this.fetch(context, StaticContentCollection.class, null, null);
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "StaticLayerItemCollection requires a URL");
        }
    }

    /**
     * Reads back only the three values that writeToParcel stored, so the item list is whatever the
     * base constructor leaves.
     */
    private StaticContentCollection(@NotNull Parcel in) {
        super();

        // The class loader lets the Bundle rebuild the TGDisplaySettings parcelable it holds.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        m_id = bundle.getString(STATIC_CONTENT_COLLECTION_ID_KEY, "");
        m_url = bundle.getString(STATIC_CONTENT_COLLECTION_URL_KEY, "");
        m_displaySettings = bundle.getParcelable(STATIC_CONTENT_COLLECTION_DISPLAY_SETTINGS_KEY);
    }

    @NotNull
    public String getId() {
        return m_id;
    }
    public void setId(@NotNull String id) {
        m_id = id;
    }

    @NotNull
    public TGDisplaySettings getDisplaySettings() {
        return m_displaySettings;
    }
    public void setDisplaySettings(@NotNull TGDisplaySettings displaySettings) {
        m_displaySettings = displaySettings;
    }

    /**
     * Returns the live m_models list itself, so changes made by a caller change this collection.
     */
    @NotNull
    public ArrayList<StaticContentItem> getRecords() {
        return m_models;
    }

    public void setRecords(@NotNull ArrayList<StaticContentItem> items) {
        m_models = items;
    }

    @JsonIgnore
    public boolean getShouldHideMap() {
        return m_displaySettings.getHideMap();
    }

    public void setShouldHideMap(boolean hide) {
        m_displaySettings.setHideMap(hide);
    }

    /**
     * The context is not used. The result is the layer's URL, or "" for an object built with the
     * no-argument constructor.
     */
    @JsonIgnore
    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        return m_url;
    }

    /**
     * Both overloads name this class as the type the response is read into, which is the type
     * processJSONResponse checks for.
     */
    @Override
    public void fetch(@NotNull Context context) {
        this.fetch(context, StaticContentCollection.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> additionalParams) {
        this.fetch(context, StaticContentCollection.class, additionalParams, null);
    }

    @Nullable
    @Override
    public CollectionUpdateData<StaticContentItem> processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {
        // Stays null, and nothing here changes, when the response's first instance is missing or
        // is not a StaticContentCollection.
        CollectionUpdateData<StaticContentItem> updateData = null;

        Object responseModel = responseWrapper.getFirstInstance();
        if (responseModel != null && responseModel instanceof StaticContentCollection)
        {
            StaticContentCollection otherCollection = (StaticContentCollection) responseModel;
            // Only the hide-map flag is taken from the response's settings; the other settings of
            // this collection stay as they were.
            setShouldHideMap(otherCollection.getShouldHideMap());

            // Keeps a reference to the previous list before m_models is replaced, so the update
            // data can report both.
            ArrayList<StaticContentItem> oldItems = getRecords();
            m_models = (ArrayList<StaticContentItem>)otherCollection.getAllModels();
            for (int i = 0; i < m_models.size(); i++) {
                // Ids are assigned before sorting, so the number is the item's position in the
                // response. With id "roads", items become "roads0", "roads1" and so on.
                m_models.get(i).setId(String.format(Locale.US, "%s%d", m_id, i));
            }

            // Uses StaticContentItem.compareTo, which orders by route designator and then by
            // linear reference.
            Collections.sort(m_models);
            updateData = new CollectionUpdateData<>(m_models, null, oldItems);
        }

        return updateData;
    }

    /**
     * Does a linear scan and returns the first item whose id matches, or null when none does. The
     * ids searched are the ones set in processJSONResponse.
     */
    @JsonIgnore
    @Nullable
    public StaticContentItem getItem(@NotNull String id) {
        for (StaticContentItem item : m_models) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public static final Parcelable.Creator<StaticContentCollection> CREATOR
            = new Parcelable.Creator<StaticContentCollection>() {
        public StaticContentCollection createFromParcel(@NotNull Parcel in) {
            return new StaticContentCollection(in);
        }

        public StaticContentCollection[] newArray(int size) {
            return new StaticContentCollection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The capacity of 3 matches the three entries put below.
        Bundle bundle = new Bundle(3);
        bundle.putString(STATIC_CONTENT_COLLECTION_ID_KEY, m_id);
        bundle.putString(STATIC_CONTENT_COLLECTION_URL_KEY, m_url);
        bundle.putParcelable(STATIC_CONTENT_COLLECTION_DISPLAY_SETTINGS_KEY, m_displaySettings);

        out.writeBundle(bundle);
    }

}
