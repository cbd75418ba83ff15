package crc.carsapp.modules.restAreas.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.SortUtils;
import crc.carsapp.R;
import crc.carsapp.util.EventReportViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a rest area from the list/map view
 */
public class RestArea implements Comparable<RestArea>, Parcelable {
    private static final String LOG_TAG = "RestArea";

    /**
     * Sole field used by equals and hashCode.
     */
    private int m_id;
    @Nullable
    private String m_hours;
    private double m_dotMiles;
    @Nullable
    private Integer m_capacity;
    @NotNull
    private String m_title = "";
    private double m_displayLatitude;
    private double m_displayLongitude;
    @NotNull
    private String m_routeDesignator = "";
    private boolean m_displayDistance;
    @Nullable
    private Integer m_availableSpots;
    @NotNull
    private DirectionOfTravel m_directionOfTravel = DirectionOfTravel.BOTH_DIRECTIONS; // the direction of travel this is valid for or not applicable
    /**
     * Used by getPerpendicularRadians to give the angle that faces the rest area from its roadway.
     */
    private double m_perpendicularRadians; // clockwise from EAST
    @NotNull
    private String m_lastUpdate = ""; // ISO 8601 date string representing the last update
    private boolean m_isOpen;
    @Nullable
    private String m_statusMessage;
    @NotNull
    private String m_nearbyCity = "";
    private int m_mileMarker;
    private double m_distanceMiles;
    @Nullable
    private String m_ownership; // e.g. "PR" represents private rest areas
    @NotNull
    private ArrayList<RestAreaAmenity> m_amenities = new ArrayList<>(0);
    @Nullable
    private ArrayList<RestAreaImage> m_images;
    @NotNull
    private LinkedHashMap<String, String> m_additionalInformation = new LinkedHashMap<>(0); // Using LinkedHashMap retains insertion order.
    @Nullable
    private String m_trend; // e.g. FILLING
    /**
     * Not read from or written to the parcel, so an unparceled instance has the default value
     * false.
     */
    private boolean m_trustData; // Trust that this rest area presents data correctly from the api. False by default

    private static final String HOURS_OF_OPERATION_HEADER = "Hours of Operation";

    /**
     * Constructor
     */
    public RestArea() {
    }

    /**
     * Call this from child constructors to initialize some of RestArea's data from a parcel
     *
     * @param parcel origin parcel holding RestArea object
     */
    protected RestArea(Parcel parcel) {
        // Reads fields in exactly the order and with the same types that writeToParcel writes
        // them. Adding, removing or reordering a field on one side without the other shifts every
        // later read and corrupts the object.
        CrcLogger.LOG_INFO(LOG_TAG, "RestArea(Parcel in) called.");
        m_id = parcel.readInt();
        m_hours = parcel.readString();
        m_dotMiles = parcel.readDouble();
        // readValue pairs with writeValue so that a null capacity comes back as null instead of 0.
        m_capacity = (Integer) parcel.readValue(Integer.class.getClassLoader());
        m_title = parcel.readString();
        m_displayLatitude = parcel.readDouble();
        m_displayLongitude = parcel.readDouble();
        m_routeDesignator = parcel.readString();
        // Any byte other than 1 reads as false, matching the 1/0 bytes written in writeToParcel.
        m_displayDistance = parcel.readByte() == 1;
        m_availableSpots = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // valueOf takes the enum constant name, because writeToParcel writes toString(), which is
        // the constant name rather than the API value. fromTpimsValue would turn "NORTH" into
        // NONE. valueOf throws on a name that is not a constant.
        m_directionOfTravel = DirectionOfTravel.valueOf(parcel.readString());
        m_perpendicularRadians = parcel.readDouble();
        m_lastUpdate = parcel.readString();
        m_isOpen = parcel.readByte() == 1;
        m_statusMessage = parcel.readString();
        m_nearbyCity = parcel.readString();
        m_mileMarker = parcel.readInt();
        m_distanceMiles = parcel.readDouble();
        // createTypedArrayList returns null when a null list was written, so m_images may be null
        // after unparceling.
        m_amenities = parcel.createTypedArrayList(RestAreaAmenity.CREATOR);
        m_images = parcel.createTypedArrayList(RestAreaImage.CREATOR);
        // The serialized map comes back as a LinkedHashMap, so the insertion order of the entries
        // is kept. The cast is unchecked.
        m_additionalInformation = (LinkedHashMap<String, String>) parcel.readSerializable();
        m_ownership = parcel.readString();
        m_trend = parcel.readString();
    }

