package crc.carsapp.models.predefinedRoadways;

import org.jetbrains.annotations.NotNull;

/**
 * A POJO representing a predefined {@link crc.carsapp.R.xml#predefined_roads} entry.
 * <p>
 * An object designed to model the predefined roadways contained within the
 * {@link crc.carsapp.R.xml#predefined_roads} file.
 * Each entry holds a route designator and its fips.
 */
public class PredefinedRoadway {

    /**
     * Package-private constructor, so instances come only from classes in this package, such as
     * PredefinedRoadwayFactory.
     */
    @NotNull
    private final String m_routeDesignator;
    /**
     * Holds 0 when the XML entry has no fips attribute, because that is the factory's default.
     */
    private final int m_fips;

    /**
     * Constructor for a {@link PredefinedRoadway}.
     * @param routeDesignator the roadway's route designator.
     * @param fips the roadway's fips
     */
    PredefinedRoadway(@NotNull final String routeDesignator, final int fips) {
        m_routeDesignator = routeDesignator;
        m_fips = fips;
    }

    /**
     * @return the user-displayed designator.
     */
    @NotNull
    public String getRouteDesignator() {
        return m_routeDesignator;
    }

    /**
     * @return a fips code.
     */
    public int getFips() {
        return m_fips;
    }
}
