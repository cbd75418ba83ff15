/*
 * Wraps a single points string and carries it through a Parcel inside a one-entry Bundle under the
 * key "points". The class never decodes the string and only stores and returns it.
 */
package crc.usertripskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;

public class GooglePolyline implements Parcelable
{
    @NotNull
    private String m_points = "";

    public GooglePolyline() { }

    private GooglePolyline(@NotNull Parcel in)
    {
        Bundle bundle = in.readBundle(GooglePolyline.class.getClassLoader());
        // A missing key or a stored null gives "", so getPoints stays non-null after a Parcel
        // round trip.
        m_points = bundle.getString("points", "");
    }

    @NotNull
    public String getPoints()
    {
        return m_points;
    }

    public void setPoints(@NotNull String points)
    {
        m_points = points;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<GooglePolyline> CREATOR
            = new Creator<GooglePolyline>()
    {
        public GooglePolyline createFromParcel(@NotNull Parcel in)
        {
            return new GooglePolyline(in);
        }

        public GooglePolyline[] newArray(int size)
        {
            return new GooglePolyline[size];
        }
    };

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags)
    {
        // The capacity of 1 matches the single put below; the key must match the one read in the
        // constructor.
        Bundle bundle = new Bundle(1);
        bundle.putString("points", m_points);
        dest.writeBundle(bundle);
    }
}
