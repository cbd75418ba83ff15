package crc.carsapp.modules.rwis;

import android.content.Intent;
import android.os.Bundle;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.listeners.OnCyclingContentAlbumViewScrollListener;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Album of weather station reports.
 **/
@SuppressWarnings("unused")
public class RwisAlbumActivity extends AlbumActivity implements UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    private static final String LOG_TAG = "RwisAlbumActivity";

    /**
     * Intent extra holding the id of the station to show first.
     */
    public static final String RWIS_ALBUM_SELECTED_ID_KEY = "selectedId";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle a_savedInstanceState)
    {
        // super calls onCreate of activity too, what we want.
        super.onCreate(a_savedInstanceState);

        Intent intent = getIntent();

        // Grab the station collection from shared data wrapper
        Object obj = SharedDataWrapper.getInstance().getData(getClass().getName());

        RwisCollection rwisCollectionModel;
        if(obj != null && obj instanceof RwisCollection)
        {
            rwisCollectionModel = (RwisCollection)obj;
        }
        else
        {
            rwisCollectionModel = new RwisCollection();
        }

        RwisAlbumPagerAdapter rwisAlbumPagerAdapter = new RwisAlbumPagerAdapter(getSupportFragmentManager(), rwisCollectionModel);
        m_viewPager.setAdapter(rwisAlbumPagerAdapter);
        m_viewPager.addOnPageChangeListener(
            new OnCyclingContentAlbumViewScrollListener(this, rwisAlbumPagerAdapter));

        // -1 doubles as "no selection", so a station whose id is -1 cannot be preselected.
        int selectedId = intent.getIntExtra(RWIS_ALBUM_SELECTED_ID_KEY, -1);

        // if there was a problem getting info out of intent, we don't know what the user
        // wants to see (or the developer messed up, same thing)
        if(selectedId == -1) { return; }

        // find the station the user selected by the id retrieved from the intent.
        List<StationReport> stationReportList = rwisCollectionModel.getAllModels();

        // The empty-data dialog is only reached when a selection id was supplied. Without one, the
        // early return above skips it.
        if(stationReportList.size() > 0)
        {
            // The first station with a matching id wins. If none matches, the pager stays on its
            // first page.
            for (int i = 0; i < stationReportList.size(); i++)
            {
                if (selectedId == stationReportList.get(i).getStationId())
                {
                    // false jumps straight to the page without a scroll animation.
                    m_viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
        else
        {
            // There was no info to put into the album, nothing to do, let the user know
            CrcLogger.LOG_INFO(LOG_TAG, "RWIS Album opened, but there was no weather station data. Letting user know.");

            DialogMessageData dialogData = new DialogMessageData();

            dialogData.setTitle(getResources().getString(R.string.cannot_load_rwis_album_title));
            dialogData.setDetailMessage(getResources().getString(R.string.cannot_load_rwis_album_body));

            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogData);
            // The listener closes the album when the dialog is dismissed, so an empty album is not
            // left open.
            userMessageDialogFragment.setListener(this);
            userMessageDialogFragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onDestroy()
    {
        // Remove page listeners so they don't leak.
        m_viewPager.clearOnPageChangeListeners();

        // The page listeners are cleared before the superclass tears down.
        super.onDestroy();
    }

    @Override
    public void onUserMessageDialogResult(int a_id, boolean a_pressedOk)
    {
        // Close the album once the user dismisses the message.
        closeAlbum(null);
    }
}
