// Stand-in for the Play services map Circle: a circle on the earth kept and drawn by its map.
package com.google.android.gms.maps.model;

/**
 * Fixed once created: unlike the library's Circle, nothing about it can be changed after it is
 * added.
 */
public final class Circle
{
	private final ShapeOwner m_owner;
	private final LatLng m_center;
	private final double m_radius;
	private final int m_strokeColor;
	private final int m_fillColor;
	private final float m_strokeWidth;

	public Circle( ShapeOwner p_owner, CircleOptions p_options )
	{
		m_owner = p_owner;
		m_center = p_options.getCenter();
		m_radius = p_options.getRadius();
		m_strokeColor = p_options.getStrokeColor();
		m_fillColor = p_options.getFillColor();
		m_strokeWidth = p_options.getStrokeWidth();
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

	public void remove()
	{
		m_owner.shapeRemoved( this );
	}
}
