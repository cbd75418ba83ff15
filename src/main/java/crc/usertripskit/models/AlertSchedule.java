/*
 * Holds when and how a trip alert fires: a flag for each weekday, a daily time window, an active
 * flag, and whether email or SMS is sent. Weekdays live in a seven-slot boolean array indexed by
 * AlertDaysOfWeek values, Monday 0 through Sunday 6. The name-based accessors translate between
 * that array and day names such as "MONDAY". The public constructor starts blank;
 * defaultAlertSchedule fills in a weekday-morning default, copy() duplicates a schedule, and
 * instances are parceled through a Bundle under fixed string keys.
 */
package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.CrcLogger;
import crc.usertripskit.models.json.TGTimeInterval;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlertSchedule implements Parcelable
{
    /**
     * Get a default AlertSchedule
     *
     * @return  An AlertSchedule with default values set
     */
    public static AlertSchedule
    defaultAlertSchedule()
    {
        // The constructor first applies blank values. setDefaultValues then overwrites every field
        // with the Monday-to-Friday 6:00-8:00 window.
        AlertSchedule alertSchedule = new AlertSchedule();
        alertSchedule.setDefaultValues();

        return alertSchedule;
    }

    /**
     * public enum to access days of the week
     */
    public enum AlertDaysOfWeek
    {
        /**
         * Each name must match exactly the string byDay receives. Each number is the slot index in
         * m_alertDaysOfWeek, so reordering or renumbering shifts which flag each day reads.
         */
        MONDAY( "MONDAY", 0 ),
        TUESDAY( "TUESDAY", 1 ),
        WEDNESDAY( "WEDNESDAY", 2 ),
        THURSDAY( "THURSDAY", 3 ),
        FRIDAY( "FRIDAY", 4 ),
        SATURDAY( "SATURDAY", 5 ),
        SUNDAY( "SUNDAY", 6 );

        @NotNull
        private String  m_day       = "";

        private final   int m_value;

        AlertDaysOfWeek( @NotNull String day, int value )
        {
            m_day       = day;
            m_value     = value;
        }

        /**
         * Get the int value of the day
         *
         * @return The numerical value of the day starting from Monday = 0
         */
        public final int
        getValue()
        {
            return m_value;
        }

        /**
         * Get the day of the week associated with the AlertDaysOfWeek
         *
         * @return The day of the week
         */
        @NotNull
        public String
        getDay()
        {
            return m_day;
        }

        /**
         * Get the AlertDaysOfWeek associated with the String value passed as a parameter
         *
         * @param day   The day of the week which is used to lookup the AlertDaysOfWeek value
         * @return      The associated AlertDaysOfWeek
         */
        public static AlertDaysOfWeek
        byDay( @NotNull String day )
        {
            // A linear search that compares with equals, so matching is case-sensitive. "Monday"
            // or "mon" finds nothing and returns null, and every caller in this class checks for
            // null before indexing.
            for ( AlertDaysOfWeek alertDaysOfWeek : values() )
            {
                if ( alertDaysOfWeek.m_day.equals( day ) )
                {
                    return alertDaysOfWeek;
                }
            }

            return null;
        }

        /**
         * Get the AlertDaysOfWeek associated with the integer value passed as a parameter
         *
         * @param value The day of the week which is used to lookup the AlertDaysOfWeek value
         * @return      The associated AlertDaysOfWeek
         */
        public static AlertDaysOfWeek
        byValue( int value )
        {
            for ( AlertDaysOfWeek alertDaysOfWeek : values() )
            {
                if ( alertDaysOfWeek.m_value == value )
                {
                    return alertDaysOfWeek;
                }
            }

            // Any value outside 0 to 6, such as 7 or -1, falls back to SUNDAY instead of null.
            return SUNDAY;
        }
    }

    private static final String LOG_TAG                         = "AlertSchedule";

    /**
     * These keys name the Bundle entries used for parceling. ALERT_ID_KEY also names the JSON
     * property of getAlertId.
     */
    private static final String ALERT_ID_KEY                    = "id";

    private static final String ALERT_DAYS_OF_WEEK_KEY          = "daysOfWeek";

    private static final String ALERT_ALERTING_TIME_INTERVAL_KEY    = "alertingTimeInterval";

    private static final String ALERT_ACTIVE_KEY                = "active";

    private static final String ALERT_SEND_EMAIL_KEY            = "sendEmail";

    private static final String ALERT_SEND_SMS_KEY              = "sendSms";

    private static final String ALERT_LAST_UPDATED_KEY          = "lastUpdated";

    private int    m_alertId;
    /**
     * Slot i is true when alerts fire on the day whose value is i. The whole array is replaced
     * when the schedule is restored from a Parcel.
     */
    private @NotNull boolean[]      m_alertDaysOfWeek       = new boolean[ 7 ];

    @NotNull
    private TGTimeInterval          m_alertingTimeInterval  = new TGTimeInterval();

    private boolean                 m_active;
    private boolean                 m_sendEmail;
    private boolean                 m_sendSms;
    private long                    m_lastUpdated;

    public AlertSchedule()
    {
        setBlankValues();
    }

    private AlertSchedule( @NotNull Parcel in )
    {
        // Passing this class's loader lets the Bundle rebuild the nested TGTimeInterval
        // parcelable. The field initializers have already run, but each field is overwritten with
        // the value stored under the same key that writeToParcel used.
        Bundle bundle           = in.readBundle( AlertSchedule.class.getClassLoader() );
        m_alertId               = bundle.getInt( ALERT_ID_KEY );
        m_alertDaysOfWeek       = bundle.getBooleanArray( ALERT_DAYS_OF_WEEK_KEY );
        m_alertingTimeInterval  = bundle.getParcelable( ALERT_ALERTING_TIME_INTERVAL_KEY );
        m_active                = bundle.getBoolean( ALERT_ACTIVE_KEY );
        m_sendEmail             = bundle.getBoolean( ALERT_SEND_EMAIL_KEY );
        m_sendSms               = bundle.getBoolean( ALERT_SEND_SMS_KEY );
        m_lastUpdated           = bundle.getLong( ALERT_LAST_UPDATED_KEY );
    }

    /* getters and setters */
    @JsonProperty( ALERT_ID_KEY )
    public int
    getAlertId()
    {
        return m_alertId;
    }

    public void
    setAlertId( int alertId )
    {
        m_alertId = alertId;
    }

    public boolean
    getActive()
    {
        return m_active;
    }

    public void
    setActive( boolean active )
    {
        m_active = active;
    }

    public boolean
    getSendEmail()
    {
        return m_sendEmail;
    }

    public void
    setSendEmail( boolean sendEmail )
    {
        m_sendEmail = sendEmail;
    }

    public boolean
    getSendSms()
    {
        return m_sendSms;
    }

    public void
    setSendSms( boolean sendSms )
    {
        m_sendSms = sendSms;
    }

    @NotNull
    public ArrayList<String>
    getDaysOfWeek()
    {
        // Walks the flags in Monday-first order, so [true, false, true, false, false, false,
        // false] yields ["MONDAY", "WEDNESDAY"]. An all-false array yields an empty list.
        ArrayList<String> daysOfWeek = new ArrayList<>();

        for ( int i = 0; i < m_alertDaysOfWeek.length; i++ )
        {
            if ( m_alertDaysOfWeek[ i ] )
            {
                String dayOfWeek = AlertDaysOfWeek.byValue( i ).getDay();
                daysOfWeek.add( dayOfWeek );
            }
        }

        return daysOfWeek;
    }

    public void
    setDaysOfWeek( @Nullable ArrayList<String> daysOfWeek )
    {
        // Only switches days on. Listed names set their slot to true, days not listed keep their
        // current flag, and null leaves everything unchanged.
        if ( daysOfWeek != null )
        {
            for ( String day : daysOfWeek )
            {
                AlertDaysOfWeek alertDaysOfWeek = AlertDaysOfWeek.byDay( day );
                if ( alertDaysOfWeek != null )
                {
                    int value = alertDaysOfWeek.getValue();
                    m_alertDaysOfWeek[ value ] = true;
                }
                else
                {
                    // An unknown name is logged and skipped, and the remaining days in the list
                    // are still applied.
                    CrcLogger.LOG_ERROR( LOG_TAG, "Unrecognized day " + day + ". Cannot set alert schedule for it." );
                }
            }
        }
    }

    @NotNull
    public TGTimeInterval
    getAlertingTimeInterval()
    {
        return m_alertingTimeInterval;
    }

    public void
    setAlertingTimeInterval( @NotNull  TGTimeInterval alertingTimeInterval )
    {
        // Stores the given interval by reference, so later changes to that object show in this
        // schedule and in the start and end helpers.
        m_alertingTimeInterval = alertingTimeInterval;
    }

    public long
    getLastUpdated()
    {
        return m_lastUpdated;
    }

    public void
    setLastUpdated( long lastUpdated )
    {
        m_lastUpdated = lastUpdated;
    }

    /* Helper methods */
    @JsonIgnore
    public long
    getStartTimeInMilliseconds()
    {
        // Start and end are milliseconds after midnight, held in m_alertingTimeInterval. These
        // helpers read and write that object in place.
        return m_alertingTimeInterval.getStartMillis();
    }

    public void
    setStartTimeInMilliseconds( long milliseconds )
    {
        m_alertingTimeInterval.setStartMillis( milliseconds );
    }

    @JsonIgnore
    public long
    getEndTimeInMilliseconds()
    {
        return m_alertingTimeInterval.getEndMillis();
    }

    public void
    setEndTimeInMilliseconds( long milliseconds )
    {
        m_alertingTimeInterval.setEndMillis( milliseconds );
    }

    @JsonIgnore
    public boolean
    isAlertActiveForDay( @NotNull  String dayOfWeek )
    {
        AlertDaysOfWeek alertDaysOfWeek = AlertDaysOfWeek.byDay( dayOfWeek );
        if ( alertDaysOfWeek != null )
        {
            return m_alertDaysOfWeek[ alertDaysOfWeek.getValue() ];
        }

        // Unrecognized names return false, the same as an inactive day, so a false result does not
        // separate the two cases.
        CrcLogger.LOG_WARNING( LOG_TAG, "Unable to determine alert active for value " + dayOfWeek );

        return false;
    }

    @JsonIgnore
    public void
    setAlertStatusForDay( boolean active, @NotNull String dayOfWeek )
    {
        AlertDaysOfWeek alertDaysOfWeek = AlertDaysOfWeek.byDay( dayOfWeek );
        if ( alertDaysOfWeek != null )
        {
            // Unlike setDaysOfWeek, this can also clear a day, by passing false.
            m_alertDaysOfWeek[ alertDaysOfWeek.getValue() ] = active;
        }
        else
        {
            CrcLogger.LOG_ERROR( LOG_TAG, "Unrecognized day of week " + dayOfWeek + ". Cannot set alert status." );
        }
    }

    @JsonIgnore
    private void
    setDefaultValues()
    {
        m_alertId = 0;

        // A fresh interval replaces the current one. 6 * 3,600,000 = 21,600,000 ms and 8 *
        // 3,600,000 = 28,800,000 ms after midnight.
        m_alertingTimeInterval = new TGTimeInterval();
        m_alertingTimeInterval.setStartMillis( 6 * 3_600_000 );     /* 6:00 AM */
        m_alertingTimeInterval.setEndMillis( 8 * 3_600_000 );       /* 8:00 AM */

        // Writes all seven slots in place instead of allocating a new array, relying on the array
        // the field initializer created.
        m_alertDaysOfWeek[ 0 ] = true;      // Monday
        m_alertDaysOfWeek[ 1 ] = true;      // Tuesday
        m_alertDaysOfWeek[ 2 ] = true;      // Wednesday
        m_alertDaysOfWeek[ 3 ] = true;      // Thursday
        m_alertDaysOfWeek[ 4 ] = true;      // Friday
        m_alertDaysOfWeek[ 5 ] = false;     // Saturday
        m_alertDaysOfWeek[ 6 ] = false;     // Sunday

        m_active                = true;
        m_sendEmail             = false;
        m_sendSms               = false;
        m_lastUpdated           = 0;
    }

    @JsonIgnore
    private void
    setBlankValues()
    {
        m_alertId = 0;

        m_alertingTimeInterval = new TGTimeInterval();
        m_alertingTimeInterval.setStartMillis( 0 );     /* 00:00 */
        m_alertingTimeInterval.setEndMillis( 0 );       /* 00:00 */

        m_alertDaysOfWeek[ 0 ] = false;      // Monday
        m_alertDaysOfWeek[ 1 ] = false;      // Tuesday
        m_alertDaysOfWeek[ 2 ] = false;      // Wednesday
        m_alertDaysOfWeek[ 3 ] = false;      // Thursday
        m_alertDaysOfWeek[ 4 ] = false;      // Friday
        m_alertDaysOfWeek[ 5 ] = false;      // Saturday
        m_alertDaysOfWeek[ 6 ] = false;      // Sunday

        // Even a blank schedule starts active; only the window and the weekday flags are empty.
        m_active = true;
        m_sendEmail             = false;
        m_sendSms               = false;
        m_lastUpdated           = 0;
    }

    @NotNull
    public AlertSchedule
    copy()
    {
        // Built from a blank instance, so the copy has its own weekday array, and each slot is
        // copied by value. Editing the copy's flags does not touch this schedule's flags.
        AlertSchedule alertScheduleCopy = new AlertSchedule();

        alertScheduleCopy.m_alertId                 = m_alertId;

        alertScheduleCopy.m_alertDaysOfWeek[ 0 ]    = m_alertDaysOfWeek[ 0 ];

        alertScheduleCopy.m_alertDaysOfWeek[ 1 ]    = m_alertDaysOfWeek[ 1 ];

        alertScheduleCopy.m_alertDaysOfWeek[ 2 ]    = m_alertDaysOfWeek[ 2 ];

        alertScheduleCopy.m_alertDaysOfWeek[ 3 ]    = m_alertDaysOfWeek[ 3 ];

        alertScheduleCopy.m_alertDaysOfWeek[ 4 ]    = m_alertDaysOfWeek[ 4 ];

        alertScheduleCopy.m_alertDaysOfWeek[ 5 ]    = m_alertDaysOfWeek[ 5 ];

        alertScheduleCopy.m_alertDaysOfWeek[ 6 ]    = m_alertDaysOfWeek[ 6 ];

        // The interval goes through its own copy() instead of being assigned as the same
        // reference.
        alertScheduleCopy.m_alertingTimeInterval    = m_alertingTimeInterval.copy();

        alertScheduleCopy.m_active                  = m_active;

        alertScheduleCopy.m_sendEmail               = m_sendEmail;

        alertScheduleCopy.m_sendSms                 = m_sendSms;

        alertScheduleCopy.m_lastUpdated             = m_lastUpdated;

        return alertScheduleCopy;
    }

    /* Parcelable section */
    @Override
    public int
    describeContents()
    {
        return 0;
    }

    @Override
    public void
    writeToParcel( @NotNull Parcel dest, int flags )
    {
        // Capacity 7 matches the seven entries written below. The Parcel constructor must read the
        // same keys with the same types.
        Bundle bundle = new Bundle( 7 );

        bundle.putInt( ALERT_ID_KEY,                                    m_alertId );
        bundle.putBooleanArray( ALERT_DAYS_OF_WEEK_KEY,                 m_alertDaysOfWeek );
        bundle.putParcelable( ALERT_ALERTING_TIME_INTERVAL_KEY,         m_alertingTimeInterval );
        bundle.putBoolean( ALERT_ACTIVE_KEY,                            m_active );
        bundle.putBoolean( ALERT_SEND_EMAIL_KEY,                        m_sendEmail );
        bundle.putBoolean( ALERT_SEND_SMS_KEY,                          m_sendSms );
        bundle.putLong( ALERT_LAST_UPDATED_KEY,                         m_lastUpdated );

        dest.writeBundle( bundle );
    }

    /**
     * Required by Parcelable; createFromParcel routes to the private constructor that reads the
     * Bundle.
     */
    public static final Parcelable.Creator<AlertSchedule> CREATOR = new Parcelable.Creator<AlertSchedule>()
    {
        @Override
        public AlertSchedule
        createFromParcel( @NotNull Parcel in )
        {
            return new AlertSchedule( in );
        }

        @Override
        public AlertSchedule[]
        newArray( int size )
        {
            return new AlertSchedule[ size ];
        }
    };
}
