// Stand-in for the Play services map Polygon: a filled outline kept and drawn by its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon
{
	private final ShapeOwner m_owner;
	private final List<LatLng> m_points;
	private final int m_strokeColor;
	private final int m_fillColor;
	private final float m_strokeWidth;

	/**
	 * Unlike the library's Polygon, nothing here can change after creation, and the options'
	 * clickable flag is not kept.
	 */
	public Polygon( ShapeOwner p_owner, PolygonOptions p_options )
	{
		m_owner = p_owner;
		m_points = new ArrayList<>( p_options.getPoints() );
		m_strokeColor = p_options.getStrokeColor();
		m_fillColor = p_options.getFillColor();
		m_strokeWidth = p_options.getStrokeWidth();
	}

	public List<LatLng> getPoints()
	{
		return new ArrayList<>( m_points );
	}

	public int getStrokeColor()
	{
		return m_strokeColor;
	}

	public int getFillColor()
	{
		return m_fillColor;
	}

	public float getStrokeWidth()
	{
		return m_strokeWidth;
	}

	public void remove()
	{
		m_owner.shapeRemoved( this );
	}
}
