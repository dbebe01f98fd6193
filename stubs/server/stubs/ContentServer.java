// Stand-in for the content server and the IP look-up service: serves the files of a content
// folder by URL path (404 when missing) and answers GET /ip (host ifcfg.me) with the caller's
// address. The run maps both host names to 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

    private static HttpServer sServer;
    private static File sRoot;

    /**
     * Serves the folder named by the system property content.root (default stubs/content,
     * relative to the working directory).
     */
    public static void start(int port) throws IOException {
        start(port, new File(System.getProperty("content.root", "stubs/content")));
    }

    /**
     * Starts (or restarts) the server on the given port with another content folder.
     */
    public static synchronized void start(int port, File root) throws IOException {
        stop();
        sRoot = root;
        sServer = HttpServer.create(new InetSocketAddress(port), 0);
        sServer.createContext("/", ContentServer::handle);
        sServer.start();
    }

    /**
     * Serves another content folder without a restart.
     */
    public static void setRoot(File root) {
        sRoot = root;
    }

    /**
     * After this every request is refused, as when the server is down.
     */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.equals("/ip") || (host != null && host.startsWith("ifcfg.me"))) {
            body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8");
        } else {
            File file = new File(sRoot, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = ("Not found: " + path).getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
