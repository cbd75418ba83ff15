/*
 * Immutable pair of a marker and the road sign whose icon it should show, passed in a list to
 * CreateSignMarkerImageAsyncTask. The getters are package-private, so only code in this package
 * reads them.
 */
package crc.carsapp.util.tasks;

import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import org.jetbrains.annotations.NotNull;

public class SignMarkerImageAsyncTaskDataWrapper
{
	// region Fields
	@NotNull private final GoogleMapsMarkerWrapper m_marker;
	@NotNull private final RoadSign m_roadSign;
	// endregion

	// region Constructors
	public SignMarkerImageAsyncTaskDataWrapper( @NotNull final GoogleMapsMarkerWrapper marker, @NotNull final RoadSign roadSign )
	{
		m_marker = marker;
		m_roadSign = roadSign;
	}
	// endregion

	// region Getters
	@NotNull
	GoogleMapsMarkerWrapper getMarker()
	{
		return m_marker;
	}

	@NotNull
	RoadSign getRoadSign()
	{
		return m_roadSign;
	}
	// endregion
}
