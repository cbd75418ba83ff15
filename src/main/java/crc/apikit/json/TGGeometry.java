/*
 * Holds a geometry as a type string plus a Jackson ArrayNode of coordinates, and carries both
 * across Android parcels. writeToParcel packs them into a two-entry Bundle, turning the
 * coordinates into a JSON string with the shared static ObjectMapper. The private Parcel
 * constructor, reached through CREATOR, reads that Bundle back and parses the string into an
 * ArrayNode again. When the string is absent or cannot be parsed, the coordinates stay an empty
 * array and an error is logged; nothing is thrown to the caller.
 */
package crc.apikit.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import crc.apikit.CrcLogger;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TGGeometry implements Parcelable {
    private static final String LOG_TAG = "TGGeometry";

    private static final String GEOMETRY_COORDINATES_KEY    = "coordinates";
    private static final String GEOMETRY_TYPE_KEY           = "type";

    /**
     * A single mapper is shared by every instance and used for both serializing and parsing the
     * coordinates.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    public static final Parcelable.Creator<TGGeometry> CREATOR = new Parcelable.Creator<TGGeometry>() {
        @Override
        public TGGeometry createFromParcel(@NotNull Parcel in) {
            return new TGGeometry(in);
        }

        @Override
        public TGGeometry[] newArray(int size) {
            return new TGGeometry[size];
        }
    };

    @NotNull
    private String  m_type;

    //  This field should be ArrayNode (json only object)
    @NotNull
    private ArrayNode m_coordinates;

    public TGGeometry() {
        m_type          = "";
        m_coordinates   = JsonNodeFactory.instance.arrayNode();
    }

    /**
     * The type falls back to "" when its key is missing. The coordinates are preset to an empty
     * array before parsing, so a failed or skipped parse still leaves a non-null value.
     */
    private TGGeometry(@NotNull final Parcel in) {
        final Bundle b = in.readBundle(TGGeometry.class.getClassLoader());

        //  Grab the key value pairs
        m_type = b.getString(GEOMETRY_TYPE_KEY, "");
        String strJsonData = b.getString(GEOMETRY_COORDINATES_KEY);
        m_coordinates = JsonNodeFactory.instance.arrayNode();

        try {
            if (strJsonData != null) {
                //  Coordinates travel through the parcel as a JSON string
                m_coordinates = mapper.readValue(strJsonData.getBytes(), ArrayNode.class);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "no coordinates returned for our TGGeometry");
            }
        }
        catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to convert string to ArrayNode for coordinates");
        }
    }

    @NotNull
    public String getType() {
        return m_type;
    }
    public void setType(@NotNull final String type) {
        this.m_type = type;
    }

    @NotNull
    public ArrayNode getCoordinates() {
        return m_coordinates;
    }
    public void setCoordinates(@NotNull final ArrayNode coordinates) {
        this.m_coordinates = coordinates;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(@NotNull final Parcel parcel, final int i) {
        final Bundle outBundle = new Bundle(2);
        outBundle.putString(GEOMETRY_TYPE_KEY, m_type);
        try {
            CrcLogger.LOG_INFO(LOG_TAG, "Writing coordinates to Parcel");
            // If serialization throws, the coordinates key is never put. A reader of that parcel
            // then takes the null branch, logs the error and keeps an empty array.
            outBundle.putString(GEOMETRY_COORDINATES_KEY, mapper.writeValueAsString(m_coordinates));
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to write ArrayNode for coordinates to String");
        }
        // The Bundle keys written here must stay the same as the ones the Parcel constructor
        // reads.
        parcel.writeBundle(outBundle);
    }
}
