package com.calmelin.net.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * One-element array so the callback lambdas can store their last report.
     */
    private final String[] got = new String[1];

    // "/echo" answers "method|X-Key header" and the body on a second line; other paths are 404
    private int serve(HttpServer s) throws IOException {
        // Kept for the @After stop, which so covers both the HTTP and the HTTPS server.
        server = s;
        s.createContext("/", ex -> {
            boolean echo = ex.getRequestURI().getPath().equals("/echo");
            // Scanner with the \A delimiter reads the whole request body as one token.
            byte[] out = echo ? (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Key") + "\n"
                    + new Scanner(ex.getRequestBody()).useDelimiter("\\A").next()).getBytes() : new byte[0];
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(echo ? 200 : 404, echo ? out.length : -1);
            ex.getResponseBody().write(out);
            ex.close();
        });
        s.start();
        return s.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void httpRequestPostsAndReportsCodesAndErrors() throws Exception {
        int port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        HttpRequest req = new HttpRequest("POST", (ok, result) -> got[0] = ok + " " + result);
        req.headers = Collections.singletonMap("X-Key", "k1");
        req.body = "a=1";
        assertTrue(req.sendRequest("http://127.0.0.1:" + port + "/echo"));
        // The expected text has no line break between the echo's two lines.
        assertEquals("true POST|k1a=1", got[0]);
        assertFalse(req.sendRequest("http://127.0.0.1:" + port + "/none"));
        assertEquals("false code:404,messageNot Found", got[0]);
        // With the server stopped the connection fails, giving the generic message spelt as the
        // class spells it.
        server.stop(0);
        assertFalse(req.sendRequest("http://127.0.0.1:" + port + "/echo"));
        assertEquals("false unknow error", got[0]);
    }

    @Test
    public void httpsRequestTrustsOnlyThePlatformTrustStore() throws Exception {
        File ks = new File(tmp.getRoot(), "ks.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "srv", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret1".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are passed; only the server side needs a key here.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String url = "https://127.0.0.1:" + serve(https);

        HttpsRequest req = new HttpsRequest("POST", (ok, result) -> got[0] = ok + " " + result);
        req.addHeader("X-Key", "k2");
        req.body = "b=2";
        // a self-signed server is refused until the platform trusts its certificate
        assertFalse(req.sendRequest(url + "/echo"));
        assertEquals("false https error:unknown", got[0]);
        // Points the platform trust store at the keystore that holds the server's own certificate,
        // after which the same request succeeds.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        try {
            assertTrue(req.sendRequest(url + "/echo"));
            assertEquals("true POST|k2b=2", got[0]);
            assertFalse(req.sendRequest(url + "/none"));
            assertEquals("false https errorcode: 404, message: Not Found", got[0]);
        } finally {
            // Cleared in finally so other tests do not inherit the trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
