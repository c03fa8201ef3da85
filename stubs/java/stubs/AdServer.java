package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the ad network's server and the game's log server, for runs and tests on this
 * machine. It listens on 127.0.0.1, answers every request the SDK's ApiClient makes from what was
 * asked, serves the images, VAST documents, media files and redirects its own pages name (all at
 * its own base URL), takes the game's log POST that arrives through the JVM's proxy setting, and
 * prints each request as one line.
 */
public class AdServer {

    private static final String NO_ADS = "{\"errorCode\":1,\"message\":\"No ads\"}";
    private static final String PALETTES = "\"textPalette\":{\"color\":\"#212121\",\"inverseColor\":\"#FFFFFF\"},"
            + "\"backgroundPalette\":{\"color\":\"#FFFFFF\",\"inverseColor\":\"#2E7D32\"}";
    private static final String[] GENRES = {"Arcade", "Puzzle", "Racing", "Strategy"};

    private final HttpServer server;
    private final ExecutorService threads;
    private final String base;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sessionCount = new AtomicInteger();

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ad-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    /** Starts a server on a free port. */
    public static AdServer start() throws IOException {
        return new AdServer(0);
    }

    /** Runs on the port given as the first argument (default 8123) until killed. */
    public static void main(String[] args) throws Exception {
        AdServer adServer = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("[ad-server] listening on " + adServer.url());
        Thread.currentThread().join();
    }

    /** The base URL, e.g. http://127.0.0.1:8123, that replaces the ad server address. */
    public String url() {
        return base;
    }

    /** A copy of the request lines printed so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test hook: every request whose path starts with pathPrefix is answered with status. */
    public void failWith(String pathPrefix, int status) {
        failures.put(pathPrefix, status);
    }

    public void clearFailures() {
        failures.clear();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            // A proxied request carries an absolute URI (http://logs.example/...): only its path counts.
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            print("[ad-server] " + method + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (body.isEmpty() ? "" : " " + body.replace("\r", "\\r").replace("\n", "\\n")), true);

            Integer failure = failures.entrySet().stream().filter(f -> path.startsWith(f.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            Reply reply = failure != null ? json(failure, "{}") : route(method, path, query(uri.getRawQuery()), body);
            if (reply.location != null) {
                exchange.getResponseHeaders().set("Location", reply.location);
            }
            if (reply.type != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> q, String body) throws IOException {
        String r = method + " " + path;
        String[] p = segments(path);
        String name = p[p.length - 1];
        if (is(r, "POST /(app/inst|app/err|ad/info|ct/evt|track/impression|track/click)/*") || is(r, "GET /ad/cnv/*")) {
            return json(200, "{}");
        } else if (is(r, "POST /app/sess/*")) {
            String sessionId = "s-" + sessionCount.incrementAndGet();
            sessions.add(sessionId);
            return json(200, "{\"sessionId\":" + q(sessionId) + ",\"pingInterval\":30}");
        } else if (is(r, "PUT /app/sess/*")) {
            String sessionId = field(body, "sessionId");
            return sessionId != null && sessions.contains(sessionId)
                    ? json(200, "{\"pingInterval\":30}") : json(404, "{}");
        } else if (is(r, "DELETE /app/sess/*")) {
            sessions.remove(String.valueOf(field(body, "sessionId")));
            return json(200, "{}");
        } else if (is(r, "GET /ad/(req|more)") && q.containsKey("placement")) {
            return json(200, adPage(q.get("placement"), name.equals("req") ? 1 : number(q.get("page"))));
        } else if (is(r, "GET /ct/rec/*/*")) {
            return json(200, recommendationPage(p[2], 1));
        } else if (is(r, "GET /ct/more") && q.containsKey("videoId")) {
            return json(200, recommendationPage(q.get("videoId"), number(q.get("page"))));
        } else if (is(r, "GET /redirect/*")) {
            return redirect(base + path + "/store");
        } else if (is(r, "GET /redirect/*/store")) {
            return redirect("market://details?id=com.example." + p[1]);
        } else if (is(r, "POST /engage/*")) {
            String email = field(body, "email");
            String phone = field(body, "phone");
            boolean valid = email != null ? email.contains("@")
                    : phone != null && phone.replaceAll("\\D", "").length() >= 5;
            return json(valid ? 200 : 400, "{}");
        } else if (is(r, "GET /img/*\\.png")) {
            return new Reply(200, "image/png", png(name.substring(0, name.length() - 4)), null);
        } else if (is(r, "GET /vast/*") && vast(name) != null) {
            return new Reply(200, "application/xml", vast(name).getBytes(StandardCharsets.UTF_8), null);
        } else if (is(r, "GET /media/*\\.mp4")) {
            // The smallest MP4 header box (ftyp), enough for a reachable media file.
            byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            return new Reply(200, "video/mp4", mp4, null);
        } else if (is(r, "POST /bsAndroidInitLog")) {
            print("[log-server] " + String.valueOf(query(body).get("log")).replace("\n", "\n[log-server] "), false);
            return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), null);
        }
        return json(404, "{}");
    }

    /** Ad page 1 holds 5 ads (one VAST, one contact), page 2 holds 4, later pages say NO_ADS. */
    private String adPage(String placement, int page) {
        int count = page == 1 ? 5 : page == 2 ? 4 : 0;
        if (count == 0 || placement.equals("empty")) {
            return NO_ADS;
        }
        StringBuilder ads = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            String adId = slug(placement) + "_" + page + "_" + i;
            boolean vast = page == 1 && i == 1;
            boolean contact = page == 1 && i == 2;
            String kind = vast ? "Video" : contact ? "Newsletter" : "App";
            String img = base + "/img/";
            String shot = img + "shot-" + adId + "-";
            String ad = item(kind + " ad " + i + " for " + placement, "A stand-in " + kind.toLowerCase(Locale.ROOT)
                    + " ad on page " + page + ".", i, adId, base + (contact ? "/engage/" : "/redirect/") + adId)
                    + ",\"imageUrl\":" + q(img + "image-" + adId + ".png")
                    + ",\"adId\":" + q(adId) + ",\"campaignId\":" + q("camp_" + slug(placement))
                    + ",\"backgroundUrl\":" + q(img + "bg-" + adId + ".png")
                    + ",\"iconUrl\":" + q(img + "icon-" + adId + ".png")
                    + ",\"price\":" + q(i % 2 == 0 ? "Free" : "$0.99") + ",\"reviewCount\":" + (120 * i + page)
                    + ",\"storeUrl\":" + q("market://details?id=com.example." + adId)
                    + ",\"eventName\":" + q("install_" + adId)
                    + ",\"screenshots\":[" + (vast || contact ? "" : q(shot + "1.png") + "," + q(shot + "2.png")
                    + "," + q(shot + "3.png")) + "]"
                    + (contact ? ",\"contactType\":\"mail\"" : "")
                    + (vast ? ",\"vastTagUrl\":" + q(base + "/vast/wrapper.xml") : "");
            ads.append(i > 1 ? "," : "").append("{").append(ad).append("}");
        }
        return "{\"nextUrl\":" + q(base + "/ad/more?placement=" + enc(placement) + "&page=" + (page + 1))
                + "," + PALETTES + ",\"reward\":{\"amount\":10,\"currencyType\":\"coins\"},\"ads\":[" + ads + "]}";
    }

