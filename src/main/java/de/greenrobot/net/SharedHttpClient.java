/*
 * Keeps one process-wide holder whose DefaultHttpClient is created on first use and reused by
 * later callers. The holder is either created lazily with a 20-second timeout or built by
 * initInstance with a given user agent and timeout. The client uses a thread-safe connection
 * manager, so several threads can share it. shutdown releases its connections and clears it, so
 * the next getHttpClient call builds a fresh client.
 */
package de.greenrobot.net;

import de.greenrobot.MyLog;

import org.apache.http.HttpHost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Generates a HttpClient for connecting to the server. This class maintains a
 * single instance and provides factory methods for DefaultHttpClient instances.
 */
public class SharedHttpClient {
    protected static SharedHttpClient instance;

    public synchronized static SharedHttpClient getInstance() {
        if (instance == null) {
            instance = new SharedHttpClient();
        }
        return instance;
    }

    /**
     * Replaces the holder outright, so later get() calls build a client with the new settings;
     * clients already handed out keep their old settings.
     */
    public synchronized static SharedHttpClient initInstance(String userAgent, int timeoutInSeconds) {
        instance = new SharedHttpClient(userAgent, timeoutInSeconds);
        return instance;
    }

    public static void setInstance(SharedHttpClient instance) {
        SharedHttpClient.instance = instance;
    }

    public static DefaultHttpClient get() {
        return getInstance().getHttpClient();
    }

    protected DefaultHttpClient httpClient;
    protected String userAgentString;
    protected int timeoutInSeconds;

    public SharedHttpClient() {
        this("greenrobot SharedHttpClient/1.0", 20);
    }

    public SharedHttpClient(String userAgentString, int timeoutInSeconds) {
        this.userAgentString = userAgentString;
        this.timeoutInSeconds = timeoutInSeconds;
    }

    /**
     * Synchronized so that concurrent first calls create only one client.
     */
    public synchronized DefaultHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        return httpClient;
    }

    protected synchronized DefaultHttpClient createHttpClient() {
        MyLog.d("Creating new shared HTTP client...");
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgentString);
        // Seconds become milliseconds for both the connect and the read timeout: 20 gives 20000
        // ms.
        HttpConnectionParams.setConnectionTimeout(params, timeoutInSeconds * 1000);
        HttpConnectionParams.setSoTimeout(params, timeoutInSeconds * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        HttpClientParams.setRedirecting(params, true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Only http on port 80 and https on port 443 are registered; URLs with other schemes are
        // not supported by this client.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    public synchronized void shutdown() {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    /**
     * Uses the proxyHost and proxyPort system properties only when both are set; a non-numeric
     * port throws NumberFormatException. The proxy is set on the current client, so it must be set
     * again after a shutdown.
     */
    public void checkSetProxy() {
        String proxyHost = System.getProperty("proxyHost");
        String proxyPort = System.getProperty("proxyPort");
        if (proxyHost != null && proxyPort != null) {
            MyLog.i("Using proxy " + proxyHost + ":" + proxyPort);
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
            getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

}
