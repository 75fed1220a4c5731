/*
 * Stands in for the cloud server's and the gateways' answers to the device-management screen
 * (AddDeviceActivity): a new device id 0x14, add / edit / delete a device 0x11, a device's code
 * record 0x13, rename or read a gateway 0x10 and the firmware update 0xC7. Answers come from
 * StandinServer's state (devices, device parameters, gateways) and what these commands stored
 * there. Each gateway record carries the channel types of the home's ChNv table.
 */
package standin.server;

import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

class DeviceCommands {
    static void register(final StandinServer s) {
        // every gateway carries the channel types of the home's ChNv table (24-byte rows, chType first)
        ByteBuffer chNv = ByteBuffer.wrap(s.tables.get(8)).order(ByteOrder.LITTLE_ENDIAN);
        for (GwCp g : s.gateways) {
            g.alarmTable.count = Math.min(9, chNv.capacity() / 24);
            g.alarmTable.entries = new Alarm[g.alarmTable.count];
            for (int i = 0; i < g.alarmTable.count; i++) (g.alarmTable.entries[i] = new Alarm()).chType = chNv.getShort(24 * i);
        }
        // typeNo(4) = gwId -> result nvId(2): the next free device id of that gateway
        s.commands.put(0x14, (f, d, from) -> {
            int gwId = d.getInt(0);
            if (!signedIn(s, f) || !s.permissions.containsKey(gwId)) return reply(StandinServer.NO_PERMISSION, 2).array();
            short id = 1;
            for (NvControlPoint nv : s.devices) if (nv.gwId == gwId && nv.nvId >= id) id = (short) (nv.nvId + 1);
            return reply(StandinServer.OK, 2).putShort(id).array();
        });
        // flag(1) then gwId(4) nvId(2) (delete 3/9) or NvControlPoint(165) ppty(2) (add 1/7, edit 2/8)
        // -> result flag ppty(2) NvControlPoint
        s.commands.put(0x11, (f, d, from) -> {
            byte flag = d.get(0);
            NvControlPoint nv = new NvControlPoint();
            short result = StandinServer.OK;
            if (f.dataLength == 7) {
                NvControlPoint old = find(s, d.getInt(1), d.getShort(5));
                if (old == null) result = StandinServer.INVALID_DEVICE;
                else if (flag == 3 || flag == 9) s.devices.remove(old);
                if (old != null) nv = old;
            } else {
                nv.parse(f.body.data, 1);
                NvControlPoint old = find(s, nv.gwId, nv.nvId);
                if (!s.permissions.containsKey(nv.gwId)) result = StandinServer.INVALID_DEVICE;
                else if (flag == 1 || flag == 7) {
                    if (old != null) result = StandinServer.USER_EXISTS;
                    else s.devices.add(nv);
                } else if (old == null) result = StandinServer.INVALID_DEVICE;
                else s.devices.set(s.devices.indexOf(old), nv);
            }
            if (!signedIn(s, f)) result = StandinServer.NOT_LOGGED_IN;
            return reply(result, 3 + NvControlPoint.SIZE).put(flag).putShort(d.getShort(166)).put(nv.toBytes(), 0, NvControlPoint.SIZE).array();
        });
        // flag(1) gwId(4) nvId(2) [time(8)] (3 clears the device's code) or flag ExtendedPacket (a code
        // record to keep) -> result flag ExtendedPacket
        s.commands.put(0x13, (f, d, from) -> {
            byte flag = d.get(0);
            ExtendedPacket p = new ExtendedPacket();
            if (f.dataLength == 7 || f.dataLength == 15) {
                p.gwId = d.getInt(1);
                p.nvId = d.getShort(5);
                for (Iterator<ExtendedPacket> it = s.nvParas.iterator(); it.hasNext(); ) {
                    ExtendedPacket o = it.next();
                    if (o.gwId == p.gwId && o.nvId == p.nvId) it.remove();
                }
            } else {
                p.parse(f.body.data, 1);
                for (Iterator<ExtendedPacket> it = s.nvParas.iterator(); it.hasNext(); ) {
                    ExtendedPacket o = it.next();
                    if (o.gwId == p.gwId && o.nvId == p.nvId && o.cdType == p.cdType && o.nvData == p.nvData) it.remove();
                }
                s.nvParas.add(p);
            }
            return reply(signedIn(s, f) ? StandinServer.OK : StandinServer.NOT_LOGGED_IN, 1 + 1020).put(flag).put(p.toBytes(), 0, 1020).array();
        });
        // type(1) GwCp(312) -> result type GwCp: the gateway's name as sent; 4 gwId(4) -> result 4 GwCp: the
        // gateway's record as it stands
        s.commands.put(0x10, (f, d, from) -> {
            GwCp g = new GwCp();
            if (f.dataLength == 5) g.gwId = d.getInt(1);
            else g.parse(f.body.data, 1);
            short result = signedIn(s, f) ? StandinServer.INVALID_DEVICE : StandinServer.NOT_LOGGED_IN;
            for (int i = 0; i < s.gateways.size() && result != StandinServer.NOT_LOGGED_IN; i++)
                if (s.gateways.get(i).gwId == g.gwId) {
                    if (f.dataLength != 5) s.gateways.get(i).name = g.name;
                    g = s.gateways.get(i);
                    result = StandinServer.OK;
                }
            return reply(result, 1 + GwCp.SIZE).put(d.get(0)).put(g.toBytes(), 0, GwCp.SIZE).array();
        });
        // to a gateway: update the firmware -> result; the gateway then runs the next version
        s.commands.put(0xC7, (f, d, from) -> {
            for (GwCp g : s.gateways)
                if (g.gwId == f.gwId && signedIn(s, f)) {
                    g.version++;
                    return reply(StandinServer.OK, 0).array();
                }
            return reply(signedIn(s, f) ? StandinServer.INVALID_DEVICE : StandinServer.NOT_LOGGED_IN, 0).array();
        });
    }

    static boolean signedIn(StandinServer s, DataPacket f) {
        for (StandinServer.Account a : s.accounts.values())
            if (a.session != 0 && a.session == f.height && a.userId == s.homeUserId) return true;
        return false;
    }

    static NvControlPoint find(StandinServer s, int gwId, short nvId) {
        for (NvControlPoint nv : s.devices) if (nv.gwId == gwId && nv.nvId == nvId) return nv;
        return null;
    }

    static ByteBuffer reply(short result, int extra) {
        return ByteBuffer.allocate(2 + extra).order(ByteOrder.LITTLE_ENDIAN).putShort(result);
    }
}
