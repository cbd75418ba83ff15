/*
 * Pager adapter that makes one PlowLocationPresentationAlbumItemFragment per item, in the order
 * getAllModels returns them. It records each instantiated fragment by position in
 * m_registeredFragments, which is where the activity and the scroll listener look fragments up.
 */
package crc.carsapp.modules.snowplows.album;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.snowplows.collections.PlowLocationPresentationCollection;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class PlowLocationPresentationAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<PlowLocationPresentationItem> {
    PlowLocationPresentationAlbumPagerAdapter(@NotNull FragmentManager inFragmentManager, @NotNull PlowLocationPresentationCollection inCollection) {
        super(inFragmentManager, inCollection);
    }

    @Override
    @NotNull
    public Fragment getItem(int position) {
        List<PlowLocationPresentationItem> models = m_modelCollection.getAllModels();
        // position must be a valid index into the models, or get throws IndexOutOfBoundsException.
        PlowLocationPresentationItem item = models.get(position);
        return PlowLocationPresentationAlbumItemFragment.newInstance(item);
    }

    @Override
    public Object instantiateItem(@NotNull ViewGroup container, int position) {
        // getItem only ever creates item fragments, so the cast holds for whatever the base class
        // returns here.
        PlowLocationPresentationAlbumItemFragment register = (PlowLocationPresentationAlbumItemFragment) super.instantiateItem(container, position);
        // put replaces any fragment recorded earlier for the same position.
        m_registeredFragments.put(position, register);
        return register;
    }
}
