// Stand-in for the Play services map CameraPosition: where the map camera looks and at which zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	private CameraPosition( LatLng p_target, float p_zoom )
	{
		target = p_target;
		zoom = p_zoom;
	}

	public static CameraPosition fromLatLngZoom( LatLng p_target, float p_zoom )
	{
		return new CameraPosition( p_target, p_zoom );
	}

	@Override
	public String toString()
	{
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
