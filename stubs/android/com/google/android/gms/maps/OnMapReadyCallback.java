// Stand-in for the Play services map OnMapReadyCallback: receives the map from getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady( GoogleMap p_map );
}
