package crc.eventreportskit;

import org.jetbrains.annotations.NotNull;

public class EventReportsController {
    /**
     * Thread-safe singleton instance of this controller
     */
    private static EventReportsController SHARED_INSTANCE;

    /**
     * Use this static method to get the singleton instance of this class
     * @return the shared singleton controller instance
     */
    @NotNull
    public static synchronized EventReportsController getSharedInstance() {
        // The instance is created lazily on the first call. The method is synchronized so two
        // concurrent first calls still get a single instance.
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EventReportsController();
        }

        return SHARED_INSTANCE;
    }

    /**
     * URL represented by this object
     */
    @NotNull private String m_baseURL = "";

    /**
     * Set the URL used for this controller instance
     * @param url used for this instance
     */
    public void setURL(@NotNull String url) {
        // Collections append "/" plus their own path to this value, so it should not end with a
        // slash.
        m_baseURL = url;
    }

    /**
     * Get the base URL used for this controller instance
     * @return URL used by this instance
     */
    @NotNull
    public final String getURL() {
        return m_baseURL;
    }
}
