/*
 * Fetches how often each response was given for one situation and keeps the parsed list of child
 * summaries, each itself a FeedbackSummary with a response id and count. processJSONResponse
 * stores that list and overwrites m_count with the sum of the children's counts, so the parent
 * holds the total and each child its own figure. isFetched and getJSONStringRepresentation read
 * only the list from the last processed response.
 */
package crc.carsapp.modules.feedback.models;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * - Description: Encapsulates the summary of responses for a particular situation.
 */
@SuppressWarnings("WeakerAccess")
public class FeedbackSummary extends Fetchable {
    private static final String LOG_TAG = "FeedbackSummary";

    @NotNull
    private String m_situationId = "";

    @NotNull
    private String m_responseId = "";
    /**
     * On a parent this is the sum over m_responseSummaries; on a child it is the count that came
     * with that response.
     */
    private int m_count;

    /**
     * Null until processJSONResponse gets a list it can cast, and set back to null when the cast
     * fails.
     */
    @Nullable
    private ArrayList<FeedbackSummary> m_responseSummaries;

    //region constructors
    public FeedbackSummary() { }

    public FeedbackSummary(@NotNull String situationId) {
        m_situationId = situationId;
    }

    //endregion

    @NotNull
    public String getJSONStringRepresentation() {

        String json = "";

        // With nothing fetched this gives an empty string, while a fetched empty list serializes
        // to "[]"; an IOException from the mapper also leaves the empty string.
        if (m_responseSummaries == null) {
            return "";
        }

        try {
            json = NetworkingHelper.mapper.writeValueAsString(m_responseSummaries);
        }
        catch (IOException e) {
            // no-op
        }

        return json;
    }

    public int getCount() {
        return m_count;
    }

    public void setCount(int count) {
        m_count = count;
    }

    public String getResponseId() {
        return m_responseId;
    }

    public void setResponseId(String responseId) {
        m_responseId = responseId;
    }

    public String getSituationId() {
        return m_situationId;
    }

    public void setSituationId(String situationId) {
        m_situationId = situationId;
    }

    @JsonIgnore
    public boolean isFetched() {
        return m_responseSummaries != null;
    }

    //region implement the Fetchable Interface
    @JsonIgnore
    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        // Uri.encode escapes the situation id so characters such as "/" or spaces cannot break the
        // path.
        return context.getString(R.string.eventfeedback_api_base) + "/eventReports/" + Uri.encode(m_situationId) + "/feedbackSummary";
    }

    @Override
    public void fetch(@NotNull Context context) {
        fetch(context, FeedbackSummary.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> httpHeaders) {
        fetch(context, FeedbackSummary.class, httpHeaders, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper result) {

        ArrayList<FeedbackSummary> feedbackSummaries = null;

        // do a safe cast from ApiResponseWrapper to list of FeedbackSummaries
        try {
            //noinspection unchecked
            feedbackSummaries = (ArrayList<FeedbackSummary>)result.getObjectArray();
        } catch (ClassCastException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of FeedbackSummary instances");
        }

		// Assigned even when the cast failed, so a bad response makes isFetched false again, and
		// m_count keeps its old value because the summing block is skipped.
		m_responseSummaries = feedbackSummaries;

		// sum up the counts here as we might need the count
        if (m_responseSummaries != null)
        {
        	// Reset before summing so repeated fetches do not add up; children with counts 3 and 5
        	// give 8, and an empty list gives 0.
        	m_count = 0;

        	for (int i = 0; i < m_responseSummaries.size(); i++)
        	{
				FeedbackSummary responseSummary = m_responseSummaries.get(i);
				m_count += responseSummary.getCount();
			}
		}

        return null;
    }
    //endregion

}
