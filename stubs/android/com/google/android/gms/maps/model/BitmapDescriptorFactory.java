// Stand-in for the Play services map BitmapDescriptorFactory: makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	public static BitmapDescriptor fromBitmap( Bitmap p_bitmap )
	{
		return new BitmapDescriptor( p_bitmap, 0 );
	}

	public static BitmapDescriptor fromResource( int p_resourceId )
	{
		return new BitmapDescriptor( null, p_resourceId );
	}
}