    /***** Accessors *****/

    /**
     * Get id
     *
     * @return id of this rest area
     */
    public int getId() {
        return m_id;
    }

    /**
     * Set id
     *
     * @param id the id to set
     */
    public void setId(int id) {
        this.m_id = id;
    }

    /**
     * Get hours
     *
     * @return hours of operation
     */
    @Nullable
    public String getHours() {
        return m_hours;
    }

    /**
     * Set hours
     *
     * @param hours the hours to set
     */
    public void setHours(@Nullable String hours) {
        this.m_hours = hours;
    }

    /**
     * Get dotMiles
     */
    public double getDotMiles() {
        return m_dotMiles;
    }

    /**
     * Set dotMiles
     *
     * @param dotMiles the dotMiles to set
     */
    public void setDotMiles(double dotMiles) {
        this.m_dotMiles = dotMiles;
    }

    /**
     * Get capacity
     *
     * @return total number of spots for trucks
     */
    @Nullable
    public Integer getCapacity() {
        return m_capacity;
    }

    /**
     * Set capacity
     *
     * @param capacity the capacity to set
     */
    public void setCapacity(@Nullable Integer capacity) {
        this.m_capacity = capacity;
    }

    /**
     * Get title
     *
     * @return display name
     */
    @NotNull
    public String getTitle() {
        return m_title;
    }

    /**
     * Set title
     *
     * @param title the title to set
     */
    public void setTitle(@NotNull String title) {
        this.m_title = title;
    }

    /**
     * Get displayLatitude
     */
    public double getDisplayLatitude() {
        return m_displayLatitude;
    }

    /**
     * Set displayLatitude
     *
     * @param displayLatitude the displayLatitude to set
     */
    public void setDisplayLatitude(double displayLatitude) {
        this.m_displayLatitude = displayLatitude;
    }

    /**
     * Get displayLongitude
     */
    public Double getDisplayLongitude() {
        return m_displayLongitude;
    }

    /**
     * Set displayLongitude
     *
     * @param displayLongitude the displayLongitude to set
     */
    public void setDisplayLongitude(Double displayLongitude) {
        // The value is unboxed into a primitive field, so passing null throws
        // NullPointerException.
        this.m_displayLongitude = displayLongitude;
    }

    /**
     * Get route designator. e.g. "I80"
     */
    @NotNull
    public String getRouteDesignator() {
        return m_routeDesignator;
    }

    /**
     * Set route designator
     *
     * @param routeDesignator the routeDesignator to set
     */
    public void setRouteDesignator(@NotNull String routeDesignator) {
        this.m_routeDesignator = routeDesignator;
    }

    /**
     * Get displayDistance
     */
    public boolean getDisplayDistance() {
        return m_displayDistance;
    }

    /**
     * Set displayDistance
     *
     * @param displayDistance the displayDistance to set
     */
    public void setDisplayDistance(boolean displayDistance) {
        this.m_displayDistance = displayDistance;
    }

    /**
     * Get availableSpots
     *
     * @return number of spaces left for trucks to park
     */
    @Nullable
    public Integer getAvailableSpots() {
        return m_availableSpots;
    }

    /**
     * Set availableSpots
     *
     * @param availableSpots the availableSpots to set
     */
    public void setAvailableSpots(@Nullable Integer availableSpots) {
        this.m_availableSpots = availableSpots;
    }

    /**
     * Gets the direction of travel this rest area is valid for.
     * @return the direction of travel this rest area is valid for.
     */
    @NotNull
    public DirectionOfTravel getDirectionOfTravel() {
        return m_directionOfTravel;
    }

    /**
     * Sets the direction of travel this rest area is valid for from its API representation.
     * Unknown values map to NONE.
     * @param directionTravel the direction of travel this rest area is valid for.
     */
    public void setDirectionOfTravel(String directionTravel) {
        // Matching is exact and case-sensitive, so "n" or null both map to NONE.
        m_directionOfTravel = DirectionOfTravel.fromTpimsValue(directionTravel);
    }

    /**
     * Get perpendicularRadians
     *
     * @return Angle (in radians, clockwise from east) that faces this truckstop from its roadway.
     */
    public double getPerpendicularRadians() {
        return m_perpendicularRadians;
    }

