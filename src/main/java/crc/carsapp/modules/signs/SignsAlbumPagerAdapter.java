package crc.carsapp.modules.signs;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>SignsAlbumPagerAdapter</code> class is a
 * ModelCollectionAlbumPagerAdapter specifically for
 * {@link SignsAlbumItemFragment}s.
 *
 */
public class SignsAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<RoadSign> {

	/**
	 * Initializes a Signs AlbumPagerAdapter.
	 *
	 * @param fm The FragmentManager to which this class will operate.
	 * @param collection The RoadSignCollection that will provide the data for this pager adapter.
	 */
	public SignsAlbumPagerAdapter(@NotNull FragmentManager fm, @NotNull RoadSignCollection collection) {
		super(fm, collection);
	}

	@Override
	public Fragment getItem(int position) {
        // The position must be within the collection's current size; each call builds a new
        // fragment.
        RoadSign roadSign = m_modelCollection.getAllModels().get(position);
        return SignsAlbumItemFragment.newInstance(roadSign);
    }

	@Override
	public Object instantiateItem(@NotNull ViewGroup container, int position) {
	    SignsAlbumItemFragment fragment = (SignsAlbumItemFragment)super.instantiateItem(container, position);
		// Every fragment handed out is recorded by position, so the one on a given page can be
		// looked up later.
		m_registeredFragments.put(position, fragment);
		return fragment;
	}
}
