package crc.carsapp.modules.imageWithLocation.collections;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.models.EventReport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches items on the same route designator. Line events match mileposts within [start, end]
 * inclusive. Point events match within ±m_pointEventInclusionRange: milepost 10.0 with range 0.5
 * matches 9.5 through 10.5.
 */
public class CollectionFilter {

  // MARK - Constants
  private static final String LOG_TAG = "CollectionFilter";

  // MARK - Member variables
  @Nullable private final String m_routeDesignator;
  @Nullable private Double m_startMilepost;
  @Nullable private Double m_endMilepost;
  private boolean m_isPointEvent;

  /**
   * The range to include for point events. The event will be considered matching any other item within this range.
   * The value comes from the AppModuleConfigurator.
   */
  private final double m_pointEventInclusionRange;

  // MARK - Initializer
  public CollectionFilter(@NotNull final EventReport reportEvent) {

    m_pointEventInclusionRange = AppModuleConfigurator.getSharedInstance().getPointEventIncludingRangeInMiles();

    m_routeDesignator = reportEvent.getRouteDesignator();

    Double primaryPointLinearReference = reportEvent.getPrimaryPointLinearReference();
    Double secondaryPointLinearReference = reportEvent.getSecondaryPointLinearReference();
    // The two references may come in either order; min/max makes start <= end. For example, 12.3
    // and 8.1 give 8.1..12.3.
    if (primaryPointLinearReference != null && secondaryPointLinearReference != null) { // reportEvent is a line event
      m_startMilepost = Math.min(primaryPointLinearReference, secondaryPointLinearReference);
      m_endMilepost = Math.max(primaryPointLinearReference, secondaryPointLinearReference);
      m_isPointEvent = false;
    } else if (primaryPointLinearReference != null) { // reportEvent is a point event
      m_startMilepost = primaryPointLinearReference;
      m_isPointEvent = true;
    } else {
      // The mileposts stay null, so isFilterValid fails and every isItemInRange call returns
      // false.
      CrcLogger.LOG_ERROR(LOG_TAG, "Invalid geometry for event " + reportEvent.getId());
    }
  }

  public CollectionFilter(@NotNull final String routeDesignator, final double milepost) {
    m_pointEventInclusionRange = AppModuleConfigurator.getSharedInstance().getPointEventIncludingRangeInMiles();
    m_routeDesignator = routeDesignator;
    m_startMilepost = milepost;
    m_isPointEvent = true;
  }

  // MARK - Filter Interface
  private boolean isFilterValid() {
    return m_isPointEvent ?
        (m_routeDesignator != null && m_startMilepost != null) :
        (m_routeDesignator != null && m_startMilepost != null && m_endMilepost != null);
  }

  public boolean isItemInRange(@NotNull final ImageWithLocation itemToCheck) {
    if (!isFilterValid()) {
      CrcLogger.LOG_ERROR(LOG_TAG, "Invalid filter. Cannot check");
      return false;
    }

    // get the info needed to check.
    String routeDesignator = itemToCheck.getRouteDesignator();
    Double linearReference = itemToCheck.getPrimaryPointLinearReference();

    if (linearReference == null) {
      CrcLogger.LOG_WARNING(LOG_TAG, "Null linear reference in item to check.");
      return false;
    }

    // Routes must be exactly equal by String.equals. An item with a null route or a null linear
    // reference never matches.
    return
        // check if the route designators match.
        m_routeDesignator != null && m_routeDesignator.equals(routeDesignator)

        // check if the linear reference falls within the specified range.
        && (m_isPointEvent ?
        m_startMilepost != null &&
            linearReference >= m_startMilepost - m_pointEventInclusionRange &&
            linearReference <= m_startMilepost  + m_pointEventInclusionRange
        :
        m_startMilepost != null &&
            m_endMilepost != null &&
            linearReference >= m_startMilepost &&
            linearReference <= m_endMilepost)
        ;
  }
}
