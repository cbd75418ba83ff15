/*
 * Shows one presentation event on an album page: a title and header, an HTML description in a
 * WebView, a Google map with the event geometry, detours and nearby cameras, snowplows and weather
 * stations, and a horizontal film strip of their images. Data starts from the parcelled
 * PresentationEventItem and goes through an EventMapFeature fetch. onFetchableUpdate then runs
 * configureMap once, which fits the camera and calls updateMap(true), and later runs
 * updateMap(false) each time the camera goes idle and a refetch completes. updateMap clears the
 * map and redraws every layer, and addAuxiliaryInformationToMap fills the two parallel image lists
 * that the film-strip adapter reads. A second path starts when the WebView page finishes: it
 * fetches a feedback tree and summary, calls page JavaScript, and opens a headless
 * FeedbackControllerFragment when the page calls back through the "Android" bridge.
 */
package crc.carsapp.modules.presentationEvents.album;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.SharedDataWrapper;
import crc.apikit.geometries.GeoUtils;
import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;
import crc.carsapp.adapters.PresentationItemAlbumAdapter;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.feedback.FeedbackAggregateCountView;
import crc.carsapp.modules.feedback.FeedbackControllerFragment;
import crc.carsapp.modules.feedback.FeedbackControllerListener;
import crc.carsapp.modules.feedback.models.FeedbackSummary;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.modules.feedback.models.FeedbackTree;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.modules.rwis.RwisMarkerManager;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.modules.snowplows.PlowCameraMarkerManager;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ArrowHead;
import crc.carsapp.util.ConsumeScrollRecyclerView;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.MapWindowAdapter;
import crc.carsapp.util.RecyclerViewItemDecorator;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.carsapp.util.tasks.GetPresentationAlbumItemHeaderIconAsyncTask;
import crc.eventreportskit.models.DetourInfo;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own listener for fetch results, feedback controller outcomes, map camera idle,
 * marker clicks and film-strip image clicks, so all of these callbacks read and write the same
 * instance fields.
 */
