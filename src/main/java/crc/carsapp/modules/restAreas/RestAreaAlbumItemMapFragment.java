/*
 * Shows a rest area's location on an album page as a map with one marker. The map is a
 * SupportMapFragment supplied by the hosting AlbumActivity and added as a child fragment into
 * mapview_container; onResume decides when to take it, and setMapFragment stores it and calls
 * configureMap. configureMap waits for the map, moves the camera to the rest area and adds the
 * marker, and while the container has zero width or the move throws it retries every 100 ms
 * through configureAfterDelay. Both zoom buttons share one listener that animates the same map's
 * camera.
 */
package crc.carsapp.modules.restAreas;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.modules.restAreas.models.RestArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * View for a rest area that is shown as a map.
 */
public class RestAreaAlbumItemMapFragment extends RestAreaAlbumItemBaseFragment {

    /*
        Constants
     */
    private static final String LOG_TAG = "RAAlbumItemMapFragment";

    /**
     * Tag under which the map is added to this fragment's child fragment manager.
     */
    private static final String MAP_FRAGMENT_TAG                 = "MAP_FRAGMENT_TAG";
    private static final String REST_AREA_ALBUM_ITEM_STATION_KEY = "restArea";

    // Important reference items
    private SupportMapFragment  m_mapFragment;

