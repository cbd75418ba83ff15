// Stand-in for the Play services map CircleOptions: centre, radius in metres and look of a new circle.
package com.google.android.gms.maps.model;

/**
 * There is no zIndex, visible or clickable setting, which the library's options have.
 */
public final class CircleOptions
{
	private LatLng m_center;
	private double m_radius;
	private int m_strokeColor = 0xff000000;
	private int m_fillColor = 0x00000000;
	private float m_strokeWidth = 10.0f;

	public CircleOptions center( LatLng p_center )
	{
		m_center = p_center;
		return this;
	}

	public CircleOptions radius( double p_radiusMeters )
	{
		m_radius = p_radiusMeters;
		return this;
	}

	public CircleOptions strokeColor( int p_color )
	{
		m_strokeColor = p_color;
		return this;
	}

	public CircleOptions fillColor( int p_color )
	{
		m_fillColor = p_color;
		return this;
	}

	public CircleOptions strokeWidth( float p_width )
	{
		m_strokeWidth = p_width;
		return this;
	}

	public LatLng getCenter()
	{
		return m_center;
	}

	public double getRadius()
	{
		return m_radius;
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
}
