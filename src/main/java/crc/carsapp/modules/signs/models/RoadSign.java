/*
 * Wraps one parsed sign record and derives view-level values from it: a status enum mapped from
 * the raw string, an active flag, a map position, a route-then-linear-reference sort order and
 * image-sign checks. updateWithSign swaps the whole record, so one RoadSign keeps its identity
 * across fetches while its data changes. Parceling stores the record in a one-entry Bundle and
 * reads it back under the same key.
 */
package crc.carsapp.modules.signs.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.SortUtils;
import crc.carsapp.modules.signs.models.json.TGRoadSign;
import crc.carsapp.modules.signs.models.json.TGRoadSignDisplayPage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class RoadSign implements Comparable<RoadSign>, Parcelable {
    private static final String ROAD_SIGN_KEY = "tgRoadSign";

    /**
     * The no-argument constructor starts with an empty record whose status string is empty, so a
     * new sign reports UNKNOWN and is inactive until updateWithSign runs.
     */
    private @NotNull TGRoadSign m_tgRoadSign;

    public enum RoadSignStatus {
        DISPLAYING_MESSAGE,
        BLANK,
        OUT_OF_COMMUNICATION,
        ERROR_OR_FAILURE,
        UNKNOWN
    }

    public RoadSign() {
        m_tgRoadSign = new TGRoadSign();
    }

    private RoadSign(@NotNull Parcel in) {
        // Reads the Bundle written by writeToParcel. The class loader is passed so the nested
        // Parcelable record can be rebuilt.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        m_tgRoadSign = bundle.getParcelable(ROAD_SIGN_KEY);
    }

    public void updateWithSign(@NotNull TGRoadSign tgRoadSign) {
        // Replaces the reference rather than copying fields, so the caller's record object becomes
        // shared with this sign.
        m_tgRoadSign = tgRoadSign;
    }

    @Override
    public int compareTo(@NotNull RoadSign sign) {
        //compare by route first, then by linear reference along the route
        int routeComparison = SortUtils.routeDesignatorComparison(getRouteId(), sign.getRouteId());
        if (routeComparison == 0) {
            return SortUtils.linearReferenceComparator(this.getLinearReference(), sign.getLinearReference());
        }
        return routeComparison;
    }

    public @NotNull String getId() {
        return m_tgRoadSign.getId();
    }

    public @NotNull String getIdForDisplay() {
        return m_tgRoadSign.getIdForDisplay();
    }

    public @NotNull String getName() {
        return m_tgRoadSign.getName();
    }

    public @NotNull String getAgencyId() {
        return m_tgRoadSign.getAgencyId();
    }

    public @NotNull String getAgencyName() {
        return m_tgRoadSign.getAgencyName();
    }

    public @NotNull String getRouteId() {
        return m_tgRoadSign.getLocation().getRouteId();
    }

    public double getLinearReference() {
        return m_tgRoadSign.getLocation().getLinearReference();
    }

    public @NotNull RoadSignStatus getStatus() {
        // Matching is exact and case-sensitive; any other value, including an empty string, falls
        // through to UNKNOWN.
        RoadSignStatus roadSignStatus = RoadSignStatus.UNKNOWN;
        String status = m_tgRoadSign.getStatus();
        if ("DISPLAYING_MESSAGE".equals(status)) {
            roadSignStatus = RoadSignStatus.DISPLAYING_MESSAGE;
        }
        else if ("BLANK".equals(status)) {
            roadSignStatus = RoadSignStatus.BLANK;
        }
        else if ("OUT_OF_COMMUNICATION".equals(status)) {
            roadSignStatus = RoadSignStatus.OUT_OF_COMMUNICATION;
        }
        else if ("ERROR_OR_FAILURE".equals(status)) {
            roadSignStatus = RoadSignStatus.ERROR_OR_FAILURE;
        }
        return roadSignStatus;
    }

    public @NotNull LatLng getLatLng() {
        // LatLng takes latitude first, so x holds latitude and y holds longitude here.
        double x = m_tgRoadSign.getLocation().getLatitude();
        double y = m_tgRoadSign.getLocation().getLongitude();
        return new LatLng(x, y);
    }

    public double getPerpendicularRadiansOffset() {
        return m_tgRoadSign.getLocation().getPerpendicularRadiansForDirectionOfTravel();
    }

    public @NotNull ArrayList<TGRoadSignDisplayPage> getPages() {
        return m_tgRoadSign.getDisplay().getPages();
    }

    public boolean isActive() {
        return getStatus() == RoadSignStatus.DISPLAYING_MESSAGE;
    }

    public boolean isImageSign() {
        // Both image types count, so a travel-time image sign is also an image sign.
        return "VMS_IMAGE".equals(m_tgRoadSign.getProperties().getSignType()) ||
                "VMS_IMAGE_TRAVEL_TIME".equals(m_tgRoadSign.getProperties().getSignType());
    }

    public boolean isTravelTimeImageSign() {
        // Only VMS_IMAGE_TRAVEL_TIME passes. The isImageSign call never changes the result, since
        // that type already satisfies it.
        return isImageSign() && "VMS_IMAGE_TRAVEL_TIME".equals(m_tgRoadSign.getProperties().getSignType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(ROAD_SIGN_KEY, m_tgRoadSign);
        dest.writeBundle(bundle);
    }

    public static final Creator<RoadSign> CREATOR = new Creator<RoadSign>() {
        @Override
        public RoadSign createFromParcel(@NotNull Parcel source) {
            return new RoadSign(source);
        }

        @Override
        public RoadSign[] newArray(int size) {
            return new RoadSign[size];
        }
    };
}