    /**
     * Same construction as the image page: the rest area is the only argument and the instance is
     * retained across configuration changes.
     */
    public static RestAreaAlbumItemMapFragment newInstance(@NotNull RestArea restArea) {

        RestAreaAlbumItemMapFragment fragment = new RestAreaAlbumItemMapFragment();
        fragment.setRetainInstance(true);
        Bundle args = new Bundle(1);
        args.putParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY, restArea);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument falls back to an empty RestArea, so m_restArea is never null
        // afterwards.
        RestArea restArea = getArguments().getParcelable(REST_AREA_ALBUM_ITEM_STATION_KEY);
        if (restArea == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Rest Area was null in onCreate()");
            restArea = new RestArea();
        }
        m_restArea = restArea;
    }

    @Override
    public void setupDisplayContainer() {

        // After inflating, both zoom buttons get one shared listener, which tells them apart by
        // view id.
        ViewStub displayContainerViewStub = (ViewStub) this.view.findViewById(R.id.display_container);
        displayContainerViewStub.setLayoutResource(R.layout.rest_area_map);
        displayContainerViewStub.inflate();

        // Add listeners to map controls
        ZoomInOutClickListener zoomInOutClickListener = new ZoomInOutClickListener();

        ImageButton zoomInBtn = (ImageButton) this.view.findViewById(R.id.map_zoom_in_btn);
        ImageButton zoomOutBtn = (ImageButton) this.view.findViewById(R.id.map_zoom_out_btn);

        zoomInBtn.setOnClickListener(zoomInOutClickListener);
        zoomOutBtn.setOnClickListener(zoomInOutClickListener);
    }

    /*
     *  Overrides
     */

    @Override
    public void onResume() {
        super.onResume();

        // Requires the host to be an AlbumActivity; the map is taken when this page is the current
        // album item or already held one, and in the last branch m_mapFragment is null, so
        // configureMap returns without doing anything.
        AlbumActivity albumActivity = (AlbumActivity) getActivity();
        Fragment currentItemFragment = albumActivity.getCurrentItemFragment();
        if (m_mapFragment == null && this == currentItemFragment) {

            CrcLogger.LOG_INFO(LOG_TAG, "Setting Map Fragment from within onResume()");
            setMapFragment(albumActivity.getMapFragment());
        }
        else if (m_mapFragment != null) {
            /* If a fragment already exists, just set it again. */
            CrcLogger.LOG_INFO(LOG_TAG, "RESETTING Map Fragment from within onResume()");
            setMapFragment(albumActivity.getMapFragment());
        }
        // Otherwise just configure the map
        else {
            configureMap();
        }
    }

    /**
     * isAdded is true while the map is attached to any fragment manager, so a map still held
     * elsewhere is not added here but is stored and configured all the same; a null argument
     * clears m_mapFragment.
     */
    public void setMapFragment(@Nullable SupportMapFragment mapFragment) {
        if (mapFragment != null && !mapFragment.isAdded()) {
            CrcLogger.LOG_INFO(LOG_TAG, "Adding the map view to the current view");

            FragmentManager childFragmentManager = getChildFragmentManager();
            childFragmentManager.beginTransaction().add(R.id.mapview_container, mapFragment, MAP_FRAGMENT_TAG).commit();
            // Runs the add at once, so the map fragment is attached before configureMap asks it
            // for the map.
            childFragmentManager.executePendingTransactions();
        }
        m_mapFragment = mapFragment;
        configureMap();
    }

    /**
     * Needs both a map fragment and a root view; the callback runs once the map is ready.
     */
    void configureMap() {
        final View view = getView();

        if (m_mapFragment != null && null != view) {
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Confirm that width is non-zero before we try to apply camera movement
                    // Otherwise map application will crash
                    View mapFragmentContainer = view.findViewById(R.id.mapview_container);
                    // A zero width means the container has not been laid out yet, so this attempt
                    // stops, skipping the marker too, and a retry is queued.
                    if (mapFragmentContainer.getWidth() == 0) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
                        configureAfterDelay();
                        return;
                    }
                    try {
                        Log.d(LOG_TAG, "Attemp to display the map");

                        // Clearing first keeps repeated configurations from stacking markers.
                        map.clear();

                        // Centres on the rest area at a fixed zoom level of 16.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(m_restArea.getPosition(), 16f);
                        map.moveCamera(cameraUpdate);
                    } catch (NullPointerException nullPointerException) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Null Pointer Exception\n" + nullPointerException);
                        Log.e(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Null Pointer Exception\n" + nullPointerException);
                        // Each caught failure queues another attempt 100 ms later, with no limit
                        // on attempts.
                        configureAfterDelay();
                    } catch (IllegalStateException illegalStateException) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal State Exception\n" + illegalStateException);
                        Log.e(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal State Exception\n" + illegalStateException);
                        configureAfterDelay();
                    } catch(IllegalArgumentException illegalArgumentException) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal Argument Exception\n" + illegalArgumentException);
                        Log.e(LOG_TAG, "Rest area(" + m_restArea.getId() + ") Error configuring rest area album item map fragment with Illegal Argument Exception\n" + illegalArgumentException);
                        configureAfterDelay();
                    }
                    // Reached after a successful move and after any caught exception; if the
                    // queued retry gets to map.clear, a marker added on a failed attempt is
                    // removed.
                    addMarkerToMap(map);
                }
            });

        }
    }

    /**
     * The icon is looked up by name among this package's drawables using the name getIconName
     * returns for the current status; anchor 0.5, 0.5 centres the icon on the position.
     */
    private void addMarkerToMap(GoogleMap map) {
        RestArea.RestAreaStatusType status = m_restArea.getStatus();
        String iconName = m_restArea.getIconName(status);
        int id = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(id);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(m_restArea.getPosition())
                .icon(markerIcon)
                .anchor(0.5f, 0.5f);

        map.addMarker(markerOptions);

    }

    /**
     * The Handler binds to the calling thread's looper, so configureMap runs again on that thread
     * after 100 ms.
     */
    private void configureAfterDelay() {
        // That didn't work so let's try again after a delay. Sometimes view needs a moment to lay out.
        Runnable delayedRunnable = new Runnable() {
            @Override
            public void run() {
                configureMap();
            }
        };

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(delayedRunnable, 100);
    }

    /*
     * Inner Classes
     */

    public class ZoomInOutClickListener implements View.OnClickListener {

        @Override
        public void onClick(@NotNull View view) {

            // With no map attached the buttons do nothing.
            if (m_mapFragment == null) {
                // Null map so return
                return;
            }

            final CameraUpdate cameraUpdate;
            // Any other view id is ignored.
            switch (view.getId()) {
                case R.id.map_zoom_in_btn:
                    cameraUpdate = CameraUpdateFactory.zoomIn();
                    break;
                case R.id.map_zoom_out_btn:
                    cameraUpdate = CameraUpdateFactory.zoomOut();
                    break;
                default:
                    return;
            }

            // zoomIn and zoomOut change the zoom by one level around the current centre, animated.
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    map.animateCamera(cameraUpdate);
                }
            });
        }
    }
}
