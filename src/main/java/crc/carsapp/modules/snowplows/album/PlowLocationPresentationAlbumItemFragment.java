/*
 * Shows one plow location item inside an album page: a title, an HTML description in a WebView, a
 * map centred on the primary snowplow with markers for nearby cameras, plows and event features,
 * and a horizontal filmstrip of their images. newInstance stores the item as a fragment argument,
 * onCreate reads it back, onCreateView builds the views, onStart loads the HTML, and configureMap
 * waits for the map before it positions the camera, adds the markers and fills the filmstrip.
 * Filmstrip taps and marker taps open album activities by placing a one-item collection in
 * SharedDataWrapper and passing its id as an intent extra. Hiding or destroying the page empties
 * the image lists and removes the markers.
 */
package crc.carsapp.modules.snowplows.album;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.adapters.PresentationItemAlbumAdapter;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.eventReports.EventMapFeatureOverlayManager;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.modules.rwis.RwisMarkerManager;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.modules.snowplows.PlowCameraMarkerManager;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ConsumeScrollRecyclerView;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.MapWindowAdapter;
import crc.carsapp.util.RecyclerViewItemDecorator;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.carsapp.util.tasks.GetPresentationAlbumItemHeaderIconAsyncTask;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as the map's marker click and camera idle listener in configureMap, and as the
 * filmstrip adapter's click listener in onCreateView.
 */
public class PlowLocationPresentationAlbumItemFragment extends MapAlbumItemFragment implements GoogleMap.OnCameraIdleListener, PresentationItemAlbumAdapter.MyViewHolderClickListener, GoogleMap.OnMarkerClickListener
{
    private static final String LOG_TAG = "PlowLocationPresentationAlbumItemFragment";

    /**
     * Argument key that newInstance writes and onCreate reads; both must use the same key or
     * onCreate falls back to an empty item.
     */
    private static final String PLOW_LOCATION_PRESENTATION_EVENT_KEY = "presentationItem";

    /**
     * Exact entry searched for in the configured extra layers of the plow album; if present,
     * canShowTraffic turns the traffic layer off.
     */
    private static final String WINTER_DRIVING_LAYER = "winterDriving";

    /**
     * Assigned in onCreate and never null after it, because a missing argument is replaced with a
     * placeholder item.
     */
    @NotNull
    private PlowLocationPresentationItem m_presentationItem;

    /**
     * Created in onCreateView; onStart loads the description into it and the map-ready callback
     * makes it visible.
     */
    @NotNull
    private WebView m_webView;

    // This is the recycler view that shows the layout
    private ConsumeScrollRecyclerView m_recyclerView;

    // list that contains all the ImageWithLocation objects
    private List<ImageWithLocationView> m_imageList = new ArrayList<>();
    /**
     * Parallel to m_imageList: the entry at index i is the camera or snowplow that owns image i,
     * so onImageClick can map a filmstrip position back to its source item. fetchImageData only
     * ever appends to both lists together.
     */
    private List<ImageWithLocation> m_parentOfImageList = new ArrayList<>();

    // Our custom adapter that is used to display information
    private PresentationItemAlbumAdapter m_presentationItemAlbumAdapter;

    /**
     * The marker managers are created lazily by the getters below and cleared to null in
     * onDestroy; clearUnusedMemory only removes their overlays and keeps the objects.
     */
    @Nullable
    private CameraMarkerManager m_cameraMarkerManager;
    @Nullable
    private PlowCameraMarkerManager m_plowCameraMarkerManager;
    @Nullable
    private RwisMarkerManager m_rwisMarkerManager;
    @Nullable
    private EventMapFeatureOverlayManager m_eventMapFeatureMarkerManager;


    /**
     * Builds the fragment with the item in a one-entry argument Bundle, so the item survives
     * fragment recreation and is restored in onCreate instead of being passed through a
     * constructor.
     */
    public static PlowLocationPresentationAlbumItemFragment newInstance(@NotNull PlowLocationPresentationItem presentationItem)
    {
        PlowLocationPresentationAlbumItemFragment thisFragment = new PlowLocationPresentationAlbumItemFragment();
        // Retains the fragment instance across configuration changes, so the lazily built marker
        // managers and image lists are not rebuilt when the activity is recreated.
        thisFragment.setRetainInstance(true);

        Bundle bundle = new Bundle(1);
        bundle.putParcelable(PLOW_LOCATION_PRESENTATION_EVENT_KEY, presentationItem);
        thisFragment.setArguments(bundle);

        return thisFragment;
    }