public class PresentationEventAlbumItemFragment extends MapAlbumItemFragment
        implements Fetchable.FetchableListener,FeedbackControllerListener,
        GoogleMap.OnCameraIdleListener,
        PresentationItemAlbumAdapter.MyViewHolderClickListener,
        GoogleMap.OnMarkerClickListener{
    /**
     * Passed to loadUrl once the feedback tree is fetched, which runs the page's showFeedbackBtn
     * function inside the loaded description.
     */
    private static final String SHOW_SUBMIT_FEEDBACK_JAVASCRIPT = "javascript:showFeedbackBtn()";
    private static final String LOG_TAG = "PresentationEventAlbumItemFragment";
    /**
     * Compared with the primary report's priority in onCreateView; only priority 1 switches the
     * page and header to the high-impact colours.
     */
    private static final int EVENT_HIGH_IMPACT_PRIORITY = 1;
    private static final String PRESENTATION_EVENT_KEY = "presentationEvent";
    private static final String NEVER_SHOW_AUXILIARY_INFO_KEY = "neverShowAuxiliaryInfo";
    private static final String WAZE_ALERT_NAMESPACE = "WazeAlerts";
    private static final String WAZE_JAMS_NAMESPACE = "WazeJams";
    /**
     * updateAfterDelay increments its counter before comparing it with this limit, so at most 19
     * delayed retries are ever scheduled.
     */
    private static final int MAX_UPDATE_AFTER_DELAY_RETRIES = 20;

    private static final float DEFAULT_ARROW_SIZE = 30.0f;
    private static final boolean SHOW_FIXED_ARROW_SIZE = true;

    private static final float MAX_MAP_ZOOM_SIZE = 21.0f;
    private static final float ARROW_HEAD_MAX_SIZE = 100.0f;
    private static final float ARROW_HEAD_MIN_SIZE =  10.0f;
    private static final float DETOUR_POLYLINE_WIDTH = 3.0f;
    /**
     * An arrow is drawn only if its size fits within 5% of the detour's on-screen length; with the
     * 30 pixel arrow size, detours shorter than 600 screen pixels get no arrows.
     */
    private static final float MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE = 0.05f;

    @NotNull
    private PresentationEventItem m_presentationEventItem;
    /**
     * Parallel to m_parentOfImageList: index i in both lists is the same film-strip entry, and
     * both lists go to the adapter, so entries are added and cleared in pairs.
     */
    private List<ImageWithLocationView> m_imageList = new ArrayList<>();
    private List<ImageWithLocation> m_parentOfImageList = new ArrayList<>();
    private PresentationItemAlbumAdapter m_presentationItemAlbumAdapter;
    @NotNull
    private WebView m_webView;
    private ConsumeScrollRecyclerView m_recyclerView;
    @Nullable
    private CameraMarkerManager m_cameraMarkerManager;
    @Nullable
    private PlowCameraMarkerManager m_plowCameraMarkerManager;
    /**
     * True for the first fetch after onActivityCreated, so that result runs configureMap;
     * onCameraIdle sets it false, so later fetches only redraw through updateMap(false) and keep
     * the user's camera.
     */
    private boolean m_fetchShouldConfigureMap;

    @Nullable
    private RwisMarkerManager m_rwisMarkerManager;
    @NotNull
    private Handler m_uiThreadHandler;

    /**
     * Tracks every arrow polyline drawn on detours so clearExistingDetourArrows can remove them
     * before a redraw; the list is created when the first arrow is drawn.
     */
    @Nullable
    private ArrayList<Polyline> m_arrowPolylinesOnDetourSet;
    @Nullable
    private FeedbackControllerFragment m_feedbackControllerFragment;

    /**
     * Replaced on each fetchFeedbackTree call; onFetchableUpdate matches results by identity
     * against this field, so only the latest tree's result shows the feedback button. The
     * controller is also built with it.
     */
    @Nullable
    private FeedbackTree m_feedbackTree;

    /**
     * Set by fetchFeedbackSummary and reset to null at the end of renderFeedbackSummary, so each
     * fetched summary is rendered at most once.
     */
    @Nullable
    private FeedbackSummary m_feedbackSummary;

    /**
     * May come from the activity in onCreate or later through setFeedbackSummaryFormatsConfig; the
     * summary renders only once both this config and the summary are fetched.
     */
    @Nullable
    private FeedbackSummaryFormatsConfig m_feedbackSummaryFormatsConfig;

    /**
     * Decided in onCreate: false when the arguments forbid it, otherwise read from app
     * configuration. When false, no camera or snowplow markers are added and the film strip stays
     * hidden.
     */
    private boolean m_showsAuxiliaryInformation;

    /**
     * Hands http and https links tapped in the description to another app, keeping them out of the
     * WebView, and starts the feedback fetches once the page has loaded so the page's JavaScript
     * functions exist when they are called.
     */
    private class PresentationEventAlbumItemWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(@NotNull WebView view, @NotNull String url) {
            // Returning false lets the WebView load the URL itself; this is used when the fragment
            // is detached, because startActivity needs an attached fragment.
            if (! isAdded()) {
                return false;
            }

            Uri uri = Uri.parse(url);

            // startsWith("http") matches both http and https; other schemes, such as file URLs
            // relative to the asset base URL, stay inside the WebView.
            if (!uri.getScheme().startsWith("http")) {
                return false;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open the url. Ignoring the request");
            }

            // Returning true tells the WebView not to navigate, whether or not an external
            // activity was found.
            return true;
        }

        @Override
        public void onPageFinished(@NotNull WebView view, @NotNull String url) {
            // The feedback requests are tied to each page load, because their results call
            // JavaScript that the page defines.
            FragmentActivity activity = getActivity();

            if ((activity != null) && AppModuleConfigurator.isEventFeedbackEnabled(activity)) {
                fetchFeedbackTree();
                fetchFeedbackSummary();
            }

            super.onPageFinished(view, url);
        }
    }

    /**
     * Stores the event and the auxiliary-info override in the argument bundle for onCreate to read
     * back. Retain-instance keeps this fragment object and its fields across activity re-creation,
     * while the view is rebuilt.
     */
    public static PresentationEventAlbumItemFragment newInstance(@NotNull PresentationEventItem presentationEventItem, boolean neverShowAuxiliaryInfo) {
        PresentationEventAlbumItemFragment fragment = new PresentationEventAlbumItemFragment();

        fragment.setRetainInstance(true);

        Bundle args = new Bundle(2);
        args.putParcelable(PRESENTATION_EVENT_KEY, presentationEventItem);
        args.putBoolean(NEVER_SHOW_AUXILIARY_INFO_KEY, neverShowAuxiliaryInfo);

        fragment.setArguments(args);

        return fragment;
    }
    @NotNull
    private CameraMarkerManager getCameraMarkerManager(@NotNull GoogleMap map) {
        if (m_cameraMarkerManager == null) {
            CameraCollection cameraCollection = m_presentationEventItem.getCameras();
            FragmentActivity activity = getActivity();
            m_cameraMarkerManager = new CameraMarkerManager(activity, map, cameraCollection, false);
        }

        return m_cameraMarkerManager;
    }
    @NotNull
    private PlowCameraMarkerManager getSnowplowMarkerManager(@NotNull GoogleMap map) {
        if (m_plowCameraMarkerManager == null){
            SnowplowCollection snowplows = m_presentationEventItem.getSnowplows();
            FragmentActivity activity = getActivity();
            m_plowCameraMarkerManager = new PlowCameraMarkerManager(activity, map, snowplows);
        }
        return m_plowCameraMarkerManager;
    }
    @NotNull
    private RwisMarkerManager getRwisMarkerManager(@NotNull GoogleMap map) {
        if (m_rwisMarkerManager == null){
            RwisCollection rwisStationReports = m_presentationEventItem.getStationReports();
            FragmentActivity activity = getActivity();
            m_rwisMarkerManager = new RwisMarkerManager(activity, map, rwisStationReports);
        }

        return m_rwisMarkerManager;
    }

    @NotNull
    private FeedbackControllerFragment getFeedbackControllerFragment() {
        if (m_feedbackControllerFragment == null) {
            m_feedbackControllerFragment = FeedbackControllerFragment.newInstance(m_presentationEventItem.getPrimaryEventReport(), m_feedbackTree);
            m_feedbackControllerFragment.setListener(this);

            FragmentManager fragmentManager = getChildFragmentManager();

            fragmentManager
                    .beginTransaction()
                    .add(m_feedbackControllerFragment, "feedbackController")
                    .commit();

            fragmentManager.executePendingTransactions();
        }

        return m_feedbackControllerFragment;
    }

    /**
     * Lets the activity supply the formats config after creation; rendering is tried here because
     * a fetched summary may already be waiting for it.
     */
    public void setFeedbackSummaryFormatsConfig(@NotNull FeedbackSummaryFormatsConfig config) {
        m_feedbackSummaryFormatsConfig = config;

        renderFeedbackSummary();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to an empty event report, with every other constructor argument null, when
        // the argument is missing, so later code that reads the primary report still has an
        // object.
        PresentationEventItem presentationEventItem = getArguments().getParcelable(PRESENTATION_EVENT_KEY);
        if(presentationEventItem != null){
            m_presentationEventItem = presentationEventItem;
        } else {
            m_presentationEventItem = new PresentationEventItem(new EventReport(),null,null,null,null);
        }

        // The hosting activity must be a PresentationEventAlbumActivity; the cast throws
        // otherwise.
        PresentationEventAlbumActivity presentationEventAlbumActivity = (PresentationEventAlbumActivity) getActivity();

        m_feedbackSummaryFormatsConfig = presentationEventAlbumActivity.getFormatsConfig();

        if(getArguments().getBoolean(NEVER_SHOW_AUXILIARY_INFO_KEY))
        {
            m_showsAuxiliaryInformation = false;
        }
        else {
            m_showsAuxiliaryInformation = AppModuleConfigurator.presentationAlbumShowsAuxiliaryInformation(getActivity());
        }

        // A no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread; fetch results and JavaScript calls are later posted through it.
        m_uiThreadHandler = new Handler();
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.presentation_event_album_item, container, false);
        TextView titleView = (TextView)v.findViewById(R.id.album_view_title);
        titleView.setText(titleForReport(m_presentationEventItem));

        View mapFragmentContainer = v.findViewById(R.id.mapview_container);
        // The map stays invisible until configureMap has positioned the camera and reveals it.
        mapFragmentContainer.setVisibility(View.INVISIBLE);

        View headerContainer = v.findViewById(R.id.album_header);

            if(m_presentationEventItem.getPrimaryEventReport().getPriority() == EVENT_HIGH_IMPACT_PRIORITY) {
                v.setBackgroundResource(R.color.album_background_high_impact);
                headerContainer.setBackgroundResource(R.color.album_header_high_impact_priority);
            }

            m_webView = (WebView)v.findViewById(R.id.album_webview);
            // JavaScript is needed for the page's own feedback functions and for the "Android"
            // bridge, which lets the page call this fragment's @JavascriptInterface method
            // startFeedback.
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.addJavascriptInterface(this, "Android");
            m_webView.setWebViewClient(new PresentationEventAlbumItemFragment.PresentationEventAlbumItemWebViewClient());

            ZoomInOutClickListener clickListener = new ZoomInOutClickListener();

            ImageButton zoomInButton = (ImageButton) v.findViewById(R.id.map_zoom_in_btn);
            zoomInButton.setOnClickListener(clickListener);

            ImageButton zoomOutButton = (ImageButton) v.findViewById(R.id.map_zoom_out_btn);
            zoomOutButton.setOnClickListener(clickListener);

        String iconName = EventReportViewHelper.getIconNameForEventReport(m_presentationEventItem.getPrimaryEventReport());

        if (iconName != null) {
            // The header icon is resolved on the shared thread pool, so icon loading does not
            // block view creation.
            GetPresentationAlbumItemHeaderIconAsyncTask getIconTask = new GetPresentationAlbumItemHeaderIconAsyncTask(getActivity(), this);

            getIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconName);
        }

        m_recyclerView = (ConsumeScrollRecyclerView) v.findViewById(R.id.recycler_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Passed to the adapter as a dp-to-pixel factor, for example 3.0 on a screen where one dp
        // spans three pixels.
        float densityDpScaleFactor = displayMetrics.density;

        // The adapter gets the two list fields; later changes to them are announced with
        // notifyDataSetChanged.
        m_presentationItemAlbumAdapter = new PresentationItemAlbumAdapter(m_imageList, m_parentOfImageList, this, densityDpScaleFactor);

        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        m_recyclerView.setLayoutManager(horizontalLayoutManager);
        m_recyclerView.setItemAnimator(new DefaultItemAnimator());

        int filmStripItemSpacing = 2; //Spacing between filmStrip items
        m_recyclerView.addItemDecoration(new RecyclerViewItemDecorator(filmStripItemSpacing));
        m_recyclerView.setAdapter(m_presentationItemAlbumAdapter);

        // Hides the film strip from the start when auxiliary info is off or the event has no
        // images, before any map fetch completes.
        showHideFilmStrip();

        return v;
    }

    /**
     * The strip is visible only when auxiliary information is allowed and the event reports
     * images. This runs at view creation and again after each map feature fetch.
     */
    private void showHideFilmStrip(){
        if (m_showsAuxiliaryInformation == false){
            m_recyclerView.setVisibility(View.GONE);
        }
        else {
            if (m_presentationEventItem.hasImages()) {
                m_recyclerView.setVisibility(View.VISIBLE);
            } else {
                m_recyclerView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Uses the report's description header, with a citizen-update prefix when the uppercased id
     * contains either namespace constant, also uppercased, so the match ignores letter case.
     */
    public String titleForReport(@NotNull PresentationEventItem item) {
        String title = item.getPrimaryEventReport().getDescriptionHeader();
        String strId = item.getPrimaryEventReport().getId().toUpperCase();
        if (strId.contains(WAZE_ALERT_NAMESPACE.toUpperCase()) || strId.contains(WAZE_JAMS_NAMESPACE.toUpperCase())) {
            title = "--- Citizen Update --- " + item.getPrimaryEventReport().getDescriptionHeader();
        }
        return title;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Marks the coming fetch as the first one, so its result runs configureMap rather than
        // updateMap.
        m_fetchShouldConfigureMap = true;

        // Without a map feature, fall back to one holding only the report id so it can still be fetched
        if (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() == null) {
            EventMapFeature eventMapFeature = new EventMapFeature(m_presentationEventItem.getPrimaryEventReport().getId());
            m_presentationEventItem.getPrimaryEventReport().setEventMapFeature(eventMapFeature);

        }

        fetchEventMapFeature();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The description HTML is rebuilt and reloaded each time the fragment starts. The asset
        // base URL lets the page refer to bundled files, and every load triggers onPageFinished
        // and the feedback fetches again.
        m_webView.loadDataWithBaseURL("file:///android_asset/", EventReportViewHelper.buildHTMLForEventReportDescription(getActivity(), m_presentationEventItem.getPrimaryEventReport()), "text/html", "UTF-8", null);
    }



    @Override
    public void onHideInAlbum() {
        // A hidden album page drops its map fragment reference, images and overlays; after this,
        // configureMap and updateMap return early until m_mapFragment is set again.
        clearUnusedMemory();
        super.onHideInAlbum();
    }

    @Override
    public void onDestroy(){
        // clearUnusedMemory must run before the list fields are set to null below, because it
        // clears those lists and notifies the adapter.
        clearUnusedMemory();

        // Removes this fragment as listener in case a feature fetch is still pending, so a late
        // result does not reach a destroyed fragment.
        if (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() != null) {
            m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(this);
        }

        m_cameraMarkerManager = null;
        m_plowCameraMarkerManager = null;
        m_rwisMarkerManager = null;
        m_imageList = null;
        m_parentOfImageList = null;

        super.onDestroy();

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets the RecyclerView release its item views when the fragment's
        // view goes away.
        m_recyclerView.setAdapter(null);
    }

    private void clearUnusedMemory(){
        // m_mapFragment belongs to the superclass; once it is null, configureMap, updateMap and
        // the map callbacks that check it stop early.
        m_mapFragment = null;
        m_imageList.clear();
        m_parentOfImageList.clear();
        // The adapter is told at once so it does not bind positions from lists that are now empty.
        m_presentationItemAlbumAdapter.notifyDataSetChanged();

        if (m_cameraMarkerManager != null) {
            m_cameraMarkerManager.removeAllOverlays();
            m_cameraMarkerManager.clearMap();
        }
        if (m_plowCameraMarkerManager != null){
            m_plowCameraMarkerManager.removeAllOverlays();
            m_plowCameraMarkerManager.clearMap();
        }
        if (m_rwisMarkerManager != null){m_rwisMarkerManager.removeAllOverlays();}
    }

    @Override
    public void onImageClick(int position) {
        // Rejects positions outside the parent list, such as a click delivered after
        // clearUnusedMemory emptied it.
        if(position < 0|| position >= m_parentOfImageList.size()){
            return;
        }

        showFullScreenImage(m_parentOfImageList.get(position).getId());
    }

    /**
     * Looks the id up among cameras first and then among snowplows, since the film strip mixes
     * both kinds; the first collection that holds the id wins.
     */
    private void showFullScreenImage(@NotNull String id) {
        Camera cameraItem = null;
        if(m_presentationEventItem.getCameras() != null) {
            cameraItem = (Camera) m_presentationEventItem.getCameras().findItemById(id);
        }

        //If no camera has this id, look for a snowplow with it
        if (cameraItem != null){
            showCameraAlbumWithItem(cameraItem);
        }
        else {
            Snowplow snowplowItem = null;
            if (m_presentationEventItem.getSnowplows() != null) {
                snowplowItem = (Snowplow) m_presentationEventItem.getSnowplows().findItemById((id));
            }
            if (snowplowItem != null) {
                showSnowplowAlbumWithItem(snowplowItem);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "No camera or snowplow with id of " + id + " found!");
            }
        }
    }
    /**
     * Passes a one-camera collection to the album activity through SharedDataWrapper, keyed by
     * that activity's class name, and puts the camera id in the intent as "selectedId".
     */
    private void showCameraAlbumWithItem(@NotNull Camera cameraItem){
        ImageWithLocationCollection imageCollection = new ImageWithLocationCollection();
        CameraCollection cameraCollection = new CameraCollection();
        List<Camera> models = new ArrayList<>(1);
        models.add(cameraItem);
        cameraCollection.setAllModels(models);
        imageCollection.addCollection(cameraCollection);
        SharedDataWrapper.getInstance().setData(imageCollection, ImageWithLocationAlbumActivity.class.getName());

        Intent intent = new Intent(getActivity(), ImageWithLocationAlbumActivity.class);
        intent.putExtra("selectedId", cameraItem.getId());
        startActivityForResult(intent, 11);
    }
    /**
     * Same hand-off as showCameraAlbumWithItem, with a one-snowplow collection stored under the
     * same ImageWithLocationAlbumActivity key.
     */
    private void showSnowplowAlbumWithItem(@NotNull Snowplow snowplow){
        ImageWithLocationCollection allImages = new ImageWithLocationCollection();
        SnowplowCollection snowplowCollection = new SnowplowCollection();
        List<Snowplow> models = new ArrayList<>(1);
        models.add(snowplow);
        snowplowCollection.setAllModels(models);
        allImages.addCollection(snowplowCollection);
        SharedDataWrapper.getInstance().setData(allImages, ImageWithLocationAlbumActivity.class.getName());
        Intent intent = new Intent(getActivity(), ImageWithLocationAlbumActivity.class);
        intent.putExtra("selectedId", snowplow.getId());
        startActivityForResult(intent, 11);

    }

    /**
     * Runs at the end of every updateMap pass, after map.clear(). The traffic layer follows the
     * feature's includeTrafficDisplay flag even when auxiliary information is off.
     */
    private void addAuxiliaryInformationToMap(@NotNull GoogleMap map) {
        if (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() != null){
            map.setTrafficEnabled(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().includeTrafficDisplay());
        }

        if (m_showsAuxiliaryInformation){
            // Each manager is created here on first use with this map and refreshed before its
            // markers are enabled for display.
            getCameraMarkerManager(map).refresh(getActivity(), map);
            getSnowplowMarkerManager(map).refresh(getActivity(), map);
            getCameraMarkerManager(map).setShouldDisplayMarkers(true);
            getSnowplowMarkerManager(map).setShouldDisplayMarkers(true);

            ImageWithLocationCollection allAuxiliaryInfo = new ImageWithLocationCollection();
            allAuxiliaryInfo.addCollection(m_presentationEventItem.getCameras());
            allAuxiliaryInfo.addCollection(m_presentationEventItem.getSnowplows());

            // fetchImageData skips URLs already in the film strip, so repeated update passes over
            // the same cameras and snowplows do not grow the lists; notifyDataSetChanged then
            // shows any new entries.
            if (m_presentationEventItem.hasImages()) {
                m_recyclerView.setVisibility(View.VISIBLE);
                for (ImageWithLocation image : allAuxiliaryInfo.getAllModels()) {
                    fetchImageData(image);
                }
                m_presentationItemAlbumAdapter.notifyDataSetChanged();

            } else {
                m_recyclerView.setVisibility(View.GONE);
            }
        }
        else {
            CrcLogger.LOG_INFO(LOG_TAG, "App is configured to NOT show auxiliary information.");

            m_recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Takes the first image the item reports as current and valid under the configured threshold
     * in minutes, or else its first image of any age. It appends that image, and its parent, only
     * when no existing entry has the same full URL. Example: two cameras whose images resolve to
     * one URL give a single film-strip entry, owned by the camera seen first.
     */
    private void fetchImageData(@NotNull ImageWithLocation imageWithLocationItem) {
        ImageWithLocationView imageView = imageWithLocationItem.getFirstCurrentValidImageWithLocationView(
                AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes());

        if (imageView == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No valid images. Returning the first one anyway." );
            imageView = imageWithLocationItem.getFirstImageWithLocationView();
        }
        boolean isUrlDuplicated = false;

        String filmstripImageUrl = imageView.getFullURL(getContext());
        //Check that url is not a duplicate of an already used URL.
        for (ImageWithLocationView image : m_imageList) {
            if (filmstripImageUrl.equals(image.getFullURL(getContext()))) {
                isUrlDuplicated = true;
                break;
            }
        }
        if (!isUrlDuplicated) {
            m_imageList.add(imageView);
            m_parentOfImageList.add(imageWithLocationItem);
            CrcLogger.LOG_INFO(LOG_TAG, "Adding a camera image with id("+imageView.getId()+")" + ". Current total is " + m_imageList.size());

        }
    }

    /**
     * Called by configureMap with VISIBLE once the map is ready.
     */
    public void setWebViewVisibility(int visibility) {
        m_webView.setVisibility(visibility);
    }

    /**
     * Registers this fragment as listener and fetches the feature, passing the activity's event
     * classifications as one comma-joined parameter. When a map fragment exists, the fetch waits
     * for the map so it can also send the current zoom level.
     */
    private void fetchEventMapFeature() {
        final PresentationEventAlbumActivity activity = (PresentationEventAlbumActivity) getActivity();

        if (activity == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Activity is null. Not fetching event map feature.");
            return;
        }

        final EventMapFeature eventMapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

        if (eventMapFeature == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Event Map Feature is null. Cannot fetch!");
            return;
        }

        final HashMap<String,String> params = new HashMap<String, String>();
        List<String> eventClassifications = activity.getEventClassifications();

        // An empty classification list sends no parameter at all, rather than an empty value.
        if (eventClassifications.size() > 0) {
            params.put("eventClassifications", TextUtils.join(",", eventClassifications));
        }

        // The listener is added before the fetch starts so the result cannot be missed; the
        // success and failure handlers remove it, so each fetch registers again.
        eventMapFeature.addListener(this);

        if (m_mapFragment != null) {
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // The zoom is truncated, not rounded: 14.7 is sent as "14". Locale.US keeps
                    // the digits ASCII whatever the device locale.
                    int currentZoomLevelRoundedDown = (int)map.getCameraPosition().zoom;
                    params.put("zoomLevel", String.format(Locale.US, "%d", currentZoomLevelRoundedDown));
                    eventMapFeature.fetch(activity, params);
                }
            });
        }
        else {
            eventMapFeature.fetch(activity, params);
        }
    }

    @Override
    public void onFetchableUpdate(@NotNull final Fetchable fetchable, @Nullable Object param) {
        final PresentationEventAlbumItemFragment localThis = this;
        m_uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first map feature result runs configureMap; later ones, started by camera
                // idle, redraw without moving the camera.
                if (fetchable == m_presentationEventItem.getPrimaryEventReport().getEventMapFeature()) {
                    showHideFilmStrip();
                    if (m_fetchShouldConfigureMap) {
                        configureMap();
                    }
                    else {
                        updateMap(false);
                    }

                    // Removed after handling, so each fetchEventMapFeature call has its result
                    // processed once.
                    m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(localThis);
                } else if (fetchable == m_feedbackTree) {
                    m_webView.loadUrl(SHOW_SUBMIT_FEEDBACK_JAVASCRIPT);
                } else if (fetchable == m_feedbackSummary) {
                    renderFeedbackSummary();
                }
            }
        });
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {
        if (fetchable == m_presentationEventItem.getPrimaryEventReport().getEventMapFeature()) {
            m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(this);
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature failed. Error code is " + errorCode);
            m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(this);
            PresentationEventAlbumActivity activity = (PresentationEventAlbumActivity) getActivity();
            if (activity != null){activity.dismissProgressDialog();}
        } else if (fetchable == m_feedbackTree) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback tree failed. Error code is " + errorCode);
        } else if (fetchable == m_feedbackSummary) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback summary failed. Error code is " + errorCode);
        }
    }

    @JavascriptInterface
    public void startFeedback() {
        m_uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                getFeedbackControllerFragment().start();
            }
        });
    }

    @Override
    public void onFeedbackControllerSubmission(@NotNull FeedbackControllerFragment fragment, boolean isNewRequest) {
        m_feedbackControllerFragment = null;

        fetchFeedbackSummary();
    }

    @Override
    public void onFeedbackControllerCancel(@NotNull FeedbackControllerFragment fragment) {
        getChildFragmentManager()
                .beginTransaction()
                .remove(m_feedbackControllerFragment)
                .commit();

        m_feedbackControllerFragment = null;
    }

    @Override
    protected void configureMap() {
        final EventMapFeature eventMapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();
        if (getView() == null || m_mapFragment == null ||eventMapFeature == null || eventMapFeature.haveValidLocation() == false) {
            return;
        }

        final PresentationEventAlbumItemFragment localThis = this;

        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The item may have been hidden or its view destroyed before the map became ready.
                if (getView() == null || m_mapFragment == null) {
                    return;
                }
                // Camera moves now end in onCameraIdle, which refetches the feature, and marker
                // taps go to the camera, snowplow and weather-station handlers.
                map.setOnCameraIdleListener(localThis);
                map.setOnMarkerClickListener(localThis);
                map.setInfoWindowAdapter(new MapWindowAdapter(getContext()));

                setWebViewVisibility(View.VISIBLE);

                View mapFragmentContainer = getView().findViewById(R.id.mapview_container);

                // Sizes are read once the map is ready; a width of 0 means the container has not
                // been laid out, and the camera is then left unconfigured.
                final int viewWidth = mapFragmentContainer.getWidth();
                final int viewHeight = mapFragmentContainer.getHeight();

                PresentationEventAlbumActivity activity = (PresentationEventAlbumActivity)getActivity();

                if (activity != null){
                    activity.dismissProgressDialog();
                }
                mapFragmentContainer.setVisibility(View.VISIBLE);
                View container = m_mapFragment.getView();
                if (container != null){container.setVisibility(View.VISIBLE);}

                if (viewWidth != 0) {
                    try {
                        CrcLogger.LOG_INFO(LOG_TAG, "Event (" + m_presentationEventItem.getPresentationId() + ") " + "Attempting to display the map");
                        Resources resources = getResources();
                        DisplayMetrics metrics = resources.getDisplayMetrics();

                        List<LatLng> coords = eventMapFeature.getPrimaryCoordinates();
                        // Zoom at which the map width, converted from pixels to density-independent
                        // units, spans MAP_MINIMUM_METER_SPAN metres at the latitude of the first primary
                        // coordinate.
                        float mapZoomSize = (float) GeoUtils.getZoomForMetersWide(MAP_MINIMUM_METER_SPAN, (float)viewWidth / metrics.density, coords.get(0).latitude);

                        CameraUpdate cameraUpdate = null;

                        //fit camera on bounds for a polyline, polygon or line string, or center for points
                        if (eventMapFeature.isPointGeometry()) {
                            LatLngBounds bounds = eventMapFeature.getBounds();
                            if (bounds == null) {
                                throw new IllegalStateException(("Trying to render an event map feature with null bounds"));
                            }
                            // A point geometry is centred on the south-west corner of its bounds
                            // at the computed zoom; null bounds throw IllegalStateException, which
                            // is caught below and retried.
                            cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.southwest, mapZoomSize);
                        } else {
                            // Other geometries are fitted to their bounds with padding of one
                            // eighth of the width on each side, for example 100 pixels for an 800
                            // pixel container.
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(eventMapFeature.getBounds(), viewWidth, viewHeight, viewWidth / 8);
                        }

                        map.moveCamera(cameraUpdate);

                        // Don't let the zoom level exceed the computed zoom size
                        if (map.getCameraPosition().zoom > mapZoomSize) {
                            // Keeps at least MAP_MINIMUM_METER_SPAN metres across the map when a
                            // short feature's tight bounds would zoom in further.
                            map.moveCamera(CameraUpdateFactory.zoomTo(mapZoomSize));
                        }

                        // Drawing with shouldResizeBounds true lets any detours refit the camera
                        // to their own extent.
                        updateMap(true);

                    } catch (NullPointerException exception) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationEventItem.getPresentationId() + ")" +
                                "Error configuring event album item fragment with Null Pointer Exception\n" + exception);
                        // The three caught exception types are retried through the superclass's
                        // configureAfterDelay; any other exception leaves the callback.
                        configureAfterDelay();
                    } catch (IllegalStateException exception) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationEventItem.getPresentationId() + ")" +
                                "Error configuring event album item fragment with Illegal State Exception\n" + exception);
                        configureAfterDelay();
                    } catch (IllegalArgumentException exception) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationEventItem.getPresentationId() + ")" +
                                "Error configuring event album item fragment with Illegal Argument Exception\n" + exception);
                        configureAfterDelay();
                    }

                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
                }
            }
        });
    }
    /**
     * Clears all map overlays and redraws them in order: the primary geometry and its marker by
     * geometry type, then detours and their arrows, then auxiliary markers and the film strip.
     * Errors of the three caught types are retried through updateAfterDelay with the same resize
     * flag.
     */
    private void updateMap(final boolean shouldResizeBounds) {
        if (m_mapFragment == null || m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map is not ready to be updated!");
            return;
        }

        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CrcLogger.LOG_INFO(LOG_TAG, "Event (" + m_presentationEventItem.getPresentationId() + ") " + "Attempting to update the map");
                try {

                    // map.clear() removes every marker, polyline and polygon, auxiliary markers
                    // included; the marker managers are refreshed at the end of this pass.
                    map.clear();

                    // Empties the arrow list so it tracks only the arrows drawn in this pass.
                    clearExistingDetourArrows();

                    Projection projection = map.getProjection();
                    // The visible region is taken before any camera change in this pass and limits
                    // where the primary markers go.
                    LatLngBounds visibleBounds =  projection.getVisibleRegion().latLngBounds;
                    switch (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getGeometryType()) {
                        case POINT:
                        case MULTI_POINT:
                            addPrimaryEventMarkerToMap(visibleBounds);
                            break;
                        case LINE_STRING:
                        case MULTI_LINE_STRING:
                            addPolylinesToMap();

                            // Lines and polygons get a primary marker only when the feature maps
                            // to a non-empty icon name; point geometries always get one.
                            String iconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature());

                            if ((iconName != null) && (iconName.length() > 0)) {
                                addPrimaryEventMarkerToMap(visibleBounds);
                            }

                            break;
                        case POLYGON:
                        case MULTI_POLYGON:
                            addPolygonsToMap();

                            String polygonIconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature());

                            if ((polygonIconName != null) && (polygonIconName.length() > 0)) {
                                addPrimaryEventMarkerToMap(visibleBounds);
                            }
                            break;
                    }

                    // Detours use the projection captured above, so the arrow decisions measure
                    // the view as it was when this pass started.
                    addDetourLinesToMap(shouldResizeBounds, projection);

                    addAuxiliaryInformationToMap(map);
                } catch (NullPointerException exception) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationEventItem.getPresentationId() + ")" +
                            "Error updating event album item fragment with Null Pointer Exception\n" + exception);
                    updateAfterDelay(shouldResizeBounds);
                } catch (IllegalStateException exception) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationEventItem.getPresentationId() + ")" +
                            "Error updating event album item fragment with Illegal State Exception\n" + exception);
                    updateAfterDelay(shouldResizeBounds);
                } catch (IllegalArgumentException exception) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationEventItem.getPresentationId() + ")" +
                            "Error updating event album item fragment with Illegal Argument Exception\n" + exception);
                    updateAfterDelay(shouldResizeBounds);
                }
            }
        });
    }

    /**
     * Counts delayed update retries for the whole life of the fragment. It is only ever
     * incremented, so all updateMap failures share the 19 retries.
     */
    private int m_numberOfUpdatesAttempted = 0;
    private void updateAfterDelay(final boolean shouldResizeBounds)
    {
        m_numberOfUpdatesAttempted += 1;
        if(m_numberOfUpdatesAttempted < MAX_UPDATE_AFTER_DELAY_RETRIES) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    updateMap(shouldResizeBounds);
                }
            };
            // The new Handler binds to the main thread, where getMapAsync callbacks run, and calls
            // updateMap again after 100 milliseconds.
            Handler h = new Handler();
            h.postDelayed(r, 100);
        }
    }


    /**
     * Places one hidden marker per primary coordinate inside the given bounds, falling back to all
     * primary coordinates when none are visible. Each marker's icon is loaded on the thread pool
     * by GetMarkerIconImageAsyncTask, which receives the marker wrapper.
     */
    private void addPrimaryEventMarkerToMap(@NotNull final LatLngBounds mapBounds) {
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                List<LatLng> coordList = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().primaryCoordinatesUsingBounds(mapBounds);
                if (coordList.size() == 0) {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature not visible on the map. Using all coordinates to place marker.");
                    coordList = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getPrimaryCoordinates();
                }

                String iconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature());

                for (LatLng coord : coordList) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.position(coord);
                    markerOptions.visible(false);
                    // Lower priority numbers draw higher: priority 1 gets the base z-index plus 9,
                    // priority 3 plus 7. Polylines use the same offset.
                    markerOptions.zIndex(getResources().getInteger(R.integer.event_map_feature_base_z_index) + (10 - m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getPriority()));
                    GoogleMapsMarkerWrapper googleMapsMarkerWrapper = new GoogleMapsMarkerWrapper(markerOptions, true, map);
                    GetMarkerIconImageAsyncTask getMarkerIconTask = new GetMarkerIconImageAsyncTask(getActivity(), googleMapsMarkerWrapper);
                    getMarkerIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconName);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(@NotNull Marker marker) {
        boolean didHandleCameraClick = onCameraMarkerClick(marker);

        if (didHandleCameraClick == false) {
            didHandleCameraClick = onSnowplowMarkerClick(marker);
        }

        if (didHandleCameraClick == false){
            didHandleCameraClick = onRwisMarkerClick(marker);
        }

        return didHandleCameraClick;
    }

    /**
     * Returns false without acting when there is no camera manager, no camera collection, or the
     * marker is not one of the manager's overlays, so the next handler can try.
     */
    private boolean onCameraMarkerClick(@NotNull Marker marker) {
        if ((m_cameraMarkerManager == null) || (m_presentationEventItem.getCameras() == null)) {
            return false;
        }

        String cameraId = (String) m_cameraMarkerManager.getIdForOverlay(marker);

        if (cameraId == null) {
            return false;
        }

        Camera camera = (Camera) m_presentationEventItem.getCameras().findItemById(cameraId);

        if (camera != null){
            showCameraAlbumWithItem(camera);
            return true;
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "There should be a camera with id " + cameraId + " but it was not found in the collection");
        }

        return false;
    }

    private boolean onSnowplowMarkerClick(@NotNull  Marker marker){
        if ((m_plowCameraMarkerManager == null) || (m_presentationEventItem.getSnowplows() == null)){
            return false;
        }
        String snowplowId = (String) m_plowCameraMarkerManager.getIdForOverlay(marker);

        if (snowplowId == null){
            return false;
        }

        Snowplow snowplow = (Snowplow) m_presentationEventItem.getSnowplows().findItemById(snowplowId);

        if (snowplow != null){
            showSnowplowAlbumWithItem(snowplow);
            return true;
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "There should be a snowplow with id " + snowplowId + " but it was not found in the collection");
        }

        return false;
    }

    private boolean onRwisMarkerClick(@NotNull Marker marker){
        if ((m_rwisMarkerManager == null) || (m_presentationEventItem.getStationReports() == null)){
            return false;
        }

        // Weather-station overlays are keyed by Integer, while camera and snowplow overlays use
        // String ids; the cast relies on the manager storing that type.
        Integer rwisId = (Integer) m_rwisMarkerManager.getIdForOverlay(marker);

        if (rwisId == null){
            return false;
        }

        StationReport rwisStation = m_presentationEventItem.getStationReports().findItemById(rwisId);

        if (rwisStation != null){
            RwisCollection collection = new RwisCollection();
            List<StationReport> models = new ArrayList<>(1);
            models.add(rwisStation);
            collection.setAllModels(models);
            // Same hand-off as the camera album: a one-station collection stored under the
            // RwisAlbumActivity class name, with the station id in the intent.
            SharedDataWrapper.getInstance().setData(collection, RwisAlbumActivity.class.getName());

            Intent intent = new Intent(getActivity(), RwisAlbumActivity.class);
            intent.putExtra("selectedId", rwisStation.getStationId());
            startActivityForResult(intent, 11);
            return true;
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "There should be a RWIS Station with id " + rwisId + " but it was not found in the collection");
        }

        return false;
    }

    /**
     * Builds one polyline per path in the feature, with width scaled by scaledDensity; for
     * example, a line width of 4 with scaledDensity 2 gives 8 pixels. Each line is added in its
     * own getMapAsync callback, which captures that iteration's options.
     */
    private void addPolylinesToMap() {
        final EventMapFeature mapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

        if ((mapFeature == null) || (m_mapFragment == null)) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
            return;
        }

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float scaledDensity = metrics.scaledDensity;

        List<List<LatLng>> lines = mapFeature.getPath();

        for (List<LatLng> line : lines) {
            final PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(line);
            polylineOptions.color(mapFeature.getLineColor());
            polylineOptions.width(mapFeature.getLineWidth() * scaledDensity);
            polylineOptions.zIndex(getResources().getInteger(R.integer.event_map_feature_base_z_index) + (10 - mapFeature.getPriority()));

            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    map.addPolyline(polylineOptions);
                }
            });
        }
    }

    /**
     * Draws each path as a polygon with the feature's fill and stroke colours and a stroke scaled
     * by scaledDensity. No z-index is set here, so the polygons use the map's default.
     */
    private void addPolygonsToMap() {
        final EventMapFeature mapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

        if ((mapFeature == null) || (m_mapFragment == null)) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
            return;
        }

        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                float scaledDensity = metrics.scaledDensity;

                List<List<LatLng>> shapes = mapFeature.getPath();

                for (List<LatLng> shape : shapes) {
                    PolygonOptions polygonOptions = new PolygonOptions();
                    polygonOptions.addAll(shape);
                    polygonOptions.fillColor(mapFeature.getFillColor());
                    polygonOptions.strokeWidth(mapFeature.getLineWidth() * scaledDensity);
                    polygonOptions.strokeColor(mapFeature.getLineColor());
                    map.addPolygon(polygonOptions);
                }
            }
        });
    }
    /**
     * Draws each detour as a polyline above the other overlays and adds direction arrows when the
     * detour is long enough on screen. When resizing, it fits the camera to all detour coordinates
     * together.
     */
    private void addDetourLinesToMap(final boolean shouldResizeBounds, @NotNull final Projection projection) {
        final List<DetourInfo> detours = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getDetours();

        // With no detours there are no arrows and no camera refit.
        if ((detours == null) || (detours.size() == 0)) {
            CrcLogger.LOG_INFO(LOG_TAG, "No detours for this event map feature");
            return;
        }

        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                for (DetourInfo detour : detours) {
                    PolylineOptions polylineOptions = new PolylineOptions();

                    Resources resources = getResources();
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    float scaledDensity = metrics.scaledDensity;

                    List<LatLng> coordinates = detour.getCoordinates();

                    polylineOptions.addAll(detour.getCoordinates());
                    polylineOptions.color(ContextCompat.getColor(getActivity(),R.color.detour_polyline));
                    float detourWidth = DETOUR_POLYLINE_WIDTH * scaledDensity;
                    polylineOptions.width(detourWidth);
                    // Float.MAX_VALUE puts detours above the primary geometry and markers whatever
                    // their priority.
                    polylineOptions.zIndex(Float.MAX_VALUE);
                    map.addPolyline(polylineOptions);
                    if (shouldResizeBounds) {
                        for (LatLng coord: coordinates) {
                            boundsBuilder.include(coord);
                        }
                    }

                    boolean shouldDraw = shouldArrowsBeDrawnForDetour(map, detour, projection);

                    if (shouldDraw) {
                        drawArrowsOnDetour(detour, map);
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG,"Arrows will not be drawn at this zoom level");
                    }
                }

                // The refit happens only while the view still exists, because this callback can
                // run after the view is gone; a container not yet laid out, with width or height
                // 0, is skipped.
                if (shouldResizeBounds && (getView() != null)) {
                    View mapFragmentContainer = getView().findViewById(R.id.mapview_container);

                    int viewWidth = mapFragmentContainer.getWidth();
                    int viewHeight = mapFragmentContainer.getHeight();
                    int inset = viewWidth / 8;

                    CrcLogger.LOG_INFO(LOG_TAG, "Map width is " + viewWidth + " height is " + viewHeight);

                    if (viewWidth > 0 && viewHeight > 0) {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), viewWidth, viewHeight, inset));
                    }
                }
            }
        });
    }

    @Override
    public void onCameraIdle() {
        CrcLogger.LOG_INFO(LOG_TAG, "User changed map position.");
        m_fetchShouldConfigureMap = false;
        fetchEventMapFeature();
    }

    /**
     * Removes each tracked arrow polyline from the map and empties the list, keeping the list
     * object for reuse.
     */
    private void clearExistingDetourArrows(){

        if (m_arrowPolylinesOnDetourSet != null) {
            for (Polyline p : m_arrowPolylinesOnDetourSet) {
                p.remove();
            }
            m_arrowPolylinesOnDetourSet.clear();
        }
    }

    /**
     * Returns DEFAULT_ARROW_SIZE whatever the zoom level.
     */
    private float calculateDesiredArrowSize(float currentZoomLevel)
    {
        float idealSize = DEFAULT_ARROW_SIZE;

        CrcLogger.LOG_INFO(LOG_TAG,"Arrow Size = " + idealSize);

        return idealSize;
    }

    /**
     * Sums the on-screen pixel length of each segment using the projection; zero or one coordinate
     * gives 0. Example: points projecting to (0,0), (30,40) and (30,100) give 50 + 60 = 110.
     */
    private float calculateDetourLengthInScreenCoordinates(@NotNull List<LatLng> detourCoordinates,
                                                           @NotNull Projection projection) {
        float detourLength = 0.0f;

        int detourNodeCount = detourCoordinates.size() - 1;

        for (int j = 0; j < detourNodeCount; j++) {
            Point p0 = projection.toScreenLocation(detourCoordinates.get(j));
            Point p1 = projection.toScreenLocation(detourCoordinates.get(j + 1));
            float dx = p1.x - p0.x;
            float dy = p1.y - p0.y;
            float segmentLength = (float) Math.sqrt(dx*dx + dy*dy);
            detourLength += segmentLength;
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Total Detour Length in screen coordinates = " + detourLength);
        return detourLength;
    }

    /**
     * Compares the arrow size with 5% of the detour's projected length: a 700 pixel detour allows
     * 35, so arrows are drawn; a 500 pixel detour allows 25, so none are.
     */
    private boolean shouldArrowsBeDrawnForDetour(GoogleMap map,
                                                 DetourInfo detour,
                                                 @NotNull Projection projection) {
        float detourLength = calculateDetourLengthInScreenCoordinates(detour.getCoordinates(),
                                                                      projection);
        CameraPosition cameraPosition = map.getCameraPosition();
        float currentZoom = cameraPosition.zoom;
        float desiredArrowSize = calculateDesiredArrowSize(currentZoom);
        float maximumDesiredArrowLength = detourLength * MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE;
        boolean shouldDraw = (desiredArrowSize <= maximumDesiredArrowLength);
        CrcLogger.LOG_INFO(LOG_TAG,"At zoom level = " + currentZoom + " shouldDraw arrows = " + shouldDraw);
        return shouldDraw;
    }

    /**
     * Gets direction points along the detour from GeometryHelper and builds an open arrow at each
     * one, keeping every polyline in m_arrowPolylinesOnDetourSet so a later pass can remove it.
     */
    private void drawArrowsOnDetour(DetourInfo detour, GoogleMap map) {
        ArrayList<InterpolatedPoint> directionPoints = GeometryHelper.getDirectionPoints(detour.getCoordinates(), map,
                                                                                         20.0,20.0,80.0, true);
        boolean flipDirs = false;
        for (int i = 0; i < directionPoints.size(); i++) {
            InterpolatedPoint point = directionPoints.get(i);
            ArrayList<Polyline> polylines = ArrowHead.buildOpenArrowWithPoint(point,map,flipDirs,getActivity());
            // On a two-way detour successive arrows alternate direction; on a one-way detour every
            // arrow stays unflipped.
            if (detour.getIsOneWay() == false) {
                flipDirs = !flipDirs; // alternate directions for reversing point pairs
            }
            if (m_arrowPolylinesOnDetourSet == null) {
                 m_arrowPolylinesOnDetourSet = new ArrayList<Polyline>();
            }
            m_arrowPolylinesOnDetourSet.addAll(polylines);

        }

    }


    /**
     * Replaces any earlier tree with a new one for this presentation id and registers as listener
     * before fetching; success shows the feedback button through JavaScript.
     */
    private void fetchFeedbackTree() {
        m_feedbackTree = new FeedbackTree(m_presentationEventItem.getPresentationId());

        m_feedbackTree.addListener(this);
        m_feedbackTree.fetch(getActivity());
    }

    /**
     * Same pattern for the summary; success calls renderFeedbackSummary.
     */
    private void fetchFeedbackSummary() {
        m_feedbackSummary = new FeedbackSummary(m_presentationEventItem.getPresentationId());

        m_feedbackSummary.addListener(this);
        m_feedbackSummary.fetch(getActivity());
    }

    /**
     * Needs both a fetched summary and a fetched formats config, so whichever arrives last
     * triggers the render. A positive count calls the page's renderFeedbackSummary with the
     * summary JSON, the formats JSON and a file URL for a count icon. The summary is cleared
     * afterwards, so a count of 0 renders nothing but still uses it up.
     */
    private void renderFeedbackSummary() {
        if (
                (m_feedbackSummary == null) ||
                (m_feedbackSummary.isFetched() == false) ||
                (m_feedbackSummaryFormatsConfig == null) ||
                (m_feedbackSummaryFormatsConfig.isFetched() == false)
        ) {
            return;
        }

        int aggregateCount = m_feedbackSummary.getCount();

        if (aggregateCount > 0) {
            String imagePath = FeedbackAggregateCountView.pathForIconWithInteger(getActivity(), aggregateCount);
            String formatJSON = m_feedbackSummaryFormatsConfig.getJSONStringRepresentation();
            String dataJSON = m_feedbackSummary.getJSONStringRepresentation();
            String javascript = "javascript:renderFeedbackSummary(" + dataJSON + "," + formatJSON + ",\"file://" + imagePath + "\")";

            m_webView.loadUrl(javascript);
        }

        m_feedbackSummary = null;
    }
}
