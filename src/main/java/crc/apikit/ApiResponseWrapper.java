/*
 * Pairs an HTTP status code with either a parsed list of objects or an ApiError. Both constructors
 * copy the code into the error, so callers can read it from either place. Success is judged only
 * from the code, never from the list contents.
 */
package crc.apikit;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApiResponseWrapper<T>
{
	private final int m_code;
	@NotNull
	private ApiError m_error = new ApiError();
	@NotNull
	private final List<T> m_objectArrayList;

	public ApiResponseWrapper( int code, @NotNull ApiError error )
	{
		m_code = code;
		m_error = error;
		m_error.setErrorCode( m_code );
		// An error response still gets an empty list, so the object list is never null after
		// construction.
		m_objectArrayList = new ArrayList<>( 0 );
	}

	public ApiResponseWrapper( int code, @NotNull List<T> objectArrayList )
	{
		m_code = code;
		m_objectArrayList = objectArrayList;
		m_error = new ApiError();
		m_error.setErrorCode( m_code );
	}

	/**
	 * FAILED_REQUEST_CODE lies outside 200..299, so wasRequestSuccessful is false for this object.
	 */
	public static ApiResponseWrapper getFailedRequestObject( @NotNull String message )
	{
		ApiError error = new ApiError();
		error.setMessage( message );
		return new ApiResponseWrapper<>( NetworkingHelper.FAILED_REQUEST_CODE, error );
	}

	public int getCode()
	{
		return m_code;
	}

	@Nullable
	public List<T> getObjectArray()
	{
		return m_objectArrayList;
	}

	@Nullable
	public Object getFirstInstance()
	{
		Object first = null;
		// Returns null rather than throwing when the list is empty.
		if ( ( m_objectArrayList != null ) && ( m_objectArrayList.size() > 0 ) )
		{
			first = m_objectArrayList.get( 0 );
		}
		return first;
	}

	public boolean wasRequestSuccessful()
	{
		// HTTP_OK is 200 and HTTP_MULT_CHOICE is 300 with an exclusive upper bound, so 204 counts
		// as success and 304 does not.
		return ( ( m_code >= HttpURLConnection.HTTP_OK ) && ( m_code < HttpURLConnection.HTTP_MULT_CHOICE ) );
	}

	@NotNull
	public String getErrorMessage()
	{
		return m_error.getErrorMessage();
	}

	@NotNull
	public ApiError getError()
	{
		return m_error;
	}
}
