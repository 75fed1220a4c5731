/*
 * Stands in for the IR code library, the HTTPS service InfraredDataManager posts to (chip/m.php): an https
 * server on 127.0.0.1 (a free port) with a certificate for 127.0.0.1 that keytool makes at start; the JVM's
 * trust store is pointed at it, as a phone trusts the real host's. Each request is answered by its c field
 * from the JSON files under stubs/data/ir/: t types.json, f brands_<t>.json, l remotes_<t>_<bid>.json, d
 * remote_<r>.json (r the remote's id); what the library doesn't hold gets its error layout (code, error).
 */
package standin.http;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IrLibrary {
    public static HttpsServer start(final File dir) throws Exception {
        File ks = new File(Files.createTempDirectory("irlib").toFile(), "ir.p12");
        char[] pw = "standin".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "standin", "-alias", "ir", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                q.put(kv.split("=", 2)[0], URLDecoder.decode(kv.split("=", 2)[1], "UTF-8"));
            String c = q.get("c");
            File f = new File(dir, (c.equals("t") ? "types" : c.equals("f") ? "brands_" + q.get("t")
                    : c.equals("l") ? "remotes_" + q.get("t") + "_" + q.get("bid") : "remote_" + q.get("r")) + ".json");
            byte[] body = f.isFile() && f.getParentFile().equals(dir) ? Files.readAllBytes(f.toPath())
                    : "{\"code\": 404, \"error\": \"No codes for this choice\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }
}
