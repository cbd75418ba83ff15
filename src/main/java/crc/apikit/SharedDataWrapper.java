package crc.apikit;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An in-memory key/value store. ConcurrentHashMap rejects null keys and values.
 */
public class SharedDataWrapper
{
    private static SharedDataWrapper SHARED_INSTANCE;

    /**
     * Map of stored data. It holds either simple data types or
     * complicated data types, kept in memory only.
     */
    @NotNull
    private ConcurrentHashMap<String,Object> m_dataMap;

    /**
     * Creates the shared instance on first call. The constructor is public, so instances made with
     * new do not share data with this one.
     */
    public static synchronized SharedDataWrapper getInstance()
    {
        if(SHARED_INSTANCE == null)
        {
            SHARED_INSTANCE = new SharedDataWrapper();
        }
        return SHARED_INSTANCE;
    }

    public SharedDataWrapper()
    {
        //Assigning the data map
        m_dataMap = new ConcurrentHashMap<>();
    }

    /**
     * Gets a value stored in SharedDataWrapper
     *
     * @param key (String) key of the stored data
     * @return (Object) stored data. This data can be anything. Another thing to keep in mind is the object
     * will remain in memory as long as this object is in memory so don't place any objects who's memory needs to be
     * freed up in here by default.
     */
    @Nullable
    public Object getData(@NotNull String key)
    {
        // Returns null when nothing is stored under the key.
        return m_dataMap.get(key);
    }

    /**
     * Sets data in the SharedDataWrapper.
     *
     * @param data (Object) data to be stored to. This data can be anything. Another thing to keep in mind is the object
     *             will remain in memory as long as this object is in memory so don't place any objects who's memory needs to be
     *             freed up in here by default.
     * @param key (String) key of the stored data. This should remain the same throughout the whole project
     */
    public void setData(@NotNull Object data, @NotNull String key)
    {
        // Replaces any value already stored under the key. Passing null data throws
        // NullPointerException.
        m_dataMap.put(key, data);
    }

    /**
     * Clears data from the SharedDataWrapper. This should also be used for freeing up resources.
     *
     * @param key (String) key of the stored data
     */
    public void clearData(@NotNull String key)
    {
        // Removing an absent key does nothing.
        m_dataMap.remove(key);
    }
}
