// Stand-in for the Play services map Projection: Web-Mercator conversion between the earth and the map view's
// pixels for the camera at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
	/** Size of the whole world in dp at zoom 0. */
	static final double TILE_SIZE_DP = 256.0;

	private final double m_centerX;
	private final double m_centerY;
	private final double m_worldSize;
	private final float m_screenCenterX;
	private final float m_screenCenterY;
	private final int m_width;
	private final int m_height;

	Projection( LatLng p_target, float p_zoom, float p_density, int p_width, int p_height, int[] p_padding )
	{
		m_centerX = worldX( p_target.longitude );
		m_centerY = worldY( p_target.latitude );
		m_worldSize = worldSize( p_zoom, p_density );
		m_width = p_width;
		m_height = p_height;
		m_screenCenterX = p_padding[0] + ( p_width - p_padding[0] - p_padding[2] ) / 2.0f;
		m_screenCenterY = p_padding[1] + ( p_height - p_padding[1] - p_padding[3] ) / 2.0f;
	}

	public Point toScreenLocation( LatLng p_point )
	{
		PointF point = toScreen( p_point );
		return new Point( Math.round( point.x ), Math.round( point.y ) );
	}

	public LatLng fromScreenLocation( Point p_point )
	{
		return fromScreen( p_point.x, p_point.y );
	}

	public VisibleRegion getVisibleRegion()
	{
		LatLng northwest = fromScreenLocation( new Point( 0, 0 ) );
		LatLng southeast = fromScreenLocation( new Point( m_width, m_height ) );
		return new VisibleRegion( new LatLngBounds( new LatLng( southeast.latitude, northwest.longitude ),
				new LatLng( northwest.latitude, southeast.longitude ) ) );
	}

	/** Screen position without rounding; the longitude difference is taken the short way round. */
	PointF toScreen( LatLng p_point )
	{
		double dx = worldX( p_point.longitude ) - m_centerX;
		dx -= Math.floor( dx + 0.5 );
		double dy = worldY( p_point.latitude ) - m_centerY;
		return new PointF( (float) ( m_screenCenterX + dx * m_worldSize ), (float) ( m_screenCenterY + dy * m_worldSize ) );
	}

	LatLng fromScreen( float p_x, float p_y )
	{
		double x = m_centerX + ( p_x - m_screenCenterX ) / m_worldSize;
		double y = m_centerY + ( p_y - m_screenCenterY ) / m_worldSize;
		return new LatLng( latitude( y ), x * 360.0 - 180.0 );
	}

	/** The point the camera looks at, in view pixels (the centre of the view less the map's padding). */
	PointF screenCenter()
	{
		return new PointF( m_screenCenterX, m_screenCenterY );
	}

	/** Pixels per metre at the given latitude. */
	double pixelsPerMeter( double p_latitude )
	{
		return m_worldSize / ( 2 * Math.PI * 6378137.0 * Math.cos( Math.toRadians( p_latitude ) ) );
	}

	static double worldSize( float p_zoom, float p_density )
	{
		return TILE_SIZE_DP * p_density * Math.pow( 2, p_zoom );
	}

	/** Web-Mercator x in [0, 1) from west to east. */
	static double worldX( double p_longitude )
	{
		return ( p_longitude + 180.0 ) / 360.0;
	}

	/** Web-Mercator y in [0, 1] from north to south (latitudes beyond +-85.05 are clamped). */
	static double worldY( double p_latitude )
	{
		double sin = Math.sin( Math.toRadians( Math.max( -85.05112878, Math.min( 85.05112878, p_latitude ) ) ) );
		return 0.5 - Math.log( ( 1 + sin ) / ( 1 - sin ) ) / ( 4 * Math.PI );
	}

	static double latitude( double p_worldY )
	{
		return Math.toDegrees( Math.atan( Math.sinh( Math.PI * ( 1 - 2 * p_worldY ) ) ) );
	}
}
