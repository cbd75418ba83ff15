package crc.carsapp.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a class to extend for fragments that display inside of an album view and contain a map.
 */
public abstract class MapAlbumItemFragment extends AlbumItemFragment
{
    private static final String LOG_TAG = "MapAlbumItemFragment";

    /**
     * Tag under which the shared map fragment sits in this page's child fragment manager.
     */
    private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";

    /** Region span in meters for displaying the map */
    public static final double MAP_MINIMUM_METER_SPAN = 25749.5;

    /** Key for whether or not we should hide the map (sometimes it's too difficult to know at the constructor level) */
    protected static final String SHOULD_HIDE_MAP_KEY = "shouldHideMap";

    /** The map fragment for the view  */
    @Nullable
    protected SupportMapFragment m_mapFragment;

    /** Whether or not the map should be hidden */
    protected boolean m_shouldHideMap;

    /**
     * Sets the map from the enclosing activity.
     *
     * @param fragment The fragment to use in this area.
     */
    public void setMapFragment(@Nullable final SupportMapFragment fragment)
    {
        // A hidden map returns before storing the fragment, so m_mapFragment keeps its previous
        // value and configureMap is not called.
        if (m_shouldHideMap)
        {
            return; // Don't configure a map that's not supposed to be seen.
        }

        if (fragment != null)
        {
            if ( !fragment.isAdded())
            {
                // In the case that the map fragment hasn't yet been added, we need to add this fragment
                // so that it goes through the lifecycle. This is also why we set the mapfragment immediate, since we WILL have all
                // the methods we need and is ready for configuration.
                CrcLogger.LOG_INFO(LOG_TAG, "Adding the map view to the current view");
                final FragmentManager childFragmentManager = getChildFragmentManager();
                childFragmentManager.beginTransaction().add(R.id.mapview_container, fragment, MAP_FRAGMENT_TAG).commit();
                // Runs the add synchronously so the map is attached before configureMap runs
                // below.
                childFragmentManager.executePendingTransactions();
            }
        }
        // A null fragment is also stored and configureMap still runs, so implementations must
        // handle a null m_mapFragment.
        m_mapFragment = fragment;
        configureMap();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle; a missing key means the map is
        // shown.
        m_shouldHideMap = bundle.getBoolean(SHOULD_HIDE_MAP_KEY, false);
    }

    /**
     * Override this method if you need to do any post-configure-map work when the view appears
     */
    @Override
    public void onResume()
    {
        super.onResume();

        final AlbumActivity albumActivity = (AlbumActivity) getActivity();
        // Use the activity's map fragment if the one we are currently holding is null
        final Fragment  currentFragment = albumActivity.getCurrentItemFragment(); // This will NOT be a circular reference.

        // Only the page the album is currently showing takes the activity's map when it holds
        // none; other pages with no map fall through to configureMap.
        if ((m_mapFragment == null) && (this == currentFragment))
        {
            // Only access albumActivity's map fragment when necessary
            CrcLogger.LOG_INFO(LOG_TAG, "Setting Map Fragment from within onResume()");
            setMapFragment(albumActivity.getMapFragment());
        }
        else if (m_mapFragment != null)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "RESETTING Map Fragment from within onResume()");
            // Re-fetches the activity's map so it is re-added here if it was moved to another page
            // while this one was away.
            setMapFragment(albumActivity.getMapFragment());  // Really set the album activity's map fragment
        }
        else
        {
            configureMap();
        }
    }

    /**
     * Delegates to configureMap after a delay.
     */
    protected void configureAfterDelay()
    {
        // Post configureMap so that it runs once the GUI is ready
        final Handler configureMapHandler = new Handler();
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the map is configured about 100 ms later.
        configureMapHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                configureMap();
            }
        }, 100);
    }

    /**
     * Configure the map here.  Is required to implement.
     */
    protected abstract void configureMap();

    /** Zoom in or out listener */
    public class ZoomInOutClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(@NotNull final View v)
        {
            // Clicks before a map is assigned are ignored.
            if (m_mapFragment == null)
            {
                return;
            }

            final CameraUpdate cameraUpdate;
            switch (v.getId())
            {
                case R.id.map_zoom_in_btn:
                    cameraUpdate = CameraUpdateFactory.zoomIn();
                    break;

                case R.id.map_zoom_out_btn:
                    cameraUpdate = CameraUpdateFactory.zoomOut();
                    break;

                // Views other than the two zoom buttons do nothing.
                default:
                    return;
            }

            // The update is applied once the map is ready, so a click on a map still loading is
            // not lost.
            m_mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    googleMap.animateCamera(cameraUpdate);
                }
            });
        }
    }
}
