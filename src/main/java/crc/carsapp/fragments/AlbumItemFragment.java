package crc.carsapp.fragments;

import androidx.fragment.app.Fragment;

/**
 * A page of an album. The album's scroll listener tells the page when it becomes the page shown
 * and when it stops being shown; subclasses override the hooks and call super.
 */
public class AlbumItemFragment extends Fragment {

    /**
     * Called when this page becomes the page shown in the album.
     */
    public void onShowInAlbum() {
    }

    /**
     * Called when this page stops being the page shown in the album.
     */
    public void onHideInAlbum() {
    }
}
