/*
 * Stands in for the app's web pages: the update page and APK, gateway firmware version, help
 * and privacy pages. Serves the files under stubs/data/ over http on
 * 127.0.0.1 (default port 18080, the port of the URLs in the string resources).
 */
package standin.http;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            File f = new File(root, ex.getRequestURI().getPath());
            boolean found = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, new File(args.length > 1 ? args[1] : "stubs/data"));
    }
}
