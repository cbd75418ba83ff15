// Stand-in for the Play services GoogleApiAvailability: the stand-ins are always there, so the check succeeds.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable( Context p_context )
	{
		return ConnectionResult.SUCCESS;
	}

	/** Whether the user could mend the error (a missing, old, disabled or invalid Play services program). */
	public boolean isUserResolvableError( int p_errorCode )
	{
		return p_errorCode == 1 || p_errorCode == 2 || p_errorCode == 3 || p_errorCode == 9;
	}

	/** A plain dialog naming the error; null for SUCCESS, which needs none. */
	public Dialog getErrorDialog( Activity p_activity, int p_errorCode, int p_requestCode )
	{
		if ( p_errorCode == ConnectionResult.SUCCESS )
		{
			return null;
		}
		return new AlertDialog.Builder( p_activity ).setMessage( "Google Play services error " + p_errorCode )
				.setPositiveButton( android.R.string.ok, null ).create();
	}
}
