/*
 * Points a route statistics collection at the event reports service and changes nothing else:
 * getURL joins a base address string resource with a fixed "/routeStatistics" path. The protected
 * parcel constructor and CREATOR let Android rebuild this exact subclass from a parcel.
 */
package crc.carsapp.modules.eventReports.collections;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.R;
import crc.carsapp.collections.RouteStatisticsCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventRouteStatisticsCollection extends RouteStatisticsCollection
{
    public EventRouteStatisticsCollection()
    {
        super();
    }

    @Override
    public @Nullable String getURL( @NotNull Context applicationContext )
    {
        return applicationContext.getString( R.string.tgevents_api_base ) + "/routeStatistics";
    }


    protected EventRouteStatisticsCollection( @NotNull final Parcel in )
    {
        super( in );
    }
    /**
     * Android's Parcelable machinery looks up a static field named CREATOR, so declaring it here
     * makes unparcelling return this subclass rather than the parent type.
     */
    public static final Parcelable.Creator<EventRouteStatisticsCollection> CREATOR = new Parcelable.Creator<EventRouteStatisticsCollection>( )
    {
        @Override
        public EventRouteStatisticsCollection createFromParcel( @NotNull final Parcel in )
        {
            return new EventRouteStatisticsCollection( in );
        }

        @Override
        public EventRouteStatisticsCollection[] newArray( final int size )
        {
            return new EventRouteStatisticsCollection[size];
        }
    };
}
