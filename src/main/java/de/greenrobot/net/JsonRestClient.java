/*
 * Sends HTTP requests through an Apache DefaultHttpClient and turns each response into a
 * JsonHttpResponse or a BackendException. execute sends the request, and handleResponse then reads
 * the body, unzipping it when the entity reports gzip. It rejects status codes of 300 and above,
 * parses the body as a JSON object and tells an optional listener the outcome. After each handled
 * response the entity is consumed so the connection can be reused. By default the client comes
 * from SharedHttpClient, so credentials and shutdown then affect every user of that shared client.
 */
package de.greenrobot.net;

import de.greenrobot.MyLog;
import de.greenrobot.net.error.BackendAuthenticationException;
import de.greenrobot.net.error.BackendAuthorizationException;
import de.greenrobot.net.error.BackendException;
import de.greenrobot.net.error.BackendHttpCodeException;
import de.greenrobot.net.error.BackendParsingException;
import de.greenrobot.net.error.BackendSysException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRestClient {
    /**
     * Callback told about each handled response: the parsed result on success, or the
     * BackendException on failure. Anything it throws is logged and ignored.
     */
    public interface BackendResponseListener {
        void handleBackendResponse(JsonHttpResponse response) throws Exception;

        void handleBackendException(BackendException e) throws Exception;
    }

    private final DefaultHttpClient httpClient;
    private BackendResponseListener backendResponseListener;

    /**
     * Creates a JsonRestClient with a shared HttpClient instance.
     */
    public JsonRestClient() {
        this(SharedHttpClient.get());
    }

    /**
     * Creates a JsonRestClient with a custom DefaultHttpClient.
     */
    public JsonRestClient(DefaultHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Credentials are stored on the client's credentials provider, so with the shared client they
     * apply to every JsonRestClient using it.
     */
    public void setCredentials(AuthScope authScope, String name, String password) {
        UsernamePasswordCredentials cred = new UsernamePasswordCredentials(name, password);
        httpClient.getCredentialsProvider().setCredentials(authScope, cred);
    }

    /**
     * Shuts down the connection manager of the wrapped client; with the default constructor this
     * is the shared client, which every user then loses.
     */
    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }

    public JsonHttpResponse executeGet(String url) throws BackendException {
        HttpUriRequest request = new HttpGet(url);
        return execute(request, true);
    }

    public JsonHttpResponse execute(HttpUriRequest request) throws BackendException {
        return execute(request, true);
    }

    /**
     * When asked, adds Accept headers for JSON and gzip; extractEntityString unzips the body when
     * the entity reports gzip encoding. Protocol and I/O failures both become BackendSysException,
     * but only I/O failures are logged, with the elapsed time.
     */
    public JsonHttpResponse execute(HttpUriRequest request, boolean addAcceptHeaders) throws BackendException {
        final long start = System.currentTimeMillis();
        if (addAcceptHeaders) {
            request.addHeader("Accept", "application/json");
            request.addHeader("Accept-Encoding", "gzip");
        }
        HttpResponse response;
        try {
            response = this.httpClient.execute(request);
        } catch (ClientProtocolException e) {
            throw new BackendSysException(e);
        } catch (IOException e) {
            long time = System.currentTimeMillis() - start;
            MyLog.e("IOException occured - URL: " + getUriForLogging(request) + " (after " + time + "ms)");
            throw new BackendSysException(e);
        }
        long time = System.currentTimeMillis() - start;
        MyLog.d("HTTP response available after " + time + "ms");
        HttpEntity entity = null;
        try {
            // The entity is fetched before handling so that the finally block can consume it even
            // when handling throws, which releases the connection back to the manager.
            entity = response.getEntity();
            return handleResponse(response);
        } catch (BackendException ex) {
            MyLog.e("Could not handle response for URL: " + getUriForLogging(request) + " (after " + time + "ms)");
            throw ex;
        } finally {
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    MyLog.i("Error while freeing resources of http entity", e);
                }
            }
        }
    }

    private String getUriForLogging(HttpUriRequest request) {
        String uri = request.getURI().toString();
        int paramStart = uri.indexOf("?");
        if (paramStart != -1) {
            uri = uri.substring(0, paramStart + 1) + "...";
        }
        return uri;
    }

    /**
     * The listener hears of the success or the failure before the result is returned or the
     * exception rethrown; a listener error never changes what the caller gets.
     */
    protected JsonHttpResponse handleResponse(HttpResponse response) throws BackendException {
        int statusCode = response.getStatusLine().getStatusCode();
        MyLog.d("HTTP response code: " + statusCode);
        try {
            JsonHttpResponse result = handleResponseInternal(response);
            if (backendResponseListener != null) {
                try {
                    backendResponseListener.handleBackendResponse(result);
                } catch (Throwable ex) {
                    MyLog.e("Error in response handler", ex);
                }
            }
            return result;
        } catch (BackendException ex) {
            if (backendResponseListener != null) {
                try {
                    backendResponseListener.handleBackendException(ex);
                } catch (Throwable ex2) {
                    MyLog.e("Error in response exception handler", ex2);
                }
            }
            throw ex;
        }
    }

    /**
     * Order matters here: the body is read and logged before the status check so error bodies get
     * logged, and a body with an error status is never parsed as JSON.
     */
    protected JsonHttpResponse handleResponseInternal(HttpResponse response) throws BackendException,
            BackendParsingException {

        String resultAsString = extractEntityString(response);
        logHeaderInfos(response, resultAsString);
        checkResponse(response, resultAsString);

        JSONObject jsonObject;
        try {
            long start = System.currentTimeMillis();
            // The body must be a JSON object; an array or any other top-level value fails here
            // just as malformed text does.
            jsonObject = new JSONObject(resultAsString);
            long time = System.currentTimeMillis() - start;
            MyLog.d("Parsed JSON in string in " + time + "ms");
        } catch (JSONException e) {
            logHttpResponseString(resultAsString);
            throw new BackendParsingException("Could not parse error json object", e);
        }
        MyLog.d("Created JSON object from HTTP request");
        JsonHttpResponse result = new JsonHttpResponse(response, jsonObject);
        return result;
    }

    private void logHttpResponseString(String resultAsString) {
        if (resultAsString != null) {
            String stringToLog = resultAsString;
            // Output is capped at 999 characters plus "..." so that large bodies do not flood the
            // log.
            if (resultAsString.length() > 999) {
                stringToLog = resultAsString.substring(0, 999) + "...";
            }
            MyLog.i("HTTP response content: " + stringToLog);
        }
    }

    private String extractEntityString(HttpResponse response) throws BackendException {
        long start = System.currentTimeMillis();
        HttpEntity entity = response.getEntity();
        // A response without an entity is treated as a parsing failure.
        if (entity == null) {
            throw new BackendParsingException("Empty HTTP result");
        }
        String string;
        try {
            if (checkForGzipCompression(entity)) {
                string = toStringUnGzip(entity, HTTP.UTF_8);
            } else {
                string = EntityUtils.toString(entity, HTTP.UTF_8);
            }
        } catch (IOException e) {
            throw new BackendSysException("Could not get http response as string", e);
        }
        long time = System.currentTimeMillis() - start;
        MyLog.d("HTTP response content as string in " + time + "ms");
        return string;
    }

    private void checkResponse(HttpResponse response, String resultAsString) throws BackendException {
        StatusLine statusLine = response.getStatusLine();
        int httpCode = statusLine.getStatusCode();
        // Every code from 300 up fails, redirects included. 401 maps to
        // BackendAuthorizationException and 403 to BackendAuthenticationException; any other code
        // gives a BackendHttpCodeException carrying the code and the reason.
        if (httpCode >= 300) {
            logHttpResponseString(resultAsString);
            if (httpCode == 401) {
                throw new BackendAuthorizationException("HTTP code " + httpCode + ": "
                        + statusLine.getReasonPhrase());
            } else if (httpCode == 403) {
                throw new BackendAuthenticationException("HTTP code " + httpCode + ": "
                        + statusLine.getReasonPhrase());
            } else {
                throw new BackendHttpCodeException(httpCode, statusLine.getReasonPhrase());
            }
        }
    }

    private boolean checkForGzipCompression(HttpEntity entity) {
        boolean compressed = false;
        Header contentEncodingHeader = entity.getContentEncoding();
        if (contentEncodingHeader != null) {
            String value = contentEncodingHeader.getValue();
            if (value != null) {
                // This is a substring match, so values such as "x-gzip" also count as compressed.
                if (value.contains("gzip")) {
                    compressed = true;
                    MyLog.d("Gzip compressesion is enabled");
                }
            }
        }
        return compressed;
    }

    /**
     * Read contents of gzipped entity as string. The encoding used is taken from the entity, the given default
     * charset or ISO-8859-1.
     */
    public static String toStringUnGzip(HttpEntity entity, String defaultCharset)
            throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            // An entity with no content stream yields an empty string, which the JSON parse in
            // handleResponseInternal then rejects.
            return "";
        }
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = EntityUtils.getContentCharSet(entity);
        if (charset == null) {
            charset = defaultCharset;
        }
        if (charset == null) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }
        // The content length counts compressed bytes, so it only sizes the first buffer, which
        // grows as needed; an unknown length (-1) falls back to 4096.
        int bufferSize = (int) entity.getContentLength();
        if (bufferSize < 0) {
            bufferSize = 4096;
        }
        CharArrayBuffer buffer = new CharArrayBuffer(bufferSize);
        GZIPInputStream gzipIn = new GZIPInputStream(instream);
        Reader reader = new InputStreamReader(gzipIn, charset);
        try {
            char[] tmp = new char[1024];
            int count;
            while ((count = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, count);
            }
        } finally {
            // Closing the reader also closes the gzip and entity streams beneath it.
            reader.close();
        }
        return buffer.toString();
    }

    private void logHeaderInfos(HttpResponse response, String string) {
        Header typeHeader = response.getFirstHeader(HTTP.CONTENT_TYPE);
        if (typeHeader != null) {
            MyLog.d("HTTP Content-Type=" + typeHeader.getValue());
        }
        Header lenHeader = response.getFirstHeader(HTTP.CONTENT_LEN);
        // Stays -1 only when there is no string. The count is characters after unzipping and
        // decoding, so it can differ from the Content-Length header, which counts the bytes sent.
        int length = -1;
        if (string != null) {
            length = string.length();
        }
        if (lenHeader != null) {
            MyLog.d("Response characters: " + length + ", HTTP Content-Length:" + lenHeader.getValue());
        } else {
            MyLog.d("Response characters: " + length);
        }
    }

    /**
     * Replaces any earlier listener; null turns notification off.
     */
    public void setBackendResponseListener(BackendResponseListener backendResponseListener) {
        this.backendResponseListener = backendResponseListener;
    }

}
