package crc.carsapp.listeners;

import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.fragments.AlbumItemFragmentWithCyclingContent;

import org.jetbrains.annotations.NotNull;

/**
 * A scrolling listener for album views whose pages cycle content.
 */
public class OnCyclingContentAlbumViewScrollListener extends OnAlbumViewScrollListener
{
    /**
     * Constructor
     * @param albumActivity the album activity this is being added to
     * @param pagerAdapter the pager adapter that works with the album fragment pages.
     */
    public OnCyclingContentAlbumViewScrollListener(@NotNull final AlbumActivity albumActivity, @NotNull final ModelCollectionAlbumPagerAdapter pagerAdapter)
    {
        super(albumActivity, pagerAdapter);
    }

    @Override
    public void onPageSelected(final int position)
    {
        // Read before super overwrites m_selectedIndex. Every registered page must be a cycling
        // fragment, or this cast throws ClassCastException.
        final AlbumItemFragmentWithCyclingContent currentlyActiveFragment = (AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
        if (currentlyActiveFragment != null)
        {
            currentlyActiveFragment.stopCycleTimer();
        }

        // Order matters: the old timer stops, the hide and show notifications run, and only then
        // does the new timer start.
        super.onPageSelected(position); // this will change the selectedIndex value

        // And now the next one:
        final AlbumItemFragmentWithCyclingContent nextActiveFragment = (AlbumItemFragmentWithCyclingContent) m_pagerAdapter.getRegisteredFragment(position);
        if (nextActiveFragment != null)
        {
            nextActiveFragment.startCycleTimer();
        }
    }
}
