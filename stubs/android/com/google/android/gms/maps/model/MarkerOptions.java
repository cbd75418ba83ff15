// Stand-in for the Play services map MarkerOptions: what a new marker looks like.
package com.google.android.gms.maps.model;

/**
 * Chained setters for a new marker; unlike the library, it lacks draggable, flat, rotation, alpha
 * and info-window anchor options.
 */
public final class MarkerOptions
{
	private LatLng m_position;
	private BitmapDescriptor m_icon;
	private float m_anchorU = 0.5f;
	private float m_anchorV = 1.0f;
	private boolean m_visible = true;
	private String m_title;
	private String m_snippet;
	private float m_zIndex;

	public MarkerOptions position( LatLng p_position )
	{
		m_position = p_position;
		return this;
	}

	public MarkerOptions icon( BitmapDescriptor p_icon )
	{
		m_icon = p_icon;
		return this;
	}

	public MarkerOptions anchor( float p_u, float p_v )
	{
		m_anchorU = p_u;
		m_anchorV = p_v;
		return this;
	}

	public MarkerOptions visible( boolean p_visible )
	{
		m_visible = p_visible;
		return this;
	}

	public MarkerOptions title( String p_title )
	{
		m_title = p_title;
		return this;
	}

	public MarkerOptions snippet( String p_snippet )
	{
		m_snippet = p_snippet;
		return this;
	}

	public MarkerOptions zIndex( float p_zIndex )
	{
		m_zIndex = p_zIndex;
		return this;
	}

	public LatLng getPosition()
	{
		return m_position;
	}

	public BitmapDescriptor getIcon()
	{
		return m_icon;
	}

	public float getAnchorU()
	{
		return m_anchorU;
	}

	public float getAnchorV()
	{
		return m_anchorV;
	}

	public boolean isVisible()
	{
		return m_visible;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getSnippet()
	{
		return m_snippet;
	}

	public float getZIndex()
	{
		return m_zIndex;
	}
}
