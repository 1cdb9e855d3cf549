/*
 * Builds an Apache HttpClient GET, POST or DELETE request step by step. A static factory wraps a
 * new request object, and chained calls add headers, a body or query parameters; build() returns
 * that same request object. Query parameters are collected in an ordered map while chaining and
 * are written into the URI only when build() runs, starting from the URI captured at construction.
 * The body setters cast to HttpPost, so they work only on builders from createPost.
 */
package de.greenrobot.net;

import de.greenrobot.net.error.BackendSysException;
import de.greenrobot.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;

public class HttpRequestBuilder {
    private final HttpRequestBase request;
    /**
     * Keys and values are stored already URL-encoded, in insertion order; putting an existing key
     * replaces its value but keeps the key's original position.
     */
    private final LinkedHashMap<String, String> parameters;
    /**
     * URI as given at construction; build() always appends parameters to this rather than to the
     * request's current URI, so calling build() twice does not duplicate the query.
     */
    private final URI baseUri;

    protected HttpRequestBuilder(HttpRequestBase request) {
        this.request = request;
        this.baseUri = request.getURI();
        parameters = new LinkedHashMap<String, String>();
    }

    public static HttpRequestBuilder createPost(String url) {
        return new HttpRequestBuilder(new HttpPost(url));
    }

    public static HttpRequestBuilder createGet(String url) {
        return new HttpRequestBuilder(new HttpGet(url));
    }

    public static HttpRequestBuilder createDelete(String url) {
        return new HttpRequestBuilder(new HttpDelete(url));
    }

    /**
     * Sets a plain-text UTF-8 body; this only works on POST builders, since any other request type
     * fails the cast with a ClassCastException.
     */
    public HttpRequestBuilder setStringEntity(String requestStr)
            throws BackendSysException {
        StringEntity entity;
        try {
            entity = new StringEntity(requestStr, "text/plain", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new BackendSysException(e);
        }
        ((HttpPost) request).setEntity(entity);
        return this;
    }

    public HttpRequestBuilder addHeaders(List<Header> headerList) {
        if (headerList != null) {
            for (Header header : headerList) {
                request.addHeader(header);
            }
            return this;
        } else {
            return this;
        }
    }

    public HttpRequestBuilder addBasicAuthenticationHeader(String user,
                                                           String password) {
        // Computes the Basic Authorization header right away from user and password, apart from
        // any credentials set on the client; an authentication failure from the scheme is rethrown
        // unchecked.
        BasicScheme basicAuth = new BasicScheme();
        UsernamePasswordCredentials cred = new UsernamePasswordCredentials(
                user, password);
        Header header;
        try {
            header = basicAuth.authenticate(cred, request);
        } catch (AuthenticationException e) {
            throw new RuntimeException(e);
        }
        request.addHeader(header);
        return this;
    }

    /**
     * A null or empty list leaves any existing body untouched; otherwise the body is replaced with
     * a UTF-8 form encoding of the pairs, in list order. This only works on POST builders.
     */
    public HttpRequestBuilder addEncodedFormEntity(List<NameValuePair> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            try {
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /**
     * Skips null and empty strings, while the Object overload skips only null, so an object whose
     * toString() is empty still adds an empty value.
     */
    public HttpRequestBuilder setParameterIfPresent(String key, String value) {
        if (value != null && value.length() > 0) {
            setParameter(key, value);
        }
        return this;
    }

    public HttpRequestBuilder setParameterIfPresent(String key, Object value) {
        if (value != null) {
            setParameter(key, value.toString());
        }
        return this;
    }

    public HttpRequestBuilder setParameter(String key, Object value) {
        if (value == null) {
            throw new RuntimeException("No value for " + key);
        }
        setParameter(key, value.toString());
        return this;
    }

    /**
     * A null value is rejected with a RuntimeException naming the key rather than being silently
     * dropped.
     */
    public HttpRequestBuilder setParameter(String key, String value) {
        if (value == null) {
            throw new RuntimeException("No value for " + key);
        }
        String encodedKey = StringUtils.encodeUrl(key);
        String encodedValue = StringUtils.encodeUrl(value);
        parameters.put(encodedKey, encodedValue);
        return this;
    }

    /**
     * Returns the wrapped request itself, not a copy, so later builder calls still change it.
     */
    public HttpUriRequest build() {
        checkAddParametersToRequest();
        return request;
    }

    public void setPostEntity(HttpEntity entity) {
        ((HttpPost) request).setEntity(entity);
    }

    private void checkAddParametersToRequest() {
        if (!parameters.isEmpty()) {
            String baseUriString = baseUri.toString();
            StringBuilder urlBuilder = new StringBuilder(baseUriString);
            boolean isFirstParam = (baseUriString.indexOf('?') == -1);
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                if (isFirstParam) {
                    urlBuilder.append("?");
                    isFirstParam = false;
                } else {
                    urlBuilder.append("&");
                }
                urlBuilder.append(param.getKey()).append("=")
                        .append(param.getValue());
            }
            String urlStr = urlBuilder.toString();

            // URI.create throws IllegalArgumentException if the joined string is not a valid URI.
            request.setURI(URI.create(urlStr));
        }
    }
}
