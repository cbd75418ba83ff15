package crc.carsapp.listeners;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;
import crc.carsapp.modules.restAreas.RestAreaAlbumItemMapFragment;
import crc.carsapp.modules.restAreas.RestAreaAlbumItemType;
import crc.carsapp.modules.restAreas.RestAreaAlbumPagerAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * An On Album View Scroll Logic that handle Rest Area items, whether the item is Closed/Open (maps, images or info)
 * Class: OnRestAreaAlbumScrollListener extends OnAlbumViewScrollListener
 */
public class OnRestAreaAlbumScrollListener extends OnAlbumViewScrollListener
{
    private static final String LOG_TAG = "OnRAAlbumScrollListener";

    /**
     * Kept with its specific type because only this adapter exposes getRestAreaAlbumItemTypeMap.
     */
    private RestAreaAlbumPagerAdapter m_restAreaAlbumPagerAdapter;

    /**
     * Constructor
     *
     * @param albumActivity The album activity for the map view
     * @param pagerAdapter  The pager adapter that manages the album view.
     */
    public OnRestAreaAlbumScrollListener(@NotNull final AlbumActivity albumActivity, @NotNull final RestAreaAlbumPagerAdapter pagerAdapter)
    {
        super(albumActivity, pagerAdapter);
        m_restAreaAlbumPagerAdapter = pagerAdapter;
    }

    @Override
    public void onPageSelected(int position)
    {

        // The type map is keyed by page position; a position with no entry yields null, and the
        // switch then throws NullPointerException.
        final RestAreaAlbumItemType restAreaAlbumItemType = m_restAreaAlbumPagerAdapter.getRestAreaAlbumItemTypeMap().get(position);

        switch (restAreaAlbumItemType)
        {
            case MAP:
                handleMapItemFragment(position);
                break;
            case IMAGES:
                handleImagesFragment(position);
                break;
            // Pages without a map still get the hide/show notifications and release the map from
            // the previous page.
            case CLOSED:
                super.onPageSelected(position);
                removeMapFragmentFromParent();
                break;
            default:
                super.onPageSelected(position);
                removeMapFragmentFromParent();
                break;
        }
    }

    /**
     * Handle actions for #MAP event type
     * @param position of selected fragment
     */
    private void handleMapItemFragment(final int position)
    {
        // Same order as OnMapAlbumScrollListener: notify, detach the map from its old page, then
        // attach it to the new one.
        super.onPageSelected(position);
        removeMapFragmentFromParent();

        // If the newly selected item is a map, prepare the map for display.
        final RestAreaAlbumItemMapFragment selectedFragment = (RestAreaAlbumItemMapFragment) m_pagerAdapter.getRegisteredFragment(position);
        if (selectedFragment != null)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting map fragment inside onPageSelected");
            selectedFragment.setMapFragment(m_albumActivity.getMapFragment());
        }
    }

    /**
     * Helper to remove the map fragment from its parent
     */
    private void removeMapFragmentFromParent()
    {
        final SupportMapFragment mapFragment = m_albumActivity.getMapFragment();
        final Fragment parentFragment = mapFragment.getParentFragment();
        if (parentFragment != null)
        {
            if (mapFragment.isAdded())
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Removing map fragment inside onPageSelected");
                FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
                fragmentManager.beginTransaction().remove(mapFragment).commit();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Helper to handle Images Fragment (cycle through photos) for Rest Area of type IMAGES
     *
     * @param position of selected fragment
     */
    private void handleImagesFragment(final int position)
    {
        // Here the map is detached before the notifications, unlike the MAP case.
        removeMapFragmentFromParent();

        // verify that current fragment is type Images and stop cycle timer
        final RestAreaAlbumItemType currentFragType = m_restAreaAlbumPagerAdapter.getRestAreaAlbumItemTypeMap().get(m_selectedIndex);
        if (currentFragType == RestAreaAlbumItemType.IMAGES)
        {
            final AlbumItemFragmentWithCyclingContent currentlyActiveFragment = (AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
            if (currentlyActiveFragment != null)
            {
                currentlyActiveFragment.stopCycleTimer();
            }
        }

        // m_selectedIndex must be read above, before this call overwrites it.
        super.onPageSelected(position); // this will change the selectedIndex value

        // Only IMAGES positions reach here, so the new page is a cycling fragment.
        final AlbumItemFragmentWithCyclingContent nextActiveFragment = (AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(position);
        if (nextActiveFragment != null)
        {
            nextActiveFragment.startCycleTimer();
        }
    }
}
