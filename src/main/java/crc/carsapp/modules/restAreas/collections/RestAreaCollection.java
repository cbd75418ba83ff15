package crc.carsapp.modules.restAreas.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.tellme.restareas.ApproachingRestAreasCollection;
import crc.carsapp.modules.tellme.restareas.ApproachingRestAreasFactory;
import crc.carsapp.modules.tellme.restareas.ApproachingRestAreasModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to store objects of type RestArea.
 */
public class RestAreaCollection extends ModelCollection<RestArea>
        implements Parcelable, Fetchable.FetchableListener {
    /** Our log tag. */
    private static final String LOG_TAG = "RestAreaCollection";
    /** The Bundle key to set/extract the list of RestArea instances */
    private static final String REST_AREA_COLLECTION_REST_AREAS_KEY = "restAreas";

    /**
     * Parcelable Creator object. Used to create object instances
     * when unparcelling objects.
     */
    public static final Parcelable.Creator<RestAreaCollection> CREATOR =
            new Parcelable.Creator<RestAreaCollection>() {
                public RestAreaCollection createFromParcel(Parcel in) {
                    return new RestAreaCollection(in);
                }
                public RestAreaCollection[] newArray(int size) {
                    return new RestAreaCollection[size];
                }
            };


    // Cached to simplify searches of approaching rest areas.
    private List<ApproachingRestAreasModel> m_approachingRestAreaModels;
    // Used for reference in the fetchable callbacks.
    @NotNull
    private WeakReference<Context> m_context = new WeakReference<>(null);

    /**
     * Creates a new RestAreaCollection instance.
     */
    public RestAreaCollection() {
    }

    /**
     * This must mirror writeToParcel: one Bundle holding the list under the same key. The RestArea
     * class loader lets the Bundle unmarshal RestArea parcelables.
     */
    protected RestAreaCollection(Parcel in) {
        Bundle restAreasBundle = in.readBundle(RestArea.class.getClassLoader());
        ArrayList<RestArea> restAreasArray =
                restAreasBundle.getParcelableArrayList(REST_AREA_COLLECTION_REST_AREAS_KEY);
        setAllModels(restAreasArray);
    }

    @Override
    public void setAllModels(@NotNull List<RestArea> allModels) {
        // The list is copied, so later changes to the caller's list do not alter this collection.
        // The RestArea objects themselves are shared.
        m_models = new ArrayList<>(allModels.size());

        m_models.addAll(allModels);
        // The approaching models are rebuilt from the same input on every call. Any other way of
        // replacing m_models must rebuild them too, or the two fall out of step.
        m_approachingRestAreaModels = ApproachingRestAreasFactory.createApproachingRestAreasModels(allModels);
    }

    /**
     * Attempts to find a rest area by its id among the rest areas
     * currently in the collection.
     *
     * @param id A valid primary key identifier for the object
     *           to search for.
     * @return Returns null if no object has a matching id or
     * returns the RestArea object with the matching id.
     */
    @Nullable
    public RestArea findItemById(int id) {
    	RestArea resArea = null;
    	// This is a linear scan. With duplicate ids the first match in list order is returned.
    	Iterator<RestArea> restAreaIterator = m_models.iterator();
    	while (restAreaIterator.hasNext()) {
    		RestArea nextRestArea = restAreaIterator.next();
    		if (nextRestArea.getId() == id) {
    			resArea = nextRestArea;
    			break;
    		}
    	}
    	
    	return resArea;
    }

    /**
     * Gets a collection of RestArea objects that are
     * in the rectangular area defined by latitude/longitude
     * coordinates.
     *
     * Note that the latitude/longitude rectangle is defined
     * by two coordinates. The first position is the position of
     * the southwestern point of the rectangle. The second position
     * is the position of the northeastern point of the rectangle.
     *
     * @param searchBoundary A LatLngBounds instance with the LatLngBounds
     *                         arguments arranged according to the following:
     *                         - The southwest position of the rectangle.
     *                         - The northeast position of the rectangle.
     *                         This parameter is not checked for non-null.
     *                         A null object will result in a NullPointerException.
     * @return Returns a non-null collection of objects of type RestArea
     * which are within the specified rectangular space defined
     * by latitude/longitude coordinates in the searchBoundary
     * parameter.
     */
    @NotNull
    public RestAreaCollection getRestAreasInBounds(@NotNull LatLngBounds searchBoundary) {
        // The result is a new collection sharing the same RestArea instances. No match yields an
        // empty collection, never null.
        ArrayList<RestArea> restAreasInBounds = new ArrayList<>();

        for (RestArea restArea : this.m_models) {
            if (searchBoundary.contains(restArea.getPosition())) {
                restAreasInBounds.add(restArea);
            }
        }

        // Building it through setAllModels gives the new collection its own approaching models.
        RestAreaCollection restAreaCollectionInBounds = new RestAreaCollection();
        restAreaCollectionInBounds.setAllModels(restAreasInBounds);

        return restAreaCollectionInBounds;
    }

    @Override
    @Nullable
    public String getURL(@NotNull Context context) {
        return context.getString(R.string.tg_rest_area_api_base) + "/restAreas";
    }

    @Override
    @Nullable
    public CollectionUpdateData<RestArea> processJSONResponse(@NotNull ApiResponseWrapper apiResponse) {
        // This stays null when the request failed, the cast failed or the list was null, so
        // callers must handle a null update.
        CollectionUpdateData<RestArea> allUpdates = null;

        if (apiResponse.wasRequestSuccessful()) {
            ArrayList<RestArea> responseObjects = null;
            try {
                // The cast only checks for an ArrayList. Element types are not checked here.
                responseObjects = (ArrayList<RestArea>) apiResponse.getObjectArray();
            } catch (ClassCastException ex) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of RestArea instances");
            }

            if (responseObjects != null) {
                // Get the previous models for the collection update information.
                ArrayList<RestArea> previousModels = m_models;

                // Set the new models for this instance, which should represent
                // the results from the server in this method.
                setAllModels(responseObjects);

                // Sorts by RestArea's natural ordering. Because this runs after setAllModels, the
                // approaching models keep the response order. Only the internal copy is sorted,
                // not responseObjects.
                Collections.sort(m_models);

                // Populate the collection update with the new models, no changed models, and old models.
                allUpdates = new CollectionUpdateData<>(this.m_models, null, previousModels);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Null rest areas data returned from server.");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Server request for rest areas failed. Reason is " + apiResponse.getErrorMessage());
        }

        return allUpdates;
    }

    @Override
    public void fetch(@NotNull Context context) {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetching rest areas");
        m_context = new WeakReference<>(context.getApplicationContext());
        this.fetch(context, RestArea.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> queryParams) {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetching rest areas");
        m_context = new WeakReference<>(context.getApplicationContext());
        this.fetch(context, RestArea.class, queryParams, null);
    }


    @Override
    public void onFetchableUpdate(@NotNull Fetchable collection, @Nullable Object data) {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetching rest areas data");
        // Any update from an observed fetchable triggers a full refetch. The collection and data
        // arguments are ignored.
        this.fetch(m_context.get(), RestArea.class, null, null);
    }

    @Override
    public void onFetchableFailure(@NotNull Fetchable collection, int httpErrorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of rest area collection failed. Error code is " + httpErrorCode);
    }

    /**
     * Describes the kinds of special objects contained in this
     * Parcelable's marshaled representation. The current implementation
     * returns 0 per the Parcelable documentation.
     * @return Returns 0 per the Parcelable documentation.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Populates a passed in Parcel instance with flattened data from this object instance.
     * @param out A valid non-null Parcel instance to add the marshalled contents of this
     *            object instance into.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Store the list of RestArea items, which are Parcelable objects,
        // in a Bundle.
        Bundle restAreasBundle = new Bundle(1);

        // The key must match the one read in the Parcel constructor.
        restAreasBundle.putParcelableArrayList(REST_AREA_COLLECTION_REST_AREAS_KEY, this.m_models);

        out.writeBundle(restAreasBundle);
    }

    /**
     * Gets a list of rest areas that are after a linear reference on
     * a route and within the given distance of it.
     */
    @NotNull
    public ApproachingRestAreasCollection getRestAreasAfterLinearRefOnRoute(@NotNull String routeDesignator,
                                                                            double linearReference,
                                                                            double futureTimeSecondsToRestAreas) {
        List<RestArea> eligibleRestAreas = new ArrayList<>();

        for (RestArea area : m_models) {
            // Route designators must match exactly, including case.
            if (area.getRouteDesignator().equals(routeDesignator)) {
                // Every direction except SOUTH and WEST passes, so NORTH, EAST and any other enum
                // value are kept.
                if (area.getDirectionOfTravel() != RestArea.DirectionOfTravel.SOUTH
                        && area.getDirectionOfTravel() != RestArea.DirectionOfTravel.WEST) {
                    // With linearReference 100 and a limit of 25, areas with 100 < dotMiles <= 125
                    // qualify. An area at exactly 100 does not. The limit is compared directly
                    // against a mile difference.
                    if (area.getDotMiles() > linearReference) {
                        if (area.getDotMiles() - linearReference <= futureTimeSecondsToRestAreas) {
                            eligibleRestAreas.add(area);
                        }
                    }
                }
            }
        }
        // sort results by mile marker ascending
        return ApproachingRestAreasFactory.createApproachingRestAreasCollection(eligibleRestAreas)
                .sort(ApproachingRestAreasCollection.Comparing.ASCENDING_MILE_MARKER);
    }

    /**
     * Gets a list of rest areas that are before a linear reference on
     * a route and within the given distance of it.
     */
    @NotNull
    public ApproachingRestAreasCollection getRestAreasBeforeLinearRefOnRoute(@NotNull String routeDesignator,
                                                                             double linearReference,
                                                                             double futureTimeSecondsToRestAreas) {
        List<RestArea> eligibleRestAreas = new ArrayList<>();

        for (RestArea area : m_models) {
            if (area.getRouteDesignator().equals(routeDesignator)) {
                // This mirrors the method above: every direction except NORTH and EAST passes.
                if (area.getDirectionOfTravel() != RestArea.DirectionOfTravel.NORTH
                        && area.getDirectionOfTravel() != RestArea.DirectionOfTravel.EAST) {
                    // With linearReference 100 and a limit of 25, areas with 75 <= dotMiles < 100
                    // qualify. An area at exactly 100 does not.
                    if (linearReference > area.getDotMiles()) {
                        if (linearReference - area.getDotMiles() <= futureTimeSecondsToRestAreas) {
                            eligibleRestAreas.add(area);
                        }
                    }
                }
            }
        }
        // sort results by mile marker descending
        return ApproachingRestAreasFactory.createApproachingRestAreasCollection(eligibleRestAreas)
                .sort(ApproachingRestAreasCollection.Comparing.DESCENDING_MILE_MARKER);
    }

    /**
     * Gets the first (if any) rest area upstream of a rest area, i.e. the upstream
     * one with the smallest mile marker difference.
     * @return Returns null if no rest area is found.
     */
    @Nullable
    public ApproachingRestAreasModel getFirstUpstreamFromRestArea(@NotNull ApproachingRestAreasModel restArea) {
        // Starting at Integer.MAX_VALUE makes any qualifying difference smaller. If none
        // qualifies, the result stays null.
        int minimumMileDiff = 2147483647;
        ApproachingRestAreasModel foundArea = null;
        for (ApproachingRestAreasModel nextArea : m_approachingRestAreaModels) {
            if (nextArea.isUpstreamOfRestArea(restArea)) {
                int mileDiff = nextArea.getMileMarker() - restArea.getMileMarker();
                // The strict comparison keeps the first of equally near areas. That order is the
                // list order given to setAllModels.
                if (mileDiff < minimumMileDiff) {
                    minimumMileDiff = mileDiff;
                    foundArea = nextArea;
                }
            }
        }

        return foundArea;
    }

    /**
     * Gets the first (if any) rest area downstream of a rest area, i.e. the downstream
     * one with the smallest mile marker difference.
     * @return Returns null if no rest area is found.
     */
    @Nullable
    public ApproachingRestAreasModel getFirstDownstreamFromRestArea(@NotNull ApproachingRestAreasModel restArea) {
        int minimumMileDiff = 2147483647;
        ApproachingRestAreasModel foundArea = null;
        for (ApproachingRestAreasModel nextArea : m_approachingRestAreaModels) {
            if (nextArea.isDownstreamOfRestArea(restArea)) {
                // The subtraction is reversed from the upstream search: the candidate's mile
                // marker is subtracted from the reference area's.
                int mileDiff = restArea.getMileMarker() - nextArea.getMileMarker();
                // As upstream, ties keep the earliest area in list order.
                if (mileDiff < minimumMileDiff) {
                    minimumMileDiff = mileDiff;
                    foundArea = nextArea;
                }
            }
        }

        return foundArea;
    }

}
