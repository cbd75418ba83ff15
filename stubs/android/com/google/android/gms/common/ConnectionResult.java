// Stand-in for the Play services ConnectionResult: the outcome of a connection; the stand-in client always succeeds.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;

	private final int m_errorCode;

	public ConnectionResult( int p_errorCode )
	{
		m_errorCode = p_errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	/** There is no Play services program to resolve an error with. */
	public boolean hasResolution()
	{
		return false;
	}

	public void startResolutionForResult( Activity p_activity, int p_requestCode ) throws IntentSender.SendIntentException
	{
		throw new IntentSender.SendIntentException( "no resolution for error " + m_errorCode );
	}
}
