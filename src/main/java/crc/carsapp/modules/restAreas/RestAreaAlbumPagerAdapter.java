/*
 * Chooses, for each rest area in a collection, which album page fragment represents it. The
 * constructor takes the collection's list of rest areas, whose order defines pager positions, and
 * classifies each position once as CLOSED, MAP or IMAGES. getItem builds the fragment of the
 * stored type, and instantiateItem records whatever fragment the base class returns in
 * m_registeredFragments under its position. The classification is not recomputed after
 * construction, so later changes to a rest area's state do not change its page type.
 */
package crc.carsapp.modules.restAreas;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crc.carsapp.adapters.ModelCollectionAlbumPagerAdapter;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RestAreaAlbumPagerAdapter extends ModelCollectionAlbumPagerAdapter<RestArea> {

    // Rest area album item types
    private SparseArray<RestAreaAlbumItemType> m_restAreaAlbumItemTypeMap = new SparseArray<>();


    /**
     * List order defines pager positions; index i here is key i in the type map.
     */
    private final List<RestArea> m_restAreas;

    public RestAreaAlbumPagerAdapter(@NotNull FragmentManager fm, @NotNull RestAreaCollection restAreaCollection) {
        super(fm, restAreaCollection);

        m_restAreas = m_modelCollection.getAllModels();
        initRestAreaAlbumItemTypeMap();
    }

    public SparseArray<RestAreaAlbumItemType> getRestAreaAlbumItemTypeMap() {
        return m_restAreaAlbumItemTypeMap;
    }

    /**
     * Checks run in order: a closed rest area is CLOSED whatever its images, an open one without
     * images is MAP, and any other is IMAGES.
     */
    private void initRestAreaAlbumItemTypeMap() {

        for (int i = 0; i < m_restAreas.size() ; i++) {
            RestAreaAlbumItemType restAreaAlbumItemType;

            if (!m_restAreas.get(i).isOpen()) {
                restAreaAlbumItemType = RestAreaAlbumItemType.CLOSED;
            }
            else if (m_restAreas.get(i).isOpenButNoImages()) {
                restAreaAlbumItemType = RestAreaAlbumItemType.MAP;
            }
            else {
                restAreaAlbumItemType = RestAreaAlbumItemType.IMAGES;
            }

            m_restAreaAlbumItemTypeMap.put(i, restAreaAlbumItemType);
        }
    }

    @Override
    public Fragment getItem(int position) {

        // position must be within the list.
        RestArea restArea = m_restAreas.get(position);

        Fragment fragment = null;

        RestAreaAlbumItemType restAreaAlbumItemType = m_restAreaAlbumItemTypeMap.get(position);

        switch (restAreaAlbumItemType) {
            case IMAGES:
                fragment = RestAreaAlbumItemImagesFragment.newInstance(restArea);
                break;
            case CLOSED:
                fragment = RestAreaAlbumItemClosedFragment.newInstance(restArea);
                break;
            case MAP:
                fragment = RestAreaAlbumItemMapFragment.newInstance(restArea);
                break;
            default:
                break;
        }

        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup group, int position) {
        RestAreaAlbumItemBaseFragment fragment = null;
        // The cast for each case matches the type getItem creates for that position, and storing
        // the result by position lets the live fragment be found later.
        RestAreaAlbumItemType restAreaAlbumItemType = m_restAreaAlbumItemTypeMap.get(position);

        switch (restAreaAlbumItemType) {
            case IMAGES:
                fragment = (RestAreaAlbumItemImagesFragment) super.instantiateItem(group, position);
                m_registeredFragments.put(position, fragment); // add it to the map
                break;
            case MAP:
                fragment = (RestAreaAlbumItemMapFragment) super.instantiateItem(group, position);
                m_registeredFragments.put(position, fragment); // add it to the map
                break;
            case CLOSED:
                fragment = (RestAreaAlbumItemClosedFragment) super.instantiateItem(group, position);
                m_registeredFragments.put(position, fragment); // add it to the map
                break;
            default:
                break;
        }

        return fragment;
    }
}
