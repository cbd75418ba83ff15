/*
 * Holds an error's message, optional detail lines and numeric code, and joins the message and
 * details into one newline-separated text for display.
 */
package crc.apikit;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for objects that represent network errors
 */
public class ApiError
{
	@NotNull
	private String m_message = "Unknown Error";
	@Nullable
	private ArrayList<String> m_details;
	private int m_errorCode;

	@NotNull
	public String getMessage()
	{
		return m_message;
	}

	public void setMessage( @NotNull String message )
	{
		m_message = message;
	}

	@Nullable
	public ArrayList<String> getDetails()
	{
		return m_details;
	}

	public void setDetails( @Nullable ArrayList<String> details )
	{
		m_details = details;
	}

	@JsonIgnore
	public void setErrorCode( int errorCode )
	{
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	@JsonIgnore
	public String getErrorMessage()
	{
		// Example: message "Bad request" with details ["a", "b"] yields "Bad request\na\nb"; null
		// details yield the message alone, which is "Unknown Error" until setMessage is called.
		String fullMessage = getMessage();

		if ( m_details != null )
		{
			for ( String line : m_details )
				fullMessage += "\n" + line;
		}

		return fullMessage;
	}
}
