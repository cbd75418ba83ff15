package crc.carsapp.util.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.NetworkingHelper;
import crc.apikit.json.TGVersion;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;

import org.jetbrains.annotations.NotNull;

/**
 * Task to check the API compatibility
 */
public class CheckAPICompatibilityAsyncTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Supplies resources and module flags during the checks, and is the dialog's owner afterwards.
	 */
	@NotNull private final Activity m_activity;

	public CheckAPICompatibilityAsyncTask( @NotNull final Activity activity )
	{
		m_activity = activity;
	}

	/**
	 * Checks run in order and stop at the first incompatible endpoint. Endpoints of disabled
	 * modules are never queried.
	 */
	@Override
	protected Boolean doInBackground( final Void... params )
	{
		Resources res = m_activity.getResources();

		//Check the majors of all our endpoints against the version the API expects to return

		//Check events
		boolean apiIncompatible = isAPIVersionInvalid( res.getString( R.string.tgevents_api_base ),
												       res.getInteger( R.integer.tgevents_major_api_version ) );

		//Check locations
		if( !apiIncompatible )
		{
			apiIncompatible = isAPIVersionInvalid( res.getString( R.string.tglocations_api_base ),
												   res.getInteger( R.integer.tglocations_major_api_version ) );
		}

		//Check cameras
		if( !apiIncompatible && AppModuleConfigurator.areCamerasEnabled( m_activity ) )
		{
			apiIncompatible = isAPIVersionInvalid( res.getString( R.string.tgcameras_api_base ),
												   res.getInteger( R.integer.tgcameras_major_api_version ) );
		}

		//Check signs
		if( !apiIncompatible && AppModuleConfigurator.areSignsEnabled( m_activity ) )
		{
			apiIncompatible = isAPIVersionInvalid( res.getString( R.string.tgsigns_api_base ),
												   res.getInteger( R.integer.tgsigns_major_api_version ) );
		}

		//Check publicaccounts
		if( !apiIncompatible && AppModuleConfigurator.isYour511Enabled( m_activity ) )
		{
			apiIncompatible = isAPIVersionInvalid( res.getString( R.string.tgpublicaccounts_api_base ),
												   res.getInteger( R.integer.tgpublicaccounts_major_api_version ) );
		}

		//Check event feedback
		if( !apiIncompatible && AppModuleConfigurator.isEventFeedbackEnabled( m_activity ) )
		{
			apiIncompatible = isAPIVersionInvalid( res.getString( R.string.eventfeedback_api_base ),
												   res.getInteger( R.integer.tgeventfeedback_major_api_version ) );
		}

		//Check weatherstations
		if( !apiIncompatible && AppModuleConfigurator.areWeatherStationsEnabled( m_activity ) )
		{
			apiIncompatible = isAPIVersionInvalid( res.getString( R.string.tgrwis_api_base ),
												   res.getInteger( R.integer.tgrwis_major_api_version ) );
		}

		// True only when an enabled endpoint reports a newer major version than the app expects.
		return apiIncompatible;
	}

	@Override
	protected void onPostExecute( final Boolean apiIncompatible )
	{
		// Only warns. The button has no action, so the app keeps running either way.
		if( apiIncompatible && !m_activity.isFinishing() && !m_activity.isDestroyed() )
		{
			new AlertDialog.Builder( m_activity )
				.setTitle( R.string.api_incompatible_alert_title )
				.setMessage( R.string.api_incompatible_alert_text )
				.setPositiveButton( R.string.api_incompatible_alert_button_text , null)
				.show();
		}
	}

	/**
	 * Determines whether a given API endpoint's version is invalid
	 *
	 * @param baseURL URL to the API
	 * @param expectedMajorVersion Expected major version of the API
	 * @return True if the API's major version is newer than the expected version, otherwise false
	 */
	private boolean isAPIVersionInvalid( @NotNull final String baseURL, final int expectedMajorVersion )
	{
		// Any failure counts as compatible, so an unreachable API or an unexpected payload never
		// raises the alert.
		boolean rv = false;
		// Requests the endpoint's "/version" resource below baseURL.
		ApiResponseWrapper rsp = NetworkingHelper.jsonGETRequest( baseURL + "/version", TGVersion.class );
		if( rsp.wasRequestSuccessful() )
		{
			Object objVersion = rsp.getFirstInstance();
			if( objVersion instanceof TGVersion )
			{
				TGVersion version = (TGVersion) objVersion;
				// Only a newer server major breaks compatibility. Expecting 2, a server major of 3
				// is invalid, while 2 or 1 is valid.
				rv = expectedMajorVersion < version.getMajorVersion();
			}
		}

		return rv;
	}
}
