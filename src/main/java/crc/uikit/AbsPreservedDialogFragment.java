package crc.uikit;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the app's dialogs. They are retained fragments (their factories call
 * setRetainInstance(true)), and this keeps a retained dialog on screen across a configuration
 * change instead of letting its old view dismiss it.
 */
public abstract class AbsPreservedDialogFragment extends DialogFragment
{
    /**
     * Each dialog builds its own content.
     */
    @Override
    @NotNull
    public abstract Dialog onCreateDialog(Bundle savedInstanceState);

    @Override
    public void onDestroyView()
    {
        // When the view of a retained dialog is destroyed for a configuration change, the dialog's
        // dismiss message would remove the fragment; clearing it lets the dialog be shown again.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
        {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
