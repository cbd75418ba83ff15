/*
 * Static helpers that turn trip data into display values: waypoint letters and marker bitmaps by
 * position, a trip name made from its first and last waypoints, a waypoint reverse-geocoded from a
 * coordinate, and text for durations, mile distances and times of day. No state is shared; each
 * call builds its own formatter, geocoder or calendar. Marker lookup depends on letterForWaypoint
 * matching the drawable resource names, and trip naming depends on shortAddress.
 */
package crc.usertripskit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserTripViewHelper
{
    private static final String LOG_TAG = "UserTripViewHelper";

    /**
     * A waypoint's position is its index into this string.
     */
    public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final double METERS_PER_MILE = 1609.34;

    /**
     * Position 0 gives "A" and 25 gives "Z"; 26 or more logs an error and returns an empty string,
     * and a negative position makes substring throw.
     */
    public static String letterForWaypoint(int position)
    {
        String letter = "";

        if (position >= 26)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Waypoint position greater than 26. This is not supported");
        }
        else
        {
            letter = ALPHABET.substring(position, position + 1);
        }

        return letter;
    }

    public static Bitmap getWaypointIconForPosition(int bitmapPosition, boolean isEnd, @NotNull Context context)
    {
        Bitmap bitmap;

        // For example, position 2 with isEnd gives "end_waypoint_icon_c".
        final String fieldName = (isEnd ? "end_waypoint_icon_" : "waypoint_icon_") + UserTripViewHelper.letterForWaypoint(bitmapPosition).toLowerCase(Locale.ROOT);
        try
        {
            // R.drawable holds static int fields, so the field is looked up by name and read with
            // a null instance.
            Field field = R.drawable.class.getField(fieldName);
            int iconId = field.getInt(null);

            bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
        }
        catch (Exception e)
        {
            // Any lookup failure, such as no field with that name, falls back to the generic start
            // or end icon.
            CrcLogger.LOG_ERROR(LOG_TAG, "Failure to get drawable id for icon " + bitmapPosition + ". Resource name is " + fieldName + ". Reason is " + e);

            if (isEnd)
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.end_waypoint_icon);
            }
            else
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.waypoint_icon);
            }
        }

        return bitmap;
    }

    /**
     * Transforms an address with newlines into one
     * comma separated line and truncates it before the first comma.
     *
     * @param address - The address to simplify
     * @return Simplified address, if comma present, address
     * truncated to before first comma.
     */
    @NotNull
    public static String shortAddress(@NotNull String address)
    {
        // Trimming happens before newlines become commas, so trailing line breaks leave no empty
        // part. Example: " 12 Main St\nSpringfield " becomes "12 Main St,Springfield" and returns
        // "12 Main St".
        String strippedAddress = address.trim().replaceAll("[\n\r]", ",");

        int index = strippedAddress.indexOf(",");

        // A comma at index 0 does not count, so ",Springfield" is returned whole.
        if (index > 0)
        {
            return strippedAddress.substring(0, index);
        }
        else
        {
            return strippedAddress;
        }
    }

    /**
     * Order of precedence: a non-empty stored name, then the given waypoints if there are at least
     * two, then the trip's own waypoints if there are at least two, and otherwise the default name
     * string.
     */
    @NotNull
    public static String determineTripName(@NotNull UserTrip userTrip, @Nullable ArrayList<Waypoint> waypoints, boolean useLocationNameForName, @NotNull Context context)
    {
        String tripName;

        if (userTrip.getName() != null && !userTrip.getName().isEmpty())
        {
            return userTrip.getName();
        }
        else if (waypoints != null && waypoints.size() > 1)
        {
            tripName = tripNameFromWaypoints(waypoints, useLocationNameForName);
        }
        else
        {
            ArrayList<Waypoint> userTripWaypoints = userTrip.waypointsForUserTrip();

            if (userTripWaypoints.size() > 1)
            {
                tripName = tripNameFromWaypoints(userTripWaypoints, useLocationNameForName);
            }
            else
            {
                tripName = context.getString(R.string.your511_edit_trip_default_trip_name);
            }
        }

        return tripName;
    }

    @NotNull
    private static String tripNameFromWaypoints(@NotNull ArrayList<Waypoint> waypoints, boolean useLocationNameForName)
    {
        String firstAddress;
        String lastAddress;

        if (!useLocationNameForName)
        {
            firstAddress = shortAddress(waypoints.get(0).getAddress());
            lastAddress = shortAddress(waypoints.get(waypoints.size() - 1).getAddress());
        }
        else
        {
            firstAddress = shortAddress(waypoints.get(0).getDisplayName());
            lastAddress = shortAddress(waypoints.get(waypoints.size() - 1).getDisplayName());
        }

        return firstAddress + " to " + lastAddress;
    }


    /**
     * Given a coordinate, return a user trip waypoint based on the coordinate. This requires a geocoder request and so would
     * be called from a thread other than the main thread
     * @param coordinate - The coordinate to base the waypoint off
     * @param context - The context
     * @return A user trip waypoint based on the coordinate
     */
    @Nullable
    public static Waypoint waypointFromCoordinate(LatLng coordinate, @NotNull Context context)
    {
        Waypoint waypoint = null;

        // Locale.ENGLISH makes the returned address lines English whatever the device locale; the
        // lookup blocks while it runs.
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        try
        {
            List<Address> addresses = geocoder.getFromLocation(coordinate.latitude, coordinate.longitude, 1);

            // With no result, or after an IOException, null is returned instead of a waypoint.
            if (addresses != null && addresses.size() > 0)
            {
                Address address = addresses.get(0);

                waypoint = new Waypoint();
                waypoint.setCoordinate(coordinate);
                waypoint.setMajor(true);

                StringBuilder addressBuilder = new StringBuilder();
                // The lines are joined with ", ". For example, "1 Main St" and "Town" become "1
                // Main St, Town". A max index of -1 skips the loop and leaves an empty address.
                for (int addressPart = 0; addressPart <= address.getMaxAddressLineIndex(); addressPart++)
                {
                    addressBuilder.append(address.getAddressLine(addressPart));

                    if (addressPart < address.getMaxAddressLineIndex())
                    {
                        addressBuilder.append(", ");
                    }
                }

                waypoint.setAddress(addressBuilder.toString());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return waypoint;
    }

    @NotNull
    public static String intervalToLocalizedDuration(double interval, @NotNull Context context)
    {
        // Fractional seconds are truncated. Example: 90061 s gives days 1, hours (90061 − 86400) /
        // 3600 = 1 and minutes 1501 % 60 = 1, which reads "1 day, 1 hour, 1 minute" with the
        // localized units.
        int totalSeconds = (int)interval;

        int days = totalSeconds / (3600 * 24);
        int hours = (totalSeconds - days * (3600 * 24)) / 3600; // Remaining seconds after days have been figured out
        // Taking the total minutes modulo 60 gives the same result as subtracting days and hours
        // first, because both are whole multiples of 60 minutes.
        int minutes = (totalSeconds / 60) % 60;

        String templateString = "";

        if (days > 0)
        {
            String dayUnit;

            if (days == 1)
            {
                dayUnit = context.getString(R.string.day_time_unit);
            }
            else
            {
                dayUnit = context.getString(R.string.days_time_unit);
            }

            templateString = days + " " + dayUnit;
        }

        if (hours > 0)
        {
            String hourUnit;

            if (hours == 1)
            {
                hourUnit = context.getString(R.string.hour_time_unit);
            }
            else
            {
                hourUnit = context.getString(R.string.hours_time_unit);
            }

            if (templateString.length() > 0)
            {
                templateString += ", ";
            }

            templateString += hours + " " + hourUnit;
        }

        if (minutes > 0)
        {
            String minuteUnit;
            if (minutes == 1)
            {
                minuteUnit = context.getString(R.string.minute_time_unit);
            }
            else
            {
                minuteUnit = context.getString(R.string.minutes_time_unit);
            }

            if (templateString.length() > 0)
            {
                templateString += ", ";
            }

            templateString += minutes + " " + minuteUnit;
        }

        // Seconds are never shown, so an interval under 60 s returns an empty string.
        return templateString;
    }

    @NotNull
    public static String distanceInMetersToLocalizedDistance(double distanceInMeters, @NotNull Context context)
    {
        // The pattern keeps at least one integer digit and at most one decimal. For example,
        // 2414.01 m is about 1.5 miles, giving "1.5", and 1609.34 m gives "1".
        DecimalFormat format = new DecimalFormat("#0.#");
        String distanceString = format.format(distanceInMeters / METERS_PER_MILE) +
                " " + context.getString(R.string.miles_time_unit);

        return distanceString;
    }

    @NotNull
    public static String convertTimeToString(long timeInMillis)
    {
        // The argument is an offset from today's local midnight, not from the epoch. For example,
        // 3,600,000 ms formats as "01:00 AM".
        Calendar time = Calendar.getInstance();

        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        time.setTimeInMillis(time.getTime().getTime() + timeInMillis);

        Date dateToFormat = time.getTime();

        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm aa", Locale.US);
        return timeFormatter.format(dateToFormat);
    }

    public static long secondsSinceMidnight(@NotNull Date date)
    {
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(date);

        // Seconds are dropped, so 14:30:45 gives 52200.
        return (currentTime.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentTime.get(Calendar.MINUTE) * 60);
    }


    /**
     * Reverse of secondsSinceMidnight with seconds kept. For example, 52245 gives hour 14, minute
     * 1845 / 60 = 30 and second 45, placed on today's date.
     */
    public static Date todayAtTimeOfDay(double secondsSinceMidnight)
    {
        // Convert the interval since midnight to a time of day
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(new Date());
        int hour = (int)(secondsSinceMidnight / 3600);
        int minute = (int)(secondsSinceMidnight -  ((double)(hour) * 60 * 60)) / 60;
        int seconds = (int)(secondsSinceMidnight - ((double)(hour) * 60 * 60) - (double)minute * 60);

        CrcLogger.LOG_INFO("Utils", "hour = " + hour + " minute = " + minute + " seconds = " + seconds);
        currentTime.set(Calendar.HOUR_OF_DAY, hour);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, seconds);
        currentTime.set(Calendar.MILLISECOND, 0);

        return currentTime.getTime();
    }
}
