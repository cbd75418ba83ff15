// Stand-in for the Play services map LatLngBounds: a latitude/longitude rectangle (may cross the 180th meridian).
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the library's class, there is no getCenter or including.
 */
public final class LatLngBounds implements Parcelable
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds( LatLng p_southwest, LatLng p_northeast )
	{
		if ( p_northeast.latitude < p_southwest.latitude )
		{
			throw new IllegalArgumentException( "southern latitude exceeds northern latitude (" + p_southwest.latitude
					+ " > " + p_northeast.latitude + ")" );
		}
		southwest = p_southwest;
		northeast = p_northeast;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public boolean contains( LatLng p_point )
	{
		return southwest.latitude <= p_point.latitude && p_point.latitude <= northeast.latitude
				&& containsLongitude( southwest.longitude, northeast.longitude, p_point.longitude );
	}

	static boolean containsLongitude( double p_west, double p_east, double p_longitude )
	{
		if ( p_west <= p_east )
		{
			return p_west <= p_longitude && p_longitude <= p_east;
		}
		return p_west <= p_longitude || p_longitude <= p_east;
	}

	@Override
	public boolean equals( Object p_other )
	{
		return p_other instanceof LatLngBounds && southwest.equals( ( (LatLngBounds) p_other ).southwest )
				&& northeast.equals( ( (LatLngBounds) p_other ).northeast );
	}

	@Override
	public int hashCode()
	{
		return southwest.hashCode() * 31 + northeast.hashCode();
	}

	@Override
	public String toString()
	{
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel p_parcel, int p_flags )
	{
		// Four raw doubles make up this parcel, not the library's layout, so only this CREATOR
		// reads it back.
		southwest.writeToParcel( p_parcel, p_flags );
		northeast.writeToParcel( p_parcel, p_flags );
	}

	public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>()
	{
		@Override
		public LatLngBounds createFromParcel( Parcel p_parcel )
		{
			LatLng southwest = LatLng.CREATOR.createFromParcel( p_parcel );
			return new LatLngBounds( southwest, LatLng.CREATOR.createFromParcel( p_parcel ) );
		}

		@Override
		public LatLngBounds[] newArray( int p_size )
		{
			return new LatLngBounds[p_size];
		}
	};

	public static final class Builder
	{
		private double m_south = Double.POSITIVE_INFINITY;
		private double m_north = Double.NEGATIVE_INFINITY;
		private double m_west = Double.NaN;
		private double m_east = Double.NaN;

		public Builder include( LatLng p_point )
		{
			m_south = Math.min( m_south, p_point.latitude );
			m_north = Math.max( m_north, p_point.latitude );
			double longitude = p_point.longitude;
			if ( Double.isNaN( m_west ) )
			{
				m_west = longitude;
				m_east = longitude;
			}
			else if ( !containsLongitude( m_west, m_east, longitude ) )
			{
				// Widen on the side that makes the smaller rectangle.
				if ( ( ( m_west - longitude ) % 360.0 + 360.0 ) % 360.0 < ( ( longitude - m_east ) % 360.0 + 360.0 ) % 360.0 )
				{
					m_west = longitude;
				}
				else
				{
					m_east = longitude;
				}
			}
			return this;
		}

		public LatLngBounds build()
		{
			if ( Double.isNaN( m_west ) )
			{
				throw new IllegalStateException( "no included points" );
			}
			return new LatLngBounds( new LatLng( m_south, m_west ), new LatLng( m_north, m_east ) );
		}
	}
}
