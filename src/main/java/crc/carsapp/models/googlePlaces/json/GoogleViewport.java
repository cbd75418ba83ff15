/*
 * Holds the southwest and northeast corners of a place's viewport as GoogleLocation values filled
 * by Jackson. GooglePlaceDetails turns the two corners into a LatLngBounds, southwest first, via
 * asLatLng(). Both corners parcel as nested Parcelables in a Bundle.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.usertripskit.models.json.GoogleLocation;

import org.jetbrains.annotations.NotNull;

public class GoogleViewport implements Parcelable {

	private static final String GOOGLE_VIEWPORT_SOUTHWEST_KEY = "southwest";
	private static final String GOOGLE_VIEWPORT_NORTHEAST_KEY = "northeast";

	public static final Parcelable.Creator<GoogleViewport> CREATOR = new Parcelable.Creator<GoogleViewport>() {
    	public GoogleViewport createFromParcel(@NotNull final Parcel in) {
    		return new GoogleViewport(in);
    	}

    	public GoogleViewport[] newArray(final int size) {
    		return new GoogleViewport[size];
        }
    };

	/**
	 * Both corners start as empty GoogleLocation objects, so the getters return an object even
	 * when the JSON omits a corner.
	 */
	@NotNull
	private GoogleLocation m_southwest = new GoogleLocation();

	@NotNull
	private GoogleLocation m_northeast = new GoogleLocation();

	public GoogleViewport() {
		//Public, empty constructor required by Fasterxml Jackson
	}

	@SuppressWarnings("unused")
	public GoogleLocation getSouthwest() {
		return m_southwest;
	}

	@SuppressWarnings("unused")
	public void setSouthwest(@NotNull final GoogleLocation southwest) {
		m_southwest = southwest;
	}

	@SuppressWarnings("unused")
	public GoogleLocation getNortheast() {
		return m_northeast;
	}

	@SuppressWarnings("unused")
	public void setNortheast(@NotNull final GoogleLocation northeast) {
		m_northeast = northeast;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull final Parcel dest, final int flags) {

		Bundle data = new Bundle(2);
		// The keys are distinct, so the corners are read back by name regardless of write order.
		data.putParcelable(GOOGLE_VIEWPORT_SOUTHWEST_KEY, m_southwest);
		data.putParcelable(GOOGLE_VIEWPORT_NORTHEAST_KEY, m_northeast);

		dest.writeBundle(data);
    }

	private GoogleViewport(@NotNull final Parcel in) {
		// The class loader lets the Bundle rebuild the two GoogleLocation objects.
		Bundle data = in.readBundle(GoogleViewport.class.getClassLoader());
		m_southwest = data.getParcelable(GOOGLE_VIEWPORT_SOUTHWEST_KEY);
		m_northeast = data.getParcelable(GOOGLE_VIEWPORT_NORTHEAST_KEY);
	}
}
