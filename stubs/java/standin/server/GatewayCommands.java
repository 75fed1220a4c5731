/*
 * Stands in for the cloud server's gateway binding commands: who is bound to which gateway (the
 * "members" of home.json: userId and role, 0 the administrator), bind / unbind and the member
 * list 0x46, share codes 0x1B and binding with one 0x1C, and handing the administrator role 0x1F.
 * The signed-in home user's bindings are StandinServer's gateways and permissions, so a fetch
 * lists what these commands changed.
 */
package standin.server;

import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.GwCp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class GatewayCommands {
    static final short INVALID_SHARE_CODE = 22, NOT_ADMIN = 15;
    final StandinServer s;
    /** gwId -> (userId -> role) */
    final Map<Integer, Map<Long, Byte>> members = new HashMap<>();
    /** Every gateway the server knows, bound to the home user or not */
    final Map<Integer, GwCp> known = new HashMap<>();
    final Map<Integer, Integer> shareCodes = new HashMap<>();
    static final Map<StandinServer, GatewayCommands> OF = new WeakHashMap<>();

    GatewayCommands(StandinServer server, Path home) throws Exception {
        s = server;
        OF.put(server, this);
        for (GwCp g : s.gateways) known.put(g.gwId, g);
        JSONObject m = new JSONObject(new String(Files.readAllBytes(home), StandardCharsets.UTF_8)).getJSONObject("members");
        for (Iterator<String> it = m.keys(); it.hasNext(); ) {
            String gw = it.next();
            JSONArray a = m.getJSONArray(gw);
            Map<Long, Byte> users = new LinkedHashMap<>();
            for (int i = 0; i < a.length(); i++) users.put(a.getJSONArray(i).getLong(0), (byte) a.getJSONArray(i).getInt(1));
            members.put(Integer.valueOf(gw), users);
        }
        s.commands.put(0x46, (f, d, from) -> bind(user(f), d));
        s.commands.put(0x1B, (f, d, from) -> shareCode(user(f), d.getInt(0)));
        s.commands.put(0x1C, (f, d, from) -> joinShared(user(f), d.getInt(8)));
        s.commands.put(0x1F, (f, d, from) -> transfer(user(f), d.getInt(0), d.getLong(4), d.getLong(12)));
    }

    // The signed-in account a frame's session code names, or null
    private StandinServer.Account user(DataPacket f) {
        for (StandinServer.Account a : s.accounts.values()) if (a.session != 0 && a.session == f.height) return a;
        return null;
    }

    private Byte role(int gwId, long userId) {
        Map<Long, Byte> m = members.get(gwId);
        return m == null ? null : m.get(userId);
    }

    // Keeps the home user's view (gateway list and permission byte) in step with the members
    private void setRole(int gwId, long userId, Byte role) {
        if (role == null) members.get(gwId).remove(userId);
        else members.computeIfAbsent(gwId, k -> new LinkedHashMap<>()).put(userId, role);
        if (userId != s.homeUserId) return;
        GwCp g = known.get(gwId);
        s.gateways.remove(g);
        s.permissions.remove(gwId);
        if (role != null) {
            s.gateways.add(g);
            s.permissions.put(gwId, role);
        }
    }

    // type(1) then 4: gwId(4) -> result 4 gwId(4) count(2) [userId(8) role(1) name(30)];
    // 7: userId(8) gwId(4) [role(1)] binds a gateway nobody holds as its administrator, 9 unbinds
    // -> result type GwCp
    private byte[] bind(StandinServer.Account a, ByteBuffer d) {
        byte type = d.get(0);
        int gwId = type == 4 ? d.getInt(1) : d.getInt(9);
        if (a == null) return reply(StandinServer.NOT_LOGGED_IN, 1).put(type).array();
        Byte mine = role(gwId, a.userId);
        if (type == 4) {
            if (mine == null) return reply(StandinServer.NO_PERMISSION, 1).put(type).array();
            Map<Long, Byte> m = members.get(gwId);
            ByteBuffer r = reply(StandinServer.OK, 7 + 39 * m.size()).put(type).putInt(gwId).putShort((short) m.size());
            for (Map.Entry<Long, Byte> e : m.entrySet()) r.putLong(e.getKey()).put(e.getValue()).put(Arrays.copyOf(name(e.getKey()), 30));
            return r.array();
        }
        if (type == 7 || type == 1) {
            GwCp g = known.get(gwId);
            if (g == null) return reply(StandinServer.INVALID_DEVICE, 1).put(type).array();
            if (mine == null && members.containsKey(gwId) && !members.get(gwId).isEmpty())
                return reply(StandinServer.NO_PERMISSION, 1).put(type).array();
            if (mine == null) setRole(gwId, a.userId, (byte) 0);
            return reply(mine == null ? StandinServer.OK : 7, 1 + GwCp.SIZE).put(type).put(g.toBytes(), 0, GwCp.SIZE).array();
        }
        if (type == 9) {
            long userId = d.getLong(1);
            if (mine == null || role(gwId, userId) == null || (userId != a.userId && mine != 0))
                return reply(StandinServer.NO_PERMISSION, 1).put(type).array();
            setRole(gwId, userId, null);
            return reply(StandinServer.OK, 1 + GwCp.SIZE).put(type).put(known.get(gwId).toBytes(), 0, GwCp.SIZE).array();
        }
        return reply(StandinServer.NOT_SUPPORTED, 1).put(type).array();
    }

    private static ByteBuffer reply(short result, int extra) {
        return ByteBuffer.allocate(2 + extra).order(ByteOrder.LITTLE_ENDIAN).putShort(result);
    }

    private byte[] name(long userId) {
        for (Map.Entry<String, StandinServer.Account> e : s.accounts.entrySet())
            if (e.getValue().userId == userId) return e.getKey().getBytes(StandardCharsets.UTF_8);
        return new byte[0];
    }

    // gwId(4) userId(8) -> result code(4); only the administrator shares
    private byte[] shareCode(StandinServer.Account a, int gwId) {
        if (a == null) return reply(StandinServer.NOT_LOGGED_IN, 4).array();
        Byte mine = role(gwId, a.userId);
        if (mine == null || mine != 0) return reply(NOT_ADMIN, 4).array();
        return reply(StandinServer.OK, 4).putInt(issue(gwId)).array();
    }

    private int issue(int gwId) {
        int code = 10000000 + new Random().nextInt(90000000);
        shareCodes.put(code, gwId);
        return code;
    }

    /** Issues a share code of a gateway as its administrator would from another phone. */
    public static int shareCode(StandinServer server, int gwId) {
        return OF.get(server).issue(gwId);
    }

    // userId(8) code(4) -> result type(1) GwCp
    private byte[] joinShared(StandinServer.Account a, int code) {
        if (a == null) return reply(StandinServer.NOT_LOGGED_IN, 1).array();
        Integer gwId = shareCodes.remove(code);
        if (gwId == null) return reply(INVALID_SHARE_CODE, 1).array();
        if (role(gwId, a.userId) == null) setRole(gwId, a.userId, (byte) 1);
        return reply(StandinServer.OK, 1 + GwCp.SIZE).put((byte) 1).put(known.get(gwId).toBytes(), 0, GwCp.SIZE).array();
    }

    // gwId(4) owner(8) new administrator(8) -> result
    private byte[] transfer(StandinServer.Account a, int gwId, long owner, long next) {
        if (a == null) return reply(StandinServer.NOT_LOGGED_IN, 0).array();
        Byte mine = role(gwId, a.userId);
        if (mine == null || mine != 0 || owner != a.userId || role(gwId, next) == null)
            return reply(StandinServer.NO_PERMISSION, 0).array();
        setRole(gwId, next, (byte) 0);
        setRole(gwId, owner, (byte) 1);
        return reply(StandinServer.OK, 0).array();
    }
}
