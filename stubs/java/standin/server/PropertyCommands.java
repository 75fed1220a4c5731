/*
 * Stands in for the gateways' answers to the device property and long-press jobs of the device
 * screen (AddDeviceActivity): the security settings kept in a gateway's record (0x10 type 8 also
 * keeps its nvBlock), a lock's bind with the code to type on it and its unbind (0xC9 sub-commands
 * 1 / 2), a device's all-control mode (0xCA 112 all off / 96 all control), companion devices
 * (0xC8: 4 lists a device's companions, 7 links one, 9 unlinks it). Other 0x10, 0xC9 and 0xCA
 * requests go on to the answers registered before these.
 */
package standin.server;

import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.utils.BcdUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PropertyCommands implements StandinServer.Command {
    final StandinServer s;
    final Map<Integer, StandinServer.Command> before = new HashMap<>();
    /** gwId << 16 | nvId -> all-control mode (112 / 96); a lock's pending bind code */
    final Map<Integer, Integer> modes = new HashMap<>(), bindCodes = new HashMap<>();
    /** gwId, device, companion */
    final List<int[]> companions = new ArrayList<>();

    PropertyCommands(StandinServer server) {
        s = server;
        for (int kind : new int[]{0x10, 0xC8, 0xC9, 0xCA}) before.put(kind, s.commands.put(kind, this));
    }

    @Override
    public byte[] answer(DataPacket f, ByteBuffer d, DatagramPacket from) throws IOException {
        int kind = f.kind & 0xFF, sub = d.get(0) & 0xFF;
        if (kind == 0x10 && sub == 8 && f.dataLength > 5) { // the gateway's settings as sent
            GwCp g = new GwCp();
            g.parse(f.body.data, 1);
            for (GwCp o : s.gateways) if (o.gwId == g.gwId && DeviceCommands.signedIn(s, f)) o.nvBlock = g.nvBlock;
        } else if (kind == 0xCA && (sub == 112 || sub == 96)) { // subCmd(1) nvId(2) value(2) -> result subCmd
            boolean known = DeviceCommands.find(s, f.gwId, d.getShort(1)) != null;
            if (known) modes.put(f.gwId << 16 | d.getShort(1), sub);
            return DeviceCommands.reply(known ? StandinServer.OK : StandinServer.INVALID_DEVICE, 1).put((byte) sub).array();
        } else if (kind == 0xC9 && (sub == 1 || sub == 2)) { // subCmd(1) nvId(2) [code(3, two digits a byte)] -> result subCmd
            NvControlPoint lock = DeviceCommands.find(s, f.gwId, d.getShort(1));
            short result = lock == null || lock.nvPp != 13 ? StandinServer.INVALID_DEVICE : StandinServer.OK;
            if (result == StandinServer.OK && sub == 1) // the code the user is to type on the lock
                bindCodes.put(f.gwId << 16 | lock.nvId, BcdUtils.bcdToInt(new byte[]{d.get(3), d.get(4), d.get(5)}));
            else if (result == StandinServer.OK) lock.value &= ~0xFF0000L;
            return DeviceCommands.reply(result, 1).put((byte) sub).array();
        } else if (kind == 0xC8) { // 4 nvId(2) -> result 4 count(2) [nvId companion](2 each); 7 / 9 nvId companion -> result sub nvId companion
            short nvId = d.getShort(1);
            ByteBuffer r = DeviceCommands.reply(StandinServer.OK, 7 + 4 * companions.size()).put((byte) sub);
            if (sub == 4) {
                r.putShort((short) 0);
                short n = 0;
                for (int[] c : companions) if (c[0] == f.gwId && c[1] == nvId && ++n > 0) r.putShort((short) c[1]).putShort((short) c[2]);
                return r.putShort(3, n).array();
            }
            companions.removeIf(c -> c[0] == f.gwId && c[1] == nvId && c[2] == d.getShort(3));
            if (sub == 7) companions.add(new int[]{f.gwId, nvId, d.getShort(3)});
            return r.putShort(nvId).putShort(d.getShort(3)).array();
        }
        return before.get(kind) == null ? DeviceCommands.reply(StandinServer.NOT_SUPPORTED, 0).array() : before.get(kind).answer(f, d, from);
    }
}
