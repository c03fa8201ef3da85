package app.cards;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the SDK's HTTP connections. When the JVM system property colortv.server.url is set, it
 * takes the place of the ad server address in every URL that starts with that address.
 */
public class HttpConnector {

    public enum Method { GET, POST, PUT, DELETE }

    public interface RedirectCallback {
        void onRedirect(String redirectionUrl);

        void onError(String redirectionUrl);
    }

    static final String AD_SERVER = "https://adsrv.adnetwork.example";
    static final String AD_SERVER_SETTING = "colortv.server.url";

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 10;

    public HttpURLConnection openConnection(String url, Method method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * Sends the request before returning. A non-null body goes out as JSON, except for GET, where
     * each of its keys becomes a request header with that value.
     */
    public HttpResponse request(String url, String body, Method method) throws IOException {
        HttpURLConnection connection = openConnection(url, method);
        if (body != null) {
            if (method == Method.GET) {
                try {
                    JSONObject headers = new JSONObject(body);
                    for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        connection.addRequestProperty(key, headers.getString(key));
                    }
                } catch (JSONException e) {
                    throw new IOException("Request headers are not a JSON object", e);
                }
            } else {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        Logger.debug("Requesting " + method.name() + ": " + url);
        HttpResponse response = new HttpResponse(connection);
        // Sends the request now, so callers that ignore the answer still make it.
        response.getStatusCode();
        return response;
    }

    /**
     * Follows 3xx answers hop by hop. The first URL that is not http(s), or that answers without
     * a redirect and below 400, goes to onRedirect; an error answer or a failed hop goes to
     * onError.
     */
    public void requestRedirect(String url, RedirectCallback callback, String sessionId) {
        String current = url;
        try {
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                if (!current.startsWith("http://") && !current.startsWith("https://")) {
                    callback.onRedirect(current);
                    return;
                }
                HttpURLConnection connection = openConnection(current, Method.GET);
                connection.setInstanceFollowRedirects(false);
                if (sessionId != null && !sessionId.isEmpty()) {
                    connection.addRequestProperty("CTV-SessionId", sessionId);
                }
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (status >= 300 && status < 400 && location != null) {
                    current = URI.create(current).resolve(location).toString();
                } else if (status < 400) {
                    callback.onRedirect(current);
                    return;
                } else {
                    break;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.warn("Error while following redirect of " + current);
        }
        callback.onError(current);
    }

    private static String resolve(String url) {
        String server = System.getProperty(AD_SERVER_SETTING);
        if (server != null && !server.isEmpty() && url.startsWith(AD_SERVER)) {
            return server + url.substring(AD_SERVER.length());
        }
        return url;
    }
}
