// Stand-in for the Play services map UiSettings: which gestures and controls the map has.
package com.google.android.gms.maps;

/**
 * Unlike the library, only four settings have setters and none has a public getter.
 */
public final class UiSettings
{
	boolean m_compassEnabled;
	boolean m_rotateGesturesEnabled;
	boolean m_scrollGesturesEnabled;
	boolean m_tiltGesturesEnabled;
	boolean m_zoomControlsEnabled;
	boolean m_zoomGesturesEnabled;
	boolean m_myLocationButtonEnabled = true;

	UiSettings( GoogleMapOptions p_options )
	{
		m_compassEnabled = p_options.m_compassEnabled;
		m_rotateGesturesEnabled = p_options.m_rotateGesturesEnabled;
		m_scrollGesturesEnabled = p_options.m_scrollGesturesEnabled;
		m_tiltGesturesEnabled = p_options.m_tiltGesturesEnabled;
		m_zoomControlsEnabled = p_options.m_zoomControlsEnabled;
		m_zoomGesturesEnabled = p_options.m_zoomGesturesEnabled;
	}

	public void setRotateGesturesEnabled( boolean p_enabled )
	{
		m_rotateGesturesEnabled = p_enabled;
	}

	public void setTiltGesturesEnabled( boolean p_enabled )
	{
		m_tiltGesturesEnabled = p_enabled;
	}

	public void setMyLocationButtonEnabled( boolean p_enabled )
	{
		m_myLocationButtonEnabled = p_enabled;
	}

	public void setZoomControlsEnabled( boolean p_enabled )
	{
		m_zoomControlsEnabled = p_enabled;
	}
}
