/*
 * Holds one page of sign text, a justification string and the text lines, and parcels both through
 * a two-entry Bundle keyed by the private constants.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TGRoadSignDisplayPage implements Parcelable {
    private final static String SIGN_DISPLAY_PAGE_JUSTIFICATION_KEY = "justification";
    private final static String SIGN_DISPLAY_PAGE_LINES_KEY = "lines";

    private @NotNull String m_justification = "";
    private @NotNull ArrayList<String> m_lines = new ArrayList<>();

    /**
     * Package-private, so only classes in this json package can create a page directly.
     */
    TGRoadSignDisplayPage() {}

    private TGRoadSignDisplayPage(@NotNull Parcel parcel) {
        Bundle bundle = parcel.readBundle(TGRoadSignDisplayPage.class.getClassLoader());
        // A missing justification falls back to an empty string. The lines have no such default
        // and read as null if absent.
        m_justification = bundle.getString(SIGN_DISPLAY_PAGE_JUSTIFICATION_KEY, "");
        m_lines = bundle.getStringArrayList(SIGN_DISPLAY_PAGE_LINES_KEY);
    }

    public @NotNull ArrayList<String> getLines() {
        return this.m_lines;
    }

    /**
     * A null argument is replaced with an empty list, which keeps getLines non-null. A non-null
     * list is stored as given, not copied, so later changes by the caller show up here.
     */
    public void setLines(@Nullable ArrayList<String> strings) {
        if (strings != null) {
            this.m_lines = strings;
        } else {
            this.m_lines = new ArrayList<>(0);
        }
    }

    public @NotNull String getJustification() {
        return m_justification;
    }

    public void setJustification(@NotNull String justification) {
        this.m_justification = justification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags) {
        Bundle bundle = new Bundle(2);
        bundle.putString(SIGN_DISPLAY_PAGE_JUSTIFICATION_KEY, m_justification);
        // putStringArrayList keeps the order, so the lines read back in the order they were set.
        bundle.putStringArrayList(SIGN_DISPLAY_PAGE_LINES_KEY, m_lines);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGRoadSignDisplayPage> CREATOR = new Parcelable.Creator<TGRoadSignDisplayPage>() {
        @Override
        public TGRoadSignDisplayPage createFromParcel(@NotNull Parcel parcel) {
            return new TGRoadSignDisplayPage(parcel);
        }

        @Override
        public TGRoadSignDisplayPage[] newArray(int size) {
            return new TGRoadSignDisplayPage[size];
        }
    };
}
