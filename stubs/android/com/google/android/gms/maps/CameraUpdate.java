// Stand-in for the Play services map CameraUpdate: a camera change that the map applies with moveCamera or
// animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	CameraUpdate()
	{
	}

	/** The camera position after this update on the given map (zoom not yet clamped). */
	abstract CameraPosition apply( GoogleMap p_map );
}
