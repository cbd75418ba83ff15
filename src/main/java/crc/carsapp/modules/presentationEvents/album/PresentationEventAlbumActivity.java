/*
 * Shows an album of presentation events taken from shared data stored under this class's name, one
 * pager page per event. The event classifications and the id of the event to open come in on the
 * launching intent. When event feedback is enabled, a formats config is fetched, and each update
 * is pushed to every registered item fragment. A spinner dialog is shown while the map loads and
 * is closed through dismissProgressDialog. If there are no events or no selected id, a message
 * dialog is shown instead, and its result closes the album.
 */
package crc.carsapp.modules.presentationEvents.album;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.modules.presentationEvents.collections.PresentationEventCollection;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Presentation Event album
 *
 */
public class PresentationEventAlbumActivity extends AlbumActivity implements Fetchable.FetchableListener, UserMessageDialogFragment.UserMessageDialogFragmentListener
{

	private static final String LOG_TAG = "PresentationEventAlbumActivity";

	/**
	 * Selected id
	 */
	public static final String EVENT_REPORT_ALBUM_SELECTED_ID_KEY = "selectedId";

	/**
	 * Event classifications
	 */
	public static final String EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY = "eventClassifications";

    /**
     * Possible Event Classifications.
     */
    @NotNull
    private ArrayList<String> m_eventClassifications = new ArrayList<>();

    /**
     * Feedback Summary Formats Config (helper class that will fetch all classes for summary format)
     */
    @Nullable
    private FeedbackSummaryFormatsConfig m_formatsConfig;

    /**
     * Request code
     */
    public static final int PRESENTATION_EVENT_ACTIVITY_REQUEST_CODE = 11;


    /**
     * Created in onCreate only when the collection has events; it is null before that, when there
     * are no events, and after dismissProgressDialog.
     */
    @Nullable
    private ProgressDialog m_eventMapProgressDialog;

	@Nullable
	public FeedbackSummaryFormatsConfig getFormatsConfig()
	{
		// Returns null when feedback is disabled, so no config exists, and also while the fetch
		// has not completed. Callers only ever see a fetched config.
		if(m_formatsConfig!=null && m_formatsConfig.isFetched())
		{
			return m_formatsConfig;
		}
		return null;
	}

	@NotNull
	public ArrayList<String> getEventClassifications()
    {
        return m_eventClassifications;
    }

