/*
 * Keeps map markers in step with the static content layers that are turned on and off. One
 * StaticContentCollection per static content layer is created up front and fetched when its layer
 * is selected while still empty; this manager listens for those fetches. Markers are tracked by
 * item id in m_usedOverlays and reused when a layer is shown again. m_selectedLayers records which
 * collections are shown, so a fetch finishing after its layer was turned off draws nothing. Icons
 * missing from the image cache start hidden and are loaded by a background task.
 */
package crc.carsapp.modules.staticContent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//------------------------------------------------------------------------------
/**
 * Manages the map markers for the items of all static content layers, fetching
 * each layer's items and showing or removing their markers on the map.
 *
 */
public class StaticLayersMarkerManager implements Fetchable.FetchableListener, OverlayQueryable
{
//------------------------------------------------------------------------------
// Constants
//------------------------------------------------------------------------------

    private static final String LOG_TAG = "StaticLayersMarkerManager";

//------------------------------------------------------------------------------
// Implementation
//------------------------------------------------------------------------------

    @NotNull private final WeakReference<Context> m_context;
    /**
     * Held weakly so the manager does not keep the context alive; each use below checks it for
     * null first.
     */
    @NotNull private final GoogleMap m_googleMap;
    /**
     * Keyed by layer id and filled only in the constructor, so a layer with no entry here has no
     * collection.
     */
    @NotNull private final HashMap<String, StaticContentCollection> m_staticLayerItemCollections;
    /**
     * Collections whose markers are currently on the map; displayOverlaysForCollection prevents
     * duplicates.
     */
    @NotNull private final List<StaticContentCollection> m_selectedLayers;
    /**
     * Maps item id to its marker wrapper. Entries let a shown item's marker be re-iconed and moved
     * instead of recreated, and are dropped when the layer is removed.
     */
    @NotNull private final HashMap<String, GoogleMapsMarkerWrapper> m_usedOverlays;

    public StaticLayersMarkerManager(@NotNull Context context, @NotNull GoogleMap googleMap)
    {
        m_context = new WeakReference<>(context);
        m_googleMap = googleMap;

        // Initialize the item collection for all available static content layers
        MapLayerCollection layers = MapLayerCollection.getSharedInstance(context);
        List<MapLayerModel> mapLayers = layers.getLayersByType(MapLayerModel.LAYER_TYPE.STATIC_CONTENT, true);
        m_staticLayerItemCollections = new HashMap<>(mapLayers.size());
        for (MapLayerModel model : mapLayers)
        {
            // Passing this as listener routes each collection's fetch results to
            // onFetchableUpdate.
            StaticContentCollection collection = new StaticContentCollection(context, model, this);
            m_staticLayerItemCollections.put(model.getId(), collection);
        }

        // Create the array list used to track static content layers we are currently displaying on the map
        m_selectedLayers = new ArrayList<>(m_staticLayerItemCollections.size());

        m_usedOverlays = new HashMap<>();
    }

    public void updateOverlays(@NotNull MapLayerModel mapLayer)
    {
        StaticContentCollection collection = m_staticLayerItemCollections.get(mapLayer.getId());

        // Update the markers based on whether the static layer is selected for display on the map
        if (mapLayer.isSelected())
        {
            // Fetch static content data if we have not done so yet
            if (collection.getAllModels().size() == 0 && m_context.get() != null)
                collection.fetch(m_context.get());

            // Runs right away with whatever items are loaded. It also marks the collection
            // selected, so a fetch completing later passes the check in onFetchableUpdate.
            displayOverlaysForCollection(collection);
        } else
            removeOverlaysForCollection(collection);
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object payload)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetchable update received for static marker collection.");

        // Update the map overlays for the item collection that was fetched, but skip if we aren't showing them
        StaticContentCollection collection = (StaticContentCollection) fetchable;
        if (areOverlaysDisplayedForCollection(collection))
            displayOverlaysForCollection(collection);
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode)
    {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of static marker collection failed. Error code is " + errorCode);
    }

