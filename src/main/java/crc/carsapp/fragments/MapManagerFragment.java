package crc.carsapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vividsolutions.jts.geom.Coordinate;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.SharedDataWrapper;
import crc.apikit.geometries.GeoUtils;
import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;
import crc.carsapp.activities.LocationClientActivity;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.models.routes.RouteShape;
import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.delay.EventDelayCollection;
import crc.carsapp.modules.eventReports.EventMapFeatureOverlayManager;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumActivity;
import crc.carsapp.modules.presentationEvents.collections.PresentationEventCollection;
import crc.carsapp.modules.restAreas.RestAreaAlbumActivity;
import crc.carsapp.modules.restAreas.RestAreaMarkerManager;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.modules.rwis.RwisMarkerManager;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.signs.RoadSignsOverlayManager;
import crc.carsapp.modules.signs.SignsAlbumActivity;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.modules.snowplows.PlowCameraMarkerManager;
import crc.carsapp.modules.snowplows.PlowLocationMarkerManager;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.carsapp.modules.snowplows.collections.PlowLocationPresentationCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.modules.staticContent.StaticContentAlbumActivity;
import crc.carsapp.modules.staticContent.StaticLayersMarkerManager;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.tellme.TellMeKnowledgeConeListener;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ArrowHead;
import crc.carsapp.util.MapWrapperLayout;
import crc.carsapp.util.tasks.GetEventCountOfClassificationAsyncTask;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.KnowledgeConeSector;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

/**
 * The map manager is a normal {@link SupportMapFragment} except it stores information about what layers should be
 * displayed on the map and it manages the details around which features should be on and off.
 * <p/>
 * All interaction with the map should be through the {@link #getMapAsync(OnMapReadyCallback)} method like so:
 * <pre>
 * <code>
 * m_mapManagerFragment.getMapAsync(new OnMapReadyCallback() {
 *    &#064;Override
 *    public void onMapReady(GoogleMap map) {
 *       // Place code here that modifies the map
 *    }
 * }
 * </code>
 * </pre>
 */
