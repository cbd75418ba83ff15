/*
 * Floodgate data model with an id, a primary key, a title and a message, exposing the title and
 * message a second time through the TickerTapeItem getters. It can be copied field by field. It is
 * parcelled as one Bundle whose four keys are shared by writeToParcel and the private Parcel
 * constructor, so adding a field means updating both of them together with copy.
 */
package crc.carsapp.modules.floodgates.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jetbrains.annotations.NotNull;

public class FloodgateItem implements Parcelable, TickerTapeItem {
    private static final String FLOODGATE_PRIMARY_KEY_KEY = "floodgatePk";
    private static final String FLOODGATE_ID_KEY = "id";
    private static final String FLOODGATE_TITLE_KEY = "title";
    private static final String FLOODGATE_MESSAGE_KEY = "message";

    private int m_id = 0;
    private int m_floodgatePk = 0;
    @NotNull
    private String m_floodgateTitle = "";
    private String m_floodgateMessage = "";

    public FloodgateItem() {
        super();
    }

    private FloodgateItem(@NotNull Parcel in) {
        final Bundle bundle = in.readBundle(FloodgateItem.class.getClassLoader());
        // Missing int keys read back as 0, which matches the field defaults.
        m_id = bundle.getInt(FLOODGATE_ID_KEY);
        m_floodgatePk = bundle.getInt(FLOODGATE_PRIMARY_KEY_KEY);
        // The title is read with an empty-string default so it stays non-null, as its annotation
        // requires. The message has no default, so a missing key yields null.
        m_floodgateTitle = bundle.getString(FLOODGATE_TITLE_KEY, "");
        m_floodgateMessage = bundle.getString(FLOODGATE_MESSAGE_KEY);
    }

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    public int getFloodgatePk() {
        return m_floodgatePk;
    }

    public void setFloodgatePk(int floodgatePk) {
        m_floodgatePk = floodgatePk;
    }

    @NotNull
    public String getFloodgateTitle() {
        return m_floodgateTitle;
    }

    public void setFloodgateTitle(@NotNull String floodgateTitle) {
        m_floodgateTitle = floodgateTitle;
    }

    public String getFloodgateMessage() {
        return m_floodgateMessage;
    }

    public void setFloodgateMessage(@NotNull String floodgateMessage) {
        m_floodgateMessage = floodgateMessage;
    }

    @Override
    @JsonIgnore
    public String getTitle() {
        return m_floodgateTitle;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return m_floodgateMessage;
    }

    /**
     * Parcelable Creation Code
     */

    @Override
    public void writeToParcel(@NotNull Parcel out, int flags) {
        // A capacity of 4 matches the four keys written below.
        final Bundle bundle = new Bundle(4);
        bundle.putInt(FLOODGATE_ID_KEY, m_id);
        bundle.putInt(FLOODGATE_PRIMARY_KEY_KEY, m_floodgatePk);
        bundle.putString(FLOODGATE_TITLE_KEY, m_floodgateTitle);
        bundle.putString(FLOODGATE_MESSAGE_KEY, m_floodgateMessage);
        out.writeBundle(bundle);
    }

    @NotNull
    public FloodgateItem copy() {
        // The strings are shared rather than duplicated because they are immutable, so later
        // setter calls on either item leave the other unchanged.
        final FloodgateItem copied = new FloodgateItem();
        copied.setId(m_id);
        copied.setFloodgatePk(m_floodgatePk);
        copied.setFloodgateTitle(m_floodgateTitle);
        copied.setFloodgateMessage(m_floodgateMessage);
        return copied;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FloodgateItem> CREATOR = new Parcelable.Creator<FloodgateItem>() {
        @Override
        public FloodgateItem createFromParcel(@NotNull Parcel in) {
            return new FloodgateItem(in);
        }

        @Override
        public FloodgateItem[] newArray(int size) {
            return new FloodgateItem[size];
        }
    };
}
