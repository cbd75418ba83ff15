package crc.apikit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;

/**
 * Helper to convert an InputStream to a String
 */
public class InputStreamHelper
{
	/**
	 * Convert a stream to a String by reading it entirely into memory.
	 *
	 * @param stream  InputStream to convert
	 * @param charset The Charset to used to decode the data.
	 * @return The String for the content of the stream.
	 * @throws UnsupportedEncodingException If the named charset is not supported
	 * @throws IOException                  If it fails to read the stream
	 */
	public static String getStringFromInputStream( @NotNull InputStream stream, @NotNull String charset ) throws
			IOException
	{
		// Each line gets a trailing "\n", so "a\r\nb" yields "a\nb\n". An empty stream yields "".
		// The stream is not closed here; the caller owns it.
		BufferedReader reader = new BufferedReader( new InputStreamReader( stream, charset ), 8 );
		StringBuilder sb = new StringBuilder();
		String line;

		while ( ( line = reader.readLine() ) != null )
		{
			sb.append( line ).append( "\n" );
		}

		return sb.toString();
	}

	public static String getStringFromInputStream( @NotNull InputStream stream ) throws IOException
	{
		// Decodes as UTF-8.
		return getStringFromInputStream( stream, "UTF-8" );
	}
}
