// Stand-in for the Play services map LatLng (the map library needs Play services on the device): a point in degrees.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLng implements Parcelable
{
	public final double latitude;
	public final double longitude;

	public LatLng( double p_latitude, double p_longitude )
	{
		// As the library does: latitude is clamped to [-90, 90], longitude wrapped into [-180, 180).
		latitude = Math.max( -90.0, Math.min( 90.0, p_latitude ) );
		if ( -180.0 <= p_longitude && p_longitude < 180.0 )
		{
			longitude = p_longitude;
		}
		else
		{
			longitude = ( ( p_longitude - 180.0 ) % 360.0 + 360.0 ) % 360.0 - 180.0;
		}
	}

	@Override
	public boolean equals( Object p_other )
	{
		if ( !( p_other instanceof LatLng ) )
		{
			return false;
		}
		LatLng other = (LatLng) p_other;
		return Double.doubleToLongBits( latitude ) == Double.doubleToLongBits( other.latitude )
				&& Double.doubleToLongBits( longitude ) == Double.doubleToLongBits( other.longitude );
	}

	@Override
	public int hashCode()
	{
		long bits = Double.doubleToLongBits( latitude ) * 31 + Double.doubleToLongBits( longitude );
		return (int) ( bits ^ ( bits >>> 32 ) );
	}

	@Override
	public String toString()
	{
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel p_parcel, int p_flags )
	{
		// Two raw doubles make up this parcel, not the library's layout, so only this CREATOR
		// reads it back.
		p_parcel.writeDouble( latitude );
		p_parcel.writeDouble( longitude );
	}

	public static final Creator<LatLng> CREATOR = new Creator<LatLng>()
	{
		@Override
		public LatLng createFromParcel( Parcel p_parcel )
		{
			return new LatLng( p_parcel.readDouble(), p_parcel.readDouble() );
		}

		@Override
		public LatLng[] newArray( int p_size )
		{
			return new LatLng[p_size];
		}
	};
}
