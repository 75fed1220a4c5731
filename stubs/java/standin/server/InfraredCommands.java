/*
 * Stands in for a gateway's IR transmitter at the UDP stand-in: 0xC0 sends a code once (a key tested while
 * picking a remote): length(2) type(2) code text (zero-ended), to a gateway with its lic code -> result.
 * The last code each gateway sent is kept.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class InfraredCommands {
    static final Map<StandinServer, Map<Integer, String>> SENT = new WeakHashMap<>();

    static void register(final StandinServer s) {
        final Map<Integer, String> sent = new HashMap<>();
        SENT.put(s, sent);
        s.commands.put(0xC0, (f, d, from) -> {
            f.userId = f.gwId;
            Short lic = s.licCodes.get(f.gwId);
            if (!s.permissions.containsKey(f.gwId)) return DeviceCommands.reply(StandinServer.INVALID_DEVICE, 0).array();
            if (lic == null || lic != f.height) return DeviceCommands.reply(StandinServer.NOT_LOGGED_IN, 0).array();
            int n = 0;
            while (n < d.getShort(0) - 2 && f.body.data[4 + n] != 0) n++;
            sent.put(f.gwId, new String(f.body.data, 4, n, StandardCharsets.UTF_8));
            return DeviceCommands.reply(StandinServer.OK, 0).array();
        });
    }

    /** The code the gateway's transmitter last sent, or null. */
    public static String sent(StandinServer s, int gwId) {
        return SENT.get(s).get(gwId);
    }
}
