/*
 * Builds the HTML for an event report's description and the date, delay and icon text around it.
 * buildHTMLForEventReportDescription loads a bundled HTML template and strips configured
 * suppressed strings from the full description. It picks a time zone, the report's own or else the
 * app's configured origin zone, and passes three values to String.format over the template: the
 * delay sentence, the cleaned description and the attribution line. getStringForDate turns a UTC
 * timestamp into relative text such as "Today at 3:05 PM" in that zone. Delay data comes from the
 * shared EventDelayCollection, which getIconNameForEventReport also reads to choose between the
 * delay icon and the regular icon.
 */
package crc.carsapp.util;

import android.content.Context;
import android.text.TextUtils;

import crc.apikit.CrcLogger;
import crc.apikit.InputStreamHelper;
import crc.carsapp.R;
import crc.carsapp.modules.delay.EventDelay;
import crc.carsapp.modules.delay.EventDelayCollection;
import crc.eventreportskit.models.EventReport;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventReportViewHelper
{
	private static final String LOG_TAG = "EventReportViewHelper";

	/**
	 * Milliseconds in 24 hours: the int product is 86,400,000, which fits in an int before it is
	 * widened to long.
	 */
	private static final long MILLS_PER_DAY = 1000 * 60 * 60 * 24;

	@Nullable
	public static String buildHTMLForEventReportDescription( @NotNull final Context p_context, @NotNull EventReport p_eventReport )
	{
		final String htmlTemplate;
		try
		{
			// The template is read again on every call; if reading fails the method returns null
			// instead of HTML, so callers must handle a null result.
			htmlTemplate = InputStreamHelper.getStringFromInputStream( p_context.getAssets().open( "eventGalleryDescription.html") );
		}
		catch ( IOException p_exception )
		{
			// This should never happen. We bundle our resources with the app.
			CrcLogger.LOG_ERROR( LOG_TAG, "Error reading event description template: " + p_exception );
			return null;
		}

		String descriptionString = p_eventReport.getDescriptionFull();
		final String[] suppressedStrings = p_context.getResources().getStringArray(R.array.suppressed_description_strings);
		for (final String suppressedString : suppressedStrings)
		{
			// Pattern.quote makes each suppressed string match literally, so characters such as
			// "." or "(" in the resource are not read as regex syntax, and every occurrence is
			// removed.
			descriptionString = descriptionString.replaceAll(Pattern.quote(suppressedString), "" );
		}

		String tzid = p_eventReport.getTimeZoneId();
		// An empty id falls back to the configured origin zone; a null id would throw here,
		// because length() is called on it.
		if( tzid.length() == 0 )
			tzid = p_context.getString( R.string.events_origintimezone );

		// The argument order must match the order of the format specifiers in the template: delay
		// text, then description, then attribution.
		final String htmlFile = String.format( htmlTemplate, getDelayString( p_eventReport, tzid, p_context ), descriptionString, getAttributionHTMLForEventReport( p_eventReport, tzid, p_context ) );

		return htmlFile;
	}

	@NotNull
	private static String getDelayString( @NotNull EventReport p_eventReport, @NotNull final String p_tzid, @NotNull Context p_context )
	{
		StringBuilder stringBuilder = new StringBuilder();
		if( AppModuleConfigurator.isDelayEnabled( p_context ) )
		{
			EventDelay eventDelay = EventDelayCollection.getSharedInstance().getEventDelay( p_eventReport.getId() );

			if (eventDelay != null && eventDelay.hasCurrentDelay())
			{
				Date lastUpdatedDate = eventDelay.lastUpdated();
				if( lastUpdatedDate == null )
				{
					// With no update time, the sentence shows the time of formatting instead of
					// the time the delay was updated.
					lastUpdatedDate = new Date();
					CrcLogger.LOG_WARNING( LOG_TAG, "No last updated date. Using current time. May have timezone issue." );
				}
				// p_isStart true capitalises the prefix ("Today at", "Yesterday, at", "On")
				// because it opens the sentence, and no zone name is added.
				stringBuilder.append( getStringForDate( lastUpdatedDate.getTime(), p_tzid, true, false ) );
				stringBuilder.append( ", Google reported a " );

				boolean hasOutputOne = false;
				if (eventDelay.hasPositiveDirectionDelay())
				{
					hasOutputOne = true;
					// Seconds are rounded to the nearest whole minute: 750 s is 12.5, which rounds
					// to 13, and 89 s is about 1.48, which rounds to 1.
					stringBuilder.append( Math.round( (float) eventDelay.getPositiveDirectionDelayInSeconds() / 60.0 ) );
					stringBuilder.append( " minute delay " );
					// The direction label is lowercased with Locale.US so it reads mid-sentence
					// and HTML-encoded so characters such as < or & show as text.
					stringBuilder.append( TextUtils.htmlEncode( p_eventReport.getEventPositiveDirection( false ).toLowerCase( Locale.US ) ) );
				}

				if (eventDelay.hasNegativeDirectionDelay())
				{
					// ", and a " joins the two parts only when both directions have a delay; a
					// lone negative delay follows "a " directly.
					if( hasOutputOne )
					{
						stringBuilder.append( ", and a " );
					}

					stringBuilder.append( Math.round( (float) eventDelay.getNegativeDirectionDelayInSeconds() / 60.0 ) );
					stringBuilder.append( " minute delay " );
					stringBuilder.append( TextUtils.htmlEncode( p_eventReport.getEventNegativeDirection( false ).toLowerCase( Locale.US ) ) );
				}

				stringBuilder.append(". ");
			}
		}
		else
		{
			stringBuilder.append( "" );
		}

		return stringBuilder.toString();
	}

	@NotNull
	private static String getAttributionHTMLForEventReport( @NotNull final EventReport p_eventReport, @NotNull final String p_tzid, @NotNull Context p_context )
	{
		StringBuilder stringBuilder = new StringBuilder();

		final boolean hideTimestamp = p_context.getResources().getBoolean( R.bool.events_hidetimestamp );
		final boolean hideAgencyAttribution = p_context.getResources().getBoolean( R.bool.events_hideagencyattribution );

		if (!hideAgencyAttribution)
		{
			final String iconURL = p_eventReport.getAgencyIconURL();
			if (iconURL != null && iconURL.length() > 0)
			{
				stringBuilder.append(" <img src=\"");
				stringBuilder.append(TextUtils.htmlEncode(iconURL));
				stringBuilder.append("\">");
			}
		}

		if (!hideTimestamp)
		{
			stringBuilder.append(" Last updated ");
			// p_isStart false gives lowercase "today at" or "on" after "Last updated"; the zone
			// name appears only in the today and yesterday forms.
			stringBuilder.append(getStringForDate(p_eventReport.getLastUpdatedTimestamp(), p_tzid, false, true));
		}

		if (!hideAgencyAttribution)
		{
			final String agencyName = p_eventReport.getAgencyName();
			if (agencyName != null && agencyName.length() > 0)
			{
				stringBuilder.append(" by ");
				final String agencyURL = p_eventReport.getAgencyURL();
				if (agencyURL != null && agencyURL.length() > 0)
				{
					stringBuilder.append("<a href=\"");
					stringBuilder.append(TextUtils.htmlEncode(agencyURL));
					stringBuilder.append("\">");
					stringBuilder.append(TextUtils.htmlEncode(agencyName));
					stringBuilder.append("</a>");
				}
				else
				{
					stringBuilder.append(TextUtils.htmlEncode(agencyName));
				}
			}
		}

		return stringBuilder.toString();
	}

	@NotNull
	public static String getStringForDate( long p_utcDateMillis, @NotNull String p_tzid, boolean p_isStart, boolean p_includeTimeZone )
	{
		Calendar calendar = new GregorianCalendar();

		TimeZone timeZone = TimeZone.getTimeZone( p_tzid );

		// The zone must be set before the fields are zeroed, so the result is midnight in p_tzid
		// and not the device's midnight.
		calendar.setTimeZone( timeZone );
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set( Calendar.MILLISECOND, 0 );
		long startTimeOfDay = calendar.getTime().getTime();

		calendar.setTimeInMillis( p_utcDateMillis );
		Date date = calendar.getTime();
		// The short zone name takes its daylight or standard form from the timestamp itself, so a
		// summer time shows PDT and a winter time shows PST.
		String timeZoneString = calendar.getTimeZone().getDisplayName( timeZone.inDaylightTime(date), TimeZone.SHORT, Locale.US );

		String dateString;
		if (p_utcDateMillis >= startTimeOfDay)
		{
			String startPrefix = p_isStart ? "Today at " : "today at ";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "hh:mm aa", Locale.US );
			simpleDateFormat.setTimeZone( timeZone );
			String timeString = simpleDateFormat.format(date);
			// "hh" pads with a zero, so "03:05 PM" becomes "3:05 PM"; "12:40 AM" is left as it is.
			if (timeString.startsWith("0"))
			{
				timeString = timeString.substring(1);
			}
			dateString = startPrefix + timeString;
			if (p_includeTimeZone)
			{
				dateString += " ";
				dateString += timeZoneString;
			}
		}
		else if ( (startTimeOfDay - p_utcDateMillis) <= MILLS_PER_DAY )
		{
			String startPrefix = p_isStart ? "Yesterday, at " : "yesterday, at ";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "hh:mm aa", Locale.US );
			simpleDateFormat.setTimeZone( timeZone );
			String timeString = simpleDateFormat.format( date );
			if (timeString.startsWith("0"))
			{
				timeString = timeString.substring(1);
			}
			dateString = startPrefix + timeString;
			if (p_includeTimeZone)
			{
				dateString += " ";
				dateString += timeZoneString;
			}
		}
		else
		{
			String prefix = p_isStart ? "On " : "on ";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd", Locale.US );
			simpleDateFormat.setTimeZone( timeZone );
			dateString = prefix + simpleDateFormat.format(date);
		}

		return dateString;
	}

	/**
	 * Get the correct icon to display for a given event report, taking into account current delays
	 * @param p_eventReport Event report
	 * @return String name of the icon to use for this drawable
	 */
	@Nullable
	public static String getIconNameForEventReport( EventReport p_eventReport )
	{
		String iconNameToUse;

		EventDelay eventDelay = EventDelayCollection.getSharedInstance().getEventDelay( p_eventReport.getId() );

		if (eventDelay != null && eventDelay.hasCurrentDelay())
		{
			iconNameToUse = p_eventReport.getDelayIconName();
			// A delay with no delay icon name, or an empty one, falls back to the regular icon,
			// the same as when there is no delay.
			if( iconNameToUse == null || iconNameToUse.isEmpty() )
			{
				CrcLogger.LOG_INFO( LOG_TAG, "There is a delay for " + p_eventReport.getId() + " but no delay icon. Using regular icon." );
				iconNameToUse = p_eventReport.getIconName();
			}
		}
		else
		{
			iconNameToUse = p_eventReport.getIconName();
		}

		return iconNameToUse;

	}
}
