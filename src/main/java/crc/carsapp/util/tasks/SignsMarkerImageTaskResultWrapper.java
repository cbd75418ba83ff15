/*
 * Pairs a marker with the sign icon looked up for it in the background.
 * CreateSignMarkerImageAsyncTask.onPostExecute reads these package-private fields directly to
 * apply the icon.
 */
package crc.carsapp.util.tasks;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

import org.jetbrains.annotations.NotNull;

class SignsMarkerImageTaskResultWrapper
{
	// region Fields
	@NotNull final GoogleMapsMarkerWrapper m_marker;
	@NotNull final BitmapDescriptor m_bitmapDescriptor;
	// endregion

	// region Constructors
	SignsMarkerImageTaskResultWrapper( @NotNull final GoogleMapsMarkerWrapper marker, @NotNull final BitmapDescriptor bitmapDescriptor )
	{
		m_marker = marker;
		m_bitmapDescriptor = bitmapDescriptor;
	}
	// endregion
}
