// Part of the Play services map stand-in (not in the library): how markers and shapes tell their map of changes.
package com.google.android.gms.maps.model;

public interface ShapeOwner
{
	void shapeChanged();

	void shapeRemoved( Object p_shape );

	void showInfoWindow( Marker p_marker );
}
