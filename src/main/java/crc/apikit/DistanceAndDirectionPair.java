package crc.apikit;

/**
 * The distance in metres and the bearing in degrees from the user's location to a geometry.
 */
public class DistanceAndDirectionPair {
    public final double distance;
    public final double direction;

    public DistanceAndDirectionPair(double distance, double direction) {
        this.distance = distance;
        this.direction = direction;
    }
}
