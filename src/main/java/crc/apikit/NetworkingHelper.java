/*
 * Sends HTTP requests with HttpURLConnection and turns the replies into ApiResponseWrapper
 * results, or into raw bytes for byteGETRequest. The json overloads fill in null defaults and pass
 * everything to jsonRequest, which adds params to the query string, writes any non-GET body as
 * JSON and hands the open connection to processURLConnectionResponse. postFileRequest streams a
 * file as the POST body instead, then uses the same response path. Replies below 400 are read as a
 * list of apiObjectClass with the shared mapper, and other replies become an ApiError through
 * processURLConnectionError. Each method disconnects in finally and logs failures instead of
 * throwing them.
 */
package crc.apikit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkingHelper
{
    private static final String LOG_TAG = "NetworkingHelper";

    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_PUT = "PUT";
    private static final String HTTP_METHOD_DELETE = "DELETE";

    /**
     * 60 * 1000 = 60,000 ms to connect, and the read timeout below is 2 * 60 * 1000 = 120,000 ms.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS = 60 * 1000;
    private static final int DEFAULT_READ_TIMEOUT_IN_MILLISECONDS = 2 * 60 * 1000;

    /**
     * processURLConnectionResponse keeps this code when getResponseCode throws.
     * processURLConnectionError treats it like a 404.
     */
    public static final int FAILED_REQUEST_CODE = 1000;
    public static final int UNEXPECTED_DATA_TYPE_CODE = 1001;

    /**
     * Shared by every request. processURLConnectionResponse reconfigures it on each call, so this
     * state is global to all callers.
     */
    public static final ObjectMapper mapper = new ObjectMapper();

    @Nullable
    public static byte[] byteGETRequest(@NotNull String urlString)
    {
        // A null header map means only the default request properties are sent.
        return byteGETRequest(urlString, null);
    }
    @Nullable
    public static byte[] byteGETRequest(@NotNull String urlString, @Nullable Map<String, String> httpHeaders)
    {
        // Declared outside the try so the finally block can disconnect it even when a later step
        // throws.
        HttpURLConnection urlConnection = null;

        try
        {
            URL url = new URL(urlString);
            // A URL whose connection is not HTTP, such as file:, fails this cast with
            // ClassCastException, which is caught below.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS);
            urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_IN_MILLISECONDS);

            addAdditionalRequestHeaders(urlConnection, httpHeaders);

            // HttpURLConnection throws an IOException here for error statuses, so a 404 or 500
            // ends in the catch and the method returns null.
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            // Copies the stream in 1024-byte chunks; read returns the count actually filled, or -1
            // at end of stream.
            byte[] data = new byte[1024];
            int n;
            while((n = inputStream.read(data)) != -1)
            {
                byteStream.write(data, 0, n);
            }

            // An empty reply body gives a zero-length array, not null.
            return byteStream.toByteArray();
        }
        catch (IOException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error opening http connection\n" + e);
        }
        catch (ClassCastException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "URL from request is not an http path");
        }
        finally
        {
            if(urlConnection!=null)
            {
                urlConnection.disconnect();
            }
        }

        // Reached only after one of the catches; callers must handle null.
        return null;
    }

    @NotNull
    public static ApiResponseWrapper jsonGETRequest(@NotNull String urlString, @NotNull Class apiObjectClass)
    {
        // The GET overloads pass null params and body. jsonRequest ignores a body for GET in any
        // case.
        return jsonGETRequest(urlString,null,null, apiObjectClass, null);
    }
    @NotNull
    public static ApiResponseWrapper jsonGETRequest(@NotNull String urlString, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        return jsonGETRequest(urlString, null, null, apiObjectClass, httpHeaders);
    }

    @NotNull
    public static ApiResponseWrapper jsonGETRequest(@NotNull String urlString, @Nullable ObjectNode params, @Nullable Object body, @NotNull Class apiObjectClass)
    {
        return jsonGETRequest(urlString, params, body, apiObjectClass, null);
    }
    @NotNull
    public static ApiResponseWrapper jsonGETRequest(@NotNull String urlString, @Nullable ObjectNode params, @Nullable Object body, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        // Any body given here is dropped, because jsonRequest writes a body only for methods other
        // than GET.
        return jsonRequest(HTTP_METHOD_GET, urlString, params, body, apiObjectClass, httpHeaders);
    }

    @NotNull
    public static ApiResponseWrapper jsonPOSTRequest(@NotNull String urlString, @Nullable Object body, @NotNull Class apiObjectClass)
    {
        return jsonPOSTRequest(urlString, null, body, apiObjectClass, null);
    }
    @NotNull
    public static ApiResponseWrapper jsonPOSTRequest(@NotNull String urlString, @Nullable ObjectNode params, @Nullable Object body, @NotNull Class apiObjectClass)
    {
        return jsonPOSTRequest(urlString, params, body, apiObjectClass, null);
    }
    @NotNull
    public static ApiResponseWrapper jsonPOSTRequest(@NotNull String urlString, @Nullable Object body, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        return jsonPOSTRequest(urlString, null, body, apiObjectClass, httpHeaders);
    }
    @NotNull
    public static ApiResponseWrapper jsonPOSTRequest(@NotNull String urlString, @Nullable ObjectNode params, @Nullable Object body, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        return jsonRequest(HTTP_METHOD_POST, urlString, params, body, apiObjectClass, httpHeaders);
    }

    @NotNull
    public static ApiResponseWrapper jsonPUTRequest(@NotNull String urlString, @Nullable Object body, @NotNull Class apiObjectClass)
    {
        return jsonPUTRequest(urlString, body, apiObjectClass, null);
    }
    @NotNull
    public static ApiResponseWrapper jsonPUTRequest(@NotNull String urlString, @Nullable Object body, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        // PUT never adds query parameters; params is always null on this path.
        return jsonRequest(HTTP_METHOD_PUT, urlString, null, body, apiObjectClass, httpHeaders);
    }

    public static ApiResponseWrapper jsonDELETERequest(@NotNull String urlString, @NotNull Class apiObjectClass)
    {
        return jsonDELETERequest(urlString, apiObjectClass, null);
    }
    public static ApiResponseWrapper jsonDELETERequest(@NotNull String urlString, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        // DELETE sends neither a body nor query parameters.
        return jsonRequest(HTTP_METHOD_DELETE, urlString, null, null, apiObjectClass, httpHeaders);
    }

    @NotNull
    public static ApiResponseWrapper postFileRequest(@NotNull String urlString, @NotNull String contentType, @NotNull File file, @NotNull Class apiObjectClass)
    {
        return postFileRequest(urlString, contentType, file, apiObjectClass, null);
    }
    @NotNull
    public static ApiResponseWrapper postFileRequest(@NotNull String urlString, @NotNull String contentType, @NotNull File file, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        HttpURLConnection urlConnection = null;
        FileInputStream fileInputStream = null;

        try
        {
            // The file is opened first, so a missing file throws FileNotFoundException, an
            // IOException, and returns the failed wrapper before any connection exists.
            fileInputStream = new FileInputStream(file);
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(HTTP_METHOD_POST);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", contentType);
            // Custom headers are added before Content-Length, so a caller's Content-Length is
            // replaced by the setRequestProperty below.
            addAdditionalRequestHeaders(urlConnection,httpHeaders);

            // The length has to be known before getOutputStream opens the connection, because
            // fixed-length streaming mode must be set first. For a 5000-byte file the header is
            // 5000 and the loop writes four 1024-byte chunks and one of 904.
            int numBytes = (int) file.length();
            urlConnection.setRequestProperty("Content-Length", Integer.toString(numBytes));
            urlConnection.setFixedLengthStreamingMode(numBytes);

            urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS);
            urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_IN_MILLISECONDS);

            //Writing the file in 1024 byte chunks
            byte[] buffer = new byte[1024];
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            int bytesRead;
            while((bytesRead = fileInputStream.read(buffer))!=-1)
            {
                os.write(buffer,0,bytesRead);
            }

            // Pushes the last buffered bytes to the connection before the response is read.
            os.flush();

            return processURLConnectionResponse(urlConnection, apiObjectClass);
        }
        catch (IOException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error opening http connection\n" + e);
        }
        catch (ClassCastException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "URL from request is not an http path");
        }
        finally
        {
            if(urlConnection!=null)
            {
                urlConnection.disconnect();
            }
            // Closed after the disconnect; a failed close is only logged and does not change the
            // result.
            if(fileInputStream!=null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error closing file stream\n" + e);
                }
            }
        }

        // Every caught failure returns this same generic message.
        return ApiResponseWrapper.getFailedRequestObject("Unable to process request. Please try again later.");
    }

    /****************************************************** HELPERS ******************************************************/

    /**
     * Utility method used to add any additional http headers to the url request.
     *
     * @param urlConnection - (HttpURLConnection) url connection for the request
     * @param httpHeaders - (Map) map contains custom http headers and values
     */
    private static void addAdditionalRequestHeaders(@NotNull HttpURLConnection urlConnection, @Nullable Map<String, String> httpHeaders)
    {
        if(httpHeaders != null)
        {
            for (String key: httpHeaders.keySet())
            {
                // addRequestProperty appends rather than replaces, so a key already set, such as
                // Content-Type, can end up sent with two values.
                urlConnection.addRequestProperty(key, httpHeaders.get(key));
            }
        }
    }

    /**************************************************** WRAPPER JSON METHODS **************************************************/

    @NotNull
    private static ApiResponseWrapper jsonRequest(@NotNull String requestMethod, @NotNull String urlString, @Nullable ObjectNode params, @Nullable Object body, @NotNull Class apiObjectClass, @Nullable Map<String, String> httpHeaders)
    {
        // Stays empty on the ClassCastException path, so that failed wrapper carries an empty
        // message.
        String errorMessage = "";
        HttpURLConnection urlConnection = null;

        try
        {
            /** If there are any parameters they need to be added to the query string in
             * the url. It's important to note that urlString is manipulated and reassigned. */
            if(params!=null)
            {
                String encodedParams = "";
                Iterator parameters = params.fieldNames();
                while (parameters.hasNext())
                {
                    String paramType = (String) parameters.next();
                    String paramValue = params.get(paramType).asText();
                    // Keys and values are form-encoded as UTF-8. For params {"id":5,"name":"a b"}
                    // the result is "id=5&name=a+b", since asText turns the number into "5" and
                    // URLEncoder turns the space into "+".
                    encodedParams += URLEncoder.encode(paramType, "utf-8") + "=" + URLEncoder.encode(paramValue, "utf-8");

                    // Adds "&" only between pairs, never after the last one.
                    if (parameters.hasNext())
                        encodedParams += "&";
                }

                if(!urlString.contains("?"))
                    urlString = urlString + "?" + encodedParams;
                else
                    urlString = urlString + "&" + encodedParams;
            }

            //Start URL Connection
            URL url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();

            // Method, headers and timeouts must be set before the connection opens, which happens
            // at getOutputStream or getResponseCode.
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_IN_MILLISECONDS);
            urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT_IN_MILLISECONDS);

            addAdditionalRequestHeaders(urlConnection, httpHeaders);

            // A body is written only when one is given and the method is not GET.
            if(body != null && !HTTP_METHOD_GET.equals(requestMethod))
            {
                // The body is serialized twice, once as bytes to send and once as text for the log
                // line below.
                byte[] bytes = mapper.writeValueAsBytes(body);

                String bodyString = mapper.writeValueAsString(body);
                CrcLogger.LOG_WARNING(LOG_TAG, "body params " + bodyString);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                // Must come before getOutputStream. The declared length has to match the written
                // bytes.length exactly.
                urlConnection.setFixedLengthStreamingMode(bytes.length);

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(bytes);

                out.flush();
                CrcLogger.LOG_INFO(LOG_TAG, "Output stream flushed and request sent");
            }

            // Both with and without a body, the request is actually sent when the response code is
            // read.
            return processURLConnectionResponse(urlConnection, apiObjectClass);
        }
        catch (IOException e)
        {
            errorMessage = "Unable to process request. Please try again later.";
            CrcLogger.LOG_ERROR(LOG_TAG, "Error opening http connection\n" + e);
        }
        catch (ClassCastException e)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "URL from request is not an http path");
        }
        finally
        {
            if(urlConnection!=null)
                urlConnection.disconnect();
        }

        // Reached only after a caught exception. The message is the generic text for IOException
        // and empty for ClassCastException.
        return ApiResponseWrapper.getFailedRequestObject(errorMessage);
    }

    /**************************************************** RESPONSE WRAPPER ********************************************************/

    @NotNull
    private static ApiResponseWrapper processURLConnectionResponse(@NotNull HttpURLConnection urlConnection, @NotNull Class apiObjectClass)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "processURLConnectionResponse started");
        ApiResponseWrapper apiResponseWrapper;

        // ACCEPT_SINGLE_VALUE_AS_ARRAY lets a lone JSON object come back as a one-element list.
        // Ignoring unknown properties lets the reply carry fields that apiObjectClass lacks. Both
        // also apply to the ApiError parsing below.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Keeps 1000 if getResponseCode throws, so the catch blocks report that code.
        int responseCode = FAILED_REQUEST_CODE;
        try
        {
            responseCode = urlConnection.getResponseCode();
            CrcLogger.LOG_INFO(LOG_TAG, "Opening URL input stream in processUrlConnectionResponse");

            //Response codes below 400 are treated as successful
            if (responseCode < 400)
            {
                // Redirect (3xx) codes also take this branch, because only 400 and above count as
                // errors.
                InputStream inputStream = urlConnection.getInputStream();

                //Reading the response as a list of the api object class
                List apiObjects = mapper.readValue(inputStream, mapper.getTypeFactory().constructCollectionType(List.class, apiObjectClass));

                //Handling null responses
                //noinspection ConstantConditions
                if (apiObjects == null)
                    apiObjects = new ArrayList(0);
                // Only retypes the raw list for the generic wrapper constructor; no elements are
                // checked or converted.
                List<?> castedApiObjects = (List<?>) apiObjects;

                CrcLogger.LOG_INFO(LOG_TAG, "List of apiObjects created from input stream. List has " + apiObjects.size());

                // The success wrapper carries the status code and the parsed list.
                apiResponseWrapper = new ApiResponseWrapper<>(responseCode, castedApiObjects);
            }
            else
            {

                InputStream errorStream = urlConnection.getErrorStream();
                // The error stream may be null here; processURLConnectionError handles that.
                ApiError apiError = processURLConnectionError(responseCode, errorStream);
                CrcLogger.LOG_ERROR(LOG_TAG, "Request error: " + " " + urlConnection.getRequestMethod() + " " + urlConnection.getURL());
                CrcLogger.LOG_ERROR(LOG_TAG, "(" + responseCode + ") " + apiError.getErrorMessage());
                // The error wrapper carries the status code and the ApiError, not a list.
                apiResponseWrapper = new ApiResponseWrapper(responseCode, apiError);
            }
        }
        catch (IOException e)
        {
            // This also catches a body that is not valid JSON for apiObjectClass. For example, a
            // 200 reply with malformed JSON yields code 200 and an empty list, not an error.
            CrcLogger.LOG_ERROR(LOG_TAG, "IOException: " + e.toString());
            List<?> apiObjects = new ArrayList();
            apiResponseWrapper = new ApiResponseWrapper<>(responseCode, apiObjects);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Handled the same way: an empty list under whatever code was already read.
            CrcLogger.LOG_ERROR(LOG_TAG, "ArrayIndexOutOfBoundsException: " + e.toString());
            List<?> apiObjects = new ArrayList();
            apiResponseWrapper = new ApiResponseWrapper<>(responseCode, apiObjects);
        }

        return apiResponseWrapper;
    }

    @NotNull
    private static ApiError processURLConnectionError(int responseCode, @Nullable InputStream inputStream)
    {
        ApiError apiError;

        try
        {
            // An unparseable error body keeps "Unknown Error", even for 401 or 404. No error
            // stream at all (a 401 to a streamed request body) takes the status-based message.
            apiError = inputStream == null ? null : mapper.readValue(inputStream, ApiError.class);
        }
        catch (IOException e)
        {
            apiError = new ApiError();
            apiError.setMessage("Unknown Error");
        }

        // A null result, from no stream or a JSON null body, or an empty message falls back to
        // text chosen by status code. For example, a 403 with no error stream gets "Unknown
        // Error".
        if(apiError == null || apiError.getErrorMessage().length() == 0)
        {
            apiError = new ApiError();
            // 404 and the local FAILED_REQUEST_CODE both mean the site could not be reached.
            if(responseCode == 404 || responseCode == FAILED_REQUEST_CODE)
            {
                apiError.setMessage("Unable to reach site. Please try again later");
            }
            else if(responseCode == 401)
            {
                apiError.setMessage("Unauthorized");
            }
            else
            {
                apiError.setMessage("Unknown Error");
            }

        }

        return apiError;
    }
}
