package crc.carsapp.modules.tellme.restareas;

/**
 * The kind of an approaching group of rest areas: the kinds of RestArea.RestAreaType for a single
 * rest area, or MULTIPLE for a group of two or more.
 */
public enum ApproachingRestAreaType {
    REST_AREA, PARKING_LOT, PRIVATE_REST_AREA, MULTIPLE
}
