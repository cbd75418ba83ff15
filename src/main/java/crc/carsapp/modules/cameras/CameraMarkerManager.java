package crc.carsapp.modules.cameras;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.CameraClusterAsyncTaskDataWrapper;
import crc.carsapp.util.tasks.CreateCameraClusterImageAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Places camera markers on a Google map and groups them by screen grid cell. A cell holding at
 * least the threshold count of markers is drawn as one cluster marker, and its members stay
 * hidden.
 */
public class CameraMarkerManager extends OverlayManager<Camera> {
    /**
     * Tag used for logging.
     */
    private static final String LOG_TAG = "CameraMarkerManager";

    /**
     * The unscaled width of a cluster grid cell.
     */
    private static final int CLUSTER_GRID_WIDTH = 100;

    /**
     * The scaled value of the cluster grid width.
     */
    private final int SCALE_CLUSTER_GRID_WIDTH;

    /**
     * The unscaled height of a cluster grid cell.
     */
    private static final int CLUSTER_GRID_HEIGHT = 100;

    /**
     * The scaled value of the cluster grid height.
     */
    private final int SCALE_CLUSTER_GRID_HEIGHT;

    /**
     * The clusters that we have.
     */
    @NotNull
    private ConcurrentHashMap<String, ArrayList<GoogleMapsMarkerWrapper>>
            m_clusters;

    /**
     * The overlays that represent the clusters of markers.
     */
    @NotNull
    private List<GoogleMapsMarkerWrapper> m_clusterMarkers;

    /**
     * The threshold for clustering the markers.
     */
    private final int m_clusterCountThreshold;

    /**
     * The default threshold value for clustering markers.
     */
    private static final int CLUSTER_COUNT_THRESHOLD_DEFAULT = 5;

    /**
     * The zoom level of the cluster.
     */
    private float m_clusterZoomLevel;

    /**
     * Generates the cluster grid width.
     *
     * @param context The user interface context.
     * @return The cluster grid width.
     */
    public static int getScaledClusterGridWidth(
            @NotNull final Context context){
        final DisplayMetrics displayMetrics =
                context.getResources().getDisplayMetrics();
        // Cell size scales with scaledDensity, so a cell spans the same size in sp on every
        // screen. For example, 100 at density 2.0 gives 200-pixel cells.
        return (int) (CLUSTER_GRID_WIDTH *
                displayMetrics.scaledDensity);
    }

    /**
     * Generates the cluster grid height.
     *
     * @param context The user interface context.
     * @return The cluster grid height.
     */
    public static int getScaledClusterGridHeight(
            @NotNull final Context context){
        final DisplayMetrics displayMetrics =
                context.getResources().getDisplayMetrics();
        return (int) (CLUSTER_GRID_HEIGHT *
                displayMetrics.scaledDensity);
    }

    /**
     * Constructor.
     *
     * @param context The user interface context.
     * @param map     The map used to display the markers.
     * @param model   The model to use for the markers.
     * @param cluster Should markers be clustered.
     */
    public CameraMarkerManager(@NotNull final Context context,
                               @NotNull final GoogleMap map,
                               @Nullable final CameraCollection model,
                               final boolean cluster) {

        m_clusters = new ConcurrentHashMap<>();
        m_clusterMarkers = Collections.synchronizedList(
                new ArrayList<GoogleMapsMarkerWrapper>());
        // -1 lies below any map zoom, so the first doCluster always sees a change above the
        // threshold and builds clusters.
        m_clusterZoomLevel = -1;
        SCALE_CLUSTER_GRID_WIDTH = getScaledClusterGridWidth(context);
        SCALE_CLUSTER_GRID_HEIGHT = getScaledClusterGridHeight(context);

        // Set the context
        m_context = new WeakReference<>(context);

        // The markers must have a map.
        m_map = map;

        // Check if the model input is valid.
        final CameraCollection actualModel = (null == model) ?
                new CameraCollection() :
                model;

        // Set the model.
        setCollection(actualModel);

        // Set the threshold for the clusters.
        m_clusterCountThreshold = (cluster) ?
                CLUSTER_COUNT_THRESHOLD_DEFAULT : Integer.MAX_VALUE;
    }

