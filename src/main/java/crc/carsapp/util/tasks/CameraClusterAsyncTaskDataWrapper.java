/*
 * Immutable pair of a map marker and the cluster size to draw on it.
 * CreateCameraClusterImageAsyncTask receives a list of these and reads both values through the
 * getters to build each cluster icon.
 */
package crc.carsapp.util.tasks;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

import org.jetbrains.annotations.NotNull;

public class CameraClusterAsyncTaskDataWrapper
{
	// region Fields
	@NotNull private final GoogleMapsMarkerWrapper m_marker;
	private final int m_clusterSize;
	// endregion

	// region Constructors
	public CameraClusterAsyncTaskDataWrapper( @NotNull final GoogleMapsMarkerWrapper marker, final int clusterSize )
	{
		m_marker = marker;
		m_clusterSize = clusterSize;
	}
	// endregion

	// region Getters
	@NotNull
	public GoogleMapsMarkerWrapper getMarker()
	{
		return m_marker;
	}

	public int getClusterSize()
	{
		return m_clusterSize;
	}
	// endregion
}
