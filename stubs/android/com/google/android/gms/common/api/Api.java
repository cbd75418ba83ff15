// Stand-in for the Play services Api: names an API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api
{
	private final String m_name;

	public Api( String p_name )
	{
		m_name = p_name;
	}

	public String getName()
	{
		return m_name;
	}
}
