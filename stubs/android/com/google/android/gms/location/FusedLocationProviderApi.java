// Stand-in for the Play services FusedLocationProviderApi: the last location and the updates come from Android's
// LocationManager (every provider but the passive one), so a location set on the device reaches the app.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi
{
	FusedLocationProviderApi()
	{
	}

	/** The newest last-known location of all providers, or null. */
	public Location getLastLocation( GoogleApiClient p_client )
	{
		Context context = p_client.getContext();
		checkPermission( context );
		LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		Location best = null;
		for ( String provider : locationManager.getAllProviders() )
		{
			Location location = locationManager.getLastKnownLocation( provider );
			if ( location != null && ( best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos() ) )
			{
				best = location;
			}
		}
		return best;
	}

	/** Updates until the client disconnects; on the main looper, as the listener form of the library does. */
	public void requestLocationUpdates( GoogleApiClient p_client, LocationRequest p_request, final LocationListener p_listener )
	{
		if ( !p_client.isConnected() )
		{
			throw new IllegalStateException( "GoogleApiClient is not connected yet." );
		}
		Context context = p_client.getContext();
		checkPermission( context );
		final LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		final android.location.LocationListener listener = new android.location.LocationListener()
		{
			@Override
			public void onLocationChanged( Location p_location )
			{
				p_listener.onLocationChanged( p_location );
			}
		};
		for ( String provider : locationManager.getAllProviders() )
		{
			if ( !LocationManager.PASSIVE_PROVIDER.equals( provider ) )
			{
				locationManager.requestLocationUpdates( provider, p_request.getInterval(), 0, listener, Looper.getMainLooper() );
			}
		}
		p_client.onDisconnect( new Runnable()
		{
			@Override
			public void run()
			{
				locationManager.removeUpdates( listener );
			}
		} );
	}

	private static void checkPermission( Context p_context )
	{
		if ( p_context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
				&& p_context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
		{
			throw new SecurityException( "Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission" );
		}
	}
}
