package crc.carsapp.fragments;

/**
 * An album page whose content (e.g. camera images) cycles on a timer. The album's scroll listener
 * starts the timer of the page shown and stops it for the page left.
 */
public interface AlbumItemFragmentWithCyclingContent {

    void startCycleTimer();

    void stopCycleTimer();
}
