// Stand-in for the Play services map Polyline: a line kept and drawn by its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final ShapeOwner m_owner;
	private final List<LatLng> m_points;
	private final int m_color;
	private final float m_width;
	private final float m_zIndex;
	private final boolean m_clickable;

	/**
	 * Unlike the library's Polyline, which has setters for its points, colour, width, z-index and
	 * clickability, every setting here stays as created.
	 */
	public Polyline( ShapeOwner p_owner, PolylineOptions p_options )
	{
		m_owner = p_owner;
		m_points = new ArrayList<>( p_options.getPoints() );
		m_color = p_options.getColor();
		m_width = p_options.getWidth();
		m_zIndex = p_options.getZIndex();
		m_clickable = p_options.isClickable();
	}

	public List<LatLng> getPoints()
	{
		return new ArrayList<>( m_points );
	}

	public int getColor()
	{
		return m_color;
	}

	public float getWidth()
	{
		return m_width;
	}

	public float getZIndex()
	{
		return m_zIndex;
	}

	public boolean isClickable()
	{
		return m_clickable;
	}

	public void remove()
	{
		m_owner.shapeRemoved( this );
	}
}
