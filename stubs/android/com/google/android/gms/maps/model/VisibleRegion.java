// Stand-in for the Play services map VisibleRegion: the area of the earth the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
	public final LatLngBounds latLngBounds;

	public VisibleRegion( LatLngBounds p_latLngBounds )
	{
		latLngBounds = p_latLngBounds;
	}
}
