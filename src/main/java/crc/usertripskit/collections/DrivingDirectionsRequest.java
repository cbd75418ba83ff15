/*
 * Builds a request to the Google Directions JSON endpoint for a route between two points and turns
 * the reply into a GoogleUserTrip. Callers set the origin and destination, as "lat,lng" strings or
 * as LatLng values, and the channel ID, then call fetch(context). That call checks both endpoints,
 * packs them with the API key and channel into query parameters, and hands them to the inherited
 * fetch. processJSONResponse later unwraps the result.
 */
package crc.usertripskit.collections;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.usertripskit.R;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client that communicates with Google's Driving Directions API
 */
public class DrivingDirectionsRequest extends Fetchable
{
    /**
     * The Google path, after the google_api_base string
     */
    private static final String GOOGLE_DIRECTIONS_URL        = "/maps/api/directions/json";

    /**
     * The Google API key
     */
    @NotNull
    private final   String  m_apiKey;

    /**
     * The Google Channel ID
     */
    @NotNull
    private         String  m_googleChannelId;

    /**
     * The origin of type: "lat,lng"
     */
    @Nullable
    private         String  m_origin;

    /**
     * The destination of type: "lat,lng"
     */
    @Nullable
    private         String  m_destination;

    /**
     * The key stays fixed for the life of the request. Origin, destination and channel are set
     * afterwards through the setters.
     */
    public DrivingDirectionsRequest( @NotNull String apiKey )
    {
        m_apiKey    = apiKey;
    }

    @Override
    @Nullable
    public String
    getURL( @NotNull final Context context )
    {
        // The host comes from the google_api_base string resource, and the fixed directions path
        // is appended to it.
        return context.getString( R.string.google_api_base ) + GOOGLE_DIRECTIONS_URL;
    }

    @Override
    public void
    fetch( @NotNull final Context context )
    {
        // Both endpoints must be set before fetching. A LatLng setter given null clears its
        // endpoint and makes this throw.
        if( m_origin == null || m_destination == null )
        {
            throw new IllegalStateException( "An origin and destination are required to query driving directions" );
        }

        Map<String, String> params = new HashMap<>( 4 );
        params.put( "origin",      m_origin );
        params.put( "destination", m_destination );
        params.put( "key",         m_apiKey );
        params.put( "channel",     m_googleChannelId );

        super.fetch( context, GoogleUserTrip.class, params, null );
    }

    @Override
    public void
    fetch( @NotNull final Context context, @Nullable Map<String, String> params )
    {
        // Unlike fetch(context), this passes the caller's map as given, without adding origin,
        // destination, key or channel.
        fetch( context, GoogleUserTrip.class, params, null );
    }

    @Override
    @Nullable
    public Object
    processJSONResponse( @NotNull ApiResponseWrapper response )
    {
        // Returns a GoogleUserTrip only for a successful response whose first instance is one.
        // Every other case returns null.
        if ( response.wasRequestSuccessful() )
        {
            Object firstInstance = response.getFirstInstance();
            if ( firstInstance != null && firstInstance instanceof GoogleUserTrip )
            {
                return (GoogleUserTrip) firstInstance;
            }
        }

        return null;
    }

    public void
    setOrigin( @Nullable String origin )
    {
        m_origin = origin;
    }

    public void
    setDestination( @Nullable String destination )
    {
        m_destination = destination;
    }

    public void
    setGoogleChannelId( @NotNull String channelId )
    {
        m_googleChannelId = channelId;
    }

    public void
    setOriginLatLng( @Nullable LatLng location )
    {
        if ( location == null )
        {
            setOrigin( null );
            return;
        }

        // Locale.US keeps the decimal separator a period, so 45.5 and -122.6 become
        // "45.500000,-122.600000". A comma-decimal locale would put commas inside the numbers and
        // break the lat,lng pair.
        setOrigin( String.format( Locale.US, "%.6f,%.6f", location.latitude, location.longitude ) );
    }

    public void
    setDestinationLocation( @Nullable LatLng location )
    {
        if ( location == null )
        {
            setDestination( null );
            return;
        }

        setDestination( String.format( Locale.US, "%.6f,%.6f", location.latitude, location.longitude ) );
    }
}