    /**
     * Set perpendicularRadians
     *
     * @param perpendicularRadians the perpendicularRadians to set
     */
    public void setPerpendicularRadians(double perpendicularRadians) {
        this.m_perpendicularRadians = perpendicularRadians;
    }

    /**
     * Get the last lastUpdate date string
     *
     * @return lastUpdate Date string using ISO 8601 format
     */
    @NotNull
    public String getLastUpdate() {
        return m_lastUpdate;
    }

    /**
     * Set the last lastUpdate date string
     *
     * @param lastUpdate lastUpdate date string to set
     */
    public void setLastUpdate(@NotNull String lastUpdate) {
        this.m_lastUpdate = lastUpdate;
    }

    /**
     * is Truckstop open
     * @return true if truckstop is open
     */
    public boolean isOpen(){return m_isOpen;}

    /**
     * Set Truckstop open state
     * @param isOpen is truckstop open
     */
    public void setIsOpen(boolean isOpen){this.m_isOpen = isOpen;}

    /**
     * get the status message
     * @return status message
     */
    @Nullable
    public String getStatusMessage(){return m_statusMessage;}

    /**
     * set the status message
     * @param statusMessage status text
     */
    public void setStatusMessage(@Nullable String statusMessage){this.m_statusMessage = statusMessage;}

    /**
     * get the nearby city helper text
     * @return nearby city text
     */
    @NotNull
    public String getNearbyCity(){return m_nearbyCity;}

    /**
     * set the nearby city helper text
     * @param nearbyCity nearby city text
     */
    public void setNearbyCity(@NotNull String nearbyCity){this.m_nearbyCity = nearbyCity;}

    /**
     * get the mile marker
     * @return mile marker value
     */
    public int getMileMarker(){return m_mileMarker;}

    /**
     * set the mile marker
     * @param mileMarker milemarker value
     */
    public void setMileMarker(String mileMarker){
        // Parses a decimal string and rounds half up, so "12.5" becomes 13 and "12.4" becomes 12.
        // A non-numeric string throws NumberFormatException, and a null string throws
        // NullPointerException.
        m_mileMarker = (int) Math.round(Double.parseDouble(mileMarker));
    }

    /**
     * get the distance in miles from your current location
     * @return distance in miles
     */
    public double getDistanceMiles(){return m_distanceMiles;}

    /**
     * set the distance in miles from your current location
     * @param distanceMiles distance in miles from your current location
     */
    public void setDistanceMiles(double distanceMiles){this.m_distanceMiles = distanceMiles;}

    /**
     * get lat/lng coordinates
     * @return LatLng object
     */
    @NotNull
    public LatLng getPosition(){
        // A new LatLng is built on each call. LatLng clamps latitude to the range -90 to 90 and
        // wraps longitude into the range -180 to 180.
        return new LatLng(m_displayLatitude, m_displayLongitude);
    }

    /**
     * get the amenities service list
     * @return amenities list
     */
    @NotNull
    public ArrayList<RestAreaAmenity> getAmenities(){return m_amenities;}

    /**
     * set the amenities service list
     * @param amenities the amenities to set
     */
    public void setAmenities(@NotNull ArrayList<RestAreaAmenity> amenities){this.m_amenities = amenities;}

    /**
     * get the images
     * @return images
     */
    @Nullable
    public ArrayList<RestAreaImage> getImages() {
        return m_images;
    }

    /**
     * set the images
     * @param images images
     */
    public void setImages(@Nullable ArrayList<RestAreaImage> images) {
        this.m_images = images;
    }

    /**
     * get the additional information
     * @return additional information
     */
    @NotNull
    public LinkedHashMap<String, String> getAdditionalInformation(){return m_additionalInformation;}

    /**
     * set the additional information
     * @param additionalInformation the additionalInformation to set
     */
    public void setAdditionalInformation(@NotNull LinkedHashMap<String, String> additionalInformation){this.m_additionalInformation = additionalInformation;}

    /**
     * Returns whether or not the m_statusMessage parameter is empty (null or blank)
     * @return true if statusMessage is empty, false otherwise
     */
    public boolean isStatusMessageEmpty() {
        // Only null and "" count as empty. Whitespace-only text counts as a message.
        return m_statusMessage == null || "".equals(m_statusMessage);
    }

