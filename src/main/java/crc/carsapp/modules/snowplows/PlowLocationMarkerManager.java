package crc.carsapp.modules.snowplows;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class handles the addition and removal of snowplow location markers
 */
@SuppressWarnings("unused")
public class PlowLocationMarkerManager extends OverlayManager<Snowplow> implements OverlayQueryable {
    // region Constant Strings
    private static final String LOG_TAG = "PlowCameraMarkerManager";

    // endregion

    // region Constructor
    public PlowLocationMarkerManager(@NotNull Context context, @NotNull GoogleMap googleMap, @Nullable SnowplowCollection snowplowCollection) {
        // The context is held weakly, so setIcon checks for null before using it.
        m_context = new WeakReference<>(context);
        m_map = googleMap;

        // A null collection is replaced by an empty one, so setCollection always receives a
        // non-null collection.
        if (snowplowCollection == null) {
            snowplowCollection = new SnowplowCollection();
        }

        setCollection(snowplowCollection);
    }
    // endregion

    // region OverlayManager<Snowplow> Methods

    /**
     * This method should handle placing some type of marker on the map to represent the collection
     * of models passed in. The models are the latest data to be shown on the map.
     *
     * @param models The data models used to place a marker on the map
     */
    @Override
    protected void addOverlaysForModels(@NotNull List<Snowplow> models) {
        // Check if our map is available. It is not available until sent to fragment
        if (m_map == null) {
            // Models passed in while the map is null are dropped. They only appear on a later
            // update.
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add snowplow overlays");
            return;
        }

        // Create a copy so that we are not dealing with a pass-by-reference object
        List<Snowplow> snowplowsCopy = new ArrayList<>(models.size());
        snowplowsCopy.addAll(models);

        List<GoogleMapsMarkerWrapper> markerList;
        int snowplowMarkerCount = 0;
        // Add the markers to the map for each index in our list
        for (Snowplow snowplow : snowplowsCopy) {
            // Only LOCATION plows get a marker here. CAMERA plows are handled by
            // PlowCameraMarkerManager.
            if (snowplow.determinePlowDisplayType() == Snowplow.PLOW_DISPLAY_TYPE.LOCATION) {
                snowplowMarkerCount++;
                String objectId = snowplow.getId();

                markerList = m_markers.get(objectId);
                // Unlike the camera manager, an existing marker is always replaced with a new one,
                // so setIcon runs again for every update. Only a one-marker list is removed from
                // the map first, but put below overwrites the entry either way.
                if (markerList != null && markerList.size() == 1) {
                    removeOverlay(snowplow);
                }

                // The .5/.5 anchor centres the icon on the plow's position.
                MarkerOptions markerOptions = new MarkerOptions().anchor(.5f, .5f).position(snowplow.getLocation());
                GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(markerOptions, m_map);
                // On a cache miss the marker is hidden until its image has been fetched.
                setIcon(snowplow, marker);

                markerList = new ArrayList<>(1);
                markerList.add(marker);

                // Each id maps to a list holding exactly one marker.
                m_markers.put(objectId, markerList);
            }
        }
        // The count covers every LOCATION plow handled, including replaced markers.
        CrcLogger.LOG_INFO(LOG_TAG, "Of " + snowplowsCopy.size() + " snowplows, " + snowplowMarkerCount + " were added as plow location markers");
    }

    /**
     * Handles removing the map markers from the map. It is called within the
     * onFetchableUpdate() of this manager. First, the corresponding markers are removed
     * from the map using the remove() method within each marker. Second, the key-value
     * pair is removed from the m_markers HashMap stored within the OverlayManager.
     *
     * @param models The data models that are to be removed
     */
    private void removeOverlays(@NotNull List<Snowplow> models) {
        // Remove the markers from the map for each index in our list
        for (Snowplow model : models) {
            // Ids with no marker are skipped inside removeOverlay.
            removeOverlay(model);
        }
    }

    /**
     * Removes the marker from m_markers corresponding with snowplow
     *
     * @param model The snowplow of the marker to be removed
     */
    private void removeOverlay(@NotNull Snowplow model) {
        // Remove the marker
        List<GoogleMapsMarkerWrapper> markerList = m_markers.remove(model.getId());
        // Null means this id had no marker, so there is nothing to take off the map.
        if (markerList != null) {

            // Remove the marker from the map
            for (GoogleMapsMarkerWrapper marker : markerList) {
                marker.remove();
            }
        }
    }
    // endregion

