/*
 * Wraps one open HttpURLConnection: getStatusCode sends the request, getBody reads the text once
 * and caches it, and getJson parses that cached text. Reading the body also reports its byte
 * count, and the time since this object was built, to ConnectionSpeedMonitor as a speed sample.
 */
package app.cards;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one request. The body is read once, from the error stream for a non-2xx status,
 * and kept for later calls.
 */
public class HttpResponse {

    private final HttpURLConnection connection;
    /**
     * Taken at construction, so the speed sample covers the wait for the answer as well as the
     * time to read the body.
     */
    private final long startedAt = System.currentTimeMillis();
    private String body;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getStatusCode() throws IOException {
        return connection.getResponseCode();
    }

    public boolean isSuccessful() throws IOException {
        int status = getStatusCode();
        return status >= 200 && status < 300;
    }

    public synchronized String getBody() throws IOException {
        if (body == null) {
            InputStream in = isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getErrorStream gives null when there is no error body; the body then becomes the
            // empty string, and a zero-byte sample is still recorded.
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            ConnectionSpeedMonitor.addSample(out.size(), System.currentTimeMillis() - startedAt);
        }
        return body;
    }

    public JSONObject getJson() throws IOException, JSONException {
        return new JSONObject(getBody());
    }
}
