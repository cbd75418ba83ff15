/*
 * Wraps a TGEventReport received from the server and exposes its fields through accessors, most of
 * which read nested objects directly without null checks. processJSONResponse takes a server
 * response and, on success, replaces the wrapped report wholesale. Direction text comes from the
 * report's link direction and positive bearing; when the bearing is unknown, it falls back to the
 * parity of the route number. Both the report and an optional EventMapFeature are written to a
 * Parcel through one Bundle and restored by the Parcel constructor.
 */
package crc.eventreportskit.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiError;
import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.ItemWithLocation;
import crc.apikit.NetworkingHelper;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.json.TGEventReport;
import crc.eventreportskit.models.json.TGIconProperties;
import crc.eventreportskit.models.json.TGLinkDirectionEnum;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventReport extends ItemWithLocation {

	private static final String LOG_TAG = "EventReport";

	/**
	 * Bundle keys shared by writeToParcel and the Parcel constructor; both sides must use the same
	 * key for each field or the restored value comes back null.
	 */
	protected static final String TG_EVENT_REPORT_KEY = "tgEventReport";
	protected static final String EVENT_MAP_FEATURE_KEY = "eventMapFeature";

	public static final int DEFAULT_EVENT_PRIORITY = 5;

	/**
	 * Every accessor reads through this field, so it must be set before any getter is called. It
	 * is set by the ID or TGEventReport constructor, processJSONResponse, or the Parcel
	 * constructor.
	 */
	@NotNull
    public TGEventReport m_tgEventReport;

	/**
	 * Optional companion feature, set only through setEventMapFeature or restored from a Parcel.
	 * Replacing the report does not touch it.
	 */
	@Nullable
	public EventMapFeature m_eventMapFeature;


	/**
	 * Leaves both fields null; a report built this way must be filled before any accessor runs.
	 */
	public EventReport() {
	}
	
	/**
	 * Holds only an ID. getId and getURL work from it; the other getters depend on what
	 * TGEventReport's own constructor fills in.
	 */
	public EventReport(@NotNull String eventID) {
        m_tgEventReport = new TGEventReport();
        m_tgEventReport.setId(eventID);
    }

    public EventReport(@NotNull TGEventReport tgEventReport) {
        updateWithTGEventReport(tgEventReport);
    }

    //region Property accessors
    @NotNull
    public String getId() {
        return m_tgEventReport.getId();
    }

    @Nullable
    public String getDescriptionHeader() {
        // getEventDescription is dereferenced unguarded, so a report without a description throws
        // here and in the other description getters.
        return m_tgEventReport.getEventDescription().getDescriptionHeader();
    }

    @NotNull
    public String getDescriptionFull() {
        return m_tgEventReport.getEventDescription().getDescriptionFull();
    }
	
	@Override
	public int getIconImageResource() {
		// Returns -1 together with hasLocalIcon returning false. The icon is identified by the
		// image name from the report's icon properties instead.
		return -1;
	}

	@Override
	@Nullable
	public String getIconName() {
		TGIconProperties iconProperties = m_tgEventReport.getIcon();
		return (iconProperties != null) ? iconProperties.getImage() : null;
	}

	@Override
	public boolean hasLocalIcon() {
		return false;
	}
	
	@Nullable
	public String getDelayIconName() {
        TGIconProperties iconProperties = m_tgEventReport.getDelayIcon();
        return (iconProperties != null) ? iconProperties.getImage() : null;
	}
	
	/** Name of the agency that attributed this event report
	 * @return agency name
	 */
	@Nullable
	public String getAgencyName() {
		// Agency attribution is optional; each agency getter returns null when it is absent rather
		// than throwing.
		return (m_tgEventReport.getAgencyAttribution() != null) ? m_tgEventReport.getAgencyAttribution().getAgencyName() : null;
	}

	/** Icon URL for the agency that attributed this event report
	 * @return agency icon URL
	 */
	@Nullable
	public String getAgencyIconURL() {
		return (m_tgEventReport.getAgencyAttribution() != null) ? m_tgEventReport.getAgencyAttribution().getAgencyIconURL() : null;
	}
	
	/** URL for the agency that attributed this event report
	 * @return agency web URL
	 */
	@Nullable
	public String getAgencyURL() {
		return (m_tgEventReport.getAgencyAttribution() != null) ? m_tgEventReport.getAgencyAttribution().getAgencyURL() : null;
	}
	
	public long getLastUpdatedTimestamp() {
		return m_tgEventReport.getUpdateTime().getTime();
	}
	
	public long getUtcOffset() {
		return m_tgEventReport.getUpdateTime().getUtcOffset();
	}

	public int getPriority() {
        return m_tgEventReport.getPriority();
	}

	@Override
	@Nullable
	public String getRouteDesignator() {
        return m_tgEventReport.getLocation().getRouteDesignator();
	}

	@Nullable
	public String getTellMeText() {
        return m_tgEventReport.getEventDescription().getTellMeText();
	}

	@Nullable
	public String getLocationDescription() {
        return m_tgEventReport.getEventDescription().getLocationDescription();
	}
	
	@Override
	@Nullable
	public Double getPrimaryPointLinearReference() {
        return (m_tgEventReport.getLocation().getPrimaryPoint() != null) ? m_tgEventReport.getLocation().getPrimaryPoint().getLinearReference() : null;
	}
	
	/**
	 * @return The secondary point's linear reference or null if one doesn't exist
	 */
	@Nullable
	public Double getSecondaryPointLinearReference() {
        return (m_tgEventReport.getLocation().getSecondaryPoint() != null) ? m_tgEventReport.getLocation().getSecondaryPoint().getLinearReference() : null;
	}

	/**
	 *
	 * @param abbreviated Should the direction returned be the abbreviated string (N) or full word (North)
     * @return A non-null String direction
     */
	@NotNull
	public String getEventDirection(boolean abbreviated) {
		// Starts empty, so a missing link direction or NOT_DIRECTIONAL yields "". Example:
		// BOTH_DIRECTIONS with abbreviated true gives "Both Directions"; with abbreviated false it
		// gives "In Both Directions".
		String result = "";
        String linkDirectionName = m_tgEventReport.getLocation().getLinkDirection();

        if (linkDirectionName != null) {
            TGLinkDirectionEnum linkDirection = TGLinkDirectionEnum.getLinkDirectionEnumByName(linkDirectionName);

            switch (linkDirection) {
                case NOT_DIRECTIONAL:
                    result = "";
                    break;

                case BOTH_DIRECTIONS:
                    result = abbreviated ? "Both Directions" : "In Both Directions";
                    break;

                case POSITIVE_DIRECTION: {
                    result = getEventPositiveDirection(abbreviated);
                    break;

                }
                case NEGATIVE_DIRECTION: {
                    result = getEventNegativeDirection(abbreviated);
                    break;
                }

                // Any other enum value is shown by its own display name, and a warning is logged.
                default: {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unexpected link direction. Using its value directly");
                    result = linkDirection.getDisplayName(abbreviated);
                    break;
                }
            }
        }
        else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Event " + getId() + " has no link direction.");
        }

		return result;
	}

    /**
     *
     * @param abbreviated Should the direction returned be the abbreviated string (N) or full word (North)
     * @return A non-null String direction
     */
    @NotNull
    public String getEventPositiveDirection(boolean abbreviated) {
        String result;
        // The route's positive bearing is turned into a compass direction. The route-number guess
        // runs only when this comes out as UNKNOWN.
        CompassDirectionEnum direction = CompassDirectionEnum.getCompassDirectionEnumByName(m_tgEventReport.getLocation().getRoutePositiveBearing());

        //If the positive direction is not provided, use odd/even to guess N/S or E/W
        if (direction != CompassDirectionEnum.UNKNOWN) {
            result = direction.getDisplayName(abbreviated);
        }
        else {
            int routeNumber = extractRouteNumber();
            CrcLogger.LOG_INFO(LOG_TAG, "No route positive bearing, using route number to determine direction");
            // An even route number maps to east and an odd one to north. Example: "I-80" gives 80,
            // which is even, so E; "US 101" gives 101, which is odd, so N; no designator gives 0,
            // so E.
            result = (routeNumber % 2 == 0) ? CompassDirectionEnum.E.getDisplayName(abbreviated) : CompassDirectionEnum.N.getDisplayName(abbreviated);
        }

        return result;
    }

    /*
     *
     * @param abbreviated Should the direction returned be the abbreviated string (N) or full word (North)
     * @return A non-null String direction
     */
    @NotNull
    public String getEventNegativeDirection(boolean abbreviated) {
        String result;
        // Takes the opposite of the positive bearing, so a positive bearing of N yields S here.
        // The fallback mirrors the positive side, so "I-80" gives E as positive and W as negative.
        CompassDirectionEnum direction = CompassDirectionEnum.getCompassDirectionEnumByName(m_tgEventReport.getLocation().getRoutePositiveBearing()).getOppositeDirection();

        //If the positive direction is not provided, use odd/even to guess N/S or E/W
        if (direction != CompassDirectionEnum.UNKNOWN) {
            result = direction.getDisplayName(abbreviated);
        }
        else {
            int routeNumber = extractRouteNumber();
            CrcLogger.LOG_INFO(LOG_TAG, "No route negative bearing, using route number to determine direction");
            result = (routeNumber % 2 == 0) ? CompassDirectionEnum.W.getDisplayName(abbreviated) : CompassDirectionEnum.S.getDisplayName(abbreviated);
        }

        return result;
    }

    @NotNull
	public String getTimeZoneId() {
        return m_tgEventReport.getTimeZoneId();
	}

	@Override
	@Nullable
	public Double getDistanceWeight() {
		return m_tgEventReport.getDistanceWeight();
	}

	@Nullable
	public EventMapFeature getEventMapFeature() {
		return m_eventMapFeature;
	}

	public void setEventMapFeature(@Nullable EventMapFeature eventMapFeature) {
		m_eventMapFeature = eventMapFeature;
	}

	@Override
	@Nullable
	public String getURL(@NotNull Context context) {
		// Uri.encode escapes characters such as '/' or spaces in the ID, so the ID stays one path
		// segment under the controller's base URL. The context argument is not used.
		return EventReportsController.getSharedInstance().getURL() + "/eventReports/" + Uri.encode(getId());
	}

	@Override
	public void fetch(@NotNull Context context) {
		// Delegates to the inherited fetch, passing TGEventReport as the expected response type
		// and no extra parameters.
		fetch(context, TGEventReport.class, null, null);
	}
	
	@Override
	public void fetch(@NotNull Context context, @Nullable Map<String, String> additionalParameters) {
		fetch(context, TGEventReport.class, additionalParameters, null);
	}
	
	@Override
	@Nullable
	public Object processJSONResponse(@NotNull ApiResponseWrapper apiResponseWrapper) {
		// Returns null on success and an error object otherwise, so callers tell the outcomes
		// apart by null.
		Object result = null;
		
		if (apiResponseWrapper.wasRequestSuccessful()) {
			// Get the first instance of TGEventReport returned by the server
			Object firstInstance = apiResponseWrapper.getFirstInstance();
			
			// Only a TGEventReport replaces the wrapped report. Any other first instance, or none,
			// leaves the current report in place and returns an ApiError with
			// UNEXPECTED_DATA_TYPE_CODE.
			if ((firstInstance != null) && (firstInstance instanceof TGEventReport)) {
				updateWithTGEventReport((TGEventReport) firstInstance);
			} else {
				CrcLogger.LOG_ERROR(LOG_TAG, "Error processing JSON Response. Response is not a TGEventReport instance.");

				result = new ApiError();
				((ApiError) result).setErrorCode(NetworkingHelper.UNEXPECTED_DATA_TYPE_CODE);
				((ApiError) result).setMessage("Unable to process event report");
			}
		} else {
			CrcLogger.LOG_ERROR(LOG_TAG, "Response from server was not successful. Reason is " + apiResponseWrapper.getErrorMessage());
			// On an unsuccessful request, the wrapper's own error is passed through unchanged and
			// the current report is kept.
			result = apiResponseWrapper.getError();
		}
		
		return result;

	}

	/**
	 * m_tgEventReport property accessor
	 */
	private void updateWithTGEventReport(@NotNull TGEventReport tgEventReport) {
		// Replaces the report reference outright rather than merging fields into it.
		m_tgEventReport = tgEventReport;
	}

	// region Parcelable support
	protected EventReport(@NotNull Parcel in) {
		// Reading with this class's loader lets the Bundle instantiate the Parcelable types stored
		// inside it. The fields are looked up by key, so their order in the Bundle does not
		// matter.
		Bundle objectBundle = in.readBundle(EventReport.class.getClassLoader());
		m_tgEventReport = objectBundle.getParcelable(TG_EVENT_REPORT_KEY);
		m_eventMapFeature = objectBundle.getParcelable(EVENT_MAP_FEATURE_KEY);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NotNull Parcel dest, int flags) {
		// Capacity 2 matches the two entries. A null map feature is stored as null and restored as
		// null.
		Bundle objectBundle = new Bundle(2);
		objectBundle.putParcelable(TG_EVENT_REPORT_KEY, m_tgEventReport);
		objectBundle.putParcelable(EVENT_MAP_FEATURE_KEY, m_eventMapFeature);
		dest.writeBundle(objectBundle);
	}

	/**
	 * Android uses this creator to rebuild instances from a Parcel; it routes to the protected
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<EventReport> CREATOR = new Parcelable.Creator<EventReport>() {
		@Override
		public EventReport createFromParcel(@NotNull Parcel in) {
			return new EventReport(in);
		}

		@Override
		public EventReport[] newArray(int size) {
			return new EventReport[size];
		}
	};
	//endregion

	@Override
	@NotNull
	public String getShortDescription() {
        // Falls back to the literal "NONE" when there is no description header.
        return getDescriptionHeader() != null ? getDescriptionHeader() : "NONE";
	}

    //region Private helper methods
	private int extractRouteNumber() {
		// Only the first run of digits is used, which is the main route number. "I-80" gives
		// 80, and "SR 17 Alt 2" gives 17. A null designator or one with no digits gives 0. A digit
		// run beyond int range makes parseInt throw NumberFormatException.
		int result = 0;
		String routeDesignation = getRouteDesignator();

		if (routeDesignation != null) {
			// Matches ASCII digits only, so route numbers written in other digit scripts are not
			// found and the result stays 0.
			Pattern pattern = Pattern.compile("[0-9]+");
			Matcher matcher = pattern.matcher(routeDesignation);

			if (matcher.find()) {
				result = Integer.parseInt(matcher.group());
			}
		}

		return result;
	}
	//endregion
}
