/*
 * Fetches one URL with a GET and streams the body into an OutputStream, or collects it as bytes or
 * a string. Each execute call creates its own AndroidHttpClient with the stored user agent and
 * closes it when done.
 */
package de.greenrobot.net;

import de.greenrobot.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/* A very simple HTTP Request class */
public class SimpleHttpRequest {
    private final String userAgent;
    private final String url;

    public SimpleHttpRequest(String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    public SimpleHttpRequest(String url) {
        this("AndroidSimpleHttpRequest/1.0", url);
    }

    /**
     * Any status other than 200 throws UnexpectedHttpCodeException before the body is read. The
     * consumer is written to but never closed, and the client is closed even on failure.
     */
    public void execute(OutputStream consumer) throws IOException {
        long start = System.currentTimeMillis();
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent);
        try {
            HttpUriRequest req = new HttpGet(url);
            HttpResponse response = httpClient.execute(req);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new UnexpectedHttpCodeException(statusCode);
            }

            HttpEntity entity = response.getEntity();
            entity.writeTo(consumer);
            long time = System.currentTimeMillis() - start;
            MyLog.i("SimpleHttpRequest completed in " + time + "ms");
        } finally {
            httpClient.close();
        }
    }

    /**
     * Uses ISO-8859-1 encoding
     */
    public String executeAsStringIso() throws IOException {
        byte[] byteArray = executeAsBytes();
        return new String(byteArray, "ISO-8859-1");
    }

    /**
     * Uses UTF-8 encoding
     */
    public String executeAsStringUtf8() throws IOException {
        byte[] byteArray = executeAsBytes();
        return new String(byteArray, "UTF-8");
    }

    /**
     * Buffers the whole body in memory, so this suits small responses.
     */
    public byte[] executeAsBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        execute(out);
        return out.toByteArray();
    }
}
