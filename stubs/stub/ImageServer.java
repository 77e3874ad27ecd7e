package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's image server: serves the placeholder images under stubs/images on
 * loopback with the JDK's HTTP server, and points the app at it through the "magicrunes.server"
 * property that Photo.SERVER_URL reads. Runs on the JVM that hosts the app under Robolectric.
 */
public class ImageServer {

    public static final String DEFAULT_BASE = "http://127.0.0.1:8765";

    /**
     * Starts once per JVM; later calls return the running server's base url.
     */
    public static synchronized String start() throws IOException {
        String running = System.getProperty("stub.images");
        if (running != null) {
            return running;
        }
        final File root = new File(System.getProperty("stub.images.root", "stubs/images"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
                byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.setExecutor(null);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("stub.images", base);
        System.setProperty("magicrunes.server", base + "/mobile");
        return base;
    }
}
