package crc.carsapp.util;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the session token of the Google Places autocomplete session: every autocomplete request
 * and the details request of the picked place carry the same token, until clear() ends the session
 * and the next request starts a new one.
 */
public class SessionTokenManager {
    private static SessionTokenManager SHARED_INSTANCE;

    /**
     * Null until getToken is called, and again after clear.
     */
    @Nullable
    private String m_token;

    /**
     Returns the shared manager, creating it on first use.
     @return the shared manager
     */
    @NotNull
    public static synchronized SessionTokenManager getSharedInstance() {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new SessionTokenManager();
        }
        return SHARED_INSTANCE;
    }

    // Private default constructor
    private SessionTokenManager() { }

    /**
     * Returns the token of the current session, starting a new session with a new random token
     * when there is none.
     */
    @NotNull
    public synchronized String getToken() {
        if (m_token == null) {
            m_token = UUID.randomUUID().toString();
        }
        return m_token;
    }

    /**
     * Ends the current session; the next getToken gives a new token.
     */
    public synchronized void clear() {
        m_token = null;
    }
}
