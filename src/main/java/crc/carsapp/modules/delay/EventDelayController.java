package crc.carsapp.modules.delay;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide holder of the base URL that EventDelay and EventDelayCollection prefix to their
 * resource paths.
 */
public class EventDelayController {

    /**
     * A shared instance of this class for singleton usage
     */
    private static EventDelayController SHARED_INSTANCE;

    /**
     * The base URL of the API server
     */
    private @NotNull String m_baseURL = "";

    /**
     * Get an instance of this class for singleton usage
     * @return {@code EventDelayController} instance
     */
    public synchronized @NotNull
    static EventDelayController getSharedInstance() {

        if (SHARED_INSTANCE == null) {

            SHARED_INSTANCE = new EventDelayController();
        }

        return SHARED_INSTANCE;
    }

    /**
     * Set the base URL for collection and model URLs
     *
     * @param baseUrl           The base URL for the API server
     */
    public void setURL(@NotNull String baseUrl) {

        // Resource paths begin with "/", so a base ending in "/" produces a doubled slash.
        this.m_baseURL = baseUrl;
    }

    /**
     * Get the base URL for collection and model URLs
     *
     * @return                  A base URL
     */
    final public @NotNull String getURL() {

        return this.m_baseURL;
    }
}
