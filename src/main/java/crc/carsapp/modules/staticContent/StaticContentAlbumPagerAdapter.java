/*
 * Supplies the album pager with one StaticContentAlbumItemFragment per item of a
 * StaticContentCollection, passing the collection's hide-map flag to every page. Each fragment the
 * pager instantiates is also recorded by position in m_registeredFragments.
 */
package crc.carsapp.modules.staticContent;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.staticContent.models.StaticContentItem;

import org.jetbrains.annotations.NotNull;

//------------------------------------------------------------------------------
/**
 * Adapter class for configuring a static content album view pager. Registers the fragment for each view
 * in the album with the base class.
 *
 */
public class StaticContentAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<StaticContentItem>
{
//------------------------------------------------------------------------------
// Class Methods
//------------------------------------------------------------------------------

    public StaticContentAlbumPagerAdapter(@NotNull FragmentManager fm, @NotNull StaticContentCollection modelCollection)
    {
        super(fm, modelCollection);
    }

    @NotNull
    @Override
    public Fragment getItem(int position)
    {
        // The constructor accepts only a StaticContentCollection, which is what this cast relies
        // on.
        StaticContentCollection contentCollection = (StaticContentCollection) m_modelCollection;
        // position must be below the collection's item count; a new fragment is built each time
        // the pager asks.
        StaticContentItem item = contentCollection.getAllModels().get(position);
        boolean shouldHideMap = contentCollection.getShouldHideMap();
        return StaticContentAlbumItemFragment.newInstance(item, shouldHideMap);
    }

    @Override
    public Object instantiateItem(@NotNull ViewGroup container, int position)
    {
        // super may return an existing fragment instead of calling getItem; either way it is
        // recorded under its position.
        StaticContentAlbumItemFragment fragment = (StaticContentAlbumItemFragment) super.instantiateItem(container, position);
        m_registeredFragments.put(position, fragment);

        return fragment;
    }
}
