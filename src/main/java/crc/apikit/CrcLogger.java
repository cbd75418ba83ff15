/*
 * Routes log messages either to android.util.Log or to the Crashlytics log, after dropping any
 * message that contains a blacklisted substring. The choice is made process-wide by setLogger and
 * held in static state shared by all callers. Until setLogger selects Crashlytics, output goes to
 * android.util.Log.
 */
package crc.apikit;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Standard CRC logger that wraps android.util.Log
 */
public class CrcLogger
{
	public enum LOG_LEVEL
	{
		/**
		 * These numeric values, not the enum ordinals, are what logMessage passes to Crashlytics
		 * as the level.
		 */
		DEBUG(1), INFO(2), WARNING(3), ERROR(4);

		private final int m_value;

		LOG_LEVEL( int value )
		{
			this.m_value = value;
		}

		public int getValue()
		{
			return m_value;
		}
	}

	public static final String DEFAULT_LOGGER = "default";
	public static final String CRASHLYTICS_LOGGER = "Crashlytics";

	private static boolean logWithCrashlytics = false;
	private static List<String> BLACKLIST;

	// Ignore any logs that contain any of the strings set in this list. Useful for filtering
	// things like Display ID's when using crashlytics

	public static void setBlackList( @NotNull ArrayList<String> blackList )
	{
		CrcLogger.BLACKLIST = blackList;
	}

	private static boolean containsBlacklistedPhrase( @NotNull String message )
	{
		// A null list, which holds until setBlackList is called, filters nothing. Matching is a
		// case-sensitive substring test, so an entry "42" drops a message like "ID 42".
		if ( CrcLogger.BLACKLIST != null )
		{
			for ( String blacklisted : CrcLogger.BLACKLIST )
			{
				if ( message.contains( blacklisted ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	public static void setLogger( String loggerType )
	{
		// Any value other than CRASHLYTICS_LOGGER, including DEFAULT_LOGGER, selects
		// android.util.Log. A null argument throws NullPointerException.
		logWithCrashlytics = loggerType.equals( CRASHLYTICS_LOGGER );
	}

	public static void LOG_DEBUG( String tag, String message )
	{
		if ( !containsBlacklistedPhrase( message ) )
		{
			if ( logWithCrashlytics )
			{
				logMessage( LOG_LEVEL.DEBUG.getValue(), tag, message );
			}
			else
			{
				Log.d( tag, message );
			}
		}
	}

	public static void LOG_INFO( String tag, String message )
	{
		if ( !containsBlacklistedPhrase( message ) )
		{
			if ( logWithCrashlytics )
			{
				logMessage( LOG_LEVEL.INFO.getValue(), tag, message );
			}
			else
			{
				Log.i( tag, message );
			}
		}
	}

	public static void LOG_WARNING( String tag, String message )
	{
		if ( !containsBlacklistedPhrase( message ) )
		{
			if ( logWithCrashlytics )
			{
				logMessage( LOG_LEVEL.WARNING.getValue(), tag, message );
			}
			else
			{
				Log.w( tag, message );
			}
		}
	}

	public static void LOG_ERROR( String tag, String message )
	{
		if ( !containsBlacklistedPhrase( message ) )
		{
			if ( logWithCrashlytics )
			{
				logMessage( LOG_LEVEL.ERROR.getValue(), tag, message );
			}
			else
			{
				Log.e( tag, message );
			}
		}
	}

	private static void logMessage( int logLevel, String tag, String message )
	{
		try
		{
			Crashlytics.getInstance().core.log( logLevel, tag, message );
		} catch ( IllegalStateException e )
		{
			Log.i( tag, "Crashlytics threw an exception. Ignoring it as it is likely a shutdown issue" );
		}
	}
}
