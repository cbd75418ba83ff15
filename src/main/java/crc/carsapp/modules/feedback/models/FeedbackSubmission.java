package crc.carsapp.modules.feedback.models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.NetworkingHelper;
import crc.apikit.Saveable;
import crc.carsapp.R;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feedback answer for one situation. Text answers go through the standard save; an audio answer is
 * uploaded as a file instead.
 */
public class FeedbackSubmission extends Saveable {

    private static final String FEEDBACK_SUBMISSION_SITUATION_ID_KEY = "situationId";
    private static final String FEEDBACK_SUBMISSION_FEEDBACK_NODE_ID_KEY = "responseId";
    private static final String FEEDBACK_SUBMISSION_USER_TEXT_KEY = "userFreeText";
    private static final String FEEDBACK_SUBMISSION_AUDIO_FILE_PATH_KEY = "audioFilePath";

    @NotNull
    private String m_situationId = "";

    @NotNull
    private String m_responseId = "";

    @Nullable
    private String m_userFreeText;

    @Nullable
    private String m_audioFilePath;

    public FeedbackSubmission(){}

    public FeedbackSubmission(@NotNull String situationId) {
        m_situationId = situationId;
    }

    @NotNull
    public String getResponseId() {
        return m_responseId;
    }

    public void setResponseId(@NotNull String responseId) {
        m_responseId = responseId;
    }

    @Nullable
    public String getUserFreeText() {
        return m_userFreeText;
    }

    public void setUserFreeText(@Nullable String userFreeText) {
        m_userFreeText = userFreeText;
    }

    /**
     * Excluded from JSON, so the local path is never part of a request body. Setting it switches
     * save() and getURL() to the file upload.
     */
    @JsonIgnore
    public void setAudioFilePath(@Nullable String audioFilePath) {
        m_audioFilePath = audioFilePath;
    }

    @JsonIgnore
    @Override
    public boolean isNew() {
        // Always reported as new, whatever has been saved before.
        return true;
    }

    @JsonIgnore
    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        String url = context.getString(R.string.eventfeedback_api_base) + "/eventReports/" + Uri.encode(m_situationId) + "/feedback";

        // if we have audio instead of text, append the responseId to the URI
        if (m_audioFilePath != null) {
            // The audio upload body carries only the file, so the response id travels in the query
            // string. For example, id "r 1" becomes "?responseId=r%201".
            url += "?responseId=" + Uri.encode(m_responseId);
        }

        return url;
    }


    @Override
    public void fetch(@NotNull Context context) {
        fetch(context, FeedbackSubmission.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String,String> httpHeaders) {
        fetch(context, FeedbackSubmission.class, httpHeaders, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper result) {
        // Nothing is read back. The raw response reaches callers only through the save listener.
        return null;
    }

    @Override
    public void save(@NotNull Context context, @Nullable SaveableListener listener) {

        // If we don't have audio, go through the standard save procedure
        if (m_audioFilePath == null) {
            super.save(context, listener);
        }
        // If we do have audio, upload the recording file directly
        else {
            saveAudio(context, listener);
        }
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling thread.
     * The listener runs on that same thread.
     */
    private void saveAudio(@NotNull Context context, @Nullable final SaveableListener listener) {

        final String requestString = getURL(context);

        // If we do not have a destination URL, then this is an invalid request
        if (requestString == null) {
            // On this path the listener is never called.
            return;
        }

        // Use a handler to post back to the main thread
        final Handler handler = new Handler();

        new Thread( new Runnable() {
            @Override
            public void run() {

                // The path is known to be non-null here, because save() only routes to this method
                // when it is set.
                File recordingFile = new File(m_audioFilePath);

                // post the recording file to the feedback endpoint
                final ApiResponseWrapper response = NetworkingHelper.postFileRequest(
                        requestString,
                        "audio/mp4",
                        recordingFile,
                        FeedbackSubmission.class
                );

                // Post the response up to the ui thread using the handler
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Notify the ui manually
                        notifyListenersOfUpdate();

                        if (listener != null) {
                            // The response is passed through as is, so the listener must check
                            // success itself.
                            listener.onSave(FeedbackSubmission.this, response);
                        }
                    }
                });

                // Destroy the temporary file
                recordingFile.delete();
            }
        }).start();
    }
}
