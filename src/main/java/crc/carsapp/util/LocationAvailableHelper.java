package crc.carsapp.util;

import android.content.Context;
import android.location.LocationManager;

import org.jetbrains.annotations.NotNull;

public class LocationAvailableHelper
{
	/**
	 * Determine whether or not any location services are enabled
	 * @param p_context Context.
	 * @return True if at least one location service is enabled, false if none are available.
	 */
	public static boolean areLocationServicesAvailable( @NotNull Context p_context )
	{
		LocationManager locationManager = (LocationManager) p_context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private LocationAvailableHelper(){}
}
