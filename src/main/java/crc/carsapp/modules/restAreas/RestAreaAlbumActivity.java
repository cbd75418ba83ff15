/*
 * Shows a swipeable album of rest areas. onCreate takes a RestAreaCollection stored in
 * SharedDataWrapper under this class's name, or an empty one, and gives it to a
 * RestAreaAlbumPagerAdapter on the inherited view pager. It then jumps to the page whose rest area
 * id matches the intent's selected id. If an id was given but the collection is empty, a message
 * dialog appears, and its result closes the album. When the location client connects, the current
 * page is asked for the user's location, and getMapFragment lazily builds a single static hybrid
 * map fragment that later calls reuse.
 */
package crc.carsapp.modules.restAreas;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnRestAreaAlbumScrollListener;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestAreaAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {
    /**
     * Intent extra holding the id of the rest area to open first; when it is absent the value read
     * is -1 and the pager keeps its default page.
     */
    public static final String REST_AREA_ALBUM_SELECTED_ID_KEY = "selectedId";

    private static final String LOG_TAG = "RestAreaAlbumActivity";

    @Override protected void onCreate (@Nullable Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        Intent intent = getIntent();
        SharedDataWrapper sdWrapper = SharedDataWrapper.getInstance();
        // The lookup key is the runtime class name, so the launching code must store the
        // collection under exactly that name.
        Object data = sdWrapper.getData(getClass().getName());

        RestAreaCollection collection;
        // instanceof already rejects null; any other type also falls back to an empty collection,
        // so the adapter always receives one.
        if ( data != null && data instanceof RestAreaCollection )
            collection = (RestAreaCollection) data;
        else
            collection = new RestAreaCollection();

        RestAreaAlbumPagerAdapter adapter = new RestAreaAlbumPagerAdapter(getSupportFragmentManager(), collection);

        m_viewPager.setAdapter(adapter);

        // The listener is given the adapter so it can reach page fragments; onDestroy removes it
        // again.
        m_viewPager.addOnPageChangeListener(new OnRestAreaAlbumScrollListener(this, adapter));

        int selectedId = intent.getIntExtra(REST_AREA_ALBUM_SELECTED_ID_KEY, -1);
        // Returning here also skips the empty-data dialog below, so that message appears only when
        // a specific rest area was requested.
        if ( selectedId == -1 ) {
            return;
        }

        List<RestArea> list = collection.getAllModels();
        if ( list.size() > 0 ) {
            // Linear search by id; the first match wins, and no match leaves the pager where it is
            // without any message.
            for ( int index = 0; index < list.size(); index++ ) {
                if ( selectedId == list.get(index).getId() ) {
                    // false jumps straight to the page with no scroll animation.
                    m_viewPager.setCurrentItem(index, false);
                    return;
                }
            }
        } else {
            // No rest area data is available. Let users know.
            CrcLogger.LOG_INFO(LOG_TAG, "Rest Area Album opened, but there was no rest area data. Letting user know.");
            DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_rest_area_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_rest_area_album_body));

            UserMessageDialogFragment diag = UserMessageDialogFragment.newInstance(messageData);
            diag.setListener(this);
            diag.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override protected void onDestroy () {
        // Listeners are detached before the base teardown so no page-change callback reaches a
        // destroyed activity.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    @Override public void onConnected (@Nullable Bundle connection_hint) {
        super.onConnected(connection_hint);
        // The cast assumes every page is a RestAreaAlbumItemBaseFragment; the null check covers
        // the case where no page fragment is current.
        RestAreaAlbumItemBaseFragment itemFragment = (RestAreaAlbumItemBaseFragment) getCurrentItemFragment();
        if ( itemFragment != null ) {
            // false keeps the request silent, so no dialog appears if the location is still
            // unknown.
            itemFragment.requestUserLocation(false);
        }
    }

    /**
     * Whichever button was pressed, dismissing the no-data dialog closes the album.
     */
    @Override public void onUserMessageDialogResult (int request_code, boolean positive_button_clicked) {
        closeAlbum(null);
    }

    @Override
    @NotNull public SupportMapFragment getMapFragment () {
        // Built only on first call; with every gesture and control turned off the map acts as a
        // static preview, and retaining the instance keeps it across configuration changes.
        if ( m_mapFragment == null ) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(false);
            options.mapType(GoogleMap.MAP_TYPE_HYBRID);

            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }
        return m_mapFragment;
    }
}
