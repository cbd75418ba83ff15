/*
 * Fetches event reports from the shared controller's URL plus "/eventReports", turns each parsed
 * TGEventReport into an EventReport and keeps the result sorted. Both fetch overloads pass
 * TGEventReport.class to the inherited fetch. processJSONResponse swaps in the new list and
 * reports the whole old list as removed and the whole new list as added. The collection crosses
 * Android components as a Parcel holding one Bundle under "eventReports". FetchParamsBuilder
 * produces the string map that fetch(context, params) accepts: a bounding box, optional
 * classifications and a fixed date offset.
 */
package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.json.TGEventReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventReportCollection extends ModelCollection<EventReport> implements Parcelable {
    private static final String LOG_TAG = EventReportCollection.class.getSimpleName();

    private static final String EVENT_REPORTS_KEY = "eventReports";

    public EventReportCollection() {
        super();
    }

    @Override
    @Nullable
    public String getURL(@NotNull Context context) {
        // The context is ignored. A controller URL of B gives B/eventReports, so a null controller
        // URL would give "null/eventReports".
        return EventReportsController.getSharedInstance().getURL() + "/eventReports";
    }

    @Override
    public void fetch(@NotNull Context context) {
        // TGEventReport.class tells the inherited fetch which JSON type to parse the response
        // array into. Null is passed for both the params and the last argument.
        fetch(context, TGEventReport.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params) {
        fetch(context, TGEventReport.class, params, null);
    }

    @Override
    @Nullable
    public CollectionUpdateData<EventReport> processJSONResponse(@NotNull ApiResponseWrapper wrapper) {
        // The result stays null when the request failed or no list could be read, so callers must
        // handle null.
        CollectionUpdateData<EventReport> collectionUpdateData = null;
        if (wrapper.wasRequestSuccessful()) {
            ArrayList<TGEventReport> newEvents = null;
            try {
                // Because of erasure, only the ArrayList type is checked here; each element is
                // cast to TGEventReport as the loop below reads it.
                newEvents = (ArrayList<TGEventReport>) wrapper.getObjectArray();
            } catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to List of TGEventReports");
            }
            if (newEvents != null) {
                // Create new list
                ArrayList<EventReport> transformedEventList = new ArrayList<>(newEvents.size());
                for (TGEventReport event : newEvents) {
                    transformedEventList.add(new EventReport(event));
                }

                // Set list to our new one, sort it, and calc diff
                ArrayList<EventReport> oldDataSet = (ArrayList<EventReport>) m_models;
                m_models = transformedEventList;
                // The new list is sorted in place by EventReport's natural ordering, so listeners
                // and getters see it already ordered.
                Collections.sort(m_models);

                // The constructor order is (added, changed, removed). A report present in both
                // fetches therefore appears as one removal and one addition, never as a change.
                collectionUpdateData = new CollectionUpdateData<>(m_models, null, oldDataSet);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No events in our response from server");
            }
        }
        return collectionUpdateData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Bundle is sized for its single entry.
        int parcelCount = 1;
        Bundle bundle = new Bundle(parcelCount);

        // putParcelableArrayList needs an ArrayList of Parcelables, so m_models must be an
        // ArrayList whose EventReport items are Parcelable.
        bundle.putParcelableArrayList(EVENT_REPORTS_KEY, m_models);

        dest.writeBundle(bundle);
    }

    private EventReportCollection(@NotNull Parcel in) {
        // The EventReport class loader lets the Bundle rebuild EventReport instances when its
        // contents are unmarshalled.
        Bundle bundle = in.readBundle(EventReport.class.getClassLoader());

        // If the key is absent, getParcelableArrayList returns null and m_models becomes null.
        m_models = bundle.getParcelableArrayList(EVENT_REPORTS_KEY);
    }

    /**
     * Android requires this static CREATOR to rebuild the collection from a Parcel written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<EventReportCollection> CREATOR = new Parcelable.Creator<EventReportCollection>() {
        public EventReportCollection createFromParcel(Parcel in) {
            return new EventReportCollection(in);
        }

        public EventReportCollection[] newArray(int size) {
            return new EventReportCollection[size];
        }
    };

    public static class FetchParamsBuilder {
        @Nullable
        private List<String> m_eventClassifications;
        /**
         * The bounds default to 0.0 when no setter is called, which yields "[0.0,0.0,0.0,0.0]" in
         * toMap.
         */
        private double m_boundsMinLat;
        private double m_boundsMaxLat;
        private double m_boundsMinLon;
        private double m_boundsMaxLon;

        public FetchParamsBuilder() {
        }

        public FetchParamsBuilder setEventClassifications(@Nullable List<String> eventClassifications) {
            m_eventClassifications = eventClassifications;
            return this;
        }

        /**
         * The southwest corner fills the minimum latitude and longitude, and the northeast corner
         * fills the maximums.
         */
        public FetchParamsBuilder setBounds(@NotNull LatLngBounds bounds) {
            setSouthwest(bounds.southwest);
            setNortheast(bounds.northeast);
            return this;
        }

        public FetchParamsBuilder setSouthwest(double lat, double lon) {
            m_boundsMinLat = lat;
            m_boundsMinLon = lon;
            return this;
        }

        public FetchParamsBuilder setSouthwest(@NotNull LatLng latLng) {
            setSouthwest(latLng.latitude, latLng.longitude);
            return this;
        }

        public FetchParamsBuilder setNortheast(double lat, double lon) {
            m_boundsMaxLat = lat;
            m_boundsMaxLon = lon;
            return this;
        }

        public FetchParamsBuilder setNortheast(@NotNull LatLng latLng) {
            setNortheast(latLng.latitude, latLng.longitude);
            return this;
        }

        /**
         * Bounds are written longitude first. For example, southwest (10, 20), northeast (11, 21)
         * and classifications [a, b] give bounds "[20.0,10.0,21.0,11.0]" and eventClassifications
         * "a,b". maxBeginDateOffset is always "0".
         */
        public HashMap<String, String> toMap() {
            HashMap<String, String> paramMap = new HashMap<>(3);
            if (m_eventClassifications != null) {
                paramMap.put("eventClassifications", TextUtils.join(",", m_eventClassifications));
            }
            paramMap.put("bounds", "["
                    + m_boundsMinLon + ","
                    + m_boundsMinLat + ","
                    + m_boundsMaxLon + ","
                    + m_boundsMaxLat
                    + "]"
            );
            paramMap.put("maxBeginDateOffset", "0");
            return paramMap;
        }
    }
}
