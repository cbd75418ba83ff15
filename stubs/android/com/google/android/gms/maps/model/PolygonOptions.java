// Stand-in for the Play services map PolygonOptions: the outline and look of a new polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained setters for a new polygon; unlike the library, it lacks holes and the zIndex, geodesic
 * and visible options.
 */
public final class PolygonOptions
{
	private final List<LatLng> m_points = new ArrayList<>();
	private int m_strokeColor = 0xff000000;
	private int m_fillColor = 0x00000000;
	private float m_strokeWidth = 10.0f;
	private boolean m_clickable;

	public PolygonOptions add( LatLng p_point )
	{
		m_points.add( p_point );
		return this;
	}

	public PolygonOptions addAll( Iterable<LatLng> p_points )
	{
		for ( LatLng point : p_points )
		{
			m_points.add( point );
		}
		return this;
	}

	public PolygonOptions strokeColor( int p_color )
	{
		m_strokeColor = p_color;
		return this;
	}

	public PolygonOptions fillColor( int p_color )
	{
		m_fillColor = p_color;
		return this;
	}

	public PolygonOptions strokeWidth( float p_width )
	{
		m_strokeWidth = p_width;
		return this;
	}

	public PolygonOptions clickable( boolean p_clickable )
	{
		m_clickable = p_clickable;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return m_points;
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

	public boolean isClickable()
	{
		return m_clickable;
	}
}
