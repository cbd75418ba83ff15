/*
 * Holds the display properties of one road sign and makes them Parcelable. writeToParcel puts the
 * eight fields into one Bundle under the string keys below and writes that Bundle to the Parcel.
 * CREATOR calls the private constructor, which reads each value back by the same key. Setters
 * assign values directly with no range checks, so zero or negative counts and times pass through
 * unchanged.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains the details for a road sign's properties json object
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class TGRoadSignProperties implements Parcelable {
    // region Constant Strings
    private static final String SIGN_PROPERTIES_SIZE_KNOWN_KEY = "sizeKnown";
    // The writer and the reader both share these key strings. A key missing from the Bundle reads
    // back as false, 0 or null, depending on the getter.
    private static final String SIGN_PROPERTIES_MAX_SIGN_PHASES_KEY = "maxSignPhases";
    private static final String SIGN_PROPERTIES_PHASE_DWELL_TIME_KEY = "phaseDwellTime";
    private static final String SIGN_PROPERTIES_PHASE_BLANK_TIME_KEY = "phaseBlankTime";
    private static final String SIGN_PROPERTIES_MAX_LINES_PER_PAGE_KEY = "maxLinesPerPage";
    private static final String SIGN_PROPERTIES_MAX_CHARACTERS_PER_LINE_KEY = "maxCharactersPerLine";
    private static final String SIGN_PROPERTIES_SIGN_TYPE_KEY = "signType";
    private static final String SIGN_PROPERTIES_SIGN_TECHNOLOGY_KEY = "signTechnology";

    // endregion

    // region Member Variables
    private boolean m_sizeKnown; // Is the size of the display known and fixed advisory signs
    // Defaults to 0 on a new instance, as do the other int fields, until a setter or the Parcel
    // constructor assigns a value.
    private int m_maxSignPhases; // The max number of display phases
    private int m_phaseDwellTime; // The number of seconds each phase is shown, displayed signs only.
    private int m_phaseBlankTime; // The number of seconds that the board remains empty between phases
    private int m_maxLinesPerPage; // The maximum number of lines on the board
    private int m_maxCharactersPerLine; // The maximum number of characters per line
    @Nullable private String m_signType; // The sign type - advisory, displayed, lane use
    @Nullable private String m_signTechnology; // The sign technology - led, shutter, hybrid, turning_vanes
    // Android locates this field by the name CREATOR. createFromParcel uses the private
    // constructor, and newArray returns an array whose elements are all null.
    public static final Creator<TGRoadSignProperties> CREATOR = new Creator<TGRoadSignProperties>() {
        @NotNull
        @Override
        public TGRoadSignProperties createFromParcel(@NotNull Parcel in) {
            return new TGRoadSignProperties(in);
        }

        @Override
        public TGRoadSignProperties[] newArray(int size) {
            return new TGRoadSignProperties[size];
        }
    };
    // endregion

    // region Getters / Setters
    public boolean getSizeKnown() {
        return m_sizeKnown;
    }

    // Stores the value as given; the getter is named getSizeKnown, not isSizeKnown.
    public void setSizeKnown(boolean m_sizeKnown) {
        this.m_sizeKnown = m_sizeKnown;
    }

    public int getMaxSignPhases() {
        return m_maxSignPhases;
    }

    public void setMaxSignPhases(int m_maxSignPhases) {
        this.m_maxSignPhases = m_maxSignPhases;
    }

    public int getPhaseDwellTime() {
        return m_phaseDwellTime;
    }

    public void setPhaseDwellTime(int m_phaseDwellTime) {
        this.m_phaseDwellTime = m_phaseDwellTime;
    }

    public int getPhaseBlankTime() {
        return m_phaseBlankTime;
    }

    public void setPhaseBlankTime(int m_phaseBlankTime) {
        this.m_phaseBlankTime = m_phaseBlankTime;
    }

    public int getMaxLinesPerPage() {
        return m_maxLinesPerPage;
    }

    public void setMaxLinesPerPage(int m_maxLinesPerPage) {
        this.m_maxLinesPerPage = m_maxLinesPerPage;
    }

    public int getMaxCharactersPerLine() {
        return m_maxCharactersPerLine;
    }

    public void setMaxCharactersPerLine(int m_maxCharactersPerLine) {
        this.m_maxCharactersPerLine = m_maxCharactersPerLine;
    }

    @Nullable
    public String getSignType() {
        return m_signType;
    }

    public void setSignType(@Nullable String m_signType) {
        this.m_signType = m_signType;
    }

    @Nullable
    public String getSignTechnology() {
        return m_signTechnology;
    }

    public void setSignTechnology(@Nullable String m_signTechnology) {
        this.m_signTechnology = m_signTechnology;
    }
    // endregion

    // region Constructor
    public TGRoadSignProperties() {
    }

    private TGRoadSignProperties(@NotNull Parcel in) {
        // The Parcel must be positioned at the Bundle that writeToParcel wrote. The class loader
        // is passed so the Bundle can resolve its contents when it is read.
        Bundle bundle = in.readBundle(TGRoadSignProperties.class.getClassLoader());

        // getBoolean falls back to false when the key is absent.
        m_sizeKnown = bundle.getBoolean(SIGN_PROPERTIES_SIZE_KNOWN_KEY);
        // Each getInt falls back to 0 when its key is absent, for example when a Bundle lacks
        // maxSignPhases.
        m_maxSignPhases = bundle.getInt(SIGN_PROPERTIES_MAX_SIGN_PHASES_KEY);
        m_phaseDwellTime = bundle.getInt(SIGN_PROPERTIES_PHASE_DWELL_TIME_KEY);
        m_phaseBlankTime = bundle.getInt(SIGN_PROPERTIES_PHASE_BLANK_TIME_KEY);
        m_maxLinesPerPage = bundle.getInt(SIGN_PROPERTIES_MAX_LINES_PER_PAGE_KEY);
        m_maxCharactersPerLine = bundle.getInt(SIGN_PROPERTIES_MAX_CHARACTERS_PER_LINE_KEY);
        // Strings come back null both when the key is absent and when null was written.
        m_signType = bundle.getString(SIGN_PROPERTIES_SIGN_TYPE_KEY);
        m_signTechnology = bundle.getString(SIGN_PROPERTIES_SIGN_TECHNOLOGY_KEY);
    }
    // endregion

    // region Overridden Parcelable Methods
    @Override
    public int describeContents() {
        // Returns 0 because the Bundle carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // 8 is only a capacity hint matching the eight entries put below.
        Bundle bundle = new Bundle(8);
        // The booleans and ints are stored with their primitive types, so the matching primitive
        // getters in the constructor read them back.
        bundle.putBoolean(SIGN_PROPERTIES_SIZE_KNOWN_KEY, m_sizeKnown);
        bundle.putInt(SIGN_PROPERTIES_MAX_SIGN_PHASES_KEY, m_maxSignPhases);
        bundle.putInt(SIGN_PROPERTIES_PHASE_DWELL_TIME_KEY, m_phaseDwellTime);
        bundle.putInt(SIGN_PROPERTIES_PHASE_BLANK_TIME_KEY, m_phaseBlankTime);
        bundle.putInt(SIGN_PROPERTIES_MAX_LINES_PER_PAGE_KEY, m_maxLinesPerPage);
        bundle.putInt(SIGN_PROPERTIES_MAX_CHARACTERS_PER_LINE_KEY, m_maxCharactersPerLine);
        bundle.putString(SIGN_PROPERTIES_SIGN_TYPE_KEY, m_signType);
        bundle.putString(SIGN_PROPERTIES_SIGN_TECHNOLOGY_KEY, m_signTechnology);

        // A single Bundle carries every field, so the reading side depends only on matching keys,
        // not on the order of the puts.
        dest.writeBundle(bundle);
    }
    // endregion
}
