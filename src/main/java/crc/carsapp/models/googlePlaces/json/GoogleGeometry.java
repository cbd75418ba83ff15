/*
 * Holds a place's geometry from the details JSON: an optional viewport and an optional center
 * location, both filled by Jackson through the setters. GooglePlaceDetails.processJSONResponse
 * reads each one and skips whichever is null. Both travel through a Parcel as nested Parcelables
 * in a Bundle.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.usertripskit.models.json.GoogleLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoogleGeometry implements Parcelable {


	private static final String GOOGLE_GEOMETRY_VIEWPORT_KEY = "viewport";
	private static final String GOOGLE_GEOMETRY_LOCATION_KEY = "location";

	public static final Parcelable.Creator<GoogleGeometry> CREATOR = new Parcelable.Creator<GoogleGeometry>() {
		public GoogleGeometry createFromParcel(@NotNull final Parcel in) {
			return new GoogleGeometry(in);
		}

		public GoogleGeometry[] newArray(final int size) {
			return new GoogleGeometry[size];
		}
	};

	/**
	 * Each field stays null when the JSON omits it.
	 */
	@Nullable
	private GoogleViewport m_viewport;

	@Nullable
	private GoogleLocation m_location;

	@SuppressWarnings("unused")
	public GoogleGeometry() {
		//Public, empty constructor required by Fasterxml Jackson
	}

    @Nullable
	public GoogleViewport getViewport() {
		return m_viewport;
	}

	@SuppressWarnings("unused")
	public void setViewport(@Nullable final GoogleViewport viewport) {
		m_viewport = viewport;
	}

    @Nullable
	public GoogleLocation getLocation() {
		return m_location;
	}

	@SuppressWarnings("unused")
	public void setLocation(@Nullable final GoogleLocation location) {
		m_location = location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull final Parcel dest, final int flags) {

		Bundle data = new Bundle(2);
		// putParcelable requires GoogleLocation to be Parcelable. Null fields are stored as null
		// and come back as null in the Parcel constructor.
		data.putParcelable(GOOGLE_GEOMETRY_VIEWPORT_KEY, m_viewport);
		data.putParcelable(GOOGLE_GEOMETRY_LOCATION_KEY, m_location);

		dest.writeBundle(data);
    }

	private GoogleGeometry(@NotNull final Parcel in) {
		// The class loader is needed to rebuild the nested GoogleViewport and GoogleLocation
		// objects.
		Bundle data = in.readBundle(GoogleGeometry.class.getClassLoader());
		m_viewport = data.getParcelable(GOOGLE_GEOMETRY_VIEWPORT_KEY);
		m_location = data.getParcelable(GOOGLE_GEOMETRY_LOCATION_KEY);
	}
}
