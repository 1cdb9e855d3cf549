/*
 * Builds a GET URL from a base string plus ordered query parameters, sends it through an
 * HttpClient, and hands the XML body either to a DOM parser, returning the Document, or to a
 * caller-supplied Puller that drives an XmlPullParser. Parameters are encoded once when set and
 * kept in insertion order, so buildUrl can append them as stored. Both execute paths reject any
 * status other than 200, and each releases the response entity in a finally block whether parsing
 * succeeded or not.
 */
package de.greenrobot.net;

import de.greenrobot.MyLog;
import de.greenrobot.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlHttpRequest {
	
	private final HttpClient httpClient;

	private final String baseUrlStr;
	
	/**
	 * Already-encoded key/value pairs; LinkedHashMap keeps insertion order in the query string,
	 * and setting an existing key replaces its value in its original position.
	 */
	private final LinkedHashMap<String, String> parameters;

	public XmlHttpRequest(String urlStr) {
		this(urlStr, SharedHttpClient.get());
	}
	
	public XmlHttpRequest(String urlStr, HttpClient httpClient) {
		this.baseUrlStr = urlStr;
		this.httpClient = httpClient;
		parameters = new LinkedHashMap<String, String>();		
	}

	/**
	 * Skips null and empty strings, unlike setParameter, which throws on null and accepts an empty
	 * string.
	 */
	public void setParameterIfPresent(String key, String value) {
		if (value != null && value.length() > 0) {
			setParameter(key, value);
		}
	}
	
	/**
	 * Skips only null; any other object is added via its toString(), even if that string is empty.
	 */
	public void setParameterIfPresent(String key, Object value) {
		if (value != null) {
			setParameter(key, value.toString());
		}
	}

	/**
	 * Throws a RuntimeException on null rather than adding a blank parameter.
	 */
	public void setParameter(String key, Object value) {
		if (value == null) {
			throw new RuntimeException("No value for " + key);
		}

		setParameter(key, value.toString());
	}

	public void setParameter(String key, String value) {
		assert baseUrlStr != null;
		if (value == null) {
			throw new RuntimeException("No value for " + key);
		}

		// Key and value pass through StringUtils.encodeUrl here, once, so buildUrl appends them
		// without further processing; a second call with the same key overwrites the earlier
		// value.
		key = StringUtils.encodeUrl(key);
		value = StringUtils.encodeUrl(value);
		parameters.put(key, value);
	}

	/**
	 * Parses the whole body into a DOM Document; the time logged at the end covers both the
	 * request and the parse.
	 */
	public Document execute() throws IOException, ParserConfigurationException,
			SAXException {
		URL url = buildUrl();

		long start = System.currentTimeMillis();
		
		HttpUriRequest req = new HttpGet(url.toString());
		HttpResponse response = httpClient.execute(req);

		try {
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, ends in
			// UnexpectedHttpCodeException; the outer finally still releases the entity.
			if (statusCode != HttpStatus.SC_OK) {
				throw new UnexpectedHttpCodeException(statusCode);
			}
			InputStream in = response.getEntity().getContent();
			try {

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// Do not resolve external entities from the remote document
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					MyLog.w("Could not disable external entities", e);
				}
				// Reached even when a setFeature call failed above; that failure is only logged,
				// and parsing goes on with the factory's default entity handling.
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(in);
	
				long time = System.currentTimeMillis() - start;
				MyLog.i("REST completed in " + time + "ms");
				return doc;
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					MyLog.w("Could not close", e);
				}
			}
		} finally {
			// Runs on success and after any exception above, so the response content is consumed;
			// an IOException here is only logged so it cannot replace the result or the original
			// exception.
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				MyLog.w("Could not release entity", e);
			}
		}
	}

	public void executeWithPullParser(Puller puller) throws XmlPullParserException, IOException {
		executeWithPullParser(puller, null);
	}

	/**
	 * When repeatStreamOrNull is non-null, the body is read through a RepeaterInputStream built on
	 * it; the charset comes from the response entity, and a null charset lets the pull parser
	 * choose its default.
	 */
	public void executeWithPullParser(Puller puller, OutputStream repeatStreamOrNull) throws XmlPullParserException, IOException {
		URL url = buildUrl();

		long start = System.currentTimeMillis();
		
		HttpUriRequest req = new HttpGet(url.toString());
		HttpResponse response = httpClient.execute(req);

		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				throw new UnexpectedHttpCodeException(statusCode);
			}
			HttpEntity entity = response.getEntity();
			InputStream in = entity.getContent();
			if (repeatStreamOrNull != null) {
				in = new RepeaterInputStream(in, repeatStreamOrNull);
			}
			try {
				String charSet = EntityUtils.getContentCharSet(entity);
				// Measured before parsing starts, so the later log shows the time until the
				// response arrived next to the total time.
				long timeResponse = System.currentTimeMillis() - start;
				
				parseInWithPuller(in, charSet, puller);
				
				long time = System.currentTimeMillis() - start;
				MyLog.d("Request completed in " + time + "ms (response after " + timeResponse + "ms)");
			} finally {
				in.close();
			}
		} finally {
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				MyLog.w("Could not release entity", e);
			}
		}
	}

	private void parseInWithPuller(InputStream in, String charSet, Puller puller) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = factory.newPullParser();

		MyLog.d("Parsing using " + (charSet != null ? charSet : "default charset"));
		pullParser.setInput(in, charSet);
		// XmlPullParserException and IOException pass through unchanged; any other exception from
		// the Puller is wrapped in an XmlPullParserException carrying the parser, so callers only
		// handle the two declared types.
		try {
			puller.parseXml(pullParser);
		}
		catch (XmlPullParserException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlPullParserException("Puller threw exception", pullParser, e);
		}
	}

	private URL buildUrl() throws MalformedURLException {
		StringBuilder urlBuilder = new StringBuilder(baseUrlStr);
		// If the base already contains '?', every parameter is joined with '&'. Example: base "x"
		// with stored pair b=2 gives "x?b=2"; base "x?a=1" gives "x?a=1&b=2".
		boolean firstParam = baseUrlStr.indexOf('?') == -1;
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			if (firstParam) {
				urlBuilder.append("?");
				firstParam = false;
			} else {
				urlBuilder.append("&");
			}
			urlBuilder.append(param.getKey()).append("=").append(param.getValue());
		}

		String urlStr = urlBuilder.toString();

		MyLog.d("Opening REST URL " + urlStr);
		URL url = new URL(urlStr);
		return url;
	}

	/**
	 * Callback that reads the response through the pull parser after setInput; it may throw any
	 * exception, which parseInWithPuller wraps unless it is an XmlPullParserException or
	 * IOException.
	 */
	public static interface Puller {
		public void parseXml(XmlPullParser pullParser) throws Exception;
	}

}
