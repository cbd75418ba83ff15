package crc.carsapp.modules.restAreas;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class that manages the RestAreaMarker objects
 * that are added to a GoogleMap.
 */

public class RestAreaMarkerManager extends OverlayManager<RestArea> {
    /** Our log tag. */
    private static final String LOG_TAG = "RestAreaMarkerManager";

    /**
     * Creates a new RestAreaMarkerManager that is associated with
     * the provided GoogleMap and will update overlays when the provided
     * RestAreaCollection is updated.
     * @param context A non-null Context object to be associated with
     *                this instance. A weak reference to the passed in
     *                object is stored.
     * @param map A non-null GoogleMap instance to be associated with
     *            this instance.
     * @param collection A non-null source for RestArea objects to be used
     *                   as data models for the overlays created by this
     *                   instance.
     */
    public RestAreaMarkerManager(@NotNull Context context,
                                 @NotNull GoogleMap map,
                                 @NotNull RestAreaCollection collection) {
        super();

        // Only a weak reference is kept, so the manager does not keep the Context alive.
        // m_context.get() can return null once the Context is collected.
        m_context = new WeakReference<>(context);
        m_map = map;
        setCollection(collection);
    }

    @Override
    protected void addOverlaysForModels(List<RestArea> models) {
        // Without a map no marker can be created, so the whole batch is skipped rather than partly
        // added.
        if (m_map == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add rest area overlays to map");
            return;
        }

        ImageCache imageCache = ImageCache.getSharedInstance();

        // Iterate over a copy of the passed in list.
        List<RestArea> restAreas = new ArrayList<>(models.size());
        // Looping over this copy lets the caller change its own list while markers are created
        // without breaking this iteration.
        restAreas.addAll(models);
        for (RestArea restArea : restAreas) {
            // Calculate the anchor point of the match stick
            // from the perpendicular angle of the rest area
            double stickRads = restArea.getPerpendicularRadians();
            // The anchor is a fraction of the icon, 0 to 1 on each axis, measured from the
            // top-left. At 0 radians it is (0.0, 0.5), the left middle. At pi/2 it is (0.5, 1.0),
            // the bottom middle. Both values stay within 0 to 1 for any angle.
            float anchorX = (float) (0.5 + -0.5 * Math.cos(stickRads));
            float anchorY = (float) (0.5 + 0.5 * Math.sin(stickRads));

            GoogleMapsMarkerWrapper overLay = null;
            // The icon is built for every rest area, although only a newly created marker uses it.
            BitmapDescriptor icon = imageCache.getRestAreaIconWithMatchStick(m_context.get(), restArea);
            int restAreaId = restArea.getId();
            List<GoogleMapsMarkerWrapper> overlaysForId = m_markers.get(restAreaId);
            // There should only be 0 or 1 objects in the list of overlays.
            if (overlaysForId != null && overlaysForId.size() > 0) {
                overLay = overlaysForId.get(0);
            }

            // An existing marker only gets its position updated. Its icon and anchor keep the
            // values from when it was created.
            if (overLay == null) {
                MarkerOptions markerOpts = new MarkerOptions().position(restArea.getPosition())
                        // TODO Instead of fetching the bitmap for every object in this list
                        //      in each loop iteration, cache it in a data object for reuse.
                        .icon(icon).anchor(anchorX, anchorY);
                GoogleMapsMarkerWrapper obj = new GoogleMapsMarkerWrapper(markerOpts, m_map);
                // Add it to the list
                List<GoogleMapsMarkerWrapper> listWithNewRestArea = new ArrayList<GoogleMapsMarkerWrapper>(1);
                listWithNewRestArea.add(obj);
                // This replaces any empty list stored for the id, so each id keeps at most one
                // marker.
                m_markers.put(restAreaId, listWithNewRestArea);
            } else {
                // Update the position rather than delete and add when possible
                overLay.setPosition(restArea.getPosition());
            }
        }
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable collection, @Nullable Object data) {
        if (data == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No data returned to onFetchableUpdate from RestAreaMarkerManager");
            return;
        }

        // Unchecked cast. Data that is not a CollectionUpdateData fails here with a
        // ClassCastException.
        CollectionUpdateData<RestArea> updateData = (CollectionUpdateData<RestArea>) data;
        // Handle any removal of old rest areas
        final List<RestArea> removedRestAreas = (List<RestArea>) updateData.getRemovedModels();
        // Removals run before additions, so an id listed as both removed and new ends up with a
        // freshly created marker.
        for (RestArea removedRestArea : removedRestAreas) {
            int restAreaId = removedRestArea.getId();
            List<GoogleMapsMarkerWrapper> markers = m_markers.remove(restAreaId);
            if (markers != null) {
                for (GoogleMapsMarkerWrapper marker : markers) {
                    marker.remove();
                }
            }
        }

        // Handle any new rest areas from download
        if (m_shouldDisplayMarkers) {
            addOverlaysForModels(updateData.getNewModels());
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable collection, int httpErrorCode) {
        // A failed fetch leaves the current markers as they are.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Rest Area collection failed. Error code is " + httpErrorCode);
    }


}
