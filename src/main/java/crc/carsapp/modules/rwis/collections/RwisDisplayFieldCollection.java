/*
 * Loads the station display field settings from the RWIS configuration endpoint and lets callers
 * look up a field by name. A successful response replaces the held list and sets the loaded flag
 * that RwisCollection checks before deciding whether to fetch the fields again.
 * getTemperatureDisplayUnit uses the name lookup to return a unit string that is never null.
 * Parcelling keeps the field list under one bundle key.
 */
package crc.carsapp.modules.rwis.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.rwis.models.RwisDisplayField;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RwisDisplayFieldCollection extends ModelCollection<RwisDisplayField>
        implements Parcelable
{
    private static final String LOG_TAG = "RwisFieldDisplayCollection";

    private static final String RWIS_FIELD_DISPLAY_COLLECTION_FIELDS_KEY = "displayFields";

    /**
     * Set only in processJSONResponse after a list was parsed. A failed or uncastable response
     * leaves it as it was.
     */
    private boolean m_fieldsLoaded;

    public boolean fieldsHaveLoaded()
    {
        return m_fieldsLoaded;
    }

    public RwisDisplayFieldCollection()
    {
        m_fieldsLoaded = false;
    }

    /**
     * Restores the field list but not the loaded flag, which keeps Java's default of false.
     * RwisCollection will therefore fetch the fields again for a restored instance.
     */
    private RwisDisplayFieldCollection(@NotNull Parcel parcel)
    {
        Bundle bundle = parcel.readBundle(RwisDisplayField.class.getClassLoader());
        m_models = bundle.getParcelableArrayList(RWIS_FIELD_DISPLAY_COLLECTION_FIELDS_KEY);
    }

    @Override
    @Nullable
    public String getURL(@NotNull Context context)
    {
        return context.getString(R.string.tgrwis_api_base)+"/config/fieldsDisplay";
    }

    @Override
    public void fetch(@NotNull Context context)
    {
        // Both overloads request the same endpoint and parse into RwisDisplayField. This one
        // passes no parameters.
        super.fetch(context, RwisDisplayField.class, null, null);
    }

    @Override
    public void fetch(@NotNull Context context, @Nullable Map<String, String> params)
    {
        super.fetch(context, RwisDisplayField.class, params, null);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public CollectionUpdateData<RwisDisplayField> processJSONResponse
            (@NotNull ApiResponseWrapper apiResponseWrapper)
    {
        CollectionUpdateData<RwisDisplayField> updateData = null;

        if(apiResponseWrapper.wasRequestSuccessful())
        {
            ArrayList<RwisDisplayField> displayFields = null;
            try
            {
                displayFields = (ArrayList<RwisDisplayField>)apiResponseWrapper.getObjectArray();
            }
            catch(ClassCastException classCast)
            {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Unable to cast response to list of RwisDisplayField instances");
            }

            // A null list, from a failed cast or an empty payload, leaves the old fields and the
            // flag untouched and returns null update data.
            if(displayFields != null)
            {
                ArrayList<RwisDisplayField> oldFields = m_models;
                // The new list replaces the old one, and the old one is handed on in the update
                // data.
                m_models = displayFields;
                m_fieldsLoaded = true;

                updateData = new CollectionUpdateData<RwisDisplayField>(m_models, null,
                        oldFields);
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "No RWISFieldDisplay instances returned in our " +
                        "response");
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Request was not successful to retrieve RwisFieldDisplay. " +
                    "Reason is " + apiResponseWrapper.getErrorMessage());
        }

        return updateData;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(RWIS_FIELD_DISPLAY_COLLECTION_FIELDS_KEY, m_models);

        parcel.writeBundle(bundle);
    }

    public static final Creator<RwisDisplayFieldCollection> CREATOR = new Creator<RwisDisplayFieldCollection>()
    {

        @Override
        public RwisDisplayFieldCollection createFromParcel(Parcel source)
        {
            return new RwisDisplayFieldCollection(source);
        }

        @Override
        public RwisDisplayFieldCollection[] newArray(int size)
        {
            return new RwisDisplayFieldCollection[size];
        }
    };

    /**
     * Exact, case-sensitive match on the field name. The loop condition stops at the first match,
     * and null comes back when the list is null or nothing matches.
     */
    @Nullable
    public RwisDisplayField findRwisFieldDisplayWithName(@NotNull String fieldName)
    {
        RwisDisplayField desiredField = null;
        if(m_models != null)
        {
            for(int index = 0; index < m_models.size() && desiredField == null; index++)
            {
                RwisDisplayField displayField = m_models.get(index);
                if(displayField.getFieldName().equals(fieldName))
                {
                    desiredField = displayField;
                }
            }
        }

        return desiredField;
    }

    /**
     * Returns the unit used for displaying temperature
     */
    @NotNull
    public String getTemperatureDisplayUnit()
    {
        RwisDisplayField temperatureField = findRwisFieldDisplayWithName(
                "TEMP_AIR_TEMPERATURE");

        String unit = null;
        if(temperatureField != null)
        {
            unit = temperatureField.getUnitsDisplay();
        }

        // The fallback covers both an absent field and a field with no display units, so callers
        // always get a string.
        if(unit == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to find display units for temperature.");
            unit = "NOT FOUND";
        }

        return unit;
    }
}
