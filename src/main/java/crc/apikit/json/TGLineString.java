/*
 * Models a line-string geometry as a type string and a list of points, each point a list of
 * doubles ordered longitude then latitude. The ArrayList<LatLng> constructor builds that form from
 * map points, and asLatLngArray converts it back by swapping the order. Parceling mixes two
 * formats: writeToParcel writes a Bundle that holds only the type, then writes a raw point count
 * and length-prefixed doubles straight to the parcel. The private Parcel constructor must read in
 * exactly that order. copy duplicates the outer list but shares the inner point lists.
 */
package crc.apikit.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TGLineString implements Parcelable {
    private static final String LOG_TAG = "LineString";

    private static final String LINE_TYPE_KEY = "type";
    /**
     * Every constructor ends with this value as the type. It is also the fallback when a parcelled
     * Bundle has no type key.
     */
    private static final String LINE_STRING_TYPE = "LineString";

    public static final Parcelable.Creator<TGLineString> CREATOR = new Parcelable.Creator<TGLineString>() {
        @Override
        public TGLineString createFromParcel(@NotNull Parcel in) {
            return new TGLineString(in);
        }

        @Override
        public TGLineString[] newArray(int size) {
            return new TGLineString[size];
        }
    };

    @NotNull
    private String m_type;
    @NotNull
    private List<List<Double>>  m_coordinates;

    /**
     * The type is first set to "" and then overwritten, so a new instance always reports
     * "LineString".
     */
    public TGLineString() {
        m_type          = "";
        m_coordinates   =   new ArrayList<List<Double>>();
        m_type = LINE_STRING_TYPE;
    }

    private TGLineString(@NotNull Parcel in) {
        final Bundle b = in.readBundle(TGLineString.class.getClassLoader());

        // Properties
        m_type = b.getString(LINE_TYPE_KEY, LINE_STRING_TYPE);

        // Coordinates array
        CrcLogger.LOG_ERROR(LOG_TAG, "Reconstructing our station report raw data fields into hash map");
        m_coordinates = new ArrayList<List<Double>>();

        // This read must come after the Bundle read, matching the write order. A count of 0 gives
        // an empty list. For example, one point is stored as int 1, int 2, lon, lat.
        int lineStringCnt = in.readInt();
        for (int i = 0; i < lineStringCnt; i++) {
            // Each point carries its own length, so points with other than two values are rebuilt
            // as they were written.
            int entryCount = in.readInt();
            ArrayList<Double>  lineStringRawData = new ArrayList<Double>(entryCount);
            for (int j = 0; j < entryCount; j++) {
                double rawDataDouble = in.readDouble();
                lineStringRawData.add(rawDataDouble);
            }
            m_coordinates.add(lineStringRawData);
        }
    }

    /**
     * For example, LatLng(45.0, -122.0) is stored as [-122.0, 45.0].
     */
    public TGLineString(@NotNull ArrayList<LatLng> lineString) {
        m_type = LINE_STRING_TYPE;
        List<List<Double>> rawData  = new ArrayList<>(
                lineString.size());

        for (LatLng pointLatLng : lineString) {
            ArrayList<Double> latLngRawData = new ArrayList<>(2);
            latLngRawData.add(pointLatLng.longitude);
            latLngRawData.add(pointLatLng.latitude);
            rawData.add(latLngRawData);
        }
        m_coordinates = rawData;
    }

    @NotNull
    public String getType() {
        return m_type;
    }
    public void setType(@NotNull final String m_type) {
        this.m_type = m_type;
    }

    @NotNull
    public List<List<Double>> getCoordinates() {
        return m_coordinates;
    }
    public void setCoordinates(final List<List<Double>> coordinates) {
        this.m_coordinates = coordinates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*
        This works in conjunction with the from Parcel above
     */
    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        final Bundle outBundle = new Bundle();
        outBundle.putString(LINE_TYPE_KEY, m_type);
        parcel.writeBundle(outBundle);

        // Coordinates
        parcel.writeInt(m_coordinates.size());

        for (int lineStringIndex = 0; lineStringIndex < m_coordinates.size(); lineStringIndex++) {
            List<Double> lineStringEntry = m_coordinates.get(lineStringIndex);
            parcel.writeInt(lineStringEntry.size());
            for (Double pointData : lineStringEntry) {
                // Each Double is unboxed here, so every element must be non-null.
                parcel.writeDouble(pointData);
            }
        }
    }

    @NotNull
    public ArrayList<LatLng> asLatLngArray() {
        ArrayList<LatLng>   latLngArray = new ArrayList<LatLng>(m_coordinates.size());

        for (List<Double> coord : m_coordinates) {
            // Points without exactly two values are logged and skipped, so the result can be
            // shorter than the stored list. A [lon, lat, alt] entry, for example, is dropped.
            if (coord.size() == 2) {
                // Index 1 holds latitude and index 0 holds longitude, the reverse of LatLng's
                // argument order.
                LatLng pointLatLng = new LatLng(coord.get(1), coord.get(0));
                latLngArray.add(pointLatLng);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "List of coordinates does not contain a lat/lon pair");
            }
        }
        return latLngArray;
    }

    @NotNull
    public TGLineString copy() {
        // The no-arg constructor sets the type to "LineString", and setType then replaces it with
        // this instance's type.
        TGLineString lineStringCopy = new TGLineString();

        lineStringCopy.setType(m_type);

        List<List<Double>>  lineStringPointsCopy = new ArrayList<>(m_coordinates.size());
        // The copy is shallow. Adding or removing points in the copy leaves the original alone,
        // but changing a value inside a shared point list shows in both.
        lineStringPointsCopy.addAll(m_coordinates);
        lineStringCopy.setCoordinates(lineStringPointsCopy);

        return  lineStringCopy;
    }
}
