package crc.carsapp.modules.feedback.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.uikit.AbsPreservedDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for recording, playing back and submitting audio feedback
 */
public class FeedbackAudioRecorderDialogFragment extends AbsPreservedDialogFragment {
    /**
     * Tag for CrcLogger messages from this dialog.
     */
    private static final String LOG_TAG = "FeedbackAudioRecorderFragment";
    private static final String RECORDING_FILENAME = "audioFeedback.m4a";
    private static final int RECORDING_TIMER_INTERVAL_MILLIS = 200; // 200 ms between timer updates
    private static final int MAX_RECORDING_MILLIS = 60000; // 60 seconds maximum recording length

    @Nullable
    private FeedbackAudioRecorderDialogFragmentListener m_listener;

    @Nullable
    private MediaPlayer m_mediaPlayer;
    @Nullable
    private MediaRecorder m_mediaRecorder;
    /**
     * False until a recording has been stopped; decides whether time labels read the MediaPlayer
     * or the recording clock.
     */
    private boolean m_mediaRecorded;

    // Stores the absolute path of the file we wrote the recording to
    @NotNull
    private String m_recordingFilePath;

    // UI references
    @NotNull
    private TextView m_topLabel;
    @NotNull
    private ImageView m_playRecordButton;
    @NotNull
    private TextView m_buttonLabel;
    @NotNull
    private SeekBar m_seekBar;
    @NotNull
    private Button m_submitButton;
    @NotNull
    private TextView m_minTimeTextView;
    @NotNull
    private TextView m_maxTimeTextView;

    @NotNull
    private FeedbackRecorderState m_state = FeedbackRecorderState.IDLE;

    /**
     * Handle of the single periodic timer task; it is cancelled before a new one is scheduled, so
     * at most one runs.
     */
    @Nullable
    private ScheduledFuture m_timerFuture;
    /**
     * One worker thread only schedules ticks; all view work is posted to m_uiThreadHandler.
     */
    @NotNull
    private final ScheduledThreadPoolExecutor m_threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Created in onCreate, so it posts to that thread's looper, the main thread.
     */
    @NotNull
    private Handler m_uiThreadHandler;

    // Keeps track of how long we have been recording in the event we need to display it to the user
    private long m_recordingStartTime = -1;
    // Don't delete the audio file if we have submitted something
    private boolean m_shouldDeleteAudio = true;

    // This ENUM tracks the states of our audio station
    private enum FeedbackRecorderState {
        IDLE,           // We haven't recorded anything yet
        RECORDING,      // We're recording
        DONE_RECORDING, // We're done recording but not currently playing
        PLAYING         // We're playing the recorded audio
    }

