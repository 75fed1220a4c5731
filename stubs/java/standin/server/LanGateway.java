/*
 * Stands in for a gateway on the local network (UDP port 10291 of its own address, e.g.
 * 127.0.0.2): it has joined the Wi-Fi and registered with the cloud server stand-in, where it is
 * known (GatewayCommands) but bound to nobody until an app binds it. It answers the app's LAN
 * ping 0xA0 with its ids and server address (body: svrId(4) gwId(4) svrIp(4) svrPort(2), sent as a
 * report, cp 0), the Wi-Fi state query 0xA7 with result(2) state(1) bound(1), state 2 meaning
 * online at the server, its lic code 0xA1 with result(2) licCode(2) pwId(1) state(1) (the code the
 * server holds for it), and the factory settings 0xA3 type(1) productionNum(4) admId(8)
 * admPassword(4) hostType(2), which it keeps, with result(2) chipId(4).
 */
package standin.server;

import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.GwCp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LanGateway implements Runnable {
    final DatagramSocket socket;
    final StandinServer server;
    final GwCp gw = new GwCp();
    public int productionNum, admPassword;
    public long admId;
    public short hostType;

    /** Starts the gateway gwId named name on ip:10291 and registers it with the server. */
    public LanGateway(StandinServer server, String ip, int gwId, String name) throws IOException {
        this.server = server;
        gw.magic = StandinServer.SERVER_ID;
        gw.gwId = gwId;
        gw.version = gw.gwType = 1;
        gw.serverIp = StandinServer.LOOPBACK;
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, gw.name, 0, name.length());
        GatewayCommands.OF.get(server).known.putIfAbsent(gwId, gw);
        socket = new DatagramSocket(10291, InetAddress.getByName(ip));
        Thread t = new Thread(this, "lan-gateway");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                DataPacket f = new DataPacket();
                if (f.parse(Arrays.copyOf(buf, p.getLength()), 0) < 26) continue;
                ByteBuffer r = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
                if (f.kind == (byte) 0xA0) {
                    r.putInt(StandinServer.SERVER_ID).putInt(gw.gwId).putInt(StandinServer.LOOPBACK).putShort((short) server.getPort());
                    f.format = 0;
                } else if (f.kind == (byte) 0xA7) {
                    java.util.Map<Long, Byte> m = GatewayCommands.OF.get(server).members.get(gw.gwId);
                    r.putShort((short) 0).put((byte) 2).put((byte) (m == null || m.isEmpty() ? 0 : 1));
                    f.format = 1;
                } else if (f.kind == (byte) 0xA1) {
                    r.putShort((short) 0).putShort(server.licCodes.computeIfAbsent(gw.gwId, k -> (short) 0x1234)).put((byte) 0).put((byte) 2);
                    f.format = 1;
                } else if (f.kind == (byte) 0xA3) {
                    ByteBuffer d = ByteBuffer.wrap(f.body.data).order(ByteOrder.LITTLE_ENDIAN);
                    productionNum = d.getInt(1);
                    admId = d.getLong(5);
                    admPassword = d.getInt(13);
                    hostType = d.getShort(17);
                    r.putShort((short) 0).putInt(gw.gwId);
                    f.format = 1;
                } else {
                    continue;
                }
                f.sourceId = f.userId = gw.gwId;
                f.dataLength = (short) r.position();
                System.arraycopy(r.array(), 0, f.body.data, 0, r.position());
                socket.send(new DatagramPacket(f.serialize(), 26 + r.position(), p.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }
}
