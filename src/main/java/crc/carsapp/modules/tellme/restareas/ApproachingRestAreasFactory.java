/*
 * Turns a flat list of rest areas into groups that share a route designator and mile marker. The
 * input is copied and sorted by RestArea's natural order, then scanned once. A run of consecutive
 * entries with equal route and mile marker becomes one ApproachingRestAreasModel, and a change in
 * either value closes the run.
 */
package crc.carsapp.modules.tellme.restareas;

import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class ApproachingRestAreasFactory {

    @NotNull
    public static ApproachingRestAreasCollection createApproachingRestAreasCollection(@NotNull
                                                                List<RestArea> restAreas) {
        List<ApproachingRestAreasModel> approachingRestAreas =
                ApproachingRestAreasFactory.createApproachingRestAreasModels(restAreas);
        return new ApproachingRestAreasCollection(approachingRestAreas);
    }

    @NotNull
    public static List<ApproachingRestAreasModel> createApproachingRestAreasModels(@NotNull List<RestArea> restAreas) {
        List<ApproachingRestAreasModel> approachingRestAreas = new ArrayList<>();
        // Starting values that the first rest area is expected to differ from, so that it opens
        // the first group.
        int mileMarker = Integer.MIN_VALUE;
        String routeDesignator = "";
        List<RestArea> modelAreas = null;
        List<RestArea> sortedRestAreas = new ArrayList<>(restAreas);
        Collections.sort(sortedRestAreas);
        for (RestArea restArea : sortedRestAreas) {
            // Only adjacent entries can merge, so two areas with the same route and mile marker
            // share a group only when the sort places them next to each other. For example, (R1,
            // 12), (R1, 12), (R1, 30) gives two groups, of sizes 2 and 1.
            if ((restArea.getMileMarker() != mileMarker) || !restArea
                    .getRouteDesignator().equals(routeDesignator)) {
                if (!(modelAreas == null || modelAreas.isEmpty())) {
                    ApproachingRestAreasModel model = new ApproachingRestAreasModel(modelAreas);
                    approachingRestAreas.add(model);
                }

                modelAreas = new ArrayList<>();
            }
            if (modelAreas != null) {
                modelAreas.add(restArea);
            }
            mileMarker = restArea.getMileMarker();
            routeDesignator = restArea.getRouteDesignator();
        }
        // Flushes the last open run, which the loop never closes. An empty input returns an empty
        // list.
        if (!(modelAreas == null || modelAreas.isEmpty())) {
            ApproachingRestAreasModel model = new ApproachingRestAreasModel(modelAreas);
            approachingRestAreas.add(model);
        }

        return approachingRestAreas;
    }
}
