// Stand-in for the Play services LocationRequest: how often and how precisely updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int m_priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long m_interval = 3600000;
	private long m_fastestInterval = 600000;

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setPriority( int p_priority )
	{
		m_priority = p_priority;
		return this;
	}

	/**
	 * Any value is kept here, while the library throws IllegalArgumentException for a negative
	 * interval.
	 */
	public LocationRequest setInterval( long p_millis )
	{
		m_interval = p_millis;
		return this;
	}

	public LocationRequest setFastestInterval( long p_millis )
	{
		m_fastestInterval = p_millis;
		return this;
	}

	public long getInterval()
	{
		return m_interval;
	}
}
