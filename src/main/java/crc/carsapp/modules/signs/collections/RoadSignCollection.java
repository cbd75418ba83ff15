/*
 * Keeps the app's road sign list in step with a sign service. The runnable from
 * getNewBackgroundRunnable downloads the full list from the URL built by getURL and matches it
 * against m_models by id. It applies adds and removals under the m_models lock, then posts the
 * added, updated and removed signs to the main-thread handler. Readers take the same lock to copy,
 * scan or filter the list.
 */
package crc.carsapp.modules.signs.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.modules.signs.models.json.TGRoadSign;
import crc.eventreportskit.collections.SerialUpdateModelCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoadSignCollection extends SerialUpdateModelCollection<RoadSign> {
    private static final String LOG_TAG = "RoadSignCollection";

    public RoadSignCollection(@NotNull Context context) {
        super(context);
    }

    /**
     * getSignsWithDisplayAndInBounds uses this to build a result that points at the same endpoint
     * without needing a Context.
     */
    protected RoadSignCollection(@NotNull String urlString) {
        super(urlString);
    }

    @Override
    public @NotNull List<RoadSign> getAllModels() {
        // Returns a copy taken under the lock, so a later fetch does not change it while callers read it.
        synchronized (m_models) {
            return new ArrayList<>(m_models);
        }
    }

    @Override
    protected @NotNull Runnable getNewBackgroundRunnable(ObjectNode params) {
        return new FetchRoadSignsRunnable();
    }

    @Override
    public @Nullable String getURL(@NotNull Context context) {
        // The endpoint is the string resource value with "/signs" appended.
        return context.getString(R.string.tgsigns_api_base) + "/signs";
    }

    /**
     * returns a new collection which contains signs that are active (i.e. they are displaying a message) and
     * are also within the bounds provided.
     * @param bounds A LatLngBounds object to use for filtering against
     * @return A new RoadSignCollection with filtered contents
     */
    public RoadSignCollection getSignsWithDisplayAndInBounds(@NotNull LatLngBounds bounds) {
        // Filters into a local list while holding the lock and fills the new collection after
        // releasing it. The result holds the same RoadSign objects, not copies, so in-place
        // updates from a later fetch show through both collections, but adds and removals do not.
        ArrayList<RoadSign> tmpSigns = new ArrayList<>();
        synchronized (m_models) {
            for (RoadSign roadSign : m_models) {
                if (roadSign.isActive() && bounds.contains(roadSign.getLatLng())) {
                    tmpSigns.add(roadSign);
                }
            }
        }

        RoadSignCollection roadSignCollection = new RoadSignCollection(m_urlString);
        // No lock is needed here because the new collection has not been handed to anyone yet.
        roadSignCollection.m_models.addAll(tmpSigns);

        return roadSignCollection;
    }

    public @Nullable RoadSign getSignWithId(@NotNull String id){
        synchronized (m_models) {
            for(RoadSign roadSign : m_models){
                // Linear scan by exact id that returns the first match or null; callers get the
                // live object.
                if(roadSign.getId().equals(id))
                    return roadSign;
            }
        }
        return null;
    }

    private class FetchRoadSignsRunnable implements Runnable {

        @Override
        public void run() {
            ArrayList<TGRoadSign> tgRoadSigns;
            ApiResponseWrapper wrapper = NetworkingHelper.jsonGETRequest(m_urlString, TGRoadSign.class);

            if (!wrapper.wasRequestSuccessful()) {
                //notify that the request failed
                m_mainThreadHandler.sendEmptyMessage(FAILED_REQUEST_MESSAGE_CODE);
                return;
            }

            tgRoadSigns = (ArrayList<TGRoadSign>) wrapper.getObjectArray();

            if (tgRoadSigns != null) {
                ArrayList<RoadSign> addedSigns = new ArrayList<>();
                ArrayList<RoadSign> updatedSigns = new ArrayList<>();
                // Starts with every stored sign and strikes off each one the response still
                // contains, so whatever is left gets removed. For example, with stored ids B and C
                // and a response of A and B, A is added, B is updated in place and C is removed.
                ArrayList<RoadSign> removedSigns = new ArrayList<>(m_models);

                for (TGRoadSign tgRoadSign : tgRoadSigns) {
                    String id = tgRoadSign.getId();
                    // New signs join m_models only after the loop, so an id repeated within one
                    // response creates two new signs.
                    RoadSign roadSign = getSignWithId(id);
                    if (roadSign == null) { //model wasn't found, create a new one
                        roadSign = new RoadSign();
                        addedSigns.add(roadSign);
                    }
                    else {
                        updatedSigns.add(roadSign);
                        removedSigns.remove(roadSign);
                    }
                    // Existing signs are changed in place before the lock is taken, so anyone
                    // already holding them sees the new data at once.
                    roadSign.updateWithSign(tgRoadSign);
                }
                // synchronize this part so two requests can't modify the models at the same time
                synchronized (m_models) {
                    m_models.addAll(addedSigns);
                    m_models.removeAll(removedSigns);
                }

                Message message = new Message();
                Bundle bundle = new Bundle(3);
                // RoadSign is Parcelable, which lets each list travel in the bundle under "add",
                // "update" and "remove".
                bundle.putParcelableArrayList("add", addedSigns);
                bundle.putParcelableArrayList("update", updatedSigns);
                bundle.putParcelableArrayList("remove", removedSigns);
                message.setData(bundle);

                m_mainThreadHandler.sendMessage(message);
            } else { //no sign list was returned
                // Unlike a failed request, a null list sends nothing to the handler, so listeners
                // get no message for this fetch.
                CrcLogger.LOG_ERROR(LOG_TAG, "Empty list of road signs returned by server");
            }
        }
    }
}
