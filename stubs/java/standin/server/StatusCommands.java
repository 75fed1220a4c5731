/*
 * Stands in for the link between the cloud server and its gateways beside StandinServer: a
 * gateway taken offline here answers nothing the app sends it (lic code 0xA1, device values 0xC3,
 * commands 0xC2 ...) and the server's gateway addresses 0x41 give it state 2 (offline) until it is back.
 */
package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class StatusCommands {
    static final Map<StandinServer, Set<Integer>> OFFLINE = new WeakHashMap<>();

    static void register(StandinServer s) {
        OFFLINE.put(s, ConcurrentHashMap.newKeySet());
    }

    /** Takes a gateway of the server offline or brings it back. */
    public static void setOnline(StandinServer s, int gwId, boolean online) {
        if (online) OFFLINE.get(s).remove(gwId);
        else OFFLINE.get(s).add(gwId);
    }

    static boolean offline(StandinServer s, int gwId) {
        return OFFLINE.get(s).contains(gwId);
    }
}
