/*
 * Stands in for the cloud server's camera-panel commands (part of StandinServer): edit AV 0x23,
 * type(1) then for 2 (add or update) an AvInfo (354 bytes), for 3 (delete) userId(8) avId(1)
 * -> result(2) type(1). Panels are kept in the server's cameras list, which fetch type 13 returns.
 */
package standin.server;

import com.calmelin.communicator.packet.AvInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

class CameraCommands {
    static void register(final StandinServer s) {
        s.commands.put(0x23, (frame, d, from) -> {
            byte type = d.get(0);
            StandinServer.Account a = null;
            for (StandinServer.Account x : s.accounts.values()) if (x.session != 0 && x.session == frame.height) a = x;
            ByteBuffer r = ByteBuffer.allocate(3).order(d.order());
            if (a == null) return r.putShort(StandinServer.NOT_LOGGED_IN).put(type).array();
            AvInfo av = new AvInfo();
            if (type == 2) av.parse(Arrays.copyOfRange(d.array(), 1, 1 + AvInfo.SIZE), 0);
            else av.avId = d.get(9);
            AvInfo old = null;
            for (AvInfo c : s.cameras) if (c.avId == av.avId) old = c;
            if (type == 3 && old == null) return r.putShort(StandinServer.INVALID_DEVICE).put(type).array();
            if (type != 2 && type != 3) return r.putShort(StandinServer.NOT_SUPPORTED).put(type).array();
            s.cameras.remove(old);
            av.userId = a.userId;
            if (type == 2) s.cameras.add(av);
            return r.putShort(StandinServer.OK).put(type).array();
        });
    }
}
