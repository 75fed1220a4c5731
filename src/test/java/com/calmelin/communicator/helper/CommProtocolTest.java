/*
 * Drives CommProtocol over real loopback UDP, either against a StandinServer loaded from an
 * accounts file or against a bare peer socket that captures the raw request frames and injects
 * hand-built replies. A dynamic proxy implements DeviceCallback and queues each callback as a
 * method name with its arguments, and await takes them off that queue in arrival order. Frames are
 * little-endian with a 26-byte header: the tests find SERVER_ID at offsets 0 and 10, the user id
 * at 14, a request code at 18, a short sequence number at 19, the lic code at 21 and the body
 * length at 24. Each test builds a fresh protocol, peer and server, and tearDown releases all
 * three.
 */
package com.calmelin.communicator.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.calmelin.communicator.packet.DataVersionEntry;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.NvControlPoint;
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
    /**
     * Used as both sourceId and gwId by params, so a captured request carries it at offsets 0 and
     * 10; the home sync also expects it back as the magic field of a parsed gateway record.
     */
    private static final int SERVER_ID = 0x5FF6A00C;
    /**
     * Every DeviceCallback call in order, each as {method name, argument array}; a blocking queue
     * so await can wait, with a timeout, for calls that arrive later.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private CommProtocol protocol;
    private DatagramSocket peer;
    private StandinServer server;

    @Before
    public void setUp() throws Exception {
        // Only methods declared by DeviceCallback are recorded, so Object methods are not queued;
        // toString answers "callback" so printing the proxy works, and every other call returns
        // null.
        DeviceCallback callback = (DeviceCallback) Proxy.newProxyInstance(DeviceCallback.class.getClassLoader(),
                new Class<?>[]{DeviceCallback.class}, (p, m, a) -> {
                    if (m.getDeclaringClass() == DeviceCallback.class) calls.add(new Object[]{m.getName(), a});
                    return m.getName().equals("toString") ? "callback" : null;
                });
        protocol = new CommProtocol(callback);
        // Loopback socket on a free port; the 6 s timeout makes receive throw
        // SocketTimeoutException instead of blocking for good when the protocol sends nothing.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(6000);
        // Port 0 lets the server pick a free port, read back later through getPort.
        server = new StandinServer(0, Paths.get("stubs/data/accounts.txt"));
        server.start();
    }

    @After
    public void tearDown() {
        protocol.release();
        peer.close();
        server.stop();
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

    /**
     * Returns the argument array of the next queued call with that name. Calls with other names
     * are taken off the queue and dropped, and the search fails with an AssertionError once 8 s
     * pass without any new call.
     */
    private Object[] await(String method) throws InterruptedException {
        for (Object[] c; (c = calls.poll(8, TimeUnit.SECONDS)) != null; ) {
            if (c[0].equals(method)) return (Object[]) c[1];
        }
        throw new AssertionError("no " + method);
    }

    /**
     * Reads one datagram into a 1500-byte buffer and trims the copy to the received length.
     */
    private byte[] receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        peer.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private void toApp(byte[] frame) throws Exception {
        // getTransportPort comes back as a short; masking with 0xFFFF restores the unsigned port,
        // e.g. short -15536 becomes 50000.
        peer.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 0xFFFF & protocol.getTransportPort()));
    }

    /**
     * Account and password are zero-padded to fixed 30- and 20-byte fields. The reply arrives as
     * handleLongResult, read by the tests as status, user id, session code, IP and port.
     */
    private Object[] login(String account, String password) throws Exception {
        protocol.sendLogin(Arrays.copyOf(account.getBytes(), 30), Arrays.copyOf(password.getBytes(), 20), params(server.getPort()));
        return await("handleLongResult");
    }

    // FetchReady, one FetchData of the whole length (under the 1350-byte chunk) and FetchComplete
    private byte[] fetch(Runnable ready, CommandParams p) throws Exception {
        ready.run();
        Object[] r = await("handleBulkResult");
        assertEquals((short) 0, r[0]);
        // r[2] and r[3] are read as the transfer id and the total length.
        int id = (Integer) r[2], total = (Integer) r[3];
        // Asks for the whole transfer as one piece at offset 0, so total must fit both the single
        // chunk and a short.
        protocol.sendFetchData(id, total, 0, (short) total, p);
        // The delivered buffer can be longer than the data, so it is cut to total.
        byte[] data = Arrays.copyOf((byte[]) await("handleRawResult")[5], total);
        protocol.sendFetchComplete(id, p);
        // The completion callback has to echo the same transfer id.
        assertEquals(id, await("onFetchCompleteResult")[1]);
        return data;
    }

    @Test
    public void loginReplyCarriesUserIdAndSessionCode() throws Exception {
        Object[] a = login("13800000001", "pass1234");
        assertEquals((short) 0, a[0]);
        // 10001 is the user id the server holds for this account.
        assertEquals(10001L, a[1]);
        assertNotEquals((short) 0, a[2]);
        assertEquals(NetworkUtils.ipToInt("127.0.0.1"), a[3]);
        // The reply echoes the app's own transport port, compared as the short it returns.
        assertEquals(protocol.getTransportPort(), a[4]);
    }

    @Test
    public void loginWithWrongPasswordReportsPasswordInvalid() throws Exception {
        Object[] a = login("13800000001", "wrong");
        assertEquals((short) 6, a[0]);
        assertEquals(0L, a[1]);
    }

    @Test
    public void homeSyncGivesVersionsGatewaysAndTheirDevices() throws Exception {
        CommandParams p = params(server.getPort());
        // The session code from the login reply replaces licCode for this account's later
        // requests.
        p.licCode = (Short) login("13900000001", "home1234")[2];
        protocol.sendGetDataVersion((byte) 0, p);
        Object[] v = await("handleNArray");
        assertEquals((short) 0, v[0]);
        // v[1] must be 6 and the sixth entry, index 5, must have version 1.
        assertEquals((short) 6, v[1]);
        DataVersionEntry e = ((DataVersionEntry[]) v[2])[5];
        assertEquals(1, e.version);

        byte[] gws = fetch(() -> protocol.sendFetchReadyGwCp(10010L, p), p);
        GwCp first = new GwCp(), second = new GwCp();
        // parse returns the offset after its record; each record is read from one byte past the
        // previous end (the first from 1), and the second ending exactly at gws.length shows the
        // data holds two records.
        int next = first.parse(gws, 1);
        assertEquals(gws.length, second.parse(gws, next + 1));
        assertEquals(3001, first.gwId);
        assertEquals(3002, second.gwId);
        assertEquals(SERVER_ID, first.magic);
        assertEquals(NetworkUtils.ipToInt("127.0.0.1"), first.serverIp);

        // The control points of gateway 3002 are fixed-size records; three of them fill the data,
        // and the second, at offset SIZE, is checked.
        byte[] nvs = fetch(() -> protocol.sendFetchReadyNvCp(3002, p), p);
        assertEquals(3 * NvControlPoint.SIZE, nvs.length);
        NvControlPoint lock = new NvControlPoint();
        lock.parse(nvs, NvControlPoint.SIZE);
        assertEquals(3002, lock.gwId);
        assertEquals(2, lock.nvId);
        assertEquals(13, lock.nvPp);
    }

    @Test
    public void deviceCommandSetsValueAndGatewayReportsItsOwnChange() throws Exception {
        login("13900000001", "home1234");
        CommandParams p = params(server.getPort());
        p.gwId = 3001;
        // Asks for a lic code for gateway 3001; lic[2] from the reply then serves as licCode for
        // the device command.
        protocol.sendGetLicCode(10010L, (byte) 0, new byte[6], p);
        Object[] lic = await("handleComplexResult");
        assertEquals((short) 0, lic[0]);
        assertEquals(3001, lic[1]);
        p.licCode = (Short) lic[2];

        // Sets point 1 to 1; the confirmation comes as handleStateResult2 with the gateway id and
        // an Item whose values are parsed with r[3] and r[2].
        protocol.sendSetNvDataDn((short) 1, 1L, p);
        Object[] r = await("handleStateResult2");
        assertEquals((short) 0, r[0]);
        assertEquals(3001, r[1]);
        NvValue v = ((Item) r[4]).parseValues((Byte) r[3], (Byte) r[2])[0];
        assertEquals(1, v.nvId);
        assertEquals(1L, v.value);

        // A change made at the server, with no request from the app, reaches the app as
        // handleStateResult with the gateway id first.
        server.setValue(3001, (short) 2, 0L);
        Object[] up = await("handleStateResult");
        assertEquals(3001, up[0]);
        v = ((Item) up[4]).parseValues((Byte) up[3], (Byte) up[2])[0];
        assertEquals(2, v.nvId);
        assertEquals(0L, v.value);
    }

    @Test
    public void fetchDataRequestAndReplyLayout() throws Exception {
        // Sent to the peer so the raw request can be read. The body is id, total and offset as
        // ints and a short length: 4+4+4+2 = 14 bytes after the 26-byte header.
        protocol.sendFetchData(0x01020304, 5000, 1350, (short) 7, params(peer.getLocalPort()));
        byte[] req = receive();
        assertEquals(26 + 14, req.length);
        ByteBuffer h = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(SERVER_ID, h.getInt(0));
        assertEquals(SERVER_ID, h.getInt(10));
        assertEquals(77, h.getInt(14));
        // 0x16 is the request code of FetchData.
        assertEquals(0x16, req[18]);
        assertEquals(0x1234, h.getShort(21));
        // Byte 23 is 0 in this request; the hand-built reply below sets it to 1.
        assertEquals(0, req[23]);
        assertEquals(14, h.getShort(24));
        assertEquals(0x01020304, h.getInt(26));
        assertEquals(5000, h.getInt(30));
        assertEquals(1350, h.getInt(34));
        assertEquals(7, h.getShort(38));

        // Copies the request's first 23 header bytes, then writes 1 at 23 and body length 19 =
        // status 2 + id 4 + total 4 + offset 4 + length 2 + 3 data bytes.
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
        // Only the first a[4] = 3 bytes are compared, since the delivered array may be longer.
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOf((byte[]) a[5], 3));
    }

    @Test
    public void nvDataReplyEntriesParseByWidth() throws Exception {
        // Asks for points 3 and 4: the body is a count byte and two shorts, 1+2+2 = 5 bytes.
        protocol.sendGetNvDataRd((byte) 2, new short[]{3, 4}, params(peer.getLocalPort()));
        byte[] req = receive();
        assertEquals(26 + 5, req.length);
        // Keeps the request's first 14 bytes and bytes 18 to 22 but puts 0x00ABCDEF at 14, which
        // the callback reports as a[1]. The body is status, a width of 4, a count of 2, then per
        // entry a short id, an error byte and a 4-byte value, 7 bytes each: 2+1+1+14 = 18.
        ByteBuffer reply = ByteBuffer.allocate(26 + 18).order(ByteOrder.LITTLE_ENDIAN).put(req, 0, 14).putInt(0x00ABCDEF)
                .put(req, 18, 5).put((byte) 1).putShort((short) 18).putShort((short) 0).put((byte) 4).put((byte) 2)
                .putShort((short) 3).put((byte) 0).putInt(0x01020304).putShort((short) 4).put((byte) 1).putInt(7);
        toApp(reply.array());
        Object[] a = await("onNvDataRdResult");
        assertEquals(0x00ABCDEF, a[1]);
        // a[3] and a[2] go to parseValues in that order; the second entry has error byte 1 and
        // still carries value 7.
        NvValue[] v = ((Item) a[4]).parseValues((Byte) a[3], (Byte) a[2]);
        assertEquals(2, v.length);
        assertEquals(3, v[0].nvId);
        assertEquals(0x01020304L, v[0].value);
        assertEquals(1, v[1].dataError);
        assertEquals(7L, v[1].value);
    }

    @Test
    public void unansweredRequestIsResentOnceWithNextSnThenFails() throws Exception {
        // Sent to the peer, which never answers, so the resend path runs.
        protocol.sendEditAlias((byte) 1, (byte) 0, 9, (short) 2, params(peer.getLocalPort()));
        byte[] first = receive();
        byte[] second = receive();
        // The resend keeps request code 33 but takes the next sequence number.
        assertEquals(33, second[18]);
        assertEquals(first[19] + 1, second[19]);
        // Once the resend also goes unanswered, the failure is reported through handleBundleResult
        // with the request code first.
        assertEquals((byte) 33, await("handleBundleResult")[0]);
        // A shorter timeout is enough to show that no third copy follows.
        peer.setSoTimeout(500);
        try {
            receive();
            throw new AssertionError("sent a third time");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void repeatedFrameIsDropped() throws Exception {
        // Body length 4 covers a zero short and bytes 1 and 2; the sequence number 500 sits at
        // offset 19.
        ByteBuffer frame = ByteBuffer.allocate(26 + 4).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(SERVER_ID).putInt(0).putShort((short) 0).putInt(0x11223344).putInt(0).put((byte) 0x85)
                .putShort((short) 500).putShort((short) 0).put((byte) 0).putShort((short) 4).putShort((short) 0).put(new byte[]{1, 2});
        toApp(frame.array());
        // An identical copy with the same sequence number must not give a second callback.
        toApp(frame.array());
        // Changing only the sequence number, to 503, makes the frame new again.
        frame.putShort(19, (short) 503);
        toApp(frame.array());
        await("handleByteArrayResult");
        await("handleByteArrayResult");
        // Exactly two callbacks, one for 500 and one for 503, and nothing more within a second.
        assertNull(calls.poll(1, TimeUnit.SECONDS));
    }
}
