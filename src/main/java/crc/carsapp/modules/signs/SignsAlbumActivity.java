/*
 * Shows road signs as pages in a swipeable album. The sign collection comes from shared data
 * stored under this class's name, or a new collection when none is shared. It feeds a
 * SignsAlbumPagerAdapter, whose scroll listener is registered here and cleared in onDestroy. The
 * page for the sign id passed in the intent is selected. With no signs, a message dialog is shown
 * and its result closes the album.
 */
package crc.carsapp.modules.signs;

import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnCyclingContentAlbumViewScrollListener;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A <code>SignsAlbumActivity</code> is the activity that encapsulates the
 * layout and data models for showing Road Signs in a scrollable album view.
 *
 */
public class SignsAlbumActivity extends AlbumActivity implements
    UserMessageDialogFragment.UserMessageDialogFragmentListener {

	private static final String LOG_TAG = "SignsAlbumActivity";

	public static final String SIGNS_ALBUM_SELECTED_ID_KEY = "selectedId";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        RoadSignCollection collection;
        // Shared data is keyed by the full class name; anything absent or of another type falls
        // back to a new collection built with this activity.
        Object sharedData = SharedDataWrapper.getInstance().getData(getClass().getName());
        if (sharedData != null && sharedData instanceof RoadSignCollection) {
            collection = (RoadSignCollection)sharedData;
        } else {
            collection = new RoadSignCollection(this);
        }
        SignsAlbumPagerAdapter adapter = new SignsAlbumPagerAdapter(getSupportFragmentManager(), collection);
        m_viewPager.setAdapter(adapter);
        m_viewPager.addOnPageChangeListener(new OnCyclingContentAlbumViewScrollListener(this, adapter));

        String selectedId = getIntent().getStringExtra(SIGNS_ALBUM_SELECTED_ID_KEY);

        List<RoadSign> roadSigns = collection.getAllModels();
        // A selected id that matches no sign leaves the pager at its starting page; the first
        // match wins.
        if (roadSigns.size() > 0) {
            for (int i = 0; i < roadSigns.size(); i++) {
                if (roadSigns.get(i).getId().equals(selectedId)) {
                    // Found the selected sign
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Signs Album opened, but there was no signs data. Letting user know.");
            DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_signs_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_signs_album_body));
            UserMessageDialogFragment messageDialog = UserMessageDialogFragment.newInstance(messageData);
            // Registering this activity as listener routes the dialog's result to
            // onUserMessageDialogResult, which closes the album.
            messageDialog.setListener(this);
            messageDialog.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
	}

    @Override
    public void onDestroy() {
        // Listeners are removed before the rest of teardown so the pager no longer calls the
        // scroll listener it was given in onCreate.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    /**
     * Any result, whatever doNotAskAgain says, closes the album, since it has no signs to show.
     */
    @Override
    public void onUserMessageDialogResult(int result, boolean doNotAskAgain) {
	    // The user acknowledged the warning. Close the album.
	    closeAlbum(null);
    }
}
