/*
 * Pager adapter that builds one album item fragment per presentation event, in collection order.
 * It records each fragment by position as the pager instantiates it, so the activity and the
 * scroll listener can look fragments up.
 */
package crc.carsapp.modules.presentationEvents.album;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.presentationEvents.collections.PresentationEventCollection;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;

import org.jetbrains.annotations.NotNull;

public class PresentationEventAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<PresentationEventItem>
{
	public PresentationEventAlbumPagerAdapter(@NotNull FragmentManager fm, @NotNull PresentationEventCollection collection)
	{
		super(fm, collection);
	}

	@Override
	@NotNull
    public Fragment getItem(final int listPosition) {
        // listPosition indexes the collection's model list directly, so page i shows the i-th
        // event, the same order the activity searches for the selected id.
        PresentationEventItem presentationEventItem = m_modelCollection.getAllModels().get(listPosition);
        return PresentationEventAlbumItemFragment.newInstance(presentationEventItem, false);
    }

	@Override
    public Object instantiateItem(@NotNull final ViewGroup container, final int position) {
        final PresentationEventAlbumItemFragment fragment = (PresentationEventAlbumItemFragment) super.instantiateItem(container, position);
        m_registeredFragments.put(position, fragment);
        return fragment;
    }
}
