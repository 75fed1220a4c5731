/*
 * Stands in for the cloud server's scene store (edit mcmd 0x1D) beside StandinServer: a scene
 * (CmdSender) saved with sub-command 8 replaces the one of the same id or is added, 9 deletes one;
 * the next fetch of type 12 lists what is kept.
 */
package standin.server;

import com.calmelin.communicator.packet.CmdSender;

import java.util.Arrays;

class SceneCommands {
    static void register(final StandinServer s) {
        // 8: type(1) CmdSender(360) oldGwId(4); 9: type(1) userId(8) mcmdId(1) oldGwId(4) -> result type(1)
        s.commands.put(0x1D, (frame, d, from) -> {
            byte type = d.get(0);
            short result = StandinServer.OK;
            if (type == 8) {
                CmdSender c = new CmdSender();
                c.parse(Arrays.copyOfRange(d.array(), 1, 1 + CmdSender.SIZE), 0);
                s.scenes.removeIf(x -> x.mcmdId == c.mcmdId);
                s.scenes.add(c);
            } else if (type != 9 || !s.scenes.removeIf(x -> x.userId == d.getLong(1) && x.mcmdId == d.get(9))) {
                result = StandinServer.INVALID_DEVICE;
            }
            return java.nio.ByteBuffer.allocate(3).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(result).put(type).array();
        });
    }
}
