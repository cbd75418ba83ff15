/*
 * Shows a swipeable album of static content items and opens it on the item whose id arrives in the
 * launching intent. The item collection is handed over through SharedDataWrapper under this
 * activity's class name. StaticContentAlbumPagerAdapter builds one StaticContentAlbumItemFragment
 * page per item. When there are no items or no selected id, a message dialog is shown instead, and
 * any answer to it closes the album. When the location client connects, the visible page is asked
 * for the user's location without an alert on failure.
 */
package crc.carsapp.modules.staticContent;

import android.content.Intent;
import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnMapAlbumScrollListener;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

import org.jetbrains.annotations.Nullable;

//------------------------------------------------------------------------------
/**
 * Activity class for viewing details of static content in a map album view.
 *
 */
public class StaticContentAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener
{
//------------------------------------------------------------------------------
// Constants
//------------------------------------------------------------------------------

    private static final String LOG_TAG = "StaticContentAlbumActivity";

    /**
     * Intent extra key whose value is matched against StaticContentItem.getId() to choose the
     * opening page.
     */
    public static final String STATIC_CONTENT_ALBUM_SELECTED_ID_KEY = "selectedId";

//------------------------------------------------------------------------------
// Class Methods
//------------------------------------------------------------------------------

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // First, load the collection from shared data
        Object sharedData = SharedDataWrapper.getInstance().getData(getClass().getName());
        StaticContentCollection itemCollection;
        // A missing value or one of another type falls back to an empty collection, which then
        // leads to the no-content dialog below.
        if (sharedData != null && sharedData instanceof StaticContentCollection)
        {
            itemCollection = (StaticContentCollection) sharedData;
        } else
        {
            itemCollection = new StaticContentCollection();
        }

        // Next, initialize the view pager with the collection
        StaticContentAlbumPagerAdapter pagerAdapter = new StaticContentAlbumPagerAdapter(this.getSupportFragmentManager(), itemCollection);
        m_viewPager.setAdapter(pagerAdapter);
        // The scroll listener is given the same adapter instance the pager uses, so both work from
        // the same pages.
        m_viewPager.addOnPageChangeListener(new OnMapAlbumScrollListener(this, pagerAdapter));

        // Finally, configure the view pager with the initial item that was selected
        List<StaticContentItem> collectionItems = itemCollection.getAllModels();
        Intent callingIntent = getIntent();
        String selectedItemId = callingIntent.getStringExtra(STATIC_CONTENT_ALBUM_SELECTED_ID_KEY);

        // The dialog branch runs when either the list is empty or the id extra is absent, so a
        // non-empty album opened without an id also shows the no-content message.
        if (collectionItems.size() > 0 && selectedItemId != null)
        {
            // Only go to a position in the view pager that exists in the backing collection.
            for (int i = 0; i < collectionItems.size(); i++)
            {
                StaticContentItem item = collectionItems.get(i);

                // An id that matches no item leaves the pager on its starting page; if ids repeat,
                // the first match wins.
                if (selectedItemId.equals(item.getId()))
                {
                    // Passing false jumps straight to the page without a scroll animation.
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Static Content Album opened, but there was no static content data. Letting user know.");

            // Let the user know they can't view any static content and exit
            DialogMessageData content = new DialogMessageData();
            content.setTitle(getResources().getString(R.string.cannot_load_static_content_album_title));
            content.setDetailMessage(getResources().getString(R.string.cannot_load_static_content_album_body));
            UserMessageDialogFragment fragment = UserMessageDialogFragment.newInstance(content);
            fragment.setListener(this);
            fragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onDestroy()
    {
        // The listeners are cleared before super.onDestroy, so the scroll listener that was given
        // this activity is no longer called while the pager is torn down.
        m_viewPager.clearOnPageChangeListeners();

        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        super.onConnected(bundle);

        // The cast relies on the adapter creating only StaticContentAlbumItemFragment pages; null
        // means no page is current yet.
        StaticContentAlbumItemFragment fragment = (StaticContentAlbumItemFragment) getCurrentItemFragment();
        if (fragment != null)
            fragment.requestUserLocation(false);
    }

    @Override
    public void onUserMessageDialogResult(int requestCode, boolean wasPositiveButtonSelected)
    {
        // Either button closes the album, since the dialog is only shown when there is nothing to
        // display.
        closeAlbum(null);
    }
}
