package crc.carsapp.modules.snowplows;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class handles fetching data from the snowplow collection and performs tasks to display
 * the map markers
 */
public class PlowCameraMarkerManager extends OverlayManager<Snowplow> {
    // region Constant Strings
    private static final String LOG_TAG = "PlowCameraMarkerManager";

    // endregion

    // region Constructor

    /**
     * Constructor
     *
     * @param context          The application context to use
     * @param googleMap        The map instance to add the map markers to
     * @param snowplowCollection The snowplow collection to monitor for changes
     */
    public PlowCameraMarkerManager(@NotNull Context context, @NotNull GoogleMap googleMap, @Nullable SnowplowCollection snowplowCollection) {
        // The context is held weakly so this manager does not keep it alive, and it may be gone by
        // the time it is needed.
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
        // The loop walks this copy, not the caller's list.
        snowplowsCopy.addAll(models);

        List<GoogleMapsMarkerWrapper> markerList;
        int snowplowMarkerCount = 0;
        // Add the markers to the map for each index in our list
        for(Snowplow snowplow : snowplowsCopy) {
            // Only CAMERA plows get a marker here. LOCATION plows are handled by
            // PlowLocationMarkerManager.
            if (snowplow.determinePlowDisplayType() == Snowplow.PLOW_DISPLAY_TYPE.CAMERA) {
                snowplowMarkerCount++;
                String objectId = snowplow.getId();

                markerList = m_markers.get(objectId);
                // The icon is used only when a new marker is created. An existing marker keeps its
                // original icon and only moves.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(snowplow.getIconImageResource());

                // An empty list is treated the same as no marker for this id.
                if (markerList == null || markerList.size() == 0) {
                    // The .5/.5 anchor centres the icon on the plow's position instead of placing
                    // its bottom edge there.
                    MarkerOptions markerOptions = new MarkerOptions().position(snowplow.getLocation()).icon(icon).anchor(.5f, .5f);
                    GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(markerOptions, m_map);

                    markerList = new ArrayList<>(1);
                    markerList.add(marker);

                    // Each id maps to a list holding exactly one marker.
                    m_markers.put(objectId, markerList);

                } else {
                    // There is already a marker in the list.
                    // - The marker list will only ever have one marker in it for
                    //      snowplows
                    // - Instead of removing and adding a new marker, just keep the existing
                    //      one and set its new position

                    GoogleMapsMarkerWrapper existingMarker = markerList.get(0);
                    existingMarker.setPosition(snowplow.getLocation());
                }
            }
        }

        // The count covers both new and moved camera markers, not only newly created ones.
        CrcLogger.LOG_INFO(LOG_TAG, "Of " + snowplowsCopy.size() + " snowplows, " + snowplowMarkerCount + " were added as plow camera markers");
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
        // Ids that have no entry in m_markers are skipped silently.
        List<GoogleMapsMarkerWrapper> markerList;

        // Remove the markers from the map for each index in our list
        for (Snowplow model : models) {

            // Remove the marker
            markerList = m_markers.remove(model.getId());
            // The entry is already out of m_markers before its markers leave the map.
            if (markerList != null) {

                // Remove the marker from the map
                for (GoogleMapsMarkerWrapper marker : markerList) {
                    marker.remove();
                }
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
            // Removing first drops the id from m_markers, so the add below takes the new-marker
            // path and builds the icon again. A plow that is no longer CAMERA is removed and not
            // re-added.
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

}
