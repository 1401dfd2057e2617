package wan.util.cardreader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import adnetwork.AdNetwork;

/**
 * A listener on this machine's loopback that the ad network's stand-in points the ad at: it counts
 * the requests for each path, keeps the last headers, and serves the ad's main image.
 */
final class Beacons implements AutoCloseable {

    /** A 1x1 PNG. */
    private static final byte[] IMAGE = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private final HttpServer server;
    private final String previousBaseUrl = AdNetwork.getBaseUrl();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    final Map<String, String> lastHeaders = new ConcurrentHashMap<>();

    Beacons() throws IOException {
        // Port 0 lets the system pick a free port; the real address is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only each header's first value is kept, and each request overwrites the last one's.
            exchange.getRequestHeaders().forEach((name, values) -> lastHeaders.put(name, values.get(0)));
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.equals("/image/main.png") ? IMAGE : new byte[0];
            // Image paths without a body get 404, which keeps the badge's placeholder; other paths
            // get 200 with no body (length -1).
            exchange.sendResponseHeaders(path.startsWith("/image/") && body.length == 0 ? 404 : 200, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the ad network at this listener; close puts the earlier URL back.
        AdNetwork.setBaseUrl("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
    }

    String url(String path) {
        return AdNetwork.getBaseUrl() + path;
    }

    /** The count for a path, once it has reached at least the expected count or two seconds passed. */
    int hits(String path, int expected) throws InterruptedException {
        // Waits at most 200 x 10 ms = 2 s for the count to reach the expected one.
        for (int i = 0; i < 200 && count(path) < expected; i++)
            Thread.sleep(10);
        // The extra 50 ms lets surplus requests arrive, so a test can see a count above the
        // expected one.
        Thread.sleep(50);
        return count(path);
    }

    private int count(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
        AdNetwork.setBaseUrl(previousBaseUrl);
    }
}
