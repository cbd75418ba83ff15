/*
 * Collects up to MAX_USER_TEXT_LENGTH characters of written feedback in a full-width alert dialog
 * and forwards submit, cancel and microphone taps to an optional listener. The title arrives
 * through the arguments bundle. The view wiring waits for the show listener, because the positive
 * button can only be fetched once the dialog is shown. A TextWatcher then keeps a countdown of the
 * remaining characters, tints it red when over the limit and enables submit only for non-empty
 * text within the limit. Submit reads the text from the dialog's views at click time.
 */
package crc.carsapp.modules.feedback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedbackTextEntryDialogFragment extends AbsPreservedDialogFragment {
    /**
     * Upper bound on feedback length; the counter label counts down from this value to show how
     * many characters remain.
     */
    private static final int MAX_USER_TEXT_LENGTH = 300;

    @Nullable
    FeedbackTextEntryDialogFragmentListener m_listener;

    public static FeedbackTextEntryDialogFragment newInstance(@NotNull String dialogTitle) {
        FeedbackTextEntryDialogFragment dialogFragment = new FeedbackTextEntryDialogFragment();
        dialogFragment.setRetainInstance(true);

        // The title is kept in arguments rather than a field so it is still available when
        // onCreateDialog rebuilds the dialog.
        Bundle args = new Bundle(1);
        args.putString("title", dialogTitle);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    public void setListener(@Nullable FeedbackTextEntryDialogFragmentListener listener) {
        m_listener = listener;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View textEntryView = inflater.inflate(R.layout.feedback_text_entry, null);

        String dialogTitle = getArguments().getString("title");

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setPositiveButton(R.string.feedback_submit, new OnSubmitClick())
                .setNegativeButton(R.string.feedback_cancel, new OnCancelClick())
                .setView(textEntryView)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(window.getAttributes());
                //This makes the dialog take up the full width
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                EditText userFeedbackEditText = (EditText) textEntryView.findViewById(R.id.feedback_edittext);

                TextView userTextEntryCharCountTextView = (TextView) textEntryView.findViewById(R.id.feedback_character_count_textview);
                // Starts the countdown at the full limit before the watcher's first run replaces
                // it with the real remaining count.
                userTextEntryCharCountTextView.setText(String.format(Locale.US, "%d", MAX_USER_TEXT_LENGTH));

                Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Disabled up front; the watcher re-enables it only once the text length is
                // between 1 and the limit.
                submitButton.setEnabled(false);

                UserTextEntryWatcher userTextEntryWatcher = new UserTextEntryWatcher(userTextEntryCharCountTextView, submitButton);
                userFeedbackEditText.addTextChangedListener(userTextEntryWatcher);
                // Text restored before the dialog was shown is counted here too.
                userTextEntryWatcher.afterTextChanged(userFeedbackEditText.getText());

                userFeedbackEditText.requestFocus();

                OnAudioButtonClick onAudioButtonClickListener = new OnAudioButtonClick();
                ImageView micButton = (ImageView) textEntryView.findViewById(R.id.feedback_mic_button);
                micButton.setOnClickListener(onAudioButtonClickListener);
                textEntryView.findViewById(R.id.feedback_mic_label).setOnClickListener(onAudioButtonClickListener);

                // The mic icon and its label share one listener, so a tap on either reports
                // onFeedbackTextEntryAudioButtonClick.
                micButton.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_light));
            }
        });

        return dialog;
    }

    /**
     * Runs on back press or an outside touch, so these reach the listener through the same cancel
     * callback as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancel();
    }

    private void onSubmit() {
        // The edit text is looked up again through getDialog(), since textEntryView is local to
        // onCreateDialog; the text is read at the moment submit is tapped.
        EditText userFeedbackEditText = (EditText) getDialog().findViewById(R.id.feedback_edittext);

        if (m_listener != null) {
            m_listener.onFeedbackTextEntrySubmit(this, userFeedbackEditText.getText().toString());
        }
    }

    private void onCancel() {
        if (m_listener != null) {
            m_listener.onFeedbackTextEntryCancel(this);
        }
    }

    private void onAudioClick() {
        if (m_listener != null) {
            m_listener.onFeedbackTextEntryAudioButtonClick(this);
        }
    }

    private class OnAudioButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onAudioClick();
        }
    }

    private class OnCancelClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            onCancel();
        }
    }

    private class OnSubmitClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            onSubmit();
        }
    }

    private class UserTextEntryWatcher implements TextWatcher {
        @NotNull
        private final TextView m_textView;
        @NotNull
        private final ColorStateList m_defaultColors;
        @NotNull
        private final Button m_submitButton;

        private UserTextEntryWatcher(@NotNull TextView textView, @NotNull Button submitButton) {
            m_textView = textView;
            // The label's original colours are captured once so they can be restored after the
            // text drops back under the limit.
            m_defaultColors = textView.getTextColors();
            m_submitButton = submitButton;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remaining characters is the limit minus the text length in UTF-16 units, and it goes
            // negative once the text is too long.
            int numChars = MAX_USER_TEXT_LENGTH - s.toString().length();

            m_textView.setText(String.format(Locale.US, "%d", numChars));

            if (numChars < 0) {
                m_textView.setTextColor(Color.RED);
            } else {
                m_textView.setTextColor(m_defaultColors);
            }

            // Examples with a limit of 300: empty text gives 300, not below the limit, so submit
            // is disabled; 120 characters give 180, enabled; 301 characters give -1, disabled and
            // shown in red.
            m_submitButton.setEnabled((numChars >= 0 && numChars < MAX_USER_TEXT_LENGTH));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
