/*
 * Shows one event report as a page of an album, with a title header, an HTML description in a web
 * view, and a map of the event's geometry plus any detours. The report arrives through the
 * fragment arguments. Once the activity exists, an EventMapFeature is restored from saved state or
 * fetched, and its fetch callback, posted to the UI thread, calls configureMap, which frames the
 * camera and draws markers, polylines, polygons and detour lines. When the description page
 * finishes loading and feedback is enabled, a feedback tree and summary are fetched; their results
 * drive JavaScript calls into the page, which calls back through startFeedback. Each camera idle
 * event clears the detour arrows and draws them again; the arrow polylines are kept in a shared
 * list so they can be removed.
 */
package crc.carsapp.modules.eventReports;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoUtils;
import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.feedback.FeedbackAggregateCountView;
import crc.carsapp.modules.feedback.FeedbackControllerFragment;
import crc.carsapp.modules.feedback.FeedbackControllerListener;
import crc.carsapp.modules.feedback.models.FeedbackSummary;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.modules.feedback.models.FeedbackTree;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ArrowHead;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.GetEventAlbumIconAsyncTask;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.eventreportskit.models.DetourInfo;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listens in three roles: fetch results for the map feature, feedback tree and feedback summary;
 * the outcome of the feedback controller; and camera idle events from the map.
 */
public class EventAlbumItemFragment extends MapAlbumItemFragment implements Fetchable.FetchableListener, FeedbackControllerListener, GoogleMap.OnCameraIdleListener
{
	private static final String LOG_TAG = "EventAlbumItemFragment";

	/**
	 * newInstance stores the report under this key and onCreate reads it back, so both must use
	 * the same key.
	 */
	private static final String EVENT_ALBUM_ITEM_EVENT_REPORT_KEY = "eventReport";
	/**
	 * titleForEventReport upper-cases both the id and these namespace names, so the match ignores
	 * case.
	 */
	private static final String WAZE_ALERT_NAMESPACE = "WazeAlerts";
	private static final String WAZE_JAMS_NAMESPACE = "WazeJams";
    /**
     * onCreateView compares the report priority with this value to switch the page and header to
     * the high-impact colours.
     */
    private static final int EVENT_HIGH_IMPACT_PRIORITY = 1;
	/**
	 * Loaded as a URL into the web view once the feedback tree has been fetched, which runs that
	 * function inside the description page.
	 */
	private static final String SHOW_SUBMIT_FEEDBACK_JAVASCRIPT = "javascript:showFeedbackBtn()";
	private static final boolean SHOW_FIXED_ARROW_SIZE = true;

	//Detour line width on event album
	private static final float DETOUR_POLYLINE_WIDTH = 3;
	private static final float MAX_MAP_ZOOM_SIZE = 21; //Generally this value would be max zoom size
	/**
	 * calculateDesiredArrowSize returns this value as the arrow size in screen pixels.
	 */
	private static final float DEFAULT_ARROW_SIZE = 30; //The number of pixels an arrow is by default, this is for the max zoom
	/**
	 * Arrows are drawn only if the arrow size is no more than 5% of the detour's on-screen length;
	 * with a 30 pixel arrow the detour must be at least 600 pixels long.
	 */
	private static final float MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE = 0.05f;

	private static final float ARROW_HEAD_MIN_SIZE = 10;
	private static final float ARROW_HEAD_MAX_SIZE = 100;

    /**
     * Set in onCreate from the arguments and read by nearly every other method.
     */
    @NotNull private EventReport m_eventReport;
	/**
	 * Either restored from saved state or created and fetched in onActivityCreated;
	 * onSaveInstanceState writes it back so a recreated fragment can skip the fetch.
	 */
	@Nullable private EventMapFeature m_eventMapFeature;
	/**
	 * Created in onCreate, so it posts to the thread that ran onCreate; fetch results and
	 * JavaScript callbacks are posted through it before they touch views.
	 */
	@NotNull private Handler m_uiThreadHandler;
	@NotNull private WebView m_webView;
	/**
	 * Callbacks compare fetchables with these fields by identity to decide which result has
	 * arrived.
	 */
	@Nullable private FeedbackTree m_feedbackTree;
	/**
	 * renderFeedbackSummary sets this to null after use, so each fetched summary is rendered at
	 * most once.
	 */
	@Nullable private FeedbackSummary m_feedbackSummary;
	/**
	 * Created on demand by getFeedbackControllerFragment and set back to null after a submission
	 * or cancel, so the next startFeedback builds a new controller.
	 */
	@Nullable private FeedbackControllerFragment m_feedbackControllerFragment;
	@Nullable private FeedbackSummaryFormatsConfig m_feedbackSummaryFormatsConfig;
	/**
	 * Filled by drawArrowsOnDetour and emptied by clearExistingDetourArrows, which removes each
	 * stored polyline from the map.
	 */
	@Nullable private ArrayList<Polyline> m_arrowPolylinesOnDetourSet; //This stores the arrows being drawn on the detours