    /** Recommendation page 1 holds 6 items and links page 2, which holds 4 and links none (an empty URL). */
    private String recommendationPage(String videoId, int page) {
        int count = page == 1 ? 6 : page == 2 ? 4 : 0;
        if (count == 0 || videoId.equals("empty")) {
            return NO_ADS;
        }
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            String id = slug(videoId) + "_r" + page + "_" + i;
            items.append(i > 1 ? "," : "").append("{")
                    .append(item("Video " + i + " after " + videoId, "A stand-in recommendation on page " + page + ".",
                            i, id, base + "/media/" + id + ".mp4"))
                    .append(",\"imageUrl\":").append(q(base + "/img/rec-" + id + ".png")).append("}");
        }
        return "{\"nextUrl\":" + q(page == 1 ? base + "/ct/more?videoId=" + enc(videoId) + "&page=2" : "") + ","
                + "\"autoPlay\":true,\"autoPlaySeconds\":5," + PALETTES + ",\"recommendations\":[" + items + "]}";
    }

    /** The fields every page item has, without braces. */
    private String item(String title, String description, int i, String id, String url) {
        return "\"title\":" + q(title) + ",\"description\":" + q(description)
                + ",\"rating\":" + String.format(Locale.ROOT, "%.1f", 3.0 + 0.4 * i)
                + ",\"genres\":[" + q(GENRES[i % GENRES.length]) + "," + q(GENRES[(i + 1) % GENRES.length]) + "]"
                + ",\"impressionUrl\":" + q(base + "/track/impression/" + id)
                + ",\"clickUrl\":" + q(base + "/track/click/" + id) + ",\"url\":" + q(url);
    }

    /** The VAST 3.0 document of that name, or null. */
    private String vast(String name) {
        String ads = switch (name) {
            case "wrapper.xml" -> vastWrapper("inline.xml") + vastInLine("2", "fallback");
            case "inline.xml" -> vastInLine("1", "ad");
            case "dead-wrapper.xml" -> vastWrapper("missing.xml") + vastInLine("2", "fallback");
            default -> null;
        };
        return ads == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">" + ads + "</VAST>\n";
    }

    private String vastWrapper(String tag) {
        return "<Ad id=\"1\"><Wrapper><AdSystem>stand-in</AdSystem><VASTAdTagURI>" + base + "/vast/" + tag
                + "</VASTAdTagURI><Impression>" + base + "/track/impression/vast-wrapper</Impression><Creatives/></Wrapper></Ad>";
    }

    private String vastInLine(String id, String media) {
        return "<Ad id=\"" + id + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Stand-in video " + media
                + "</AdTitle><Impression>" + base + "/track/impression/vast-" + media + "</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\" bitrate=\"800\">"
                + base + "/media/" + media + ".mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
    }

    /** A 16x16 PNG of one colour taken from the name's hash. */
    private static byte[] png(String name) throws IOException {
        int size = 16;
        int rgb = name.hashCode() * 0x9E3779B1;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0); // filter type of the row
                for (int x = 0; x < size; x++) {
                    deflater.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // width, height, 8-bit RGB, no interlace
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** Whether "METHOD /raw/path" matches the pattern, a regex in which '*' is one path segment. */
    private static boolean is(String request, String pattern) {
        return request.matches(pattern.replace("*", "[^/]+"));
    }

    /** Decoded path segments; an encoded '/' stays inside its segment. */
    private static String[] segments(String rawPath) {
        String[] p = rawPath.replaceFirst("^/", "").split("/", -1);
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return p;
    }

    /** Decoded key=value pairs of a query or form body. */
    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A string field of a flat JSON body, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static int number(String value) {
        return value != null && value.matches("\\d{1,9}") ? Integer.parseInt(value) : 0;
    }

    private static String slug(String value) {
        return value.replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A JSON string literal (control characters become spaces). */
    private static String q(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }

    private void print(String line, boolean record) {
        if (record) {
            requests.add(line);
        }
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply redirect(String location) {
        return new Reply(302, null, new byte[0], location);
    }

    private record Reply(int status, String type, byte[] body, String location) {
    }
}
