// Stand-in for Fabric (crash reporting, not served here): keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric
{
	private static Fabric s_instance;

	private final List<Kit> m_kits;

	private Fabric( List<Kit> kits )
	{
		m_kits = kits;
	}

	public static Fabric with( Context context, Kit... kits )
	{
		s_instance = new Fabric( Arrays.asList( kits ) );
		return s_instance;
	}

}
