/*
 * Stand-in for the app's content server (http://content.example/...), which can't be had here.
 * A static file server: it answers GET with the file of its folder at the request's URL path
 * (the host is ignored), and 404 for a missing one. The app reaches it through the JVM's
 * http.proxyHost and http.proxyPort, which point at 127.0.0.1 and this server's port.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
    private final File mRoot;
    private final HttpServer mServer;

    public ContentServer(File root) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** Sends the app's HTTP requests to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(mRoot.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