    /**
     * Returns whether or not this RestArea object should be displayed as static (either no parking spot info, no capacity, or untrusted data)
     * @return true if we should display the status of a rest area as a static rest area, false otherwise
     */
    public boolean isStatic() {
        // Any one of missing spots, missing capacity or untrusted data makes the area static.
        // m_trustData starts false, so an instance shows as static until setTrustData(true) is
        // called.
        return m_availableSpots == null || m_capacity == null || !m_trustData;
    }

    /**
     * Returns whether this rest area is open but has no images to display
     * @return true if this rest area is open, but has no images listed for it. False otherwise
     */
    public boolean isOpenButNoImages() {
        // A null image list and an empty one are treated the same.
        return m_isOpen && (m_images == null || m_images.isEmpty());
    }

    /**
     * Gets the ownership string represented by the amenities API
     * @return the ownership string represented by the amenities API
     */
    @Nullable
    public String getOwnership() {
        return m_ownership;
    }

    /**
     * Sets the ownership string represented by the amenities API
     */
    public void setOwnership(@Nullable String ownership) {
        m_ownership = ownership;
    }

    /**
     * @return whether or not the trend field on a RestArea is filling
     */
    public boolean shouldShowFlame() {
        // Exact, case-sensitive match, so a null trend gives false.
        return "FILLING".equals(m_trend);
    }

    /**
     * Gets whether API says to trust data or not
     * @return whether to trust data
     */
    public boolean getTrustData() {
        return m_trustData;
    }

    /**
     * Sets whether API says to trust data or not
     * @param trustData whether to trust data
     */
    public void setTrustData(boolean trustData) {
        m_trustData = trustData;
    }

    /**
     * Gets the trend of this rest area
     * @return the trend, or null if none
     */
    @Nullable
    public String getTrend() {
        return m_trend;
    }

    /**
     * Sets the trend of this rest area.
     * @param trend e.g. FILLING
     */
    public void setTrend(@Nullable String trend) {
        m_trend = trend;
    }

    /**
     * Always builds a plain RestArea. A subclass needs its own CREATOR to be restored as itself.
     */
    public static final Parcelable.Creator<RestArea> CREATOR = new Parcelable.Creator<RestArea>() {
        public RestArea createFromParcel(Parcel in) {
            return new RestArea(in);
        }

        public RestArea[] newArray(int size) {
            return new RestArea[size];
        }
    };

