/*
 * STAND-IN for the startup-ad server (an ad service, not rebuilt here). A small local HTTP server
 * on loopback that answers /api/client/game_startup_ad.php?id=CHANNEL from stubs/ads/ads.txt and
 * serves the ad images beside it. The app reaches it through the JVM's HTTP proxy properties,
 * which point() sets; the address in the app stays as written.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class AdServer {
    public static final String HOST = "http://www.gameserver.example/";
    private final File folder;
    /** channel -> {id, time, image} */
    private final Map<String, String[]> ads = new HashMap<>();
    private final HttpServer server;

    /** Starts on a free loopback port, with the ads of folder/ads.txt. */
    public AdServer(File folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(new File(folder, "ads.txt").toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !fields[0].startsWith("#")) {
                ads.put(fields[0], new String[] {fields[1], fields[2], fields[3]});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public void point() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println("[ad-server] GET " + exchange.getRequestURI());
        if (path.equals("/api/client/game_startup_ad.php")) {
            String channel = query != null && query.startsWith("id=") ? query.substring(3) : "";
            String[] ad = ads.get(channel);
            String json = ad == null ? "{\"ret\":0,\"id\":0}"
                    : "{\"ret\":0,\"id\":" + ad[0] + ",\"time\":" + ad[1] + ",\"pop_img_url\":\""
                            + HOST + ad[2] + "\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File image = new File(folder, path.substring(1));
        if (path.endsWith(".png") && image.isFile() && image.getParentFile().equals(folder)) {
            send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
