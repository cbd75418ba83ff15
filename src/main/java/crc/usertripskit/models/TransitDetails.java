package crc.usertripskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.usertripskit.models.json.GoogleTransitAgency;
import crc.usertripskit.models.json.GoogleTransitDetails;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provide details that are used only for a {@link TripStep Trip step} if the trip step is travelling using transit.
 */
public class TransitDetails implements Parcelable {

    private static final String AGENCY_NAME_KEY = "name";
    private static final String AGENCY_URL_KEY = "url";
    private static final String GOOGLE_TRANSIT_DETAILS_KEY = "transitDetails";

    public static final Creator<TransitDetails> CREATOR = new Creator<TransitDetails>() {
        @Override
        public TransitDetails createFromParcel(@NotNull Parcel in) {
            return new TransitDetails(in);
        }

        @Override
        public TransitDetails[] newArray(int size) {
            return new TransitDetails[size];
        }
    };

    @Nullable
    private GoogleTransitDetails m_transitDetails;
    @NotNull
    private ArrayList<String> m_agencyName = new ArrayList<>();
    @NotNull
    private ArrayList<String> m_agencyURLs = new ArrayList<>();

    public TransitDetails() {

    }

    private TransitDetails(@NotNull Parcel parcel) {
        Bundle bundle = parcel.readBundle(TransitDetails.class.getClassLoader());
        m_transitDetails = bundle.getParcelable(GOOGLE_TRANSIT_DETAILS_KEY);
        m_agencyName = bundle.getStringArrayList(AGENCY_NAME_KEY);
        m_agencyURLs = bundle.getStringArrayList(AGENCY_URL_KEY);
    }

    /**
     * Creates the transit details based on the Google transit details.
     *
     * @param details The Google transit details to parse.
     */
    public TransitDetails(@NotNull GoogleTransitDetails details) {
        m_transitDetails = details;
        ArrayList<GoogleTransitAgency> agencies = details.getLine().getAgencies();
        m_agencyName = new ArrayList<>(agencies.size());
        m_agencyURLs = new ArrayList<>(agencies.size());
        for (GoogleTransitAgency agency: agencies) {
            m_agencyName.add(agency.getName());
            m_agencyURLs.add(agency.getUrl());
        }
    }

    /**
     * @return the full name of the transit line.
     */
    @NotNull
    public String getLongName() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getLine().getName();
    }

    /**
     * @return a more concise name of this transit line.
     */
    @NotNull
    public String getShortName() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getLine().getShortName();
    }

    /**
     * @return the stop's name where the step stops.
     */
    @NotNull
    public String getArrivalStop() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getArrivalStop().getName();
    }

    /**
     * @return the arrival time text.
     */
    @NotNull
    public String getArrivalTime() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getArrivalTime().getText();
    }

    /**
     * @return the stop's name where the step departs.
     */
    @NotNull
    public String getDepartureStop() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getDepartureStop().getName();
    }

    /**
     * @return the departure time text.
     */
    @NotNull
    public String getDepartureTime() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getDepartureTime().getText();
    }

    /**
     * @return the name of the agencies operating this line.
     */
    @NotNull
    public ArrayList<String> getAgencyNames() {
        return m_agencyName;
    }

    /**
     * @return the URL of the agencies operating this line.
     */
    @NotNull
    public ArrayList<String> getAgencyURLs() {
        return m_agencyURLs;
    }

    /**
     * @return the number of stops until disembarkation.
     */
    public double getNumberOfStops() {
        return  (m_transitDetails == null) ? 0 : m_transitDetails.getNumStops();
    }

    /**
     * @return the type of vehicle used for this step.
     */
    @NotNull
    public String getVehicleType() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getLine().getVehicle().getType();
    }

    /**
     * @return the transit line's headsign.
     */
    @NotNull
    public String getHeadSign() {
        return (m_transitDetails == null) ? "" : m_transitDetails.getHeadsign();
    }

    /**
     * @see Parcelable#describeContents
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        Bundle bundle = new Bundle(3);
        bundle.putParcelable(GOOGLE_TRANSIT_DETAILS_KEY, m_transitDetails);
        bundle.putStringArrayList(AGENCY_NAME_KEY, m_agencyName);
        bundle.putStringArrayList(AGENCY_URL_KEY, m_agencyURLs);
        parcel.writeBundle(bundle);
    }

    /**
     * Makes a deep copy of the transit details object.
     *
     * @return The deep copied transit details object.
     */
    @NotNull
    public TransitDetails copy() {
        TransitDetails transitDetails = new TransitDetails();

        if (m_transitDetails != null) {
            transitDetails.m_transitDetails = m_transitDetails.copy();

            ArrayList<String> agencyNames = new ArrayList<>(m_agencyName.size());
            for (String name: m_agencyName) {
                agencyNames.add(name);
            }
            transitDetails.m_agencyName = agencyNames;

            ArrayList<String> agencyURLs = new ArrayList<>(m_agencyURLs.size());
            for (String url: m_agencyURLs) {
                agencyURLs.add(url);
            }
            transitDetails.m_agencyURLs = agencyURLs;
        }

        return transitDetails;
    }
}
