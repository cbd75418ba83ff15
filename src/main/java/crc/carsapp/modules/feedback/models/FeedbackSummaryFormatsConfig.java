package crc.carsapp.modules.feedback.models;

import android.content.Context;

import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the configuration file that informs the app of the structure of the summary of feedback.
 * For feedback summaries we do a generic fetch as we do not know the structure of the data in advance.
 */
public class FeedbackSummaryFormatsConfig extends Fetchable {
    private static final String LOG_TAG = "FeedbackSummaryFormatsConfig";

    /**
     * The fetched config is kept as raw JSON text, because its shape is not known in advance. It
     * is null until fetched.
     */
    @Nullable
    private String m_config;

    @NotNull
    public String getJSONStringRepresentation() {
        if (m_config == null) {
            // Returns "{}" rather than null, so callers can always parse an object.
            return "{}";
        }

        return m_config;
    }

    public boolean isFetched() {
        return m_config != null;
    }

    @Nullable
    @Override
    public String getURL(@NotNull Context context) {
        return context.getString(R.string.eventfeedback_api_base) + "/config/feedbackSummaryFormats";
    }

    @Override
    public void fetch(@NotNull Context context) {
        fetch(context, Object.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> httpHeaders) {
        fetch(context, ObjectNode.class, httpHeaders, null);
    }

    @Nullable
    @Override
    public Object processJSONResponse(@NotNull ApiResponseWrapper result) {
        // keep the fetched config as a JSON string
        if (result.wasRequestSuccessful()) {
            // The first instance is turned back into a string. Callers then parse it with their
            // own structure.
            Object config = result.getFirstInstance();
            if (config == null) {
                // An empty body clears the config, so isFetched() becomes false.
                m_config = null;
            }
            else {
                try {
                    m_config = NetworkingHelper.mapper.writeValueAsString(config);
                }
                catch (IOException e) {
                    // On this failure, any previously fetched config is kept.
                    CrcLogger.LOG_ERROR(LOG_TAG, "Unexpected IO Exception. Unable to construct feedback summary format from config.");
                }
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to JSON object");
            m_config = null;
        }

        return null;
    }
}
