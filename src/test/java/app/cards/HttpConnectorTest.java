/*
 * Exercises HttpConnector against two local servers. A throwaway HttpServer records the method,
 * the CTV-SessionId header and the body of each plain request. The stub AdServer, whose URL setUp
 * publishes as the colortv.server.url system property, answers the redirect tests. The shared
 * callback writes each redirect outcome into outcomes as a "redirect url" or "error url" line, so
 * tests can check both the order and the text.
 */
package app.cards;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

    private final HttpConnector connector = new HttpConnector();
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Outcomes are appended in call order, so index 0 belongs to the first requestRedirect of a
     * test.
     */
    private final HttpConnector.RedirectCallback callback = new HttpConnector.RedirectCallback() {
        public void onRedirect(String url) {
            outcomes.add("redirect " + url);
        }

        public void onError(String url) {
            outcomes.add("error " + url);
        }
    };
    private AdServer adServer;

    @Before
    public void setUp() throws Exception {
        adServer = AdServer.start();
        // Set before every test, so redirect requests that go through the server setting reach
        // this test's stub.
        System.setProperty("colortv.server.url", adServer.url());
    }

    @After
    public void tearDown() {
        adServer.stop();
    }

    @Test
    public void getSendsTheBodyKeysAsHeadersAndOtherMethodsSendTheBody() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("CTV-SessionId") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 tells HttpServer that no response body follows the 204
            // status.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
            // For GET, the JSON keys travel as headers and the body stays empty, which gives "GET
            // s-1 " with a trailing space.
            connector.request(url, "{\"CTV-SessionId\":\"s-1\"}", HttpConnector.Method.GET);
            connector.request(url, "{\"sessionId\":\"s-1\"}", HttpConnector.Method.POST);
        } finally {
            // Stopping in finally frees the port even if a request throws. The assertions below
            // read seen only after both calls have returned.
            server.stop(0);
        }
        assertEquals("GET s-1 ", seen.get(0));
        // POST sends the JSON unchanged as the body and sets no CTV-SessionId header, so getFirst
        // yields null, which prints as "null".
        assertEquals("POST null {\"sessionId\":\"s-1\"}", seen.get(1));
    }

    @Test
    public void redirectsAreFollowedToTheFirstNonHttpUrlThroughTheServerSetting() {
        connector.requestRedirect("https://adsrv.adnetwork.example/redirect/ad7?sessionId=s-1", callback, "s-1");
        assertEquals("redirect market://details?id=com.example.ad7", outcomes.get(0));
        // Two requests reached the stub before the market URL ended the chain.
        assertEquals(2, adServer.requests().size());
    }

    @Test
    public void aRedirectEndingInAnErrorOrAnUnreachableHostGoesToOnError() {
        // The stub fails this path, and the stub is stopped before the second call, which leaves
        // nothing to connect to. In both cases onError receives the URL that was passed in.
        connector.requestRedirect(adServer.url() + "/missing", callback, null);
        adServer.stop();
        connector.requestRedirect(adServer.url() + "/redirect/ad7", callback, null);
        assertEquals("error " + adServer.url() + "/missing", outcomes.get(0));
        assertEquals("error " + adServer.url() + "/redirect/ad7", outcomes.get(1));
    }
}
