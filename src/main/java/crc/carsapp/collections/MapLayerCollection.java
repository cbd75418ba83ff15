package crc.carsapp.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.models.mapLayer.MapLayerGroup;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapLayerCollection implements MapLayerGroup.MapLayerGroupListener {

    //<editor-fold desc="Constants">

    private static final String LOG_TAG = "MapLayerCollection";

    private static final String MAP_LAYER_COLLECTION_PREFERENCES_FILENAME = "MapLayerCollectionPrefs";
    private static final String SHARED_PREFERENCES_SELECTED_IDS_KEY = "selectedIds";
    private static final String SHARED_PREFERENCES_SELECTED_IDS_DELIMITER = ",";

    //</editor-fold>

    //<editor-fold desc="Interfaces">

    /**
     * Listens for when the model changes.
     */
    public interface MapLayerCollectionListener {
        void onMapLayerCollectionModelChange(@NotNull MapLayerCollection layerCollection, @NotNull MapLayerModel model);
    }

    /**
     * Listens for when the availability updates complete.
     */
    public interface OnLayerAvailabilityReturnedListener {
        void onMapLayerCollectionAvailabilityReturned(@NotNull MapLayerCollection mapLayerCollection);
    }

    //</editor-fold>

    //<editor-fold desc="Private variables">

    private static MapLayerCollection SHARED_INSTANCE;
    /**
     * A HashSet means a listener added twice is registered once, and notification order is
     * unspecified. Listeners are held strongly until removed or until cleanupSharedInstance runs.
     */
    private final @NotNull Collection<MapLayerCollectionListener> m_modelChangeListeners = new HashSet<>();
    private @Nullable WeakReference<OnLayerAvailabilityReturnedListener> m_layerAvailabilityListener;
    private final @NotNull ArrayList<MapLayerModel> m_mapLayers;
    private final @NotNull ArrayList<MapLayerGroup> m_layerGroups;
    private @Nullable ArrayList<MapLayerModel> m_selectedLayers;
    private int m_checkAvailableCount;
    private int m_checkAvailableReturnCount;

    //</editor-fold>

    //<editor-fold desc="Object lifecycle">

    /**
     * Builds the collection from the map layer XML, applying the saved layer selections.
     */
    public MapLayerCollection(@NotNull Context context) {
        // The layer XML is parsed synchronously here, and every group is built from it. Parse or
        // read errors are rethrown as RuntimeException, so construction fails rather than leaving
        // a partial collection.
        XmlResourceParser parser = context.getResources().getXml(R.xml.map_layers);
        m_mapLayers = new ArrayList<>();
        m_layerGroups = new ArrayList<>();

        // retrieve the stored selected layers from shared preferences
        List<String> selectedIds = getSavedSelectedLayerIds(context);

        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String layerType = parser.getName();
                        switch (layerType) {
                            case "mapLayerGroup":
                                MapLayerGroup layerGroup = new MapLayerGroup(parser, selectedIds, this);
                                // m_mapLayers holds every layer, in XML order, across all groups,
                                // whether or not it is available. The flat-index methods below
                                // count only available layers.
                                m_mapLayers.addAll(layerGroup.getLayers());
                                m_layerGroups.add(layerGroup);
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // move to the next event
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing map layer XML" + e);
            throw new RuntimeException("Error parsing layer XML", e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading map layer XML" + e);
            throw new RuntimeException("Error reading layer XML", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Gets the singleton object
     */
    public synchronized static MapLayerCollection getSharedInstance(@NotNull Context context) {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new MapLayerCollection(context);
        }
        return SHARED_INSTANCE;
    }

    /**
     * MapLayerCollection has a long life cycle. Therefore, it is necessary to manually cleanup
     * the shared instance when our App no longer needs its data. Any adapters referencing its data
     * should be cleaned up before this method is called.
     */
    public synchronized static void cleanupSharedInstance() {
        if (SHARED_INSTANCE != null) {
            // Listeners are cleared so the dropped instance no longer calls them. The next
            // getSharedInstance call parses the XML again and re-reads the saved selections.
            SHARED_INSTANCE.m_modelChangeListeners.clear();
            SHARED_INSTANCE = null;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Getters & Setters">

	public void removeLayerAvailabilityListener() {
		m_layerAvailabilityListener = null;
	}

    /**
     * Adds a listener to the list of listeners who want to be notified when the model data
     * changes.
     *
     * @param listener object who wants to listener to model changes.
     */
    public void addModelChangeListener(@NotNull MapLayerCollectionListener listener) {
        m_modelChangeListeners.add(listener);
    }
    /**
     * Removes the listener from the list of registered listeners
     *
     * @param listener the object who is currently registered.
     */
    public void removeModelChangeListener(@NotNull MapLayerCollectionListener listener) {
        m_modelChangeListeners.remove(listener);
    }

    /**
     * Get the map layer that is visible at the specified flat index.
     *
     * @param flatIndex the global index from all the MapLayerGroups
     * @return the map layer at the index
     * @throws IndexOutOfBoundsException when an invalid index is used.
     */
    public @NotNull MapLayerModel getMapLayerAtFlatIndex(int flatIndex) {
        // Walks the groups in order, subtracting each group's available count. With groups of 3
        // and 2 available layers, index 4 becomes 1 in the second group. Callers pass a
        // non-negative index.
        for (MapLayerGroup group : m_layerGroups) {
            List<MapLayerModel> layers = group.getAvailableLayers();
            int size = layers.size();
            if (size > flatIndex) {
                return layers.get(flatIndex);
            } else {
                flatIndex -= size;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Get the MapLayerGroup index of the MapLayerGroup that owns the LayerModel at flatIndex.
     *
     * @param flatIndex the global layer index from all the MapLayerGroups
     * @return the MapLayerGroup index
     * @throws IndexOutOfBoundsException when an invalid index is used.
     */
    public int getGroupIndexForLayerAtFlatIndex(int flatIndex) {
        // Uses the same walk as getMapLayerAtFlatIndex, so both agree on which group owns an
        // index. Groups of 3 and 2 map index 4 to group 1.
        for (int i = 0; i < m_layerGroups.size(); i++) {
            MapLayerGroup group = m_layerGroups.get(i);
            List<MapLayerModel> layers = group.getAvailableLayers();
            int size = layers.size();
            if (size > flatIndex) {
                return i;
            } else {
                flatIndex -= size;
            }
        }

        throw new IndexOutOfBoundsException();
    }

    /**
     * Gets the current number of visible layers from the layer collection
     *
     * @return the number of layers currently shown
     */
    public int getMapLayerCount() {
        int count = 0;
        for (MapLayerGroup group : m_layerGroups) {
            count += group.getAvailableLayers().size();
        }
        return count;
    }

    /**
     * Gets the layer groups in the order they were read from the layer XML.
     */
    public @NotNull List<MapLayerGroup> getLayerGroups() {
        // Returns the internal list itself, not a copy.
        return m_layerGroups;
    }

    /**
     * Get the list of selected layers.
     *
     * @return the list of selected layers.
     */
    public @NotNull List<MapLayerModel> getSelectedLayers() {
        // The selection is cached until a selection or availability callback resets it to null.
        // The cached list itself is returned, so callers see later rebuilds only after calling
        // again.
        if (m_selectedLayers == null) {
            m_selectedLayers = new ArrayList<>(m_mapLayers.size());
            for (MapLayerModel layer : m_mapLayers) {
                if (layer.isSelected()) {
                    m_selectedLayers.add(layer);
                }
            }
        }

        return m_selectedLayers;
    }

    /**
     * Get the event classifications assigned to all of the selected event layers.
     *
     * @return the event classifications
     */
    public @NotNull ArrayList<String> getSelectedEventClassifications() {
        List<MapLayerModel> selectedLayers = getSelectedLayers();
        ArrayList<String> classifications = new ArrayList<>(selectedLayers.size());

        // fill the classifications with the ones from all the selected layers
        for (MapLayerModel layer : selectedLayers) {
            if (layer.getType() == MapLayerModel.LAYER_TYPE.EVENT) {
                List<String> layerClassifications = layer.getEventClassification();
                if (layerClassifications != null) {
                    // Classifications shared by several selected layers appear once per layer;
                    // duplicates are not removed.
                    classifications.addAll(layerClassifications);
                }
				else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "An event layer must have an event classification");
                }
            }
        }

        return classifications;
    }

    /**
     * Gets a list of map layers based on a specific layer type
     * @param type the layer type desired.
     * @param onlyAvailable list only available layers.
     * @return list of map layers that match the specified type.
     */
    public @NotNull List<MapLayerModel> getLayersByType(MapLayerModel.LAYER_TYPE type, boolean onlyAvailable) {
        ArrayList<MapLayerModel> layers = new ArrayList<>(m_mapLayers.size());
        for (MapLayerModel layer : m_mapLayers) {
            if (layer.getType() == type && (!onlyAvailable || layer.isAvailable())) {
                layers.add(layer);
            }
        }
        return layers;
    }

    /**
     * Get a list of all the classifications for all of the event layers.
     *
     * @return the classifications
     */
    public @NotNull ArrayList<String> getClassificationsForEventLayers() {
        List<MapLayerModel> eventLayers = getLayersByType(MapLayerModel.LAYER_TYPE.EVENT, false);
        ArrayList<String> eventLayerClassifications = new ArrayList<>(eventLayers.size());

        for (MapLayerModel layer : eventLayers) {
            List<String> classifications = layer.getEventClassification();
            if (classifications != null) {
                eventLayerClassifications.addAll(classifications);
            }
        }

        return eventLayerClassifications;
    }

    /**
     * Determine if a specific type of layer is selected.
     *
     * @param type the type of map layer
     * @return true if the type is selected; false otherwise
     */
    public boolean isLayerTypeSelected(MapLayerModel.LAYER_TYPE type) {
        for (MapLayerModel layer : getSelectedLayers()) {
            if (layer.getType() == type) {
                return true;
            }
        }
        return false;
    }

	//</editor-fold>

	//<editor-fold desc="MapLayerGroup.MapLayerGroupListener">

    @Override
    public void onMapLayerAvailabilityChanged(@NotNull MapLayerModel modifiedLayer) {
        // Availability can change what the cached selection holds, so the cache is dropped.
        m_selectedLayers = null;

        // check if this available check result is the last one and trigger the listener
        m_checkAvailableReturnCount++;
        // The listener fires only when every started check has returned. It is then cleared so it
        // fires at most once per run. If the weak reference was collected, nothing is called.
        if (m_checkAvailableReturnCount == m_checkAvailableCount) {
            final OnLayerAvailabilityReturnedListener listener = m_layerAvailabilityListener != null ? m_layerAvailabilityListener.get() : null;
            if (listener != null) {
				listener.onMapLayerCollectionAvailabilityReturned(this);
				m_layerAvailabilityListener = null;
            }
        }

        notifyModelChangeListeners(modifiedLayer);
    }

    @Override
    public void onMapLayerSelectionChanged(@NotNull MapLayerModel modifiedLayer) {

        m_selectedLayers = null;

        // a newly selected layer deselects the layers it lists as disabled
        if (modifiedLayer.isSelected()) {
            for (MapLayerModel layer : m_mapLayers) {
                // Deselecting the disabled layers here keeps mutually exclusive layers from being
                // selected together.
                if (modifiedLayer.getDisableLayersIds().contains(layer.getId())) {
                    layer.setSelected(false);
                }
            }
        }

        notifyModelChangeListeners(modifiedLayer);
    }

    /**
     * Gets the layer availability checking status.
     *
     * @return true if the layer availability is still being checked, false otherwise
     */
    public boolean isCheckingLayerAvailability() {
        return m_checkAvailableCount > m_checkAvailableReturnCount;
    }


	//</editor-fold>

    //<editor-fold desc="Public Methods">

    /**
     * Saves the current state of the selected ids to shared preferences.
     */
    public void saveToPreferences(@NotNull Context context) {

        // Output the selected layer ids
        SharedPreferences preferences = context.getSharedPreferences(MAP_LAYER_COLLECTION_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        // get a list of just the selected layer ids and save them to preferences as a delimited
        // string
        List<MapLayerModel> selectedLayers = getSelectedLayers();
        List<String> ids = new ArrayList<>(selectedLayers.size());
        for (MapLayerModel layer : selectedLayers) {
            ids.add(layer.getId());
        }
        // Ids are joined with ",", so an id containing a comma would be split into two on reload.
        // apply() writes asynchronously.
        prefsEditor.putString(SHARED_PREFERENCES_SELECTED_IDS_KEY, TextUtils.join(SHARED_PREFERENCES_SELECTED_IDS_DELIMITER, ids)).apply();
    }

    /**
     * Checks availability of certain layers in the collection
     */
    public void checkLayerAvailability(@NotNull Context context, @Nullable OnLayerAvailabilityReturnedListener listener) {
        // already checking availability so don't try another available check
        if (m_checkAvailableCount != m_checkAvailableReturnCount) {
            return;
        }

        // store the listener provided in a weak reference so that we don't pin the listener
        // longer than needed
        m_layerAvailabilityListener = new WeakReference<>(listener);
        // reset the checking count based on number of layers in the layers file that aren't always available
        m_checkAvailableCount = 0;
        m_checkAvailableReturnCount = 0;

        // The XML is parsed again because the alwaysAvailable attribute is read only from the
        // layer XML. Layers without it count as always available.
        XmlResourceParser parser = context.getResources().getXml(R.xml.map_layers);
        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String layerType = parser.getName();
                        switch (layerType) {
                            case "mapLayer":
                                // start the necessary pieces of data for matching a layer
                                String layerId = null;
                                boolean alwaysAvailable = true;
                                for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
                                    String attributeName = parser.getAttributeName(i);
                                    switch (attributeName) {
                                        case "id":
                                            layerId = parser.getAttributeValue(i);
                                            break;
                                        case "alwaysAvailable":
                                            alwaysAvailable = "true".equals(parser.getAttributeValue(i));
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // if alwaysAvailable is set to false then we need to find the map layer model that matches it and
                                // make it check its availability
                                if (!alwaysAvailable && layerId != null) {
                                    // Only the first model with a matching id is checked. An id
                                    // with no model starts no check and is not counted.
                                    for (MapLayerModel layer : m_mapLayers) {
                                        if (layerId.equals(layer.getId())) {
                                            // increase the count of how many models have been started checking for
                                            // availability
                                            m_checkAvailableCount++;
                                            // start the availability check for this layer
                                            layer.checkAvailable(context);
                                            break;
                                        }
                                    }
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // move to the next event
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing map layer XML" + e);
            throw new RuntimeException("Error parsing layer XML", e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error reading map layer XML" + e);
            throw new RuntimeException("Error reading layer XML", e);
        } finally {
            parser.close();
        }

        // if no availability checks were started, clear the listener
        if (m_checkAvailableCount == 0) {
            // With no checks started, the listener is dropped without being called.
            m_layerAvailabilityListener = null;
        }
    }

    /**
     * Selects the fallback layers for all of the unavailable layers
     * @param context the context used to read the saved selections
     */
    public void selectFallbackLayers(@NotNull Context context) {
        List<String> selectedIds = getSavedSelectedLayerIds(context);

        // only select fallbacks if there are no saved selections
        if (selectedIds != null && selectedIds.size() > 0) {
            return;
        }

        for (MapLayerModel layer : m_mapLayers) {
            if (!layer.isAvailable()) {
                selectFallbackLayer(layer);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Private Method">

    /**
     * Selects the fallback layer for the specified layer that is unavailable.
     * @param layer teh layer that is unavailable and whose fallback should be selected
     */
    private void selectFallbackLayer(@NotNull MapLayerModel layer) {
        String fallbackId = layer.getUnavailableFallbackId();
        if (fallbackId == null || fallbackId.length() <= 0) {
            return;
        }

        for (MapLayerModel fallbackLayer : m_mapLayers) {
            if (fallbackId.equals(fallbackLayer.getId())) {
                // select the fallback layer
                fallbackLayer.setSelected(true);
                break;
            }
        }
    }

    /**
     * Notify the listeners that one of the models has changed.
     *
     * @param modifiedLayer the modified layer.
     */
    private void notifyModelChangeListeners(@NotNull MapLayerModel modifiedLayer) {
        // A listener that adds or removes listeners during this callback causes a
        // ConcurrentModificationException on the HashSet.
        for (MapLayerCollectionListener listener : m_modelChangeListeners) {
            listener.onMapLayerCollectionModelChange(this, modifiedLayer);
        }
    }

    /**
     * Gets the selected layer ids from the shared preferences, returning null if there were none to load.
     * @return the saved layer ids, or null
     */
    @Nullable
    private static List<String> getSavedSelectedLayerIds(@NotNull Context context) {

        SharedPreferences preferences = context.getSharedPreferences(MAP_LAYER_COLLECTION_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        String selectedIdsString = preferences.getString(SHARED_PREFERENCES_SELECTED_IDS_KEY, null);
        List<String> selectedIds = null;
        if (selectedIdsString != null) {
            // split drops trailing empty strings, but "" still yields [""]. Arrays.asList returns
            // a fixed-size list.
            selectedIds = Arrays.asList(selectedIdsString.split(SHARED_PREFERENCES_SELECTED_IDS_DELIMITER));
        }
        return selectedIds;
    }

    //</editor-fold>

}
