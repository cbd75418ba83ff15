package crc.carsapp.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import crc.apikit.InputStreamHelper;
import crc.carsapp.R;
import crc.carsapp.activities.AboutActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ExternalLinkWebViewClient;
import crc.uikit.CustomBackButtonFragment;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The about fragment for Your511 and web511. It shows the normal about html, but is shown on top of the appropriate about activity (about/your511)
 * Class: AboutFragment
 */
public class AboutFragment extends CustomBackButtonFragment
{
    private static final String LOG_TAG = "AboutFragment";

    /**
     * Creates a new instance of the about fragment.
     * @return The new fragment
     */
    public static AboutFragment newInstance()
    {
        final AboutFragment frag = new AboutFragment();
        // Retained so the same instance survives configuration changes such as rotation instead of
        // being rebuilt.
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.about, container, false);
        final Resources res = getResources();
        setupFragment(res.getString(R.string.about_activity_title_without_your511));

        final WebView aboutWebView = m_view.findViewById(R.id.about_webview);
        // Links inside the about page go through this client rather than loading inside the
        // fragment.
        aboutWebView.setWebViewClient(new ExternalLinkWebViewClient(this));  // ensure that external links are opened in external browsers

        final String aboutHTML = getHtml();
        // The HTML is passed inline rather than as a URL, and the charset given here must match
        // the raw resource's encoding.
        aboutWebView.loadData(aboutHTML, "text/html", "utf-8");
        return m_view;
    }

    /**
     * Get the html for the about web page.  This will add the version number.
     * @return The html to be added to the web view
     */
    @NotNull
    private String getHtml()
    {
        final Activity activity = getActivity();
        final int aboutHtmlId = AboutActivity.getAboutHtmlResourceId(activity);
        final Resources aboutPageResources = getResources();
        final InputStream aboutHtmlFile = aboutPageResources.openRawResource(aboutHtmlId);
        // Fallback text shown when reading the raw resource throws IOException, so this method
        // never returns null.
        String html = "Unable to load the about information. Please try again later.";
        try
        {
            String htmlString = InputStreamHelper.getStringFromInputStream(aboutHtmlFile);
            // Placeholders are replaced literally and every occurrence is replaced; if a token is
            // absent, the HTML passes through unchanged.
            htmlString = htmlString.replace("{{version}}", AppModuleConfigurator.getVersion(true, activity));
            // Locale.US keeps the year in four Western digits whatever the device locale is.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
            final String currentYear = sdf.format(new Date());
            htmlString = htmlString.replace("{{year}}", currentYear);
            // Assigned only after every replacement succeeds, so a half-processed page is never
            // returned.
            html = htmlString;
        }
        catch (IOException e)
        {
            // keep the error message
        }
        return html;
    }

    /**
     * Must be hosted by AboutActivity; any other host throws ClassCastException when going back.
     */
    @Override
    public void goBack()
    {
        // In order to keep the code generic, we ask the activity to terminate by calling onActivityResult.
        // Since this is only shown from the about screen, it is safe to call that method.
        ((AboutActivity) getActivity()).onActivityResult(0, 0, null);
    }
}
