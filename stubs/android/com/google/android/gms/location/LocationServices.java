// Stand-in for the Play services LocationServices: the fused location API, served by Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices
{
	public static final Api API = new Api( "LocationServices.API" );

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices()
	{
	}
}
