package crc.carsapp.modules.restAreas;

/**
 * The kind of album page a rest area gets: its images, a map (open but no images) or the closed
 * page.
 */
public enum RestAreaAlbumItemType {
    IMAGES, MAP, CLOSED
}
