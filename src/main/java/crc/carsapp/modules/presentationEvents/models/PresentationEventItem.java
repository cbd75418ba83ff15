/*
 * Wraps one EventReport together with the base presentation item's camera, snowplow, RWIS and map
 * feature collections, so it can be parcelled between screens and sorted. Parcelling writes the
 * base state first, then a bundle holding the report, and the Parcel constructor reads them back
 * in that order.
 */
package crc.carsapp.modules.presentationEvents.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.models.presentations.PresentationItem;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;
import crc.eventreportskit.models.EventReport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For passing EventReports around between screens. Extends our base presentation item so that
 * we can apply camera's, snowplows etc in a standard way around this EventReport object.
 */
public class PresentationEventItem extends PresentationItem implements Parcelable, Comparable<PresentationEventItem> {

    /**
     * Rebuilds items through the private Parcel constructor.
     */
    public static final Creator<PresentationEventItem> CREATOR = new Creator<PresentationEventItem>() {
        @Override
        public PresentationEventItem createFromParcel(@NotNull Parcel source) {
            return new PresentationEventItem(source);
        }

        @Override
        public PresentationEventItem[] newArray(int size) {
            return new PresentationEventItem[size];
        }
    };
    private static final String PRIMARY_EVENT_KEY = "primaryEvent";

    @NotNull
    private final EventReport m_primaryEventReport;

    public PresentationEventItem(@NotNull EventReport primaryEventReport,
                                 @Nullable CameraCollection cameraCollection,
                                 @Nullable SnowplowCollection snowplowCollection,
                                 @Nullable RwisCollection rwisCollection,
                                 @Nullable AuxiliaryEventMapFeatureCollection auxiliaryEventMapFeatureCollection) {
        super(cameraCollection, snowplowCollection, rwisCollection, auxiliaryEventMapFeatureCollection);
        m_primaryEventReport = primaryEventReport;
    }

    @NotNull
    public EventReport getPrimaryEventReport() {
        return m_primaryEventReport;
    }

    /**
     * An item's id is its report's id.
     */
    @NotNull
    @Override
    public String getPresentationId() {
        return m_primaryEventReport.getId();
    }

    /**
     * Listeners on the report are removed before the base class releases its own collections.
     */
    @Override
    public void finish() {
        m_primaryEventReport.removeAllListeners();
        super.finish();
    }

    /**
     * super(source) must read first, because writeToParcel writes the base state before this
     * bundle.
     */
    private PresentationEventItem(@NotNull Parcel source) {
        super(source);
        Bundle bundle = source.readBundle(PresentationEventItem.class.getClassLoader());
        EventReport tempParcelable = bundle.getParcelable(PRIMARY_EVENT_KEY);
        // A missing report is replaced with an empty EventReport, keeping the field non-null.
        m_primaryEventReport = tempParcelable == null ? new EventReport() : tempParcelable;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        Bundle bundle = new Bundle(1);
        bundle.putParcelable(PRIMARY_EVENT_KEY, m_primaryEventReport);
        dest.writeBundle(bundle);
    }

    //region Comparable<PresentationEventItem> Implementation
    @Override
    public int compareTo(@NotNull PresentationEventItem another) {
        // Ordering defers entirely to EventReport.compareTo; the collection's sort relies on it.
        return m_primaryEventReport.compareTo(another.m_primaryEventReport);
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }
}
