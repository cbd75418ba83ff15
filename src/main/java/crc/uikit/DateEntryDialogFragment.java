/*
 * Shows a modal time picker and sends the chosen time of day, in seconds since midnight, to a
 * target fragment. newInstance stores the title, starting value and request code in the arguments.
 * onCreateDialog splits the starting seconds into an hour and minute for the picker, and every
 * picker change rewrites m_response. OK and Cancel both call sendResult, which returns the value
 * through the target fragment's onActivityResult with RESULT_OK or RESULT_CANCELED.
 */
package crc.uikit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import org.jetbrains.annotations.NotNull;

public class DateEntryDialogFragment extends AbsPreservedDialogFragment
{
    /**
     * Public so the receiving fragment can read the seconds value from the result Intent.
     */
    public static final String DATE_ENTRY_DIALOG_DATE_KEY = "date";

    public static final String FRAGMENT_TAG = "DateEntryDialogFragment";

    private static final String DATE_ENTRY_DIALOG_TITLE_KEY = "title";
    private static final String DATE_ENTRY_DIALOG_REQUEST_CODE_KEY = "requestCode";

    /**
     * Seconds since midnight shown in the picker, for example 34200 for 9:30.
     */
    private long m_response;

    public static DateEntryDialogFragment newInstance(@NotNull String title, long defaultDate, int requestCode)
    {
        DateEntryDialogFragment dialogFragment = new DateEntryDialogFragment();
        dialogFragment.setRetainInstance(true);
        dialogFragment.setCancelable(false);

        Bundle bundle = new Bundle(3);
        bundle.putString(DATE_ENTRY_DIALOG_TITLE_KEY, title);
        bundle.putLong(DATE_ENTRY_DIALOG_DATE_KEY, defaultDate);
        bundle.putInt(DATE_ENTRY_DIALOG_REQUEST_CODE_KEY, requestCode);
        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    @NotNull
    public Dialog onCreateDialog(Bundle savedInstanceStateToBundle)
    {
        String title = getArguments().getString(DATE_ENTRY_DIALOG_TITLE_KEY, "");
        m_response = getArguments().getLong(DATE_ENTRY_DIALOG_DATE_KEY, 0);
        final int requestCode = getArguments().getInt(DATE_ENTRY_DIALOG_REQUEST_CODE_KEY, 0);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog.
        // Pass null as the parent view because its going in the dialog layout.
        View view = inflater.inflate(R.layout.date_picker_fragment, null);

        TimePicker timePicker = (TimePicker) view.findViewById(R.id.date_picker_data_field);

        // The cast applies before the division, so the long is narrowed first. Example: 34200
        // gives hour 34200 / 3600 = 9 and minute (34200 / 60) % 60 = 570 % 60 = 30.
        int hour = (int)m_response / 3600;
        int minute = (int)(m_response / 60) % 60;

        // setHour and setMinute exist from API 23; older releases only have the setCurrent
        // variants.
        if (Build.VERSION.SDK_INT >= 23)
        {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        else
        {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                // Seconds are dropped: 9:30 becomes 9 * 3600 + 30 * 60 = 34200.
                m_response = hourOfDay * 60 * 60 + minute * 60;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog =builder.setTitle(title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                sendResult(requestCode, Activity.RESULT_OK);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                sendResult(requestCode, Activity.RESULT_CANCELED);
            }
        }).create();

        return dialog;
    }

    private void sendResult(final int requestCode, final int resultCode)
    {
        // Without a target fragment the result is dropped, so the caller has to call
        // setTargetFragment before showing the dialog.
        if (getTargetFragment() != null)
        {
            Intent intent = new Intent();
            // Cancel also sends the current value, so the receiver must check the result code.
            intent.putExtra(DATE_ENTRY_DIALOG_DATE_KEY, m_response);
            getTargetFragment().onActivityResult(requestCode, resultCode, intent);
        }
    }
}
