/*
 * Serializes fetches for subclass collections: at most one background request is in flight on a
 * single-thread executor. A fetch that arrives during a request only stores its params, so the
 * most recent params win. Subclasses supply the request through getNewBackgroundRunnable.
 * MainThreadHandler turns each Message it receives into either an error notice or a
 * CollectionUpdateData built from "add", "update" and "remove" lists. It then either starts the
 * stored pending fetch or clears m_isFetching. m_lock guards the copy-and-clear of m_models in
 * reset.
 */
package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SerialUpdateModelCollection<T> extends ModelCollection<T> {
    private static final String LOG_TAG = SerialUpdateModelCollection.class.getSimpleName();

    @NotNull
    protected final ExecutorService m_executorService;
    @NotNull
    protected Handler m_mainThreadHandler;
    protected boolean m_isFetching;
    @Nullable
    protected ObjectNode m_fetchParams;
    @NotNull
    protected String m_urlString;
    @NotNull
    protected final Object m_lock = new Object();

    /**
     * This constructor leaves m_urlString and m_mainThreadHandler unassigned.
     */
    SerialUpdateModelCollection() {
        super();
        m_executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * getURL runs here before the subclass constructor body, so an override must not rely on
     * subclass fields. The no-argument Handler binds to the current thread's Looper, so this
     * constructor must run on a Looper thread.
     */
    public SerialUpdateModelCollection(@NotNull Context context) {
        super();
        m_executorService = Executors.newSingleThreadExecutor();
        m_urlString = getURL(context);
        m_mainThreadHandler = new MainThreadHandler();
    }

    protected SerialUpdateModelCollection(@NotNull String urlString) {
        super();
        m_executorService = Executors.newSingleThreadExecutor();
        m_urlString = urlString;
        m_mainThreadHandler = new MainThreadHandler();
    }

    @Override
    @NotNull
    public List<T> getAllModels() {
        return m_models;
    }

    @Override
    public void reset() {
        ArrayList<T> objectsToRemove;
        // The models are copied and cleared under the lock. Listeners are notified outside it with
        // only the removed list set.
        synchronized (m_lock) {
            objectsToRemove = new ArrayList<>(m_models);
            m_models.clear();
        }

        CollectionUpdateData<T> collectionUpdateData = new CollectionUpdateData<>();
        collectionUpdateData.setRemovedModels(objectsToRemove);
        notifyListenersOfUpdate(collectionUpdateData);
    }

    @Override
    public void fetch(@NotNull Context context) {
        CrcLogger.LOG_ERROR(LOG_TAG, "This class does not implement the fetch method!");
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {
        CrcLogger.LOG_ERROR(LOG_TAG, "This class does not implement the fetch method!");
    }

    public void fetch(@NotNull ObjectNode fetchParams) {
        // Pending params are overwritten, not queued. For example, with fetch(A) running, calling
        // fetch(B) then fetch(C) means only C runs next and B is dropped.
        if (m_isFetching) {
            m_fetchParams = fetchParams;
        } else {
            m_isFetching = true;
            m_executorService.execute(getNewBackgroundRunnable(fetchParams));
        }
    }

    @NotNull
    protected abstract Runnable getNewBackgroundRunnable(ObjectNode fetchParams);

    @Nullable
    @Override
    public CollectionUpdateData<T> processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {
        // Not Implemented
        return null;
    }

    private class MainThreadHandler extends Handler {
        @Override
        public void handleMessage(@NotNull Message message) {
            // FAILED_REQUEST_MESSAGE_CODE marks a failure. Any other "what" value is treated as a
            // successful update.
            int messageType = message.what;
            switch (messageType) {
                case FAILED_REQUEST_MESSAGE_CODE:
                    // Error occured
                    notifyListenersOfError(message.what);
                    break;
                default:
                    Bundle bundle = message.getData();
                    // A missing key gives a null list for that category.
                    ArrayList addedModels = bundle.getParcelableArrayList("add");
                    ArrayList changedModels = bundle.getParcelableArrayList("update");
                    ArrayList removedModels = bundle.getParcelableArrayList("remove");

                    CollectionUpdateData<T> collectionUpdateData =
                            new CollectionUpdateData<>(addedModels, changedModels, removedModels);
                    notifyListenersOfUpdate(collectionUpdateData);
                    break;
            }
            // After each handled message, stored params start the next run and m_isFetching stays
            // true. If a run never sends a message here, m_isFetching stays true and later fetch
            // calls only store params.
            if (m_fetchParams != null) {
                m_executorService.execute(getNewBackgroundRunnable(m_fetchParams));
                m_fetchParams = null;
            } else {
                m_isFetching = false;
            }
        }

    }
}
