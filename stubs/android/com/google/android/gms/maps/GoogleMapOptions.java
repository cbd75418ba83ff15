// Stand-in for the Play services map GoogleMapOptions: gesture and control settings for a new map fragment.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable
{
	/**
	 * Each setting starts true here; the library's options leave settings unset, with getters
	 * giving null, until a setter is called.
	 */
	boolean m_compassEnabled = true;
	boolean m_rotateGesturesEnabled = true;
	boolean m_scrollGesturesEnabled = true;
	boolean m_tiltGesturesEnabled = true;
	boolean m_zoomControlsEnabled = true;
	boolean m_zoomGesturesEnabled = true;
	int m_mapType = GoogleMap.MAP_TYPE_NORMAL;

	public GoogleMapOptions compassEnabled( boolean p_enabled )
	{
		m_compassEnabled = p_enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled( boolean p_enabled )
	{
		m_rotateGesturesEnabled = p_enabled;
		return this;
	}

	public GoogleMapOptions scrollGesturesEnabled( boolean p_enabled )
	{
		m_scrollGesturesEnabled = p_enabled;
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled( boolean p_enabled )
	{
		m_tiltGesturesEnabled = p_enabled;
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled( boolean p_enabled )
	{
		m_zoomControlsEnabled = p_enabled;
		return this;
	}

	public GoogleMapOptions zoomGesturesEnabled( boolean p_enabled )
	{
		m_zoomGesturesEnabled = p_enabled;
		return this;
	}

	public GoogleMapOptions mapType( int p_mapType )
	{
		m_mapType = p_mapType;
		return this;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel p_parcel, int p_flags )
	{
		// This parcel layout is this class's own, not the library's, so only this CREATOR reads it
		// back.
		p_parcel.writeBooleanArray( new boolean[] { m_compassEnabled, m_rotateGesturesEnabled, m_scrollGesturesEnabled,
				m_tiltGesturesEnabled, m_zoomControlsEnabled, m_zoomGesturesEnabled } );
		p_parcel.writeInt( m_mapType );
	}

	public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>()
	{
		@Override
		public GoogleMapOptions createFromParcel( Parcel p_parcel )
		{
			boolean[] flags = new boolean[6];
			p_parcel.readBooleanArray( flags );
			GoogleMapOptions options = new GoogleMapOptions().compassEnabled( flags[0] ).rotateGesturesEnabled( flags[1] )
					.scrollGesturesEnabled( flags[2] ).tiltGesturesEnabled( flags[3] ).zoomControlsEnabled( flags[4] )
					.zoomGesturesEnabled( flags[5] );
			return options.mapType( p_parcel.readInt() );
		}

		@Override
		public GoogleMapOptions[] newArray( int p_size )
		{
			return new GoogleMapOptions[p_size];
		}
	};
}
