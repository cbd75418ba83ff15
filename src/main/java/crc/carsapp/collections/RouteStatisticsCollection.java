package crc.carsapp.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.models.routes.RouteStatisticsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection that handles getting all of a routes Statistic models.
 */
public abstract class RouteStatisticsCollection extends ModelCollection<RouteStatisticsModel> implements Parcelable {

	//<editor-fold desc="Constants">

	private static final String LOG_TAG = "RouteStatisticsCollection";

	//</editor-fold>

	//<editor-fold desc="Object lifecycle">

	public RouteStatisticsCollection() {}

	/**
	 * Restores the models from the bundle written to the parcel.
	 * @param in the parcel to read from
	 */
	protected RouteStatisticsCollection(@NotNull Parcel in) {
		// The concrete subclass's class loader is used so the parcelled models can be recreated.
		// The key must match the one written in writeToParcel.
		Bundle b = in.readBundle(getClass().getClassLoader());

		m_models = b.getParcelableArrayList("routeStatisticsModels");
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle(1);

        b.putParcelableArrayList("routeStatisticsModels", m_models);

        dest.writeBundle(b);
    }

	//</editor-fold>

	//<editor-fold desc="ModelCollection override">

	/**
	 * Fetches a list of route statistics.
	 *
	 * @param context The apps context.
	 */
	@Override
	public void fetch(@NotNull Context context) {
		// Calls the base fetch directly, so the fixed offset and road classification parameters
		// added by the other overload are not sent.
		fetch(context, RouteStatisticsModel.class, null, null);
	}

	/**
	 * Fetches a list of route statistics.
	 *
	 * @param context The apps context.
	 * @param params Query parameters.
	 */
	@Override
	public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {

		if (params == null) {
			params = new HashMap<>(2);
		}
		// These keys are written into the caller's map, overriding any values it already holds for
		// them.
		params.put("maxBeginDateOffset", "0");
		params.put("maxRoadClassification", "2");

		fetch(context, RouteStatisticsModel.class, params, null);
	}

	/**
	 * Converts the JSON response from ApiResponseWrapper to a sorted list of route statistics models.
	 */
	@Override
	public @Nullable CollectionUpdateData<RouteStatisticsModel> processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {
		CollectionUpdateData<RouteStatisticsModel> updateData = null;
		if (responseWrapper.wasRequestSuccessful()) {
			ArrayList<RouteStatisticsModel> routeModels = null;
			try {
				// The cast is unchecked: only a result that is not an ArrayList throws here, and
				// element types are not verified.
				routeModels = (ArrayList<RouteStatisticsModel>)responseWrapper.getObjectArray();
			} catch (ClassCastException e) {
				CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of RouteStatisticsModels");
			}
			if (routeModels != null) {
				// Models are sorted by RouteStatisticsModel's natural ordering before being
				// stored.
				Collections.sort(routeModels);
				// The previous list is kept so the update data carries both the old and new lists.
				// On any failure this returns null and m_models is unchanged.
				ArrayList<RouteStatisticsModel> lastFetchedList = m_models;
				m_models = routeModels;
				updateData = new CollectionUpdateData<>(m_models, null, lastFetchedList);
			}
			else {
				CrcLogger.LOG_ERROR(LOG_TAG, "RouteStatisticsModel array list is NULL. Cannot process");
			}
		} else {
			String errorMsg = responseWrapper.getErrorMessage();
			CrcLogger.LOG_ERROR(LOG_TAG, "Request for RouteStatisticsModel was not successful. Reason is " + errorMsg);
		}
		return updateData;
	}

	//</editor-fold>
}