    /**
     * Creates the camera marker manager from the item's cameras on the first call only; the map
     * argument matters only then, and later calls return the same instance until onDestroy clears
     * it.
     */
    @NotNull
    private CameraMarkerManager getCameraMarkerManager(@NotNull GoogleMap map)
    {
        if(m_cameraMarkerManager == null)
        {
            m_cameraMarkerManager = new CameraMarkerManager(getActivity(), map,
                    m_presentationItem.getCameras(), false);
        }

        return m_cameraMarkerManager;
    }

    /**
     * Same lazy pattern as the camera getter, built from the item's snowplows.
     */
    @NotNull
    private PlowCameraMarkerManager getSnowplowMarkerManager(@NotNull GoogleMap map)
    {
        if(m_plowCameraMarkerManager == null)
        {
            m_plowCameraMarkerManager = new PlowCameraMarkerManager(getActivity(), map,
                    m_presentationItem.getSnowplows());
        }
        return m_plowCameraMarkerManager;
    }

    /**
     * Same lazy pattern, built from the item's station reports; onRwisMarkerClick returns false
     * for every marker until this manager exists.
     */
    @NotNull
    private RwisMarkerManager getRwisMarkerManager(@NotNull GoogleMap map)
    {
        if(m_rwisMarkerManager == null)
        {
            m_rwisMarkerManager = new RwisMarkerManager(getActivity(), map,
                            m_presentationItem.getStationReports());
        }
        return m_rwisMarkerManager;
    }

    @NotNull
    private EventMapFeatureOverlayManager getEventMapFeatureMarkerManager(@NotNull GoogleMap map)
    {
        if(m_eventMapFeatureMarkerManager == null)
        {
            AuxiliaryEventMapFeatureCollection auxiliaryEventMapFeatureCollection = m_presentationItem.getNearbyEventMapFeatures();
            // A null set of nearby features is replaced with an empty collection, so the overlay
            // manager is always given a non-null collection.
            if(auxiliaryEventMapFeatureCollection == null)
            {
                auxiliaryEventMapFeatureCollection = new AuxiliaryEventMapFeatureCollection();
            }
            m_eventMapFeatureMarkerManager = new EventMapFeatureOverlayManager(getActivity(), map,
                    auxiliaryEventMapFeatureCollection);
        }
        
        return m_eventMapFeatureMarkerManager;
    }

