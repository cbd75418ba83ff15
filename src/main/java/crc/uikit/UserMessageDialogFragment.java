/*
 * Shows a non-cancelable alert built from a DialogMessageData stored in the fragment's arguments
 * and reports the user's choice to an optional listener, tagged with the data's callback id.
 * newInstance parcels the data and marks the fragment retained, so the instance and its listener
 * field are kept across configuration changes. onCreateDialog reads the data back and builds
 * either an OK-only dialog or an OK/Cancel dialog. OK reports isCancel false and Cancel reports
 * true. show swallows IllegalStateException, so a show that the fragment manager refuses is only
 * logged as a warning.
 */
package crc.uikit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserMessageDialogFragment extends AbsPreservedDialogFragment
{
    private static final String LOG_TAG = "UserMessageDialogFragment";
    public static final String FRAGMENT_TAG = "UserMessageDialogFragment";
    /**
     * Bundle key under which newInstance stores the parcelable dialog data and onCreateDialog
     * reads it.
     */
    private static final String USER_MESSAGE_DIALOG_CONFIGURATION_KEY = "configuration";

    public interface UserMessageDialogFragmentListener
    {
        void onUserMessageDialogResult(int callbackId, boolean isCancel);
    }

    /**
     * When null, a button tap only closes the dialog and nothing is reported.
     */
    @Nullable private UserMessageDialogFragmentListener m_listener;


    @NotNull
    public static UserMessageDialogFragment newInstance(@NotNull DialogMessageData dialogMessageData)
    {
        UserMessageDialogFragment fragment = new UserMessageDialogFragment();
        fragment.setRetainInstance(true);
        // Back presses and outside taps cannot dismiss the dialog, so the user leaves it through a
        // button, and each button reports to the listener.
        fragment.setCancelable(false);

        Bundle bundle = new Bundle(1);
        bundle.putParcelable(USER_MESSAGE_DIALOG_CONFIGURATION_KEY, dialogMessageData);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void setListener(UserMessageDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @Override
    @NotNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = this.getArguments();

        // The arguments are set only by newInstance; a fragment made through the bare constructor
        // has none.
        DialogMessageData dialogMessageData = args.getParcelable(USER_MESSAGE_DIALOG_CONFIGURATION_KEY);

        if (dialogMessageData == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Dialog Message Data is null");
            // Missing data is replaced by a default instance, so a dialog is still built from its
            // default title, message and callback id.
            dialogMessageData = new DialogMessageData();
        }

        // Held in a final local so that the anonymous button listeners below can capture it.
        final int id = dialogMessageData.getCallbackId();

        String title = dialogMessageData.getTitle();
        String message = dialogMessageData.getDetailMessage();
        String buttonTitle = dialogMessageData.getOKTitle();

        // Only the second branch adds a negative button; both positive buttons report isCancel
        // false.
        if (!dialogMessageData.shouldHaveCancelOption())
        {
            return new AlertDialog.Builder(getActivity()).setTitle(title).
                    setMessage(message).
                    setPositiveButton(buttonTitle, new DialogInterface.OnClickListener()
                    {
                        @Override
                        @SuppressWarnings("UnusedParameters")
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (m_listener != null)
                            {
                                m_listener.onUserMessageDialogResult(id, false);
                            }
                        }
                    }).
                    create();
        }
        else
        {
            return new AlertDialog.Builder(getActivity()).setTitle(title).
                    setMessage(message).
                    setPositiveButton(buttonTitle, new DialogInterface.OnClickListener()
                    {
                        @Override
                        @SuppressWarnings("UnusedParameters")
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (m_listener != null)
                            {
                                m_listener.onUserMessageDialogResult(id, false);
                            }
                        }
                    }).
                    setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        @SuppressWarnings("UnusedParameters")
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            if (m_listener != null)
                            {
                                m_listener.onUserMessageDialogResult(id, true);
                            }
                        }
                    }).
                    create();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // The fragment manager throws IllegalStateException for a commit that comes after the host
        // has saved its state; in that case the dialog is simply not shown.
        try
        {
            super.show(manager, tag);
        }
        catch (IllegalStateException ignore)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "An IllegalStateException error was caught and ignored");
        }
    }
}
