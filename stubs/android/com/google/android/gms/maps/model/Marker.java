// Stand-in for the Play services map Marker: a marker kept and drawn by its map.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final ShapeOwner m_owner;
	private LatLng m_position;
	private BitmapDescriptor m_icon;
	private float m_anchorU;
	private float m_anchorV;
	private boolean m_visible;
	private String m_title;
	private String m_snippet;
	/**
	 * The z-index is fixed at creation here, while the library's Marker can also change it later
	 * through setZIndex.
	 */
	private final float m_zIndex;

	public Marker( ShapeOwner p_owner, MarkerOptions p_options )
	{
		if ( p_options.getPosition() == null )
		{
			throw new IllegalArgumentException( "no position set in MarkerOptions" );
		}
		m_owner = p_owner;
		m_position = p_options.getPosition();
		m_icon = p_options.getIcon();
		m_anchorU = p_options.getAnchorU();
		m_anchorV = p_options.getAnchorV();
		m_visible = p_options.isVisible();
		m_title = p_options.getTitle();
		m_snippet = p_options.getSnippet();
		m_zIndex = p_options.getZIndex();
	}

	public LatLng getPosition()
	{
		return m_position;
	}

	public void setPosition( LatLng p_position )
	{
		m_position = p_position;
		m_owner.shapeChanged();
	}

	/** The icon, null for the default marker. */
	public BitmapDescriptor getIcon()
	{
		return m_icon;
	}

	public void setIcon( BitmapDescriptor p_icon )
	{
		m_icon = p_icon;
		m_owner.shapeChanged();
	}

	public float getAnchorU()
	{
		return m_anchorU;
	}

	public float getAnchorV()
	{
		return m_anchorV;
	}

	public void setAnchor( float p_u, float p_v )
	{
		m_anchorU = p_u;
		m_anchorV = p_v;
		m_owner.shapeChanged();
	}

	public boolean isVisible()
	{
		return m_visible;
	}

	public void setVisible( boolean p_visible )
	{
		m_visible = p_visible;
		m_owner.shapeChanged();
	}

	public String getTitle()
	{
		return m_title;
	}

	public void setTitle( String p_title )
	{
		m_title = p_title;
	}

	public String getSnippet()
	{
		return m_snippet;
	}

	public void setSnippet( String p_snippet )
	{
		m_snippet = p_snippet;
	}

	public float getZIndex()
	{
		return m_zIndex;
	}

	public void showInfoWindow()
	{
		m_owner.showInfoWindow( this );
	}

	public void remove()
	{
		m_owner.shapeRemoved( this );
	}
}
