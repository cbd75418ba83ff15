/*
 * When the album pager settles on a page, this runs the base map-album scroll handling first and
 * then makes the web view of that page's fragment visible.
 */
package crc.carsapp.modules.presentationEvents.album;

import android.view.View;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.listeners.OnMapAlbumScrollListener;

import org.jetbrains.annotations.NotNull;

public class OnPresentationEventAlbumViewScrollListener extends OnMapAlbumScrollListener
{
	public OnPresentationEventAlbumViewScrollListener(@NotNull PresentationEventAlbumActivity albumActivity, @NotNull ModelCollectionAlbumPagerAdapter adapter)
	{
		super(albumActivity, adapter);
	}

	@Override
	public void onPageSelected(final int position)
	{
        super.onPageSelected(position);
		// The null check skips positions that have no fragment registered in the adapter.
		PresentationEventAlbumItemFragment fragment = (PresentationEventAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);
		if(fragment != null)
		{
			// Show web view
			fragment.setWebViewVisibility(View.VISIBLE);
		}
	}
}
