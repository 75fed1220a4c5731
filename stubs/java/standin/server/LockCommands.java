/*
 * Stands in for the security panel, lock and sensors behind the gateway stand-in (StandinServer):
 * panel commands 0xCA set the panel's value, report it (0x81) and add an alarm record; alarm
 * records 0xC4 are read newest first a page at a time; sensor states 0xC6 give each sensor's
 * recent periods (triggered or not) from its value changes. Each lock (a device of class 13) keeps
 * its users, its log and the random number it handed out last, and answers the lock sub-commands
 * 0xC9: the lists of fingerprints 21, cards 12, passwords 13, app accounts 14 and the log 15 a page
 * at a time; add / delete / edit of fingerprints 3/6/9, cards 4/7/10, passwords 5/8/11 and app
 * accounts 18/51/20 (a new fingerprint or card is read at once and reported with 0x84); the random
 * number 17 and open 16, which takes the password encoded with that number (CommEncrypt) and opens
 * for a linked app account. Seeded: per lock one fingerprint, card and password (123456), the
 * gateway's administrators as linked app accounts and 25 openings in the log.
 */
package standin.server;

import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.NvControlPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class LockCommands {
    static final int PAGE = 20;
    // alarm records, oldest first: gwId, nvId, day (1 = 0001-01-01), state, milliseconds of the day
    final List<long[]> records = new ArrayList<>();
    // A lock's users by kind as their wire records (0 fingerprints, 1 cards, 2 passwords, 3 app accounts; bytes 0-1
    // the lock's number of the user, for an app account its id's CRC16), its log (LockRecRecord, oldest first)
    static class Lock {
        final List<List<byte[]>> users = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        final List<byte[]> log = new ArrayList<>();
        byte[] random;
        short next = 1;
    }
    final Map<Integer, Lock> locks = new HashMap<>();
    static final Map<StandinServer, LockCommands> OF = new WeakHashMap<>();
    final Random random = new Random();
    short serialNo = (short) random.nextInt();
    static final int[] SIZE = {24, 24, 46, 37}, NAME = {4, 4, 3, 3};
    // sub-commands: the lists by kind; add, delete, edit by kind, then open; the log's operation codes of those
    static final byte[] LIST = {21, 12, 13, 14}, EDIT = {3, 4, 5, 18, 6, 7, 8, 51, 9, 10, 11, 20, 16},
            OP = {0x15, 0x19, 0x11, 0x12, 0x17, 0x1B, 0x13, 0x33, 0x09, 0x0A, 0x23, 0x14, 0x1E};

    static ByteBuffer reply(short result, int extra) {
        return ByteBuffer.allocate(2 + extra).order(ByteOrder.LITTLE_ENDIAN).putShort(result);
    }

    static void register(final StandinServer s) {
        final LockCommands l = new LockCommands();
        OF.put(s, l);
        for (int i = 0; i < 25; i++) l.records.add(new long[]{3002, 1 + 2 * (i % 3 / 2), 739000 + i / 5, i % 2, 3600000L * (i % 24)});
        // subCmd(1) nvId(2) value(2) -> result subCmd(1)
        s.commands.put(0xCA, (frame, d, from) -> {
            NvControlPoint nv = device(s, frame.gwId, d.getShort(1));
            if (nv == null) return reply(StandinServer.INVALID_DEVICE, 1).put(d.get(0)).array();
            long now = System.currentTimeMillis();
            l.records.add(new long[]{nv.gwId, nv.nvId, now / 86400000 + 719163, d.get(0), now % 86400000});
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
        // subCmd(1) nvId(2) then: index(2) (lists, log) | a user's record (add, delete, edit) | userCrc(2) key(1)
        // password(9) (open) -> result subCmd then: nvId finish(1) index(2) count(1) records | nvId record (passwords) |
        // nvId userCrc (app accounts) | random(9)
        s.commands.put(0xC9, (f, d, from) -> {
            byte sub = d.get(0), e = (byte) index(EDIT, sub);
            int list = index(LIST, sub);
            NvControlPoint nv = device(s, f.gwId, d.getShort(1));
            if (nv == null || nv.nvPp != 13) return reply(StandinServer.INVALID_DEVICE, 1).put(sub).array();
            Lock k = l.lock(s, nv);
            if (list >= 0 || sub == 15) {
                List<byte[]> all = sub == 15 ? k.log : k.users.get(list);
                int index = d.getShort(3), n = Math.max(0, Math.min(PAGE, all.size() - index));
                ByteBuffer r = reply(StandinServer.OK, 7 + n * (sub == 15 ? 44 : SIZE[list])).put(sub).putShort(nv.nvId)
                        .put((byte) (index + n >= all.size() ? 1 : 0)).putShort((short) index).put((byte) n);
                for (int i = index; i < index + n; i++) r.put(all.get(sub == 15 ? all.size() - 1 - i : i));
                return r.array();
            }
            if (sub == 17) {
                l.random.nextBytes(k.random = new byte[9]);
                return reply(StandinServer.OK, 10).put(sub).put(k.random).array();
            }
            if (e < 0) return reply(StandinServer.NOT_SUPPORTED, 1).put(sub).array();
            int kind = e % 4;
            byte[] rec = Arrays.copyOfRange(f.body.data, 3, 3 + (e == 12 ? 2 : SIZE[kind]));
            List<byte[]> us = k.users.get(e == 12 ? 3 : kind);
            byte[] old = null;
            for (byte[] u : us) if (u[0] == rec[0] && u[1] == rec[1]) old = u;
            short result = StandinServer.OK;
            if (e == 12) {
                byte[] pw = Arrays.copyOfRange(f.body.data, 6, 15), code = new byte[3];
                CommEncrypt.LockPwDecode(code, pw);
                result = k.random == null || pw[0] != (byte) (k.random[5] - 41) || d.get(5) != k.random[7]
                        || (code[0] & code[1] & code[2]) != -1 ? StandinServer.BAD_PASSWORD : old == null ? NOT_LINKED : result;
                k.random = null;
                rec = old == null ? new byte[37] : old;
            } else if (e < 4) {
                if (kind == 3 && old != null) result = StandinServer.USER_EXISTS;
                else us.add(rec);
                if (kind < 3) {
                    rec[0] = (byte) k.next;
                    rec[1] = (byte) (k.next++ >> 8);
                }
            } else if (old == null) {
                result = StandinServer.INVALID_DEVICE;
            } else if (e < 8) {
                us.remove(old);
            } else {
                us.set(us.indexOf(old), rec);
            }
            k.log.add(log(System.currentTimeMillis(), Arrays.copyOfRange(rec, NAME[e == 12 ? 3 : kind], NAME[e == 12 ? 3 : kind] + 20), OP[e], result));
            ByteBuffer r = reply(result, kind == 2 ? 49 : kind == 3 && e < 12 ? 5 : 1).put(sub);
            if (kind == 2) r.putShort(nv.nvId).put(rec);
            if (kind == 3 && e < 12) r.putShort(nv.nvId).put(rec, 0, 2);
            if (e > 1 || result != 0) return r.array();
            // the lock reads the fingerprint or card presented and reports it: sub(1) nvId(2) result(1) record(24)
            f.format = 1;
            s.send(f, r.array(), from.getSocketAddress());
            DataPacket p = new DataPacket();
            p.sourceId = StandinServer.SERVER_ID;
            p.gwId = p.userId = nv.gwId;
            p.kind = (byte) 0x84;
            p.width = l.serialNo += 3;
            p.height = f.height;
            s.send(p, ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put((byte) (0x83 + kind)).putShort(nv.nvId).put((byte) 0).put(rec).array(), from.getSocketAddress());
            return null;
        });
    }

    static final short NOT_LINKED = 67;

    static int index(byte[] a, byte b) {
        for (int i = 0; i < a.length; i++) if (a[i] == b) return i;
        return -1;
    }

    // date(4: day, 1 = 0001-01-01) time(4: milliseconds of the day) userName(30) operation(6: code at 3, outcome at 4)
    static byte[] log(long millis, byte[] name, int op, int result) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (millis / 86400000 + 719163))
                .putInt((int) (millis % 86400000)).put(name);
        return b.put(41, (byte) op).put(42, (byte) (result == 0 ? 0 : 1)).array();
    }

    static byte[] user(int kind, int no, String name) {
        byte[] u = new byte[SIZE[kind]], n = name.getBytes(StandardCharsets.UTF_8);
        u[0] = (byte) no;
        u[1] = (byte) (no >> 8);
        u[2] = new byte[]{0, 2, 1, 3}[kind];
        System.arraycopy(n, 0, u, NAME[kind], n.length);
        return u;
    }

    // a password (its BCD digits; 0xFFFFFF an app account's) encoded into a password's or app account's record
    byte[] secret(byte[] u, byte[] digits) {
        byte[] pw = new byte[9];
        CommEncrypt.LockPwEncode(pw, digits, (byte) random.nextInt());
        System.arraycopy(pw, 0, u, 24, 9);
        return u;
    }

    Lock lock(StandinServer s, NvControlPoint nv) {
        return locks.computeIfAbsent(nv.gwId << 16 | nv.nvId, key -> {
            Lock k = new Lock();
            String[] names = {"Finger 1", "Card 1", "Password 1"};
            for (int kind = 0; kind < 3; kind++) k.users.get(kind).add(user(kind, k.next++, names[kind]));
            secret(k.users.get(2).get(0), new byte[]{12, 34, 56});
            for (Map.Entry<Long, Byte> m : GatewayCommands.OF.get(s).members.get(nv.gwId).entrySet()) {
                if (m.getValue() != 0) continue;
                short crc = CommEncrypt.CRC16A001(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(m.getKey()).array(), 8);
                k.users.get(3).add(secret(user(3, crc, "Remote unlock 1"), new byte[]{-1, -1, -1}));
            }
            long now = System.currentTimeMillis();
            for (int i = 25; i > 0; i--) k.log.add(log(now - 3600000L * i, Arrays.copyOf(names[i % 3].getBytes(StandardCharsets.UTF_8), 20), 0x1E, 0));
            return k;
        });
    }

    static NvControlPoint device(StandinServer s, int gwId, short nvId) {
        for (NvControlPoint nv : s.devices) if (nv.gwId == gwId && nv.nvId == nvId) return nv;
        return null;
    }
}
