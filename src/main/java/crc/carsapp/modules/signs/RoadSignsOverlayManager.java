/*
 * Keeps one map marker per road sign in step with a road sign collection. Each fetch update
 * arrives in onFetchableUpdate and is split into new, removed and updated signs. New signs get
 * hidden markers stored under the sign id in m_markers. Removed signs have their markers taken off
 * the map and out of m_markers. Updated signs have their first marker re-anchored and relabelled.
 * For new and updated signs, each marker is paired with its sign and the batch goes to one
 * CreateSignMarkerImageAsyncTask on the thread pool, which only starts while the weakly held
 * context is still alive.
 */
package crc.carsapp.modules.signs;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.CreateSignMarkerImageAsyncTask;
import crc.carsapp.util.tasks.SignMarkerImageAsyncTaskDataWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A <code>RoadSignsOverlayManager</code> manages the map markers for
 * {@link RoadSign}s.
 *
 */
public class RoadSignsOverlayManager extends OverlayManager<RoadSign> {

	private static final String LOG_TAG = "RoadSignOverlayManager";

    /**
     * Text from the sign_not_active resource, read once in the constructor and used as the snippet
     * of every inactive sign's marker.
     */
    private final String m_signNotActive;

    /**
     * Initialize a <code>RoadSignsOverlayManager</code>.
     *
     * @param context The activity's context.
     * @param map A {@link GoogleMap} instance.
     * @param collection A collection of {@link RoadSign}s.
     */
    public RoadSignsOverlayManager(@NotNull Context context, @NotNull GoogleMap map,
                                   @NotNull RoadSignCollection collection) {
        m_signNotActive = context.getString(R.string.sign_not_active);
        // Only a weak reference to the context is kept, so a manager outliving its activity does
        // not hold it; once it is cleared, image creation is skipped with a warning.
        m_context = new WeakReference<>(context);
        m_map = map;
        m_modelCollection = collection;
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object updateData) {
        CollectionUpdateData data = (CollectionUpdateData)updateData;
        // A null update leaves the markers unchanged. Adds run before removals and updates, so the
        // update step only finds markers already stored in m_markers.
        if (updateData != null) {
            addOverlaysForModels(data.getNewModels());
            removeOverlaysForModels(data.getRemovedModels());
            updateOverlaysForModels(data.getUpdatedModels());
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of road sign collection failed. Error code is " + errorCode);
    }

    @Override
    protected void addOverlaysForModels(@NotNull List<RoadSign> models) {
        if (m_map == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add road signs overlays to map");
        } else {
            List<SignMarkerImageAsyncTaskDataWrapper> signMarkerImageAsyncTaskDataWrappers =
                    new ArrayList<>(models.size());

            // Copy the models list before iterating over it
            List<RoadSign> modelsList = new ArrayList<>(models.size());
            modelsList.addAll(models);

            for (RoadSign model : modelsList) {
                // Markers start hidden; the image task receives each marker with its sign
                // afterwards to build its image.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(model.getLatLng())
                        .visible(false);

                double radians = model.getPerpendicularRadiansOffset();
                // The anchor places the sign's image beside its point along the given angle: at 0
                // radians it is (0.0, 0.5), the left middle edge, so the image lies right of the
                // point; at pi/2 it is (0.5, 1.0), the bottom middle, so the image sits above it.
                markerOptions.anchor((float)(0.5 + -0.5 * Math.cos(radians)),
                        (float)(0.5 + 0.5 * Math.sin(radians)));

                // Only inactive signs get a title and snippet here; active ones get no info text.
                if (!model.isActive()) {
                    markerOptions.title(model.getName())
                            .snippet(m_signNotActive);
                }

                GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(markerOptions, m_map);
                // Each sign id maps to a list holding one marker wrapper, and
                // updateOverlaysForModels uses the wrapper at index 0.
                List<GoogleMapsMarkerWrapper> markerList = new ArrayList<>(1);
                markerList.add(marker);
                m_markers.put(model.getId(), markerList);
                signMarkerImageAsyncTaskDataWrappers.add(new SignMarkerImageAsyncTaskDataWrapper(marker, model));
            }
            // All markers of the batch are created before the task starts, so one task serves the
            // whole batch; without a context the markers are left without images.
            Context context = m_context.get();
            if (context != null) {
                // Create the road sign marker images and set them on the markers created above.
                new CreateSignMarkerImageAsyncTask(context)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                signMarkerImageAsyncTaskDataWrappers);
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot get sign marker image.");
            }
        }
    }

    private void removeOverlaysForModels(@NotNull List<RoadSign> models) {
        for (RoadSign model : models) {
            // Removing by id both drops the entry and returns its markers; ids with no entry are
            // skipped.
            List<GoogleMapsMarkerWrapper> markers = m_markers.remove(model.getId());
            if (markers != null) {
                for (GoogleMapsMarkerWrapper m : markers) {
                    m.remove();
                }
            }
        }
    }

    private void updateOverlaysForModels(@NotNull List<RoadSign> models) {
        List<SignMarkerImageAsyncTaskDataWrapper> signMarkerImageAsyncTaskDataWrappers =
                new ArrayList<>(models.size());
        for (RoadSign model : models) {
            List<GoogleMapsMarkerWrapper> markers = m_markers.get(model.getId());
            // Signs with no stored marker are skipped here; an update does not create new markers.
            if (markers != null && markers.size() > 0) {
                GoogleMapsMarkerWrapper markerWrapper = markers.get(0);

                double radians = model.getPerpendicularRadiansOffset();
                // Same anchor formula as in addOverlaysForModels, so a changed offset angle moves
                // the image around its point.
                markerWrapper.setAnchor((float)(0.5 + -0.5 * Math.cos(radians)),
                        (float)(0.5 + 0.5 * Math.sin(radians)));
                // As in addOverlaysForModels, an inactive sign gets its title and snippet.
                if (!model.isActive() && markerWrapper.getMarker() != null) {
                    markerWrapper.getMarker().setTitle(model.getName());
                    markerWrapper.getMarker().setSnippet(m_signNotActive);
                }

                // Every matched sign, active or not, is queued for a new image.
                signMarkerImageAsyncTaskDataWrappers.add(
                        new SignMarkerImageAsyncTaskDataWrapper(markerWrapper, model));
            }
        }
        // If the context is gone, the anchors and labels above are already applied but the images
        // are not rebuilt.
        Context context = m_context.get();
        if (context != null) {
            // Create the road sign marker images and set them on the updated markers.
            new CreateSignMarkerImageAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    signMarkerImageAsyncTaskDataWrappers);
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Unable to download sign marker image");
        }
    }
}
