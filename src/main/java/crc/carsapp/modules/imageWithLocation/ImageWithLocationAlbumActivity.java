/*
 * Opens a paged album of located images and jumps to the image whose id was passed in the
 * launching intent. The collection is taken from SharedDataWrapper under this activity's class
 * name. If it is absent or empty, or no id was given, a message dialog is shown instead, and its
 * result closes the album. The page change listener attached in onCreate is removed again in
 * onDestroy.
 */
package crc.carsapp.modules.imageWithLocation;

import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnCyclingContentAlbumViewScrollListener;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ImageWithLocationAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener {
    private static final String LOG_TAG = "ImageWithLocationAlbumActivity";

    public static final String IMAGE_WITH_LOCATION_ALBUM_SELECTED_ID_KEY = "selectedId";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        CrcLogger.LOG_INFO(LOG_TAG, "Creating the Image With Location Album");

        // m_viewPager is only touched after the base onCreate has run.
        super.onCreate(savedInstanceState);

        final String selectedId = getIntent().getStringExtra(IMAGE_WITH_LOCATION_ALBUM_SELECTED_ID_KEY);
        // The data is looked up by the runtime class name, so whatever launches this activity must
        // store the collection under that exact key.
        final Object sharedData = SharedDataWrapper.getInstance().getData(this.getClass().getName());

        ImageWithLocationCollection imageCollection = null;
        // instanceof already rejects null, so any missing or wrongly typed data falls through to
        // the warning branch.
        if (sharedData != null && sharedData instanceof ImageWithLocationCollection) {
            imageCollection = (ImageWithLocationCollection) sharedData;
        } else
            CrcLogger.LOG_WARNING(LOG_TAG, "Can't open album with null image collection");

        // Substituting an empty collection makes the size check below fail, which routes this case
        // to the error dialog.
        if (imageCollection == null)
            imageCollection = new ImageWithLocationCollection();

        final List<ImageWithLocation> selectedCollection = imageCollection.getAllModels();
        // An empty list, a null id or an empty id all take the dialog path.
        if (selectedCollection.size() > 0 && selectedId != null && !selectedId.isEmpty()) {
            final ImageWithLocationAlbumPagerAdapter adapter = new ImageWithLocationAlbumPagerAdapter(
                    getSupportFragmentManager(),
                    imageCollection);

            // Add the adapter
            m_viewPager.setAdapter(adapter);
            m_viewPager.addOnPageChangeListener(new OnCyclingContentAlbumViewScrollListener(this, adapter));

            // Scroll to the position in the image collection
            for (int i = 0; i < selectedCollection.size(); ++i) {
                final ImageWithLocation model = selectedCollection.get(i);
                if (selectedId.equals(model.getId())) {
                    // The search picks the first model with a matching id, so for ids [a, b, c]
                    // and a selected id of b the pager jumps to page 1. Passing false skips the
                    // animation, and if no id matches, the pager stays on its initial page.
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else {
            // Failed to load correctly, alert the user
            final DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_image_with_location_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_image_with_location_album_body));
            final UserMessageDialogFragment missingEventDialog = UserMessageDialogFragment.newInstance(messageData);
            missingEventDialog.setListener(this);
            missingEventDialog.show(getSupportFragmentManager(),
                    "UserMessageDialogFragment");
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Finished creating the Camera Album");
    }

    @Override
    public void onUserMessageDialogResult(int requestCode, boolean didAffirm) {
        // close the album
        closeAlbum(null);
    }

    @Override
    public void onDestroy() {
        // Clearing listeners before super.onDestroy drops the scroll listener, which was built
        // holding this activity and the adapter.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }
}
