/*
 * Pager adapter that gives each station report in the collection its own RwisAlbumItemFragment
 * page, by list index.
 */
package crc.carsapp.modules.rwis;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;

import org.jetbrains.annotations.NotNull;

public class RwisAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<StationReport> {

	public RwisAlbumPagerAdapter(@NotNull FragmentManager fragmentManager, @NotNull RwisCollection stationReports) {
		super(fragmentManager, stationReports);
	}

	@Override
	public Fragment getItem(int index) {
		// The page index selects the report from the collection's list of all models.
		return RwisAlbumItemFragment.newInstance(m_modelCollection.getAllModels().get(index));
	}

	@Override
	public Object instantiateItem(@NotNull ViewGroup container, int position) {
		RwisAlbumItemFragment stationFragment = (RwisAlbumItemFragment)super.instantiateItem(container, position);
		// Stores the fragment under its page position in the inherited m_registeredFragments.
		m_registeredFragments.put(position, stationFragment);
		return stationFragment;
	}
}
