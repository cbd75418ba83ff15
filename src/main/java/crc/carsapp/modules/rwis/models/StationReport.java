package crc.carsapp.modules.rwis.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.CrcLogger;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoJSONGeometryFactory;
import crc.apikit.json.TGGeometry;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.rwis.collections.RwisDisplayFieldCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A station's report. It is parcelled as one Bundle followed by the raw data map written entry by
 * entry, so the Parcel constructor must read both in the same order that writeToParcel writes
 * them.
 */
@SuppressWarnings("unused")
public class StationReport implements Parcelable {

    //region Variables & Defaults

    private final String LOG_TAG = "Station Report";
    /**
     * Set once: to the creation time by the public constructor, or to the parcelled value (zero if
     * absent) when unparcelled.
     */
    private final long m_stationDataLoadedTimestamp;
    private int m_stationId;
    @NotNull
    private String m_name = "";
    @NotNull
    private String m_stationIdentifier = "";
    @NotNull
    private RwisLocation m_location = new RwisLocation();
    private long m_lastUpdated;
    @NotNull
    private ArrayList<String> m_topFields = new ArrayList<>();
    @NotNull
    private ArrayList<RwisAlert> m_alerts = new ArrayList<>();
    @NotNull
    private HashMap<String, ArrayList<EssValue>> m_dataFields = new HashMap<>();
    @Nullable
    private ArrayList<EssField> m_stationReportDataList; // A list of all of the data fields with valid values
    @NotNull
    private String m_temperatureUnitDisplay = "";
    @Nullable
    private GeoJSONGeometry m_geometry;
    @Nullable
    private Camera m_nearbyCamera;
    private long m_dataUpdatedTimestamp;

    //endregion

    //region Constants

    private static final String STATION_ID_KEY = "id";
    private static final String STATION_TEMPERATURE_UNIT_KEY = "temperatureUnit";
    private static final String STATION_NEARBY_CAMERA_KEY = "nearbyCamera";
    private static final String STATION_NAME_KEY = "name";
    private static final String STATION_TOP_FIELDS_KEY = "topFields";
    private static final String STATION_IDENTIFIER_KEY = "stationIdentifier";
    private static final String STATION_LAST_UPDATED_KEY = "lastUpdated";
    private static final String STATION_DATA_UPDATED_KEY = "dataUpdated";
    private static final String STATION_DATA_LOADED_TIMESTAMP = "stationDataLoaded";
    private static final String STATION_LOCATION_KEY = "location";
    private static final String STATION_GEOMETRY_KEY = "geometry";
    private static final String STATION_CONVERTED_DATA_FIELDS_KEY = "convertedData";
    private static final String STATION_ALERTS_KEY = "alerts";

    //endregion

    public StationReport() {

        m_stationDataLoadedTimestamp = Calendar.getInstance().getTimeInMillis();

    }

    //region Parcelable implementation

    public static final Creator<StationReport> CREATOR = new Creator<StationReport>() {
        @Override
        public StationReport createFromParcel(@NotNull Parcel in) {
            return new StationReport(in);
        }

        @Override
        public StationReport[] newArray(int size) {
            return new StationReport[size];
        }
    };