	/**
	 * Puts the report into the arguments bundle so a recreated fragment can read it back in
	 * onCreate; setRetainInstance keeps this instance across configuration changes.
	 */
	public static EventAlbumItemFragment newInstance(@NotNull EventReport a_eventReport)
	{
		EventAlbumItemFragment albumItemFragment = new EventAlbumItemFragment();
		albumItemFragment.setRetainInstance(true);
		Bundle args = new Bundle(1);
		args.putParcelable(EVENT_ALBUM_ITEM_EVENT_REPORT_KEY, a_eventReport);
		albumItemFragment.setArguments(args);
		return albumItemFragment;
	}

	@NotNull
	private FeedbackControllerFragment getFeedbackControllerFragment()
	{
		// The controller is added by tag with no container view; executePendingTransactions runs
		// the add at once so the caller can call start() on an attached fragment.
		if(m_feedbackControllerFragment == null)
		{
			m_feedbackControllerFragment = FeedbackControllerFragment.newInstance(m_eventReport, m_feedbackTree);
			m_feedbackControllerFragment.setListener(this);
			FragmentManager fragmentManager = getChildFragmentManager();
			fragmentManager.beginTransaction().add(m_feedbackControllerFragment, "feedbackController").commit();
			fragmentManager.executePendingTransactions();
		}

		return m_feedbackControllerFragment;
	}

