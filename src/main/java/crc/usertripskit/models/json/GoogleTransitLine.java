/*
 * Describes a transit line: its name, short name, colours, url, icon, operating agencies and
 * vehicle type, bound from JSON by Jackson and passed between Android components as a Parcelable.
 * writeToParcel writes each field into a Bundle under a snake_case key, and the private Parcel
 * constructor reads the same keys. The agency list goes through putParcelableArrayList and
 * getParcelableArrayList, so each GoogleTransitAgency is rebuilt by its own CREATOR. copy() builds
 * a fresh agency list and copies each entry, so the copy's list can be edited without touching the
 * original.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "CanBeFinal"})
public class GoogleTransitLine implements Parcelable {
    public static final Creator<GoogleTransitLine> CREATOR = new Creator<GoogleTransitLine>() {
        @Override
        public GoogleTransitLine createFromParcel(@NotNull Parcel in) {
            return new GoogleTransitLine(in);
        }

        @Override
        public GoogleTransitLine[] newArray(int size) {
            return new GoogleTransitLine[size];
        }
    };

    @NotNull
    private String m_name = "";
    @NotNull
    private String m_shortName = "";
    @NotNull
    private String m_color = "";
    // Starts empty, so a line whose JSON has no agencies key still yields a usable list, and an
    // empty list comes back through the Bundle as an empty list.
    @NotNull
    private ArrayList<GoogleTransitAgency> m_agencies = new ArrayList<>();
    @NotNull
    private String m_url = "";
    @NotNull
    private String m_icon = "";
    @NotNull
    private String m_textColor = "";
    @NotNull
    private GoogleVehicleType m_vehicle = new GoogleVehicleType();

    public GoogleTransitLine() {
    }

    private GoogleTransitLine(@NotNull Parcel in) {
        // The class loader lets the Bundle find GoogleTransitAgency and GoogleVehicleType when it
        // unmarshals the list and the vehicle.
        Bundle bundle = in.readBundle(GoogleTransitLine.class.getClassLoader());

        m_name = bundle.getString("name", "");
        m_shortName = bundle.getString("short_name", "");
        m_color = bundle.getString("color", "");
        // The list and vehicle reads take no default, so they come back null when their keys are
        // absent, unlike the string reads, which fall back to "".
        m_agencies = bundle.getParcelableArrayList("agencies");
        m_url = bundle.getString("url", "");
        m_icon = bundle.getString("icon", "");
        m_textColor = bundle.getString("text_color", "");
        m_vehicle = bundle.getParcelable("vehicle");
    }

    @NotNull
    public String getName() {
        return m_name;
    }

    public void setName(@NotNull String name) {
        m_name = name;
    }

    @JsonProperty("short_name")
    @NotNull
    public String getShortName() {
        return m_shortName;
    }

    public void setShortName(@NotNull String shortName) {
        m_shortName = shortName;
    }

    @NotNull
    public String getColor() {
        return m_color;
    }

    public void setColor(@NotNull String color) {
        m_color = color;
    }

    @NotNull
    public ArrayList<GoogleTransitAgency> getAgencies() {
        return m_agencies;
    }

    public void setAgencies(@NotNull ArrayList<GoogleTransitAgency> agencies) {
        m_agencies = agencies;
    }

    @NotNull
    public String getUrl() {
        return m_url;
    }

    public void setUrl(@NotNull String url) {
        m_url = url;
    }

    @NotNull
    public String getIcon() {
        return m_icon;
    }

    public void setIcon(@NotNull String icon) {
        m_icon = icon;
    }

    @JsonProperty("text_color")
    @NotNull
    public String getTextColor() {
        return m_textColor;
    }

    public void setTextColor(@NotNull String textColor) {
        m_textColor = textColor;
    }

    @NotNull
    public GoogleVehicleType getVehicle() {
        return m_vehicle;
    }

    public void setVehicle(@NotNull GoogleVehicleType vehicle) {
        m_vehicle = vehicle;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public GoogleTransitLine copy() {
        GoogleTransitLine copy = new GoogleTransitLine();
        copy.m_name = m_name;
        copy.m_shortName = m_shortName;
        copy.m_color = m_color;
        // Sizing the new list to the source avoids regrowth: for example, three agencies give a
        // list of capacity 3 that holds three fresh copies.
        copy.m_agencies = new ArrayList<>(m_agencies.size());
        for (GoogleTransitAgency agency : m_agencies) {
            copy.m_agencies.add(agency.copy());
        }
        copy.m_url = m_url;
        copy.m_icon = m_icon;
        copy.m_textColor = m_textColor;
        // The vehicle goes through GoogleVehicleType.copy() instead of having its reference
        // assigned, just as the agencies go through their copy().
        copy.m_vehicle = m_vehicle.copy();

        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(8);
        bundle.putString("name", m_name);
        bundle.putString("short_name", m_shortName);
        bundle.putString("color", m_color);
        bundle.putParcelableArrayList("agencies", m_agencies);
        bundle.putString("url", m_url);
        bundle.putString("icon", m_icon);
        bundle.putString("text_color", m_textColor);
        bundle.putParcelable("vehicle", m_vehicle);

        dest.writeBundle(bundle);
    }
}
