/*
 * Loads a place's bounds and center point from the Google Place Details web service and carries
 * them between Android components as a Parcelable. A caller builds an instance from a place id and
 * description, then calls fetch(context). That method assembles the query parameters and hands
 * them to the Fetchable machinery, with this class as the response type and getURL() as the
 * endpoint. The parsed reply arrives as a second GooglePlaceDetails, and processJSONResponse
 * copies its viewport and location onto this instance. Only the description, id, bounds and
 * location are parceled.
 */
package crc.carsapp.models.googlePlaces;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.models.googlePlaces.json.GoogleGeometry;
import crc.carsapp.models.googlePlaces.json.GooglePlaceDetailsResult;
import crc.carsapp.models.googlePlaces.json.GoogleViewport;
import crc.carsapp.util.SessionTokenManager;
import crc.usertripskit.models.json.GoogleLocation;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GooglePlaceDetails extends Fetchable implements Parcelable {

	private static final String LOG_TAG = "GooglePlaceDetails";

	// keys for parcelable bundle
	private static final String GOOGLE_PLACE_DESCRIPTION_KEY = "description";
	private static final String GOOGLE_PLACE_LOCATION_KEY = "location";
	private static final String GOOGLE_PLACE_BOUNDS_KEY = "bounds";
	private static final String GOOGLE_PLACE_ID_KEY = "placeId";

	@NotNull
	private static final String GOOGLE_PLACE_DETAILS_URL = "/maps/api/place/details/json";

	public static final Parcelable.Creator<GooglePlaceDetails> CREATOR = new Parcelable.Creator<GooglePlaceDetails>() {
		public GooglePlaceDetails createFromParcel(@NotNull final Parcel in) {
			return new GooglePlaceDetails(in);
		}

		public GooglePlaceDetails[] newArray(final int size) {
			return new GooglePlaceDetails[size];
		}
	};

	/**
	 * Filled from the reply's status field on the parsed instance; processJSONResponse acts only
	 * when it equals "OK".
	 */
	@NotNull
	@SuppressWarnings("unused")
	private String m_status = "";

	/**
	 * Starts as an empty result, so the getResult().getGeometry() chain in processJSONResponse has
	 * an object to call even before JSON sets it.
	 */
	@NotNull
	private GooglePlaceDetailsResult m_result = new GooglePlaceDetailsResult();

	@NotNull
	private String m_description = "";

	@NotNull
	private String m_placeId = "";

	/**
	 * Bounds and location stay null until an OK reply supplies them or a parcel carrying them is
	 * read.
	 */
	@Nullable
	private LatLngBounds m_bounds;

	@Nullable
	private LatLng m_location;

	@SuppressWarnings("unused")
	public GooglePlaceDetails() {
		//Public, empty constructor required by Fasterxml Jackson
	}

	private GooglePlaceDetails(@NotNull final Parcel in) {
		// Passing this class's loader lets the Bundle rebuild the nested LatLngBounds and LatLng
		// values, and the "" defaults keep both strings non-null when a key is absent.
		Bundle data = in.readBundle(GooglePlaceDetails.class.getClassLoader());
		m_description = data.getString(GOOGLE_PLACE_DESCRIPTION_KEY, "");
		m_placeId = data.getString(GOOGLE_PLACE_ID_KEY, "");
		m_bounds = data.getParcelable(GOOGLE_PLACE_BOUNDS_KEY);

		m_location = data.getParcelable(GOOGLE_PLACE_LOCATION_KEY);
	}

	/**
	 * The place id given here is what fetch() sends as placeid.
	 */
	public GooglePlaceDetails(@NotNull final String placeId, @NotNull final String description) {
		m_placeId = placeId;
		m_description = description;
	}

	@SuppressWarnings("unused")
	@NotNull
	public String getStatus() {
		return m_status;
	}

	@SuppressWarnings("unused")
	public void setStatus(@NotNull final String status) {
		m_status = status;
	}

	@SuppressWarnings("unused")
	@NotNull
	public GooglePlaceDetailsResult getResult() {
		return m_result;
	}

	@SuppressWarnings("unused")
	public void setResult(@NotNull final GooglePlaceDetailsResult result) {
		m_result = result;
	}

	@JsonIgnore
	@SuppressWarnings("unused")
	@Nullable
	public LatLngBounds getBounds() {
		return m_bounds;
	}

	@JsonIgnore
	@SuppressWarnings("unused")
	@Nullable
	public LatLng getLocation() {
		return m_location;
	}

	@SuppressWarnings("unused")
	@JsonIgnore
	@NotNull
	public String getDescription() {
		return m_description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull final Parcel dest, final int flags) {

		// Capacity 4 matches the four keys written, and m_status and m_result are left out. An
		// unparceled copy therefore has an empty status and a default result.
		Bundle data = new Bundle(4);
		data.putString(GOOGLE_PLACE_DESCRIPTION_KEY, m_description);
		data.putString(GOOGLE_PLACE_ID_KEY, m_placeId);
		data.putParcelable(GOOGLE_PLACE_BOUNDS_KEY, m_bounds);
		data.putParcelable(GOOGLE_PLACE_LOCATION_KEY, m_location);

		dest.writeBundle(data);
    }

    @Override
    public void fetch(@NotNull Context context) {

    	// The API key and the channel id are read from string resources on each call.
    	final String apiKey = context.getString(R.string.google_maps_places_api_key);
		Map<String, String> params = new HashMap<>(4);
		params.put("key", apiKey);
		params.put("placeid", m_placeId);
		// The token comes from the shared SessionTokenManager, so this request carries whatever
		// token that instance currently holds.
		params.put("sessiontoken", SessionTokenManager.getSharedInstance().getToken());
		params.put("channel", context.getString(R.string.google_channel_id));
		fetch(context, params);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {
	    // Names this class as the expected response type, which matches the instanceof check in
	    // processJSONResponse.
	    fetch(context, GooglePlaceDetails.class, params, null);
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // The base resource is joined directly to a path that starts with "/", so a base ending in
        // "/" would produce a double slash.
        return context.getString(R.string.google_api_base) + GOOGLE_PLACE_DETAILS_URL;
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper response) {

    	//Parse the JSON and if it was a valid response, grab the first element contained in it.  If that isn't a
	    //GooglePlaceDetails instance, that means our request failed or something.  If all this checks out, then
	    //we store the bounds and location from its geometry.
	    if(response.wasRequestSuccessful())
		{
			// The parsed object is a separate instance, and its data is copied onto this one,
			// which is the object the caller holds.
			Object obj = response.getFirstInstance();
			if(obj instanceof GooglePlaceDetails) {
				final GooglePlaceDetails googlePlaceDetails = (GooglePlaceDetails)obj;
				// Any other status leaves bounds and location unchanged and still returns null.
				if("OK".equals(googlePlaceDetails.getStatus())) {

					GoogleGeometry geometry = googlePlaceDetails.getResult().getGeometry();
					GoogleViewport viewport = geometry.getViewport();
					if(viewport != null) {
						// LatLngBounds takes southwest first. For example, southwest (45.50,
						// -122.70) and northeast (45.60, -122.60) give bounds covering that box.
						final LatLng startPnt = viewport.getSouthwest().asLatLng();
						final LatLng endPnt = viewport.getNortheast().asLatLng();
						m_bounds = new LatLngBounds(startPnt, endPnt);
					}

					GoogleLocation location = geometry.getLocation();
					if(location != null) {
						m_location = location.asLatLng();
					}
				}
			} else {
				CrcLogger.LOG_ERROR(LOG_TAG, "Response from Google Place Details is not a GooglePlaceDetails instance");
				// The second line tells whether obj was null or an object of another type.
				CrcLogger.LOG_ERROR(LOG_TAG, "Response from Google Place Details is " + (obj == null ? "" : "not ") +"null");
			}
		} else {
			CrcLogger.LOG_ERROR(LOG_TAG, "Response from server for Google Place Details failed. Reason is " + response.getErrorMessage());
			// Returned so that listeners hear of the failed request as a failure, not an update.
			return response.getError();
		}

	    // Otherwise returns null; the useful result is stored on this object.
	    return null;
    }
}
