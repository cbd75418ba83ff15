package crc.carsapp.models.routes.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.json.TGGeometry;
import crc.apikit.json.TGLatLngRect;

import org.jetbrains.annotations.NotNull;

/**
 * Parcels its three fields inside one Bundle keyed by name, so writing and reading only have to
 * agree on the key strings, not on field order.
 */
public class TGRouteShape implements Parcelable
{

    /**
     * The route shape ID key.
     */
    private static final String ROUTE_SHAPE_ID_KEY = "id";

    /**
     * The route shape bounds key.
     */
    private static final String ROUTE_SHAPE_BOUNDS_KEY = "bounds";

    /**
     * The route shape geometry key.
     */
    private static final String ROUTE_SHAPE_GEOMETRY_KEY = "geometry";

    /**
     * The shape id
     */
    @NotNull
    private String m_id;

    /**
     * The shape bounds.
     */
    @NotNull
    private TGLatLngRect m_bounds;

    /**
     * The shape geometry
     */
    @NotNull
    private TGGeometry m_geometry;

    /**
     * Creator for custom parcel implementation.
     */
    public static final Creator<TGRouteShape> CREATOR = new Creator<TGRouteShape>()
    {
        public TGRouteShape createFromParcel(@NotNull final Parcel in)
        {
            return new TGRouteShape(in);
        }

        public TGRouteShape[] newArray(final int size)
        {
            return new TGRouteShape[size];
        }
    };

    /**
     * Constructor to setup a blank route shape.
     */
    public TGRouteShape()
    {
        // Initialize members
        m_id = "";
        // A blank shape holds empty bounds and geometry objects rather than null, which keeps the
        // @NotNull getters honest for a new instance.
        m_bounds = new TGLatLngRect();
        m_geometry = new TGGeometry();
    }

    /**
     * Constructor used by the creator. For custom parcelables.
     *
     * @param in The parcel.
     */
    private TGRouteShape(@NotNull final Parcel in)
    {
        // Read the bundle
        final Bundle bundle = in.readBundle(TGRouteShape.class.getClassLoader());

        // Initialize members
        m_id = bundle.getString(ROUTE_SHAPE_ID_KEY, "");
        // Reads by the same keys writeToParcel uses. The bundle was read with this class's loader,
        // which lets the nested parcelables be rebuilt. A missing id comes back as "".
        m_bounds = bundle.getParcelable(ROUTE_SHAPE_BOUNDS_KEY);
        m_geometry = bundle.getParcelable(ROUTE_SHAPE_GEOMETRY_KEY);
    }

    /**
     * Returns the route shape ID.
     *
     * @return The shape ID.
     */
    @NotNull
    public String getId()
    {
        return m_id;
    }

    /**
     * Sets the route shape ID.
     *
     * @param id The new shape id.
     */
    public void setId(@NotNull final String id)
    {
        m_id = id;
    }

    /**
     * Returns the route shape bounds.
     *
     * @return The shape bounds.
     */
    @NotNull
    public TGLatLngRect getBounds()
    {
        return m_bounds;
    }

    /**
     * Sets the route shape bounds.
     *
     * @param bounds The new shape bounds.
     */
    public void setBounds(@NotNull final TGLatLngRect bounds)
    {
        m_bounds = bounds;
    }

    /**
     * Returns route shape geometry.
     *
     * @return The shape geometry.
     */
    @NotNull
    public TGGeometry getGeometry()
    {
        return m_geometry;
    }

    /**
     * Sets the route shape geometry.
     *
     * @param geometry The new shape geometry.
     */
    public void setGeometry(@NotNull final TGGeometry geometry)
    {
        m_geometry = geometry;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents()
    {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(@NotNull final Parcel dest, final int flags)
    {
        // Construct the bundle
        final Bundle bundle = new Bundle(3);
        // These keys must match the ones read in the parcel constructor. Renaming one on only one
        // side drops that field on the receiving end.
        bundle.putString(ROUTE_SHAPE_ID_KEY, m_id);
        bundle.putParcelable(ROUTE_SHAPE_BOUNDS_KEY, m_bounds);
        bundle.putParcelable(ROUTE_SHAPE_GEOMETRY_KEY, m_geometry);

        // Write the bundle
        dest.writeBundle(bundle);
    }
}
