/*
 * Replaces the content of the activity's platform action bar with a custom header that holds a
 * back button, a title and a right-hand button. setupFragment is the only place the header views
 * are found, so it must run before setScreenTitle. If the activity has no action bar, none of the
 * header fields are assigned.
 */
package crc.uikit;

import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

public class CustomBackButtonFragment extends BaseFragment
{
    @NotNull
    protected ImageButton m_backButton;

    @NotNull
    protected Button m_optionalRightButton;

    @NotNull
    private TextView m_screenTitle;

    protected void setupFragment(@NotNull String screenTitle)
    {
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null)
        {
            // The standard title, logo, home and up elements are turned off so only the custom
            // view shows.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View customView = inflater.inflate(R.layout.custom_back_header_with_title, null);

            View.OnClickListener buttonListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    goBack();
                }
            };

            // Taps on the back button go to goBack, which subclasses can override.
            m_backButton = (ImageButton) customView.findViewById(R.id.public_account_custom_back_button);
            m_backButton.setOnClickListener(buttonListener);

            m_screenTitle = (TextView) customView.findViewById(R.id.public_account_custom_back_header_title);
            m_screenTitle.setText(screenTitle);

            // This button is only looked up here; no listener, text or visibility is set on it.
            m_optionalRightButton = (Button) customView.findViewById(R.id.public_account_optional_right_button);

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.show();
        }
    }

    public void setScreenTitle(@NotNull final String title)
    {
        m_screenTitle.setText(title);
    }

    protected void goBack()
    {
        // The base behaviour only hides the keyboard; it does not pop the back stack or finish the
        // activity.
        dismissKeyboard();
    }
}
