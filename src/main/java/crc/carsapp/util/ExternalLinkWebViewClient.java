/*
 * Web view client that hands each link the page tries to open to an outside activity as an
 * ACTION_VIEW intent. The intent is started from whichever Context or Fragment the constructor
 * received. Returning true stops the WebView from loading the URL itself, even when no app could
 * take the intent.
 */
package crc.carsapp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link android.webkit.WebViewClient} that will process URLs and pass them off to the web browser instead
 * of leaving them to be processed by the {@link android.webkit.WebView}
 */
public class ExternalLinkWebViewClient extends WebViewClient
{
	private static final String LOG_TAG = "ExternalLinkWebViewClient";

	@Nullable
	private Context m_context = null;

	@Nullable
	private Fragment m_fragment = null;

	public ExternalLinkWebViewClient( @NotNull Context p_context )
	{
		m_context = p_context;
	}

	public ExternalLinkWebViewClient( @NotNull Fragment p_fragment )
	{
		m_fragment = p_fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading( WebView view, String url )
	{
		try
		{
			Uri uri = Uri.parse( url );
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			if( m_context != null )
				m_context.startActivity( intent );
			else if( m_fragment != null )
				m_fragment.startActivity( intent );
		}
		catch( ActivityNotFoundException e )
		{
			// With no app to handle the link, it is logged and the page stays where it is.
			CrcLogger.LOG_WARNING( LOG_TAG, "No activity found to handle opening the about url. Ignoring request" );
		}
		return true;
	}
}
