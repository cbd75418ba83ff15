/*
 * Shows the onboarding steps from the shared OnboardingCollection as a swipeable ViewPager with a
 * row of dot indicators under it. The adapter makes one OnboardingStepFragment per step and
 * records each live fragment by position. On every page change the scroll listener recolours the
 * dots and uses those records to tell the page being left that it is hidden and the new page that
 * it is shown. OnboardingActivity starts this activity for result, and closing with the
 * EXIT_ONBOARDING result code is what leads that activity into its exit handling.
 */
package crc.carsapp.modules.onboarding;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.R;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Activity that shows the onboarding steps as a swipeable album
 *
 */
public
class OnboardingAlbumActivity extends FragmentActivity {

    /**
     * One dot per step, indexed like the adapter positions; the scroll listener indexes this array
     * by page, so it must have as many entries as the adapter has pages.
     */
    private TextView[] m_dots;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.onboarding_album);

        //Setup the ViewPager
        final ViewPager onboardingImageAlbumViewPager = (ViewPager)findViewById(R.id.onboarding_album_view_pager);

        // The steps come from the collection's own list, which is sorted by position, so page
        // order follows each step's position attribute.
        OnboardingViewPagerAdapter onboardingAlbumAdapter = new OnboardingViewPagerAdapter(getSupportFragmentManager(), OnboardingCollection.getSharedInstance(this).getAllSteps());
        onboardingImageAlbumViewPager.setAdapter(onboardingAlbumAdapter);
        onboardingImageAlbumViewPager.setCurrentItem(0);
        // The listener's remembered index starts at 0, which matches the page selected just above.
        onboardingImageAlbumViewPager.addOnPageChangeListener(new OnOnboardingViewScrollListener(onboardingAlbumAdapter));

        //Setup the simple visual step indicator
        LinearLayout pageCountLayout = (LinearLayout)findViewById(R.id.viewPagerCountDots);
        int numIndicatorItems = onboardingAlbumAdapter.getCount();
        m_dots = new TextView[numIndicatorItems];

        for (int indicatorIdx = 0; indicatorIdx < numIndicatorItems; ++indicatorIdx) {
            m_dots[indicatorIdx] = new TextView(this);
            // Each indicator is a bullet character; all start grey, and the first is then made
            // blue to mark page 0 as selected.
            m_dots[indicatorIdx].setText(Html.fromHtml("&#8226;"));
            m_dots[indicatorIdx].setTextSize(30);
            m_dots[indicatorIdx].setTextColor(getResources().getColor(android.R.color.darker_gray));

            pageCountLayout.addView(m_dots[indicatorIdx]);
        }
        m_dots[0].setTextColor(getResources().getColor(R.color.blue));
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // any result from a started activity ends the album and exits onboarding
        setResult(OnboardingActivity.OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
        // OnboardingActivity started the album under the EXIT_ONBOARDING request code, so its
        // onActivityResult treats the album's return as the user leaving onboarding.
        finish();
    }

    /**
     * Private class to monitor and react to scrolling events between onboarding views in view pager
     *
     */
    private
    class OnOnboardingViewScrollListener extends ViewPager.SimpleOnPageChangeListener {

        OnOnboardingViewScrollListener (@NotNull final OnboardingViewPagerAdapter pagerAdapter) {
            m_pagerAdapter = pagerAdapter;
        }

        @Override
        public void onPageSelected (int pageIndex) {

            //Highlight the dot of the selected page
            for (int stepIdx = 0; stepIdx < m_dots.length; stepIdx++) {
                m_dots[stepIdx].setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            // Every dot was greyed just above, so only the selected page's dot ends up blue; for
            // example, moving from page 1 to page 2 leaves dot 2 as the only blue one.
            m_dots[pageIndex].setTextColor(getResources().getColor(R.color.blue));


            //Tell the previous page that it is no longer visible and tell the current page it is
            OnboardingStepFragment previousFragment = m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
            // The page being left may already have been destroyed by the adapter, in which case it
            // has no registered fragment and gets no hide call.
            if (previousFragment != null) {
                previousFragment.onHideInAlbum();
            }
            OnboardingStepFragment selectedFragment = m_pagerAdapter.getRegisteredFragment(pageIndex);
            if (selectedFragment != null) {
                selectedFragment.onShowInAlbum();
            }

            // Stored after the two calls so that the next page change knows which page to hide.
            m_selectedIndex = pageIndex;
        }

        private int                         m_selectedIndex;

        private final OnboardingViewPagerAdapter m_pagerAdapter;
    }



    /**
     * Private class that will create fragments for a specific pagerView
     */
    private class OnboardingViewPagerAdapter extends FragmentStatePagerAdapter {

        OnboardingViewPagerAdapter (@NotNull final FragmentManager fm, @NotNull final List<OnboardingStep> steps) {
            super(fm);
            m_steps = steps;
        }

        @Override
        public void destroyItem(@NotNull final ViewGroup container, final int position, Object object) {
            // Removing the record as the pager destroys a page keeps getRegisteredFragment from
            // handing out fragments that are no longer shown.
            m_registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }


        /*
         * Returns the Fragment registered at this position and null otherwise
         * This will return the currently known displayed fragments, i.e. the current and
         * the pages to each side (if they exist)
         */
        @Nullable
        public OnboardingStepFragment getRegisteredFragment(final int position) {
            if (m_registeredFragments.get(position) != null) {
                return m_registeredFragments.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return m_steps.size();
        }

        @Override
        public Fragment getItem(final int position) {
            // The superclass calls this only when it holds no fragment for the position, so
            // fragments are created per step as pages come into range.
            return OnboardingStepFragment.newInstance(m_steps.get(position));
        }

        @Override
        public Object instantiateItem(@NotNull final ViewGroup container, final int position) {
            // The superclass either reuses a fragment it still holds for this position or builds
            // one through getItem, and either way it is recorded so the scroll listener can reach
            // it.
            final OnboardingStepFragment fragment = (OnboardingStepFragment) super.instantiateItem(container, position);
            m_registeredFragments.append(position, fragment);
            return fragment;
        }

        protected final SparseArray<OnboardingStepFragment> m_registeredFragments = new SparseArray<OnboardingStepFragment>();

        @NotNull
        private List<OnboardingStep>  m_steps;
    }
}
