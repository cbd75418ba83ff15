package crc.carsapp.listeners;

import android.view.View;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.eventReports.EventAlbumItemFragment;
import crc.carsapp.modules.eventReports.EventReportAlbumActivity;

import org.jetbrains.annotations.NotNull;

/**
 * Double-pronged scrolling listener for displaying updates on the event reports album fragments.
 */
public class OnEventAlbumViewScrollListener extends OnMapAlbumScrollListener
{
    /**
     * Constructor
     * @param eventReportActivity the album activity for event reports this is being added to
     * @param pagerAdapter the pager adapter that handles the event reports pages.
     */
    public OnEventAlbumViewScrollListener(@NotNull final EventReportAlbumActivity eventReportActivity, @NotNull final ModelCollectionAlbumPagerAdapter pagerAdapter)
    {
        super(eventReportActivity, pagerAdapter);
    }

    @Override
    public void onPageSelected(int position)
    {
        // The super call moves the shared map onto the new page before the web view is shown.
        super.onPageSelected(position);
        // Every registered page must be an EventAlbumItemFragment; the super call also casts it to
        // MapAlbumItemFragment.
        final EventAlbumItemFragment eventAlbumItemFragment = (EventAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);
        if (eventAlbumItemFragment != null)
        {
            eventAlbumItemFragment.setWebViewVisibility(View.VISIBLE);
        }
    }
}
