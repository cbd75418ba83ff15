/*
 * Displays one static content item as an album page. The page has an HTML template in a WebView
 * filled with the item's info sections, a title and icon header, and, unless hidden, a map
 * centered on the item with its marker. The template is fed data by JavaScript once it finishes
 * loading, and the page can call back through the "Android" bridge to ask for the user's location.
 * A location fix becomes a driving-directions fetch to the item, and the trip distance returned to
 * onFetchableUpdate is pushed into the page as miles. The map is configured asynchronously and
 * retried after a delay until its view has been laid out.
 */
package crc.carsapp.modules.staticContent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.InputStreamHelper;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.carsapp.modules.staticContent.models.StaticContentItemInfoSection;
import crc.carsapp.util.ImageCache;
import crc.usertripskit.collections.DrivingDirectionsRequest;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

//------------------------------------------------------------------------------
/**
 * Fragment for displaying details of static content inside the map album view.
 *
 */
public class StaticContentAlbumItemFragment extends MapAlbumItemFragment implements Fetchable.FetchableListener
{
//------------------------------------------------------------------------------
// Constants
//------------------------------------------------------------------------------

    private static final String LOG_TAG = "StaticContentAlbumItem";

    /**
     * Bundle key for the Parcelable item; onCreate reads it back with the same key.
     */
    private static final String STATIC_CONTEXT_ALBUM_ITEM_FRAGMENT_ITEM_KEY = "item";
    private static final String WEBVIEW_MIME_TYPE = "text/html";
    private static final String WEBVIEW_TEXT_ENCODING = "utf-8";

//------------------------------------------------------------------------------
// Member Variables
//------------------------------------------------------------------------------

    @NotNull private StaticContentItem m_item;
    /**
     * Driving distance in meters from the last fetch. It stays 0 until a trip arrives and may be
     * set to -1 by an invalid one; any value of 0 or less is treated as unknown.
     */
    private double m_distanceFromUserLocation;

//------------------------------------------------------------------------------
// Class Methods
//------------------------------------------------------------------------------

    public static StaticContentAlbumItemFragment newInstance(@NotNull StaticContentItem item, boolean shouldHideMap)
    {
        StaticContentAlbumItemFragment f = new StaticContentAlbumItemFragment();
        // Keeps this fragment instance across configuration changes, so m_item and a fetched
        // distance survive a rotation.
        f.setRetainInstance(true);

        // A capacity of 2 matches the two arguments put below; the map flag is stored under a
        // literal key.
        Bundle bundle = new Bundle(2);
        bundle.putParcelable(STATIC_CONTEXT_ALBUM_ITEM_FRAGMENT_ITEM_KEY, item);
        bundle.putBoolean("shouldHideMap", shouldHideMap);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        StaticContentItem item = getArguments().getParcelable(STATIC_CONTEXT_ALBUM_ITEM_FRAGMENT_ITEM_KEY);
        // A blank item keeps m_item non-null so later calls on it need no checks, at the cost of
        // an empty page.
        if (item == null)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Item is null. Creating a blank static content item.");

            item = new StaticContentItem();
        }

