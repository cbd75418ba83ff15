// Stand-in for Crashlytics (crash reporting, not served here): accepts the calls the app makes and
// writes the reports to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	private static Crashlytics s_instance;

	public final Core core = new Core();

	public Crashlytics()
	{
		s_instance = this;
	}

	public static Crashlytics getInstance()
	{
		if ( s_instance == null )
		{
			s_instance = new Crashlytics();
		}
		return s_instance;
	}

	public static class Core
	{
		public void log( int priority, String tag, String message )
		{
			Log.println( priority + 2, "Crashlytics/" + tag, message );
		}
	}
}
