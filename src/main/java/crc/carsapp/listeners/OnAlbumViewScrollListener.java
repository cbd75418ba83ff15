package crc.carsapp.listeners;

import androidx.viewpager.widget.ViewPager;

import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.fragments.AlbumItemFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for album view scrolling listeners.
 *
 * The page-turner controls are managed here, as are the "hidden" events for the now-showing and now-hiding fragments.
 */
public class OnAlbumViewScrollListener extends ViewPager.SimpleOnPageChangeListener
{
    protected final AlbumActivity m_albumActivity;
    protected final AbstractAlbumPagerAdapter m_pagerAdapter;

    /**
     * Page last reported to onPageSelected; it starts at 0, so the first page counts as selected
     * before any callback.
     */
    protected int m_selectedIndex;

    /**
     * Constructor
     *
     * @param albumActivity The album view that is using this scroll listener
     * @param pagerAdapter The adapter that is managing the album view
     */
    public OnAlbumViewScrollListener(@NotNull final AlbumActivity albumActivity, @NotNull final AbstractAlbumPagerAdapter pagerAdapter)
    {
        m_albumActivity = albumActivity;
        m_pagerAdapter = pagerAdapter;
    }

    @Override
    public void onPageSelected(int aPage)
    {
        // Buttons are updated before the fragments are notified.
        m_albumActivity.setPreviousAndNextButtonVisibility();

        // Notify the previously-selected fragment
        AlbumItemFragment fragmentToHide = m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
        // Pages the adapter has not registered come back null and get no notification.
        if (fragmentToHide != null)
        {
            fragmentToHide.onHideInAlbum();
        }

        // Notify the now-selected fragment
        AlbumItemFragment fragmentToShow = m_pagerAdapter.getRegisteredFragment(aPage);
        if (fragmentToShow != null)
        {
            fragmentToShow.onShowInAlbum();
        }

        // Updated last, so during the notifications above, and in subclasses before they call
        // super, this still holds the previous page.
        m_selectedIndex = aPage;
    }
}