	@Override
	@NotNull
	public SupportMapFragment getMapFragment()
	{
		// Built lazily once and reused on later calls. Every gesture and zoom control is off, so
		// the map is a fixed view. Retaining the instance keeps it across activity recreation.
		if(m_mapFragment == null)
		{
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

	@Override
	@Nullable
	public Fragment getCurrentItemFragment()
	{
		int position = m_viewPager.getCurrentItem();
		// Looks up the fragment the adapter registered for the current page, so this is null if
		// that page has not been instantiated.
		return ((PresentationEventAlbumPagerAdapter) m_viewPager.getAdapter()).getRegisteredFragment(position);
	}

    /**
     * Dismiss progress dialog used for loading map
     */
    public void dismissProgressDialog()
    {
        // Dismisses only a dialog that is still showing. The field is cleared either way, so
        // createEventAlbumDialog can later build a fresh one.
        if(m_eventMapProgressDialog != null && m_eventMapProgressDialog.isShowing())
        {
            m_eventMapProgressDialog.dismiss();

        }
        m_eventMapProgressDialog = null;
    }

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Extract event classifications
		Intent receivedIntent = getIntent();
        // This replaces the initial empty list with the intent's list. Intent returns null for an
        // extra that was never put.
        m_eventClassifications = receivedIntent.getStringArrayListExtra(EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY);

		// First fetch local collection
		Object collectionObj = SharedDataWrapper.getInstance().getData(getClass().getName());
		// Then if none was found, or it's the wrong type, create an empty one
		PresentationEventCollection presentationEventCollection;
		// Anything other than a PresentationEventCollection under this key falls back to an empty
		// collection. That collection has no models, which leads to the error dialog below.
		if(collectionObj != null && collectionObj instanceof PresentationEventCollection)
		{
			presentationEventCollection = (PresentationEventCollection)collectionObj;
		}
		else
		{
			presentationEventCollection = new PresentationEventCollection(null,null, null, null);
		}

		// Fetch feedback summary formats config (helper to know all possible styles)
		initFeedbackSummaryFormatsConfig();

		// Create progress dialog to tell user that map is loading
		if(presentationEventCollection.getAllModels().size() > 0)
		{
			// The spinner is only worth showing when there is at least one event whose map will
			// load.
			createEventAlbumDialog();
		}

		// Set up pager with the collection
		PresentationEventAlbumPagerAdapter pagerAdapter = new PresentationEventAlbumPagerAdapter(getSupportFragmentManager(), presentationEventCollection);
		m_viewPager.setAdapter(pagerAdapter);
		// This listener makes the newly selected page's web view visible.
		m_viewPager.addOnPageChangeListener(new OnPresentationEventAlbumViewScrollListener(this, pagerAdapter));

        List<PresentationEventItem> models = presentationEventCollection.getAllModels();
        String centerOnId = receivedIntent.getStringExtra(EVENT_REPORT_ALBUM_SELECTED_ID_KEY);
        // The message dialog is shown only when there are no events or no selected id. An id that
        // matches no event leaves the pager on its first page with no dialog.
        if(models.size()>0 && centerOnId!=null)
        {
            // Find position of the selected id and move to it
            for(int i = 0; i < models.size(); i++)
            {
                if(centerOnId.equals(models.get(i).getPresentationId()))
                {
                    // Passing false jumps straight to the page without a smooth-scroll animation,
                    // and the return skips the rest of onCreate once the match is found.
                    m_viewPager.setCurrentItem(i, false);
                    return;
                }
            }
        }
        else
        {
            DialogMessageData messageData = new DialogMessageData();
            messageData.setTitle(getResources().getString(R.string.cannot_load_event_album_title));
            messageData.setDetailMessage(getResources().getString(R.string.cannot_load_event_album_body));
            UserMessageDialogFragment dialogFragment = UserMessageDialogFragment.newInstance(messageData);
            dialogFragment.setListener(this);
            dialogFragment.show(this.getSupportFragmentManager(), "UserMessageDialogFragment");
        }
	}

    @Override
    public void onUserMessageDialogResult(int requestCode, boolean success)
    {
        // Every dialog result closes the album, whatever its success flag or request code.
        closeAlbum(null);
    }

	@Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data)
    {
		// Update format
		AbstractAlbumPagerAdapter.FragmentIterator iterator = ((PresentationEventAlbumPagerAdapter)(m_viewPager.getAdapter())).getFragmentIterator();
		// Only fragments the adapter has registered receive the config. Pages instantiated later
		// are not updated by this loop.
		while(iterator.hasNext())
		{
			((PresentationEventAlbumItemFragment)iterator.next()).setFeedbackSummaryFormatsConfig(m_formatsConfig);
		}
    }

	/**
	 * Fetchable hit an error while fetching formats config
	 * @param fetchable
	 * @param errorCode
	 */
	@Override
	public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode)
	{
		// A failure is only logged. m_formatsConfig stays unfetched, so getFormatsConfig keeps
		// returning null.
		CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback summary formats config failed. Error code is " + errorCode);
	}

	/**
	 * Helper method to fetch FeedbackSummaryFormatsConfig (which will get list of possible formats for summary)
	 */
	private void initFeedbackSummaryFormatsConfig()
	{
		// Only do this if event feedback is enabled
		if(!AppModuleConfigurator.isEventFeedbackEnabled(this))
		{
			// With feedback disabled, m_formatsConfig stays null and no fetch listener is
			// registered, so onFetchableUpdate is never triggered from here.
			return;
		}

		// Otherwise grab the formats
		m_formatsConfig = new FeedbackSummaryFormatsConfig();
		// Registering before fetch means the listener is already in place when the fetch reports
		// its result.
		m_formatsConfig.addListener(this);
		m_formatsConfig.fetch(this);
	}

    /**
     * Create a progress dialog that will tell user map is loading
     */
    private void createEventAlbumDialog()
    {
        // The null guard stops a second spinner from being stacked on one that is already open.
        if(m_eventMapProgressDialog == null)
        {
            m_eventMapProgressDialog = new ProgressDialog(this);
            m_eventMapProgressDialog.setMessage(getString(R.string.loading_map_for_event));
            m_eventMapProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_eventMapProgressDialog.setIndeterminate(true);
            m_eventMapProgressDialog.show();
        }
    }

	@Override
	public void onDestroy()
	{
		// The page listener is removed and the spinner dismissed before the activity is torn down,
		// so neither outlives it.
		m_viewPager.clearOnPageChangeListeners();
		dismissProgressDialog();
		super.onDestroy();
	}
}