    /**
     * Gets the status type to be used for this rest area.
     * @return Status type
     */
    public RestAreaStatusType getStatus() {
        // The result depends on isStatic, m_isOpen, getType and, for open dynamic areas,
        // getUsageRateType. A change to any of these changes the icon, the status text and whether
        // "Last Updated" is shown.
        RestAreaType restAreaType = getType();

        if (this.isStatic()) {
            // static rest area
            if (this.m_isOpen) {
                switch (restAreaType) {
                    case PARKING_LOT:
                        return RestAreaStatusType.STATIC_PARKING_LOT_OPEN;
                    case PRIVATE_REST_AREA:
                        return RestAreaStatusType.STATIC_PRIVATE_REST_AREA_OPEN;
                    case REST_AREA:
                        return RestAreaStatusType.STATIC_REST_AREA_OPEN;
                    default:
                        break;
                }
            } else {
                switch (restAreaType) {
                    case PARKING_LOT:
                        return RestAreaStatusType.STATIC_PARKING_LOT_CLOSED;
                    case PRIVATE_REST_AREA:
                        return RestAreaStatusType.STATIC_PRIVATE_REST_AREA_CLOSED;
                    case REST_AREA:
                        return RestAreaStatusType.STATIC_REST_AREA_CLOSED;
                    default:
                        break;
                }
            }
        } else {
            // dynamic rest area
            if (m_isOpen) {
                RestAreaUsageRateType usageRateType = getUsageRateType();
                switch (restAreaType) {
                    case PARKING_LOT:
                        switch (usageRateType) {
                            case OPEN_BUSY:
                                return RestAreaStatusType.DYNAMIC_PARKING_LOT_OPEN_BUSY;
                            case OPEN_LOW_AVAILABILITY:
                                return RestAreaStatusType.DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY;
                            case OPEN:
                                return RestAreaStatusType.DYNAMIC_PARKING_LOT_OPEN;
                            default:
                                break;
                        }
                        break;
                    case PRIVATE_REST_AREA:
                        switch (usageRateType) {
                            case OPEN_BUSY:
                                return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY;
                            case OPEN_LOW_AVAILABILITY:
                                return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY;
                            case OPEN:
                                return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_OPEN;
                            default:
                                break;
                        }
                        break;
                    case REST_AREA:
                        switch (usageRateType) {
                            case OPEN_BUSY:
                                return RestAreaStatusType.DYNAMIC_REST_AREA_OPEN_BUSY;
                            case OPEN_LOW_AVAILABILITY:
                                return RestAreaStatusType.DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY;
                            case OPEN:
                                return RestAreaStatusType.DYNAMIC_REST_AREA_OPEN;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (restAreaType) {
                    case PARKING_LOT:
                        return RestAreaStatusType.DYNAMIC_PARKING_LOT_CLOSED;
                    case PRIVATE_REST_AREA:
                        return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_CLOSED;
                    case REST_AREA:
                        return RestAreaStatusType.DYNAMIC_REST_AREA_CLOSED;
                    default:
                        break;
                }
            }
        }
        // Every type and usage value is handled above, so this is reached only if one of those
        // enums gains a new constant.
        Log.e(LOG_TAG, "Hit an unknown rest area status, return STATIC_REST_AREA_OPEN");
        return RestAreaStatusType.STATIC_REST_AREA_OPEN;
    }

    /**
     * Gets the rest area type of this rest area
     * @return rest area type
     */
    @NotNull
    public RestAreaType getType() {
        // Ownership is checked before amenities, so a private area without amenities is
        // PRIVATE_REST_AREA, not PARKING_LOT.
        if (isPrivate()) {
            return RestAreaType.PRIVATE_REST_AREA;
        } else if (m_amenities.isEmpty()) {
            return RestAreaType.PARKING_LOT;
        } else {
            return RestAreaType.REST_AREA;
        }
    }

    /**
     * Gets the rest area usage rate type of this rest area
     * @return rest area usage rate type
     */
    @NotNull
    public RestAreaUsageRateType getUsageRateType() {
        // Treats missing availability as 0 spots. Exactly 1 spot always means low availability,
        // whatever the capacity. Above 1, availability depends on the fraction of capacity in use.
        int numAvailableSpots = m_availableSpots == null ? 0 : m_availableSpots;
        if (numAvailableSpots == 1) {
            return RestAreaUsageRateType.OPEN_LOW_AVAILABILITY;
        } else if (m_capacity != null && m_capacity != 0) {
            // For example, capacity 20 with 6 spots gives 14 / 20 = 0.70, which is OPEN. With 5
            // spots it gives 0.75, which is OPEN_BUSY. With 0 spots it gives 1.0, which is
            // OPEN_LOW_AVAILABILITY. Both bounds are inclusive.
            double percentUsed = (double) (m_capacity - numAvailableSpots) / m_capacity;
            if (percentUsed <= 0.7) {
                return RestAreaUsageRateType.OPEN;
            } else if (percentUsed <= 0.95) {
                return RestAreaUsageRateType.OPEN_BUSY;
            } else {
                Log.d(LOG_TAG, "Rest area is more than 95%% full, but availableSpots didn't update to 1. Return OPEN_LOW_AVAILABILITY");
                return RestAreaUsageRateType.OPEN_LOW_AVAILABILITY;
            }
        } else {
            // Reached when capacity is null or 0, which also guards the division above against
            // divide-by-zero.
            Log.e(LOG_TAG, "Rest area capacity is 0. Can not compute utilization! Return OPEN");
            return RestAreaUsageRateType.OPEN;
        }
    }

    /**
     * Gets whether this rest area consists of private parking spots
     * @return whether this is a private rest area
     */
    public boolean isPrivate() {
        // Exact, case-sensitive match on the ownership code.
        return "PR".equals(m_ownership);
    }

    /**
     * Gets the name of the drawable resource to be used for this rest area
     * @param statusType the rest area status being displayed
     * @return the icon name to be used for this rest area
     */
    @NotNull
    public String getIconName(RestAreaStatusType statusType) {
        String icon;
        switch (statusType) {
            case STATIC_REST_AREA_OPEN:
                // These strings are looked up as drawable resource names, so they must match the
                // resource files exactly.
                icon = "static_rest_area_open";
                break;
            case STATIC_PARKING_LOT_OPEN:
                icon = "rest_area_parking_no_realtime";
                break;
            case STATIC_PRIVATE_REST_AREA_OPEN:
                icon = "private_rest_area_no_realtime";
                break;
            case DYNAMIC_REST_AREA_OPEN:
                icon = "rest_area_open";
                break;
            case DYNAMIC_REST_AREA_OPEN_BUSY:
                icon = "rest_area_busy";
                break;
            case DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY:
                icon = "rest_area_low";
                break;
            case DYNAMIC_PARKING_LOT_OPEN:
                icon = "rest_area_parking_open";
                break;
            case DYNAMIC_PARKING_LOT_OPEN_BUSY:
                icon = "rest_area_parking_busy";
                break;
            case DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY:
                icon = "rest_area_parking_low";
                break;
            case DYNAMIC_PRIVATE_REST_AREA_OPEN:
                icon = "private_rest_area_open";
                break;
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY:
                icon = "private_rest_area_busy";
                break;
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY:
                icon = "private_rest_area_low";
                break;
            case STATIC_REST_AREA_CLOSED:
            case DYNAMIC_REST_AREA_CLOSED:
            case STATIC_PARKING_LOT_CLOSED:
            case DYNAMIC_PARKING_LOT_CLOSED:
            case STATIC_PRIVATE_REST_AREA_CLOSED:
            case DYNAMIC_PRIVATE_REST_AREA_CLOSED:
                icon = "rest_area_closed";
                break;
            default:
                // An empty name is returned for a status not listed above. A null status throws
                // NullPointerException at the switch.
                icon = "";
        }
        return icon;
    }

    /**
     * Gets the status text to be displayed for this rest area
     * @param statusType the rest area status being displayed
     * @return status text
     */
    @NotNull
    public String getStatusText(RestAreaStatusType statusType) {
        String statusText;
        switch (statusType) {
            case STATIC_REST_AREA_OPEN:
            case STATIC_PARKING_LOT_OPEN:
            case STATIC_PRIVATE_REST_AREA_OPEN:
                statusText = "OPEN";
                break;
            case DYNAMIC_REST_AREA_OPEN:
            case DYNAMIC_REST_AREA_OPEN_BUSY:
            case DYNAMIC_PARKING_LOT_OPEN:
            case DYNAMIC_PARKING_LOT_OPEN_BUSY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY:
                // Reached only for dynamic statuses, where isStatic was false, so both values are
                // non-null here.
                statusText = "OPEN - " + m_availableSpots + " of " + m_capacity + " Truck Parking Spaces Available";
                break;
            case DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY:
                statusText = "LOW AVAILABILITY";
                break;
            case STATIC_REST_AREA_CLOSED:
            case DYNAMIC_REST_AREA_CLOSED:
            case STATIC_PARKING_LOT_CLOSED:
            case DYNAMIC_PARKING_LOT_CLOSED:
            case STATIC_PRIVATE_REST_AREA_CLOSED:
            case DYNAMIC_PRIVATE_REST_AREA_CLOSED:
                statusText = "CLOSED";
                break;
            default:
                statusText = "";
        }
        return statusText;
    }

    /**
     * Returns additional information for the detail screen in a list of key value pairs (title and description)
     * @param context used for string lookups
     * @return a list of key-value pairs
     */
    public List<Pair<String, String>> getAdditionalInfoList(final Context context) {
        // The resulting order is: hours first, then Mile Marker, then the remaining map entries in
        // insertion order, then Last Updated.
        List<Pair<String, String>> list = new ArrayList<>();
        if (m_hours != null) {
            list.add(new Pair<>(HOURS_OF_OPERATION_HEADER + ":", m_hours));
        }
        // Mile Marker is taken from the map, not from m_mileMarker. It is pulled out first and
        // skipped in the loop, so it appears once, right after hours.
        String mileMarker = m_additionalInformation.get("Mile Marker");
        if (mileMarker != null) {
            list.add(new Pair<>("Mile Marker", mileMarker));
        }
        for (String header : m_additionalInformation.keySet()) {
            if (!header.equals("Mile Marker")) {
                String headerString = header + ":";
                String headerInfo = m_additionalInformation.get(header);
                // A null map value is shown as an empty string rather than "null".
                if (headerInfo == null)
                    headerInfo = "";
                list.add(new Pair<>(headerString, headerInfo));
            }
        }

        Pair<String, String> lastUpdatedEntry = makeLastUpdatedEntry(context);
        if (lastUpdatedEntry != null) {
            list.add(lastUpdatedEntry);
        }
        return list;
    }

    /**
     * Returns the Pair to display in the last updated section (in events timezone) or null if this rest area shouldn't display
     * @param context used for getting string values
     * @return the pair to display, or null if we shouldn't display one
     */
    private Pair<String, String> makeLastUpdatedEntry(final Context context) {
        Pair<String, String> lastUpdatedEntry = null;
        // The "Last Updated" row is dropped only for STATIC_REST_AREA_OPEN. Every other status,
        // including the static closed, static parking lot and static private ones, still gets the
        // row.
        if (getStatus() != RestAreaStatusType.STATIC_REST_AREA_OPEN) {
            // If m_lastUpdate cannot be parsed, the row is still added, with an empty value.
            String timestampString = getTimestamp(context, m_lastUpdate);
            String lastUpdatedHeaderString = "Last Updated:";
            lastUpdatedEntry = new Pair<>(lastUpdatedHeaderString, timestampString);
        }
        return lastUpdatedEntry;
    }

    /**
     * Formats ISO 8601 date string to human readable string using events timezone
     * @param context used to retrieve events time zone string value
     * @param dateString timestamp as a date string formatted as ISO 8601
     * @return timestamp as a human readable date string, in events timezone, or empty if it can't be parsed
     */
    private String getTimestamp(final Context context, String dateString) {
        // The pattern requires milliseconds and a literal trailing 'Z'. A string without
        // milliseconds, or with a numeric offset, fails to parse. Locale.US keeps the parsing of
        // digits and separators independent of the device locale. A new formatter is built on each
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' is matched as literal text, not as a zone, so the parser has to be told the time
        // is GMT. Without this, the time would be read in the device zone.
        inputFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));        //Parser needs GMT

        Date parsedDate = null;
        try {
            parsedDate = inputFormatter.parse(dateString);
        } catch (ParseException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing lastUpdate string to date\n" + e);
        }
        String timestampString = "";
        if (parsedDate != null) {
            // Converts to the zone named by the events_origintimezone resource, not the device
            // zone.
            timestampString = EventReportViewHelper.getStringForDate(parsedDate.getTime(), context.getString(R.string.events_origintimezone), true, true);
        }
        return timestampString;
    }

