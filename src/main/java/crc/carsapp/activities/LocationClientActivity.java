package crc.carsapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.Waypoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Activity that holds a Google Play services client for the fused location provider. The client
 * is built in onCreate, connected while the activity is resumed and disconnected when it pauses.
 */
public class LocationClientActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "LocationClientActivity";

    /**
     * Request code of the Google Play services error resolution; it must differ from the request
     * codes of the subclasses.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    @Nullable
    protected GoogleApiClient m_locationClient;

    /**
     * Set while a resolution activity or error dialog is showing, so that further failures do not
     * stack more of them.
     */
    private boolean m_resolvingGoogleApiClientError;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_locationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (m_locationClient != null) {
            m_locationClient.connect();
        }
    }

    @Override
    protected void onPause() {
        if (m_locationClient != null) {
            m_locationClient.disconnect();
        }

        super.onPause();
    }

    @Nullable
    public GoogleApiClient getLocationClient() {
        return m_locationClient;
    }

    /**
     * Checks that Google Play services is available. If not, the error dialog that Google Play
     * services offers for the error is shown, when there is one.
     *
     * @return true if Google Play services is available
     */
    protected boolean checkGooglePlayServicesStatus() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        CrcLogger.LOG_ERROR(LOG_TAG, "Google Play services is not available. Error code is " + resultCode);
        // There is no dialog for errors the user cannot resolve.
        final Dialog errorDialog = apiAvailability.getErrorDialog(this, resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (errorDialog != null) {
            errorDialog.show();
        }
        return false;
    }

    /**
     * The last location known to the fused location provider, as a waypoint with the address the
     * geocoder gives it but without a name.
     *
     * @return the waypoint, or null when no location or address is known or permission is missing
     */
    @Nullable
    public Waypoint getCurrentLocation() {
        Location lastKnownLocation = null;

        // getLastLocation throws SecurityException when location permission is missing.
        try {
            if (m_locationClient != null && m_locationClient.isConnected()) {
                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(m_locationClient);
            }
        } catch (SecurityException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
        }

        if (lastKnownLocation == null) {
            return null;
        }

        return UserTripViewHelper.waypointFromCoordinate(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Play services resolution is handled here.
        if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            m_resolvingGoogleApiClientError = false;

            if (resultCode == Activity.RESULT_OK && m_locationClient != null
                    && !m_locationClient.isConnecting() && !m_locationClient.isConnected()) {
                m_locationClient.connect();
            }
        }
    }

    //region GoogleApiClient Callbacks

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        CrcLogger.LOG_INFO(LOG_TAG, "Location service client has connected successfully");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        CrcLogger.LOG_WARNING(LOG_TAG, "Connection to Google Play Services lost. Attempting to connect again.");
        if (m_locationClient != null) {
            m_locationClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(@NotNull ConnectionResult result) {
        if (m_resolvingGoogleApiClientError) {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Already attempting to resolve google play services error");

        } else if (result.hasResolution()) {
            try {
                m_resolvingGoogleApiClientError = true;
                // The outcome arrives in onActivityResult under CONNECTION_FAILURE_RESOLUTION_REQUEST.
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error connecting to Google Play Services. Reason \n" + e);
                m_resolvingGoogleApiClientError = false;
                if (m_locationClient != null) {
                    m_locationClient.connect();
                }
            }

        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Connection to Google Play Services failed. Error code is " + result.getErrorCode());
            final Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this,
                    result.getErrorCode(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (errorDialog != null) {
                m_resolvingGoogleApiClientError = true;
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        m_resolvingGoogleApiClientError = false;
                    }
                });
                errorDialog.show();
            }
        }
    }

    //endregion GoogleApiClient Callbacks
}
