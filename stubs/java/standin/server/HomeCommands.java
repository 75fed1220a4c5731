/*
 * Stands in for the cloud server's voice assistant links beside StandinServer: 0x20 lists the
 * assistants the signed-in account can link (id, name, whether it can be set up, whether it is set
 * up); 0x21 sub-command 4 lists the devices linked to one assistant, 1 links a device, 3 unlinks
 * it, 10 pushes the list to the assistant (it is then set up).
 */
package standin.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class HomeCommands {
    static final String[] NAMES = {"Tmall Genie", "Xiao Ai"};
    static final boolean[] READY = {true, false};

    static ByteBuffer reply(short result, int extra) {
        return ByteBuffer.allocate(2 + extra).order(ByteOrder.LITTLE_ENDIAN).putShort(result);
    }

    static boolean signedIn(StandinServer s, short session) {
        for (StandinServer.Account a : s.accounts.values()) if (a.session != 0 && a.session == session) return true;
        return false;
    }

    static void register(final StandinServer s) {
        final boolean[] pushed = new boolean[NAMES.length];
        // per assistant its linked devices as gwId << 16 | nvId
        final List<List<Long>> links0 = Arrays.asList(new ArrayList<>(), new ArrayList<>());
        // type(1) = 4 -> result type count [kind(1) name(20) ready(1) pushed(1)] x count
        s.commands.put(0x20, (frame, d, from) -> {
            if (!signedIn(s, frame.height)) return reply(StandinServer.NOT_LOGGED_IN, 2).put(d.get(0)).array();
            ByteBuffer r = reply(StandinServer.OK, 2 + 23 * NAMES.length).put(d.get(0)).put((byte) NAMES.length);
            for (int i = 0; i < NAMES.length; i++)
                r.put((byte) i).put(Arrays.copyOf(NAMES[i].getBytes(StandardCharsets.UTF_8), 20)).put((byte) (READY[i] ? 1 : 0)).put((byte) (pushed[i] ? 1 : 0));
            return r.array();
        });
        // sub(1) assistant(1) [gwId(4) nvId(2)] -> 4: result sub assistant count [gwId(4) nvId(2)] x count; else result sub
        s.commands.put(0x21, (frame, d, from) -> {
            byte sub = d.get(0);
            int id = d.get(1);
            short result = !signedIn(s, frame.height) ? StandinServer.NOT_LOGGED_IN
                    : id < 0 || id >= NAMES.length || !READY[id] ? StandinServer.INVALID_DEVICE : StandinServer.OK;
            if (result != StandinServer.OK) return reply(result, 1).put(sub).array();
            List<Long> links = links0.get(id);
            long nv = (long) d.getInt(2) << 16 | d.getShort(6) & 0xFFFF;
            if (sub == 4) {
                ByteBuffer r = reply(result, 3 + 6 * links.size()).put(sub).put((byte) id).put((byte) links.size());
                for (long l : links) r.putInt((int) (l >> 16)).putShort((short) l);
                return r.array();
            }
            if (sub == 1 && !links.contains(nv)) links.add(nv);
            else if (sub == 3 && links.contains(nv)) links.remove(nv);
            else if (sub == 10) pushed[id] = true;
            else result = StandinServer.INVALID_DEVICE;
            return reply(result, 1).put(sub).array();
        });
    }
}
