/*
 * Stands in for the security panel, lock and sensors behind the gateway stand-in (StandinServer):
 * panel commands 0xCA set the panel's value, report it (0x81) and add an alarm record; alarm
 * records 0xC4 are read newest first a page at a time; sensor states 0xC6 give each sensor's
 * recent periods (triggered or not) from its value changes.
 */
package standin.server;

import com.calmelin.communicator.packet.NvControlPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class LockCommands {
    static final int PAGE = 20;
    // alarm records, oldest first: gwId, nvId, days from 0001-01-01, state, milliseconds of the day
    final List<long[]> records = new ArrayList<>();

    static ByteBuffer reply(short result, int extra) {
        return ByteBuffer.allocate(2 + extra).order(ByteOrder.LITTLE_ENDIAN).putShort(result);
    }

    static void register(final StandinServer s) {
        final LockCommands l = new LockCommands();
        for (int i = 0; i < 25; i++) l.records.add(new long[]{3002, 1 + 2 * (i % 3 / 2), 739000 + i / 5, i % 2, 3600000L * (i % 24)});
        // subCmd(1) nvId(2) value(2) -> result subCmd(1)
        s.commands.put(0xCA, (frame, d, from) -> {
            NvControlPoint nv = device(s, frame.gwId, d.getShort(1));
            if (nv == null) return reply(StandinServer.INVALID_DEVICE, 1).put(d.get(0)).array();
            long now = System.currentTimeMillis();
            l.records.add(new long[]{nv.gwId, nv.nvId, now / 86400000 + 719162, d.get(0), now % 86400000});
            s.setValue(nv.gwId, nv.nvId, d.get(0));
            return reply(StandinServer.OK, 1).put(d.get(0)).array();
        });
        // index(2) -> result finish(1) index(2) count(1) [nvId(2) gwId(4) days(4) state(8) millis(4) 0(2)] x count
        s.commands.put(0xC4, (frame, d, from) -> {
            int index = d.getShort(0), n = Math.max(0, Math.min(PAGE, l.records.size() - index));
            ByteBuffer r = reply(StandinServer.OK, 4 + 41 * 24).put((byte) (index + n >= l.records.size() ? 1 : 0))
                    .putShort((short) index).put((byte) n);
            for (int i = 0; i < n; i++) {
                long[] x = l.records.get(l.records.size() - 1 - index - i);
                r.putShort((short) x[1]).putInt((int) x[0]).putInt((int) x[2]).putLong(x[3]).putInt((int) x[4]).putShort((short) 0);
            }
            return r.array();
        });
        // nvId(2) -> result startMillis(4 x 32) states(8): two bits a period, newest first, 1 triggered, 2 not
        s.commands.put(0xC6, (frame, d, from) -> {
            NvControlPoint nv = device(s, frame.gwId, d.getShort(0));
            if (nv == null) return reply(StandinServer.INVALID_DEVICE, 136).array();
            ByteBuffer r = reply(StandinServer.OK, 136);
            long states = 0;
            int p = 0;
            for (int i = l.records.size() - 1; i >= 0 && p < 32; i--) {
                long[] x = l.records.get(i);
                if (x[0] != nv.gwId || x[1] != nv.nvId) continue;
                r.putInt(2 + 4 * p, (int) x[4]);
                states |= (x[3] != 0 ? 1L : 2L) << (2 * p++);
            }
            return r.putLong(130, states).array();
        });
    }

    static NvControlPoint device(StandinServer s, int gwId, short nvId) {
        for (NvControlPoint nv : s.devices) if (nv.gwId == gwId && nv.nvId == nvId) return nv;
        return null;
    }
}