        m_item = item;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.static_content_album_item, container, false);

        // Configure the webview to load the static content html data
        WebView webView = (WebView) rootView.findViewById(R.id.static_content_webview);
        WebSettings settings = webView.getSettings();
        // JavaScript is required because the template is filled by calling its functions, and the
        // bridge below lets the page call requestUserLocation().
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "Android");
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Page functions such as fillTemplate are called only from onPageFinished, after
                // the template that defines them has loaded.
                executeJavascriptInWebview(view);
            }
        });
        loadDataInWebview(webView);

        if (m_shouldHideMap)
        {
            // We don't want a map region, so hide it and give the content view side margins.
            View mapRegion = rootView.findViewById(R.id.map_region);
            mapRegion.setVisibility(View.GONE);
            // The cast assumes the WebView sits in a LinearLayout; the margins are changed on the
            // params object the view already holds.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
            // getDimension returns pixels as a float, and the cast truncates it, e.g. 16.5 px
            // becomes 16.
            int dimensionPixelSize = (int) getResources().getDimension(R.dimen.album_view_side_margin);
            params.setMargins(dimensionPixelSize, 0, dimensionPixelSize, 0);
        }

        // Initialize the view
        TextView titleView = (TextView) rootView.findViewById(R.id.album_view_title);
        titleView.setText(m_item.getTitle());

        String iconName = m_item.getIconName();
        if (iconName != null)
        {
            // Only an icon already in the cache is shown; nothing here loads a missing one.
            Bitmap iconImage = ImageCache.getSharedInstance().getImage(iconName);
            if (iconImage != null)
            {
                ImageView headerIconView = (ImageView) rootView.findViewById(R.id.header_icon);
                headerIconView.setImageBitmap(iconImage);
            }
        }

        // Hook up the zoom buttons on the map view
        ZoomInOutClickListener zoomInOutListener = new ZoomInOutClickListener();
        ((ImageButton) rootView.findViewById(R.id.map_zoom_in_btn)).setOnClickListener(zoomInOutListener);
        ((ImageButton) rootView.findViewById(R.id.map_zoom_out_btn)).setOnClickListener(zoomInOutListener);

        return rootView;
    }

    @Override
    public void onShowInAlbum()
    {
        super.onShowInAlbum();

        // Once we are shown in the album, request the user's current location to determine distance from this content item
        if (m_distanceFromUserLocation <= 0)
            requestUserLocation(false);
    }

    /**
     * Entry point for the page script; failure shows an alert because the user asked directly.
     */
    @JavascriptInterface
    public void requestUserLocation()
    {
        requestUserLocation(true);
    }

    public void requestUserLocation(final boolean alertOnFailure)
    {
        // WebView calls bridge methods on a background thread, so the location lookup and any
        // dialog are moved to the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The host must be StaticContentAlbumActivity, which supplies the location client.
                StaticContentAlbumActivity mainActivity = (StaticContentAlbumActivity) getActivity();
                GoogleApiClient locationClient = mainActivity.getLocationClient();
                Location currentLocation = null;
                try
                {
                    // getLastLocation can return null when no fix is cached.
                    currentLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                } catch (SecurityException ex)
                {
                    // currentLocation stays null, so a denied permission is handled the same way
                    // as a missing fix.
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
                }

                if (currentLocation != null)
                {
                    // Request distance and notify javascript layer
                    requestUserDistanceFromContentItem(currentLocation);
                } else if (alertOnFailure)
                {
                    // Warn the user
                    String alertBody = getResources().getString(R.string.cannot_find_location_body);

                    // On API 23 and later a separate format string is used, with the app name
                    // substituted into it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        String formatString =
                                getResources().getString(R.string.cannot_find_location_body_android_m);
                        // Locale.US keeps the formatting independent of the device locale.
                        alertBody = String.format(Locale.US, formatString,
                                getResources().getString(R.string.app_name));
                    }

                    // A null button listener simply dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.cannot_find_location_title)
                            .setMessage(alertBody)
                            .setPositiveButton(R.string.cannot_find_location_button, null);
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object payload)
    {
        // Only a GoogleUserTrip payload carries a distance; anything else is logged and leaves the
        // stored distance unchanged.
        if (payload != null && payload instanceof GoogleUserTrip)
        {
            GoogleUserTrip model = (GoogleUserTrip) payload;
            // The value is stored before it is checked, so an invalid -1 stays in the field and
            // onShowInAlbum will retry later.
            m_distanceFromUserLocation = model.getDistanceMeters();

            if (m_distanceFromUserLocation != -1)
                updateDistanceUI(null);
            else
                CrcLogger.LOG_ERROR(LOG_TAG, "Google User Trip returned an invalid distance");
        } else
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetchable update is " + (payload == null ? "empty" : "not GoogleUserTrip"));
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode)
    {
        // Failure is only logged. While the distance is still unknown, the next onShowInAlbum asks
        // again.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of driving directions failed. Error code is " + errorCode);
    }

//----------------------------------------
// Map Configuration
//----------------------------------------

    /**
     * Center the content item details over their lat/long location and load the map icon over that location.
     */
    @Override
    protected void configureMap()
    {
        if (m_shouldHideMap)
        {
            // We don't want to configure any map at all
            return;
        }

        // Check that the map view has been initialized before we attempt to configure it
        final View view = getView();
        // Both the map fragment and the inflated view must exist; otherwise the whole
        // configuration is retried after a delay.
        if (m_mapFragment != null && view != null)
        {
            m_mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // Make sure the device has loaded so we can determine the amount of screen space available for the map view
                    View mapView = view.findViewById(R.id.mapview_container);
                    int mapWidthPx = mapView.getWidth();
                    // A zero width means layout has not measured the container yet, and a zoom
                    // computed from it would be useless, so the attempt is rescheduled.
                    if (mapWidthPx == 0)
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Will try again to configure the map");
                        configureAfterDelay();

                        return;
                    }

                    // Clear out any previous markers
                    googleMap.clear();

                    Resources resources = getResources();
                    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    double mapWidthMeters = MAP_MINIMUM_METER_SPAN;
                    // Example: 1080 px with a density of 3.0 gives 360 dp. density does not
                    // include the font scale, so the font setting does not change the dp.
                    float mapWidthDP = mapWidthPx / displayMetrics.density;
                    // The zoom is chosen so that MAP_MINIMUM_METER_SPAN fits across the map's
                    // width in dp at the item's latitude.
                    float zoom = (float) GeoUtils.getZoomForMetersWide(mapWidthMeters, mapWidthDP, m_item.getLatLng().latitude);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m_item.getLatLng(), zoom));

                    // Configure the map marker for the location we are viewing in the album
                    MarkerOptions options = new MarkerOptions();
                    options.position(m_item.getLatLng());
                    String iconName = m_item.getIconName();
                    if (iconName != null)
                    {
                        Bitmap iconImage = ImageCache.getSharedInstance().getImage(iconName);
                        if (iconImage != null)
                        {
                            options.icon(BitmapDescriptorFactory.fromBitmap(iconImage));
                            // Centers the custom icon on the location; without a cached icon the
                            // default marker and anchor are used.
                            options.anchor(0.5f, 0.5f);
                        }
                    }

                    googleMap.addMarker(options);
                }
            });
        } else
        {
            // Initialization of view isn't done by the time this method is called. Delay some and try again.
            configureAfterDelay();
        }
    }

