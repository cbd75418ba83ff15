// Stand-in for the Play services map CameraUpdateFactory: camera updates by zoom, centre or bounds to fit (Web-Mercator).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	/**
	 * The library's factory methods fail until the maps runtime is initialized, while these work
	 * at any time.
	 */
	public static CameraUpdate zoomIn()
	{
		return zoomBy( 1.0f );
	}

	public static CameraUpdate zoomOut()
	{
		return zoomBy( -1.0f );
	}

	public static CameraUpdate zoomTo( final float p_zoom )
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply( GoogleMap p_map )
			{
				return CameraPosition.fromLatLngZoom( p_map.getCameraPosition().target, p_zoom );
			}
		};
	}

	public static CameraUpdate newLatLngZoom( final LatLng p_target, final float p_zoom )
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply( GoogleMap p_map )
			{
				return CameraPosition.fromLatLngZoom( p_target, p_zoom );
			}
		};
	}

	/** Fits the bounds into the map view (less the map's padding) with the given padding on each side. */
	public static CameraUpdate newLatLngBounds( final LatLngBounds p_bounds, final int p_padding )
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply( GoogleMap p_map )
			{
				int width = p_map.viewWidth() - p_map.m_padding[0] - p_map.m_padding[2];
				int height = p_map.viewHeight() - p_map.m_padding[1] - p_map.m_padding[3];
				if ( p_map.viewWidth() == 0 || p_map.viewHeight() == 0 )
				{
					throw new IllegalStateException( "Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
							+ "Most likely, layout has not yet occured for the map view." );
				}
				return fit( p_bounds, width, height, p_padding, p_map.density() );
			}
		};
	}

	/** Fits the bounds into a box of the given size centred in the map view, with the given padding on each side. */
	public static CameraUpdate newLatLngBounds( final LatLngBounds p_bounds, final int p_width, final int p_height,
			final int p_padding )
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply( GoogleMap p_map )
			{
				return fit( p_bounds, p_width, p_height, p_padding, p_map.density() );
			}
		};
	}

	private static CameraUpdate zoomBy( final float p_amount )
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply( GoogleMap p_map )
			{
				CameraPosition camera = p_map.getCameraPosition();
				return CameraPosition.fromLatLngZoom( camera.target, camera.zoom + p_amount );
			}
		};
	}

	/**
	 * The zoom is not clamped here; setCamera clamps it when the update is applied.
	 */
	private static CameraPosition fit( LatLngBounds p_bounds, int p_width, int p_height, int p_padding, float p_density )
	{
		double west = Projection.worldX( p_bounds.southwest.longitude );
		double spanX = Projection.worldX( p_bounds.northeast.longitude ) - west;
		if ( spanX < 0 )
		{
			spanX += 1.0;
		}
		double north = Projection.worldY( p_bounds.northeast.latitude );
		double south = Projection.worldY( p_bounds.southwest.latitude );
		double spanY = south - north;
		LatLng center = new LatLng( Projection.latitude( ( north + south ) / 2 ), ( west + spanX / 2 ) * 360.0 - 180.0 );

		double width = Math.max( 1, p_width - 2 * p_padding );
		double height = Math.max( 1, p_height - 2 * p_padding );
		double zoom0 = Projection.worldSize( 0, p_density );
		double scale = Math.min( spanX > 0 ? width / ( spanX * zoom0 ) : Double.MAX_VALUE,
				spanY > 0 ? height / ( spanY * zoom0 ) : Double.MAX_VALUE );
		float zoom = scale == Double.MAX_VALUE ? GoogleMap.MAX_ZOOM : (float) ( Math.log( scale ) / Math.log( 2 ) );
		return CameraPosition.fromLatLngZoom( center, zoom );
	}
}
