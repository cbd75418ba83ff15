/*
 * Represents one group of rest areas at the same spot and answers questions about it for
 * announcements. The constructor rejects an empty collection, so every accessor that reads the
 * first element (route, mile marker, linear reference, direction) can rely on it being present.
 * Type, multiplicity, spaces and descriptions look at the whole list. Equality and hash code
 * depend only on the list of rest areas, in order.
 */
package crc.carsapp.modules.tellme.restareas;

import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

public class ApproachingRestAreasModel {

    @NotNull
    private List<RestArea> m_restAreas;

    /**
     * Throws IllegalArgumentException on an empty collection. Otherwise it copies the elements so
     * that later changes to the caller's collection do not affect this group.
     */
    public ApproachingRestAreasModel(@NotNull Collection<RestArea> restAreas) {
        if (restAreas.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid list passed to ApproachingRestAreasModel, must contain at least one rest area");
        }
        m_restAreas = new ArrayList<>(restAreas);
    }

    @NotNull
    public List<RestArea> getRestAreas() {
        return m_restAreas;
    }

    @NotNull
    public ApproachingRestAreaType getType() {
        // More than one area always maps to MULTIPLE, whatever their individual types. A single
        // area's own type is translated, falling back to REST_AREA for any other value.
        if (m_restAreas.size() > 1) {
            return ApproachingRestAreaType.MULTIPLE;
        } else {
            RestArea restArea = anyRestArea();
            switch (restArea.getType()) {
                case REST_AREA:
                    return ApproachingRestAreaType.REST_AREA;
                case PARKING_LOT:
                    return ApproachingRestAreaType.PARKING_LOT;
                case PRIVATE_REST_AREA:
                    return ApproachingRestAreaType.PRIVATE_REST_AREA;
                default:
                    return ApproachingRestAreaType.REST_AREA;
            }
        }
    }

    @NotNull
    public String getRouteDesignator() {
        return anyRestArea().getRouteDesignator();
    }

    public int getMileMarker() {
        return anyRestArea().getMileMarker();
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasMultiple() {
        return m_restAreas.size() > 1;
    }

    public double getLinearReference() {
        return anyRestArea().getDotMiles();
    }

    /**
     * Sums only known, positive spot counts; null, zero and negative values add nothing. For
     * example, 5, null and -1 give 5.
     */
    public int getAvailableSpaces() {
        int availableSpaces = 0;
        for (RestArea restArea : m_restAreas) {
            Integer spots = restArea.getAvailableSpots();
            if (spots != null && spots > 0) {
                availableSpaces += spots;
            }
        }
        return availableSpaces;
    }

    @NotNull
    public String getLocationDescriptions() {
        // Joins titles in English list style. Two titles give "A and B". Three give "A, B, and C":
        // index 0 (at most size−3) gets ", ", index 1 (equal to size−2) gets ", and ", and the
        // last gets nothing.
        int size = m_restAreas.size();
        switch (size) {
            case 0:
                return "";
            case 1:
                return anyRestArea().getTitle();
            case 2:
                return String.format("%s and %s", m_restAreas.get(0).getTitle(),
                        m_restAreas.get(1).getTitle());
            default:
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    stringBuilder.append(m_restAreas.get(i).getTitle());

                    if (i <= size - 3) {
                        stringBuilder.append(", ");
                    } else if (i == size - 2) {
                        stringBuilder.append(", and ");
                    }
                }
                return stringBuilder.toString();
        }
    }

    /**
     * True only when this group's first area travels in the negative direction, sits at a lower
     * mile marker than the other group, and is on the same route. isUpstreamOfRestArea mirrors
     * this with the positive direction and a higher mile marker.
     */
    public boolean isDownstreamOfRestArea(@NotNull ApproachingRestAreasModel restAreaWrapper) {
        return getDirectionOfTravel().affectsNegativeDirection()
                && getMileMarker() < restAreaWrapper.getMileMarker()
                && getRouteDesignator().equals(restAreaWrapper.getRouteDesignator());
    }

    public boolean isUpstreamOfRestArea(@NotNull ApproachingRestAreasModel restAreaWrapper) {
        return getDirectionOfTravel().affectsPositiveDirection()
                && getMileMarker() > restAreaWrapper.getMileMarker()
                && getRouteDesignator().equals(restAreaWrapper.getRouteDesignator());
    }

    @NotNull
    private RestArea anyRestArea() {
        return m_restAreas.get(0);
    }

    @NotNull
    private RestArea.DirectionOfTravel getDirectionOfTravel() {
        return anyRestArea().getDirectionOfTravel();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApproachingRestAreasModel that = (ApproachingRestAreasModel) o;
        // Two groups are equal only when their lists hold equal rest areas in the same order.
        return new EqualsBuilder().append(m_restAreas, that.m_restAreas).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(m_restAreas).toHashCode();
    }
}
