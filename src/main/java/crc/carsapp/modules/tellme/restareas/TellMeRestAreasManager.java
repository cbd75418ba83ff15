/*
 * Announces rest areas the driver is approaching during a spoken session. start resets state and
 * schedules a timer that refreshes the rest-area data every three minutes. setCurrentLocation
 * turns a large enough move into an asynchronous route-point lookup, whose result arrives in
 * onFetchableUpdate and is passed to setCurrentRoutePoint. That method works out the direction of
 * travel along the route, asks the rest-area collection for groups within five miles ahead, drops
 * those already announced, and speaks the rest. Announced ids are kept until the next start or
 * stop, so each group is spoken once per session.
 */
package crc.carsapp.modules.tellme.restareas;

import android.location.Location;

import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.models.routes.RoutePoint;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.tellme.TellMeStringHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class TellMeRestAreasManager implements Fetchable.FetchableListener {

    /**
     * Key into a rest area's additional-information map; its value fills the town slot in the
     * rest-area and parking templates.
     */
    private static final String NEAREST_TOWN_KEY = "Nearest Town";

    /**
     * Passed to speakText with every rest-area utterance to tag that speech.
     */
    public static final String REST_AREA_UTTERANCE_ID = "RestArea";
    /**
     * Search window ahead of the current route point, passed with the linear reference to the
     * collection's range queries.
     */
    private static final double REST_AREAS_DISTANCE_AWAY_MILES = 5.0;
    /**
     * Compared with Location.distanceTo, which measures meters. Smaller moves are ignored, so a
     * route point is not fetched on every location update.
     */
    private static final double DISTANCE_CHANGE_MIN_THRESHOLD = 402.0;
    /**
     * Passed to fetchNear as the distance within which a location is matched to a route.
     */
    private static final double ROUTE_SNAP_THRESHOLD_MILES = 0.05;

    @NotNull private TellMeSessionService m_tellMeSessionService;
    /**
     * Ids of every rest area already spoken this session. Both start and stop replace it with an
     * empty set.
     */
    @NotNull private Set<Integer> m_announcedRestAreaIds = new HashSet<>();
    @Nullable private Timer m_restAreaUpdateTimer;
    @Nullable private Location m_currentLocation;
    @Nullable private RoutePoint m_currentRoutePoint;
    /**
     * Created on first use by getRestAreaCollection and dropped by stop, so the first access after
     * stop gets a new collection until the timer fetches again.
     */
    @Nullable private RestAreaCollection m_restAreaCollection;

    public TellMeRestAreasManager(@NotNull TellMeSessionService tellMeSessionService) {
        m_tellMeSessionService = tellMeSessionService;
    }

    @NotNull
    private synchronized RestAreaCollection getRestAreaCollection() {
        if (m_restAreaCollection == null) {
            m_restAreaCollection = new RestAreaCollection();
        }
        return m_restAreaCollection;
    }

    /**
     * The previous point is kept only to work out the direction. Comparing the new point with it
     * yields ASCENDING or DESCENDING, which picks the query after or before the current linear
     * reference on the same route. For any other result nothing is queried or announced, but the
     * new point is still stored for the next comparison.
     */
    public synchronized void setCurrentRoutePoint(@NotNull RoutePoint newRoutePoint) {
        RoutePoint oldRoutePoint = m_currentRoutePoint;
        m_currentRoutePoint = newRoutePoint;

        RoutePoint.RoutePointDirectionComparison directionOfTravel =
                m_currentRoutePoint.linearDirectionFrom(oldRoutePoint);

        ApproachingRestAreasCollection approachingRestAreas = null;
        switch (directionOfTravel) {
            case ASCENDING:
                approachingRestAreas = getRestAreaCollection().getRestAreasAfterLinearRefOnRoute(
                        m_currentRoutePoint.getRouteName(),
                        m_currentRoutePoint.getLinearReference(), REST_AREAS_DISTANCE_AWAY_MILES);
                break;
            case DESCENDING:
                approachingRestAreas = getRestAreaCollection().getRestAreasBeforeLinearRefOnRoute(
                        m_currentRoutePoint.getRouteName(),
                        m_currentRoutePoint.getLinearReference(), REST_AREAS_DISTANCE_AWAY_MILES);
                break;
        }

        if (approachingRestAreas != null) {
            // Removes any group containing an already-announced id, so a group stays silent once
            // spoken even while later points still find it in range.
            approachingRestAreas.rejectRestAreasWithIds(m_announcedRestAreaIds);
            if (approachingRestAreas.size() > 0) {
                announceNextRestAreas(approachingRestAreas, directionOfTravel);
            }
        }
    }

    /**
     * Not synchronized. The first location after start always triggers a lookup; later ones do so
     * only after moving at least the threshold from the last saved location. For example, a 300 m
     * drift is ignored and the saved location does not change.
     */
    public void setCurrentLocation(@NotNull Location newLocation) {
        Location oldLocation = m_currentLocation;
        if (oldLocation == null || newLocation.distanceTo(oldLocation) >=
                DISTANCE_CHANGE_MIN_THRESHOLD) {
            // Save new location and fetch a route point to the new location
            m_currentLocation = newLocation;
            updateRoutePoint();
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Fetchable Listener
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onFetchableUpdate(@NotNull Fetchable fetchable, @Nullable Object data) {
        // Route-point lookups register this manager as their listener, so a finished lookup lands
        // here and drives the announcement logic. Other fetchables are ignored.
        if (fetchable instanceof RoutePoint) {
            setCurrentRoutePoint((RoutePoint) fetchable);
        }
    }

    /**
     * Failures are ignored, so the last route point and location stay in effect until a later
     * lookup succeeds.
     */
    @Override
    public void onFetchableFailure(@NotNull Fetchable fetchable, int errorCode) {

    }

    /////////////////////////////////////////////////////////////////////
    // Public API
    /////////////////////////////////////////////////////////////////////

    public synchronized void start() {
        // Clear anything we may have from the prior session
        m_currentLocation = null;
        // Clearing the route point means the first point of a new session is compared against null
        // in setCurrentRoutePoint.
        m_currentRoutePoint = null;
        m_announcedRestAreaIds = new HashSet<>();

        // Start periodically updating the rest area data
        m_restAreaUpdateTimer = new Timer(false);
        // Timer(false) runs tasks on a non-daemon thread. The first refresh runs immediately
        // (delay 0) and then repeats every three minutes at a fixed rate.
        m_restAreaUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateRestAreas();
            }
        }, 0, TimeUnit.MINUTES.toMillis(3));
    }

    public synchronized void stop() {
        // Drops the collection and the announced ids. Location and route point are left as they
        // are; the next start clears them.
        m_restAreaCollection = null;
        m_announcedRestAreaIds = new HashSet<>();
        if (m_restAreaUpdateTimer != null) {
            // Cancelling stops further runs, and nulling the field makes updateRestAreas return
            // early if a run was already under way.
            m_restAreaUpdateTimer.cancel();
            m_restAreaUpdateTimer = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////////////////////

    private synchronized void updateRestAreas() {
        // Holds the same lock as stop, so once stop has cleared the timer a pending run does
        // nothing.
        if (m_restAreaUpdateTimer == null) {
            return;
        }
        getRestAreaCollection().fetch(m_tellMeSessionService);
    }

    private void updateRoutePoint() {
        // Make sure we have a valid location to fetch with
        if (m_currentLocation == null) {
            return;
        }

        // Fetch the current route point for the provided location. The call to "fetch" is
        // non blocking and our listener will get notified when the data is available.
        RoutePoint routePoint = new RoutePoint();
        // A new RoutePoint is created for each lookup and registers this manager, so its result
        // reaches onFetchableUpdate.
        routePoint.addListener(this);
        routePoint.fetchNear(m_tellMeSessionService, m_currentLocation.getLatitude(),
                m_currentLocation.getLongitude(), ROUTE_SNAP_THRESHOLD_MILES);
    }

    private void announceNextRestAreas(@NotNull ApproachingRestAreasCollection approachingRestAreas,
                                       @NotNull RoutePoint.RoutePointDirectionComparison directionOfTravel) {

        List<String> speechUtterances = convertToSpeechUtterances(approachingRestAreas,
                directionOfTravel);
        for (String utterance : speechUtterances) {
            // Each utterance goes through the speech rewrite rules before it is spoken. Ids are
            // recorded only after every utterance has been passed to speakText, so the whole
            // collection is marked announced together.
            String cleanedUtterance = TellMeStringHelper.getEscapedStringForSpeech(
                    m_tellMeSessionService, utterance);
            m_tellMeSessionService.speakText(cleanedUtterance, REST_AREA_UTTERANCE_ID);
        }

        m_announcedRestAreaIds.addAll(approachingRestAreas.allRestAreaIds());
    }

    @NotNull
    private List<String> convertToSpeechUtterances(@NotNull
                                                           ApproachingRestAreasCollection approachingRestAreas,
                                                   @NotNull RoutePoint.RoutePointDirectionComparison directionOfTravel) {
        // Handles one group at a time, in collection order. Only the last group also gets the
        // sentence about the next rest area beyond it.
        List<String> speechUtterances = new ArrayList<>();
        int size = approachingRestAreas.size();
        for (int i = 0; i < size; i++) {
            ApproachingRestAreasModel restArea =
                    approachingRestAreas.getApproachingRestAreas().get(i);
            speechUtterances.addAll(convertToSpeechUtterances(restArea, i == size - 1,
                    directionOfTravel));
        }
        return speechUtterances;
    }

    @NotNull
    private List<String> convertToSpeechUtterances(@NotNull ApproachingRestAreasModel restArea,
                                          boolean isLastRestArea, @NotNull RoutePoint.RoutePointDirectionComparison directionOfTravel) {
        // At most three lines per group: approaching, optional spaces available, and, for the last
        // group, the next rest area.
        List<String> speechUtterances = new ArrayList<>(3);
        // Add the approaching speech utterance.
        speechUtterances.add(createUtteranceForUpcomingRestArea(restArea));

        // Add the spaces available speech utterance.
        String spacesAvailableUtterance = createUtteranceForSpacesAvailable(restArea);
        if (spacesAvailableUtterance != null) {
            speechUtterances.add(spacesAvailableUtterance);
        }

        // Add the next rest area speech utterance, if we're at the last rest area that was
        // originally passed in.
        if (isLastRestArea) {
            speechUtterances.add(createUtteranceForNextRestArea(restArea, directionOfTravel));
        }

        return speechUtterances;
    }

    @NotNull
    private String createUtteranceForUpcomingRestArea(@NotNull
                                                              ApproachingRestAreasModel restAreaWrapper) {
        // Get the miles away string as it's used in all upcoming strings.
        String milesAway = createMilesAwayString(restAreaWrapper);

        // A group uses the multiple template with the joined titles. A single area picks its
        // template by type: the rest-area and parking templates take the town from the additional
        // information, and the truck-stop template takes the title.
        if (restAreaWrapper.hasMultiple()) {
            // This rest area group has multiple rest areas, use the multiple template.
            return m_tellMeSessionService.getString(R.string
                            .tellme_rest_area_template_approaching_multiple,
                    restAreaWrapper.getLocationDescriptions(), milesAway);
        } else {
            // Determine which rest area template to use based on the first rest area in the group,
            // which should be the only one.
            RestArea restArea = restAreaWrapper.getRestAreas().get(0);
            switch (restArea.getType()) {
                case REST_AREA:
                    return m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_approaching_rest_area,
                            restArea.getAdditionalInformation().get(NEAREST_TOWN_KEY), milesAway);
                case PARKING_LOT:
                    return m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_approaching_parking_area,
                            restArea.getAdditionalInformation().get(NEAREST_TOWN_KEY), milesAway);
                case PRIVATE_REST_AREA:
                    return m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_approaching_truck_stop, restArea
                                    .getTitle(), milesAway);
                default:
                    return "";
            }
        }
    }

    @Nullable
    private String createUtteranceForSpacesAvailable(@NotNull ApproachingRestAreasModel restAreaWrapper) {
        // A group always reports its summed positive spot counts. A single area reports nothing
        // when it is static or its data is not trusted. Otherwise it picks a template by
        // usage-rate type, and the low-availability template carries no count.
        if (restAreaWrapper.hasMultiple()) {
            return m_tellMeSessionService.getString(R.string
                            .tellme_rest_area_template_spaces_available_multiple,
                    restAreaWrapper.getAvailableSpaces());
        } else {
            RestArea restArea = restAreaWrapper.getRestAreas().get(0);
            if (restArea.isStatic() || !restArea.getTrustData()) {
                return null;
            }

            switch (restArea.getUsageRateType()) {
                case OPEN:
                    return m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_spaces_available_green,
                            restArea.getAvailableSpots());
                case OPEN_BUSY:
                    return m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_spaces_available_yellow,
                            restArea.getAvailableSpots());
                case OPEN_LOW_AVAILABILITY:
                    return m_tellMeSessionService.getString(R.string
                            .tellme_rest_area_template_spaces_available_red);
                default:
                    return "";
            }
        }
    }

    @NotNull
    private String createUtteranceForNextRestArea(@NotNull
                                                          ApproachingRestAreasModel currentRestArea,
                                          @NotNull RoutePoint.RoutePointDirectionComparison
                                                          directionOfTravel) {

        ApproachingRestAreasModel nextRestArea = null;
        // ASCENDING looks for the first group upstream of the current one and DESCENDING for the
        // first downstream, matching the query direction used in setCurrentRoutePoint.
        switch (directionOfTravel) {
            case ASCENDING:
                nextRestArea = getRestAreaCollection().getFirstUpstreamFromRestArea(currentRestArea);
                break;
            case DESCENDING:
                nextRestArea = getRestAreaCollection()
                        .getFirstDownstreamFromRestArea(currentRestArea);
                break;
            default:
                // For these cases we default to null.
                break;
        }

        // If the next rest area is null, lead with saying that there are no next rest areas.
        if (nextRestArea == null) {
            return m_tellMeSessionService.getString(R.string
                    .tellme_rest_area_template_next_approaching_none);
        }

        // Get the miles away string as it's used in all upcoming strings.
        String milesAway = createMilesAwayString(nextRestArea);

        String baseUtterance;
        RestArea singleRestArea = null;

        if (nextRestArea.hasMultiple()) {
            // This rest area group has multiple rest areas, use the multiple template.
            baseUtterance = m_tellMeSessionService.getString(R.string
                            .tellme_rest_area_template_next_approaching_multiple, milesAway,
                    nextRestArea.getLocationDescriptions());
        } else {
            // Determine which rest area template to use based on the first rest area in the group,
            // which should be the only one.
            singleRestArea = nextRestArea.getRestAreas().get(0);

            switch (singleRestArea.getType()) {
                case REST_AREA:
                // Rest areas and parking lots share one template here, unlike the approaching
                // sentence, which has one for each.
                case PARKING_LOT:
                    baseUtterance = m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_next_approaching_rest_area, milesAway,
                            singleRestArea.getAdditionalInformation().get(NEAREST_TOWN_KEY));
                    break;
                case PRIVATE_REST_AREA:
                    baseUtterance = m_tellMeSessionService.getString(R.string
                                    .tellme_rest_area_template_next_approaching_truck_stop, milesAway,
                            singleRestArea.getTitle());
                    break;
                default:
                    return "";
            }
        }

        // If the single next rest area has low availability, warn the user as well.
        if (singleRestArea != null && singleRestArea.getUsageRateType() == RestArea
                .RestAreaUsageRateType.OPEN_LOW_AVAILABILITY) {
            return baseUtterance + " " + m_tellMeSessionService.getString(R.string
                            .tellme_rest_area_template_next_approaching_low_availability_suffix);
        } else {
            return baseUtterance;
        }
    }

    @NotNull
    private String createMilesAwayString(@NotNull ApproachingRestAreasModel restAreaWrapper) {
        if (m_currentRoutePoint == null) {
            return "";
        }

        // Distance is the absolute difference of linear references, so it is positive in either
        // direction of travel. With no current route point the result is an empty string.
        double milesAwayTo0Decimals = Math.abs(restAreaWrapper.getLinearReference() -
                m_currentRoutePoint.getLinearReference());
        String milesAway = String.valueOf(milesAwayTo0Decimals);

        // Truncates rather than rounds to one decimal by keeping the first digit after the point,
        // so 3.97 gives "3.9". A whole number such as 4 prints as "4.0" from String.valueOf and
        // stays "4.0".
        String[] milesAwayArray = milesAway.split("\\.");
        if (milesAwayArray.length == 1) {
            // In this case only an integer was passed in, return it with no decimals
            return milesAwayArray[0];
        } else {
            // Otherwise return the number truncated to one decimal place.
            return milesAwayArray[0] + "." + milesAwayArray[1].charAt(0);
        }
    }

}
