/*
 * Robolectric tests that drive the process-wide CommHelper over UDP on the loopback interface.
 * start() makes the active network look like connected Wi-Fi and writes the server address and
 * port into the ServerSetting preferences. Only then does it initialize the helper. One test plays
 * the server itself with a raw DatagramSocket and hand-built replies. The others run a local
 * server fed from stubs/data/accounts.txt and poll until the helper's state changes.
 */
package com.calmelin.communicator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.TimerHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class CommHelperTest {
    private StandinServer server;
    private DatagramSocket peer;
    /**
     * Sender of the last datagram taken by receive(); replies are addressed back to it.
     */
    private java.net.SocketAddress from;

    private CommHelper start(int port) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric's default network has no type name; the app reads it (a Wi-Fi phone here)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // commit() writes synchronously, so the address and port are stored before init runs.
        ctx.getSharedPreferences("ServerSetting", 0).edit()
                .putString("ServerAddress", "127.0.0.1").putInt("ServerPort", port).commit();
        CommHelper helper = CommHelper.getInstance();
        helper.init(ctx, 0);
        return helper;
    }

    @After
    public void tearDown() {
        // the helper is one per process: its sender and timers must not outlive the test's database
        CommHelper helper = CommHelper.getInstance();
        ReflectionHelpers.<CommProtocol>getField(helper, "commandSender").release();
        ReflectionHelpers.<TimerHelper>getField(helper, "retryTimer").stop();
        ReflectionHelpers.<TimerHelper>getField(helper, "heartbeatTimer").stop();
        if (server != null) server.stop();
        if (peer != null) peer.close();
    }

    @Test
    public void notLoggedInReplyLeadsToNewLogin() throws Exception {
        // Bound to a free loopback port picked by the system. The 5-second timeout makes receive
        // throw instead of hanging when nothing arrives.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        CommHelper helper = start(peer.getLocalPort());
        GwCp gw = new GwCp();
        gw.gwId = 0x1234;
        gw.serverIp = NetworkUtils.ipToInt("127.0.0.1");
        helper.addGwCp(gw, (byte) 0);
        NvControlPoint nv = new NvControlPoint();
        nv.gwId = gw.gwId;
        nv.nvId = 1;
        nv.flags = 0x48;
        helper.addNvCp(nv);
        int gwIndex = helper.indexOfGateway(gw.gwId);
        helper.gatewayStates.get(gwIndex).online = true;
        helper.setMode(CommHelper.INTERFACE_MAIN);
        helper.fetchGwNvData(gwIndex);

        byte[] request = receive();
        assertEquals((byte) 0xC3, request[18]);
        // the server answers "not logged in" (result 14)
        byte[] reply = Arrays.copyOf(request, 28);
        // The reply reuses the request's first 28 bytes, which copyOf zero-pads if the request is
        // shorter, and overwrites bytes 23 to 27.
        reply[23] = 1;
        reply[24] = 2;
        reply[25] = 0;
        reply[26] = 14;
        reply[27] = 0;
        peer.send(new DatagramPacket(reply, reply.length, from));
        byte[] login;
        // Repeats of the first request may come before the helper reacts, so they are skipped. The
        // first datagram with a different byte 18 is the one checked.
        do {
            login = receive();
        } while (login[18] == (byte) 0xC3);
        assertEquals(0x44, login[18]);
    }

    // The home's gateway 3001 and its light (nvId 2, value 1 in home.json) as the app keeps them after the sync
    private CommHelper homeGatewayOnline() throws Exception {
        // Port 0 lets the server take any free port, which is read back through getPort.
        server = new StandinServer(0, Paths.get("stubs/data/accounts.txt"));
        server.start();
        CommHelper helper = start(server.getPort());
        helper.runStatus = RunStatus.RUNSTATUS_LOGIN;
        helper.setConfigKeys("13900000001".getBytes(), "home1234".getBytes());
        // Polls at most 100 times at 50 ms, about 5 s, and can end without reaching FETCH.
        for (int i = 0; i < 100 && helper.runStatus != RunStatus.RUNSTATUS_FETCH; i++) Thread.sleep(50);
        HashBlock sub = new HashBlock();
        sub.subType = 2;
        // The helper's tables are filled by hand, so the later lookups of gateway 3001 and nvId 2
        // find entries.
        helper.addDataItem(sub);
        GwCp gw = new GwCp();
        gw.gwId = 3001;
        gw.serverIp = NetworkUtils.ipToInt("127.0.0.1");
        helper.addGwCp(gw, (byte) 1);
        NvControlPoint light = new NvControlPoint();
        light.gwId = 3001;
        light.nvId = 2;
        light.nvType = 2;
        light.subType = 2;
        light.flags = 76;
        light.value = 1;
        helper.addNvCp(light);
        helper.getGwLicCode(3001, (byte) 1);
        GatewayState state = helper.gatewayStates.get(helper.indexOfGateway(3001));
        // Waits up to about 5 s again; the assertion fails if the gateway is still offline.
        for (int i = 0; i < 100 && !state.online; i++) Thread.sleep(50);
        assertTrue(state.online);
        return helper;
    }

    @Test
    public void gatewayGoesOfflineWhenTheServerStopsAnswering() throws Exception {
        CommHelper helper = homeGatewayOnline();
        GatewayState state = helper.gatewayStates.get(helper.indexOfGateway(3001));
        server.stop();
        helper.getGwLicCode(3001, (byte) 1);
        // Waits up to 300 times 50 ms, about 15 s, for licValid to drop after the unanswered
        // request.
        for (int i = 0; i < 300 && state.licValid; i++) Thread.sleep(50);
        // four retry ticks without an answer confirm the gateway offline
        TimerHelper retryTimer = ReflectionHelpers.getField(helper, "retryTimer");
        // Calling onTick directly runs four retry rounds without waiting for the timer's period.
        for (int i = 0; i < 4; i++) helper.onTick(retryTimer);
        assertEquals(2, helper.nvStates.get(helper.indexOfNvItem(3001, (short) 2)).state);
    }

    private byte[] receive() throws Exception {
        // Datagrams longer than 1500 bytes are cut to the buffer, and copyOf trims the result to
        // the received length.
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        peer.receive(p);
        from = p.getSocketAddress();
        return Arrays.copyOf(p.getData(), p.getLength());
    }
}