public class MapManagerFragment extends SupportMapFragment implements Fetchable.FetchableListener,
        MapLayerCollection.MapLayerCollectionListener, TellMeKnowledgeConeListener {

    /**
     * Shared by the RWIS, rest area, static content, sign and image albums.
     */
    public static final int ALBUM_OPEN_REQUEST_CODE = 10;

    private static final String LOG_TAG = "MapManagerFragment";
    public static final int PRESENTATION_EVENT_REQUEST_CODE = 13;
    public static final int PLOW_LOCATION_PRESENTATION_REQUEST_CODE = 15;

    private static final String SHARED_PREFERENCE_FILENAME = "MapManagerPrefs";
    private static final String SHARED_PREFERENCE_LATITUDE_KEY = "latitude";
    private static final String SHARED_PREFERENCE_LONGITUDE_KEY = "longitude";
    private static final String SHARED_PREFERENCE_ZOOM_KEY = "zoom";

    private static final int HIGHLIGHTED_ROAD_POLYLINE_WIDTH = 16;

    private static final int MAP_SIDE_PADDING = 4; // dp
    private static final int MAP_TOP_BOTTOM_PADDING = 48; // dp

    /**
     * Milliseconds. Compared against Date differences in updateMapOverlays.
     */
    private static final int MIN_EVENT_REPORT_UPDATE_TIME = 30 * 1000; // 30 seconds

    /** Flag indicating whether or not the map needs to be centered around the users current location */
    private boolean m_mapNeedsCentering;


    /**
     * Data model that stores the set of map layers to be displayed as well as utility methods to facilitate getting
     * details around sets of map layers.
     */
    @Nullable
    private MapLayerCollection m_mapLayerCollection;

    /** Collection of event map features. This stores all information returned from the API about events */
    @Nullable
    private EventMapFeatureCollection m_eventMapFeatureCollection;

    /**
     * The event map feature overlay manager that is responsible for displaying the events, or event polygons for the
     * map.
     */
    @Nullable
    private EventMapFeatureOverlayManager m_eventMapFeatureOverlayManager;

    /**
     * Most recent time that events were fetched. Used to stop too frequent updates any time that a map model is toggled
     */
    @Nullable
    private Date m_lastEventMapFeatureUpdateTime;

    @Nullable
    private CameraCollection m_cameraCollection;

    @Nullable
    private CameraMarkerManager m_cameraMarkerManager;

    @Nullable
    private SnowplowCollection m_snowplowCollection;

    @Nullable
    private PlowCameraMarkerManager m_plowCameraMarkerManager;

    @Nullable
    private PlowLocationMarkerManager m_plowLocationMarkerManager;

    /**
     * Non-null only while snowplow polling is active. A null value means a new timer may be
     * created.
     */
    private Timer m_snowplowPollingTimer;
    /**
     * True once a fetch of the current snowplow poll has completed. It is reset whenever a new
     * poll starts.
     */
    private boolean m_initialPlowCollectionFetchCompete = false;
    /**
     * Set only by user-initiated plow layer selections and cleared once the no-data check has run.
     */
    private boolean m_userSelectedPlowLocations = false;
    private boolean m_userSelectedPlowCameras = false;

    /** Collection of road sign information for the app. Can be null if signs have not be enabled for this app. */
    @Nullable
    private RoadSignCollection m_roadSignCollection;

    /** Reference to overlays related to road signs */
    @Nullable
    private RoadSignsOverlayManager m_roadSignsOverlayManager;

    @Nullable
    private EventDelayCollection m_eventDelayCollection;

    /** Timer used to poll the event delay collections for new data about the currently selected events */
    private Timer m_tgDelayPollingTimer;

    /** Polylines for route highlights */
    @Nullable
    private ArrayList<Polyline> m_highlightedRoadPolylines;

    /** Id of the latest item that was selected - used if we need to open an album view. **/
    @Nullable
    private String m_latestSelectedItemId;

    @Nullable
    private RwisCollection m_rwisCollection;

    @Nullable
    private RwisMarkerManager m_rwisMarkerManager;

    @Nullable
    private RestAreaCollection m_restAreaCollection;

    @Nullable
    private RestAreaMarkerManager m_restAreaMarkerManager;

    /** Reference to the polygon being used to highlight our knowledge cone */
    private Polygon m_knowledgeConePolygon;

    @Nullable
    private StaticLayersMarkerManager m_staticLayersMarkerManager;

    @Nullable
    private PlowLocationPresentationCollection m_plowLocationPresentationCollection;

    /** The line that shows which direction we are facing in the knowledge cone */
    private Polyline m_directionPolyline;

    /** The arrows that show which direction we are facing in the knowledge cone */
    private ArrayList<Polyline> m_arrowPolylines;

    /** The map wrapper layout we use to enable drag listening on the map */
    private MapWrapperLayout m_mapWrapperLayout;

    /** Reference to the original view of our map fragment */
    private View m_originalView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map's own view is wrapped in a MapWrapperLayout so drag events can be intercepted.
        // The wrapper is what gets attached to the container.
        m_originalView = super.onCreateView(inflater, container, savedInstanceState);

        m_mapWrapperLayout = new MapWrapperLayout(getActivity());

        m_mapWrapperLayout.addView(m_originalView);

        return m_mapWrapperLayout;
    }

    @Override
    public View getView() {
        // Returns the inner map view rather than the wrapper returned from onCreateView, so
        // callers of getView work with the map's view.
        return m_originalView;
    }

    /**
     * Set the on drag listener on our map wrapper
     *
     * @param listener the new on drag listener
     */
    public void setOnDragListener(MapWrapperLayout.OnDragListener listener) {
        // Valid only after onCreateView, because the wrapper is created there.
        m_mapWrapperLayout.setOnDragListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_mapNeedsCentering = true;

        // A retained instance keeps its fields (collections, marker managers, polling timers, the
        // centering flag) across configuration changes. onCreate then runs only once, so
        // m_mapNeedsCentering starts true only for a fresh instance.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // The monitorObject call comes first, before any fields are released.
        CarsApplication.INSTANCE.monitorObject(this);

        m_eventMapFeatureOverlayManager = null;

        if (m_eventMapFeatureCollection != null) {
            // Listeners are removed so collections that outlive this fragment stop calling back
            // into it after destruction.
            m_eventMapFeatureCollection.removeAllListeners();
        }
        m_eventMapFeatureCollection = null;

        m_cameraMarkerManager = null;
        if (m_cameraCollection != null) {
            m_cameraCollection.removeAllListeners();
        }

        m_plowCameraMarkerManager = null;
        m_plowLocationMarkerManager = null;

        if (m_snowplowCollection != null) {
            m_snowplowCollection.removeAllListeners();
        }

        m_roadSignCollection = null;
        m_staticLayersMarkerManager = null;

        if (m_highlightedRoadPolylines != null) {
            for (Polyline polyline : m_highlightedRoadPolylines) {
                polyline.remove();
            }
        }
        m_highlightedRoadPolylines = null;
        m_latestSelectedItemId = null;

        m_rwisMarkerManager = null;
        if (m_rwisCollection != null) {
            m_rwisCollection.removeAllListeners();
        }
        m_rwisCollection = null;

        m_restAreaMarkerManager = null;
        if (m_restAreaCollection != null) {
            m_restAreaCollection.removeAllListeners();
        }
        m_restAreaCollection = null;

        if (m_eventDelayCollection != null) {
            m_eventDelayCollection.removeListener(this);
        }
        m_eventDelayCollection = null;

        // Both timers are cancelled so their background threads stop fetching on behalf of a
        // destroyed fragment.
        stopDelayPolling();
        stopSnowplowCollectionFetch();

        // Release the shared map layer collection
        MapLayerCollection.cleanupSharedInstance();

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Configure the map once it has been fully created
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // getMapAsync may deliver the map after the fragment is detached, so configuration
                // is skipped in that case.
                if (isAdded()) {
                    configureGoogleMap(map);
                    // A fresh instance first centers the map through
                    // FitDefaultBoundsCameraChangeListener. A retained instance keeps its current
                    // camera and goes straight to the regular idle listener.
                    if (m_mapNeedsCentering) {
                        CrcLogger.LOG_INFO(LOG_TAG, "onActivityCreated() --> map needs centering is true");
                        map.setOnCameraIdleListener(new FitDefaultBoundsCameraChangeListener());
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "onActivityCreated() --> map needs centering is false");
                        map.setOnCameraIdleListener(new OnIdleCameraChangeListener());
                    }
                    map.setOnMapLoadedCallback(new OnMapLoadedCallBack());

                    // At this point the overlay managers are loaded so we are able to get the map layer collection
                    // and set overlays properly
                    refreshOverlayManagers();

                    // The delay data is fetched immediately, and startDelayPolling's timer then
                    // fetches again at its first run.
                    if (AppModuleConfigurator.isDelayEnabled(getActivity())) {
                        // Now that modules have been created and configured we can fetch the event delay collection
                        getEventDelayCollection().fetch(getActivity());

                        // Turn on polling for delay information now that we should have data
                        startDelayPolling();
                    }
                } else {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Map Manager Fragment is no longer attached to its activity");
                }
            }
        });
    }

    /** Callback for when our activity is restarted */
    public void onActivityRestart() {
        // Check each map layer and perform any specific tasks that need to be handled.
        if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.RWIS)) {
            getRwisCollection().fetch(getActivity());
        }

        if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.REST_AREA)) {
            getRestAreaCollection().fetch(getActivity());
        }

        if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.SIGNS)) {
            // The sign fetch is started with an empty parameter object.
            getRoadSignCollection().fetch(JsonNodeFactory.instance.objectNode());
        }

        boolean plowCameraTypeSelected = getMapLayerCollection().isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_CAMERA);
        boolean plowLocationTypeSelected = getMapLayerCollection().isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_LOCATION);
        if (plowCameraTypeSelected || plowLocationTypeSelected) {
            CrcLogger.LOG_INFO(LOG_TAG, "Updating snowplow collection in onActivityRestart()");
            startSnowplowCollectionFetchIfNecessary();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the camera and layer selection each time the fragment stops.
        // FitDefaultBoundsCameraChangeListener reads the position back when a new instance centers
        // the map.
        saveStateToPreferences();
    }

    /**
     * Increases the map's zoom level by one zoom level.
     */
    public void zoomIn() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
    }

    /**
     * Decreases the map's zoom level by one zoom level.
     */
    public void zoomOut() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
    }

    /**
     * Sets the map center to the given coordinate, keeping the map's current zoom level.
     *
     * @param center   The coordinate to move the center to.
     * @param animated Whether to smoothly animate to the new center or not.
     */
    public void setCenter(@NotNull final LatLng center, final boolean animated) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CameraPosition cameraPosition = map.getCameraPosition();
                float zoom = cameraPosition.zoom;
                // The current zoom is read inside the map callback and passed on, so only the
                // center changes.
                setCenter(center, zoom, animated);
            }
        });
    }

    /**
     * Enables the 'my location' GPS functionality in the map.
     */
    public void setMyLocationEnabled() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Skips the call when location display is already on. A missing permission is only
                // logged.
                if (!map.isMyLocationEnabled()) {
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Unable to display location as permission has not " +
                                "been granted");
                    }
                }
            }
        });
    }

    /**
     * Sets the map center and zoom level to the given coordinate and zoom level with an option to animate.
     *
     * @param center   The coordinate to move the map center to.
     * @param zoom     The zoom level to move to.
     * @param animated Whether to smoothly animate to the new map state.
     */
    public void setCenter(@NotNull final LatLng center, final float zoom, final boolean animated) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, zoom);
                if (animated) {
                    map.animateCamera(cameraUpdate);
                } else {
                    map.moveCamera(cameraUpdate);
                }
            }
        });
    }

    /**
     * Sets the map bounds to the given {@link LatLngBounds} with an option to animate.
     *
     * @param bounds   The bounds for the map to move to.
     * @param animated Whether to smoothly animate to the new map state.
     */
    public void fitBounds(@NotNull final LatLngBounds bounds, final boolean animated) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                // The padding is 48 dp converted with scaledDensity. For example, at 2.0 it is 96
                // px on every side. A bounds update with padding can only be applied once the map
                // view has been laid out.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                        (int) (MAP_TOP_BOTTOM_PADDING * displayMetrics.scaledDensity));
                if (animated) {
                    map.animateCamera(cameraUpdate);
                } else {
                    map.moveCamera(cameraUpdate);
                }
            }
        });
    }

    /** Adds the polylines for {@code routeShape} to the map with proper highlighting and fits the map to its bounds. */
    public void highlightRouteShape(@NotNull final RouteShape routeShape) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The previous route highlight is removed first, so only one route is highlighted
                // at a time.
                removeHighlightedRoadPolylines();
                Resources resources = getResources();
                int roadColor = ContextCompat.getColor(getActivity(), R.color.highlighted_road);
                // A 16 dp width, which at a scaledDensity of 2.0 is 32 px.
                int lineWidth = (int) (resources.getDisplayMetrics().scaledDensity * HIGHLIGHTED_ROAD_POLYLINE_WIDTH);
                ArrayList<ArrayList<LatLng>> routePaths = routeShape.getPaths();
                m_highlightedRoadPolylines = new ArrayList<>(routePaths.size());
                for (ArrayList<LatLng> path : routePaths) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(path);
                    polylineOptions.color(roadColor);
                    polylineOptions.width(lineWidth);
                    Polyline polyline = map.addPolyline(polylineOptions);
                    m_highlightedRoadPolylines.add(polyline);
                }
                // Now fit the map to the bounds of the route shape
                LatLngBounds routeBounds = routeShape.getBounds();
                if (routeBounds != null) {
                    // fitBounds queues its own map callback, so the camera moves after the
                    // polylines are added.
                    fitBounds(routeBounds, true);
                } else {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Bounds of our route shape are null");
                }
            }
        });
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data) {
        // Updates that arrive after the fragment is detached are dropped, because starting an
        // album activity or touching the map needs an attached fragment.
        RootActivity rootActivity = (RootActivity) getActivity();
        if (rootActivity != null && isAdded()) {
            if (fetchable instanceof PresentationEventCollection) {
                rootActivity.closeProgressDialog();

                PresentationEventCollection eventCollection = (PresentationEventCollection) fetchable;
                // The collection is handed to the album through SharedDataWrapper, keyed by the
                // album activity's class name, rather than through the Intent.
                SharedDataWrapper.getInstance().setData(eventCollection,
                        PresentationEventAlbumActivity.class.getName());

                Intent i = new Intent(rootActivity, PresentationEventAlbumActivity.class);
                i.putExtra("selectedId", m_latestSelectedItemId);
                MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(rootActivity);
                ArrayList<String> selectedClassifications = mapLayerCollection.getSelectedEventClassifications();
                i.putStringArrayListExtra("eventClassifications", selectedClassifications);
                // PRESENTATION_EVENT_REQUEST_CODE and PLOW_LOCATION_PRESENTATION_REQUEST_CODE keep
                // results from these albums apart from the generic ALBUM_OPEN_REQUEST_CODE ones.
                startActivityForResult(i, PRESENTATION_EVENT_REQUEST_CODE);
            } else if (fetchable instanceof PlowLocationPresentationCollection) {
                rootActivity.closeProgressDialog();

                m_plowLocationPresentationCollection = (PlowLocationPresentationCollection) fetchable;
                SharedDataWrapper.getInstance().setData(m_plowLocationPresentationCollection,
                        PlowLocationPresentationAlbumActivity.class.getName());

                Intent i = new Intent(rootActivity, PlowLocationPresentationAlbumActivity.class);
                i.putExtra("selectedId", m_latestSelectedItemId);
                startActivityForResult(i, PLOW_LOCATION_PRESENTATION_REQUEST_CODE);
            } else if (fetchable instanceof RoadSignCollection) {
                try {
                    // The data argument is expected to be a CollectionUpdateData. A null value or
                    // a zero changed count only produces a log. The sign overlay is still updated
                    // below in either case.
                    CollectionUpdateData updateData = (CollectionUpdateData) data;
                    // It's possible that the fetch did not return any new information. In that case our update data
                    // will be missing or its changed count will be zero.
                    if (updateData == null || (updateData.getChangedCount() == 0)) {
                        CrcLogger.LOG_WARNING(LOG_TAG, "There are no changes to RoadSignCollection");
                    }
                } catch (ClassCastException e) {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Expected a RoadSignCollection, but did not receive it.");
                }
                // Do any overlay changes in the context of a valid map.
                final boolean isSignLayerSelected = getMapLayerCollection().isLayerTypeSelected(MapLayerModel
                        .LAYER_TYPE.SIGNS);
                // Only turns markers on. Turning them off is handled by onMapLayerSelectionChange
                // when the layer is deselected.
                if (isSignLayerSelected) {
                    getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            RoadSignsOverlayManager signsOverlayManager = getRoadSignsOverlayManager(map);
                            signsOverlayManager.setShouldDisplayMarkers(isSignLayerSelected);
                        }
                    });
                }
            } else if (fetchable instanceof SnowplowCollection) {
                SnowplowCollection snowplowCollection = (SnowplowCollection) fetchable;
                // Marks that at least one fetch of the current poll has finished, so later layer
                // toggles can check for missing plow data immediately instead of waiting for the
                // next fetch.
                m_initialPlowCollectionFetchCompete = true;
                // The "no plow data" dialog is shown only after a user-initiated toggle. Layers
                // restored on map load set these flags to false.
                if (m_userSelectedPlowLocations || m_userSelectedPlowCameras) {
                    checkIfNoPlowDataNotificationRequired();
                }
                if (snowplowCollection.getAllModels().size() == 0) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Fetch of snowplows returned no records.");
                }
            } else if ((fetchable instanceof EventDelayCollection)) {
                // Delay data only changes event icons, so they are refreshed only while the event
                // layer is shown.
                boolean isEventMarkerLayerSelected = getMapLayerCollection().isLayerTypeSelected(
                        MapLayerModel.LAYER_TYPE.EVENT);
                if (isEventMarkerLayerSelected) {
                    // We have our delay information so we can update our overlays
                    final Context context = getActivity();
                    getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            CrcLogger.LOG_INFO(LOG_TAG, "Refreshing event icons with current delay information");
                            getEventMapFeatureOverlayManager(map).refresh(context, map);
                        }
                    });
                }
            }
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "MapManagerFragment no longer active. Ignoring onFetchableUpdate");
        }
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        // Log the error
        if (fetchable instanceof PresentationEventCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event report collection failed. Error code is " + errorCode);
        } else if (fetchable instanceof RoadSignCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of road sign collection failed. Error code is " + errorCode);
        } else if (fetchable instanceof EventDelayCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event delay information failed. Error code is " + errorCode);
        } else if (fetchable instanceof SnowplowCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplow information failed. Error code is " + errorCode);
            // Of all the failure cases, only a snowplow failure is shown to the user. The others
            // are only logged.
            DialogMessageData dialogMessage = new DialogMessageData();
            dialogMessage.setTitle(getString(R.string.cannot_load_plows_title));
            dialogMessage.setDetailMessage(getString(R.string.cannot_load_plows_body));
            UserMessageDialogFragment.newInstance(dialogMessage).show(getFragmentManager(), "UserMessageDialogFragment");
        }

    }

    @Override
    public void onMapLayerCollectionModelChange(@NotNull MapLayerCollection collection,
                                                @NotNull MapLayerModel mapLayerModel) {
        // Every change reported by the shared layer collection is treated as user initiated. This
        // can trigger the no-plow and no-winter-driving dialogs.
        onMapLayerSelectionChange(mapLayerModel, true);
    }

    /** Removes all highlighted road polylines. */
    public void removeHighlightedRoadPolylines() {
        if (m_highlightedRoadPolylines != null) {
            for (Polyline polyline : m_highlightedRoadPolylines) {
                polyline.remove();
            }
        }
        m_highlightedRoadPolylines = null;
    }

    /**
     * Updates all currently displayed layers
     *
     * @param throttleUpdates when true updates will be throttled so as not to required too many fetches in a short
     *                        amount of time
     */
    public void updateMapOverlays(boolean throttleUpdates) {
        // Update events
        MapLayerCollection mapLayerCollection = getMapLayerCollection();
        if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT)) {
            // Events can change frequently, so we throttle requests if we have one in the last 30 seconds
            boolean shouldUpdate = true;
            // Throttling applies only when the caller asks for it and follow-me is enabled. For
            // example, with the last fetch at t=0, an idle at t=10s is skipped and an idle at
            // t=31s fetches.
            if (throttleUpdates && AppModuleConfigurator.getSharedInstance().followMe()) {
                Date now = new Date();
                if (m_lastEventMapFeatureUpdateTime != null) {
                    long timeDiff = now.getTime() - m_lastEventMapFeatureUpdateTime.getTime();
                    if (timeDiff < MIN_EVENT_REPORT_UPDATE_TIME) {
                        shouldUpdate = false;
                        CrcLogger.LOG_INFO(LOG_TAG, "Time interval is too short. Not updating event map features");
                    }
                }
            }
            if (shouldUpdate) {
                // The timestamp is taken before the fetch starts, so a fetch that later fails
                // still blocks another one for 30 seconds.
                m_lastEventMapFeatureUpdateTime = new Date();
                updateEventMapFeatures();
            }
        }

        if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA)) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(map);
                    cameraMarkerManager.doCluster();
                }
            });
        }

        boolean plowCameraTypeSelected = mapLayerCollection.isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_CAMERA);
        boolean plowLocationTypeSelected = mapLayerCollection.isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_LOCATION);
        if (plowCameraTypeSelected || plowLocationTypeSelected) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Updating snowplow markers via updateMapOverlays()");
                    final Context context = getActivity();
                    PlowCameraMarkerManager markerManager = getPlowCameraMarkerManager(map);
                    markerManager.refresh(context, map);
                    PlowLocationMarkerManager locationMarkerManager = getPlowLocationMarkerManager(map);
                    locationMarkerManager.refresh(context, map);
                }
            });
        }

        if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.RWIS)) {
            CrcLogger.LOG_INFO(LOG_TAG, "Rwis Layer selected. Not doing anything currently with the overlays");
        }

        if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.REST_AREA)) {
            CrcLogger.LOG_INFO(LOG_TAG, "Rest area layer selected. Not doing anything currently with the overlays");
        }
    }

    /**
     * Refreshes all overlay managers within the context of a valid map.
     */
    private void refreshOverlayManagers() {
        final Context context = getActivity();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                getEventMapFeatureOverlayManager(map).refresh(context, map);

                if (AppModuleConfigurator.areCamerasEnabled(context)) {
                    getCameraMarkerManager(map).refresh(context, map);
                }
                if (AppModuleConfigurator.areSnowplowsEnabled(context)) {
                    getPlowCameraMarkerManager(map).refresh(context, map);
                    getPlowLocationMarkerManager(map).refresh(context, map);
                }
                if (AppModuleConfigurator.areSignsEnabled(context)) {
                    getRoadSignsOverlayManager(map).refresh(context, map);
                }
                if (AppModuleConfigurator.areWeatherStationsEnabled(context)) {
                    getRwisMarkerManager(map).refresh(context, map);
                }
                if (AppModuleConfigurator.isRestAreaEnabled(context)) {
                    getRestAreaMarkerManager(map).refresh(context, map);
                }
            }
        });
    }

    /** Lazy getter for the {@link MapLayerCollection}. */
    @NotNull
    private MapLayerCollection getMapLayerCollection() {
        // The fragment registers as a model-change listener only once, when the shared instance is
        // first cached.
        if (m_mapLayerCollection == null) {
            m_mapLayerCollection = MapLayerCollection.getSharedInstance(getActivity());
            m_mapLayerCollection.addModelChangeListener(this);
        }
        return m_mapLayerCollection;
    }

    @NotNull
    private EventMapFeatureCollection getEventMapFeatureCollection() {
        if (m_eventMapFeatureCollection == null) {
            m_eventMapFeatureCollection = new EventMapFeatureCollection(getActivity());
        }
        return m_eventMapFeatureCollection;
    }

    @NotNull
    private EventMapFeatureOverlayManager getEventMapFeatureOverlayManager(@NotNull GoogleMap map) {
        if (m_eventMapFeatureOverlayManager == null) {
            m_eventMapFeatureOverlayManager = new EventMapFeatureOverlayManager(getActivity(), map,
                    getEventMapFeatureCollection());
        }
        return m_eventMapFeatureOverlayManager;
    }

    @NotNull
    private EventDelayCollection getEventDelayCollection() {
        if (m_eventDelayCollection == null) {
            // The delay collection is a shared instance, and this fragment adds itself as a
            // listener only on first access.
            m_eventDelayCollection = EventDelayCollection.getSharedInstance();
            m_eventDelayCollection.addListener(this);
        }
        return m_eventDelayCollection;
    }

    /**
     * Starts polling the tg-delay API for delay collection information if polling is not already active.
     */
    private void startDelayPolling() {
        if (AppModuleConfigurator.isDelayEnabled(getActivity())) {
            // At most one delay timer exists. Repeated calls while it runs are ignored until
            // stopDelayPolling nulls it.
            if (m_tgDelayPollingTimer == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Creating a new tg-delay polling timer");

                m_tgDelayPollingTimer = new Timer();
                // The first fetch runs immediately, then repeats every
                // delay_polling_threshold_in_seconds on the Timer's background thread. For
                // example, a value of 60 gives a period of 60000 ms.
                m_tgDelayPollingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        CrcLogger.LOG_INFO(LOG_TAG, "Timer fired. Fetching current event delay information.");
                        getEventDelayCollection().fetch(getActivity());
                    }
                }, 0, getActivity().getResources().getInteger(R.integer.delay_polling_threshold_in_seconds) * 1000);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "TG Delay Polling timer already running. Not creating a new one");
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Delay is not configured for this version of the app");
        }
    }

    /**
     * Stops the poll to the tg-delay API for delay information
     */
    private void stopDelayPolling() {
        if (m_tgDelayPollingTimer != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Stopping the TG Delay Polling timer.");
            // A cancelled Timer cannot be rescheduled, so the field is nulled and the next start
            // creates a new one.
            m_tgDelayPollingTimer.cancel();
            m_tgDelayPollingTimer = null;
        }
    }

    @NotNull
    private SnowplowCollection getSnowplowCollection() {
        if (m_snowplowCollection == null) {
            m_snowplowCollection = new SnowplowCollection();
            m_snowplowCollection.addListener(this);
        }
        return m_snowplowCollection;
    }

    /**
     * Starts polling for new snowplow data if the poll is not currently active.
     */
    private void startSnowplowCollectionFetchIfNecessary() {
        if (m_snowplowPollingTimer == null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Creating a new snowplow polling timer");
            m_snowplowPollingTimer = new Timer();
            // Reset for the new poll so the no-data check waits until this poll's first fetch
            // completes.
            m_initialPlowCollectionFetchCompete = false;

            fetchSnowplows();

            // java.util.Timer runs the task on its own background thread, with no initial delay
            // and then every snowplow_polling_interval_in_minutes. For example, a value of 5 gives
            // 5 * 60 * 1000 = 300000 ms.
            m_snowplowPollingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CrcLogger.LOG_INFO(LOG_TAG, "Timer fired. Fetching current snowplow information.");
                    fetchSnowplows();
                }
            }, 0, getActivity().getResources().getInteger(R.integer.snowplow_polling_interval_in_minutes) * 60 *
                    1000);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Snowplow Polling timer already running. Not creating a new one");
            // The poll is already running and has data, so the check for a newly selected plow
            // layer is done now rather than on the next timer fire.
            if (m_initialPlowCollectionFetchCompete && (m_userSelectedPlowCameras || m_userSelectedPlowLocations)) {
                checkIfNoPlowDataNotificationRequired();
            }
        }
    }

    /**
     * Plow cameras and plow locations share one polling timer. It is stopped only when neither
     * layer remains selected.
     */
    private void stopSnowplowCollectionFetchIfNecessary() {
        if (MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_LOCATION) ||
                MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(
                        MapLayerModel.LAYER_TYPE.PLOW_CAMERA)) {
            CrcLogger.LOG_INFO(LOG_TAG, "Either the plow location or plow camera layer is still active. Not stopping " +
                    "snowplow polling.");
        } else {
            stopSnowplowCollectionFetch();
        }
    }

    private void stopSnowplowCollectionFetch() {
        if (m_snowplowPollingTimer != null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Stopping the Snowplow Polling timer.");
            m_snowplowPollingTimer.cancel();
            m_snowplowPollingTimer = null;
        }
    }

    private void fetchSnowplows() {
        SnowplowCollection collection = getSnowplowCollection();
        HashMap<String, String> fetchParams = new HashMap<>(2);
        // Thresholds are configured in minutes and sent in milliseconds. For example, 15 minutes
        // becomes 15 * 60 * 1000 = 900000, sent as "900000". The product is an int, so values
        // above about 35791 minutes overflow.
        int plowCurrentImageMsecs = AppModuleConfigurator.getSharedInstance()
                .getSnowplowCurrentImageThresholdInMinutes() * 60 * 1000;
        // Locale.US keeps the number in ASCII digits whatever the device locale is.
        String thresholdString = String.format(Locale.US, "%d", plowCurrentImageMsecs);
        fetchParams.put("lastUpdatedImagePlowOffset", thresholdString);
        int plowCurrentLocationMsecs = AppModuleConfigurator.getSharedInstance()
                .getSnowplowCurrentLocationThresholdInMinutes() * 60 * 1000;
        thresholdString = String.format(Locale.US, "%d", plowCurrentLocationMsecs);
        fetchParams.put("lastUpdatedLocationPlowOffset", thresholdString);
        collection.fetch(getActivity(), fetchParams);
    }

    /**
     * Each user-selected flag is cleared once checked, so a no-data dialog appears at most once
     * per user selection. The combined message is used when both plow layers are empty.
     */
    private void checkIfNoPlowDataNotificationRequired() {
        boolean showLocationsMessage = false;
        if (MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_LOCATION) && m_userSelectedPlowLocations) {
            m_userSelectedPlowLocations = false;
            SnowplowCollection collection = getSnowplowCollection();
            if (collection.totalPlowLocationInstances() == 0) {
                // We want to display a message that no plows are available
                showLocationsMessage = true;
            }
        }
        boolean showCamerasMessage = false;
        if (MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(
                MapLayerModel.LAYER_TYPE.PLOW_CAMERA) && m_userSelectedPlowCameras) {
            m_userSelectedPlowCameras = false;
            SnowplowCollection collection = getSnowplowCollection();
            if (collection.totalPlowCameraInstances() == 0) {
                // We want to display a message that no plows are available
                showCamerasMessage = true;
            }
        }
        DialogMessageData dialogMessage = null;
        if (showLocationsMessage && showCamerasMessage) {
            dialogMessage = new DialogMessageData();
            dialogMessage.setTitle(getString(R.string.no_current_plow_info_title));
            dialogMessage.setDetailMessage(getString(R.string.no_current_plow_info_body));
        } else if (showLocationsMessage) {
            dialogMessage = new DialogMessageData();
            dialogMessage.setTitle(getString(R.string.no_current_plow_locations_title));
            dialogMessage.setDetailMessage(getString(R.string.no_current_plow_locations_body));
        } else if (showCamerasMessage) {
            dialogMessage = new DialogMessageData();
            dialogMessage.setTitle(getString(R.string.no_current_plow_cameras_title));
            dialogMessage.setDetailMessage(getString(R.string.no_current_plow_cameras_body));
        }

        if (dialogMessage != null) {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Letting user know about no plow locations or cameras");
            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessage);
            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        } else {
            CrcLogger.LOG_DEBUG(LOG_TAG, "We have valid plow locations and cameras");
        }
    }


    @NotNull
    private PlowCameraMarkerManager getPlowCameraMarkerManager(@NotNull GoogleMap map) {
        if (m_plowCameraMarkerManager == null) {
            SnowplowCollection snowplowCollection = getSnowplowCollection();
            FragmentActivity activity = getActivity();
            m_plowCameraMarkerManager = new PlowCameraMarkerManager(activity, map, snowplowCollection);
        }
        return m_plowCameraMarkerManager;
    }

    @NotNull
    private PlowLocationMarkerManager getPlowLocationMarkerManager(@NotNull GoogleMap map) {
        if (m_plowLocationMarkerManager == null) {
            SnowplowCollection snowplowCollection = getSnowplowCollection();
            FragmentActivity activity = getActivity();
            m_plowLocationMarkerManager = new PlowLocationMarkerManager(activity, map, snowplowCollection);
        }
        return m_plowLocationMarkerManager;
    }

    @NotNull
    private CameraCollection getCameraCollection() {
        if (m_cameraCollection == null) {
            m_cameraCollection = new CameraCollection();
            // The initial camera fetch starts only on first creation and only when cameras are
            // enabled for the app.
            if (AppModuleConfigurator.areCamerasEnabled(getActivity())) {
                m_cameraCollection.fetch(getActivity());
            }
        }
        return m_cameraCollection;
    }

    @NotNull
    private CameraMarkerManager getCameraMarkerManager(@NotNull GoogleMap map) {
        if (m_cameraMarkerManager == null) {
            CameraCollection cameraCollection = getCameraCollection();
            FragmentActivity activity = getActivity();
            m_cameraMarkerManager = new CameraMarkerManager(activity, map, cameraCollection, true);
        }
        return m_cameraMarkerManager;
    }

    @NotNull
    private RwisCollection getRwisCollection() {
        if (m_rwisCollection == null) {
            m_rwisCollection = new RwisCollection();
        }
        return m_rwisCollection;
    }

    @NotNull
    private RwisMarkerManager getRwisMarkerManager(@NotNull GoogleMap map) {
        if (m_rwisMarkerManager == null) {
            RwisCollection rwisCollection = getRwisCollection();
            FragmentActivity activity = getActivity();
            m_rwisMarkerManager = new RwisMarkerManager(activity, map, rwisCollection);
        }
        return m_rwisMarkerManager;
    }

    @NotNull
    private RestAreaCollection getRestAreaCollection() {
        if (m_restAreaCollection == null) {
            m_restAreaCollection = new RestAreaCollection();
        }
        return m_restAreaCollection;
    }

    @NotNull
    private RestAreaMarkerManager getRestAreaMarkerManager(@NotNull GoogleMap map) {
        if (m_restAreaMarkerManager == null) {
            RestAreaCollection restAreaCollection = getRestAreaCollection();
            FragmentActivity activity = getActivity();
            m_restAreaMarkerManager = new RestAreaMarkerManager(activity, map, restAreaCollection);
        }
        return m_restAreaMarkerManager;
    }

    @NotNull
    private RoadSignCollection getRoadSignCollection() {
        if (m_roadSignCollection == null) {
            m_roadSignCollection = new RoadSignCollection(getActivity());
            m_roadSignCollection.addListener(this);
        }
        return m_roadSignCollection;
    }

    @NotNull
    private RoadSignsOverlayManager getRoadSignsOverlayManager(@NotNull GoogleMap map) {
        if (m_roadSignsOverlayManager == null) {
            RoadSignCollection roadSignCollection = getRoadSignCollection();
            m_roadSignsOverlayManager = new RoadSignsOverlayManager(getActivity(), map, roadSignCollection);
        }
        return m_roadSignsOverlayManager;
    }

    @NotNull
    private StaticLayersMarkerManager getStaticLayersMarkerManager(@NotNull GoogleMap map) {
        if (m_staticLayersMarkerManager == null) {

            m_staticLayersMarkerManager = new StaticLayersMarkerManager(getActivity(), map);
        }
        return m_staticLayersMarkerManager;
    }

    /** Configures the GoogleMap after it has been loaded. */
    private void configureGoogleMap(@NotNull GoogleMap map) {
        // scaledDensity also carries the user's font scale. For example, with a value of 3.0 the
        // padding is 12 px on the sides and 144 px at top and bottom.
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().scaledDensity;

        map.setOnMarkerClickListener(new MapManagerOnMarkerClickListener());
        map.setOnPolylineClickListener(new MapManagerOnPolylineClickListener());

        // Without the location permission the call throws SecurityException. The map still works
        // without the blue location dot.
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to display location as permission has not been granted");
        }

        int mapSidePadding = (int) (MAP_SIDE_PADDING * density);
        int mapTopBottomPadding = (int) (MAP_TOP_BOTTOM_PADDING * density);
        // Pad the map slightly so its content stays away from the edges of the screen
        map.setPadding(mapSidePadding, mapTopBottomPadding, mapSidePadding, mapTopBottomPadding);

        UiSettings uiSettings = map.getUiSettings();
        // Rotation and tilt are disabled so the map stays north-up and flat.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    private void updateEventMapFeatures() {
        final List<String> eventClassifications = getMapLayerCollection().getSelectedEventClassifications();
        final EventMapFeatureCollection eventMapFeatureCollection = getEventMapFeatureCollection();
        // The bounds and zoom must be read inside the map callback, because the projection exists
        // only on a ready map.
        if (eventClassifications.size() > 0) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                    // The zoom is truncated to a whole level for the fetch. For example, 11.7 is
                    // sent as 11.
                    int zoom = (int) map.getCameraPosition().zoom;
                    EventMapFeatureCollection.FetchParamsBuilder fetchParams = new EventMapFeatureCollection
                            .FetchParamsBuilder().setEventClassifications(eventClassifications).setBounds(bounds)
                            .setZoom(zoom);
                    try {
                        eventMapFeatureCollection.fetch(fetchParams.toJSON());
                    } catch (JSONException e) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Error fetching event map features\n" + e);
                    }
                }
            });
        } else {
            // With no event classifications selected, nothing is fetched and the collection is
            // emptied, so event overlays disappear.
            eventMapFeatureCollection.reset();
        }
    }

    private void startEventAlbum(@NotNull final String selectedEventId) {
        final RootActivity rootActivity = (RootActivity) getActivity();
        // The progress dialog is closed in onFetchableUpdate when the presentation collection
        // reports success. A failure is only logged there.
        rootActivity.showProgressDialog();

        // Keep a reference to this fragment for use as a listener inside the callback
        final MapManagerFragment finalThis = this;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // onFetchableUpdate reads this id to preselect the tapped event in the album. A
                // second tap before the fetch returns overwrites it.
                m_latestSelectedItemId = selectedEventId;

                MapLayerCollection mapLayerCollection = getMapLayerCollection();
                ArrayList<String> selectedClassifications = mapLayerCollection.getSelectedEventClassifications();

                // We build our fetch parameters based on map extents and enabled layers
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                PresentationEventCollection.FetchParamsBuilder paramsBuilder = new
                        PresentationEventCollection.FetchParamsBuilder().setBounds(bounds)
                        .setEventClassifications(selectedClassifications);

                // The presentation collection is built from the fragment's camera, snowplow, event
                // and RWIS collections, so any of these not yet created are created here.
                PresentationEventCollection presentationEventCollection = new PresentationEventCollection(
                        getCameraCollection(), getSnowplowCollection(), getEventMapFeatureCollection(),
                        getRwisCollection());
                presentationEventCollection.addListener(finalThis);
                presentationEventCollection.fetch(rootActivity, paramsBuilder.toMap());
            }
        });
    }

    private void startPlowLocationPresentationAlbum(@NotNull final String selectedPlowId) {
        final RootActivity rootActivity = (RootActivity) getActivity();
        rootActivity.showProgressDialog();

        // Keep a reference to this fragment for use as a listener inside the callback
        final MapManagerFragment finalThis = this;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                m_latestSelectedItemId = selectedPlowId;

                // We build our fetch parameters based on map extents and enabled layers
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                // The plows listed in the album are limited to the visible region and to
                // location-type plows. The presentation fetch below uses padded bounds instead.
                SnowplowCollection filteredPlows = m_snowplowCollection.filterCollectionToBounds(bounds);
                filteredPlows = filteredPlows.filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.LOCATION);
                // This collection is both the album data and the listener source.
                // onFetchableUpdate hands it to the album activity when the fetch completes.
                m_plowLocationPresentationCollection = new PlowLocationPresentationCollection(filteredPlows
                        .getAllModels(), m_cameraCollection, getSnowplowCollection());
                LatLngBounds paddedBounds = GeoUtils.padBounds(bounds, 25749.5);
                PresentationEventCollection.FetchParamsBuilder paramsBuilder = new
                        PresentationEventCollection.FetchParamsBuilder().setBounds(paddedBounds);

                m_plowLocationPresentationCollection.addListener(finalThis);
                m_plowLocationPresentationCollection.fetch(rootActivity, paramsBuilder.toMap());
            }
        });
    }

    private void startRwisAlbum(@NotNull final Integer selectedStationId) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                RwisCollection collection = getRwisCollection().getStationsInBounds(bounds);
                SharedDataWrapper.getInstance().setData(collection, RwisAlbumActivity.class.getName());
                FragmentActivity activity = getActivity();
                Intent i = new Intent(activity, RwisAlbumActivity.class);
                i.putExtra("selectedId", selectedStationId);
                startActivityForResult(i, ALBUM_OPEN_REQUEST_CODE);
            }
        });
    }

    private void startRestAreaAlbum(@NotNull final Integer selectedRestAreaId) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                RestAreaCollection collection = getRestAreaCollection().getRestAreasInBounds(bounds);
                SharedDataWrapper.getInstance().setData(collection, RestAreaAlbumActivity.class.getName());
                FragmentActivity activity = getActivity();
                Intent i = new Intent(activity, RestAreaAlbumActivity.class);
                i.putExtra("selectedId", selectedRestAreaId);
                startActivityForResult(i, ALBUM_OPEN_REQUEST_CODE);
            }
        });
    }

    /**
     * Handle the actions to be performed for the user toggling the activation of a map layer by the user.
     *
     * @param mapLayerModel the layer being toggled
     * @param userInitiated true if the change was initiated by a user, false otherwise
     */
    private void onMapLayerSelectionChange(@NotNull final MapLayerModel mapLayerModel, final boolean userInitiated) {
        // Keep a reference to this fragment for use as a listener inside the callback
        final MapManagerFragment finalThis = this;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                switch (mapLayerModel.getType()) {
                    case EVENT:
                        MapLayerCollection mapLayerCollection = getMapLayerCollection();
                        // Several layer models can share the EVENT type, so markers stay visible
                        // while any of them is selected, not only the one that changed.
                        boolean pointAndLineMapLayerSelected = mapLayerCollection.isLayerTypeSelected(
                                MapLayerModel.LAYER_TYPE.EVENT);
                        getEventMapFeatureOverlayManager(map).setShouldDisplayMarkers(pointAndLineMapLayerSelected);
                        updateEventMapFeatures();

                        // The dialog check runs after the fetch is requested. It queries a
                        // separate count endpoint and does not use this fetch's result.
                        notifyUserIfNoEvents(mapLayerModel, userInitiated);
                        break;
                    case TRAFFIC:
                        map.setTrafficEnabled(mapLayerModel.isSelected());
                        break;
                    case CAMERA:
                        boolean cameraLayerEnabled = mapLayerModel.isSelected();

                        CameraCollection cameraCollection = getCameraCollection();
                        CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(map);
                        // Cameras are fetched when the layer is turned on and the collection is
                        // empty. A populated collection is reused as is.
                        if (cameraLayerEnabled && cameraCollection.getAllModels().size() == 0) {
                            cameraCollection.fetch(getActivity());
                        }
                        cameraMarkerManager.setShouldDisplayMarkers(cameraLayerEnabled);
                        if (cameraLayerEnabled) {
                            cameraMarkerManager.doCluster();
                        }
                        break;
                    case PLOW_CAMERA:
                        boolean plowCameraLayerEnabled = mapLayerModel.isSelected();
                        if (plowCameraLayerEnabled) {
                            // Records whether this selection came from the user. The no-data check
                            // in onFetchableUpdate and startSnowplowCollectionFetchIfNecessary
                            // depends on it.
                            m_userSelectedPlowCameras = userInitiated;
                            startSnowplowCollectionFetchIfNecessary();
                        } else {
                            m_userSelectedPlowCameras = false;
                            stopSnowplowCollectionFetchIfNecessary();
                        }
                        getPlowCameraMarkerManager(map).setShouldDisplayMarkers(plowCameraLayerEnabled);
                        break;
                    case PLOW_LOCATION:
                        boolean plowLocationLayerEnabled = mapLayerModel.isSelected();
                        if (plowLocationLayerEnabled) {
                            m_userSelectedPlowLocations = userInitiated;
                            startSnowplowCollectionFetchIfNecessary();
                        } else {
                            m_userSelectedPlowLocations = false;
                            stopSnowplowCollectionFetchIfNecessary();
                        }
                        getPlowLocationMarkerManager(map).setShouldDisplayMarkers(plowLocationLayerEnabled);
                        break;
                    case RWIS:
                        boolean rwisLayerEnabled = mapLayerModel.isSelected();
                        RwisCollection rwisCollection = getRwisCollection();
                        RwisMarkerManager rwisMarkerManager = getRwisMarkerManager(map);
                        // RWIS data is fetched only when enabled with an empty collection and is
                        // reset when disabled, so the next enable always fetches again.
                        if (rwisLayerEnabled && rwisCollection.getAllModels().size() == 0) {
                            rwisCollection.addListener(finalThis);
                            rwisCollection.fetch(getActivity());
                        } else if (!rwisLayerEnabled) {
                            rwisCollection.reset();
                        }
                        rwisMarkerManager.setShouldDisplayMarkers(rwisLayerEnabled);
                        break;
                    case STATIC_CONTENT:
                        StaticLayersMarkerManager staticLayersMarkerManager = getStaticLayersMarkerManager(map);
                        staticLayersMarkerManager.updateOverlays(mapLayerModel);
                        break;
                    case REST_AREA:
                        boolean restAreaLayerEnabled = mapLayerModel.isSelected();
                        RestAreaCollection restAreaCollection = getRestAreaCollection();
                        // Rest areas are fetched on every enable and reset on disable.
                        if (restAreaLayerEnabled) {
                            restAreaCollection.addListener(finalThis);
                            restAreaCollection.fetch(getActivity());
                        } else {
                            restAreaCollection.reset();
                        }
                        RestAreaMarkerManager restAreaMarkerManager = getRestAreaMarkerManager(map);
                        restAreaMarkerManager.setShouldDisplayMarkers(restAreaLayerEnabled);
                        break;
                    case SIGNS:
                        boolean layerIsEnabled = mapLayerModel.isSelected();
                        // Enabling signs only starts a fetch here. The markers are switched on in
                        // onFetchableUpdate once the RoadSignCollection reports back, so they are
                        // never shown before data exists.
                        if (layerIsEnabled) {
                            RoadSignCollection roadSignCollection = getRoadSignCollection();
                            roadSignCollection.fetch(JsonNodeFactory.instance.objectNode());
                        } else {
                            RoadSignsOverlayManager signsOverlayManager = getRoadSignsOverlayManager(map);
                            signsOverlayManager.setShouldDisplayMarkers(layerIsEnabled);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Notify the user via a dialog that no events of a specific type are currently available to be displayed, based
     * on the current state of the map.
     *
     * @param mapLayerModel the model for the most recently selected map layer that triggered this call
     * @param userInitiated indicates if change in map layer model was initiated by user
     */
    private void notifyUserIfNoEvents(@NotNull MapLayerModel mapLayerModel, boolean userInitiated) {
        List<String> mapLayerModelEventClassifications = mapLayerModel.getEventClassification();

        // Only notify the user if there are actual event classifications assigned to the this map layer model
        // and they include winterDriving
        if (userInitiated && mapLayerModelEventClassifications != null
                && mapLayerModelEventClassifications.contains("winterDriving") && mapLayerModel.isSelected()) {
            // build query
            String eventCountUrl = getContext().getString(R.string.tgevents_api_base) +
                    "/eventCount?maxBeginDateOffset=0&eventClassifications=";
            // Classifications are joined with commas. For example, ["winterDriving", "x"] becomes
            // "winterDriving,x".
            eventCountUrl = eventCountUrl + StringUtils.join(mapLayerModel.getEventClassification(), ",");

            GetEventCountOfClassificationAsyncTask task = new GetEventCountOfClassificationAsyncTask(this,
                    mapLayerModelEventClassifications);
            // The task reports back through areEventsOfTypeAvailable, possibly after this fragment
            // is gone.
            task.execute(eventCountUrl);
        }
    }

    /**
     * Notify the user of no available winter driving media
     *
     * @param eventClassifications an arraylist of event classifications related to an individual map layer model
     * @param isAvailable          boolean value as to whether events related to those classifications are currently available
     */
    public void areEventsOfTypeAvailable(@NotNull List<String> eventClassifications, boolean isAvailable) {
        // The isAdded check covers the task finishing after the fragment is detached, when
        // getString and the fragment manager are unusable.
        if (isAdded() && eventClassifications.contains("winterDriving") && !isAvailable) {
            DialogMessageData dialogMessage = new DialogMessageData();
            dialogMessage.setTitle(getString(R.string.no_winter_driving_events_title));
            dialogMessage.setDetailMessage(getString(R.string.no_winter_driving_events_message));
            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessage);
            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }

    /**
     * Updates overlays whenever the map camera comes to rest
     */
    private class OnIdleCameraChangeListener implements GoogleMap.OnCameraIdleListener {

        @Override
        public void onCameraIdle() {
            // A throttled update, because the camera comes to rest after every pan and zoom.
            updateMapOverlays(true);
            // Let the layers menu know in case it needs to update the scale.
            RootActivity rootActivity = (RootActivity) getActivity();
            if (rootActivity != null) {
                rootActivity.hideLayersMenu(true);
                rootActivity.updateMapScaleViewText();
            }

        }
    }

    /**
     * Load the map correctly based on state of last location
     */
    private class FitDefaultBoundsCameraChangeListener implements GoogleMap.OnCameraIdleListener {

        @Override
        public void onCameraIdle() {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    LocationClientActivity activity = (LocationClientActivity) getActivity();
                    // The fragment may have been detached between the idle event and this
                    // callback.
                    if (activity == null || !isAdded()) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Root Activity no longer valid, returning");
                        return;
                    }

                    CameraUpdate cameraUpdate = null;
                    GoogleApiClient locationClient = activity.getLocationClient();
                    if (locationClient == null) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Null location client. Cannot process camera change");
                    }
                    Location lastLocation;
                    try {
                        lastLocation = locationClient == null ? null
                                : LocationServices.FusedLocationApi.getLastLocation(locationClient);
                    } catch (SecurityException e) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Unable to get last known location as user has not granted " +
                                "permission");
                        lastLocation = null;
                    }
                    if (lastLocation != null) {
                        LatLng userCenter = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        CrcLogger.LOG_INFO(LOG_TAG, "Using user location and moving to (" + userCenter.latitude + "," +
                                userCenter.longitude + ")");
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(userCenter, 10);
                    }
                    if (cameraUpdate == null) {
                        // The user probably denied us permission to their location or it is turned off. We can pull
                        // from our stored shared preferences
                        SharedPreferences preferences = getActivity().getSharedPreferences(SHARED_PREFERENCE_FILENAME,
                                Context.MODE_PRIVATE);
                        // The coordinates are stored as raw double bits, so the long -1000 is used
                        // as the "never saved" marker. Its bit pattern has every exponent bit set
                        // and a non-zero mantissa, which makes it a NaN. No real coordinate
                        // written by saveStateToPreferences can collide with it.
                        long latitudeRawBits = preferences.getLong(SHARED_PREFERENCE_LATITUDE_KEY, -1000);
                        long longitudeRawBits = preferences.getLong(SHARED_PREFERENCE_LONGITUDE_KEY, -1000);
                        float zoom = preferences.getFloat(SHARED_PREFERENCE_ZOOM_KEY, -1.0f);
                        // If we have a lat and long stored, set that as the center
                        if (latitudeRawBits != -1000 && longitudeRawBits != -1000 && zoom > -1) {
                            double latitude = Double.longBitsToDouble(latitudeRawBits);
                            double longitude = Double.longBitsToDouble(longitudeRawBits);
                            LatLng center = new LatLng(latitude, longitude);
                            CrcLogger.LOG_INFO(LOG_TAG, "Using stored previous location and moving to (" +
                                    center.latitude + "," + center.longitude + ")");
                            cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, zoom);
                        } else { // Use the defaults
                            LatLngBounds bounds = AppModuleConfigurator.getSharedInstance().defaultMapBounds(
                                    getActivity());
                            Resources resources = getResources();
                            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                                    (int) (MAP_TOP_BOTTOM_PADDING * displayMetrics.scaledDensity));
                            CrcLogger.LOG_INFO(LOG_TAG, "Using stored default bounds and moving to (" +
                                    bounds.southwest.latitude + "," + bounds.southwest.longitude + ")" + ", (" +
                                    bounds.northeast.latitude + "," + bounds.northeast.longitude + ")");
                        }
                    }
                    // This listener runs only for the first idle after the map is ready. The order
                    // of preference is the last known user location at zoom 10, then the position
                    // saved in onStop, then the default bounds.
                    map.moveCamera(cameraUpdate);
                    m_mapNeedsCentering = false;
                    // Swapping in the regular idle listener makes the centering run once. Clearing
                    // m_mapNeedsCentering keeps a retained instance from recentering when the map
                    // is configured again.
                    map.setOnCameraIdleListener(new OnIdleCameraChangeListener());
                    // Not throttled, so the first overlay load after centering always fetches
                    // events even if a fetch happened within the last 30 seconds.
                    updateMapOverlays(false);
                }
            });
        }
    }

    /**
     * Click listener for markers that can appear on our map. We try to handle the click as a marker that is meant to
     * open an album.
     */
    private class MapManagerOnMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(@NotNull final Marker marker) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Handlers are tried in a fixed order and the first one that recognises the
                    // marker wins. Event markers take precedence over cameras, plows, RWIS, rest
                    // areas, static content and signs.
                    boolean handled = onEventMarkerClick(marker, map);

                    if (!handled) {
                        handled = onCameraMarkerClick(marker, map);
                    }

                    if (!handled) {
                        handled = onPlowCameraMarkerClick(marker, map);
                    }

                    if (!handled) {
                        handled = onPlowLocationMarkerClick(marker, map);
                    }

                    if (!handled) {
                        handled = onRwisMarkerClick(marker, map);
                    }

                    if (!handled) {
                        handled = onRestAreaMarkerClick(marker, map);
                    }

                    if (!handled) {
                        handled = onStaticContentMarkerClick(marker, map);
                    }

                    if (!handled) {
                        handled = onSignsMarkerClick(marker, map);
                    }
                }
            });
            // Returning true consumes every marker click, so the map never applies its default
            // behaviour of centering on the marker and opening its info window. The real handling
            // happens asynchronously below.
            return true;
        }

        /**
         * Handle a marker click if it is a marker related to events
         *
         * @param marker marker click was on
         * @return true if handled, false otherwise
         */
        private boolean onEventMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            boolean handled = false;
            MapLayerCollection mapLayerCollection = getMapLayerCollection();
            if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT)) {
                EventMapFeatureOverlayManager overlayManager = getEventMapFeatureOverlayManager(map);
                String eventId = (String) overlayManager.getIdForOverlay(marker);
                if (eventId != null) {
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + eventId + " handled as an event marker.");
                    startEventAlbum(eventId);
                }
            }
            return handled;
        }

        /**
         * Cameras are special as they are a cluster manager, so we need to handle clicking on the cluster markers and
         * not just the individual items
         *
         * @param marker marker click was on
         * @param map    the map to operate on
         * @return true if handled, false otherwise
         */
        private boolean onCameraMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            boolean handled = false;
            CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(map);

            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA)) {
                String cameraMarkerId = (String) cameraMarkerManager.getIdForOverlay(marker);
                if (cameraMarkerId != null) {
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + cameraMarkerId + " handled as a camera marker.");

                    // The album combines every selected camera-type layer, so one album covers
                    // both cameras and plow cameras within the visible region.
                    ImageWithLocationCollection collectionToOpen = createCollectionFromEnabledLayers();
                    collectionToOpen = collectionToOpen.filterCollectionToBounds(map.getProjection()
                            .getVisibleRegion().latLngBounds);
                    SharedDataWrapper.getInstance().setData(collectionToOpen,
                            ImageWithLocationAlbumActivity.class.getName());

                    FragmentActivity activity = getActivity();
                    Intent i = new Intent(activity, ImageWithLocationAlbumActivity.class);
                    i.putExtra("selectedId", cameraMarkerId);
                    startActivityForResult(i, ALBUM_OPEN_REQUEST_CODE);
                } else if (cameraMarkerManager.isClusterMarker(marker)) {
                    // If there is no camera selected and this is a cluster marker then we just want to zoom in so that
                    // more markers sort of come out and are a little bit separated
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click handled as a camera cluster marker.");

                    CameraPosition position = map.getCameraPosition();
                    // A tap on a cluster zooms in one level centred on the cluster, so its members
                    // separate. No album is opened.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), position.zoom + 1));
                }
            }

            return handled;
        }

        /**
         * Handle a marker click if it is a marker related to plow cameras
         *
         * @param marker marker click was on
         * @return true if handled, false otherwise
         */
        private boolean onPlowCameraMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            boolean handled = false;
            PlowCameraMarkerManager plowCameraMarkerManager = getPlowCameraMarkerManager(map);

            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA)) {
                String plowId = (String) plowCameraMarkerManager.getIdForOverlay(marker);
                if (plowId != null) {
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + plowId + " handled as a plow camera marker.");
                    ImageWithLocationCollection collectionToOpen = createCollectionFromEnabledLayers();
                    collectionToOpen = collectionToOpen.filterCollectionToBounds(map.getProjection()
                            .getVisibleRegion().latLngBounds);
                    SharedDataWrapper.getInstance().setData(collectionToOpen,
                            ImageWithLocationAlbumActivity.class.getName());
                    FragmentActivity activity = getActivity();
                    Intent i = new Intent(activity, ImageWithLocationAlbumActivity.class);
                    i.putExtra("selectedId", plowId);
                    startActivityForResult(i, ALBUM_OPEN_REQUEST_CODE);
                }
            }

            return handled;
        }

        /**
         * Handle a marker click if it is a marker related to plow locations
         *
         * @param marker marker click was on
         * @param map    the map to operate on
         * @return true if handled, false otherwise
         */
        private boolean onPlowLocationMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            boolean handled = false;
            PlowLocationMarkerManager plowLocationMarkerManager = getPlowLocationMarkerManager(map);

            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_LOCATION)) {
                String plowId = (String) plowLocationMarkerManager.getIdForOverlay(marker);
                if (plowId != null) {
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + plowId + " handled as a plow location marker.");
                    startPlowLocationPresentationAlbum(plowId);
                }
            }

            return handled;
        }

        /**
         * Handle a marker click if it is a marker related to an RWIS station.
         *
         * @param marker the marker that was clicked
         * @param map    the map that is in use
         * @return true if handled, false otherwise
         */
        private boolean onRwisMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            boolean handled = false;
            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.RWIS)) {
                RwisMarkerManager rwisMarkerManager = getRwisMarkerManager(map);
                // RWIS and rest-area managers identify markers by Integer, unlike the String ids
                // of the other managers.
                Integer stationId = (Integer) rwisMarkerManager.getIdForOverlay(marker);
                if (stationId != null) {
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + stationId + " handled as a weather station marker" +
                            ".");
                    startRwisAlbum(stationId);
                }
            }
            return handled;
        }

        /**
         * Handle a marker click if it is a marker related to a rest area.
         *
         * @param marker the marker that was clicked
         * @param map    the map that is in use
         * @return true if handled, false otherwise
         */
        private boolean onRestAreaMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            getRestAreaCollection().fetch(getActivity());
            boolean handled = false;
            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.REST_AREA)) {
                RestAreaMarkerManager restAreaMarkerManager = getRestAreaMarkerManager(map);
                Integer restAreaId = (Integer) restAreaMarkerManager.getIdForOverlay(marker);
                if (restAreaId != null) {
                    handled = true;
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + restAreaId + " handled as a rest area marker" +
                            ".");
                    startRestAreaAlbum(restAreaId);
                }
            }
            return handled;
        }

        /**
         * Handle a marker click if it is a marker related to a static content.
         *
         * @param marker the marker that was clicked
         * @param map    the map that is being used
         * @return true if handled, false otherwise
         */
        private boolean onStaticContentMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            boolean handled = false;
            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.STATIC_CONTENT)) {
                StaticLayersMarkerManager staticLayersMarkerManager = getStaticLayersMarkerManager(map);
                String markerId = staticLayersMarkerManager.getIdForOverlay(marker);
                if (markerId != null) {
                    StaticContentCollection collection = staticLayersMarkerManager.getCollectionForMarkerId(markerId);
                    if (collection != null) {
                        handled = true;
                        SharedDataWrapper.getInstance().setData(collection, StaticContentAlbumActivity.class.getName());
                        FragmentActivity activity = getActivity();
                        Intent i = new Intent(activity, StaticContentAlbumActivity.class);
                        i.putExtra("selectedId", markerId);
                        startActivityForResult(i, ALBUM_OPEN_REQUEST_CODE);
                    }
                }
            }
            return handled;
        }

        /**
         * Handle a marker click if it is a marker related to a sign
         *
         * @param marker the marker that was clicked
         * @param map    the map that is being used
         * @return true if handled, false otherwise
         */
        private boolean onSignsMarkerClick(@NotNull Marker marker, @NotNull GoogleMap map) {
            // Starts as true so that a sign marker with an active sign, or any unrecognised
            // marker, counts as handled. Only an inactive sign reports false after showing its
            // info window instead of an album.
            boolean handled = true; // The click is treated as handled unless it is on an inactive sign
            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.SIGNS)) {
                RoadSignsOverlayManager signsOverlayManager = getRoadSignsOverlayManager(map);
                String signId = (String) signsOverlayManager.getIdForOverlay(marker);
                if (signId != null) {
                    RoadSignCollection roadSignCollection = getRoadSignCollection();
                    RoadSign signModel = roadSignCollection.getSignWithId(signId);
                    if (signModel != null) {
                        // An inactive sign only shows its info window. Active signs open the album
                        // limited to signs that have a display and lie in the visible region.
                        if (!signModel.isActive()) {
                            marker.showInfoWindow();
                            handled = false;
                        } else {
                            roadSignCollection = roadSignCollection.getSignsWithDisplayAndInBounds(map.getProjection()
                                    .getVisibleRegion().latLngBounds);
                            SharedDataWrapper.getInstance().setData(roadSignCollection,
                                    SignsAlbumActivity.class.getName());
                            FragmentActivity activity = getActivity();
                            Intent i = new Intent(activity, SignsAlbumActivity.class);
                            i.putExtra("selectedId", signId);
                            startActivityForResult(i, ALBUM_OPEN_REQUEST_CODE);
                        }
                    }
                }
            }
            return handled;
        }

        /**
         * Create an {@link ImageWithLocationCollection} based all enabled layers that fall under this object type. What
         * this means is that if all camera and plow camera layers are not enabled then they will not shown in the
         * album. <p/> Note that this does not perform filtering, so all models in the collections used to create this
         * object will be added to the resulting collection.
         *
         * @return a collection based on enabled layers
         */
        private ImageWithLocationCollection createCollectionFromEnabledLayers() {
            ImageWithLocationCollection collection = new ImageWithLocationCollection();
            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA)) {
                CameraCollection cameras = getCameraCollection();
                collection.addCollection(cameras);
            }
            if (getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA)) {
                collection.addCollection(getSnowplowCollection().filterCollectionByType(Snowplow
                        .PLOW_DISPLAY_TYPE.CAMERA));
            }
            return collection;
        }
    }

    /** Click listener for polylines that can appear on our map */
    private class MapManagerOnPolylineClickListener implements GoogleMap.OnPolylineClickListener {

        @Override
        public void onPolylineClick(@NotNull final Polyline polyline) {
            // The layers menu is hidden on any polyline tap. Only polylines that belong to an
            // event open an album.
            RootActivity activity = (RootActivity) getActivity();
            activity.hideLayersMenu(true);
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    EventMapFeatureOverlayManager overlayManager = getEventMapFeatureOverlayManager(map);
                    String eventId = (String) overlayManager.getIdForOverlay(polyline);
                    if (eventId != null) {
                        startEventAlbum(eventId);
                    }
                }
            });
        }
    }


    /** Callback for when the map has fully loaded */
    private class OnMapLoadedCallBack implements GoogleMap.OnMapLoadedCallback {

        @Override
        public void onMapLoaded() {
            MapLayerCollection mapLayerCollection = getMapLayerCollection();
            for (MapLayerModel mapModel : mapLayerCollection.getSelectedLayers()) {
                // Selected layers are replayed as non-user changes once the map has loaded, so
                // saved selections get their overlays without showing "no data" dialogs.
                onMapLayerSelectionChange(mapModel, false);
            }
        }
    }

    /**
     * Save the best information we have about our current map state to shared preferences
     */
    private void saveStateToPreferences() {
        final Context context = getActivity();
        // The editor is taken from the context now, while the fragment is still attached. The map
        // callback that writes to it may run later.
        final SharedPreferences.Editor preferencesEditor = context.getSharedPreferences(SHARED_PREFERENCE_FILENAME,
                Context.MODE_PRIVATE).edit();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CameraPosition cameraPosition = map.getCameraPosition();
                double latitude = cameraPosition.target.latitude;
                double longitude = cameraPosition.target.longitude;
                float zoom = cameraPosition.zoom;
                // SharedPreferences has no double setter, and putFloat would lose precision.
                // Latitude and longitude are stored as raw long bits and decoded with
                // Double.longBitsToDouble on the next startup.
                preferencesEditor
                        .putLong(SHARED_PREFERENCE_LATITUDE_KEY, Double.doubleToRawLongBits(latitude))
                        .putLong(SHARED_PREFERENCE_LONGITUDE_KEY, Double.doubleToRawLongBits(longitude))
                        .putFloat(SHARED_PREFERENCE_ZOOM_KEY, zoom)
                        .apply();
                MapLayerCollection collection = MapLayerCollection.getSharedInstance(context);
                collection.saveToPreferences(context);
            }
        });

    }

    /**
     * Clear the knowledge cone from the screen
     */
    public void clearKnowledgeConePolygon() {
        // Each overlay reference is nulled after removal, so repeated calls do nothing and the
        // next cone starts from empty.
        if (m_knowledgeConePolygon != null) {
            m_knowledgeConePolygon.remove();
            m_knowledgeConePolygon = null;
        }
        if (m_directionPolyline != null) {
            m_directionPolyline.remove();
            m_directionPolyline = null;
        }
        if (m_arrowPolylines != null) {
            for (Polyline polyline : m_arrowPolylines) {
                polyline.remove();
            }
            m_arrowPolylines = null;
        }
    }

    /**
     * Adds a direction polyline between the first and second coordinates of {@code sector}.
     *
     * @param sector the first sector in the cone
     */
    private void drawKnowledgeConePolyline(@NotNull KnowledgeConeSector sector, @NotNull GoogleMap map) {
        LatLng start = sector.getFirstCoordinate();
        LatLng end = sector.getSecondCoordinate();
        // The direction line and its arrows are drawn only when the sector has both coordinates.
        // Otherwise only the polygon is shown.
        if (start != null && end != null) {
            PolylineOptions polylineOptions = new PolylineOptions();
            ArrayList<LatLng> points = new ArrayList<>(2);
            points.add(sector.getFirstCoordinate());
            points.add(sector.getSecondCoordinate());
            polylineOptions.addAll(points);
            polylineOptions.width(3 * getActivity().getResources().getDisplayMetrics().scaledDensity);
            polylineOptions.color(ContextCompat.getColor(getActivity(), R.color.knowledge_cone_color));
            m_directionPolyline = map.addPolyline(polylineOptions);
            drawArrows(m_directionPolyline, map);
        }
    }

    /**
     * Add some arrows to the line to draw more attention to it
     */
    private void drawArrows(Polyline polyline, GoogleMap map) {
        int arrowDistanceMeters = 20;

        int arrowSize = 20;

        int halfAngle = 30;

        boolean includeTail = true;
        ArrayList<InterpolatedPoint> arrowPoints = GeometryHelper.getDirectionPoints(
                (ArrayList<LatLng>) polyline.getPoints(), map, arrowDistanceMeters, arrowSize, halfAngle, includeTail);

        // Add the newly drawn arrowheads to our instance variable so we can clean them up later.
        if (m_arrowPolylines == null) {
            m_arrowPolylines = new ArrayList<>();
        }

        for (InterpolatedPoint point : arrowPoints) {
            ArrayList<Polyline> polylines = ArrowHead.buildOpenArrowWithPoint(point, map, false, getActivity());
            m_arrowPolylines.addAll(polylines);
        }
    }

    @Override
    public void knowledgeConeChanged(@NotNull final KnowledgeConeSector knowledgeConeSector) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The previous cone, direction line and arrows are removed first. Otherwise each
                // change would stack a new cone on top of the old one.
                clearKnowledgeConePolygon();

                drawKnowledgeConePolyline(knowledgeConeSector, map);

                Coordinate[] coordinates = knowledgeConeSector.getPolygon().getCoordinates();
                PolygonOptions polygonOptions = new PolygonOptions();
                for (Coordinate coordinate : coordinates) {
                    // JTS coordinates hold x as longitude and y as latitude, so they are swapped
                    // into LatLng(latitude, longitude).
                    polygonOptions.add(new LatLng(coordinate.y, coordinate.x));
                }
                polygonOptions.strokeWidth(3 * getActivity().getResources().getDisplayMetrics().scaledDensity);
                polygonOptions.strokeColor(ContextCompat.getColor(getActivity(), R.color.knowledge_cone_color));
                polygonOptions.fillColor(ContextCompat.getColor(getActivity(), R.color.knowledge_cone_color));
                m_knowledgeConePolygon = map.addPolygon(polygonOptions);
            }
        });
    }
}
