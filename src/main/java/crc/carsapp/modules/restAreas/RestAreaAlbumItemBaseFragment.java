/*
 * One page of the rest area album, left abstract so that subclasses fill the camera display
 * container. A subclass must set m_restArea before onCreateView, which inflates the base layout
 * and fills the header, the status bar, the camera panel, an HTML info panel and the footer. The
 * info WebView loads restAreaInfoPanel.html from assets; once the page finishes, amenity and
 * additional-info JSON, a background color and the distance are pushed in through JavaScript
 * functions. For the distance, requestUserLocation reads the last location from the host
 * RestAreaAlbumActivity's location client and starts a DrivingDirectionsRequest, and
 * onFetchableUpdate stores the driving distance and refreshes the page.
 */
package crc.carsapp.modules.restAreas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.InputStreamHelper;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.restAreas.models.RestAreaAmenity;
import crc.usertripskit.collections.DrivingDirectionsRequest;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RestAreaAlbumItemBaseFragment extends AlbumItemFragment implements Fetchable.FetchableListener {
    private static final String LOG_TAG = "RAAlbumItemBaseFragment";

    private static final String WEBVIEW_MIME_TYPE = "text/html";
    private static final String WEBVIEW_TEXT_ENCODING = "utf-8";

    /**
     * Root of the inflated page; the setup helpers and updateDistanceUI look views up through it,
     * so they work only after onCreateView.
     */
    protected View view;
    /**
     * Read once in setupHeaderView; changing it after the view exists has no effect on the shown
     * header.
     */
    protected boolean m_isHeaderVisible = true;
    /**
     * Must be assigned by a subclass before onCreateView, since every setup step dereferences it.
     */
    protected @NotNull RestArea m_restArea;
    /**
     * Driving distance to the rest area in meters; 0 until a result arrives, and any value of 0 or
     * less counts as unknown.
     */
    private double m_distanceFromUserLocation;

    @NotNull public RestArea getRestArea () {
        return m_restArea;
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public View onCreateView (@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.rest_area_album_item_base, container, false);

        // Open and closed rest areas get different page backgrounds; the same open test later
        // picks the WebView background.
        int backgroundColor = m_restArea.isOpen() ? R.color.album_background_rest_area_open :
                                                   R.color.album_background_rest_area_closed;

        view.setBackgroundResource(backgroundColor);

        // Each step looks up its own views in the root; setupCameraPanel calls the subclass's
        // setupDisplayContainer.
        setupHeaderView();
        setupHeaderBar();
        setupCameraPanel();
        setupInfoPanel();
        setupDisclaimerFooter();

        return view;
    }

    private void setupHeaderView () {
        View headerView = view.findViewById(R.id.rest_area_album_header);
        headerView.setBackgroundResource(R.color.rest_area_album_header_background);
        headerView.setVisibility(m_isHeaderVisible ? View.VISIBLE : View.GONE);

        RelativeLayout disclaimerLayout = (RelativeLayout) view.findViewById(R.id.disclaimer_layout);
        // The disclaimer row and its question button appear only for private rest areas; the
        // dialog's neutral button has no listener, so it only dismisses.
        if (m_restArea.isPrivate()) {
            disclaimerLayout.setVisibility(View.VISIBLE);

            ImageButton disclaimerButton = (ImageButton) view.findViewById(R.id.question_button);
            disclaimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getContext())
                           .setTitle(R.string.rest_area_private_alert_dialog_title)
                           .setMessage(R.string.rest_area_private_alert_dialog_message)
                           .setNeutralButton(R.string.rest_area_private_action_title, null)
                           .show();
                    }
            });
        }
        else {
            disclaimerLayout.setVisibility(View.GONE);
        }

        RestArea.RestAreaStatusType status = m_restArea.getStatus();

        ImageView iconImageView = (ImageView) view.findViewById(R.id.header_icon);
        String iconName = m_restArea.getIconName(status);
        // The icon is picked by a name derived from the status and resolved against this package's
        // drawables at runtime, so that name must match a drawable resource.
        int iconResourceId = getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
        iconImageView.setImageResource(iconResourceId);

        TextView titleTextView = (TextView) view.findViewById(R.id.album_view_title);
        titleTextView.setText(m_restArea.getTitle());

        ImageView flameImageView = (ImageView) view.findViewById(R.id.flame_icon);
        // The flame image is set only when the model asks for it; otherwise it is removed from the
        // layout.
        if (m_restArea.shouldShowFlame()) {
            flameImageView.setImageResource(R.drawable.rest_area_flame);
        }
        else {
            flameImageView.setVisibility(View.GONE);
        }
        TextView statusTextView = (TextView) view.findViewById(R.id.album_view_status);
        statusTextView.setText(m_restArea.getStatusText(status));
        statusTextView.setTextColor(ContextCompat.getColor(getContext(), getStatusColor(status)));
    }

    /**
     * Groups statuses into open, open busy, open low availability and closed colors; for example
     * DYNAMIC_PARKING_LOT_OPEN_BUSY gives rest_area_open_busy_status, and any status not listed
     * gives -1.
     */
    private int getStatusColor (RestArea.RestAreaStatusType statusType) {
        int statusColorId;

        switch (statusType) {
            case STATIC_REST_AREA_OPEN:
            case STATIC_PARKING_LOT_OPEN:
            case STATIC_PRIVATE_REST_AREA_OPEN:
            case DYNAMIC_REST_AREA_OPEN:
            case DYNAMIC_PARKING_LOT_OPEN:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN:
                statusColorId = R.color.rest_area_open_status;
                break;
            case DYNAMIC_REST_AREA_OPEN_BUSY:
            case DYNAMIC_PARKING_LOT_OPEN_BUSY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY:
                statusColorId = R.color.rest_area_open_busy_status;
                break;
            case DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY:
                statusColorId = R.color.rest_area_open_low_availability_status;
                break;
            case STATIC_REST_AREA_CLOSED:
            case STATIC_PARKING_LOT_CLOSED:
            case STATIC_PRIVATE_REST_AREA_CLOSED:
            case DYNAMIC_REST_AREA_CLOSED:
            case DYNAMIC_PARKING_LOT_CLOSED:
            case DYNAMIC_PRIVATE_REST_AREA_CLOSED:
                statusColorId = R.color.rest_area_closed_status;
                break;
            default:
                statusColorId = -1;
                break;
        }

        return statusColorId;
    }

    private void setupHeaderBar () {
        TextView album_line = (TextView) view.findViewById(R.id.album_line);
        RestArea.RestAreaStatusType status = m_restArea.getStatus();
        // The bar under the header uses the same status color as the status text.
        album_line.setBackgroundColor(ContextCompat.getColor(getContext(), getStatusColor(status)));
    }

    private void setupCameraPanel () {
        setupDisplayContainer();
        setupTvStatusMessage();
    }

    private void setupTvStatusMessage () {
        TextView textView = (TextView) view.findViewById(R.id.status_message_text_view);
        // The status message line is shown only when the model has one.
        if (m_restArea.isStatusMessageEmpty()) {
            textView.setVisibility(View.GONE);
        }
        else {
            textView.setText(m_restArea.getStatusMessage());
            textView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    private void setupInfoPanel () {
        // Create WebView that loads the rest area info html
        WebView webView = (WebView)view.findViewById(R.id.rest_area_info_web_view);
        // JavaScript is enabled and this fragment is exposed to the page as the object named
        // Android.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "Android");

        // Cannot call javascript on data load because it's not available at the point.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's template functions exist only after the HTML has loaded, so all data
                // is pushed from this callback.
                executeJavascriptInWebview(view);
            }
        });
        // Loading happens after the client is set, so this load's finish reaches onPageFinished.
        loadDataInWebView(webView);
    }

    private void setupDisclaimerFooter () {
        TextView footerTextView = (TextView) view.findViewById(R.id.disclaimer_footer);
        // The satellite-view disclaimer appears only for rest areas that are open but have no
        // images; otherwise the footer is hidden.
        if ( m_restArea.isOpenButNoImages() )
            footerTextView.setText(getResources().getText(R.string.rest_area_satellite_view_disclaimer_text));
        else
            footerTextView.setVisibility(View.GONE);
    }

    /**
     * Does nothing but log when the fragment has no activity. The array holds an amenities section
     * only if there are amenities, followed by an additional-info section that is always present.
     * In that section the first pair is stored on the section itself and the rest go under items;
     * for example, pairs (A,a),(B,b),(C,c) give label A, value a and items [{B,b},{C,c}], while a
     * single pair leaves out the items key.
     */
    private void executeJavascriptInWebview (@NotNull WebView webView) {
        Context context = getActivity();

        if (context != null) {
            JSONArray staticInfoArray = new JSONArray();

            try {
                List<RestAreaAmenity> restAreaAmenityList = m_restArea.getAmenities();
                if (!restAreaAmenityList.isEmpty()) {
                    JSONObject amenityJsonObject = new JSONObject();
                    amenityJsonObject.put("title", m_restArea.getAmenityHeader());
                    JSONArray amenityArray = new JSONArray();
                    for (RestAreaAmenity restAreaAmenity : restAreaAmenityList) {
                        JSONObject amenityObject = new JSONObject();
                        amenityObject.put("label", restAreaAmenity.getLabel());
                        // Icon URL is the icon_base_path string, then /restAreas/amenities/, then
                        // the amenity's file name.
                        String iconUrl = context.getString(R.string.icon_base_path) + "/restAreas/amenities/" + restAreaAmenity.getIconFilename();
                        amenityObject.put("icon", iconUrl);
                        amenityArray.put(amenityObject);
                    }
                    amenityJsonObject.put("items", amenityArray);
                    staticInfoArray.put(amenityJsonObject);
                }

                JSONObject additionalInfoObject = new JSONObject();
                additionalInfoObject.put("title", m_restArea.getAdditionalInfoHeader());
                additionalInfoObject.put("displayDistanceUI", m_restArea.getDisplayDistance());
                JSONArray additionalInfoArray = new JSONArray();

                List<Pair<String, String>> infoList = m_restArea.getAdditionalInfoList(getContext());
                if ( !infoList.isEmpty() ) {
                    additionalInfoObject.put("label", infoList.get(0).first);
                    additionalInfoObject.put("value", infoList.get(0).second);

                    if (infoList.size() > 1) {
                        List<Pair<String, String>> sublist = infoList.subList(1, infoList.size());
                        for ( Pair<String, String> infoItem : sublist ) {
                            JSONObject infoObject = new JSONObject();
                            infoObject.put("label", infoItem.first);
                            infoObject.put("value", infoItem.second);
                            additionalInfoArray.put(infoObject);
                        }

                        additionalInfoObject.put("items", additionalInfoArray);
                    }
                }

                staticInfoArray.put(additionalInfoObject);
            } catch (JSONException exception) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error serializing static content data as JSON text\n" + exception);
            }

            // Execute javascript function
            webView.loadUrl("javascript:fillTemplate(" + staticInfoArray.toString() + ")");

            // Set background color
            int colorResId = m_restArea.isOpen() ? R.color.white : R.color.album_background_rest_area_closed;
            int color = ContextCompat.getColor(context, colorResId);
            // Masking drops the alpha byte and %06X prints the six RGB hex digits, for example
            // 0xFF336699 becomes #336699.
            String hexColor = String.format("#%06X", (0xFFFFFF & color));
            webView.loadUrl("javascript:setBackgroundColor(\"" + hexColor + "\")");

            // The distance is pushed last, using whatever value is stored now, or "0" if none.
            updateDistanceUI(webView);
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot update distance ui and other elements.");
        }
    }

    /**
     * A null WebView, as passed from onFetchableUpdate, is looked up from the root view; if
     * neither exists nothing happens.
     */
    private void updateDistanceUI (@Nullable WebView webView) {
        if (webView == null && view != null) {
            webView = (WebView)view.findViewById(R.id.rest_area_info_web_view);
        }

        if (webView != null) {
            Context context = getActivity();

            // Without a valid user distance the page gets "0"
            String distanceMilesString = "0";

            // Only a positive distance is formatted, so both 0 and -1 show as "0"; meters are
            // converted to miles before applying the distance_text_format string.
            if (m_distanceFromUserLocation > 0 && context != null) {
                // Format the distance from the user location in miles
                distanceMilesString = String.format(context.getString(R.string.distance_text_format), GeoUtils.getMilesFromMeters(m_distanceFromUserLocation));
            }

            webView.loadUrl("javascript:updateDistanceUI(\"" + distanceMilesString + "\")");
        }
    }

    private void loadDataInWebView (@NotNull WebView webView) {
        try {
            InputStream inputStream = getActivity().getAssets().open("restAreaInfoPanel.html");
            String restInfoHMLT = InputStreamHelper.getStringFromInputStream(inputStream);
            webView.loadDataWithBaseURL("file://", restInfoHMLT, WEBVIEW_MIME_TYPE, WEBVIEW_TEXT_ENCODING, null);
        } catch (IOException exception) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Could not load HTML for static content item view\n" + exception);
        }
    }

    @Override
    public void onFetchableUpdate (@NotNull Fetchable fetchable, @Nullable Object update_data) {
        // A null update or any type other than GoogleUserTrip is logged and ignored, leaving the
        // stored distance unchanged.
        if ((update_data instanceof GoogleUserTrip) == false) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetchable update is " + (update_data == null ? "empty" : "not GoogleUserTrip"));
            return;
        }

        // The value is stored before the -1 check, so an invalid result leaves -1, which
        // onShowInAlbum treats as unknown and asks again.
        m_distanceFromUserLocation = ((GoogleUserTrip)update_data).getDistanceMeters();
        if (m_distanceFromUserLocation != -1) {
            updateDistanceUI(null);
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Google User Trip returned an invalid distance");
        }
    }

    @Override
    public void onFetchableFailure (@NotNull Fetchable fetchable, int status_code) {
        CrcLogger.LOG_ERROR(LOG_TAG,"Fetch of driving directions failed. Error code is " + status_code);
    }

    @Override public void onShowInAlbum () {
        super.onShowInAlbum();

        // Location is requested silently each time the page is shown, until a positive distance is
        // known.
        if ( m_distanceFromUserLocation <= 0 )
            requestUserLocation(false);
    }

    /**
     * Runs on the UI thread of the host activity, which must be a RestAreaAlbumActivity because of
     * the cast. A null last location is expected while the client is still connecting; in that
     * case the activity's onConnected asks again. The error dialog appears only when
     * show_error_messages is true, and from Android M onward its text includes the app name.
     */
    public void requestUserLocation (final boolean show_error_messages) {
        Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RestAreaAlbumActivity activity = (RestAreaAlbumActivity) RestAreaAlbumItemBaseFragment.this.getActivity();
                GoogleApiClient client = activity.getLocationClient();
                Location location = null;

                try {
                    // It's ok if it's null here - onConnected will callback when
                    // the API client is actually ready to respond
                    location = LocationServices.FusedLocationApi.getLastLocation(client);
                }
                catch (SecurityException exception) {
                    // Missing location permission leaves location null, so the error branch below
                    // handles it.
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
                }

                if ( location != null )
                    requestUserDistanceFromCurrentRestArea(location);
                else if ( show_error_messages ) {
                    // Display a warning that the user's current location can't be determined and
                    // distance from the content item can't be provided.
                    String errorMessage = getResources().getString(R.string.cannot_find_location_body);
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        errorMessage = String.format(Locale.US, getResources().getString(R.string.cannot_find_location_body_android_m),
                                getResources().getString(R.string.app_name));
                    }

                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.cannot_find_location_title)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.cannot_find_location_button, null)
                            .show();
                }
            }
        });
    }

    /**
     * Asks for driving directions from the user's position to the rest area's position, using the
     * API key from resources. This fragment is the listener, so the result comes back through
     * onFetchableUpdate or onFetchableFailure. An IllegalStateException from fetch is only logged.
     */
    private void requestUserDistanceFromCurrentRestArea(@NotNull Location location) {
        CrcLogger.LOG_INFO(LOG_TAG, "Attempting to determine distance of current item from user's current location.");

        RestAreaAlbumActivity activity = (RestAreaAlbumActivity) getActivity();
        LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
        String apiKey = activity.getResources().getString(R.string.google_maps_places_api_key);

        DrivingDirectionsRequest drivingDirectionsRequest = new DrivingDirectionsRequest(apiKey);
        drivingDirectionsRequest.setOriginLatLng(origin);
        drivingDirectionsRequest.setDestinationLocation(m_restArea.getPosition());
        drivingDirectionsRequest.addListener(this);

        try {
            drivingDirectionsRequest.fetch(activity);
        } catch (IllegalStateException exception) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error fetching user distance from content item");
        }
    }

    /**
     * Called from onCreateView after the header is set up; it must fill R.id.display_container in
     * the camera panel.
     */
    public abstract void setupDisplayContainer();
}
