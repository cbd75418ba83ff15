/*
 * Hosts a swipeable album of event reports, each page an EventAlbumItemFragment beside a shared,
 * non-interactive map. onCreate reads the report collection stored in SharedDataWrapper under this
 * class's name, builds the pager adapter, and jumps to the report whose id came in the intent, or
 * else shows a message that closes the album. When event feedback is enabled it also fetches a
 * FeedbackSummaryFormatsConfig and, on each update, hands it to every registered page fragment. A
 * spinner shown while reports exist stays up until dismissProgressDialog runs or the activity is
 * destroyed.
 */
package crc.carsapp.modules.eventReports;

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
import crc.carsapp.listeners.OnEventAlbumViewScrollListener;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.models.EventReport;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventReportAlbumActivity extends AlbumActivity implements Fetchable.FetchableListener, UserMessageDialogFragment.UserMessageDialogFragmentListener {

  public static final String EVENT_REPORT_ALBUM_SELECTED_ID_KEY = "selectedId";
  public static final String EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY = "eventClassifications";

  private static final String LOG_TAG = "EventReportAlbumActivity";

  @NotNull
  private ArrayList<String> m_eventClassifications;
  @Nullable private ProgressDialog m_eventMapProgressDialog;
  @Nullable private FeedbackSummaryFormatsConfig m_formatsConfig;

  @Nullable
  public FeedbackSummaryFormatsConfig getFormatsConfig() {
    //We only want to use this once it has been fetched
    if (m_formatsConfig == null || !m_formatsConfig.isFetched()) {
      return null;
    }
    return m_formatsConfig;
  }

  @NotNull
  public ArrayList<String> getEventClassifications() {
    return m_eventClassifications;
  }

  @Override
  @NotNull
  public SupportMapFragment getMapFragment() {
    // Created once with every gesture and control off, so the map is a static preview.
    // setRetainInstance keeps the same fragment across configuration changes.
    if(m_mapFragment == null) {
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
  public Fragment getCurrentItemFragment() {
    // May return null, per its annotation, when no fragment is registered for the current page.
    int position = m_viewPager.getCurrentItem();
    EventAlbumPagerAdapter adapter = (EventAlbumPagerAdapter) m_viewPager.getAdapter();
    return adapter.getRegisteredFragment(position);
  }

  public void dismissProgressDialog() {
    if(m_eventMapProgressDialog != null && m_eventMapProgressDialog.isShowing()) {
      m_eventMapProgressDialog.dismiss();
    }
    // Cleared even when the dialog was not showing, so createEventAlbumDialog builds a fresh one
    // next time.
    m_eventMapProgressDialog = null;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    m_eventClassifications = intent.getStringArrayListExtra(EVENT_REPORT_ALBUM_EVENT_CLASSIFICATIONS_KEY);

    initFeedbackSummaryFormatsConfig();

    SharedDataWrapper sharedData = SharedDataWrapper.getInstance();
    // The report collection is handed over through SharedDataWrapper, keyed by this class's name.
    // A missing or wrongly typed value yields an empty collection.
    Object value = sharedData.getData(getClass().getName());
    EventReportCollection eventReportCollection;

    if(value != null && value instanceof EventReportCollection) {
      eventReportCollection = (EventReportCollection) value;
    } else {
      eventReportCollection = new EventReportCollection();
    }

    // The loading spinner is shown only when there are reports to display.
    if(eventReportCollection.getAllModels().size() > 0) {
      createEventAlbumDialog();
    }

    EventAlbumPagerAdapter adapter = new EventAlbumPagerAdapter(getSupportFragmentManager(), eventReportCollection);
    m_viewPager.setAdapter(adapter);
    m_viewPager.addOnPageChangeListener(new OnEventAlbumViewScrollListener(this, adapter));
    List<EventReport> eventReports = eventReportCollection.getAllModels();

    String selectedEventId = intent.getStringExtra(EVENT_REPORT_ALBUM_SELECTED_ID_KEY);
    // The message dialog is reached when the list is empty or no selected id was passed. If the id
    // matches no report, the pager stays on the first page and no dialog appears.
    if (eventReports.size() > 0 && selectedEventId != null) {
      for (int i = 0; i < eventReports.size(); i++) {
        if (selectedEventId.equals(eventReports.get(i).getId())) {
          m_viewPager.setCurrentItem(i, false);
          break;
        }
      }
    } else {
      CrcLogger.LOG_INFO(LOG_TAG, "Event Report Album opened, but there was no event report data. Letting user know.");
      DialogMessageData messageData = new DialogMessageData();
      messageData.setTitle(getResources().getString(R.string.cannot_load_event_album_title));
      messageData.setDetailMessage(getResources().getString(R.string.cannot_load_event_album_body));
      UserMessageDialogFragment fragment = UserMessageDialogFragment.newInstance(messageData);
      fragment.setListener(this);
      fragment.show(getSupportFragmentManager(), "UserMessageDialogFragment");
    }
  }

  @Override
  public void onDestroy() {
    // Detaches the page listener that was given this activity and the adapter, and dismisses any
    // spinner before teardown.
    m_viewPager.clearOnPageChangeListeners();
    dismissProgressDialog();
    super.onDestroy();
  }

  @Override
  public void onUserMessageDialogResult(int requestCode, boolean wasButtonAPositiveButton) {
    // Any button closes the album, whatever result is reported.
    closeAlbum(null);
  }

  @Override
  public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data) {
    // Called for the formats-config fetch registered in initFeedbackSummaryFormatsConfig. It
    // pushes the field, not the payload, to each fragment the adapter has registered, so pages
    // created later do not receive it here.
    EventAlbumPagerAdapter adapter = (EventAlbumPagerAdapter) m_viewPager.getAdapter();
    AbstractAlbumPagerAdapter.FragmentIterator fragmentIterator = adapter.getFragmentIterator();
    while(fragmentIterator.hasNext()) {
      EventAlbumItemFragment fragment = (EventAlbumItemFragment) fragmentIterator.next();
      fragment.setFeedbackSummaryFormatsConfig(m_formatsConfig);
    }
  }

  @Override
  public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
    CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event report collection failed. Error code is " + errorCode);
  }

  private void initFeedbackSummaryFormatsConfig() {
    // With feedback disabled the config stays null, and getFormatsConfig returns null.
    if (!AppModuleConfigurator.isEventFeedbackEnabled(this)) {
      return;
    }
    m_formatsConfig = new FeedbackSummaryFormatsConfig();
    m_formatsConfig.addListener(this);
    m_formatsConfig.fetch(this);
  }

  private void createEventAlbumDialog() {
    // Builds at most one spinner; a second call while one exists does nothing.
    if(m_eventMapProgressDialog == null) {
      m_eventMapProgressDialog = new ProgressDialog(this);
      m_eventMapProgressDialog.setMessage(getString(R.string.loading_map_for_event));
      m_eventMapProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      m_eventMapProgressDialog.setIndeterminate(true);
      m_eventMapProgressDialog.show();
    }
  }
}
