package crc.carsapp.collections;

import android.content.Context;
import android.location.Location;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;
import crc.carsapp.models.googlePlaces.json.GooglePlacePredictionResultCollection;
import crc.carsapp.util.SessionTokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to retrieve search results from Google places.
 */
public class GooglePlacesSearchResultsCollection extends ModelCollection<GooglePlacePredictionResult> {

	//<editor-fold desc="Constants">

	private static final String LOG_TAG = "GooglePlacesSearchResultsCollection";

	/**
	 * The path, after the google_api_base string, for retrieving google place predications.
	 */
	private static final String GOOGLE_AUTOCOMPLETE_URL = "/maps/api/place/autocomplete/json";

	//</editor-fold>

	//<editor-fold desc="Object lifecycle">

	/**
	 * Fetches the search results using specific parameters.
	 *
	 * @param context             The apps context.
	 * @param searchString        Users search input.
	 */
	public void fetch(@NotNull Context context, @NotNull String searchString) {
		// Reads the places key and the default bounds from string resources; a bound that is not a
		// number makes parseDouble throw NumberFormatException.
		String key = context.getString(R.string.google_maps_places_api_key);

		double minLat = Double.parseDouble(context.getString(R.string.default_bounds_min_lat));
		double minLon = Double.parseDouble(context.getString(R.string.default_bounds_min_lon));
		double maxLat = Double.parseDouble(context.getString(R.string.default_bounds_max_lat));
		double maxLon = Double.parseDouble(context.getString(R.string.default_bounds_max_lon));

		float[] results = new float[1];

		// Distance across the default bounds, half of which is used as the search radius
		Location.distanceBetween(minLat, minLon, maxLat, maxLon, results);

		HashMap<String, String> paramMap = new HashMap<>(8);

		paramMap.put("input", searchString);
		paramMap.put("key", key);
		paramMap.put("sensor", "false");
		// Locale.US keeps '.' as the decimal separator whatever the device locale is. Bounds of
		// 38.0 to 40.0 latitude give a center latitude of "39.000000".
		paramMap.put("location", String.format(Locale.US, "%.6f,%.6f", (minLat+maxLat)/2, (minLon+maxLon)/2));
		paramMap.put("radius", String.format(Locale.US, "%.0f", (results[0]/2)));
		paramMap.put("components", "country:us");
		// The shared session token is sent with each request, so requests made while the token is
		// unchanged carry the same value.
		paramMap.put("sessiontoken", SessionTokenManager.getSharedInstance().getToken());
		paramMap.put("channel", context.getString(R.string.google_channel_id));

		fetch(context, paramMap);
	}

	//</editor-fold>

	//<editor-fold desc="ModelCollection override">

	/**
	 * Fetches the search results without any query parameters.
	 *
	 * @param context The apps context.
	 */
	@Override
	public void fetch(@NotNull Context context) {
		// Passes no query parameters, so neither the search input nor the key is sent.
		fetch(context, GooglePlacePredictionResultCollection.class, null, null);
	}

	@Override
	public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {
		fetch(context, GooglePlacePredictionResultCollection.class, params, null);
	}

	/**
	 * Process the JSON returned from the server.
	 */
	@Override
	public @Nullable CollectionUpdateData<GooglePlacePredictionResult> processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {
		if (responseWrapper.wasRequestSuccessful()) {
			Object responseObject = responseWrapper.getFirstInstance();

			if (responseObject != null && responseObject instanceof GooglePlacePredictionResultCollection) {
				GooglePlacePredictionResultCollection googleResult = (GooglePlacePredictionResultCollection)responseObject;

				// A successful request can still carry a non-OK status; then the error is logged
				// and m_models is cleared of its previous predictions.
				if ("OK".equals(googleResult.getStatus())) {
					ArrayList<GooglePlacePredictionResult> predictionResults = googleResult.getPredictions();

					if (predictionResults != null) {
						// The predictions replace m_models directly, and the method returns null,
						// so no update data is built. A missing predictions list leaves the old
						// models in place.
						m_models = predictionResults;
					}
				} else {
					CrcLogger.LOG_ERROR(LOG_TAG, "Google prediction results status is " + googleResult.getStatus());
					m_models = new ArrayList<>();
				}
			} else {
				CrcLogger.LOG_ERROR(LOG_TAG, "Invalid response type from server. Cannot process prediction results");
			}
		} else {
			String errorMsg = responseWrapper.getErrorMessage();
			CrcLogger.LOG_ERROR(LOG_TAG, "Request was not successful for prediction results. Reason is " + errorMsg);
		}

		return null;
	}

	@Override
	public @Nullable String getURL(@NotNull Context context) {
		return context.getString(R.string.google_api_base) + GOOGLE_AUTOCOMPLETE_URL;
	}

	//</editor-fold>
}
