package de.greenrobot.net;

import de.greenrobot.MyLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Does a Lookup for a service at a central service repository.
 */
public class WebServiceLookup {
    private static WebServiceLookup intelliscan;

    /**
     * Returns a WebServiceLookup for the common service lookup.
     */
    public static WebServiceLookup createIntelliscanServiceLookup() {
        if (intelliscan == null) {
            intelliscan = new WebServiceLookup("http://service-lookup.example/lookup.php", 30);
        }
        return intelliscan;
    }

    /**
     * Creates a new XmlHttpRequest creating a REST service. The service URL is determined by a service lookup using
     * the given service name.
     * 
     * @param userAgent
     *            unused
     * @param serviceName
     *            the service to look up
     * @param defaultServiceUrl
     *            used as the service URL if looking up the serviceName fails
     * @param serviceMethod
     *            like "login.php" which gets appended to the service URL
     * @return A new XmlHttpRequest instance for the REST call
     */
    public static XmlHttpRequest createRestRequest(String userAgent, String serviceName, String defaultServiceUrl,
            String serviceMethod) {
        WebServiceLookup lookup = createIntelliscanServiceLookup();
        URL base = lookup.lookupOrUseDefault(serviceName, defaultServiceUrl);

        URL url;
        try {
            url = new URL(base, serviceMethod);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Error while combining base " + base + " with " + serviceMethod, e);
        }
        String urlString = url.toString();
        MyLog.d("Created URL for RestRequest: " + urlString);
        return new XmlHttpRequest(urlString);
    }

    private final String lookupUrl;
    private final Map<String, URL> cache;
    private final int cacheExpirationMinutes;

    /** in ms */
    private long cacheTimeStarted;

    public WebServiceLookup(String lookupUrl, int cacheExpirationMinutes) {
        this.lookupUrl = lookupUrl;
        this.cacheExpirationMinutes = cacheExpirationMinutes;
        cache = new HashMap<String, URL>();
        cacheTimeStarted = System.currentTimeMillis();
    }

    public URL lookup(String service) throws IOException {
        final URL url;
        synchronized (cache) {
            checkInvalidateCache();
            url = cache.get(service);
            if (url != null) {
                return url;
            }
        }
        String requestUrl = this.lookupUrl + "?service=" + service;
        final String resultStr = new SimpleHttpRequest(requestUrl).executeAsStringIso();
        MyLog.i("Looked up for service " + service + ": " + resultStr);
        final URL result = new URL(resultStr);

        synchronized (cache) {
            cache.put(service, result);
        }
        return result;
    }

    /**
     * Looks up the given service or returns the default URL if looking up the service fails, for example if no
     * Internet connection AND no cached data available.
     * 
     * @param service
     *            A service lookup name
     * @param defaultServiceUrl
     *            A service URL to be used as the default. If no cached data available, this will be returned.
     * @return the service URL
     */
    public URL lookupOrUseDefault(String service, String defaultServiceUrl) {
        final URL url;
        try {
            url = lookup(service);
        } catch (IOException e) {
            MyLog.i("Using default because lookup failed: " + e);
            try {
                return new URL(defaultServiceUrl);
            } catch (MalformedURLException e1) {
                throw new RuntimeException("Problem with default URL " + defaultServiceUrl, e1);
            }
        }
        return url;
    }

    private void checkInvalidateCache() {
        long now = System.currentTimeMillis();
        long cacheAgeMinutes = (now - cacheTimeStarted) / 1000L / 60L;
        if (cacheAgeMinutes > cacheExpirationMinutes) {
            cache.clear();
            cacheTimeStarted = now;
            MyLog.i("Service cache cleared after " + cacheAgeMinutes + " minutes");
        }
    }
}
