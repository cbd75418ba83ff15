/*
 * Shows a contact page by inflating a layout and loading a URL from a string resource into its web
 * view, logging the URL first; newInstance is the factory that marks the fragment retained.
 */
package crc.carsapp.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.TransparentWebView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContactFragment extends Fragment {

    private static final String LOG_TAG = "ContactFragment";

    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        // The fragment object survives activity recreation, but onCreateView still runs for each
        // new view, so the URL is loaded again each time.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.contact_fragment, container, false);
        String url = getString(R.string.external_contact_url);
        CrcLogger.LOG_DEBUG(LOG_TAG, "Opening external contact link " + url);
        // The layout's contact_web_view must be a TransparentWebView, or this cast throws.
        TransparentWebView webView = (TransparentWebView) v.findViewById(R.id.contact_web_view);
        webView.loadUrl(url);
        return v;
    }
}
