package crc.carsapp.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.carsapp.R;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the album screens: a pager of album item fragments with previous, next and close
 * controls. Subclasses set the adapter and scroll listener on m_viewPager after super.onCreate.
 * The album owns a single map fragment that the scroll listeners move to the page being shown.
 */
public class AlbumActivity extends LocationClientActivity {

    protected ViewPager m_viewPager;

    @Nullable
    protected SupportMapFragment m_mapFragment;

    private ImageView m_previousButton;
    private ImageView m_nextButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.tellme_album);

        m_viewPager = (ViewPager) findViewById(R.id.album_view_pager);

        final Button closeButton = (Button) findViewById(R.id.album_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                closeAlbum(v);
            }
        });

        m_previousButton = (ImageView) findViewById(R.id.album_previous_btn);
        m_previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                int currentItem = m_viewPager.getCurrentItem();
                // Stops at the first page instead of requesting index -1.
                if (currentItem > 0) {
                    m_viewPager.setCurrentItem(currentItem - 1);
                }
            }
        });

        m_nextButton = (ImageView) findViewById(R.id.album_next_btn);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                int currentItem = m_viewPager.getCurrentItem();
                PagerAdapter adapter = m_viewPager.getAdapter();
                if (adapter != null && currentItem < adapter.getCount() - 1) {
                    m_viewPager.setCurrentItem(currentItem + 1);
                }
            }
        });
    }

    /**
     * Runs after the subclass's onCreate has set the adapter and the first page, which the scroll
     * listener does not report.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setPreviousAndNextButtonVisibility();
    }

    /**
     * Hides "previous" on the first page and "next" on the last. Without an adapter both are
     * hidden.
     */
    public void setPreviousAndNextButtonVisibility() {
        final PagerAdapter adapter = m_viewPager.getAdapter();
        final int count = (adapter != null) ? adapter.getCount() : 0;
        final int currentItem = m_viewPager.getCurrentItem();
        m_previousButton.setVisibility(currentItem == 0 ? View.INVISIBLE : View.VISIBLE);
        m_nextButton.setVisibility(currentItem >= count - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * @return the fragment of the page being shown, or null when there is no adapter or the page
     * is not registered yet
     */
    @Nullable
    public Fragment getCurrentItemFragment() {
        final PagerAdapter adapter = m_viewPager.getAdapter();
        if (adapter instanceof AbstractAlbumPagerAdapter) {
            return ((AbstractAlbumPagerAdapter) adapter).getRegisteredFragment(m_viewPager.getCurrentItem());
        }
        return null;
    }

    /**
     * The album's single map. It is display-only, with every gesture and control off, and
     * retained so configuration changes reuse it.
     */
    @NotNull
    public SupportMapFragment getMapFragment() {
        if (m_mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(false);
            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }
        return m_mapFragment;
    }

    /**
     * Closes the album. Called by the close button and by subclasses.
     *
     * @param v the close button, or null
     */
    public void closeAlbum(@Nullable View v) {
        finish();
    }
}
