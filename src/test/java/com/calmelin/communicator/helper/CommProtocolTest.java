package com.calmelin.communicator.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.NvValue;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.net.udp.NetworkUtils;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class CommProtocolTest {
    private static final int SERVER_ID = 0x5FF6A00C;
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private CommProtocol protocol;
    private DatagramSocket peer;

    @Before
    public void setUp() throws Exception {
        DeviceCallback callback = (DeviceCallback) Proxy.newProxyInstance(DeviceCallback.class.getClassLoader(),
                new Class<?>[]{DeviceCallback.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == DeviceCallback.class) calls.add(new Object[]{m.getName(), a});
                    return m.getName().equals("toString") ? "callback" : null;
                });
        protocol = new CommProtocol(callback);
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(6000);
    }

    @After
    public void tearDown() {
        protocol.release();
        peer.close();
    }

    private CommandParams params(int port) {
        CommandParams p = new CommandParams();
        p.sourceId = SERVER_ID;
        p.gwId = SERVER_ID;
        p.userId = 77;
        p.licCode = 0x1234;
        p.socketIp = NetworkUtils.ipToInt("127.0.0.1");
        p.socketPort = (short) port;
        return p;
    }

    private Object[] await(String method) throws InterruptedException {
        for (Object[] c; (c = calls.poll(8, TimeUnit.SECONDS)) != null; ) {
            if (c[0].equals(method)) return (Object[]) c[1];
        }
        throw new AssertionError("no " + method);
    }

    private byte[] receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        peer.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private void toApp(byte[] frame) throws Exception {
        peer.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 0xFFFF & protocol.getTransportPort()));
    }

    private Object[] login(String password) throws Exception {
        StandinServer server = new StandinServer(0, Paths.get("stubs/data/accounts.txt"));
        server.start();
        try {
            protocol.sendLogin(Arrays.copyOf("13800000001".getBytes(), 30), Arrays.copyOf(password.getBytes(), 20), params(server.getPort()));
            return await("handleLongResult");
        } finally {
            server.stop();
        }
    }

    @Test
    public void loginReplyCarriesUserIdAndSessionCode() throws Exception {
        Object[] a = login("pass1234");
        assertEquals((short) 0, a[0]);
        assertEquals(10001L, a[1]);
        assertNotEquals((short) 0, a[2]);
        assertEquals(NetworkUtils.ipToInt("127.0.0.1"), a[3]);
        assertEquals(protocol.getTransportPort(), a[4]);
    }

    @Test
    public void loginWithWrongPasswordReportsPasswordInvalid() throws Exception {
        Object[] a = login("wrong");
        assertEquals((short) 2, a[0]);
        assertEquals(0L, a[1]);
    }

    @Test
    public void fetchDataRequestAndReplyLayout() throws Exception {
        protocol.sendFetchData(0x01020304, 5000, 1350, (short) 7, params(peer.getLocalPort()));
        byte[] req = receive();
        assertEquals(26 + 14, req.length);
        ByteBuffer h = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(SERVER_ID, h.getInt(0));
        assertEquals(SERVER_ID, h.getInt(10));
        assertEquals(77, h.getInt(14));
        assertEquals(0x16, req[18]);
        assertEquals(0x1234, h.getShort(21));
        assertEquals(0, req[23]);
        assertEquals(14, h.getShort(24));
        assertEquals(0x01020304, h.getInt(26));
        assertEquals(5000, h.getInt(30));
        assertEquals(1350, h.getInt(34));
        assertEquals(7, h.getShort(38));

        ByteBuffer reply = ByteBuffer.allocate(26 + 19).order(ByteOrder.LITTLE_ENDIAN).put(req, 0, 23);
        reply.put((byte) 1).putShort((short) 19).putShort((short) 0).putInt(0x01020304).putInt(5000).putInt(1350)
                .putShort((short) 3).put(new byte[]{9, 8, 7});
        toApp(reply.array());
        Object[] a = await("handleRawResult");
        assertEquals((short) 0, a[0]);
        assertEquals(0x01020304, a[1]);
        assertEquals(5000, a[2]);
        assertEquals(1350, a[3]);
        assertEquals((short) 3, a[4]);
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOf((byte[]) a[5], 3));
    }

    @Test
    public void nvDataReplyEntriesParseByWidth() throws Exception {
        protocol.sendGetNvDataRd((byte) 2, new short[]{3, 4}, params(peer.getLocalPort()));
        byte[] req = receive();
        assertEquals(26 + 5, req.length);
        ByteBuffer reply = ByteBuffer.allocate(26 + 18).order(ByteOrder.LITTLE_ENDIAN).put(req, 0, 14).putInt(0x00ABCDEF)
                .put(req, 18, 5).put((byte) 1).putShort((short) 18).putShort((short) 0).put((byte) 4).put((byte) 2)
                .putShort((short) 3).put((byte) 0).putInt(0x01020304).putShort((short) 4).put((byte) 1).putInt(7);
        toApp(reply.array());
        Object[] a = await("actionP7");
        assertEquals(0x00ABCDEF, a[1]);
        NvValue[] v = ((Item) a[4]).parseValues((Byte) a[3], (Byte) a[2]);
        assertEquals(2, v.length);
        assertEquals(3, v[0].nvId);
        assertEquals(0x01020304L, v[0].value);
        assertEquals(1, v[1].dataError);
        assertEquals(7L, v[1].value);
    }

    @Test
    public void unansweredRequestIsResentOnceWithNextSnThenFails() throws Exception {
        protocol.sendEditAlias((byte) 1, (byte) 0, 9, (short) 2, params(peer.getLocalPort()));
        byte[] first = receive();
        byte[] second = receive();
        assertEquals(33, second[18]);
        assertEquals(first[19] + 1, second[19]);
        assertEquals((byte) 33, await("handleBundleResult")[0]);
        peer.setSoTimeout(500);
        try {
            receive();
            throw new AssertionError("sent a third time");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void repeatedFrameIsDropped() throws Exception {
        ByteBuffer frame = ByteBuffer.allocate(26 + 4).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(SERVER_ID).putInt(0).putShort((short) 0).putInt(0x11223344).putInt(0).put((byte) 0x85)
                .putShort((short) 500).putShort((short) 0).put((byte) 0).putShort((short) 4).putShort((short) 0).put(new byte[]{1, 2});
        toApp(frame.array());
        toApp(frame.array());
        frame.putShort(19, (short) 503);
        toApp(frame.array());
        await("handleByteArrayResult");
        await("handleByteArrayResult");
        assertNull(calls.poll(1, TimeUnit.SECONDS));
    }
}
