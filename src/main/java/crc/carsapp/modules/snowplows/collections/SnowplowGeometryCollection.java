/*
 * Fetches the snowplows near a given geometry by POSTing it to a geometry filter endpoint, then
 * tells listeners whether the list changed or the fetch failed. fetchAlongGeometry builds the JSON
 * body and query and runs the request on the inherited executor. That task passes the response to
 * processJSONResponse, which replaces m_models and notifies listeners from the executor thread.
 * Every returned plow is kept and the list is not sorted. The URL is built once from a Context and
 * travels through a Parcel with the models.
 */
package crc.carsapp.modules.snowplows.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.GeometryCollection;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.modules.snowplows.models.TGSnowplow;
import crc.carsapp.util.AppModuleConfigurator;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class SnowplowGeometryCollection extends GeometryCollection<Snowplow>
        implements Parcelable {
    private static final String LOG_TAG = "SnowplowGeometryCollection";

    @NotNull
    private final String m_url;

    public SnowplowGeometryCollection(@NotNull Context context) {
        // The URL is fixed at construction from the API base resource. filterCollectionByType
        // needs a Context only to rebuild this URL for its result.
        m_url = (context.getString(R.string.tgsnowplows_api_base) + "/plows/geometryFilter");
    }

    public void fetchAlongGeometry(@NotNull final ObjectNode geometry) {
        //Build body
        final JsonNodeFactory factory = JsonNodeFactory.instance;
        final ObjectNode bodyParams = factory.objectNode();
        // The caller's geometry node goes into the body, and a fixed padding value is sent beside
        // it.
        bodyParams.set("geometry", geometry);
        bodyParams.put("geometryPadding", 0.001d);

        CrcLogger.LOG_INFO(LOG_TAG, "body params = " + bodyParams.toString());

        //Build query
        final ObjectNode queryParams = factory.objectNode();

        // Both age thresholds are converted from minutes to milliseconds; for example, 15 minutes
        // becomes 15 * 60 * 1000 = 900000.
        queryParams.put("lastUpdatedImagePlowOffset",
                AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes()
                        * 60 * 1000);
        queryParams.put("lastUpdatedLocationPlowOffset",
                AppModuleConfigurator.getSharedInstance().getSnowplowCurrentLocationThresholdInMinutes()
                        * 60 * 1000);

        // jsonPOSTRequest returns its response directly, so the call runs on the executor instead
        // of the caller's thread. As a result, processJSONResponse and the listener callbacks also
        // run on the executor thread.
        m_executorService.execute(new Runnable() {
            @Override
            public void run() {
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPOSTRequest(m_url,
                        queryParams, bodyParams, TGSnowplow.class);
                processJSONResponse(responseWrapper);
            }
        });
    }

    @NotNull
    public SnowplowGeometryCollection filterCollectionByType(
            Snowplow.PLOW_DISPLAY_TYPE plowDisplayType, @NotNull Context context) {
        ArrayList<Snowplow> dataInRange = new ArrayList<>();

        for (Snowplow plow : m_models) {
            // The result holds the same Snowplow objects in their current order.
            if (plow.determinePlowDisplayType() == plowDisplayType) {
                dataInRange.add(plow);
            }
        }

        SnowplowGeometryCollection filteredCollection =  new SnowplowGeometryCollection(context);
        filteredCollection.m_models = dataInRange;

        return filteredCollection;
    }

    public void processJSONResponse(@NotNull ApiResponseWrapper response) {
        if (response.wasRequestSuccessful()) {
            ArrayList<TGSnowplow> tgSnowplows = null;

            try {
                //noinspection unchecked
                tgSnowplows = (ArrayList<TGSnowplow>)response.getObjectArray();
            } catch (ClassCastException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of TGSnowplows");
            }

            // A failed cast leaves tgSnowplows null, which reaches listeners as an error instead
            // of an update.
            if (tgSnowplows != null) {
                final ArrayList<Snowplow> transformedSnowplows = new ArrayList<>(tgSnowplows.size());

                for (TGSnowplow snowplow: tgSnowplows) {
                    transformedSnowplows.add(new Snowplow(snowplow));
                }

                // The list is replaced as a whole, and listeners are notified only after the new
                // list is in place.
                m_models = transformedSnowplows;
                CrcLogger.LOG_INFO(LOG_TAG, "Fetched " +
                        m_models.size() + " snowplows along our route");
                notifyListenersOfUpdate();
            } else {
                notifyListenersOfError("Internal casting error FIXME");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetched failed. Reason is " +
                    response.getErrorMessage());
            // A failed request both logs the response's error message and forwards it to
            // listeners.
            notifyListenersOfError(response.getErrorMessage());
        }
    }

    //Parcelable support
    private SnowplowGeometryCollection(@NotNull Parcel in) {
        final Bundle snowplowBundle = in.readBundle(Snowplow.class.getClassLoader());

        final ArrayList<Snowplow> snowplows = snowplowBundle.
                getParcelableArrayList(SNOWPLOW_GEOMETRY_COLLECTION_SNOWPLOWS_KEY);

        // A parcel without the list still yields a usable, empty collection.
        if (snowplows != null) {
            m_models = snowplows;
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG,
                    "Snowplow models are null in parcel. Setting to empty list");
            m_models = new ArrayList<>(0);
        }

        // A missing URL falls back to an empty string, so the NotNull field is always set.
        m_url = snowplowBundle.getString(SNOWPLOW_GEOMETRY_COLLECTION_URL_KEY,
                "");
    }

    private static final String SNOWPLOW_GEOMETRY_COLLECTION_SNOWPLOWS_KEY = "Snowplows";
    private static final String SNOWPLOW_GEOMETRY_COLLECTION_URL_KEY = "url";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        final Bundle saveBundle = new Bundle(2);

        saveBundle.putParcelableArrayList(SNOWPLOW_GEOMETRY_COLLECTION_SNOWPLOWS_KEY,
                m_models);
        saveBundle.putString(SNOWPLOW_GEOMETRY_COLLECTION_URL_KEY,
                m_url);

        out.writeBundle(saveBundle);
    }

    public static final Parcelable.Creator<SnowplowGeometryCollection> CREATOR =
            new Parcelable.Creator<SnowplowGeometryCollection>() {
                @Override
                public SnowplowGeometryCollection createFromParcel(Parcel in) {
                    return new SnowplowGeometryCollection(in);
                }

                @Override
                public SnowplowGeometryCollection[] newArray(int size) {
                    return new SnowplowGeometryCollection[size];
                }
            };
}
