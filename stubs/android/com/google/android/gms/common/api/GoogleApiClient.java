// Stand-in for the Play services GoogleApiClient: connects a moment later on the main looper (calls onConnected there,
// after the frame that a resumed activity lays out first, as Play services answers once bound) and remembers the
// location updates requested through it, so that disconnect ends them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	private final Context m_context;
	private final List<ConnectionCallbacks> m_connectionCallbacks;
	private final List<Runnable> m_onDisconnect = new ArrayList<>();
	private boolean m_connecting;
	private boolean m_connected;

	private GoogleApiClient( Builder p_builder )
	{
		m_context = p_builder.m_context;
		m_connectionCallbacks = new ArrayList<>( p_builder.m_connectionCallbacks );
	}

	public void connect()
	{
		if ( m_connected || m_connecting )
		{
			return;
		}
		m_connecting = true;
		new Handler( Looper.getMainLooper() ).postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				// Not when disconnected meanwhile.
				if ( !m_connecting )
				{
					return;
				}
				m_connecting = false;
				m_connected = true;
				for ( ConnectionCallbacks callbacks : new ArrayList<>( m_connectionCallbacks ) )
				{
					callbacks.onConnected( null );
				}
			}
		}, 1 );
	}

	public void disconnect()
	{
		m_connecting = false;
		m_connected = false;
		for ( Runnable action : m_onDisconnect )
		{
			action.run();
		}
		m_onDisconnect.clear();
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public boolean isConnecting()
	{
		return m_connecting;
	}

	/** The context the client was built with (used by the location stand-in). */
	public Context getContext()
	{
		return m_context;
	}

	/** Runs the action on the next disconnect (used by the location stand-in to end its updates). */
	public void onDisconnect( Runnable p_action )
	{
		m_onDisconnect.add( p_action );
	}

	public interface ConnectionCallbacks
	{
		void onConnected( Bundle p_connectionHint );

		void onConnectionSuspended( int p_cause );
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed( com.google.android.gms.common.ConnectionResult p_result );
	}

	public static final class Builder
	{
		private final Context m_context;
		private final List<ConnectionCallbacks> m_connectionCallbacks = new ArrayList<>();

		public Builder( Context p_context )
		{
			m_context = p_context;
		}

		public Builder addApi( Api p_api )
		{
			return this;
		}

		public Builder addConnectionCallbacks( ConnectionCallbacks p_callbacks )
		{
			m_connectionCallbacks.add( p_callbacks );
			return this;
		}

		/** Kept for the API; the stand-in never fails to connect. */
		public Builder addOnConnectionFailedListener( OnConnectionFailedListener p_listener )
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient( this );
		}
	}
}
