package crc.usertripskit.collections;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.publicaccountskit.models.PublicAccount;
import crc.publicaccountskit.models.PublicAccountsAuthToken;
import crc.usertripskit.models.UserTrip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of UserTrips
 */
public class UserTripCollection extends ModelCollection<UserTrip> implements Parcelable
{
    private static final String LOG_TAG                             = "UserTripCollection";

    private static final String USER_TRIP_COLLECTION_TRIPS_KEY      = "userTrips";
    private static final String USER_TRIP_COLLECTION_BASE_URL_KEY   = "baseURL";

    @NotNull
    private String  m_baseURL               = "";

    private boolean m_didGetTripsFromServer;

    @Nullable
    private String m_fetchError;

    private int    m_fetchErrorCode;

    @NotNull
    private String m_fullURL = "";

    /**
     * Restores the trip list and the base URL. The UserTrip class loader lets the bundle unmarshal
     * the parceled trips.
     */
    private UserTripCollection( @NotNull Parcel in )
    {
        Bundle in_bundle = (Bundle) in.readBundle( UserTrip.class.getClassLoader() );
        m_models = in_bundle.getParcelableArrayList( USER_TRIP_COLLECTION_TRIPS_KEY );
        m_baseURL = in_bundle.getString( USER_TRIP_COLLECTION_BASE_URL_KEY, "" );
    }

    public UserTripCollection( @NotNull String baseURL )
    {
        m_baseURL = baseURL;
    }

    /**
     * Remove the given User Trip from the collection
     *
     * @param userTrip  The UserTrip to remove
     * @return          true if the UserTrip was removed from the collection
     */
    public boolean
    removeUserTripFromCollection( UserTrip userTrip )
    {
        return m_models.remove( userTrip );
    }

    /**
     * Add the given UserTrip to the collection of trips
     *
     * @param userTrip  The UserTrip to add
     */
    public void
    addUserTripToCollection( UserTrip userTrip )
    {
        // This appends without sorting. replaceTripInCollection re-sorts, but this method does
        // not.
        m_models.add( userTrip );
    }

    /**
     * Replace the given oldUserTrip with the newUserTrip
     *
     * @param oldUserTrip   The UserTrip to be replaced
     * @param newUserTrip   The UserTrip to add to the collection
     */
    public void
    replaceTripInCollection( UserTrip oldUserTrip, UserTrip newUserTrip )
    {
        // Removal matches by equals. If oldUserTrip is absent, the new trip is still added, so the
        // list grows by one.
        removeUserTripFromCollection( oldUserTrip );
        addUserTripToCollection( newUserTrip );

        // resort
        Collections.sort( m_models );
    }

    /**
     * Determine whether or not the fetch of trips was successful
     *
     * @return true if the fetch was successful; false otherwise
     */
    public boolean
    didFetchSucceed()
    {
        return m_didGetTripsFromServer;
    }

    /**
     * Get the error message
     *
     * @return The error message
     */
    @NotNull
    public String
    getErrorMessage()
    {
        return ( m_fetchError != null ) ? m_fetchError : "";
    }

    /**
     * Get the error code
     *
     * @return The error code
     */
    public final int
    getErrorCode()
    {
        return m_fetchErrorCode;
    }

    public void
    clearUserTrips()
    {
        m_models    = null;
        // A new list is assigned rather than clearing the old one. Anyone still holding the
        // previous list keeps its contents.
        m_models    = new ArrayList<>();
    }

    @Override
    @Nullable
    public String
    getURL( @NotNull final Context context )
    {
        // This stays an empty string until fetch( publicAccount, context ) builds the URL.
        return m_fullURL;
    }

    public void
    fetch( @NotNull PublicAccount publicAccount, @NotNull Context context )
    {
        PublicAccountsAuthToken authToken = publicAccount.getAuthToken();
        int accountId = authToken.getAccountId();

        // this builds the url so that the `embed` clause for alerts is appended
        m_fullURL = m_baseURL + "/" + accountId + "/trips?authTokenId=" + Uri.encode( authToken.getId() )
                + "&embed=alertSchedule";

        // No params are passed because the whole query is already in m_fullURL.
        fetch( context, UserTrip.class, null, null );
    }

    @Override
    public void
    fetch( @NotNull final Context context )
    {
        // The URL depends on the account, so these overrides only log and never fetch.
        CrcLogger.LOG_ERROR( LOG_TAG, "Do NOT call this method. Use fetch( publicAccount, context ) instead" );
    }

    @Override
    public void
    fetch( @NotNull final Context context, @Nullable Map<String, String> params )
    {
        CrcLogger.LOG_ERROR( LOG_TAG, "Do NOT call this method. Use fetch( publicAccount, context ) instead" );
    }

    @Override
    @Nullable
    public CollectionUpdateData<UserTrip>
    processJSONResponse( @NotNull ApiResponseWrapper response )
    {
        if ( response.wasRequestSuccessful() )
        {
            m_didGetTripsFromServer = true;

            // clear errors
            m_fetchError        = null;
            m_fetchErrorCode    = 0;

            ArrayList<UserTrip> userTrips               = null;
            ArrayList<UserTrip> oldReferenceToUserTrips = null;

            // get the ArrayList
            try
            {
                // The generic cast is unchecked. The catch fires only when the object is not an
                // ArrayList, and element types are not verified here.
                userTrips = (ArrayList<UserTrip>) response.getObjectArray();
            }
            catch ( ClassCastException e )
            {
                CrcLogger.LOG_ERROR( LOG_TAG, "Unable to cast response to list of UserTrips" );
            }

            if ( userTrips == null )
            {
                // At this point the fetch counts as successful and errors are cleared, but the
                // existing trips stay in place.
                return null;
            }

            // store the old reference so it can be returned in the CollectionUpdateData
            oldReferenceToUserTrips = m_models;

            // replace the trips
            m_models = userTrips;

            // The previous list goes back to the caller alongside the new one.
            return new CollectionUpdateData<>( m_models, null, oldReferenceToUserTrips );
        }
        else
        {
            m_didGetTripsFromServer = false;

            // store the error message
            m_fetchError        = response.getErrorMessage();
            m_fetchErrorCode    = response.getCode();

            // An empty server message is replaced with a user-facing fallback, so
            // getErrorMessage() is non-empty after a failure.
            if ( m_fetchError.length() == 0 )
            {
                m_fetchError = "Unable to retrieve your trips. Please try again later";
            }
        }

        return null;
    }

    @Override
    public int
    describeContents()
    {
        return 0;
    }

    @Override
    public void
    writeToParcel( Parcel dest, int flags )
    {
        Bundle bundle = new Bundle( 2 );
        bundle.putParcelableArrayList( USER_TRIP_COLLECTION_TRIPS_KEY, m_models );
        bundle.putString( USER_TRIP_COLLECTION_BASE_URL_KEY, m_baseURL );

        dest.writeBundle( bundle );
    }

    public static final Parcelable.Creator<UserTripCollection> CREATOR = new Parcelable.Creator<UserTripCollection>()
    {
        @Override
        public UserTripCollection
        createFromParcel( Parcel in )
        {
            return new UserTripCollection( in );
        }

        @Override
        public UserTripCollection[]
        newArray( int size )
        {
            return new UserTripCollection[ size ];
        }
    };
}
