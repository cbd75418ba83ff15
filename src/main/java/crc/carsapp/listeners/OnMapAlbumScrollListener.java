package crc.carsapp.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.fragments.MapAlbumItemFragment;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used when the album view is going to show a map page.
 * It moves the activity's single map fragment from its previous parent to the newly selected page.
 */
public class OnMapAlbumScrollListener extends OnAlbumViewScrollListener
{
    private static final String LOG_TAG = "OnMapAlbumScrollListener";

    /**
     * Constructor
     *
     * @param albumActivity The album activity for the map view
     * @param pagerAdapter  The pager adapter that manages the album view.
     */
    public OnMapAlbumScrollListener(@NotNull final AlbumActivity albumActivity, @NotNull final ModelCollectionAlbumPagerAdapter pagerAdapter)
    {
        super(albumActivity, pagerAdapter);
    }

    @Override
    public void onPageSelected(int position)
    {
        super.onPageSelected(position);

        final SupportMapFragment mapFragment = m_albumActivity.getMapFragment();
        // The map lives in the child fragment manager of the page it was last added to. A null
        // parent means it is on no page, so nothing is removed.
        final Fragment parentFragment = mapFragment.getParentFragment();
        if (parentFragment != null)
        {
            // Remove the map fragment from its current location
            if (mapFragment.isAdded())
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Removing map fragment inside onPageSelected");
                // Yes, we need to remove it from the parent's CHILD fragment manager!
                FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
                fragmentManager.beginTransaction().remove(mapFragment).commit();
                // Finishing the removal now lets setMapFragment add the same fragment to the new
                // page's manager straight away.
                fragmentManager.executePendingTransactions();
            }
        }

        // If the newly selected item is a map, prepare the map for display.
        final MapAlbumItemFragment selectedFragment = (MapAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);
        if (selectedFragment != null)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting map fragment inside onPageSelected");
            // If the selected page hides its map, setMapFragment returns early and the map stays
            // detached.
            selectedFragment.setMapFragment(mapFragment);
        }
    }
}
