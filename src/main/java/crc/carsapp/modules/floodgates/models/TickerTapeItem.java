package crc.carsapp.modules.floodgates.models;

/**
 * An item the Tickertape can scroll: its title runs in the ticker, and the title and message show
 * when the item is tapped.
 */
public interface TickerTapeItem {
    String getTitle();

    String getMessage();
}
