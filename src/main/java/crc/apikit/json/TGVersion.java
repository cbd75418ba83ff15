/*
 * Holds a major/minor version pair and parcels it as two int entries of a Bundle. Both numbers are
 * 0 after construction and also when a key is missing on read. The no-arg constructor is
 * package-private, so code outside this package gets instances only from CREATOR.
 */
package crc.apikit.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class TGVersion implements Parcelable {
    private int m_majorVersion;
    private int m_minorVersion;

    private static final String VERSION_MAJOR_KEY = "majorVersion";
    private static final String VERSION_MINOR_KEY = "minorVersion";

    /**
     * Package-private, so only code in crc.apikit.json can create an instance directly; both
     * fields start at 0.
     */
    TGVersion() {
    }

    public int getMajorVersion() {
        return m_majorVersion;
    }
    public void setMajorVersion(int majorVersion) {
        this.m_majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return m_minorVersion;
    }
    public void setMinorVersion(int minorVersion) {
        this.m_minorVersion = minorVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Bundle keys read here must match the ones writeToParcel puts.
     */
    private TGVersion(@NotNull final Parcel in) {
        final Bundle b = in.readBundle(TGVersion.class.getClassLoader());

        //  Grab the key value pairs
        m_majorVersion = b.getInt(VERSION_MAJOR_KEY, 0);
        m_minorVersion = b.getInt(VERSION_MINOR_KEY, 0);
    }

    /*
        This works in conjunction with the from Parcel above
     */

    @Override
    public void writeToParcel(@NotNull final Parcel parcel, int i) {
        final Bundle outBundle = new Bundle(2);
        outBundle.putInt(VERSION_MAJOR_KEY, m_majorVersion);
        outBundle.putInt(VERSION_MINOR_KEY, m_minorVersion);
        parcel.writeBundle(outBundle);
    }

    public static final Parcelable.Creator<TGVersion> CREATOR = new Parcelable.Creator<TGVersion>() {
        @Override
        public TGVersion createFromParcel(@NotNull Parcel paramParcel) {
            return new TGVersion(paramParcel);
        }

        @Override
        public TGVersion[] newArray(int paramInt) {
            return new TGVersion[paramInt];
        }
    };
}
