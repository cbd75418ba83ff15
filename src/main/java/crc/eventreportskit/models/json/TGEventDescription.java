/*
 * Holds six display strings for an event: a header, brief and full descriptions, a tooltip,
 * tell-me text and a location description. It moves them through Parcels in a single Bundle.
 * Setters store values as given, and writeToParcel copies all six into a six-entry Bundle. The
 * private Parcel constructor, reached through CREATOR, reads them back with "" as the fallback for
 * each. The key strings are the only link between writing and reading, so renaming one on a single
 * side loses that field on unparcelling.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class TGEventDescription implements Parcelable {

    //**********  Private Members **********


    private static final String DESCRIPTION_HEADER_KEY = "descriptionHeader";
    /**
     * These keys name the Bundle entries and must stay distinct; a duplicate would make one put
     * overwrite another, and both fields would then read back the same text.
     */
    private static final String DESCRIPTION_BRIEF_KEY = "descriptionBrief";
    private static final String DESCRIPTION_FULL_KEY = "descriptionFull";
    private static final String TOOLTIP_KEY = "tooltip";
    private static final String TELL_ME_TEXT_KEY = "tellMeText";
    private static final String LOCATION_DESCRIPTION_KEY = "locationDescription";


    /**
     * All six strings start empty, so the getters return "" rather than null for any field never
     * set.
     */
    @NotNull
    private String m_descriptionHeader = "";
    @NotNull
    private String m_descriptionBrief = "";
    @NotNull
    private String m_descriptionFull = "";
    @NotNull
    private String m_tooltip = "";
    @NotNull
    private String m_tellMeText = "";
    @NotNull
    private String m_locationDescription = "";


    //**********  Construction **********


    public TGEventDescription() {}


    //**********  Accessors **********


    @NotNull
    public String getDescriptionHeader() {
        return m_descriptionHeader;
    }

    /**
     * A null that reaches this field still reads back as "" after a Parcel round trip, because
     * each read uses an empty-string default.
     */
    public void setDescriptionHeader(@NotNull String descriptionHeader) {
        m_descriptionHeader = descriptionHeader;
    }

    @NotNull
    public String getDescriptionBrief() {
        return m_descriptionBrief;
    }

    public void setDescriptionBrief(@NotNull String descriptionBrief) {
        m_descriptionBrief = descriptionBrief;
    }

    @NotNull
    public String getDescriptionFull() {
        return m_descriptionFull;
    }

    public void setDescriptionFull(@NotNull String descriptionFull) {
        m_descriptionFull = descriptionFull;
    }

    @NotNull
    public String getTooltip() {
        return m_tooltip;
    }

    public void setTooltip(@NotNull String tooltip) {
        m_tooltip = tooltip;
    }

    @NotNull
    public String getTellMeText() {
        return m_tellMeText;
    }

    public void setTellMeText(@NotNull String tellMeText) {
        m_tellMeText = tellMeText;
    }

    @NotNull
    public String getLocationDescription() {
        return m_locationDescription;
    }

    public void setLocationDescription(@NotNull String locationDescription) {
        m_locationDescription = locationDescription;
    }


    //**********  Parcelable **********


    private TGEventDescription(@NotNull Parcel source){
        Bundle bundle = source.readBundle(TGEventDescription.class.getClassLoader());

        // Each read falls back to "" when its key is missing or holds null, matching the field
        // defaults.
        m_descriptionHeader = bundle.getString(DESCRIPTION_HEADER_KEY,"");
        m_descriptionBrief = bundle.getString(DESCRIPTION_BRIEF_KEY, "");
        m_descriptionFull = bundle.getString(DESCRIPTION_FULL_KEY, "");
        m_tooltip = bundle.getString(TOOLTIP_KEY, "");
        m_tellMeText = bundle.getString(TELL_ME_TEXT_KEY, "");
        m_locationDescription = bundle.getString(LOCATION_DESCRIPTION_KEY, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // The 6 is a capacity hint equal to the number of puts below.
        Bundle bundle = new Bundle(6);

        bundle.putString(DESCRIPTION_HEADER_KEY, m_descriptionHeader);
        bundle.putString(DESCRIPTION_BRIEF_KEY, m_descriptionBrief);
        bundle.putString(DESCRIPTION_FULL_KEY, m_descriptionFull);
        bundle.putString(TOOLTIP_KEY, m_tooltip);
        bundle.putString(TELL_ME_TEXT_KEY, m_tellMeText);
        bundle.putString(LOCATION_DESCRIPTION_KEY, m_locationDescription);


        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGEventDescription> CREATOR = new Parcelable.Creator<TGEventDescription>() {
        @Override
        public TGEventDescription createFromParcel(@NotNull Parcel source) {
            return new TGEventDescription(source);
        }

        @Override
        public TGEventDescription[] newArray(int size) {
            return new TGEventDescription[size];
        }
    };
}
