/*
 * Wraps a single zoom level range held as a TGIntRange and carries it through Parcels as a nested
 * Parcelable inside a one-entry Bundle. writeToParcel puts the range under one key, and the
 * private constructor reached through CREATOR reads it back from that key.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGDisplayConditions implements Parcelable {

    //**********  Private Members **********


    private static final String DISPLAY_CONDITIONS_ZOOM_LEVEL_KEY = "zoomLevelRange";


    @NotNull
    private TGIntRange m_zoomLevelRange;


    //**********  Construction **********


    public TGDisplayConditions() {
    }


    //**********  Accessors **********


    @NotNull
    public TGIntRange getZoomLevelRange() {
        return m_zoomLevelRange;
    }

    public void setZoomLevelRange(@NotNull TGIntRange zoomLevelRange) {
        m_zoomLevelRange = zoomLevelRange;
    }


    //**********  Parcelable **********


    private TGDisplayConditions(@NotNull Parcel source) {
        // Passing this class's loader lets the Bundle locate TGIntRange's CREATOR when it
        // unmarshals the nested entry; without a suitable loader, unmarshalling an app class can
        // fail.
        Bundle bundle = source.readBundle(TGDisplayConditions.class.getClassLoader());

        m_zoomLevelRange = bundle.getParcelable(DISPLAY_CONDITIONS_ZOOM_LEVEL_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        Bundle bundle = new Bundle(1);

        // The range is written whole as a Parcelable, so TGIntRange's own writeToParcel and
        // CREATOR decide its layout inside this Bundle.
        bundle.putParcelable(DISPLAY_CONDITIONS_ZOOM_LEVEL_KEY, m_zoomLevelRange);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGDisplayConditions> CREATOR = new Parcelable.Creator<TGDisplayConditions>() {

        @Override
        public TGDisplayConditions createFromParcel(@NotNull Parcel source) {
            return new TGDisplayConditions(source);
        }

        @Override
        public TGDisplayConditions[] newArray(int size) {
            return new TGDisplayConditions[size];
        }
    };


}