//----------------------------------------
// WebView Updating
//----------------------------------------

    /**
     * Load the template content into the view for the static content back face.
     *
     * @param webView  The webview in which to load the template.
     */
    private void loadDataInWebview(@NotNull WebView webView)
    {
        // Configure the webview to load the static content
        try
        {
            // Every item uses the same template asset; item data is injected later by script
            // rather than written into the HTML.
            InputStream inputStream = getActivity().getAssets().open("staticContentAmenitiesSection.html");
            String contentHtml = InputStreamHelper.getStringFromInputStream(inputStream);

            webView.loadDataWithBaseURL("file://", contentHtml, WEBVIEW_MIME_TYPE, WEBVIEW_TEXT_ENCODING, null);
        } catch (IOException ex)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Could not load HTML for static content item view\n" + ex);
        }
    }

    /**
     * Update the webview with static content and distance information from the models.
     *
     * @param webView  The webview in which to execute the javascript.
     */
    private void executeJavascriptInWebview(@NotNull WebView webView)
    {
        FragmentActivity activity = getActivity();
        // Without an attached activity, neither the section JSON nor the color can be resolved, so
        // the whole update is skipped.
        if (activity != null)
        {
            // Configure the html in the content region
            JSONArray jsonarray = new JSONArray();
            try
            {
                // If a section fails to serialize, the loop stops there and only the sections
                // already added are sent.
                for (StaticContentItemInfoSection section : m_item.getInfoSections())
                {
                    jsonarray.put(section.toJSON(activity));
                }
            } catch (JSONException ex)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error serializing static content data as JSON text\n" + ex);
            }
            String jsonString = jsonarray.toString();
            // The JSON array text is spliced in as a JavaScript array literal, e.g.
            // javascript:fillTemplate([{...},{...}]).
            webView.loadUrl("javascript:fillTemplate(" + jsonString + ")");

            // Masking with 0xFFFFFF drops the alpha byte and %06X zero-pads to six hex digits,
            // e.g. 0xFF0A1B2C becomes "#0A1B2C".
            String colorString = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(activity, R.color.album_background));
            webView.loadUrl("javascript:setBackgroundColor(\"" + colorString + "\")");

            // The WebView is passed in directly here because this runs from onPageFinished.
            updateDistanceUI(webView);
        } else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot update distance ui and other elements.");
        }
    }

    private void updateDistanceUI(@Nullable WebView webView)
    {
        // Callers passing null, such as onFetchableUpdate, get the WebView from the fragment's
        // root view; if the view is gone, nothing is updated.
        if (webView == null)
        {
            View rootView = getView();
            if (rootView != null)
                webView = (WebView) rootView.findViewById(R.id.static_content_webview);
        }

        if (webView == null)
            return;

        Context context = getActivity();

        // "0" is sent whenever the distance is unknown or invalid, so the page gets a value even
        // before any fetch completes.
        String distanceString = "0";
        if (m_distanceFromUserLocation > 0)
        {
            String formatString = context.getString(R.string.distance_text_format);
            double miles = GeoUtils.getMilesFromMeters(m_distanceFromUserLocation);
            // The resource format string decides how the converted miles are shown.
            distanceString = String.format(formatString, miles);
        }
        // The text is wrapped in double quotes to pass it as a JavaScript string literal.
        webView.loadUrl("javascript:updateDistanceUI(\"" + distanceString + "\")");
    }

    private void requestUserDistanceFromContentItem(@NotNull Location currentLocation)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Attempting to determine distance of current item from user's current location.");

        Context context = getActivity();
        LatLng userLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        // Fetch driving directions between the user's location and item latitude/longitude
        String apiKey = context.getResources().getString(R.string.google_maps_places_api_key);
        String googleChannelId = context.getString(R.string.google_channel_id);
        DrivingDirectionsRequest directionsRequest = new DrivingDirectionsRequest(apiKey);
        directionsRequest.setOriginLatLng(userLocation);
        directionsRequest.setDestinationLocation(m_item.getLatLng());
        directionsRequest.setGoogleChannelId(googleChannelId);
        directionsRequest.addListener(this);
        try
        {
            // An IllegalStateException from fetch is only logged. The distance stays unknown, so
            // the next onShowInAlbum tries again.
            directionsRequest.fetch(context);
        } catch (IllegalStateException ex)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error fetching user distance from content item");
        }
    }
}