    /**
     * Sometimes you need to reorganize the markers because of changes in
     * the projection. This method doesn't assume that the model changed
     * and only re-clusters when the zoom level changed noticeably.
     */
    public void doCluster() {
        // Passing false rebuilds clusters only when the zoom has moved more than 0.3 since the
        // last rebuild. Pans at the same zoom keep the existing clusters.
        doCluster(false);
    }

    /**
     * Cluster the markers.
     *
     * @param forceDisplayMarkers Whether to re-cluster and display the
     *                            markers regardless of the zoom change.
     */
    private void doCluster(boolean forceDisplayMarkers) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting clustering of camera markers");

        // Check that the map is valid.
        if (null == m_map) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No valid map instance." +
                    " Cannot cluster camera markers");
            return;
        }

        // Get the projection of the map.
        final Projection projection = m_map.getProjection();

        // The zoom level.
        final float zoomLevel = m_map.getCameraPosition().zoom;

        // If the zoom difference is reasonably big then we have to
        // reorganize the clusters.
        final float THRESHOLD = 0.3f;
        // Compared with the zoom of the last rebuild, not the previous call, so small steps add
        // up. Starting from 10.0, a move to 10.2 is skipped, but a further move to 10.4 (0.4 away)
        // triggers a rebuild.
        if (Math.abs(zoomLevel - m_clusterZoomLevel) > THRESHOLD) {
            // Save the cluster zoom level.
            m_clusterZoomLevel = zoomLevel;

            // We will be forcing the display of markers.
            forceDisplayMarkers = true;
        }

        // Check if we skip display.
        if (!forceDisplayMarkers) {
            // All done here.
            return;
        }

        // Empty the cluster map.
        m_clusters = new ConcurrentHashMap<>();

        // Loop over all the markers.
        for (final GoogleMapsMarkerWrapper marker : getAllMarkers()) {
            // Hide the marker.
            marker.setVisible(false);

            // Get the marker point on the screen.
            final Point point = projection.toScreenLocation(
                    marker.getPosition());

            // Find the x and y indexes of this point.
            final int x = (int) Math.floor(
                    (double) point.x / SCALE_CLUSTER_GRID_WIDTH);
            // Floor division assigns each screen point to a cell. With 200-pixel cells, point
            // (450, 130) falls in cell "2,0".
            final int y = (int) Math.floor(
                    (double) point.y / SCALE_CLUSTER_GRID_HEIGHT);

            // Create the cell key.
            final String cellKey = String.format(Locale.US, "%d,%d", x, y);

            // Determine if this cell is already in the map.
            ArrayList<GoogleMapsMarkerWrapper> cell =
                    m_clusters.get(cellKey);
            // The key is formatted with Locale.US so the digits stay ASCII. They are split on the
            // comma and parsed with Integer.parseInt below, so the format and the parsing must
            // change together.
            if (null == cell) {
                // Create a new array list.
                cell = new ArrayList<>();
                m_clusters.put(cellKey, cell);
            }

            // Add the marker to the cell.
            cell.add(marker);
        }

        //
        // Get rid of the old cluster markers.
        //
        for(final GoogleMapsMarkerWrapper cluster: m_clusterMarkers){
            // Get rid of the old cluster overlay.
            cluster.remove();
        }
        // Reset the list.
        m_clusterMarkers = new ArrayList<>();

        // Loop through the clusters.
        final List<CameraClusterAsyncTaskDataWrapper> cameraClusterData =
                new ArrayList<>();
        // Cells with fewer markers than the threshold (default 5) show their markers individually.
        // When clustering is off, the threshold is Integer.MAX_VALUE, so no cell ever clusters.
        // Markers in clustered cells stay hidden from the loop above.
        for (final Map.Entry<String, ArrayList<GoogleMapsMarkerWrapper>>
                cluster : m_clusters.entrySet()) {

            // Get the cluster markers.
            final ArrayList<GoogleMapsMarkerWrapper> markers =
                    cluster.getValue();

            // Check if we display all of this cell's markers.
            if (markers.size() < m_clusterCountThreshold) {
                // Display the markers individually.
                for (final GoogleMapsMarkerWrapper marker : markers) {
                    // Show the marker.
                    marker.setVisible(true);
                }
                // Move to the next cluster.
                continue;
            }

            // Get the index of the cluster.
            final String[] coordString = cluster.getKey().split(",");

            // Determine the coordinates.
            final int x = Integer.parseInt(coordString[0]) *
                    SCALE_CLUSTER_GRID_WIDTH + (SCALE_CLUSTER_GRID_WIDTH / 2);
            // The cluster marker sits at the centre of its cell. With 200-pixel cells, cell "2,0"
            // gives screen point (500, 100), which the same projection converts back to a map
            // position.
            final int y = Integer.parseInt(coordString[1]) *
                    SCALE_CLUSTER_GRID_HEIGHT + (SCALE_CLUSTER_GRID_HEIGHT / 2);

            // Get the position of the cluster.
            final LatLng clusterLocation =
                    projection.fromScreenLocation(
                            new Point(x, y));

            // Marker options for the cluster.
            final MarkerOptions clusterMarkerOptions = new MarkerOptions();
            clusterMarkerOptions.position(clusterLocation);
            clusterMarkerOptions.anchor(0.5f, 0.5f);
            // Created hidden and without an icon; the marker and its count are handed to the image
            // task below.
            clusterMarkerOptions.visible(false);

            // Create the marker.
            final GoogleMapsMarkerWrapper clusterMarker =
                    new GoogleMapsMarkerWrapper(clusterMarkerOptions, m_map);
            // Kept so the next pass and removeAllOverlays can remove it, and so isClusterMarker
            // can recognise it.
            m_clusterMarkers.add(clusterMarker);

            // Get the marker count.
            final int count = markers.size();
            cameraClusterData.add(
                    new CameraClusterAsyncTaskDataWrapper(
                            clusterMarker, count));
        }

        // Get the context.
        final Context context = m_context.get();
        // The context is held weakly. If it has been released, the image task is not started and
        // the new cluster markers stay hidden.
        if (null != context) {
            // Create the task.
            final CreateCameraClusterImageAsyncTask createTask =
                    new CreateCameraClusterImageAsyncTask(context);

            // Start the task.
            createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    cameraClusterData);
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null." +
                    " Cannot do the camera cluster image async task.");
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Finished clustering of camera markers");
    }

    /**
     * A camera that already has markers only has its first marker moved; a new camera gets one
     * marker stored under its id. The method always ends with a forced rebuild so every marker is
     * shown or hidden according to the current cells.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void addOverlaysForModels(@NotNull final
                                        List<Camera> models)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting addOverlaysForModels");

        // Check the map
        if(null == m_map)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "No valid map instance." +
                    " Cannot add camera overlays");
            return;
        }

        // Make a copy.
        final List<Camera> tempCameras = new ArrayList<>(models.size());
        // The loop works on this snapshot, not on the caller's list.
        tempCameras.addAll(models);

        // Loop through the models and create the markers.
        for(final Camera camera: tempCameras)
        {
            // Get the ID of the model.
            final String modelID = camera.getId();

            // Determine if this marker already exists
            final List<GoogleMapsMarkerWrapper> modelNodes =
                    m_markers.get(modelID);

            // Bitmap descriptor for the cameras.
            final BitmapDescriptor cameraIcon =
                    BitmapDescriptorFactory.fromResource(R.drawable.menu_cameras);

            // Check for the model markers.
            if((null == modelNodes) ||
                    (0 == modelNodes.size()))
            {
                // Marker option
                final MarkerOptions markerOptions =
                        new MarkerOptions().position(camera.getLocation())
                                .icon(cameraIcon)
                                .anchor(.5f, .5f);

                // Generate the marker.
                final GoogleMapsMarkerWrapper newMarker =
                        new GoogleMapsMarkerWrapper(markerOptions, m_map);

                // Create the array list.
                final ArrayList<GoogleMapsMarkerWrapper> markerList =
                        new ArrayList<>(1);
                // Exactly one marker per camera is created here.
                markerList.add(newMarker);

                // Add the list to the marker modles.
                m_markers.put(camera.getId(), markerList);
            }
            // Markers already exist.
            else
            {
                // Move the first marker.
                modelNodes.get(0).setPosition(camera.getLocation());
            }
        }

        // Cluster the markers.
        doCluster(true);

        CrcLogger.LOG_INFO(LOG_TAG, "Finished addOverlaysForModels");
    }

    /**
     * Clears the per-camera markers through the superclass, then the cluster markers and the cell
     * map, so the next clustering starts from nothing.
     */
    @Override
    public void removeAllOverlays()
    {
        // Use the super class to remove the marker base models.
        super.removeAllOverlays();

        // Loop through the cluster markers and remove them
        for(final GoogleMapsMarkerWrapper marker: m_clusterMarkers)
        {
            // Get rid of the marker.
            marker.remove();
        }

        // Create a new list.
        m_clusterMarkers =
                Collections.synchronizedList(
                        new ArrayList<GoogleMapsMarkerWrapper>());

        // Clear the clusters.
        m_clusters = new ConcurrentHashMap<>();
    }

    /**
     * A null update is logged and ignored. Removed cameras lose their markers even when display is
     * off; new models are added, and clusters rebuilt, only while markers are displayed.
     */
    @Override
    public void onFetchableUpdate(@NotNull final Fetchable fetchable,
                                  @Nullable final Object update)
    {
        // Check if the update is null. Need
        // to log it and we are ready to return.
        if(null == update)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera collection "+
                    "returned with no data");
            return;
        }

        // Cast the update.
        final CollectionUpdateData camerasUpdateData =
                (CollectionUpdateData)update;

        // Get rid of any all stale markers
        final List<Camera> removedCaemras =
                (List<Camera>) camerasUpdateData.getRemovedModels();
        // A removed camera with no markers is skipped.
        for(final Camera camera: removedCaemras)
        {
            // Get the id of the camera.
            final String cameraId = camera.getId();

            // Remove the markers of the camera.
            final List<GoogleMapsMarkerWrapper> toRemove =
                    m_markers.remove(cameraId);

            // There is no work to do if the camera had no markers.
            if(null != toRemove)
            {
                // Remove each of the markers.
                for(final GoogleMapsMarkerWrapper marker: toRemove)
                {
                    // Remove the the marker.
                    marker.remove();
                }
            }
        }

        // Check if we display markers.
        if(m_shouldDisplayMarkers)
        {
            // Pass the new models to the add overlays method.
            addOverlaysForModels((List<Camera>)camerasUpdateData.getNewModels());
        }
    }

    /**
     * Only logs; markers already on the map are left as they are.
     */
    @Override
    public void onFetchableFailure(@NotNull final Fetchable fetchable,
                                   final int errorCode)
    {
        // Log the error
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera collection failed." +
                " Error code is " + errorCode);
    }

    /**
     * Determines whether or not the marker is one of the cluster
     * markers.
     *
     * @param marker The marker to check.
     * @return Whether or not the marker is used in one of the cluster
     * displays.
     */
    public boolean isClusterMarker(@NotNull final Marker marker)
    {
        // Check all of the cluster markers,
        for(final GoogleMapsMarkerWrapper item: m_clusterMarkers)
        {
            // Get the actual underlying marker for the wrapper.
            final Marker actualItem = item.getMarker();

            // Check if the item is equal to the marker we are wondering 
            // about.
            if((null != actualItem) && 
               (actualItem.equals(marker)))
            {
                // We have a match.
                return true;
            }
        }
        // Also reached when there are no cluster markers. A wrapper whose underlying marker is
        // null never matches.
        return false;
    }
}
