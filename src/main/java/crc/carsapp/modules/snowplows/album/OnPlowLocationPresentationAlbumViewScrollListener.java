/*
 * Page-change listener for the plow location album: after the base handling, it finds the fragment
 * registered for the newly selected page and passes 0 to its setWebViewVisibility.
 */
package crc.carsapp.modules.snowplows.album;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.listeners.OnMapAlbumScrollListener;

import org.jetbrains.annotations.NotNull;

class OnPlowLocationPresentationAlbumViewScrollListener extends OnMapAlbumScrollListener {
    OnPlowLocationPresentationAlbumViewScrollListener(@NotNull PlowLocationPresentationAlbumActivity inActivity, @NotNull ModelCollectionAlbumPagerAdapter inAdapter) {
        super(inActivity, inAdapter);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        PlowLocationPresentationAlbumItemFragment fragment = (PlowLocationPresentationAlbumItemFragment) m_pagerAdapter.getRegisteredFragment(position);
        // getRegisteredFragment can return null for this position, and the call is then skipped.
        if (fragment != null) {
            fragment.setWebViewVisibility(0);
        }
    }
}