    @NotNull
    public static FeedbackAudioRecorderDialogFragment newInstance() {
        FeedbackAudioRecorderDialogFragment fragment = new FeedbackAudioRecorderDialogFragment();

        // This is required to make sure that we don't initialize more than one MediaPlayer or MediaRecorder ever
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * @return a formatted time string spanning minutes and seconds, e.g. 1:03
     */
    @NotNull
    private static String getTimeStringFromMillis(long millis) {
        // Truncates rather than rounds: 63500 ms gives 63 s, 1 min and 3 s, shown as "1:03"; 60000
        // gives "1:00". Locale.US keeps the digits ASCII.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        return String.format(Locale.US, "%d:%02d", minutes, remainingSeconds);
    }

    /**
     * We only need to initialize one MediaRecorder instance ever
     */
    @NotNull
    private MediaRecorder getMediaRecorder() {
        // Setter order follows the MediaRecorder state machine: source, then output format, then
        // encoder, channels, rates and file. Reordering makes these calls throw.
        if (m_mediaRecorder == null) {
            m_mediaRecorder = new MediaRecorder();

            m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            m_mediaRecorder.setAudioChannels(1);
            m_mediaRecorder.setAudioEncodingBitRate(64000);
            m_mediaRecorder.setAudioSamplingRate(44100);
            // Depends on m_recordingFilePath, so this must not run before onCreate.
            m_mediaRecorder.setOutputFile(m_recordingFilePath);
            // At 60 s the recorder stops itself and reports through AudioRecorderInfoListener,
            // which moves the UI to DONE_RECORDING.
            m_mediaRecorder.setMaxDuration(FeedbackAudioRecorderDialogFragment.MAX_RECORDING_MILLIS);
            m_mediaRecorder.setOnInfoListener(new AudioRecorderInfoListener());
        }

        return m_mediaRecorder;
    }

    /**
     * We only need to initialize one MediaPlayer instance ever
     */
    @NotNull
    private MediaPlayer getMediaPlayer() {
        // Prepares synchronously from the recording file, so it only works once a recording has
        // been stopped and written. Failure is rethrown, so callers never get null.
        if (m_mediaPlayer == null) {
            try {
                m_mediaPlayer = new MediaPlayer();
                m_mediaPlayer.setDataSource(m_recordingFilePath);
                m_mediaPlayer.prepare();
                m_mediaPlayer.setOnCompletionListener(new OnMediaPlayerCompleteListener());
            } catch (IOException ex) {
                String error = "Error setting media player data source";
                CrcLogger.LOG_ERROR(LOG_TAG, error + "\n" + ex);
                throw new IllegalStateException(error, ex);
            }
        }

        return m_mediaPlayer;
    }

    @NotNull
    public String getRecordingFilePath() {
        return m_recordingFilePath;
    }

    public void setListener(@Nullable FeedbackAudioRecorderDialogFragmentListener listener) {
        m_listener = listener;
    }

    /**
     * Initialize persistent member variables
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The file lives in the cache directory and reuses a fixed name, so each new fragment
        // starts by removing any file left from an earlier one.
        super.onCreate(savedInstanceState);
        // Determine the absolute path of the cache directory
        m_recordingFilePath = getActivity().getCacheDir().getAbsolutePath() + File.separator + FeedbackAudioRecorderDialogFragment.RECORDING_FILENAME;

        // Wipe out any old audio files at this location
        deleteAudioFile();

        // Initialize handler to start logic on UI thread
        m_uiThreadHandler = new Handler();
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Because the instance is retained, this can run again on an existing fragment. Views are
        // looked up again and the current m_state is reapplied in onShow.
        FragmentActivity activity = getActivity();

        View audioRecorderDialogFragmentView = View.inflate(activity, R.layout.feedback_record_play_view, null);
        m_topLabel = (TextView) audioRecorderDialogFragmentView.findViewById(R.id.feedback_header_label);
        m_seekBar = (SeekBar) audioRecorderDialogFragmentView.findViewById(R.id.feedback_seekbar);
        m_playRecordButton = (ImageView) audioRecorderDialogFragmentView.findViewById(R.id.feedback_record_play_btn);
        m_buttonLabel = (TextView) audioRecorderDialogFragmentView.findViewById(R.id.feedback_record_play_label);
        m_submitButton = (Button) audioRecorderDialogFragmentView.findViewById(R.id.feedback_submit_button);
        m_minTimeTextView = (TextView) audioRecorderDialogFragmentView.findViewById(R.id.feedback_mintime_label);
        m_maxTimeTextView = (TextView) audioRecorderDialogFragmentView.findViewById(R.id.feedback_maxtime_label);

        m_seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        m_playRecordButton.setOnClickListener(new OnPlayRecordClickListener());
        m_submitButton.setOnClickListener(new OnSubmitClick());
        audioRecorderDialogFragmentView.findViewById(R.id.feedback_cancel_button).setOnClickListener(new OnCancelClick());

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(audioRecorderDialogFragmentView)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The window size can only be adjusted here, once the dialog is shown and its
                // window exists.
                final Window window = dialog.getWindow();
                final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(window.getAttributes());
                //This makes the dialog take up the full width
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);
                // Reapplies the current state so a recreated dialog shows the same buttons, labels
                // and seek bar range.
                setState(m_state);
            }
        });

        return dialog;
    }

    /**
     * Clear persistent references to avoid memory leaks
     */
    @Override
    public void onPause() {
        super.onPause();

        // Both objects are dropped here, so the next getMediaRecorder or getMediaPlayer call
        // builds a fresh one. Playback position is kept only by the seek bar.
        if (m_state == FeedbackRecorderState.RECORDING) {
            stopRecordingAudio();
        }
        if (m_mediaRecorder != null) {
            m_mediaRecorder.release();
            m_mediaRecorder = null;
        }
        if (m_mediaPlayer != null) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    /**
     * Cleanup on destroyed
     */
    @Override
    public void onDestroy() {
        // The file is removed unless onSubmitClick ran, so a submitted recording is still at
        // getRecordingFilePath after the dialog is gone.
        super.onDestroy();

        // Delete audio file
        deleteAudioFile();

        // Shut down thread pool executor
        m_threadPoolExecutor.shutdown();

        // Cancel the timer if it is running
        if (m_timerFuture != null) {
            m_timerFuture.cancel(true);
        }
    }

    /**
     * User has canceled the dialog
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Back press or an outside touch sends the same listener callback as the cancel button.
        super.onCancel(dialogInterface);

        if (m_listener != null) {
            m_listener.onFeedbackAudioRecorderDialogFragmentCancel(this);
        }
    }

    /**
     * Update the dialog UI based upon the audio state
     */
    private void setState(@NotNull FeedbackAudioRecorderDialogFragment.FeedbackRecorderState state) {
        // RECORDING and PLAYING change only some views and rely on the previous state having set
        // the rest. DONE_RECORDING calls getMediaPlayer, so a recording file must already exist.
        m_state = state;
        switch (m_state) {
            case IDLE:
                m_topLabel.setText(R.string.feedback_record_prompt);
                m_playRecordButton.setImageResource(R.drawable.record_btn);
                m_playRecordButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
                m_buttonLabel.setText(R.string.feedback_record);

                // Disable the buttons as we haven't recorded anything yet
                m_submitButton.setVisibility(View.INVISIBLE);
                // Seek bar units are milliseconds: the 60000 ms limit here, the real duration
                // after recording.
                m_seekBar.setMax(MAX_RECORDING_MILLIS);
                m_seekBar.setEnabled(false);
                break;
            case RECORDING:
                m_playRecordButton.setColorFilter(Color.RED);
                m_seekBar.setEnabled(false);
                m_buttonLabel.setText(R.string.feedback_stop);
                break;
            case DONE_RECORDING:
                m_topLabel.setText(R.string.feedback_playback_prompt);
                m_playRecordButton.setImageResource(R.drawable.play_btn);
                m_playRecordButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
                m_buttonLabel.setText(R.string.feedback_play);
                m_submitButton.setVisibility(View.VISIBLE);
                m_seekBar.setEnabled(true);
                // Same millisecond scale as MediaPlayer positions, so progress can go straight to
                // seekTo.
                m_seekBar.setMax(getMediaPlayer().getDuration());
                break;
            case PLAYING:
                m_playRecordButton.setImageResource(R.drawable.pause_btn);
                m_seekBar.setEnabled(false);
                m_buttonLabel.setText(R.string.feedback_pause);
                break;
        }

        updatePlaybackTimeLabelText();
    }

    /**
     * Update the playback time label
     */
    private void updatePlaybackTimeLabelText() {
        String minTimeString;
        String maxTimeString;

        // After recording, labels show position and duration. Before that they show elapsed time
        // against the limit, e.g. started 12400 ms ago gives "0:12" and "1:00".
        if (m_mediaRecorded) {
            MediaPlayer mediaPlayer = getMediaPlayer();
            int duration = mediaPlayer.getDuration();
            minTimeString = FeedbackAudioRecorderDialogFragment.getTimeStringFromMillis(mediaPlayer.getCurrentPosition());
            maxTimeString = FeedbackAudioRecorderDialogFragment.getTimeStringFromMillis(duration);
        } else {
            long recordingTimeMillis = 0;
            if (m_recordingStartTime > 0) {
                recordingTimeMillis = new Date().getTime() - m_recordingStartTime;
            }
            minTimeString = FeedbackAudioRecorderDialogFragment.getTimeStringFromMillis(recordingTimeMillis);
            maxTimeString = FeedbackAudioRecorderDialogFragment.getTimeStringFromMillis(MAX_RECORDING_MILLIS);
        }

        m_minTimeTextView.setText(minTimeString);
        m_maxTimeTextView.setText(maxTimeString);
    }

    /**
     * Record audio to output file
     */
    private void recordAudio() {
        // Initialize the media recorder
        MediaRecorder mediaRecorder = getMediaRecorder();
        try {
            // A prepare failure is logged and the recorder dropped, so nothing starts.
            mediaRecorder.prepare();
        } catch (IOException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error preparing to record\n" + ex);
            mediaRecorder.release();
            m_mediaRecorder = null;
            return;
        }

        // Cleared before starting so labels and the timer use the recording clock.
        m_mediaRecorded = false;

        // Start recording
        mediaRecorder.start();

        // Begin timing
        m_recordingStartTime = new Date().getTime();

        // Start timer
        startRecordingPlaybackTimer();

        setState(FeedbackRecorderState.RECORDING);
    }

    /**
     * Stop recording audio
     */
    private void stopRecordingAudio() {
        // It's OK to release at this point
        boolean recorded = true;
        if (m_mediaRecorder != null) {
            // stop must come before release. The reference is nulled so nothing touches the
            // released recorder.
            try {
                m_mediaRecorder.stop();
            } catch (RuntimeException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error stopping recording\n" + ex);
                recorded = false;
            }
            m_mediaRecorder.release();
            m_mediaRecorder = null;
        }

        // Cancel the timer if it is running
        if (m_timerFuture != null) {
            // false lets a tick that is already running finish instead of interrupting it.
            m_timerFuture.cancel(false);
        }

        m_mediaRecorded = recorded;
        // -1 makes onRecordingTimerFire read the player position instead of elapsed time.
        m_recordingStartTime = -1;
        // Zero progress makes the first playAudio start from the beginning.
        m_seekBar.setProgress(0);

        setState(recorded ? FeedbackRecorderState.DONE_RECORDING : FeedbackRecorderState.IDLE);
    }

    /**
     * Play the recorded audio message
     */
    private void playAudio() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        // Resumes from the seek bar, which holds the pause point, a user drag or zero.
        mediaPlayer.seekTo(m_seekBar.getProgress());
        mediaPlayer.start();

        // Start timer
        startRecordingPlaybackTimer();

        setState(FeedbackRecorderState.PLAYING);
    }

    /**
     * Pause the recorded audio message
     */
    private void pauseAudio() {
        // Also reached from OnMediaPlayerCompleteListener when playback ends.
        if (m_mediaPlayer != null) {
            m_mediaPlayer.pause();
        }

        // Stop timer
        if (m_timerFuture != null) {
            m_timerFuture.cancel(false);
        }

        setState(FeedbackRecorderState.DONE_RECORDING);
    }

    /**
     * Start a new background timer thread that wraps the actual update task in a runnable that executes on the UI thread
     */
    private void startRecordingPlaybackTimer() {
        // Stop timer
        if (m_timerFuture != null) {
            // Stops any earlier periodic task so two timers never update the same views.
            m_timerFuture.cancel(false);
        }

        // Reset the timer future
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                m_uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRecordingTimerFire();
                    }
                });
            }
        };
        // Fixed delay of 200 ms: first tick after 200 ms, then about five per second.
        m_timerFuture = m_threadPoolExecutor.scheduleWithFixedDelay(timerTask, RECORDING_TIMER_INTERVAL_MILLIS, RECORDING_TIMER_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes place every time the timer fires
     */
    private void onRecordingTimerFire() {
        // A positive start time means recording; otherwise progress follows the player. Elapsed
        // time stays near the 60000 ms cap, so the int cast does not overflow.
        updatePlaybackTimeLabelText();

        int progress = 0;
        if (m_recordingStartTime > 0) {
            progress = (int) (new Date().getTime() - m_recordingStartTime);
        } else {
            progress = getMediaPlayer().getCurrentPosition();
        }
        m_seekBar.setProgress(progress);
    }

    /**
     * User pressed the submit button
     */
    private void onSubmitClick() {
        // Set before notifying the listener so a later onDestroy keeps the submitted file.
        m_shouldDeleteAudio = false;
        if (m_listener != null) {
            m_listener.onFeedbackAudioRecorderDialogFragmentSubmit(this);
        }
    }

    /**
     * User pressed the cancel button
     */
    private void onCancelClick() {
        // This method does not dismiss the dialog itself.
        if (m_listener != null) {
            m_listener.onFeedbackAudioRecorderDialogFragmentCancel(this);
        }
    }

    /**
     * Delete the audio file from cache unless it has been submitted
     */
    private void deleteAudioFile() {
        // Clear out the cache
        File audioFile = new File(m_recordingFilePath);
        // m_shouldDeleteAudio is true for a new instance, so the call in onCreate always clears an
        // old file. The result of delete is ignored.
        if (m_shouldDeleteAudio && audioFile.exists()) {
            audioFile.delete();
        }
    }

    /**
     * Play / record button
     */
    private class OnPlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The button cycles IDLE to RECORDING to DONE_RECORDING, then toggles with PLAYING. No
            // transition here leads back to IDLE.
            switch (m_state) {
                case IDLE:
                    recordAudio();
                    break;
                case RECORDING:
                    stopRecordingAudio();
                    break;
                case DONE_RECORDING:
                    playAudio();
                    break;
                case PLAYING:
                    pauseAudio();
                    break;
            }
        }
    }

    /**
     * Seekbar
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(@NotNull SeekBar seekBar, int progress, boolean fromUser) {
            // Timer updates pass fromUser false, so only drags seek. The bar is enabled only in
            // DONE_RECORDING.
            if (fromUser) {
                getMediaPlayer().seekTo(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(@NotNull SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(@NotNull SeekBar seekBar) {
        }
    }

    /**
     * Media recorder
     */
    private class AudioRecorderInfoListener implements android.media.MediaRecorder.OnInfoListener {
        @Override
        public void onInfo(@NotNull MediaRecorder mediaRecorder, int i, int i1) {
            // Any recorder info (e.g. the maximum duration being reached) ends the recording
            stopRecordingAudio();
        }
    }

    /**
     * Media player completed
     */
    private class OnMediaPlayerCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(@NotNull MediaPlayer mediaPlayer) {
            // pauseAudio sets DONE_RECORDING first; zero progress then makes the next play start
            // from the beginning.
            pauseAudio();
            m_seekBar.setProgress(0);
        }
    }

    private class OnSubmitClick implements View.OnClickListener {
        @Override
        public void onClick(@NotNull View v) {
            onSubmitClick();
        }
    }

    private class OnCancelClick implements View.OnClickListener {
        @Override
        public void onClick(@NotNull View v) {
            onCancelClick();
        }
    }
}