    // region Fetchable.Observer Delegate Methods

    /**
     * This method is called when notification of a fetch update occurs. Upon receiving the
     * app notification from this object determine what, if any, data update is obtained
     *
     * @param fetchable  Fetchable is the object performing the request. It allows for an
     *                   observer to handle all updates when it observers multiple Fetchable
     *                   objects
     * @param updateData Updated data returned from the fetch if any is obtained. If the Observer
     *                   cares only about updates of type CollectionUpdateData it can be cast as
     *                   such. This value can be NULL
     */
    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object updateData) {
        // A null update leaves all existing markers as they are.
        if (updateData == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No data returned in snowplow fetch");
            return;
        }

        // Delete Snowplow markers
        // Update Snowplow markers
        CollectionUpdateData collectionUpdateData = (CollectionUpdateData) updateData;

        // Remove objects that are no longer needed
        List<Snowplow> removedModels = collectionUpdateData.getRemovedModels();
        // Removals run before additions. The update data is cast to CollectionUpdateData above, so
        // any other type throws.
        if (removedModels.size() > 0) {
            removeOverlays(removedModels);
        }

        // Add any new models if allowed to add markers at this time
        if (m_shouldDisplayMarkers) {
            // Only new models depend on this flag. Updated models below are re-added whatever its
            // value.
            addOverlaysForModels(collectionUpdateData.getNewModels());
        }

        // Add objects that have been updated
        List<Snowplow> updatedModel = collectionUpdateData.getUpdatedModels();
        if (updatedModel.size() > 0) {
            // Removing first means each updated plow gets a fresh marker and a fresh icon lookup.
            // A plow that is no longer LOCATION is removed and not re-added.
            removeOverlays(updatedModel);
            addOverlaysForModels(updatedModel);
        }
    }

    /**
     * This method is called when notification of a fetch error occurs.
     *
     * @param fetchable The object performing the request Observable to be registered.
     * @param errorCode An error code representing the failure, @see ErrorCodes.
     */
    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        // A failed fetch is only logged, and the markers on the map stay unchanged.
        String errorMessage = "Fetch of snowplow collection failed. Error code is ";
        errorMessage += String.valueOf(errorCode);

        CrcLogger.LOG_ERROR(LOG_TAG, errorMessage);
    }
    // endregion

    // region OverlayQueryable Implementation
    @Override
    public boolean hasMarker(@Nullable GoogleMapsMarkerWrapper marker) {

        // Check if a marker is in the m_markers HashMap
        for (List<GoogleMapsMarkerWrapper> markerList : m_markers.values()) {
            // This is a linear scan over every list, so its cost grows with the number of markers.
            // The match uses the wrapper's equals.
            if (markerList.contains(marker)) {
                return true;
            }
        }
        return false;
    }
    // endregion

    // region Icon Display
    private void setIcon(@NotNull Snowplow model, @NotNull GoogleMapsMarkerWrapper marker) {
        // If the context has been released, the marker keeps the icon from its MarkerOptions,
        // which set none here.
        Context context = m_context.get();
        if (context != null) {
            // Attempt to get the image from the Image Cache
            ImageCache imageCache = ImageCache.getSharedInstance();
            String urlAddress = model.getLocationIconName();

            Bitmap bitmap = null;
            // An empty icon name skips both the cache and the download, so the marker stays
            // visible with its default icon.
            if (!urlAddress.isEmpty()) {
                bitmap = imageCache.getImage(urlAddress);

                if (bitmap != null) {
                    // Retrieve the icon from the cache
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                } else {

                    // Set the icon to blank space
                    // This will later be updated when the background
                    // asynchronous task obtains the image
                    marker.setVisible(false);
                }
            }

            // True only on a cache miss for a non-empty name. This is the one case where the
            // marker was hidden and an image fetch is started.
            if (bitmap == null && !urlAddress.isEmpty()) {
                GetMarkerIconImageAsyncTask getMarkerIconImageAsyncTask = new GetMarkerIconImageAsyncTask(context, marker, this);
                getMarkerIconImageAsyncTask.execute(urlAddress);
            }
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null, cannot set icon for event map feature.");
        }
    }
    // endregion
}