    /**
     * Restores the presentation item from the arguments set in newInstance before onCreateView,
     * which reads it to build the title, icon and filmstrip.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        PlowLocationPresentationItem presentationItem = args.getParcelable(PLOW_LOCATION_PRESENTATION_EVENT_KEY);
        if(presentationItem == null)
        {
            // Placeholder item holding an empty Snowplow and zero instances, so the later calls to
            // getPrimarySnowplow still have an object to work on.
            presentationItem = new PlowLocationPresentationItem(new Snowplow(), 0, null, null, null, null);
        }
        m_presentationItem = presentationItem;
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewToReturn = inflater.inflate(R.layout.presentation_event_album_item, container, false);

        TextView titleTextView = (TextView) viewToReturn.findViewById(R.id.album_view_title);
        // The title is fixed when the view is built; see titleForReport for how it is composed.
        titleTextView.setText(titleForReport(m_presentationItem));

        // Initialize the map container to invisible until it is fully configured.
        viewToReturn.findViewById(R.id.mapview_container).setVisibility(View.INVISIBLE);

        m_webView = (WebView) viewToReturn.findViewById(R.id.album_webview);
        // JavaScript is turned on for the description page; links clicked inside it go through the
        // nested WebViewClient below.
        m_webView.getSettings().setJavaScriptEnabled(true);
        PlowLocationPresentationAlbumItemWebViewClient webViewClient = new PlowLocationPresentationAlbumItemWebViewClient();
        m_webView.setWebViewClient(webViewClient);

        // set listener to buttons that are handled by the MapAlbumItemFragment class
        final ZoomInOutClickListener zoomListener = new ZoomInOutClickListener();
        ImageButton zoomInButton = (ImageButton) viewToReturn.findViewById(R.id.map_zoom_in_btn);
        zoomInButton.setOnClickListener(zoomListener);

        ImageButton zoomOutButton = (ImageButton) viewToReturn.findViewById(R.id.map_zoom_out_btn);
        zoomOutButton.setOnClickListener(zoomListener);

        // The header icon is fetched on the thread pool executor, so several album pages loading
        // at once do not queue up behind one another; with an empty icon name no task is started
        // and only a warning is logged.
        String iconName = m_presentationItem.getPrimarySnowplow().getLocationIconName();
        if(!iconName.isEmpty())
        {
            GetPresentationAlbumItemHeaderIconAsyncTask task = new GetPresentationAlbumItemHeaderIconAsyncTask(getActivity(), this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconName);
        }
        else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "No icon name configured for the the plow location");
        }
        // get the references to the recycler view:
        // note that recycler view is the actual horizontal view (filmstrip) where pics are displayed
        m_recyclerView = (ConsumeScrollRecyclerView) viewToReturn.findViewById(R.id.recycler_view);

        // need to get the display metrics to pass it to PresentationItemAlbumAdapter so that it can convert to dp
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density is the pixels-per-dp factor, for example 2.75 on a screen where 1 dp equals
        // 2.75 px, which the adapter uses for its dp conversions.
        float deviceDensity = metrics.density;

        // The adapter is handed the two list objects themselves, so the later appends in
        // fetchImageData and the clears in clearUnusedMemory reach it once notifyDataSetChanged is
        // called.
        m_presentationItemAlbumAdapter = new PresentationItemAlbumAdapter(m_imageList,m_parentOfImageList, this, deviceDensity);

        // create a new RecylerView.Layout manager and tell that we want horizontal orientation
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        m_recyclerView.setLayoutManager(horizontalLayoutManager);

        // set the item animator and decorator
        m_recyclerView.setItemAnimator(new DefaultItemAnimator());
        m_recyclerView.addItemDecoration(new RecyclerViewItemDecorator(2));

        // set the adapter
        m_recyclerView.setAdapter(m_presentationItemAlbumAdapter);

        // Both lists are still empty here, so this only sets the initial visibility; the strip is
        // filled later when the map is configured.
        showHideFilmStrip();

        return viewToReturn;
    }

    /** Show the film strip only if this item has images*/
    private void showHideFilmStrip()
    {
        // Decides only from hasImages on the item, not from the current size of m_imageList.
        if(m_presentationItem.hasImages())
        {
            m_recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            m_recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the header as route designator, then the material. For example, route R1 applying
     * Salt gives "R1: Plow Truck: Applying Salt material", and a material of "NONE" in any letter
     * case gives "R1: Plow Truck: Applying no material".
     */
    public String titleForReport(@NotNull PlowLocationPresentationItem presentationItem)
    {
        String returnString;

        String locationDesignator = presentationItem.getPrimarySnowplow().getRouteDesignator();

        String activeMaterial = presentationItem.getPrimarySnowplow().getActiveMaterial();

        returnString = locationDesignator + ": Plow Truck: Applying " + (activeMaterial.equalsIgnoreCase("none") ? "no material"
                : activeMaterial + " material");

        return returnString;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The description is reloaded each time the fragment starts, so a page that returns to view
     * shows it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // With the assets folder as base URL, relative links and resources in the generated HTML
        // resolve against the app's bundled assets.
        m_webView.loadDataWithBaseURL("file:///android_asset/", htmlDescription(),
                "text/html", "UTF-8", null);
    }

    @NotNull
    private String htmlDescription()
    {
        Snowplow snowplow = m_presentationItem.getPrimarySnowplow();
        // The description and material are HTML-escaped before being inserted; String.valueOf
        // turns a null description or date into the text "null" rather than passing null to
        // htmlEncode. The timestamp is formatted in the plow's own timezone when it has one,
        // otherwise in the timezone from the app's string resource.
        return    "<!DOCTYPE html><html><head>"
                + "<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\">"
                + "<meta name=\"viewport\" content=\"initial-scale=1.0\"/>"
                + "<style type=\"text/css\"> "
                + "* {font-family: \"HelveticaNeue\";font-size: 15px;}"
                + "html,body { -webkit-text-size-adjust: none; /* Never autoresize text */}"
                + "p { margin-top : 0; } "
                + "h1,h2 { font-size:15px;} "
                + "p { font-size:15px;} "
                + "ol { margin-left:0; } "
                + "</style>"
                + "</head>"
                + "<body>"
                + "<p>"+ TextUtils.htmlEncode(String.valueOf(snowplow.getLocationDescription())) + ". A Plow truck " +
                (snowplow.getActiveMaterial().equalsIgnoreCase("none") ? "is not applying material."
                        : "is applying " + TextUtils.htmlEncode(snowplow.getActiveMaterial()) + " material.") + "</p>"
                + "<p>" + "Total Active Plow Trucks: " + m_presentationItem.getTotalPlowLocationInstances() + "." + "</p>"
                + "<p>" + " Last updated "
                + TextUtils.htmlEncode(String.valueOf(EventReportViewHelper.getStringForDate(snowplow.getTimestamp(), snowplow.getTimezone() != null ?
                snowplow.getTimezone() : getActivity().getString(R.string.events_origintimezone), false, true)))
                + "."  + "</p>"
                + "</body></html>";
    }

    /**
     * Releases images and markers before the superclass handles hiding, while the adapter and
     * managers still exist.
     */
    @Override
    public void onHideInAlbum() {
        clearUnusedMemory();
        super.onHideInAlbum();
    }

    @Override
    public void onDestroy() {
        // Must run before the lists are set to null, because clearUnusedMemory clears those lists
        // and notifies the adapter.
        clearUnusedMemory();

        m_cameraMarkerManager = null;
        m_plowCameraMarkerManager = null;
        m_rwisMarkerManager = null;
        m_eventMapFeatureMarkerManager = null;

        // After this, any later call that touches the image lists would fail, so these fields are
        // only dropped at the end of the fragment's life.
        m_imageList = null;
        m_parentOfImageList = null;
        super.onDestroy();
    }

    /**
     * Detaching the adapter lets the RecyclerView release its reference to the adapter and the
     * image lists it holds.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clear adapter
        m_recyclerView.setAdapter(null);
    }

    /**
     * Called from both onHideInAlbum and onDestroy. It empties the filmstrip and removes markers
     * but keeps the managers, so the getters return the same instances the next time the map is
     * set up.
     */
    private void clearUnusedMemory()
    {
        // Dropping the map fragment also makes any pending map-ready callback in configureMap
        // return early, because that callback checks this field.
        m_mapFragment = null;

        m_imageList.clear();
        m_parentOfImageList.clear();

        // The adapter must be told right after the lists shrink, or it would still report the old
        // item count for entries that are gone.
        m_presentationItemAlbumAdapter.notifyDataSetChanged();

        if(m_cameraMarkerManager != null)
        {
            m_cameraMarkerManager.removeAllOverlays();
            m_cameraMarkerManager.clearMap();
        }

        if(m_plowCameraMarkerManager != null)
        {
            m_plowCameraMarkerManager.removeAllOverlays();
            m_plowCameraMarkerManager.clearMap();
        }

        if(m_eventMapFeatureMarkerManager != null)
        {
            m_eventMapFeatureMarkerManager.removeAllOverlays();
            m_eventMapFeatureMarkerManager.clearMap();
        }

        if(m_rwisMarkerManager != null)
        {
            // The RWIS manager only has its overlays removed; unlike the others, clearMap is not
            // called on it.
            m_rwisMarkerManager.removeAllOverlays();
        }
    }

    /** When the Recycler view's item is clicked, take appropriate action*/
    @Override
    public void onImageClick(int position)
    {
        // Positions outside the list are ignored, which covers a click that arrives after
        // clearUnusedMemory has emptied the lists.
        if(position >= 0 && position < m_parentOfImageList.size())
        {
            ImageWithLocation locationObject = m_parentOfImageList.get(position);
            String id = locationObject.getId();
            showFullScreenImage(id);
        }
    }

    /**
     * This is to show one camera or snowplow image in full screen when it is clicked
     * @param id  id of the camera or snowplow to be shown in full screen
     */
    private void showFullScreenImage(@NotNull String id)
    {
        // Check if it is a camera..
        Camera camera = (m_presentationItem.getCameras() != null ? (Camera) m_presentationItem.getCameras().findItemById(id) : null);
        // Cameras are searched first, so an id found in both the camera and snowplow collections
        // opens the camera album.
        if(camera != null)
        {
            showCameraAlbumWithItem(camera);
        }
        else
        {
            Snowplow snowplow = (m_presentationItem.getSnowplows() != null ? (Snowplow) m_presentationItem.getSnowplows().findItemById(id) : null);
            if(snowplow != null)
            {
                showSnowplowAlbumWithItem(snowplow);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "No camera or snowplow with id of "+id+" found!");
            }
        }
    }

    /**
     * Wraps the single camera in a camera collection inside an image collection, so the album
     * activity opens with exactly that one item.
     */
    private void showCameraAlbumWithItem(@NotNull Camera camera)
    {
        ImageWithLocationCollection imageWithLocationCollection = new ImageWithLocationCollection();
        CameraCollection collection = new CameraCollection();
        List<Camera> currCameraList = new ArrayList<>(1);
        currCameraList.add(camera);
        collection.setAllModels(currCameraList);
        imageWithLocationCollection.addCollection(collection);

        // The collection is passed through SharedDataWrapper under the album activity's class name
        // rather than inside the Intent; the activity is expected to read it back with the same
        // key.
        SharedDataWrapper.getInstance().setData(imageWithLocationCollection, ImageWithLocationAlbumActivity.class.getName());

        FragmentActivity activity = getActivity();
        Intent albumIntent = new Intent(activity, ImageWithLocationAlbumActivity.class);

        String itemId = camera.getId();
        // The selected id lets the album activity pick its starting item from the shared
        // collection.
        albumIntent.putExtra("selectedId", itemId);

        startActivityForResult(albumIntent, 17);
    }

    /**
     * Same flow as showCameraAlbumWithItem, but the single item is wrapped in a snowplow
     * collection.
     */
    private void showSnowplowAlbumWithItem(@NotNull Snowplow snowplow)
    {
        ImageWithLocationCollection imageWithLocationCollection = new ImageWithLocationCollection();
        SnowplowCollection snowplowCollection = new SnowplowCollection();
        List<Snowplow> currSnowplowList = new ArrayList<>(1);
        currSnowplowList.add(snowplow);
        snowplowCollection.setAllModels(currSnowplowList);
        imageWithLocationCollection.addCollection(snowplowCollection);

        SharedDataWrapper.getInstance().setData(imageWithLocationCollection, ImageWithLocationAlbumActivity.class.getName());

        FragmentActivity activity = getActivity();
        Intent albumIntent = new Intent(activity, ImageWithLocationAlbumActivity.class);

        String itemId = snowplow.getId();
        albumIntent.putExtra("selectedId", itemId);

        startActivityForResult(albumIntent, 17);
    }

    /**
     * The check uses exact list membership, so only an entry equal to the winter driving key hides
     * the traffic layer.
     */
    private boolean canShowTraffic()
    {
        // Don't show the traffic layer when the winter driving layer is configured for this album
        return !AppModuleConfigurator.additionalLayersForPlowLocationsAlbum(getActivity()).contains(WINTER_DRIVING_LAYER);
    }

    /** Add the other objects to the map*/
    private void addAuxiliaryInformationToMap(@NotNull GoogleMap map)
    {
        // Show Traffic Layer?
        map.setTrafficEnabled(canShowTraffic());

        // configure the markers first
        // Add all the markers to the maps
        getCameraMarkerManager(map).refresh(getActivity(), map);
        // Each marker manager is refreshed with the current activity and map before its markers
        // are switched to display.
        getSnowplowMarkerManager(map).refresh(getActivity(), map);
        getEventMapFeatureMarkerManager(map).refresh(getActivity(), map);

        // now set the map to visible mode
        getCameraMarkerManager(map).setShouldDisplayMarkers(true);
        getSnowplowMarkerManager(map).setShouldDisplayMarkers(true);
        getEventMapFeatureMarkerManager(map).setShouldDisplayMarkers(true);
        
        // Merges cameras and snowplows into one collection, so one loop below can fill the
        // filmstrip from both sources in that order: cameras first, then snowplows.
        ImageWithLocationCollection imageWithLocationCollection = new ImageWithLocationCollection();
        imageWithLocationCollection.addCollection(m_presentationItem.getCameras());
        imageWithLocationCollection.addCollection(m_presentationItem.getSnowplows());

        // Returning here skips the image fetch entirely, so items without images never fill the
        // backing lists.
        if(m_presentationItem.hasImages() == false)
        {
            // HIDE THE FILMSTRIP
            m_recyclerView.setVisibility(View.GONE);
            return;
        }

        // SHOW THE FILMSTRIP
        m_recyclerView.setVisibility(View.VISIBLE);
        
        // for each camera and snowplow, add its image to the adapter's backing lists
        for(ImageWithLocation imageWithLocation : imageWithLocationCollection.getAllModels())
        {
            // add the image to the adapter (it is displayed to the screen)
            fetchImageData(imageWithLocation);
        }

        // One notification after the whole loop, instead of one per added image.
        m_presentationItemAlbumAdapter.notifyDataSetChanged();
    }

    /** Fetch the image data for a camera or snowplow and add it to the adapter*/
    private void fetchImageData(@NotNull ImageWithLocation imageWithLocation)
    {
        // Prefers the first image that is current within the configured snowplow threshold in
        // minutes; if none qualifies, the first image is used whatever its age.
        ImageWithLocationView view =
                imageWithLocation.getFirstCurrentValidImageWithLocationView(AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes());
        if(view == null)
        {
            // just take the first image then
            CrcLogger.LOG_WARNING(LOG_TAG, "No valid images. Returning the first one anyway.");
            view = imageWithLocation.getFirstImageWithLocationView();
        }

        // check if the picture exists in the recylcer view's backing data source
        boolean exists = false;

        // Duplicates are detected by comparing full URLs. For example, if a camera and a plow both
        // resolve to the same image URL, only the one seen first is added to both lists.
        String url = view.getFullURL(getContext());

        // check if this ImageWithLocationView is already in the recycler view's list. If it is then don't add it again
        for(ImageWithLocationView views : m_imageList)
        {
            String url2 = views.getFullURL(getContext());
            if(url.equals(url2))
            {
                exists = true;
                break;
            }
        }

        // if it exists, do not add it again
        if(exists)
        {
            return;
        }
        // if it doesn't exist, add to the backing data source
        else
        {
            // Both lists are appended together so that index i still refers to the same item in
            // each.
            m_imageList.add(view);
            m_parentOfImageList.add(imageWithLocation);

            CrcLogger.LOG_INFO(LOG_TAG, "Adding a camera image with id(" + view.getId() +
                            "). Current total is " + m_imageList.size());
        }
    }

    /**
     * Public so the map-ready callback can show the WebView at the same moment the map container
     * is revealed.
     */
    public void setWebViewVisibility(int visibility)
    {
        m_webView.setVisibility(visibility);
    }

    /**
     * Returns at once when there is no view or no map fragment yet; otherwise the real work runs
     * in the map-ready callback, which may fire after the page has been hidden or destroyed.
     */
    @Override
    protected void configureMap() {
        final Snowplow primarySnowplow = m_presentationItem.getPrimarySnowplow();

        if(getView() == null || m_mapFragment == null)
        {
            return;
        }

        // Inside the anonymous callback, this would mean the callback itself, so the outer
        // fragment is kept in a local variable to register it as the map's listeners.
        final PlowLocationPresentationAlbumItemFragment localThis = this;
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The item may have been hidden or its view destroyed before the map became ready.
                if (getView() == null || PlowLocationPresentationAlbumItemFragment.this.m_mapFragment == null) {
                    return;
                }
                map.setOnCameraIdleListener(localThis);
                map.setOnMarkerClickListener(localThis);
                map.setInfoWindowAdapter(new MapWindowAdapter(getContext()));

                setWebViewVisibility(View.VISIBLE);

                // Show the map container
                View mapViewContainer = getView().findViewById(R.id.mapview_container);
                // The width is read while the container is still INVISIBLE; unlike GONE, INVISIBLE
                // keeps the view in the layout, so it already has its measured size.
                int mapWidth = mapViewContainer.getWidth();
                mapViewContainer.setVisibility(View.VISIBLE);
                View mapFragmentView = PlowLocationPresentationAlbumItemFragment.this.m_mapFragment.getView(); // This may be null if the view got destroyed
                if (mapFragmentView != null) {
                    mapFragmentView.setVisibility(View.VISIBLE);
                }

                if (mapWidth == 0) {
                    // The map width is zero. It doesn't make sense to continue
                    // because we cannot calculate a zoom level. Just return.
                    CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
                    return;
                }

                // The map span is converted to a zoom using the width in dp at the plow's
                // latitude. For example, 1080 px at density 2.75 gives about 392.7 dp. The camera
                // is moved before the markers are added so that they appear over the final view.
                try {
                    CrcLogger.LOG_INFO(LOG_TAG, "Event (" + m_presentationItem.getPresentationId() + ") Attempting to display the map");

                    // about 16 miles across is the default range for the map
                    double numMetersWide = MAP_MINIMUM_METER_SPAN;

                    // convert the map width to dipi
                    float mapWidthDipi = mapWidth / getResources().getDisplayMetrics().density;

                    // using the above two
                    float zoom = (float) GeoUtils.getZoomForMetersWide(numMetersWide, mapWidthDipi, primarySnowplow.getLocation().latitude);

                    // move the camera
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(primarySnowplow.getLocation(), zoom));

                    // each map fragment needs a primary marker - add it.
                    addPrimaryMarkerToMap();

                    // Add the cameras, snowplows and nearby event map features
                    addAuxiliaryInformationToMap(map);

                } catch (NullPointerException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationItem.getPresentationId() +
                            ")Error configuring event album item fragment with Null Pointer Exception\n" + e);

                    // Each of the three caught exception types is logged with the item id and then
                    // handed to configureAfterDelay; any other exception is not caught here.
                    configureAfterDelay();
                } catch (IllegalStateException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationItem.getPresentationId() +
                            ")Error configuring event album item fragment with Illegal State Exception\n" + e);

