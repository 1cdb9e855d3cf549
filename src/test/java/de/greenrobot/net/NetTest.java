/*
 * Tests the HTTP client classes against a com.sun HttpServer on a free local port. The one handler
 * records each exchange and its request body. It then answers with whatever code, Content-Encoding
 * and body the fields hold at that moment, so a test sets those before each call. setUp also
 * initialises SharedHttpClient, and tearDown clears the proxy properties that two tests set. The
 * tests cover XmlHttpRequest, JsonRestClient with HttpRequestBuilder, SimpleHttpRequest,
 * WebServiceLookup and the shared client's settings.
 */
package de.greenrobot.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.net.error.BackendAuthenticationException;
import de.greenrobot.net.error.BackendAuthorizationException;
import de.greenrobot.net.error.BackendException;
import de.greenrobot.net.error.BackendHttpCodeException;
import de.greenrobot.net.error.BackendParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;

/** The HTTP clients, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private HttpServer server;
    private String base;
    /** What the server answers: code, Content-Encoding or null, body. */
    private int code = 200;
    private String encoding;
    private byte[] body = new byte[0];
    private final List<HttpExchange> requests = new ArrayList<>();
    private final List<String> requestBodies = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the actual port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange);
            // The request body is read and kept before the answer is sent, since the exchange is
            // closed right after.
            requestBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (encoding != null) {
                exchange.getResponseHeaders().set("Content-Encoding", encoding);
            }
            // A length of -1 tells HttpServer there is no response body; otherwise the exact
            // length is announced, and the write below matches it.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Re-initialised before each test because sharedClientSetsAgentTimeoutsAndProxy replaces
        // the shared instance with other settings.
        SharedHttpClient.initInstance("NetTest", 5);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Proxy properties are JVM-wide; clearing them keeps one test's proxy out of later tests.
        System.clearProperty("proxyHost");
        System.clearProperty("proxyPort");
    }

    private void answer(int code, String body) {
        this.code = code;
        // Stored as UTF-8, so "Grüße" becomes 7 bytes, with ü and ß taking two bytes each.
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    private HttpExchange lastRequest() {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void xmlRequestSendsParametersAndParsesDomOrPullParser() throws Exception {
        answer(200, "<hymnes><hymne country=\"usa\"/></hymnes>");
        XmlHttpRequest request = new XmlHttpRequest(base + "/list?x=1");
        request.setParameter("name", "a b&c");
        // An empty value is left out of the query, as the expected URI shows.
        request.setParameterIfPresent("empty", "");
        request.setParameter("n", (Object) 7);
        Document doc = request.execute();
        assertEquals("usa", doc.getDocumentElement().getFirstChild().getAttributes().getNamedItem("country").getNodeValue());
        // Parameters are appended to the existing query after &, URL-encoded: the space becomes +
        // and & becomes %26.
        assertEquals("/list?x=1&name=a+b%26c&n=7", lastRequest().getRequestURI().toString());

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        String[] tag = new String[1];
        // The parser reads on to END_DOCUMENT so that the whole body passes through and is copied,
        // and the copy must then equal the served bytes.
        request.executeWithPullParser(parser -> {
            parser.nextTag();
            tag[0] = parser.getName();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
            }
        }, copy);
        assertEquals("hymnes", tag[0]);
        assertArrayEquals(body, copy.toByteArray());

        // A 404 answer must throw UnexpectedHttpCodeException.
        answer(404, "");
        try {
            request.execute();
            fail();
        } catch (UnexpectedHttpCodeException expected) {
        }
    }

    @Test
    public void jsonClientSendsRequestsAndMapsAnswers() throws Exception {
        JsonRestClient client = new JsonRestClient();
        List<Object> heard = new ArrayList<>();
        client.setBackendResponseListener(new JsonRestClient.BackendResponseListener() {
            public void handleBackendResponse(JsonHttpResponse response) {
                heard.add(response);
            }

            public void handleBackendException(BackendException e) {
                heard.add(e);
            }
        });
        answer(200, "{\"ok\":true,\"name\":\"Grüße\"}");
        // POST with a query parameter, a Basic auth header and a JSON string entity; the ß checks
        // that the entity is sent as UTF-8.
        HttpUriRequest post = HttpRequestBuilder.createPost(base + "/items").setParameter("q", "x y")
                .addBasicAuthenticationHeader("user", "secret").setStringEntity("{\"a\":\"ß\"}").build();
        JsonHttpResponse response = client.execute(post);
        assertTrue(response.getJsonObject().getBoolean("ok"));
        assertEquals("Grüße", response.getJsonObject().getString("name"));
        assertSame(response, heard.get(0));
        HttpExchange sent = lastRequest();
        assertEquals("POST", sent.getRequestMethod());
        assertEquals("/items?q=x+y", sent.getRequestURI().toString());
        // The Basic credentials are the Base64 of "user:secret".
        assertEquals("Basic dXNlcjpzZWNyZXQ=", sent.getRequestHeaders().getFirst("Authorization"));
        // The client asks for JSON although the request never set Accept.
        assertEquals("application/json", sent.getRequestHeaders().getFirst("Accept"));
        assertEquals("{\"a\":\"ß\"}", requestBodies.get(0));

        client.execute(HttpRequestBuilder.createDelete(base + "/items/1").build());
        assertEquals("DELETE", lastRequest().getRequestMethod());

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"zipped\":\"jä\"}".getBytes(StandardCharsets.UTF_8));
        }
        // Gzip-compressed body labelled with Content-Encoding gzip; the client must inflate it
        // before parsing.
        body = zipped.toByteArray();
        encoding = "gzip";
        assertEquals("jä", client.executeGet(base + "/zipped").getJsonObject().getString("zipped"));
        // Reset so that later answers are not labelled as gzip.
        encoding = null;

        // Each row holds a code, a body and the expected exception class. 401 maps to the
        // authorization exception and 403 to the authentication exception. 500 maps to the generic
        // code exception, and a 200 with a non-JSON body to the parsing exception.
        Object[][] failures = {{401, "{}", BackendAuthorizationException.class},
                {403, "{}", BackendAuthenticationException.class},
                {500, "{}", BackendHttpCodeException.class},
                {200, "no json", BackendParsingException.class}};
        for (Object[] failure : failures) {
            answer((Integer) failure[0], (String) failure[1]);
            try {
                client.executeGet(base + "/fails");
                fail();
            } catch (BackendException e) {
                assertEquals(failure[2], e.getClass());
                // The listener must receive the very exception that is thrown.
                assertSame(e, heard.get(heard.size() - 1));
            }
        }
    }

    @Test
    public void simpleRequestReadsBytesAndStrings() throws Exception {
        answer(200, "Grüße");
        SimpleHttpRequest request = new SimpleHttpRequest("Agent/1", base + "/text");
        assertEquals("Grüße", request.executeAsStringUtf8());
        // Decoding the 7 UTF-8 bytes as ISO-8859-1 gives 7 characters, so this checks that the Iso
        // variant does not decode UTF-8.
        assertEquals(new String(body, StandardCharsets.ISO_8859_1), request.executeAsStringIso());
        assertArrayEquals(body, request.executeAsBytes());
        assertEquals("Agent/1", lastRequest().getRequestHeaders().getFirst("User-Agent"));
        answer(500, "");
        try {
            request.executeAsBytes();
            fail();
        } catch (UnexpectedHttpCodeException expected) {
        }
    }

    @Test
    public void serviceLookupCachesAndFallsBackToDefault() throws Exception {
        WebServiceLookup lookup = new WebServiceLookup(base + "/lookup", 30);
        answer(200, base + "/service/");
        assertEquals(new URL(base + "/service/"), lookup.lookup("login"));
        assertEquals(new URL(base + "/service/"), lookup.lookupOrUseDefault("login", "http://default.example/"));
        // Only one request reached the server, because the second lookup for login was served from
        // the cache.
        assertEquals(1, requests.size());
        assertEquals("/lookup?service=login", lastRequest().getRequestURI().toString());

        answer(404, "");
        // A failed lookup for another service falls back to the given default URL.
        assertEquals(new URL("http://default.example/"), lookup.lookupOrUseDefault("other", "http://default.example/"));

        // The common lookup, pointed at this server, then the REST call it builds.
        Field common = WebServiceLookup.class.getDeclaredField("intelliscan");
        // Points the static lookup that createRestRequest uses at this test's lookup, through
        // reflection.
        common.setAccessible(true);
        common.set(null, lookup);
        answer(200, "<ok/>");
        // Service login is cached as base/service/, so login.php is resolved against it.
        XmlHttpRequest rest = WebServiceLookup.createRestRequest(null, "login", "http://default.example/", "login.php");
        assertEquals("ok", rest.execute().getDocumentElement().getTagName());
        assertEquals("/service/login.php", lastRequest().getRequestURI().toString());
    }

    @Test
    public void sharedClientSetsAgentTimeoutsAndProxy() throws Exception {
        SharedHttpClient shared = SharedHttpClient.initInstance("Shared/2", 7);
        // get() returns the underlying client of the instance that initInstance made.
        assertSame(SharedHttpClient.get(), shared.getHttpClient());
        assertEquals("Shared/2", HttpProtocolParams.getUserAgent(SharedHttpClient.get().getParams()));
        // The 7 passed to initInstance is seconds: both the connection and socket timeouts become
        // 7000 ms.
        assertEquals(7000, HttpConnectionParams.getConnectionTimeout(SharedHttpClient.get().getParams()));
        assertEquals(7000, HttpConnectionParams.getSoTimeout(SharedHttpClient.get().getParams()));

        System.setProperty("proxyHost", "127.0.0.1");
        System.setProperty("proxyPort", String.valueOf(server.getAddress().getPort()));
        // The proxy system properties point at the local server, so a request to another host
        // reaches it.
        shared.checkSetProxy();
        answer(200, "<via-proxy/>");
        new XmlHttpRequest("http://files.example/hosting/x.xml").execute();
        // A request through a proxy carries the absolute URL, which shows it went through the
        // proxy.
        assertEquals("http://files.example/hosting/x.xml", lastRequest().getRequestURI().toString());
        assertEquals("Shared/2", lastRequest().getRequestHeaders().getFirst("User-Agent"));
    }
}
