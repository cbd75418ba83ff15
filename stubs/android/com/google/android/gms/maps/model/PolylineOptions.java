// Stand-in for the Play services map PolylineOptions: the points and look of a new line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained setters for a new line; unlike the library, it lacks geodesic, visible, pattern, cap and
 * joint options.
 */
public final class PolylineOptions
{
	private final List<LatLng> m_points = new ArrayList<>();
	private int m_color = 0xff000000;
	private float m_width = 10.0f;
	private float m_zIndex;
	private boolean m_clickable;

	public PolylineOptions add( LatLng p_point )
	{
		m_points.add( p_point );
		return this;
	}

	public PolylineOptions addAll( Iterable<LatLng> p_points )
	{
		for ( LatLng point : p_points )
		{
			m_points.add( point );
		}
		return this;
	}

	public PolylineOptions color( int p_color )
	{
		m_color = p_color;
		return this;
	}

	public PolylineOptions width( float p_width )
	{
		m_width = p_width;
		return this;
	}

	public PolylineOptions zIndex( float p_zIndex )
	{
		m_zIndex = p_zIndex;
		return this;
	}

	public PolylineOptions clickable( boolean p_clickable )
	{
		m_clickable = p_clickable;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return m_points;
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
}