	/**
	 * renderFeedbackSummary returns early until both the summary and this config are fetched, so
	 * these two may arrive in either order.
	 */
	public void setFeedbackSummaryFormatsConfig(@NotNull FeedbackSummaryFormatsConfig a_feedbackSummaryFormatsConfig)
	{
		m_feedbackSummaryFormatsConfig = a_feedbackSummaryFormatsConfig;
		renderFeedbackSummary();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_eventReport = getArguments().getParcelable(EVENT_ALBUM_ITEM_EVENT_REPORT_KEY);
		// Casts the host activity, so this fragment only works inside an EventReportAlbumActivity.
		m_feedbackSummaryFormatsConfig = ((EventReportAlbumActivity)getActivity()).getFormatsConfig();

		m_uiThreadHandler = new Handler();
    }

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.event_album_item, container, false);
		TextView albumItemTitle = (TextView)rootView.findViewById(R.id.album_view_title);
		albumItemTitle.setText(titleForEventReport(m_eventReport));

		//map_frame_layout initially is invisible. It will be made visible after map is configured
		View mapFrameLayout  = rootView.findViewById(R.id.mapview_container);
		mapFrameLayout.setVisibility(View.INVISIBLE);

		// Update background of album for high impact
		if (m_eventReport.getPriority() == EVENT_HIGH_IMPACT_PRIORITY)
		{
			rootView.setBackgroundResource(R.color.album_background_high_impact);
			rootView.findViewById(R.id.album_header).setBackgroundResource(R.color.album_header_high_impact_priority);
		}

		m_webView = (WebView)rootView.findViewById(R.id.album_webview);
		// JavaScript is enabled and this fragment is exposed to the page as "Android", which lets
		// the page call startFeedback, the method marked with JavascriptInterface.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.addJavascriptInterface(this, "Android");
		// The client sends http links to an external browser and starts the feedback fetches once
		// the page has loaded.
		m_webView.setWebViewClient(new EventAlbumItemWebViewClient());

		// Add zoom in/out buttons function
		ZoomInOutClickListener zoomInOutListener = new ZoomInOutClickListener();
		ImageButton zoomInButton = (ImageButton)rootView.findViewById(R.id.map_zoom_in_btn);
		zoomInButton.setOnClickListener(zoomInOutListener);
		ImageButton zoomOutButton = (ImageButton)rootView.findViewById(R.id.map_zoom_out_btn);
		zoomOutButton.setOnClickListener(zoomInOutListener);

		// Set event icon.
		String iconName = EventReportViewHelper.getIconNameForEventReport(m_eventReport);
		if (iconName != null)
		{
			new GetEventAlbumIconAsyncTask(getActivity(), this).execute(iconName);
		}
		else
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "No icon for event report " + m_eventReport.getId());
		}

		return rootView;
	}

	/**
	 * An id containing either namespace, in any case, gets the citizen update prefix before the
	 * description header; any other id returns the header unchanged. getId must not return null
	 * because it is upper-cased.
	 */
	public String titleForEventReport(@NotNull EventReport a_eventReport)
	{
		String title = a_eventReport.getDescriptionHeader();
		String id = a_eventReport.getId().toUpperCase();
		boolean isWazeAlert = id.contains(WAZE_ALERT_NAMESPACE.toUpperCase()) || id.contains(WAZE_JAMS_NAMESPACE.toUpperCase());

		if (isWazeAlert)
		{
			// prefix Waze alerts with text to help differentiate them from other events
			title = "--- Citizen Update --- " + a_eventReport.getDescriptionHeader();
		}

		return title;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// A feature restored here is not fetched again, and this fragment is not added as a
		// listener on it.
		if(savedInstanceState != null)
		{
			m_eventMapFeature = savedInstanceState.getParcelable("eventMapFeature");
		}

		if(m_eventMapFeature == null)
		{
			// No saved instance state, so we'll need to fetch the event map feature
			String eventId = m_eventReport.getId();
			m_eventMapFeature = new EventMapFeature(eventId);
			m_eventMapFeature.addListener(this);

			EventReportAlbumActivity eventReportAlbumActivity = (EventReportAlbumActivity)getActivity();

			HashMap<String, String> queryParams = null;

			List<String> eventClassifications = eventReportAlbumActivity.getEventClassifications();
			// The eventClassifications parameter is sent only when the list is non-empty; for
			// example the list A, B becomes "A,B", and an empty list leaves the parameters null.
			if(eventClassifications.size() > 0)
			{
				queryParams = new HashMap<>(1);
				queryParams.put("eventClassifications", TextUtils.join(",", eventClassifications));
			}

			CrcLogger.LOG_INFO(LOG_TAG, "Fetching event map feature for event " + m_eventReport.getId());
			// The result comes back through onFetchableUpdate or onFetchableFailure.
			m_eventMapFeature.fetch(eventReportAlbumActivity, queryParams);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so the description is reloaded each time; the asset base URL lets
		// relative paths in the HTML resolve to app assets. Each finished load triggers
		// onPageFinished and with it new feedback fetches.
		m_webView.loadDataWithBaseURL("file:///android_asset/", EventReportViewHelper.buildHTMLForEventReportDescription(getActivity(), m_eventReport), "text/html", "UTF-8", null);
	}

	@Override
	public void onHideInAlbum()
	{
		// Dropping the map fragment first makes configureMap and the map callbacks, which check
		// for null, stop drawing on a hidden item.
		m_mapFragment = null;
		super.onHideInAlbum();
	}

	@Override
	public void onSaveInstanceState(@NotNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Lets onActivityCreated restore the fetched feature instead of fetching it again.
		outState.putParcelable("eventMapFeature", m_eventMapFeature);
	}

	@Override
	public void onDestroy()
	{
		if(m_eventMapFeature != null)
		{
			// Stops map feature results from reaching this fragment after it is destroyed.
			m_eventMapFeature.removeListener(this);
		}

		super.onDestroy();
	}

	public void setWebViewVisibility(int a_visibility)
	{
		m_webView.setVisibility(a_visibility);
	}

	@Override
	public void onFetchableUpdate(@NotNull final Fetchable a_fetchable, @Nullable Object a_object)
	{
		// Work is posted to the handler so the map and web view are touched on its thread; the
		// fetchable is matched by identity against the three current fields, and results from
		// anything else are ignored.
		m_uiThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(a_fetchable == m_eventMapFeature)
				{
					CrcLogger.LOG_INFO(LOG_TAG, "Event map feature loaded for event " + m_eventReport.getId());
					configureMap();
				}
				else if(a_fetchable == m_feedbackTree)
				{
					CrcLogger.LOG_INFO(LOG_TAG, "Feedback tree loaded for event " + m_eventReport.getId());
					m_webView.loadUrl(SHOW_SUBMIT_FEEDBACK_JAVASCRIPT);
				}
				else if(a_fetchable == m_feedbackSummary)
				{
					CrcLogger.LOG_INFO(LOG_TAG, "Feedback summary loaded for event " + m_eventReport.getId());
					renderFeedbackSummary();
				}
			}
		});
	}

	@Override
	public void onFetchableFailure(@NotNull Fetchable a_fetchable, int a_httpErrorCode)
	{
		// Unlike updates, failures are handled on the calling thread without posting.
		if(a_fetchable == m_eventMapFeature)
		{
			// Failed to load event. Log it and dismiss the progress bar
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature failed. Error code is " + a_httpErrorCode);
            EventReportAlbumActivity eventReportAlbum = (EventReportAlbumActivity)getActivity();
			if (eventReportAlbum != null)
			{
				// On success the progress dialog is dismissed in configureMap's map callback
				// instead.
				eventReportAlbum.dismissProgressDialog();
			}
		}
		else if(a_fetchable == m_feedbackTree)
		{
			// Failed to load feedback tree. Log it
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback tree failed. Error code is " + a_httpErrorCode);
		}
		else if(a_fetchable == m_feedbackSummary)
		{
			// Failed to load feedback summary. Log it
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback summary failed. Error code is " + a_httpErrorCode);
		}
	}

	@JavascriptInterface
	public void startFeedback()
	{
		// This method is called from javascript. If we update the UI directly from javascript
		// (which is executed on a background thread provided by the web view) we run the risk
		// of encountering a crash. So, we need to post the work over to the UI thread so we
		// can avoid locking exceptions.
		m_uiThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				FeedbackControllerFragment feedbackControllerFragment = getFeedbackControllerFragment();
				feedbackControllerFragment.start();
			}
		});
	}

	@Override
	public void onFeedbackControllerSubmission(@NotNull FeedbackControllerFragment a_feedbackControllerFragment, boolean a_andAddToKML)
	{
		// The next startFeedback builds a fresh controller; the submitted one is not removed from
		// the child fragment manager here.
		m_feedbackControllerFragment = null;

		// Feedback was just successfully submitted. This would have triggered a server side update of
		// the feedback summary. So, we need to fetch the updated feedback summary.
		fetchFeedbackSummary();
	}

	@Override
	public void onFeedbackControllerCancel(@NotNull FeedbackControllerFragment a_feedbackControllerFragment)
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		// Removes the controller from the same child manager it was added to in
		// getFeedbackControllerFragment.
		fragmentManager.beginTransaction().remove(m_feedbackControllerFragment).commit();
		m_feedbackControllerFragment = null;
	}

	/**
	 * Waits for the map, reveals the map container, frames the camera on the feature, draws its
	 * geometry and detours, and sets the traffic layer; certain exceptions schedule a retry
	 * through configureAfterDelay.
	 */
	@Override
	protected void configureMap()
	{


		// Nothing to configure until the view, the map fragment and a valid event map feature are available
		if(getView() == null|| m_mapFragment == null || m_eventMapFeature == null || !m_eventMapFeature.haveValidLocation())
		{
			return;
		}

        // Inside the anonymous callback "this" is the callback, so the fragment is captured here
        // for the camera idle listener.
        final EventAlbumItemFragment fragment = this;

		m_mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			// We want to be able to set a listener for camera position changes so we can adjust (dis)play of arrows on detour
			@Override
			public void onMapReady(GoogleMap a_googleMap) {
                // The item may have been hidden or its view destroyed before the map became ready.
                if (getView() == null || m_mapFragment == null) {
                    return;
                }
                // From now on every camera move, including the moveCamera calls below, ends in
                // onCameraIdle, which redraws the detour arrows.
                a_googleMap.setOnCameraIdleListener(fragment);

				setWebViewVisibility(View.VISIBLE);
				View mapFrameLayout  = getView().findViewById(R.id.mapview_container);
				// The container is measured before it is made visible; a width of zero means
				// layout has not happened yet.
				int width = mapFrameLayout.getWidth();
				int height = mapFrameLayout.getHeight();
                EventReportAlbumActivity eventReportAlbumActivity = (EventReportAlbumActivity)getActivity();

				if (eventReportAlbumActivity != null)
                {
                    eventReportAlbumActivity.dismissProgressDialog();
                }

				mapFrameLayout.setVisibility(View.VISIBLE);

				//Adding render of map frame and map on initial load to fragment visibility
				View mapFragmentView = m_mapFragment.getView();
				if (mapFragmentView !=null)
				{
					mapFragmentView.setVisibility(View.VISIBLE);
				}


				// With zero width the container is already shown but nothing is drawn.
				if(width == 0)
				{
					CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
					return;
				}

				try
				{
					CrcLogger.LOG_INFO(LOG_TAG, "Event (" + m_eventReport.getId() +
							") Attempting to display the map");

					// Clear any existing map features
					a_googleMap.clear();

					// Dividing the pixel width by density gives width in density-independent
					// pixels for the zoom calculation, e.g. 1080 pixels at density 3 gives 360.
					DisplayMetrics dm = getResources().getDisplayMetrics();

					List<LatLng> coordinates = m_eventMapFeature.getPrimaryCoordinates();

					// Zoom level that fits a fixed width of about 16 miles across the map
					float zoomFactor = (float) GeoUtils.getZoomForMetersWide(MAP_MINIMUM_METER_SPAN, width / dm.density, coordinates.get(0).latitude);

					CameraUpdate cameraUpdate;
					// A point geometry is centred on the southwest corner of its bounds at
					// zoomFactor; other geometries are fitted to their bounds with padding of
					// width / 8, e.g. 135 pixels for a 1080 pixel map.
					if(m_eventMapFeature.isPointGeometry())
					{
						LatLngBounds bounds = m_eventMapFeature.getBounds();
						if(bounds == null)
						{
							CrcLogger.LOG_ERROR(LOG_TAG, "Trying to render an event map feature with null bounds");
							return;
						}
						else
						{
							cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.southwest, zoomFactor);
						}
					}
					else
					{
						cameraUpdate = CameraUpdateFactory.newLatLngBounds(m_eventMapFeature.getBounds(), width, height, width / 8);
					}

					// If fitting the bounds zoomed in closer than zoomFactor, the zoom is pulled
					// back out to zoomFactor; addDetourLinesToMap(true) below may move the camera
					// again to fit the detours.
					a_googleMap.moveCamera(cameraUpdate);
					// Apply cap on zoom level
					if (a_googleMap.getCameraPosition().zoom > zoomFactor)
						a_googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomFactor));

					// Every case ends with break, so the position of default does not matter;
					// types outside these cases draw only detours.
					switch(m_eventMapFeature.getGeometryType())
					{
						case POINT:
						case MULTI_POINT:
                        {
							addMarkersToMap();
							break;
                        }
						default: {break;}
						case LINE_STRING:
						case MULTI_LINE_STRING:
                        {
							addPolylinesToMap();

							// Add a marker as well if the feature has an icon
							String icon =  EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_eventMapFeature);
							// The marker is added only when the feature has a non-empty icon name.
							if (icon!=null && icon.length()>0)
								addMarkersToMap();

							break;
                        }
						case POLYGON:
						case MULTI_POLYGON:
                        {
							addPolygonsToMap();
							// Add a marker as well if the feature has an icon
							String icon =  EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_eventMapFeature);
							if (icon!=null && icon.length()>0)
								addMarkersToMap();
							break;
                        }
					}

					// Draw detours on map
					addDetourLinesToMap(true);

					// Should we include traffic overlay
					a_googleMap.setTrafficEnabled(m_eventMapFeature.includeTrafficDisplay());
				}

				catch (NullPointerException nle)
				{
					// Each of these three exception types is logged and the configuration is
					// retried through configureAfterDelay; other exceptions are not caught.
					CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_eventReport.getId() +
							") Error configuring event album item fragment with Null Pointer Exception\n" + nle);
					configureAfterDelay();
				}
				catch (IllegalStateException ise)
				{
					CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_eventReport.getId() +
							") Error configuring event album item fragment with Illegal State Exception\n" + ise);
					configureAfterDelay();
				}
				catch (IllegalArgumentException iae)
				{
					CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_eventReport.getId() +
							") Error configuring event album item fragment with Illegal Argument Exception\n" + iae);
					configureAfterDelay();
				}

			}
		});
	}


	/**
	 * Adds one marker per primary coordinate, anchored at its centre and created invisible; each
	 * marker's icon is loaded by a GetMarkerIconImageAsyncTask given that marker's wrapper.
	 */
	private void addMarkersToMap()
	{
		if(m_eventMapFeature == null || m_mapFragment == null)
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
			return;
		}

		m_mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap a_googleMap)
			{

				List<LatLng> coordinates = m_eventMapFeature.getPrimaryCoordinates();
				String imageName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_eventMapFeature);

				for(LatLng coordinate : coordinates)
				{
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.anchor(0.5f, 0.5f);
					markerOptions.position(coordinate);
					markerOptions.visible(false);
					// The z index is base + (10 - priority), so priority 1 draws at base + 9,
					// above priority 3 at base + 7.
					markerOptions.zIndex(
							getResources().getInteger(R.integer.event_map_feature_base_z_index) + (10 - m_eventMapFeature.getPriority()));

					GoogleMapsMarkerWrapper markerWrapper = new GoogleMapsMarkerWrapper(markerOptions, a_googleMap);

					new GetMarkerIconImageAsyncTask(getActivity(), markerWrapper).execute(imageName);
				}
			}
		});

	}

	/**
	 * Draws one polyline per path list, coloured from the feature; width is the feature line width
	 * times scaledDensity, e.g. 4 at scaledDensity 2 gives 8 pixels.
	 */
	private void addPolylinesToMap()
	{
		if(m_eventMapFeature == null || m_mapFragment == null)
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
			return;
		}

		m_mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap a_googleMap)
			{
				float metricLineWidth = getResources().getDisplayMetrics().scaledDensity;
				for ( List<LatLng> polylineCoordinates : m_eventMapFeature.getPath())
				{
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.addAll(polylineCoordinates);
					polylineOptions.color(m_eventMapFeature.getLineColor());
					polylineOptions.width(m_eventMapFeature.getLineWidth() * metricLineWidth);
					polylineOptions.zIndex(
							getResources().getInteger(R.integer.event_map_feature_base_z_index) + (10 - m_eventMapFeature.getPriority()));

					a_googleMap.addPolyline(polylineOptions);
				}
			}

		});
	}

	/**
	 * Draws one polygon per path list with the feature's fill, stroke colour and scaled stroke
	 * width; no z index is set, unlike the markers and lines.
	 */
	private void addPolygonsToMap()
	{
		if(m_eventMapFeature == null || m_mapFragment == null)
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
			return;
		}

		m_mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap a_googleMap)
			{
				float metricsDensity = getResources().getDisplayMetrics().scaledDensity;
				for ( List<LatLng> polygonCoordinates : m_eventMapFeature.getPath())
				{
					PolygonOptions polygonOptions = new PolygonOptions();
					polygonOptions.addAll(polygonCoordinates);
					polygonOptions.fillColor(m_eventMapFeature.getFillColor());
					polygonOptions.strokeWidth(m_eventMapFeature.getLineWidth() * metricsDensity);
					polygonOptions.strokeColor(m_eventMapFeature.getLineColor());

					a_googleMap.addPolygon(polygonOptions);
				}
			}
		});
	}

	/**
	 * With a_isFirstLoad true, from configureMap, the camera is also moved to fit all detour
	 * coordinates; with false, from onCameraIdle, only the lines and arrows are drawn.
	 */
	private void addDetourLinesToMap(boolean a_isFirstLoad)
	{

		if(m_eventMapFeature == null || m_mapFragment == null)
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
			return;
		}

		final List<DetourInfo> detours = m_eventMapFeature.getDetours();

		// Returning here also keeps an empty bounds builder from reaching build(), which throws
		// when no points were included.
		if (detours == null || detours.size() == 0)
		{
			CrcLogger.LOG_INFO(LOG_TAG, "No detours for this event map feature");
			return; //No detours to display
		}

		//Draw each detour as a PolyLine on Google Maps
		m_mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap a_googleMap)
			{
				// Singular map builder that will work with all the detours
				// This is used to provide the coordinates to automatically set the bounds of the Google Map when it re-renders
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

				// Loop through each detour polyline
				for ( DetourInfo detourInfo : detours )
				{
					PolylineOptions polylineOptions = new PolylineOptions();

					float metricLineWidth = getResources().getDisplayMetrics().scaledDensity;
					List<LatLng> detourCoordinates = detourInfo.getCoordinates();

					polylineOptions.addAll(detourInfo.getCoordinates());
					polylineOptions.color(ContextCompat.getColor(getActivity(), R.color.detour_polyline));

					// Set the overall width of the polyline
					polylineOptions.width(DETOUR_POLYLINE_WIDTH * metricLineWidth);
					polylineOptions.zIndex(
							getResources().getInteger(R.integer.event_map_feature_base_z_index) + (10 - m_eventMapFeature.getPriority()));

					// Add polyline to Google Maps
					a_googleMap.addPolyline(polylineOptions);

					// Add the coordinates of polyline to the overall bounds builder
					// This will only happen once upon the first load of the Google Map as we do not want this to happen for every zoom level
					if (a_isFirstLoad)
					{
						for (LatLng latLng : detourCoordinates)
						{
							boundsBuilder.include(latLng);
						}
					}

					//Draw arrows for detour if needed
					if (shouldArrowsBeDrawnForDetour(a_googleMap,detourInfo))
					{
						drawArrowsOnDetour(detourInfo, a_googleMap);
					}
					else
					{
						CrcLogger.LOG_INFO(LOG_TAG, "Arrows will not be drawn at this zoom level");
					}
				}

				// If this if the first time, set the bounds from what was collected
				if (a_isFirstLoad && getView() != null)
				{
					View mapFrameLayout = getView().findViewById(R.id.mapview_container);
					int width = mapFrameLayout.getWidth();
					// Set the padding of the edges between the map and the map bounds
					CameraUpdate updateBounds = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), width / 8);
					// This move ends in another camera idle event, which redraws the arrows for
					// the new zoom.
					a_googleMap.moveCamera(updateBounds);
				}
			}
		});
	}


	/*
	CALLBACKS TO IMPLEMENT FOR OnCameraIdleListener
	 */
	@Override
	public void onCameraIdle() {
		// Runs after every camera move, made by the user or by moveCamera.
		CrcLogger.LOG_INFO(LOG_TAG, "User changed map position.");

		//With the zoom level changing during user interaction, clear arrows and re-draw them
		clearExistingDetourArrows();

		// Any exception from the redraw is logged here so a camera move cannot crash the app.
		try
		{
			//Do not need to re-set the bounds for the map
			addDetourLinesToMap(false);

		}
		catch (Exception e)
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Exception thrown during detour drawing on camera zoom. Reason = " + e.toString());
		}
	}

	/**
	 * A null list means no arrows were ever drawn, so nothing is done.
	 */
	private void clearExistingDetourArrows()
	{
		if (m_arrowPolylinesOnDetourSet != null)
		{
			Iterator<Polyline> setIter = m_arrowPolylinesOnDetourSet.iterator();
			while (setIter.hasNext())
			{
				Polyline arrowLine = setIter.next();
				arrowLine.remove();
			}
			m_arrowPolylinesOnDetourSet.clear();
		}
	}

	/**
	 * Returns DEFAULT_ARROW_SIZE; the zoom passed in is only read by the caller's log line, not by
	 * this calculation.
	 */
	private float calculateDesiredArrowSize(float a_currentZoom)
	{
		float arrowHeadSize = DEFAULT_ARROW_SIZE;

		CrcLogger.LOG_INFO(LOG_TAG,"Arrow Size = " + arrowHeadSize);

		return arrowHeadSize;
	}

	/**
	 * Projects each coordinate to screen pixels and adds up the straight-line distance between
	 * neighbours; e.g. (0,0) to (30,40) to (30,100) gives 50 + 60 = 110. With fewer than two
	 * coordinates the loop does not run and the length is 0.
	 */
	private float calculateDetourLengthInScreenCoordinates(GoogleMap a_googleMap, List<LatLng> a_coords)
	{
		Projection projection = a_googleMap.getProjection();
		float detourLength = 0f;
		int lastIndex = a_coords.size() - 1;

		for(int i = 0; i < lastIndex; i++)
		{
			Point currentDetourCoordScreen = projection.toScreenLocation(a_coords.get(i));
			Point nextDetourCoordScreen = projection.toScreenLocation(a_coords.get(i + 1));
			float dx = nextDetourCoordScreen.x - currentDetourCoordScreen.x;
			float dy = nextDetourCoordScreen.y - currentDetourCoordScreen.y;
			detourLength += (float)Math.sqrt(dx * dx + dy * dy);
		}

		//for testing purpose
		CrcLogger.LOG_INFO(LOG_TAG, "CarsApp-Debug: Total Detour Length = " + detourLength);

		return detourLength;
	}

	/**
	 * Example: a 110 pixel detour allows arrows up to 110 * 0.05 = 5.5 pixels, and the 30 pixel
	 * arrow is larger, so no arrows are drawn.
	 */
	private boolean shouldArrowsBeDrawnForDetour(GoogleMap a_googleMap,DetourInfo a_detour)
	{
		// Arrows are drawn only when the arrow size is a small enough share of the detour's on-screen length
		boolean shouldDraw;

		float detourSizeInScreenCoords = calculateDetourLengthInScreenCoordinates(a_googleMap,a_detour.getCoordinates());
		float currentZoom = a_googleMap.getCameraPosition().zoom;
		float currentArrowSize = calculateDesiredArrowSize(currentZoom);

		if (currentArrowSize > (detourSizeInScreenCoords * MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE))
		{
			shouldDraw = false;
		}
		else
		{
			shouldDraw = true;
		}

		CrcLogger.LOG_INFO(LOG_TAG, "CarsApp-Debug: At zoom level = " + currentZoom +
				" shouldDraw arrows = " + shouldDraw);

		return shouldDraw;
	}

	private void drawArrowsOnDetour(DetourInfo a_detour, GoogleMap a_googleMap)
	{
		// Returns the points along the detour where arrow heads are placed, each with the
		// direction used to draw that arrow.
		ArrayList<InterpolatedPoint> interpolatedPoints =  GeometryHelper.getDirectionPoints(a_detour.getCoordinates(), a_googleMap,20,20,80,true);

		boolean drawReversed = false;
		for(int i = 0; i < interpolatedPoints.size(); i++)
		{
			ArrayList<Polyline> arrowPolylines = ArrowHead.buildOpenArrowWithPoint(interpolatedPoints.get(i), a_googleMap, drawReversed, getActivity());

			//Logic is if opposite direction is allowed, alternate the arrow direction
			if(!a_detour.getIsOneWay())
				drawReversed = !drawReversed;

			// Created on the first arrow so that clearExistingDetourArrows can later remove every
			// arrow polyline.
			if (m_arrowPolylinesOnDetourSet == null)
			{
				m_arrowPolylinesOnDetourSet = new ArrayList<>();
			}
			m_arrowPolylinesOnDetourSet.addAll(arrowPolylines);
		}

	}

	/**
	 * Each call replaces the tree, so results from an earlier tree no longer match by identity and
	 * are ignored in the callbacks.
	 */
	private void fetchFeedbackTree()
	{
		m_feedbackTree = new FeedbackTree(m_eventReport.getId());
		m_feedbackTree.addListener(this);
		m_feedbackTree.fetch(getActivity());
	}

	/**
	 * Also called after a feedback submission so the page can show the summary updated by the
	 * server.
	 */
	private void fetchFeedbackSummary()
	{
		m_feedbackSummary = new FeedbackSummary(m_eventReport.getId());
		m_feedbackSummary.addListener(this);
		m_feedbackSummary.fetch(getActivity());
	}

	private void renderFeedbackSummary()
	{
		if(m_feedbackSummary == null || !m_feedbackSummary.isFetched() || m_feedbackSummaryFormatsConfig == null || !m_feedbackSummaryFormatsConfig.isFetched())
		{
			return;
		}

		int totalReportCount = m_feedbackSummary.getCount();
		if(totalReportCount > 0)
		{
			String imagePath = FeedbackAggregateCountView.pathForIconWithInteger(getActivity(), totalReportCount);

			String javascriptToExecute = "javascript:renderFeedbackSummary(" + m_feedbackSummary.getJSONStringRepresentation()
					+ "," + m_feedbackSummaryFormatsConfig.getJSONStringRepresentation()
					+ "," + "\"file://" +  imagePath + "\")";

			m_webView.loadUrl(javascriptToExecute);
		}

		m_feedbackSummary = null;
	}

	/**
	 * Routes http and https links out of the web view and starts the feedback fetches when the
	 * description has finished loading.
	 */
	@SuppressWarnings("unused")
	public class EventAlbumItemWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(@NotNull WebView a_view, @NotNull String a_url)
		{
			Uri uri = Uri.parse(a_url);
			String scheme = uri.getScheme();
			// startsWith("http") matches both http and https; returning true stops the web view
			// from loading them itself, while other schemes return false and load in the web view.
			if (scheme.startsWith("http"))
			{
				try
				{
					// We've encountered an attempt to load an external http page. This should be opened in the default web browser.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open external http page. Ignoring request.");
				}
			}
			else
			{
				return false;
			}

			return true;
		}

		@Override
		public void onPageFinished(@NotNull WebView a_view, @NotNull String a_url)
		{
			// Runs after every finished load, including each reload from onStart, so the feedback
			// tree and summary are fetched again each time.
			FragmentActivity activity = getActivity();
			if(activity != null && AppModuleConfigurator.isEventFeedbackEnabled(activity))
			{
				fetchFeedbackTree();
				fetchFeedbackSummary();
			}

			super.onPageFinished(a_view, a_url);
		}
	}

}