    /**
     * Compare with another rest area instance. Sorts by route designator, then by mile marker
     *
     * @param other the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     * @throws NullPointerException if the specified object is null
     */
    @Override
    public int compareTo(@NotNull final RestArea other) {
        // Orders by route designator, then by mile marker. Equality uses only the id, so two
        // different areas at the same route and mile marker compare as 0. A sorted set or map
        // keyed on RestArea keeps only one of them.
        int routeDesComparison = SortUtils.routeDesignatorComparison(this.getRouteDesignator(), other.getRouteDesignator());
        return routeDesComparison == 0 ? SortUtils.linearReferenceComparator(Double.valueOf(m_mileMarker), Double.valueOf(other.m_mileMarker)) : routeDesComparison;
    }

    /***** Parcelable *****/

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes to a parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_id);
        dest.writeString(m_hours);
        dest.writeDouble(m_dotMiles);
        // writeValue rather than writeInt, so that a null Integer survives the round trip.
        dest.writeValue(m_capacity);
        dest.writeString(m_title);
        dest.writeDouble(m_displayLatitude);
        dest.writeDouble(m_displayLongitude);
        dest.writeString(m_routeDesignator);
        dest.writeByte((byte) (m_displayDistance ? 1 : 0));
        dest.writeValue(m_availableSpots);
        // Writes the enum constant name (for example "NORTH", not "N"), which the parcel
        // constructor reads back with valueOf.
        dest.writeString(m_directionOfTravel.toString());
        dest.writeDouble(m_perpendicularRadians);
        dest.writeString(m_lastUpdate);
        dest.writeByte((byte) (m_isOpen ? 1 : 0));
        dest.writeString(m_statusMessage);
        dest.writeString(m_nearbyCity);
        dest.writeInt(m_mileMarker);
        dest.writeDouble(m_distanceMiles);
        dest.writeTypedList(m_amenities);
        dest.writeTypedList(m_images);
        dest.writeSerializable(m_additionalInformation);
        dest.writeString(m_ownership);
        dest.writeString(m_trend);
    }

    /**
     * Equality is defined to be just equality due to being the same ids
     *
     * @param o other object to compare to
     * @return true iff o is a rest area and this one's id is the same
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof, so a subclass instance is never equal to a plain
        // RestArea with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        RestArea restArea = (RestArea) o;

        // Identity is the id alone. hashCode must keep using exactly the same fields.
        return new EqualsBuilder()
                .append(m_id, restArea.m_id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd and non-zero.
        return new HashCodeBuilder(17, 37)
                .append(m_id)
                .toHashCode();
    }

    /**
     * Describes possible directions of travel a RestArea can be associated with
     */
    public enum DirectionOfTravel {
        /**
         * The API values differ from the constant names only for the compass directions. NORTH and
         * EAST count as the positive direction, SOUTH and WEST as the negative one,
         * BOTH_DIRECTIONS as both, and NONE as neither.
         */
        BOTH_DIRECTIONS("BOTH_DIRECTIONS", true, true),
        NONE("NONE", false, false),
        NORTH("N", true, false),
        SOUTH("S", false, true),
        EAST("E", true, false),
        WEST("W", false, true);

        @NotNull
        private String m_tpimsDirection;    // string identifier representing direction of travel
        private boolean m_affectsPositiveDirection;
        private boolean m_affectsNegativeDirection;

        /**
         * Constructor
         *
         * @param tpimsDirection           API string identifier representing this direction of travel
         * @param affectsPositiveDirection whether this direction of travel affects its route in a positive direction
         * @param affectsNegativeDirection whether this direction of travel affects its route in a negative direction
         */
        DirectionOfTravel(@NotNull String tpimsDirection, boolean affectsPositiveDirection, boolean affectsNegativeDirection) {
            m_tpimsDirection = tpimsDirection;
            m_affectsPositiveDirection = affectsPositiveDirection;
            m_affectsNegativeDirection = affectsNegativeDirection;
        }

        /**
         * Parses the direction of travel from API representation
         *
         * @param tpimsDirection the string identifier to parse
         * @return value that the parsed direction of travel represents, or NONE if unknown
         */
        @NotNull
        public static DirectionOfTravel fromTpimsValue(@Nullable String tpimsDirection) {
            // Linear scan over the six constants. The first constant whose API value equals the
            // input wins.
            for (DirectionOfTravel directionOfTravel : DirectionOfTravel.values()) {
                if (directionOfTravel.m_tpimsDirection.equals(tpimsDirection)) {
                    return directionOfTravel;
                }
            }
            return NONE;
        }

        /**
         * whether this direction of travel affects its route in a positive direction
         *
         * @return true iff this direction of travel affects its route in a positive direction
         */
        public boolean affectsPositiveDirection() {
            return m_affectsPositiveDirection;
        }

        /**
         * whether this direction of travel affects its route in a negative direction
         *
         * @return true iff this direction of travel affects its route in a negative direction
         */
        public boolean affectsNegativeDirection() {
            return m_affectsNegativeDirection;
        }
    }

    /**
     * Header titles for the sections of the details panel
     */
    public String getAdditionalInfoHeader() {
        return "Additional Information";
    }

    public String getAmenityHeader() {
        return "Amenities";
    }

    public enum RestAreaType {
        REST_AREA, PARKING_LOT, PRIVATE_REST_AREA
    }

    public enum RestAreaUsageRateType {
        OPEN, OPEN_BUSY, OPEN_LOW_AVAILABILITY
    }

    public enum RestAreaStatusType {
        DYNAMIC_REST_AREA_OPEN, DYNAMIC_REST_AREA_OPEN_BUSY, DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY,
        STATIC_REST_AREA_OPEN, DYNAMIC_REST_AREA_CLOSED, STATIC_REST_AREA_CLOSED, DYNAMIC_PARKING_LOT_OPEN,
        DYNAMIC_PARKING_LOT_OPEN_BUSY, DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY, STATIC_PARKING_LOT_OPEN,
        DYNAMIC_PARKING_LOT_CLOSED, STATIC_PARKING_LOT_CLOSED, DYNAMIC_PRIVATE_REST_AREA_OPEN,
        DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY, DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY,
        STATIC_PRIVATE_REST_AREA_OPEN, DYNAMIC_PRIVATE_REST_AREA_CLOSED, STATIC_PRIVATE_REST_AREA_CLOSED
    }
}
