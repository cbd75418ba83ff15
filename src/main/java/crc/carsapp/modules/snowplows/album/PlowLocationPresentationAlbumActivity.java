/*
 * Album of plow locations. onCreate takes a PlowLocationPresentationCollection from
 * SharedDataWrapper under this class's name, gives it to a pager adapter and opens the page whose
 * presentation id matches the intent's selectedId extra. With no items or no id it shows a message
 * dialog instead, and closing that dialog closes the album. The map fragment it hands out has the
 * compass, zoom controls and the rotate, scroll, tilt and zoom gestures turned off. The
 * page-change listener added in onCreate is removed again in onDestroy.
 */
package crc.carsapp.modules.snowplows.album;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.modules.snowplows.collections.PlowLocationPresentationCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlowLocationPresentationAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {
    private static final String LOG_TAG = "PlowLocationPresentationAlbumActivity";
    public static final int PLOW_LOCATION_PRESENTATION_ALBUM_ACTIVITY_REQUEST_CODE = 17;
    public static final String PLOW_LOCATION_ALBUM_SELECTED_ID_KEY = "selectedId";

    @Override
    @NotNull
    public SupportMapFragment getMapFragment() {
        // Created on first call and cached in m_mapFragment, so every later call returns the same
        // instance.
        if (m_mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(false);
            m_mapFragment = SupportMapFragment.newInstance(options);
            // Keeps this fragment instance across configuration changes such as rotation instead
            // of recreating the map.
            m_mapFragment.setRetainInstance(true);
        }
        return m_mapFragment;
    }

    @Override
    @Nullable
    public Fragment getCurrentItemFragment() {
        int currentPageIndex = m_viewPager.getCurrentItem();
        // The cast relies on onCreate having set a PlowLocationPresentationAlbumPagerAdapter, and
        // the fragment returned may be null if that page has not been instantiated.
        PlowLocationPresentationAlbumPagerAdapter pagerAdapter = (PlowLocationPresentationAlbumPagerAdapter) m_viewPager.getAdapter();
        return pagerAdapter.getRegisteredFragment(currentPageIndex);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        PlowLocationPresentationCollection items;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Looked up by this class's full name. A missing or wrongly typed value is logged and
        // replaced by a blank collection with no snowplows and no cameras.
        Object data = SharedDataWrapper.getInstance().getData(getClass().getName());
        if (data != null && (data instanceof PlowLocationPresentationCollection)) {
            items = (PlowLocationPresentationCollection) data;
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "The shared data collection is either null or not the correct type. Creating a blank collection.");
            items = new PlowLocationPresentationCollection(new ArrayList(0), null, new SnowplowCollection());
        }
        PlowLocationPresentationAlbumPagerAdapter pagerAdapter = new PlowLocationPresentationAlbumPagerAdapter(getSupportFragmentManager(), items);
        m_viewPager.setAdapter(pagerAdapter);
        // The listener is given the same adapter so it can reach each registered page fragment
        // when the page changes.
        m_viewPager.addOnPageChangeListener(new OnPlowLocationPresentationAlbumViewScrollListener(this, pagerAdapter));
        List<PlowLocationPresentationItem> allModels = items.getAllModels();
        String selectedId = intent.getStringExtra(PLOW_LOCATION_ALBUM_SELECTED_ID_KEY);
        // An empty album or a missing selectedId makes the page choice impossible, so the user
        // gets an error dialog and onCreate stops here with the adapter already set.
        if (allModels.size() <= 0 || selectedId == null) {
            DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_plow_location_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_plow_location_album_body));
            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(messageData);
            userMessageDialogFragment.setListener(this);
            userMessageDialogFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
            return;
        }
        int sizeCount = allModels.size();
        // Linear scan for the first item whose presentation id equals selectedId. With ids [a, b,
        // c] and selectedId "b", i = 1 is shown without animation. If nothing matches, the pager
        // keeps its current page.
        for (int i = 0; i < sizeCount; i++) {
            if (selectedId.equals(allModels.get(i).getPresentationId())) {
                m_viewPager.setCurrentItem(i, false);
                return;
            }
        }
    }

    @Override
    public void onUserMessageDialogResult(int inRequestCode, boolean inUserTappedDismiss) {
        // Closes the album whatever the request code or button, so the error dialog always ends
        // the activity.
        closeAlbum(null);
    }

    @Override
    public void onDestroy() {
        // Done before the base teardown so the listener, which holds this activity, is dropped
        // from the pager.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }
}
