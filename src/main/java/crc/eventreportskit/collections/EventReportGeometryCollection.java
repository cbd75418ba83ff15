/*
 * Fetches event reports lying along a GeoJSON geometry by POSTing a JSON body to the shared
 * controller's URL plus "/eventReports/geometryFilter". fetchEventsAlongGeometry builds the body
 * and queues the request on the inherited m_executorService. processJSONResponse runs on that
 * executor thread: it replaces m_models with converted EventReports and calls
 * notifyListenersOfUpdate, or calls notifyListenersOfError on failure. The list is neither sorted
 * nor diffed. Parceling stores the list in a Bundle under "eventReports", and restoring it always
 * leaves a non-null list.
 */
package crc.eventreportskit.collections;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.GeometryCollection;
import crc.apikit.NetworkingHelper;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.json.TGEventReport;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EventReportGeometryCollection extends GeometryCollection<EventReport> implements Parcelable {
    private static final String LOG_TAG = EventReportGeometryCollection.class.getSimpleName();
    private static final String EVENT_REPORT_GEOMETRY_COLLECTION_EVENT_REPORTS_KEY = "eventReports";

    public EventReportGeometryCollection() {
        super();
    }

    public void fetchEventsAlongGeometry(@NotNull ObjectNode geometry, @NotNull List<String> eventClassification) {
        final String urlString = EventReportsController.getSharedInstance().getURL() + "/eventReports/geometryFilter";
        // The body carries the geometry, a priority range from 0 to 10 inclusive, a padding and a
        // begin-date offset of 0, plus the classifications array.
        final ObjectNode queryParams = JsonNodeFactory.instance.objectNode();
        queryParams.set("geometry", geometry);          // The GeoJSON geometry
        queryParams.put("minPriority", 0);
        queryParams.put("maxPriority", 10);
        queryParams.put("geometryPadding", 0.001);      // in arc degrees. 0.001 degrees ~ 100 m
        queryParams.put("maxBeginDateOffset", 0);       // ONLY current events

        // Classifications are added in list order. An empty list sends an empty JSON array.
        ArrayNode eventClassStringsNode = queryParams.putArray("eventClassifications");
        for (String eventClassString : eventClassification) {
            eventClassStringsNode.add(eventClassString);
        }

        CrcLogger.LOG_INFO(LOG_TAG, "query params = " + queryParams.toString());

        // The request and processJSONResponse, and so the listener notifications, run on the
        // executor's thread rather than the caller's thread. queryParams is captured, so it must
        // not be changed after this call.
        m_executorService.execute(new Runnable() {
            @Override
            public void run() {
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPOSTRequest(urlString, queryParams, TGEventReport.class);
                processJSONResponse(responseWrapper);
            }
        });
    }

    public void processJSONResponse(@NotNull ApiResponseWrapper responseWrapper) {
        if (responseWrapper.wasRequestSuccessful()) {
            List<TGEventReport> newEvents;
            ArrayList<TGEventReport> castedResult = null;
            try {
                // Only the ArrayList type is checked here; each element's type is checked as the
                // loop reads it.
                castedResult = (ArrayList<TGEventReport>) responseWrapper.getObjectArray();
            } catch (ClassCastException cce) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of TGEventReports");
            }
            if (castedResult != null) {
                newEvents = castedResult;
                // Create list
                ArrayList<EventReport> transformedEvents = new ArrayList<>(newEvents.size());
                for (TGEventReport event : newEvents) {
                    EventReport eventReport = new EventReport(event);
                    transformedEvents.add(eventReport);
                }

                // The old list is replaced wholesale without keeping it, so listeners get no added
                // or removed detail, only an update notice.
                m_models = transformedEvents;

                CrcLogger.LOG_INFO(LOG_TAG, "Fetched " + m_models.size() + " events along our route");

                notifyListenersOfUpdate();
            } else {
                // A response that succeeded but could not be read as a list is reported to
                // listeners as an error, not as an empty update.
                notifyListenersOfError("Internal casting error FIXME");
            }
        } else {
            // The same error message that is logged is passed on to listeners.
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetched failed. Reason is " + responseWrapper.getErrorMessage());
            notifyListenersOfError(responseWrapper.getErrorMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int parcelCount = 1;
        Bundle bundle = new Bundle(parcelCount);

        bundle.putParcelableArrayList(EVENT_REPORT_GEOMETRY_COLLECTION_EVENT_REPORTS_KEY, m_models);

        dest.writeBundle(bundle);
    }

    private EventReportGeometryCollection(@NotNull Parcel in) {
        // The EventReport class loader lets the Bundle rebuild EventReport instances.
        Bundle bundle = in.readBundle(EventReport.class.getClassLoader());

        ArrayList<EventReport> models = bundle.getParcelableArrayList(EVENT_REPORT_GEOMETRY_COLLECTION_EVENT_REPORTS_KEY);
        // A missing key is replaced by an empty list, so m_models is never null after unparceling.
        if (models != null) {
            m_models = models;
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Models are null coming from parcel. Setting to empty list");
            m_models = new ArrayList<>(0);
        }
    }

    public static final Parcelable.Creator<EventReportGeometryCollection> CREATOR = new Parcelable.Creator<EventReportGeometryCollection>() {
        public EventReportGeometryCollection createFromParcel(Parcel in) {
            return new EventReportGeometryCollection(in);
        }

        public EventReportGeometryCollection[] newArray(int size) {
            return new EventReportGeometryCollection[size];
        }
    };
}
