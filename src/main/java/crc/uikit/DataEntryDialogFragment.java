/*
 * Shows a modal AlertDialog with one text field, set up from a DataEntryDialogData passed in the
 * fragment arguments, and reports the typed text to a listener. newInstance stores the data and
 * marks the fragment as retained and non-cancellable. onCreateDialog reads the data back, seeds
 * m_response with the default value and updates m_response on every edit. OK, and Cancel when the
 * data asks for it, hide the keyboard and call onDataEntryDialogResult with the cancel flag, the
 * current text and the Intent from the data. No result is delivered until setListener has been
 * called.
 */
package crc.uikit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataEntryDialogFragment extends AbsPreservedDialogFragment
{
    private static final String LOG_TAG = "DataEntryDialogFragment";

    public static final String FRAGMENT_TAG = "DataEntryDialogFragment";

    private static final String DATA_ENTRY_DIALOG_DATA_KEY = "dialogData";
    private static final String DATA_ENTRY_DIALOG_RESPONSE_KEY = "response";

    /**
     * Receives the outcome. cancelled is true only when it comes from the Cancel button, and
     * enteredValue is the text in the field at the time of the tap.
     */
    public interface DataEntryDialogFragmentListener
    {
        void onDataEntryDialogResult(boolean cancelled, @NotNull String enteredValue, @Nullable Intent data);
    }

    /**
     * Latest text in the field, starting from the default value.
     */
    @NotNull
    private String m_response = "";

    @Nullable
    private DataEntryDialogFragmentListener m_listener;

    public static DataEntryDialogFragment newInstance(@NotNull DataEntryDialogData dialogData)
    {
        DataEntryDialogFragment dialogFragment = new DataEntryDialogFragment();
        // A retained instance keeps m_listener and m_response across configuration changes; the
        // listener is not stored in the arguments.
        dialogFragment.setRetainInstance(true);
        // Back presses and outside taps do not close the dialog; only its buttons do.
        dialogFragment.setCancelable(false);

        Bundle bundle = new Bundle(1);
        bundle.putParcelable(DATA_ENTRY_DIALOG_DATA_KEY, dialogData);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    public void setListener(DataEntryDialogFragmentListener listener)
    {
        m_listener = listener;
    }

    @Override
    @NotNull
    public Dialog onCreateDialog(Bundle savedInstanceStateToBundle)
    {
        DataEntryDialogData dialogData = getArguments().getParcelable(DATA_ENTRY_DIALOG_DATA_KEY);

        // Missing data is logged and replaced with defaults, so a dialog still appears.
        if (dialogData == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Data Entry Dialog data is null");
            dialogData = new DataEntryDialogData();
        }

        m_response = dialogData.getDefaultValue();
        // Held in a final local so the button handlers can pass it to the listener.
        final Intent data = dialogData.getData(); // Grab the data set in this dialog before we lose context...

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog.
        // Pass null as the parent view because its going in the dialog layout.
        View view = inflater.inflate(R.layout.data_entry_dialog_fragment, null);

        // Without detail text, the message view keeps whatever the layout defines.
        if (dialogData.getDetailMessage() != null)
        {
            TextView detailMessageView = (TextView) view.findViewById(
                    R.id.data_entry_dialog_fragment_detail_message);
            detailMessageView.setText(dialogData.getDetailMessage());
        }

        final EditText editText = (EditText) view.findViewById(R.id.data_entry_dialog_fragment_edit_text);
        if (dialogData.isSecureText())
        {
            // The password variation masks characters as they are typed.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        editText.setText(m_response);

        editText.addTextChangedListener(new OnTextChangedTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count)
            {
                m_response = sequence.toString();
                // The text is also copied into the arguments under the response key, next to the
                // dialog data.
                getArguments().putString(DATA_ENTRY_DIALOG_RESPONSE_KEY, m_response);
            }
        });

        // Forces the soft keyboard up and focuses the field while the dialog is built.
        showKeyboard(editText);

        AlertDialog dialog;

        // Both branches use the same OK handler; only the cancel-enabled branch adds a Cancel
        // button, which reports cancelled as true.
        if (! dialogData.getShouldHaveCancelOption())
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            dialog = builder.setTitle(dialogData.getTitle()).setView(view).setPositiveButton(
                    dialogData.getPositiveMessage(), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // With no listener, the tap only closes the dialog and leaves the
                            // keyboard as it is.
                            if (m_listener != null)
                            {
                                dismissKeyboard(editText);
                                m_listener.onDataEntryDialogResult(false, m_response, data);
                            }
                        }
                    }
            ).create();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            dialog = builder.setTitle(dialogData.getTitle()).setView(view).setPositiveButton(
                    dialogData.getPositiveMessage(), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (m_listener != null)
                            {
                                dismissKeyboard(editText);
                                m_listener.onDataEntryDialogResult(false, m_response, data);
                            }
                        }
                    }
            ).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (m_listener != null)
                    {
                        dismissKeyboard(editText);
                        m_listener.onDataEntryDialogResult(true, m_response, data);
                    }
                }
            }).create();
        }

        return dialog;
    }

    protected void showKeyboard(@NotNull EditText view)
    {
        FragmentActivity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Unlike BaseFragment, this toggles the keyboard without checking whether it is already
        // shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        view.requestFocus();
    }

    protected void dismissKeyboard(@NotNull EditText view)
    {
        FragmentActivity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window the field belongs to.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
