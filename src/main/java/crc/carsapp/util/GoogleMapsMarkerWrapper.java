/*
 * Holds a map marker that may not exist yet. Until setMap is called, the setters edit the pending
 * MarkerOptions; after it, they edit the live Marker and the options are dropped. remove() takes
 * the marker off the map and clears both, after which the setters do nothing and getPosition
 * returns null. The keep-on-top flag is only stored and reported here.
 */
package crc.carsapp.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps {@link com.google.android.gms.maps.model.Marker}s to allow easier overlay editing.
 */
public class GoogleMapsMarkerWrapper
{
	private static final String LOG_TAG = "GoogleMapsMarkerWrapper";

	@Nullable
	private Marker m_marker;

	@Nullable
	private MarkerOptions m_markerOptions;

	private boolean m_isRemoved;

	private boolean m_keepOnTop;

	public GoogleMapsMarkerWrapper( @NotNull final MarkerOptions p_markerOptions )
	{
		m_markerOptions = p_markerOptions;
		m_keepOnTop = false;
	}

	public GoogleMapsMarkerWrapper( @NotNull MarkerOptions p_markerOptions, @NotNull GoogleMap p_googleMap )
	{
		this( p_markerOptions );

		setMap( p_googleMap );
	}

	public GoogleMapsMarkerWrapper( @NotNull MarkerOptions p_markerOptions, boolean p_keepOnTop, @NotNull GoogleMap p_googleMap )
	{
		this( p_markerOptions, p_googleMap );

		m_keepOnTop = p_keepOnTop;
	}

	/**
	 * The marker is added only once: a second call, or a call after remove(), finds the options
	 * cleared and only logs an error, so a wrapper can't be moved to another map.
	 */
	public void setMap( @NotNull GoogleMap p_googleMap )
	{
		if( m_markerOptions != null )
		{
			m_marker = p_googleMap.addMarker( m_markerOptions );
			m_markerOptions = null;
		}
		else
		{
			CrcLogger.LOG_ERROR( LOG_TAG, "Can not add marker without options" );
		}
	}


	@Nullable
	public Marker getMarker()
	{
		return m_marker;
	}

	public boolean isRemoved()
	{
		return m_isRemoved;
	}

	public void remove()
	{
		m_isRemoved = true;
		m_markerOptions = null;
		if( m_marker  != null)
		{
			m_marker.remove();
			m_marker = null;
		}
	}

	public void setAnchor( float p_u, float p_v )
	{
		if( m_marker != null )
		{
			m_marker.setAnchor( p_u, p_v );
		}
		else if( m_markerOptions != null )
		{
			m_markerOptions.anchor( p_u, p_v );
		}
	}

	/**
	 * A null descriptor is never applied to a live marker, but before setMap it is passed on to
	 * the options.
	 */
	public void setIcon( @Nullable BitmapDescriptor p_bitmapDescriptor )
	{
		if( m_marker != null && p_bitmapDescriptor != null )
		{
			m_marker.setIcon( p_bitmapDescriptor );
		}
		else if( m_markerOptions != null )
		{
			m_markerOptions.icon( p_bitmapDescriptor );
		}
	}

	@Nullable
	public LatLng getPosition()
	{
		if( m_marker != null )
		{
			return m_marker.getPosition();
		}
		else if( m_markerOptions != null )
		{
			return m_markerOptions.getPosition();
		}
		return null;
	}

	public void setPosition( @NotNull LatLng p_position )
	{
		if( m_marker != null )
		{
			m_marker.setPosition( p_position );
		}
		else if( m_markerOptions != null )
		{
			m_markerOptions.position( p_position );
		}
	}

	public void setVisible( boolean p_visible )
	{
		if( m_marker != null )
		{
			m_marker.setVisible( p_visible );
		}
		else if( m_markerOptions != null )
		{
			m_markerOptions.visible( p_visible );
		}
	}

	public boolean keepOnTop()
	{
		return m_keepOnTop;
	}
}
