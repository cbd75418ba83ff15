// Stand-in for the Play services map BitmapDescriptor: a marker image, given as a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor
{
	private Bitmap m_bitmap;
	private final int m_resourceId;

	BitmapDescriptor( Bitmap p_bitmap, int p_resourceId )
	{
		m_bitmap = p_bitmap;
		m_resourceId = p_resourceId;
	}

	/** The image; a resource is decoded on first use with the map view's resources. */
	public Bitmap getBitmap( Resources p_resources )
	{
		if ( m_bitmap == null )
		{
			m_bitmap = BitmapFactory.decodeResource( p_resources, m_resourceId );
		}
		return m_bitmap;
	}
}
