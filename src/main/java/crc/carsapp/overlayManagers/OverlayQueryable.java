package crc.carsapp.overlayManagers;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * A manager of map overlays that can tell whether it still holds a marker, so that a late icon
 * download is applied only to markers that have not been removed.
 */
public interface OverlayQueryable {
    boolean hasMarker(@Nullable GoogleMapsMarkerWrapper marker);
}