    /**
     * Reconstruct the station report from a Parcel Object
     * @param in The parcelable object to reconstruct the StationReport from
     */
    private StationReport(@NotNull Parcel in) {

        // The Bundle is read first because writeToParcel writes it before the raw data map.
        // Missing or null strings come back as empty strings.
        Bundle bundleWithNoParcelables = in.readBundle(StationReport.class.getClassLoader());
        m_stationId = bundleWithNoParcelables.getInt(STATION_ID_KEY);
        m_name = bundleWithNoParcelables.getString(STATION_NAME_KEY, "");
        m_stationIdentifier = bundleWithNoParcelables.getString(STATION_IDENTIFIER_KEY, "");
        m_location = bundleWithNoParcelables.getParcelable(STATION_LOCATION_KEY);
        m_lastUpdated = bundleWithNoParcelables.getLong(STATION_LAST_UPDATED_KEY);
        m_topFields = bundleWithNoParcelables.getStringArrayList(STATION_TOP_FIELDS_KEY);
        m_alerts = bundleWithNoParcelables.getParcelableArrayList(STATION_ALERTS_KEY);
        m_geometry = bundleWithNoParcelables.getParcelable(STATION_GEOMETRY_KEY);
        m_dataUpdatedTimestamp = bundleWithNoParcelables.getLong(STATION_DATA_UPDATED_KEY, 0);
        m_stationReportDataList = bundleWithNoParcelables.getParcelableArrayList(STATION_CONVERTED_DATA_FIELDS_KEY);
        m_temperatureUnitDisplay = bundleWithNoParcelables.getString(STATION_TEMPERATURE_UNIT_KEY, "");
        m_nearbyCamera = bundleWithNoParcelables.getParcelable(STATION_NEARBY_CAMERA_KEY);
        m_stationDataLoadedTimestamp = bundleWithNoParcelables.getLong(STATION_DATA_LOADED_TIMESTAMP, 0);


        CrcLogger.LOG_ERROR(LOG_TAG, "Reconstructing our station report raw data fields into hash map");
        m_dataFields = new HashMap<>();
        // Reads the raw map as written: the entry count, then for each entry the key, the value
        // count and each value. Any change to the writer's layout must be mirrored here, or every
        // later read is misaligned.
        int size = in.readInt();
        for(int i = 0; i < size; i++){
            String key = in.readString();
            int valuesSize = in.readInt();
            ArrayList<EssValue> list = new ArrayList<>(valuesSize);
            for(int j = 0; j < valuesSize; j++){
                EssValue value = in.readParcelable(EssValue.class.getClassLoader());
                list.add(value);
            }
            m_dataFields.put(key, list);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {

        Bundle b = new Bundle(11);
        b.putInt(STATION_ID_KEY, m_stationId);
        b.putString(STATION_NAME_KEY, m_name);
        b.putString(STATION_IDENTIFIER_KEY, m_stationIdentifier);
        b.putParcelable(STATION_LOCATION_KEY, m_location);
        b.putLong(STATION_LAST_UPDATED_KEY, m_lastUpdated);
        b.putStringArrayList(STATION_TOP_FIELDS_KEY, m_topFields);
        // The filtered, converted field list is parcelled too, so a restored report keeps its
        // display values without running filterStationData again.
        b.putParcelableArrayList(STATION_CONVERTED_DATA_FIELDS_KEY, m_stationReportDataList);
        b.putParcelableArrayList(STATION_ALERTS_KEY, m_alerts);
        b.putParcelable(STATION_GEOMETRY_KEY, m_geometry);
        b.putLong(STATION_DATA_UPDATED_KEY, m_dataUpdatedTimestamp);
        b.putString(STATION_TEMPERATURE_UNIT_KEY, m_temperatureUnitDisplay);
        b.putParcelable(STATION_NEARBY_CAMERA_KEY, m_nearbyCamera);
        b.putLong(STATION_DATA_LOADED_TIMESTAMP, m_stationDataLoadedTimestamp);
        dest.writeBundle(b);

        // The raw data fields are written after the bundle as key, count, values
        dest.writeInt(m_dataFields.size());
        // HashMap order is arbitrary, but the reader puts each entry back by key, so order does
        // not matter. Every value list must be non-null.
        for(Map.Entry<String, ArrayList<EssValue>> entry : m_dataFields.entrySet()){
            dest.writeString(entry.getKey());
            ArrayList<EssValue> values = entry.getValue();
            dest.writeInt(values.size());
            for(EssValue value : values){
                dest.writeParcelable(value, 0);
            }
        }


    }


    //endregion


    //region General Getters & Setters

    /**
     * The Id of the station, conforms to the CARS code of 'id'
     * @return The station's id
     */
    @JsonProperty("id")
    public int getStationId() {
        return m_stationId;
    }

    public void setStationId(int id) {
        m_stationId = id;
    }

    /**
     * The name of the station
     * @return name of the station
     */
    @NotNull
    public String getName() {
        return m_name;
    }

    public void setName(@NotNull String name) {
        m_name = name;
    }

    /**
     * The identifier of the station
     * @return station identifier
     */
    @NotNull
    public String getStationIdentifier() {
        return m_stationIdentifier;
    }

    /**
     *
     * @param stationIdentifier The identifier for the station
     */
    public void setStationIdentifier(@NotNull String stationIdentifier) {
        m_stationIdentifier = stationIdentifier;
    }

    /**
     * Get the RwisLocation object.  Contains route ids, lat/lon, cities etc... etc...
     * @return RwisLocation object for this station
     */
    @NotNull
    public RwisLocation getLocation() {
        return m_location;
    }

    public void setLocation(@NotNull RwisLocation location) {
        m_location = location;
    }

    public long getLastUpdated() {
        return m_lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        m_lastUpdated = lastUpdated;
    }

    @NotNull
    public ArrayList<String> getTopFields() {
        return m_topFields;
    }

    public void setTopFields(@NotNull ArrayList<String> topFields) {
        m_topFields = topFields;
    }

    /**
     * Returns the map itself, so changes to it show up in the next filterStationData call.
     */
    @NotNull
    public HashMap<String, ArrayList<EssValue>> getData() {
        return m_dataFields;
    }

    public void setData(@NotNull HashMap<String, ArrayList<EssValue>> data) {
        m_dataFields = data;
    }

    @NotNull
    public ArrayList<RwisAlert> getAlerts() {
        return m_alerts;
    }

    public void setAlerts(@NotNull ArrayList<RwisAlert> alerts) {
        m_alerts = alerts;
    }

    @JsonIgnore
    public @Nullable GeoJSONGeometry getGeometry(){
        return m_geometry;
    }

    /**
     * Incoming JSON geometry is converted to a GeoJSONGeometry by the factory; the getter is
     * excluded from JSON.
     */
    public void setGeometry(@NotNull TGGeometry geometry){
        m_geometry = GeoJSONGeometryFactory.createGeoJSONGeometryFromJSONObject(geometry);
    }

    @JsonProperty("dataUpdated")
    public long getDataLastUpdatedTimestamp() {
        return m_dataUpdatedTimestamp;
    }

    public void setDataLastUpdatedTimestamp(long dataUpdatedTimestamp) {
        m_dataUpdatedTimestamp = dataUpdatedTimestamp;
    }

    @JsonIgnore
    public @Nullable Camera getNearbyCamera(){
        return m_nearbyCamera;
    }

    public void setNearbyCamera(Camera camera) {
        CrcLogger.LOG_INFO(LOG_TAG, "Setting camera for station " + m_stationIdentifier);
        m_nearbyCamera = camera;
    }

    @JsonIgnore
    public void setTemperatureDisplay(@NotNull String unit) {
        m_temperatureUnitDisplay = unit;
    }

    @JsonIgnore
    @Nullable
    public ArrayList<EssField> getStationReportDataList(){
        return m_stationReportDataList;
    }

    public void setStationReportDataList(@NotNull ArrayList<EssField> dataList){
        m_stationReportDataList = dataList;
    }


    //endregion

    /**
     * Iterate through our hash map, converting all raw values into the desired display value
     *
     * @param displayFieldCollection RwisDisplayFieldCollection object with data field display info for each field
     * @param converter RwisValueConverter which performs the raw to user friendly data conversion
     */
    public void filterStationData(@NotNull RwisDisplayFieldCollection displayFieldCollection, @NotNull RwisValueConverter converter, @NotNull Context context){

        // Rebuilt from scratch on each call. The result follows the order of the display field
        // collection, and raw fields with no display field are left out.
        ArrayList<EssField> validDataFields = new ArrayList<>();

        // Run through our possible display fields and look up the station's values for each
        for (RwisDisplayField displayField : displayFieldCollection.getAllModels()) {

            String fieldName = displayField.getFieldName();
            ArrayList<EssValue> dataValueList = m_dataFields.get(fieldName);
            if (dataValueList != null) {
                EssField dataField = new EssField();
                dataField.setName(fieldName);
                dataField.setFieldValues(dataValueList);
                // Only fields whose values pass the display field's validity check get a display
                // name and a converted value; the rest are dropped.
                if(dataField.hasValidData(displayField)) {
                    dataField.setDisplayName(displayField.getDisplayName());
                    dataField.setConvertedDisplayValue(converter.convertValueForEssNtcipField(dataField, displayFieldCollection, context));
                    validDataFields.add(dataField);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Data field " + dataField.getName() + " does not have a valid value. Filtering it");
                }
            }else {
                CrcLogger.LOG_INFO(LOG_TAG, "Station " + getName() + " does not have a data field for " + displayField.getFieldName());
            }

        }

        m_stationReportDataList = validDataFields;
        // The unit is set even when no field is kept, so stationTemperature can still show "--"
        // with the unit.
        setTemperatureDisplay(displayFieldCollection.getTemperatureDisplayUnit());

    }

    /**
     * Check to see if the Temperature reported by the Station is below freezing
     * @return False only if the station reports a valid TEMP_AIR_TEMPERATURE above zero, true otherwise
     */
    public boolean isStationBelowFreezing(){
        // Starts true, so a missing or invalid temperature counts as below freezing.
        boolean rslt = true;
        EssValue temperature = getAirTemperature();
        if(temperature != null && temperature.getValidValue()) {
            // Convert our raw value into a number.
            String rawValue = temperature.getRawValue();
            // A null raw value counts as zero, which is not above freezing; a non-numeric one
            // makes Double.valueOf throw.
            double tempValue = rawValue == null ? 0.0d : Double.valueOf(rawValue);
            // Scale the raw value down by ten and compare it against zero
            tempValue /= 10;
            // For example, a raw 15 gives 1.5 and is above freezing, while a raw 0 or -3 is not.
            if (tempValue > 0) {
                rslt = false;
            }
        }
        return rslt;

    }

    /**
     * Get the station temperature if it exists, "--" + TemperatureUnit if it does not
     * @return Display friendly temperature for the station
     */
    @NotNull
    public String stationTemperature(){
        // Looks only in the filtered list, so before filterStationData has run this always returns
        // "--" with the current unit, which is empty by default.
        EssField tempField = findFieldWithName("TEMP_AIR_TEMPERATURE");
        String temperature = tempField != null ? tempField.getConvertedDisplayValue() : null;
        if(temperature == null) {
            temperature = "--" + m_temperatureUnitDisplay;
        }
        return temperature;
    }

    /**
     * Check to see if the station has any alerts
     *
     * @return True if this station has alerts, false if not
     */
    public boolean stationHasAlerts(){
        return !m_alerts.isEmpty();
    }

    /**
     * Check to see if the station has valid temperature data
     *
     * @return True if the temperature data from the station is valid, false if not
     */
    public boolean stationHasValidTemperatureData(){
        boolean rslt = false;
        EssValue temperature = getAirTemperature();
        if(temperature != null){
            if(temperature.getValidValue())
                rslt = true;
        }
        return rslt;
    }

    /**
     * Check to see if the station has any data fields with valid values
     *
     * @return True if the station has data fields, false if not
     */
    public boolean stationHasData(){
        // Counts only fields kept by filterStationData; false before it has run.
        return m_stationReportDataList != null && m_stationReportDataList.size() != 0;
    }

    @Nullable
    private EssValue getAirTemperature(){

        // Only the first value of the filtered air temperature field is used. The result is null
        // when filterStationData has not run or the field was filtered out.
        EssValue airTemperature = null;
        EssField temperatureField = findFieldWithName("TEMP_AIR_TEMPERATURE");
        if(temperatureField != null && temperatureField.getFieldValues() != null)
            airTemperature = temperatureField.getFieldValues().get(0);
        return airTemperature;

    }


    /**
     * Iterate over the data fields for this station looking for a field with the specified name
     * @param fieldName Name of the field you are looking for
     * @return The field with the specified name, null if the field does not exist
     */
    @Nullable
    public EssField findFieldWithName(@NotNull String fieldName){
        EssField field = null;
        // Linear scan of the filtered list; the first field whose name matches exactly is
        // returned.
        if(m_stationReportDataList != null) {
            for (int i = 0; i < m_stationReportDataList.size() && field == null; i++) {
                EssField listItem = m_stationReportDataList.get(i);
                if (listItem.getName().equals(fieldName))
                    field = listItem;
            }
        }
        return field;
    }

    /**
     * Check to see if this station field has a value which is part of an alert for the station.
     *
     * @param field The EssField that we're looking for
     * @return True if the provided field is part of an alert, false if not
     */
    public boolean isFieldPartOfAlert(@NotNull EssField field){
        // A field is part of an alert when any alert lists its name exactly among its trigger
        // fields; alerts with no list are skipped.
        boolean fieldInAlert = false;
        ArrayList<RwisAlert> alerts = getAlerts();
        for(int i = 0; i < alerts.size() && !fieldInAlert; i++){
            List<String> listOfAlertFields = alerts.get(i).getFieldsThatTriggerAlert();
            if(listOfAlertFields != null) {
                for (int idx = 0; idx < listOfAlertFields.size() && !fieldInAlert; idx++) {
                    String listField = listOfAlertFields.get(idx);
                    if (listField.equals(field.getName()))
                        fieldInAlert = true;
                }
            }
        }
        return fieldInAlert;


    }

}
