/*
 * Wraps the result object of a place details reply, keeping only its geometry, and parcels that
 * geometry as a single nested Parcelable.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class GooglePlaceDetailsResult implements Parcelable {

	private static final String GOOGLE_PLACE_RESULT_GEOMETRY_KEY = "geometry";

	public static final Parcelable.Creator<GooglePlaceDetailsResult> CREATOR = new Parcelable.Creator<GooglePlaceDetailsResult>() {
		public GooglePlaceDetailsResult createFromParcel(@NotNull final Parcel in) {
			return new GooglePlaceDetailsResult(in);
		}

		public GooglePlaceDetailsResult[] newArray(final int size) {
			return new GooglePlaceDetailsResult[size];
		}
	};

	/**
	 * Defaults to an empty GoogleGeometry. Callers of getGeometry() on a fresh or unparsed object
	 * therefore get a geometry whose viewport and location are null.
	 */
	@NotNull
	private GoogleGeometry m_geometry = new GoogleGeometry();

	public GooglePlaceDetailsResult() {
		//Public, empty constructor required by Fasterxml Jackson
	}

	@SuppressWarnings("unused")
	public GoogleGeometry getGeometry() {
		return m_geometry;
	}

	@SuppressWarnings("unused")
	public void setGeometry(@NotNull final GoogleGeometry geometry) {
		m_geometry = geometry;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull final Parcel dest, final int flags) {

		Bundle data = new Bundle(1);
		data.putParcelable(GOOGLE_PLACE_RESULT_GEOMETRY_KEY, m_geometry);

		dest.writeBundle(data);
    }

	private GooglePlaceDetailsResult(@NotNull final Parcel in) {
		Bundle data = in.readBundle(GooglePlaceDetailsResult.class.getClassLoader());
		// Reads back the one geometry written by writeToParcel, using this class's loader to
		// rebuild the nested object.
		m_geometry = data.getParcelable(GOOGLE_PLACE_RESULT_GEOMETRY_KEY);
	}
}
