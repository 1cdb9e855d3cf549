package de.greenrobot.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/** An HTTP client of its own for one use, with the given user agent; close it when done. */
public class AndroidHttpClient extends SharedHttpClient {

    private AndroidHttpClient(String userAgent) {
        super(userAgent, 20);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return getHttpClient().execute(request);
    }

    public void close() {
        shutdown();
    }
}
