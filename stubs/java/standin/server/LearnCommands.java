/*
 * Stands in for the gateway's side of adding devices by code (AddDeviceActivity): learn ready
 * 0xC1 (learn a key's code from the remote the user presses, then report it with 0x80; codes
 * 301 / 351 put the gateway in RS-485 add / air-conditioner scan mode, where it adds the units
 * on its RS-485 bus that are no device yet and reports each with 0x85; -1 ends either), the
 * app's acknowledgement of a learn report 0x80, and the server making a code for a device 0x13
 * sub-command 6 (kept with the device's codes). The bus units are this file's state.
 */
package standin.server;

import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.NvControlPoint;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

class LearnCommands {
    // the RS-485 bus of gateway 3001: nvType, name, room
    static final String[][] BUS = {{"27", "Fresh air", "Study"}, {"28", "AC unit 1", "Bedroom"}, {"28", "AC unit 2", "Study"}};
    static final Random RANDOM = new Random();
    static short sn = (short) RANDOM.nextInt();

    static void register(final StandinServer s) {
        // nvId(2) type(2) nvData(8) code(2) -> result code(2)
        s.commands.put(0xC1, (f, d, from) -> {
            short nvId = d.getShort(0), code = d.getShort(12);
            Short lic = s.licCodes.get(f.gwId);
            if (lic == null || lic != f.height) return DeviceCommands.reply(StandinServer.NOT_LOGGED_IN, 2).putShort(code).array();
            if (nvId != -1 && DeviceCommands.find(s, f.gwId, nvId) == null) return DeviceCommands.reply(StandinServer.INVALID_DEVICE, 2).putShort(code).array();
            if (nvId == -1) {
                for (String[] u : BUS) {
                    if (code != (u[0].equals("27") ? 301 : 351) || f.gwId != 3001 || named(s, f.gwId, u[1])) continue;
                    NvControlPoint nv = new NvControlPoint();
                    nv.gwId = f.gwId;
                    nv.nvId = next(s, f.gwId);
                    nv.kind = nv.nvPp = Byte.parseByte(u[0]);
                    nv.nvType = nv.subType = nv.nvPp;
                    nv.flags = 72;
                    System.arraycopy(u[1].getBytes(), 0, nv.name, 0, u[1].length());
                    System.arraycopy(u[2].getBytes(), 0, nv.location, 0, u[2].length());
                    nv.mainCount = 2;
                    nv.aliases[0] = 1;
                    nv.aliases[1] = 2;
                    s.devices.add(nv);
                    ByteBuffer r = ByteBuffer.allocate(2 + 20).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).put(u[1].getBytes());
                    report(s, f, (byte) 0x85, r.array(), from.getSocketAddress());
                }
            } else if (code != -1) {
                // the remote's key, as the gateway receives it
                ExtendedPacket p = code(f.gwId, nvId, d.getShort(2), d.getLong(4), code);
                ByteBuffer r = ByteBuffer.allocate(1 + 28).put((byte) 0).put(p.toBytes(), 0, 28);
                report(s, f, (byte) 0x80, r.array(), from.getSocketAddress());
            }
            return DeviceCommands.reply(StandinServer.OK, 2).putShort(code).array();
        });
        s.commands.put(0x80, (f, d, from) -> null); // the app's acknowledgement of a learn report
        // 6(1) gwId(4) nvId(2) type(2) nvData(8) code(2) -> result 6 ExtendedPacket; other sub-commands as before
        final StandinServer.Command paras = s.commands.get(0x13);
        s.commands.put(0x13, (f, d, from) -> {
            if (d.get(0) != 6) return paras.answer(f, d, from);
            NvControlPoint nv = DeviceCommands.find(s, d.getInt(1), d.getShort(5));
            ExtendedPacket p = nv == null ? new ExtendedPacket() : code(nv.gwId, nv.nvId, d.getShort(7), d.getLong(9), d.getShort(17));
            if (nv != null) s.nvParas.add(p);
            short result = !DeviceCommands.signedIn(s, f) ? StandinServer.NOT_LOGGED_IN : nv == null ? StandinServer.INVALID_DEVICE : StandinServer.OK;
            return DeviceCommands.reply(result, 1 + 1020).put((byte) 6).put(p.toBytes()).array();
        });
    }

    /** A code record of 8 fresh bytes for one key (nvData) of a device; code is its code type. */
    static ExtendedPacket code(int gwId, short nvId, short type, long nvData, short code) {
        ExtendedPacket p = new ExtendedPacket();
        p.gwId = gwId;
        p.nvId = nvId;
        p.cdType = type;
        p.nvData = nvData;
        p.size = 10;
        p.body.length = code;
        for (int i = 0; i < 8; i++) p.body.data[i] = (byte) RANDOM.nextInt();
        return p;
    }

    static boolean named(StandinServer s, int gwId, String name) {
        for (NvControlPoint nv : s.devices) if (nv.gwId == gwId && new String(nv.name).trim().equals(name)) return true;
        return false;
    }

    static short next(StandinServer s, int gwId) {
        short id = 1;
        for (NvControlPoint nv : s.devices) if (nv.gwId == gwId && nv.nvId >= id) id = (short) (nv.nvId + 1);
        return id;
    }

    /** Sends a gateway report to the app a moment after the reply to its request. */
    static void report(StandinServer s, DataPacket req, byte kind, byte[] body, SocketAddress to) {
        final DataPacket f = new DataPacket();
        f.sourceId = StandinServer.SERVER_ID;
        f.gwId = f.userId = req.gwId;
        f.kind = kind;
        f.width = sn += 3;
        f.height = req.height;
        REPORTS.execute(() -> { // one after another, in the order they were made
            try {
                Thread.sleep(150);
                s.send(f, body, to);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    static final java.util.concurrent.Executor REPORTS = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
}