//----------------------------------------
// OverlayQueryable Interface Implementation
//----------------------------------------

    @Override
    public boolean hasMarker(@Nullable GoogleMapsMarkerWrapper markerWrapper)
    {
        // A linear scan over all tracked markers.
        return m_usedOverlays.values().contains(markerWrapper);
    }

    @Nullable
    public String getIdForOverlay(@NotNull Marker marker)
    {
        // A linear search that returns the item id the marker was stored under, or null for a
        // marker this manager does not track.
        for (Map.Entry<String, GoogleMapsMarkerWrapper> entry : m_usedOverlays.entrySet())
        {
            Marker entryOverlay = entry.getValue().getMarker();
            if (entryOverlay != null && entryOverlay.equals(marker))
                return entry.getKey();
        }

        return null;
    }

    @Nullable
    public StaticContentCollection getCollectionForMarkerId(@NotNull String id)
    {
        // Returns the first collection holding the id; if several layers share an item id, HashMap
        // order decides which.
        for (StaticContentCollection collection : m_staticLayerItemCollections.values())
        {
            StaticContentItem item = collection.getItem(id);
            if (item != null)
                return collection;
        }

        return null;
    }

//----------------------------------------
// Private API
//----------------------------------------

    private void displayOverlaysForCollection(@NotNull StaticContentCollection collection)
    {
        // Keep track that the layer on this collection is now displayed on the map
        if (!m_selectedLayers.contains(collection))
            m_selectedLayers.add(collection);

        ImageCache imageCache = ImageCache.getSharedInstance();

        // Iterates a copy so the loop works on a snapshot of the collection's items.
        List<StaticContentItem> modelCollection = new ArrayList<>(collection.getAllModels().size());
        modelCollection.addAll(collection.getAllModels());

        for (StaticContentItem item : modelCollection)
        {
            String iconName = item.getIconName();
            String itemId = item.getId();
            // An existing wrapper for this id is reused rather than adding a second marker.
            GoogleMapsMarkerWrapper markerWrapper = m_usedOverlays.get(itemId);

            Bitmap iconImage = null;
            if (markerWrapper == null)
            {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(item.getLatLng());
                // A named icon not yet in the cache starts hidden rather than showing the default
                // marker; items without an icon name keep the default marker.
                if (iconName != null)
                {
                    iconImage = imageCache.getImage(iconName);
                    if (iconImage != null)
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconImage));
                    else
                        markerOptions.visible(false);
                }
                // Centers the icon bitmap on the item's position.
                markerOptions.anchor(0.5f, 0.5f);

                markerWrapper = new GoogleMapsMarkerWrapper(markerOptions, m_googleMap);
            } else
            {
                // We are re-using the marker, so we'll set the icon and reposition it
                if (iconName != null)
                {
                    // A reused marker whose icon is not cached is hidden again until the icon
                    // arrives; its position is then set from the current item data.
                    iconImage = imageCache.getImage(iconName);
                    if (iconImage != null)
                        markerWrapper.setIcon(BitmapDescriptorFactory.fromBitmap(iconImage));
                    else
                        markerWrapper.setVisible(false);
                }
                markerWrapper.setPosition(item.getLatLng());
            }

            // Load the image "in the background" if it does not already have an image set
            if (iconImage == null && iconName != null && m_context.get() != null)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Attempting to get icon " + iconName + " for static layer marker.");
                GetMarkerIconImageAsyncTask getIconImageTask = new GetMarkerIconImageAsyncTask(m_context.get(), markerWrapper, this);
                getIconImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconName);
            }

            // Stores new wrappers and rewrites existing ones under the same key.
            m_usedOverlays.put(itemId, markerWrapper);
        }
    }

    private void removeOverlaysForCollection(@NotNull StaticContentCollection collection)
    {
        // Deselected first, so a fetch finishing afterwards draws nothing for this layer.
        m_selectedLayers.remove(collection);

        // Remove any of the used overlays associated with the items in this collection
        List<StaticContentItem> items = collection.getAllModels();
        for (StaticContentItem item : items)
        {
            String itemId = item.getId();
            // Removing the entry forces a fresh marker the next time the layer is shown; items
            // without a marker are skipped.
            GoogleMapsMarkerWrapper markerWrapper = m_usedOverlays.remove(itemId);
            if (markerWrapper != null)
                markerWrapper.remove();
        }
    }

    private boolean areOverlaysDisplayedForCollection(@NotNull StaticContentCollection collection)
    {
        // Checks whether this collection was shown and has not been removed since.
        return m_selectedLayers.contains(collection);
    }
}
