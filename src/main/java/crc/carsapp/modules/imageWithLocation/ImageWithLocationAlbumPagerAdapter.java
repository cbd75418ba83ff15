/*
 * Builds the album pages for a collection of image-with-location models. getItem wraps the model
 * at a page position in a new album item fragment. instantiateItem records whichever fragment the
 * base adapter returns for that position in the inherited registered-fragment map.
 */
package crc.carsapp.modules.imageWithLocation;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;

import org.jetbrains.annotations.NotNull;

public class ImageWithLocationAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<ImageWithLocation> {
		public ImageWithLocationAlbumPagerAdapter(@NotNull FragmentManager fragmentManager, @NotNull ImageWithLocationCollection imageWithLocationCollection) {
			super(fragmentManager, imageWithLocationCollection);
		}


		/*
		 * ModelCollectionAlbumPagerAdapter Methods
		 */		
		@Override
		public Fragment getItem(int position) {
			// The position indexes straight into the collection's model list, so it must be within
			// that list's size.
			ImageWithLocationAlbumItemFragment frag = ImageWithLocationAlbumItemFragment.newInstance(
				m_modelCollection.getAllModels().get(position)
			);

			return frag;
		}
		
		@Override
		public Object instantiateItem(@NotNull ViewGroup container, int position) {
			// The cast holds because getItem here only ever creates album item fragments.
			ImageWithLocationAlbumItemFragment fragment = (ImageWithLocationAlbumItemFragment)super.instantiateItem(container, position);
			m_registeredFragments.put(position, fragment);
			return fragment;
		}
}
