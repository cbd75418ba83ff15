package crc.apikit;

import android.content.Context;
import android.os.Handler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension of the Fetchable class that adds the ability to save and delete.
 */
public abstract class Saveable extends Fetchable
{
    /**
     * Save interface. Used to get callback to the user when the object is done saving
     */
    public interface SaveableListener
    {
        /**
         * Called when object is done saving and his local properties have been updated
         * @param saveable (Saveable) object that is done saving
         * @param apiResponseWrapper (ApiResponseWrapper) response of the network call
         */
        void onSave(@NotNull Saveable saveable, @NotNull ApiResponseWrapper apiResponseWrapper);
    }

    /**
     * Runs POST for new objects and PUT otherwise, sending this object as the JSON body. With a
     * null URL, it returns without ever calling the listener.
     */
    public void save(@NotNull Context context, @Nullable final SaveableListener listener)
    {
        //This is required to access it in a different thread
        final String url = getURL(context);
        if(url == null) return;

        // Read once on the calling thread, so the choice of method is fixed before the worker
        // starts.
        final boolean isNew = isNew();

        // Binds to the calling thread's Looper. save must therefore be called from a Looper
        // thread, and the listener runs on that thread.
        final Handler handler = new Handler();

        //This is required to access it in a different thread
        final Class saveableClass = this.getClass();
        final Saveable saveableThis = this;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ApiResponseWrapper apiResponseWrapper;

                if(isNew)
                {
                    apiResponseWrapper = NetworkingHelper.jsonPOSTRequest(url, saveableThis, saveableClass);
                }
                else
                {
                    apiResponseWrapper = NetworkingHelper.jsonPUTRequest(url, saveableThis, saveableClass);
                }

                // Runs on the worker thread, before listeners are notified on the handler's
                // thread.
                processJSONResponse(apiResponseWrapper);

                //This is required to access it in a different thread
                final ApiResponseWrapper jsonResponse = apiResponseWrapper;

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyListenersOfUpdate();
                        if(listener != null) listener.onSave(saveableThis, jsonResponse);
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing for new objects or a null URL. Otherwise it fires the DELETE on a worker thread
     * and discards the response; there is no callback.
     */
    public void delete(@NotNull Context context)
    {
        if(isNew()) return;

        //This is required to access it in a different thread
        final String url = getURL(context);
        if(url == null) return;

        //This is required to access it in a different thread
        final Class saveableClass = this.getClass();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                NetworkingHelper.jsonDELETERequest(url, saveableClass);
            }
        }).start();
    }

    /**
     * Notifies caller if object is currently saved on the server or not. New objects are
     * saved with a POST request, existing ones with a PUT request.
     *
     * @return (boolean) whether the object is new or not
     */
    public abstract boolean isNew();
}