                    configureAfterDelay();
                } catch (IllegalArgumentException e) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event(" + m_presentationItem.getPresentationId() +
                            ")Error configuring event album item fragment with Illegal Argument Exception\n" + e);

                    configureAfterDelay();
                }
            }
        });
    }

    /**
     * Requests the map again instead of taking it as a parameter, and adds the primary plow marker
     * centred on the plow's location.
     */
    private void addPrimaryMarkerToMap()
    {
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                String iconFileToDisplay = m_presentationItem.getPrimarySnowplow().getLocationIconName();
                LatLng primaryLatLng = m_presentationItem.getPrimarySnowplow().getLocation();
                MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(primaryLatLng);
                // The marker starts hidden so it does not first appear with the default icon; when
                // an icon name exists, it is passed to the icon task together with the wrapper.
                markerOptions.visible(false);

                GoogleMapsMarkerWrapper wrapper = new GoogleMapsMarkerWrapper(markerOptions, true, map);
                if (!iconFileToDisplay.isEmpty()) {
                    GetMarkerIconImageAsyncTask task = new GetMarkerIconImageAsyncTask(getActivity(), wrapper);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconFileToDisplay);
                } else {
                    // With no icon name the marker is shown at once with the default marker image.
                    wrapper.setVisible(true);
                }
            }

        });
    }

    /**
     * Decides which links the description page opens itself and which go to another app.
     */
    private class PlowLocationPresentationAlbumItemWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(@NotNull WebView webView, @NotNull String url) {
            // A detached fragment cannot start activities, so in that case the WebView is left to
            // handle the URL itself.
            if(isAdded()) {
                // Open http(s) links in an external app
                Uri uri= Uri.parse(url);
                // The prefix check matches both http and https; any other scheme falls through to
                // return false and is loaded inside the WebView.
                if (uri.getScheme().startsWith("http")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open the url. Ignoring the request");
                    }
                    // True is returned even when no app could open the link, so the WebView never
                    // navigates away from the description for http(s) links.
                    return true;
                }
            }
            return false;
        }

        /**
         * Only delegates to the base class.
         */
        @Override
        public void onPageFinished(@NotNull WebView view, @NotNull String url) {
            super.onPageFinished(view, url);
        }
    }

    // ============= below is for GoogleMap..

    /** Called on a marker being clicked*/
    @Override
    public boolean onMarkerClick(@NotNull Marker marker)
    {
        // Tried in order camera, plow, RWIS; the first handler that recognises the marker ends the
        // chain. Returning true tells the map the click was consumed, so its default behaviour of
        // centring on the marker and opening its info window is skipped.
        boolean markerClicked = onCameraMarkerClick(marker);

        if(!markerClicked) {
            markerClicked = onPlowCameraMarkerClick(marker);
        }

        if(!markerClicked) {
            markerClicked = onRwisMarkerClick(marker);
        }

        return markerClicked;
    }

    /**
     * Returns false when no camera manager or camera collection exists, so the next handler in
     * onMarkerClick can try the marker.
     */
    private boolean onCameraMarkerClick(@NotNull Marker marker)
    {
        if(m_cameraMarkerManager == null || m_presentationItem.getCameras() == null)
        {
            return false;
        }

        // A null id means this manager did not create the marker, so the click falls through to
        // the next handler.
        String cameraId = (String) m_cameraMarkerManager.getIdForOverlay(marker);
        if (cameraId != null)
        {
            Camera camera = (Camera) m_presentationItem.getCameras().findItemById(cameraId);
            if(camera != null)
            {
                showCameraAlbumWithItem(camera);
                return true;
            }
            // This is not expected. It means that we have a marker added to the map without
            // a corresponding camera in the collection.
            CrcLogger.LOG_ERROR(LOG_TAG, "There should be a camera with id " +cameraId+ " but it was not found in the collection");
        }
        return false;
    }

    /**
     * Same flow as onCameraMarkerClick, matched against the plow manager and the item's snowplows.
     */
    private boolean onPlowCameraMarkerClick(@NotNull Marker marker)
    {
        if(m_plowCameraMarkerManager == null || m_presentationItem.getSnowplows() == null)
        {
            return false;
        }

        String snowplowId = (String) m_plowCameraMarkerManager.getIdForOverlay(marker);
        if (snowplowId != null)
        {
            Snowplow snowplow = (Snowplow) m_presentationItem.getSnowplows().findItemById(snowplowId);
            if(snowplow != null)
            {
                showSnowplowAlbumWithItem(snowplow);
                return true;
            }
            // This is not expected. It means that we have a marker added to the map without
            // a corresponding snowplow in the collection.
            CrcLogger.LOG_ERROR(LOG_TAG, "There should be a snowplow with id " +snowplowId+ " but it was not found in the collection");
        }
        return false;
    }

    /**
     * RWIS markers are keyed by an Integer station id rather than a String, so the id is cast
     * accordingly.
     */
    private boolean onRwisMarkerClick(@NotNull Marker marker)
    {
        if(m_rwisMarkerManager == null || m_presentationItem.getStationReports() == null)
        {
            return false;
        }

        Integer stationIdInt = (Integer) m_rwisMarkerManager.getIdForOverlay(marker);
        if (stationIdInt != null)
        {
            String stationId = stationIdInt.toString();
            // The lookup uses the Integer id; the String form is only used in the error log below.
            StationReport station = m_presentationItem.getStationReports().findItemById(stationIdInt);
            if(station != null)
            {
                // Construct the RWIS collection that will be passed to RWIS album presentation
                RwisCollection rwisCollection = new RwisCollection();
                List<StationReport> rwisList = new ArrayList<>(1);
                rwisList.add(station);
                rwisCollection.setAllModels(rwisList);
                // Passed through SharedDataWrapper under the RWIS album's class name, following
                // the same hand-off pattern as the camera and plow albums.
                SharedDataWrapper.getInstance().setData(rwisCollection, RwisAlbumActivity.class.getName());

                // start the rwis album activity
                FragmentActivity activity = getActivity();
                Intent intent = new Intent(activity, RwisAlbumActivity.class);
                // The extra is taken from the station's own getStationId, not from the marker id
                // used for the lookup.
                intent.putExtra("selectedId", station.getStationId());

                startActivityForResult(intent, 17);
                return true;
            }
            // This is not expected. It means that we have a marker added to the map without
            // a corresponding station in the collection.
            CrcLogger.LOG_ERROR(LOG_TAG, "There should be a RWIS Station with id " +stationId+ " but it was not found in the collection");
        }
        return false;
    }

    /**
     * Registered in the map-ready callback; it only logs that the map has stopped moving.
     */
    @Override
    public void onCameraIdle()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "User changed map position.");
    }
}
