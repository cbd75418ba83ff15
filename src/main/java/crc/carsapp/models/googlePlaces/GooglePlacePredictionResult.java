/*
 * Holds one place prediction, a display description and a place id, as read from JSON by Jackson
 * and passed between Android components as a Parcelable. The parcel stores both strings in a
 * Bundle under the same keys the JSON uses, and the private constructor reads them back.
 */
package crc.carsapp.models.googlePlaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

public class GooglePlacePredictionResult implements Parcelable {

	private static final String GOOGLE_PLACE_PREDICTION_RESULT_DESCRIPTION_KEY = "description";
	private static final String GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY = "place_id";

	public static final Parcelable.Creator<GooglePlacePredictionResult> CREATOR = new Parcelable.Creator<GooglePlacePredictionResult>() {
		public GooglePlacePredictionResult createFromParcel(@NotNull final Parcel in) {
			return new GooglePlacePredictionResult(in);
		}

		public GooglePlacePredictionResult[] newArray(final int size) {
			return new GooglePlacePredictionResult[size];
		}
	};

	@NotNull
	private String m_description = "";

	/**
	 * Holds the place id despite its name; getPlaceId and setPlaceId read and write it.
	 */
	@NotNull
	private String m_reference = "";

	@SuppressWarnings("unused")
	public GooglePlacePredictionResult() {
		//Public, empty constructor required by Fasterxml Jackson
	}

	private GooglePlacePredictionResult(@NotNull final Parcel in) {
		Bundle data = in.readBundle(GooglePlacePredictionResult.class.getClassLoader());
		// The "" defaults keep both fields non-null if a key is missing from the Bundle.
		m_description = data.getString(GOOGLE_PLACE_PREDICTION_RESULT_DESCRIPTION_KEY, "");
		m_reference = data.getString(GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY, "");
	}

	@NotNull
	public String getDescription() {
		return m_description;
	}

	@SuppressWarnings("unused")
	public void setDescription(@NotNull final String description) {
		m_description = description;
	}

	/**
	 * The annotation maps this property to the JSON field place_id, so the reply's place_id lands
	 * in m_reference.
	 */
	@NotNull
	@JsonProperty(GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY)
	public String getPlaceId() {
		return m_reference;
	}

	@SuppressWarnings("unused")
	public void setPlaceId(@NotNull final String placeId) {
		m_reference = placeId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull final Parcel dest, final int flags) {

		Bundle data = new Bundle(2);
		data.putString(GOOGLE_PLACE_PREDICTION_RESULT_DESCRIPTION_KEY, m_description);
		data.putString(GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY, m_reference);

		dest.writeBundle(data);
    }
}
