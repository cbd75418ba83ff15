/*
 * Holds an ordered, mutable list of rest-area groups ahead of the driver. The list is copied on
 * construction, then narrowed by rejectRestAreasWithIds, reordered in place by sort, and read
 * through getApproachingRestAreas, size and allRestAreaIds. The manager filters out
 * already-announced ids and then collects the ids of the groups it announces.
 */
package crc.carsapp.modules.tellme.restareas;

import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ApproachingRestAreasCollection {

    /**
     * Named orderings by mile marker. DESCENDING simply swaps the arguments of the ascending
     * comparison.
     */
    public enum Comparing {

        ASCENDING_MILE_MARKER(new Comparator<ApproachingRestAreasModel>() {
            @Override
            public int compare(ApproachingRestAreasModel m1, ApproachingRestAreasModel m2) {
                return compareInt(m1.getMileMarker(), m2.getMileMarker());
            }
        }),

        DESCENDING_MILE_MARKER(new Comparator<ApproachingRestAreasModel>() {
            @Override
            public int compare(ApproachingRestAreasModel m1, ApproachingRestAreasModel m2) {
                return compareInt(m2.getMileMarker(), m1.getMileMarker());
            }
        });

        private final Comparator<ApproachingRestAreasModel> m_comparator;

        Comparing(Comparator<ApproachingRestAreasModel> comparator) {
            m_comparator = comparator;
        }

        public Comparator<ApproachingRestAreasModel> getComparator() {
            return m_comparator;
        }

        @SuppressWarnings("SameParameterValue")
        public static int compareInt(int a, int b) {
            // Returns -1, 0 or 1 by direct comparison, so no subtraction can overflow; for
            // example, (3, 7) gives -1.
            return a < b ? -1 : a == b ? 0 : 1;
        }

    }

    @NotNull private List<ApproachingRestAreasModel> m_approachingRestAreas;

    ApproachingRestAreasCollection(@NotNull List<ApproachingRestAreasModel> approachingRestAreas) {
        // Copies the list so that later filtering and sorting never change the caller's list.
        m_approachingRestAreas = new ArrayList<>(approachingRestAreas);
    }

    @NotNull
    public List<ApproachingRestAreasModel> getApproachingRestAreas() {
        // Returns the live internal list, so edits made through it show up here.
        // rejectRestAreasWithIds swaps in a new list, so a reference taken before that call stops
        // tracking the collection.
        return m_approachingRestAreas;
    }

    public int size() {
        return m_approachingRestAreas.size();
    }

    @SuppressWarnings("unused")
    public void rejectRestAreasWithIds(@NotNull Set<Integer> ids) {
        List<ApproachingRestAreasModel> newList = new ArrayList<>(m_approachingRestAreas.size());
        for (ApproachingRestAreasModel model : m_approachingRestAreas) {
            boolean foundRestAreaToReject = false;
            for (RestArea restArea : model.getRestAreas()) {
                if (ids.contains(restArea.getId())) {
                    foundRestAreaToReject = true;
                }
            }
            if (!foundRestAreaToReject) {
                newList.add(model);
            }
        }
        m_approachingRestAreas = newList;
    }

    @NotNull
    public Collection<Integer> allRestAreaIds() {
        // The set removes ids repeated across groups, and the iteration order of the result is
        // unspecified.
        Set<Integer> ids = new HashSet<>();
        for (ApproachingRestAreasModel approachingRestAreasModel : m_approachingRestAreas) {
            for (RestArea restArea : approachingRestAreasModel.getRestAreas()) {
                ids.add(restArea.getId());
            }
        }
        return ids;
    }

    @NotNull
    public ApproachingRestAreasCollection sort(ApproachingRestAreasCollection.Comparing comparing) {
        // Sorts in place and returns this so calls can be chained.
        Collections.sort(m_approachingRestAreas, comparing.getComparator());
        return this;
    }

}
