/*
 * Holds a predictions reply: a status string and a list of GooglePlacePredictionResult entries,
 * both set by Jackson through the setters. To cross Android component boundaries it writes the
 * status and the list into a Bundle. The private Parcel constructor reads them back, and each
 * entry is rebuilt by GooglePlacePredictionResult.CREATOR.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GooglePlacePredictionResultCollection implements Parcelable {

	private static final String GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_PREDICTIONS_KEY = "predictions";
	private static final String GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_STATUS_KEY = "status";

	public static final Parcelable.Creator<GooglePlacePredictionResultCollection> CREATOR = new Parcelable.Creator<GooglePlacePredictionResultCollection>() {
		public GooglePlacePredictionResultCollection createFromParcel(@NotNull final Parcel in) {
			return new GooglePlacePredictionResultCollection(in);
		}

		public GooglePlacePredictionResultCollection[] newArray(final int size) {
			return new GooglePlacePredictionResultCollection[size];
		}
	};

	@NotNull
	private String m_status = "";

	/**
	 * Null until set, for example when the JSON has no predictions field. An empty list and null
	 * are distinct, and both survive parceling.
	 */
	@Nullable
	private ArrayList<GooglePlacePredictionResult> m_predictions;

	@SuppressWarnings("unused")
	public GooglePlacePredictionResultCollection() {
		//Public, empty constructor required by Fasterxml Jackson
	}

	private GooglePlacePredictionResultCollection(@NotNull final Parcel in) {
		Bundle data = in.readBundle(GooglePlacePredictionResultCollection.class.getClassLoader());
		// A missing status key falls back to "" to keep m_status non-null.
		m_status = data.getString(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_STATUS_KEY, "");
		m_predictions = data.getParcelableArrayList(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_PREDICTIONS_KEY);
	}

	@NotNull
	public String getStatus() {
		return m_status;
	}

	@SuppressWarnings("unused")
	public void setStatus(@NotNull final String status) {
		m_status = status;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it are seen by this object.
	 */
	@Nullable
	public ArrayList<GooglePlacePredictionResult> getPredictions() {
		return m_predictions;
	}

	@SuppressWarnings("unused")
	public void setPredictions(@Nullable final ArrayList<GooglePlacePredictionResult> predictions) {
		m_predictions = predictions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull final Parcel dest, final int flags) {

		Bundle data = new Bundle(2);
		data.putString(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_STATUS_KEY, m_status);
		// Each element is written through its own writeToParcel, that is, as a Bundle holding a
		// description and a place id.
		data.putParcelableArrayList(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_PREDICTIONS_KEY, m_predictions);

		dest.writeBundle(data);
    }
}
