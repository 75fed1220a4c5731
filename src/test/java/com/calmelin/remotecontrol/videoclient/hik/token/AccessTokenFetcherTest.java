package com.calmelin.remotecontrol.videoclient.hik.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class AccessTokenFetcherTest {
    /** The token service hands a token only for the app's key and secret; a refusal gives null. */
    @Test
    public void fetchTokenReadsTheServiceReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", ex -> {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            try (InputStream is = ex.getRequestBody()) {
                byte[] buf = new byte[256];
                for (int n; (n = is.read(buf)) > 0; ) form.write(buf, 0, n);
            }
            byte[] reply = (form.toString("UTF-8").equals("appKey=key&appSecret=secret&phone=13800000000")
                    ? "{\"code\":\"200\",\"data\":{\"accessToken\":\"tok-1\"}}"
                    : "{\"code\":\"10017\",\"msg\":\"appKey not found\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try {
            AccessTokenFetcher.tokenUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
            assertEquals("tok-1", new AccessTokenFetcher("key", "secret").fetchToken("13800000000"));
            assertNull(new AccessTokenFetcher("other", "secret").fetchToken("13800000000"));
        } finally {
            server.stop(0);
        }
    }
}
