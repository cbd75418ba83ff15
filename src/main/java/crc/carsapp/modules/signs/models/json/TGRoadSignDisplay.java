/*
 * Holds what a sign is showing: an ordered list of display pages plus an author, end time and
 * priority, with plain getters and setters. All four fields are parceled through a Bundle keyed by
 * the private constants, and the Parcel constructor reads them back by the same keys.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TGRoadSignDisplay implements Parcelable {
    private static final String SIGN_DISPLAY_PAGES_KEY = "pages";
    private static final String SIGN_DISPLAY_AUTHOR_KEY = "author";
    private static final String SIGN_DISPLAY_END_TIME_KEY = "endTime";
    private static final String SIGN_DISPLAY_PRIORITY_KEY = "priority";

    /**
     * Starts empty rather than null, so RoadSign.getPages returns an empty list for a sign with no
     * display data.
     */
    private @NotNull ArrayList<TGRoadSignDisplayPage> m_pages = new ArrayList<>();
    /**
     * The only nullable field. It starts null, and getString returns null when the key is absent,
     * so readers must check it.
     */
    private @Nullable String m_author;
    private long m_endTime;
    private int m_priority;

    public TGRoadSignDisplay() {}

    private TGRoadSignDisplay(@NotNull Parcel parcel) {
        Bundle bundle = parcel.readBundle(TGRoadSignDisplay.class.getClassLoader());
        // Each page is rebuilt through TGRoadSignDisplayPage.CREATOR. No default is given, so a
        // missing key yields null here.
        m_pages = bundle.getParcelableArrayList(SIGN_DISPLAY_PAGES_KEY);
        m_author = bundle.getString(SIGN_DISPLAY_AUTHOR_KEY);
        m_endTime = bundle.getLong(SIGN_DISPLAY_END_TIME_KEY);
        m_priority = bundle.getInt(SIGN_DISPLAY_PRIORITY_KEY);
    }

    public @NotNull ArrayList<TGRoadSignDisplayPage> getPages() {
        return m_pages;
    }

    public void setPages(@NotNull ArrayList<TGRoadSignDisplayPage> m_pages) {
        this.m_pages = m_pages;
    }

    public @Nullable String getAuthor() {
        return m_author;
    }

    public void setAuthor(@Nullable String m_author) {
        this.m_author = m_author;
    }

    public long getEndTime() {
        return m_endTime;
    }

    public void setEndTime(long m_endTime) {
        this.m_endTime = m_endTime;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int m_priority) {
        this.m_priority = m_priority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags) {
        Bundle bundle = new Bundle(4);
        // The pages are written as a Parcelable list, so each page runs its own writeToParcel into
        // a nested Bundle.
        bundle.putParcelableArrayList(SIGN_DISPLAY_PAGES_KEY, m_pages);
        bundle.putString(SIGN_DISPLAY_AUTHOR_KEY, m_author);
        bundle.putLong(SIGN_DISPLAY_END_TIME_KEY, m_endTime);
        bundle.putInt(SIGN_DISPLAY_PRIORITY_KEY, m_priority);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<TGRoadSignDisplay> CREATOR = new Parcelable.Creator<TGRoadSignDisplay>() {
        @Override
        public TGRoadSignDisplay createFromParcel(@NotNull Parcel in) {
            return new TGRoadSignDisplay(in);
        }

        @Override
        public TGRoadSignDisplay[] newArray(int size) {
            return new TGRoadSignDisplay[size];
        }
    };
}
