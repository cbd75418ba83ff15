/*
 * Hosts the driver-mode album: a ViewPager whose first page is the instructions and whose other
 * pages hold one announced event map feature each, taken from the TellMe service binder. The
 * binder arrives through setTellMeServiceBinder, which refreshes the adapter; until then the pager
 * has only the instructions page. The previous and next buttons step the pager and are hidden at
 * either end. The page listener remembers the selected page so reload can restore it, and the
 * close and map buttons finish the activity with result codes 101 and 102.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.R;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.models.EventMapFeature;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TellMeDriverModeSwipeFragment extends Fragment {
    /**
     * getCount and getItem read this on every refresh, so the page count follows whatever list the
     * binder returns at that moment.
     */
    @Nullable TellMeSessionService.TellMeServiceBinder m_tellMeServiceBinder;

    /**
     * The last selected page, written by OnScrollListener and restored by reload after the adapter
     * is refreshed.
     */
    private int m_currentPage;
    private ViewPager m_viewPager;
    @NotNull private ImageView m_previousButton;
    @NotNull private ImageView m_nextButton;

    public void setTellMeServiceBinder(@Nullable TellMeSessionService.TellMeServiceBinder tellMeServiceBinder) {
        m_tellMeServiceBinder = tellMeServiceBinder;

        // The pager exists only after onCreateView. A binder set earlier is picked up when the
        // adapter first asks for its count.
        if (m_viewPager != null) {
            m_viewPager.getAdapter().notifyDataSetChanged();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained so the binder and current page survive configuration changes; onCreateView then
        // rebuilds the pager with a new adapter.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tellme_album, container, false);

        m_viewPager = (ViewPager) view.findViewById(R.id.album_view_pager);
        final TellMeDriverModeSwipePagerAdapter adapter =
                new TellMeDriverModeSwipePagerAdapter(getFragmentManager());
        m_viewPager.setAdapter(adapter);
        m_viewPager.addOnPageChangeListener(new OnScrollListener());

        Button mapButton = (Button) view.findViewById(R.id.tellme_album_map_btn);
        if (AppModuleConfigurator.showMapInTellMeDriverMode(getActivity())) {
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // result code: show map
                    getActivity().setResult(102);
                    getActivity().finish();
                }
            });
        }

        Button closeButton = (Button) view.findViewById(R.id.album_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // result code: close driver mode
                getActivity().setResult(101);
                getActivity().finish();
            }
        });

        m_previousButton = (ImageView) view.findViewById(R.id.album_previous_btn);
        m_previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // For example, on page 2 this moves to page 1, and on page 0 it does nothing.
                // Button visibility is then updated by the page listener, not here.
                int currentItem = m_viewPager.getCurrentItem();
                if (currentItem > 0) {
                    m_viewPager.setCurrentItem(currentItem - 1);
                }
            }
        });

        m_nextButton = (ImageView) view.findViewById(R.id.album_next_btn);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                int currentItem = m_viewPager.getCurrentItem();
                // With three announced features the count is 4, so the last index is 3 and the
                // button stops there.
                if (currentItem < m_viewPager.getAdapter().getCount() - 1) {
                    m_viewPager.setCurrentItem(currentItem + 1);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs when the fragment is finally destroyed, not
        // on rotation. It detaches OnScrollListener from the pager.
        m_viewPager.clearOnPageChangeListeners();

        super.onDestroy();
    }

    /**
     * Refreshes the pages after the feature list changes, jumps back to the remembered page
     * without animation and updates the buttons. It does nothing while no view exists. If the list
     * has shrunk below m_currentPage, ViewPager clamps the position to the last page.
     */
    public void reload() {
        if (getView() != null) {
            m_viewPager.getAdapter().notifyDataSetChanged();
            m_viewPager.setCurrentItem(m_currentPage, false);
            setScrollButtonVisibility();
        }
    }

    /**
     * The buttons are set INVISIBLE rather than GONE, so the layout keeps their space. With only
     * the instructions page (count 1), both buttons are hidden.
     */
    private void setScrollButtonVisibility() {
        int currentItem = m_viewPager.getCurrentItem();
        m_previousButton.setVisibility(currentItem == 0 ? View.INVISIBLE : View.VISIBLE);
        m_nextButton.setVisibility(currentItem >= m_viewPager.getAdapter().getCount() - 1
                ? View.INVISIBLE : View.VISIBLE);
    }

    @Nullable
    public TellMeSessionService.TellMeServiceBinder getTellMeServiceBinder() {
        return m_tellMeServiceBinder;
    }

    private class TellMeDriverModeSwipePagerAdapter extends AbstractAlbumPagerAdapter {
        public TellMeDriverModeSwipePagerAdapter(@NotNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Feature pages are offset by one because of the instructions page, so position 3
            // shows the feature at index 2. getCount exceeds 1 only when a binder is set, so the
            // binder is non-null here.
            if (position == 0) {
                return new TellMeDriverModeInstructionsFragment();
            }
            else {
                EventMapFeature feature = m_tellMeServiceBinder.getAnnouncedEventMapFeatures().get(position - 1);
                return TellMeDriverModeSwipePageFragment.newInstance(feature);
            }
        }

        @Override
        public int getCount() {
            // Without a binder only the instructions page exists; with one, the count is the
            // number of announced features plus one.
            if (m_tellMeServiceBinder == null) {
                return 1;
            }
            else {
                return m_tellMeServiceBinder.getAnnouncedEventMapFeatures().size() + 1;
            }
        }

        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            // Records each instantiated page in the base adapter's m_registeredFragments, keyed by
            // position. The cast holds because both page types extend AlbumItemFragment.
            AlbumItemFragment fragment = (AlbumItemFragment) super.instantiateItem(container, position);
            m_registeredFragments.put(position, fragment);

            return fragment;
        }
    }

    private class OnScrollListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Keeps the buttons in step with swipes as well as button presses.
            setScrollButtonVisibility();

            //this is only called when a new page is scrolled into view
            m_currentPage = position;
        }
    }
 }
