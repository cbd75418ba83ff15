/*
 * Base for fragments edited through a save/cancel header shown as the activity action bar's custom
 * view. setupFragment inflates the header, sets its title and wires its two buttons to the
 * overridable save() and cancel() hooks. The button enable/disable helpers use fields that only
 * setupFragment assigns, so it must run first. save() opens the progress dialog, and the dialog
 * overrides lock both buttons while it is shown and unlock them when it closes, so a save in
 * progress can be neither repeated nor cancelled.
 */
package crc.uikit;

import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;

public abstract class SaveableFragment extends BaseFragment
{
    @NotNull
    protected View m_header;
    @NotNull
    protected Button m_saveButton;
    @NotNull
    protected Button m_cancelButton;
    @NotNull
    protected TextView m_title;

    public void setupFragment(@NotNull String title, boolean showSaveButton)
    {
        ActionBar actionBar = this.getActivity().getActionBar();

        if (actionBar != null)
        {
            // The title, logo and home affordances are turned off so that the header is the action
            // bar's only content.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            this.m_header = LayoutInflater.from(this.getActivity()).inflate(R.layout.save_and_cancel_header, null);

            this.m_saveButton = m_header.findViewById(R.id.your511_save_button);
            this.m_saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    save();
                }
            });
            // A hidden save button keeps its listener; only its visibility changes.
            if (!showSaveButton)
            {
                this.m_saveButton.setVisibility(View.GONE);
            }

            this.m_title = m_header.findViewById(R.id.your511_screen_title);
            this.m_title.setText(title);

            this.m_cancelButton = m_header.findViewById(R.id.your511_cancel_button);
            this.m_cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    cancel();
                }
            });

            actionBar.setCustomView(m_header);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.show();
        }
        else
        {
            // On this path the header and button fields stay unassigned.
            CrcLogger.LOG_ERROR("SaveableFragment", "No action bar found!");
        }
    }

    /**
     * A subclass that overrides this keeps the progress dialog, the button lock and the keyboard
     * dismissal only if it calls super.
     */
    protected void save()
    {
        showProgressDialog();
        dismissKeyboard();
    }

    protected void validateForm()
    {
    }

    protected void cancel()
    {
        dismissKeyboard();
    }

    /**
     * The text colour is switched together with the enabled flag so the look matches the state;
     * the enable helpers reverse both.
     */
    protected void disableSaveButton()
    {
        this.m_saveButton.setEnabled(false);
        this.m_saveButton.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.default_disabled_button_color));
    }

    protected void enableSaveButton()
    {
        this.m_saveButton.setEnabled(true);
        this.m_saveButton.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.default_button_color));
    }

    protected void disableCancelButton()
    {
        this.m_cancelButton.setEnabled(false);
        this.m_cancelButton.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.default_disabled_button_color));
    }

    protected void enableCancelButton()
    {
        this.m_cancelButton.setEnabled(true);
        this.m_cancelButton.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.default_button_color));
    }

    @Override
    protected void showProgressDialog()
    {
        // The base dialog is shown first, then both header buttons are locked until
        // closeProgressDialog runs.
        super.showProgressDialog();
        disableSaveButton();
        disableCancelButton();
    }

    @Override
    protected void closeProgressDialog()
    {
        super.closeProgressDialog();
        enableSaveButton();
        enableCancelButton();
    }
}
