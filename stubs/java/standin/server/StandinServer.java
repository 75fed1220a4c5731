/*
 * Stands in for the cloud UDP server the app signs in to (port 10293 in the app) and for the
 * gateways it relays to; here it listens on 127.0.0.1 on the port given to the constructor or as
 * the first command-line argument. State is kept in memory: accounts seeded from accounts.txt
 * ("account password userId") and one home from home.json beside it (its account, gateways,
 * devices, device parameters, scenes, camera panels and the type tables). The server answers
 * login 0x44, logout 0x45, check code 0x47, register 0x42, reset 0x48, data versions 0x1A, fetch
 * 0x15/0x16/0x17 and gateway addresses 0x41; the gateways answer lic code 0xA1, device values
 * 0xC3 and device commands 0xC2, and report a value changed on their side (setValue) with 0x81 to
 * the signed-in owner. Anything else gets "command not supported" (17). Frames use the app's
 * DataPacket layout, records the app's packet classes and layouts, account frames CommEncrypt.
 */
package standin.server;

import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StandinServer implements Runnable {
    static final short OK = 0, NO_USER = 4, BAD_PASSWORD = 6, USER_EXISTS = 3, NO_FETCH = 12, FETCH_MISMATCH = 13, NOT_LOGGED_IN = 14,
            NOT_SUPPORTED = 17, CODE_ERR = 58, INVALID_DEVICE = 29, NO_PERMISSION = 33;
    static final int SERVER_ID = 0x5FF6A00C, WIDTH = 8,
            LOOPBACK = ByteBuffer.wrap(InetAddress.getLoopbackAddress().getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    // Wire layouts of the tables the app reads with parse alone (types 6 NvType, 7 AbType, 8 ChNv,
    // 9 NvAb, 10 SubType): each field's little-endian width, or minus a text's length; the last
    // text pads a record to the stride its parse steps.
    static final String[] TABLES = {"nvTypes", "abTypes", "chNv", "nvAb", "subTypes"};
    static final int[][] LAYOUTS = {{2, -20, 2, -20, -255, 8}, {2, 2, 2, 2, 2, 8, -20, -20, -255}, {2, 2, 2, 2, -16}, {2, 2, -18},
            {2, -20, 2, 8, -255, -255}};

    static class Account {
        String password;
        final long userId;
        short session;
        SocketAddress address;

        Account(String password, long userId) {
            this.password = password;
            this.userId = userId;
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Integer> checkCodes = new HashMap<>();
    // The seeded home, owned by homeUserId
    long homeUserId;
    final Map<String, Integer> versions = new HashMap<>();
    final Map<Integer, byte[]> tables = new HashMap<>();
    final List<GwCp> gateways = new ArrayList<>();
    final Map<Integer, Byte> permissions = new HashMap<>();
    final Map<Integer, Short> licCodes = new HashMap<>();
    final List<NvControlPoint> devices = new ArrayList<>();
    final List<ExtendedPacket> nvParas = new ArrayList<>();
    final List<CmdSender> scenes = new ArrayList<>();
    final List<AvInfo> cameras = new ArrayList<>();
    final Map<Integer, byte[]> fetches = new HashMap<>();
    /** Answers of the commands that an area's file (e.g. GatewayCommands) adds, by command byte. */
    interface Command {
        byte[] answer(DataPacket frame, ByteBuffer body, DatagramPacket from) throws IOException;
    }
    final Map<Integer, Command> commands = new HashMap<>();
    private final Random random = new Random();
    private final DatagramSocket socket;
    private long nextUserId = 20001;
    private int nextFetchId = 1;
    private short serialNo = (short) random.nextInt();

    public StandinServer(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) accounts.put(f[0], new Account(f[1], Long.parseLong(f[2])));
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        SceneCommands.register(this); LockCommands.register(this);
        CameraCommands.register(this); HomeCommands.register(this);
        try {
            loadHome(new JSONObject(new String(Files.readAllBytes(accountsFile.resolveSibling("home.json")), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            socket.close();
            throw new IOException("home.json: " + e, e);
        }
        DeviceCommands.register(this);
        LearnCommands.register(this);
        InfraredCommands.register(this);
        try { new GatewayCommands(this, accountsFile.resolveSibling("home.json")); } catch (Exception e) { throw new IOException(e); }
        AccountCommands.register(this);
        StatusCommands.register(this);
        new PropertyCommands(this);
    }

    private void loadHome(JSONObject home) throws Exception {
        homeUserId = home.getLong("userId");
        accounts.put(home.getString("account"), new Account(home.getString("password"), homeUserId));
        JSONObject v = home.getJSONObject("versions");
        for (Iterator<String> it = v.keys(); it.hasNext(); ) {
            String name = it.next();
            versions.put(name, v.getInt(name));
        }
        for (int t = 0; t < TABLES.length; t++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JSONArray rows = home.getJSONArray(TABLES[t]);
            for (int r = 0; r < rows.length(); r++) {
                JSONArray row = rows.getJSONArray(r);
                for (int f = 0; f < LAYOUTS[t].length; f++) {
                    int w = LAYOUTS[t][f];
                    if (w > 0) {
                        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(row.optLong(f)).array(), 0, w);
                    } else {
                        out.write(Arrays.copyOf(row.optString(f).getBytes(StandardCharsets.UTF_8), -w));
                    }
                }
            }
            tables.put(6 + t, out.toByteArray());
        }
        JSONArray a = home.getJSONArray("gateways");
        for (int i = 0; i < a.length(); i++) {
            JSONObject g = a.getJSONObject(i);
            byte pm = (byte) g.optInt("pm", 1);
            g.remove("pm");
            GwCp gw = fill(new GwCp(), g);
            gw.magic = SERVER_ID;
            gw.userId = homeUserId;
            gw.serverIp = LOOPBACK;
            gateways.add(gw);
            permissions.put(gw.gwId, pm);
        }
        a = home.getJSONArray("devices");
        for (int i = 0; i < a.length(); i++) devices.add(fill(new NvControlPoint(), a.getJSONObject(i)));
        a = home.getJSONArray("nvParas");
        for (int i = 0; i < a.length(); i++) nvParas.add(fill(new ExtendedPacket(), a.getJSONObject(i)));
        a = home.getJSONArray("scenes");
        for (int i = 0; i < a.length(); i++) {
            CmdSender c = fill(new CmdSender(), a.getJSONObject(i));
            c.userId = homeUserId;
            scenes.add(c);
        }
        a = home.getJSONArray("cameras");
        for (int i = 0; i < a.length(); i++) {
            AvInfo c = fill(new AvInfo(), a.getJSONObject(i));
            c.userId = homeUserId;
            cameras.add(c);
        }
    }

    // Sets a record's public fields from the seed keys of the same names: texts into byte arrays,
    // numbers into numeric fields and arrays, objects into nested records.
    static <T> T fill(T o, JSONObject j) throws Exception {
        for (Iterator<String> it = j.keys(); it.hasNext(); ) {
            String k = it.next();
            Field f = o.getClass().getField(k);
            Object v = j.get(k), cur = f.get(o);
            if (cur instanceof byte[] && v instanceof String) {
                byte[] s = j.getString(k).getBytes(StandardCharsets.UTF_8);
                System.arraycopy(s, 0, cur, 0, Math.min(s.length, ((byte[]) cur).length));
            } else if (v instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    Object e = ((JSONArray) v).get(i);
                    if (e instanceof JSONObject) fill(Array.get(cur, i), (JSONObject) e);
                    else Array.set(cur, i, number(cur.getClass().getComponentType(), ((Number) e).longValue()));
                }
            } else if (v instanceof JSONObject) {
                fill(cur, (JSONObject) v);
            } else {
                f.set(o, number(f.getType(), ((Number) v).longValue()));
            }
        }
        return o;
    }

    private static Object number(Class<?> t, long n) {
        return t == byte.class ? (Object) (byte) n : t == short.class ? (Object) (short) n : t == int.class ? (Object) (int) n : (Object) n;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "standin-server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                DataPacket frame = new DataPacket();
                if (frame.parse(Arrays.copyOf(buf, p.getLength()), 0) < 26) continue;
                byte[] body = answer(frame, p);
                // the reply keeps the request's header (command and SN as received) with cp = 1
                frame.format = 1;
                if (body != null) send(frame, body, p.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    void send(DataPacket frame, byte[] body, SocketAddress to) throws IOException {
        frame.dataLength = (short) body.length;
        System.arraycopy(body, 0, frame.body.data, 0, body.length);
        socket.send(new DatagramPacket(frame.serialize(), 26 + body.length, to));
    }

    synchronized byte[] answer(DataPacket frame, DatagramPacket from) {
        byte[] b = frame.body.data;
        ByteBuffer d = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (StatusCommands.offline(this, frame.gwId)) return null; // an offline gateway answers nothing
        switch (frame.kind & 0xFF) {
            case 0x44: return login(decode(b, 50), from);
            case 0x45: return logout(frame.userId, frame.height);
            case 0x47: return checkCode(decode(b, 35));
            case 0x42: return register(decode(b, 58), false);
            case 0x48: return register(decode(b, 58), true);
            case 0x1A: case 0x15: case 0x16: case 0x17: case 0x41: return session(frame.kind, frame.height, d);
            case 0xA1: return licCode(frame, d);
            case 0xC2: case 0xC3: return nvData(frame, d);
            case 0x81: return null; // the app's acknowledgement of a report
            default: {
                Command c = commands.get(frame.kind & 0xFF);
                try {
                    return c != null ? c.answer(frame, d, from) : reply(NOT_SUPPORTED, 0).array();
                } catch (IOException e) {
                    return reply(NOT_SUPPORTED, 0).array();
                }
            }
        }
    }

    // Requests to the server itself; the session code the login handed out names the account
    private byte[] session(byte kind, short session, ByteBuffer d) {
        Account a = null;
        for (Account x : accounts.values()) if (x.session != 0 && x.session == session) a = x;
        if (a == null) return reply(NOT_LOGGED_IN, 0).array();
        boolean home = a.userId == homeUserId;
        switch (kind) {
            case 0x1A: { // -> result count [name(15) version(2)] x count
                ByteBuffer r = reply(OK, 2 + 17 * versions.size()).putShort((short) versions.size());
                for (Map.Entry<String, Integer> e : versions.entrySet())
                    r.put(Arrays.copyOf(e.getKey().getBytes(StandardCharsets.UTF_8), 15)).putShort(e.getValue().shortValue());
                return r.array();
            }
            case 0x15: { // type(2) [id] -> result type id(4) total(4)
                short type = d.getShort(0);
                byte[] data = fetchData(home, type, d);
                ByteBuffer r = reply(data == null ? NO_FETCH : OK, 10).putShort(type);
                if (data != null) {
                    fetches.put(nextFetchId, data);
                    r.putInt(nextFetchId++).putInt(data.length);
                }
                return r.array();
            }
            case 0x16: { // id total offset(4 each) size(2) -> result id total offset size data
                byte[] data = fetches.get(d.getInt(0));
                int offset = d.getInt(8), size = d.getShort(12);
                short result = data == null ? NO_FETCH : d.getInt(4) != data.length || offset < 0 || size < 0
                        || offset + size > data.length ? FETCH_MISMATCH : OK;
                ByteBuffer r = reply(result, 14 + (result == OK ? size : 0)).put(d.array(), 0, 14);
                return result == OK ? r.put(data, offset, size).array() : r.array();
            }
            case 0x17: // id -> result id
                return reply(fetches.remove(d.getInt(0)) == null ? NO_FETCH : OK, 4).putInt(d.getInt(0)).array();
            default: { // 0x41 count(2) ids(4 x count) -> result count [gwId wanIp wanPort lanIp lanPort state(1)]: the gateways here
                ByteBuffer r = reply(OK, 2 + 17 * gateways.size()).putShort((short) 0);
                short count = 0;
                for (int i = 0; i < d.getShort(0); i++) {
                    if (home && permissions.containsKey(d.getInt(2 + 4 * i)) && count < gateways.size()) {
                        r.putInt(d.getInt(2 + 4 * i)).putInt(LOOPBACK).putShort((short) getPort()).putInt(LOOPBACK).putShort((short) getPort())
                                .put((byte) (StatusCommands.offline(this, d.getInt(2 + 4 * i)) ? 2 : 0));
                        count++;
                    }
                }
                return Arrays.copyOf(r.putShort(2, count).array(), 4 + 17 * count);
            }
        }
    }

    // The records of one fetch type as MainActivity.HandleFetchDataComplete reads them, or null
    private byte[] fetchData(boolean home, short type, ByteBuffer d) {
        if (type >= 6 && type <= 10) return tables.get((int) type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (type) {
            case 1: // per gateway the user's permission byte, then its GwCp
                for (GwCp g : home ? gateways : new ArrayList<GwCp>()) {
                    out.write(permissions.get(g.gwId));
                    out.write(g.toBytes(), 0, GwCp.SIZE);
                }
                break;
            case 2: // id = gwId
                if (!home || !permissions.containsKey(d.getInt(2))) return null;
                for (NvControlPoint nv : devices) if (nv.gwId == d.getInt(2)) out.write(nv.toBytes(), 0, NvControlPoint.SIZE);
                break;
            case 3: // gwId(4) nvId(2); a record is its 18-byte head and size bytes
                if (!home || device(d.getInt(2), d.getShort(6)) == null) return null;
                for (ExtendedPacket p : nvParas)
                    if (p.gwId == d.getInt(2) && p.nvId == d.getShort(6)) out.write(p.toBytes(), 0, 18 + (p.size < 2 ? 0 : p.size));
                break;
            case 12:
                for (CmdSender c : home ? scenes : new ArrayList<CmdSender>()) out.write(c.toBytes(), 0, CmdSender.SIZE);
                break;
            case 13:
                for (AvInfo c : home ? cameras : new ArrayList<AvInfo>()) out.write(c.toBytes(), 0, AvInfo.SIZE);
                break;
            default:
                return null;
        }
        return out.toByteArray();
    }

    public NvControlPoint device(int gwId, short nvId) {
        for (NvControlPoint nv : devices) if (nv.gwId == gwId && nv.nvId == nvId) return nv;
        return null;
    }

    // A gateway's lic code: userId(8) type(1) address(6) -> result licCode(2) pwId(1) state(1); the
    // reply names the gateway in header bytes 14-17
    private byte[] licCode(DataPacket frame, ByteBuffer d) {
        if (!permissions.containsKey(frame.gwId)) return reply(INVALID_DEVICE, 4).array();
        frame.userId = frame.gwId;
        if (d.getLong(0) != homeUserId) return reply(NO_PERMISSION, 4).array();
        if (!licCodes.containsKey(frame.gwId)) licCodes.put(frame.gwId, (short) (1 + random.nextInt(0x7FFE)));
        return reply(OK, 4).putShort(licCodes.get(frame.gwId)).put((byte) 0).put((byte) 1).array();
    }

    // 0xC3 count(1) nvIds(2 x count) / 0xC2 nvId(2) value(8), to a gateway with its lic code
    // -> result width(1) count(1) [nvId(2) error(1) value(width)] x count
    private byte[] nvData(DataPacket frame, ByteBuffer d) {
        if (!permissions.containsKey(frame.gwId)) return reply(INVALID_DEVICE, 0).array();
        frame.userId = frame.gwId;
        if (licCodes.get(frame.gwId) == null || licCodes.get(frame.gwId) != frame.height) return reply(NOT_LOGGED_IN, 0).array();
        if (frame.kind == (byte) 0xC3) {
            short[] ids = new short[d.get(0) & 0xFF];
            for (int i = 0; i < ids.length; i++) ids[i] = d.getShort(1 + 2 * i);
            return values(reply(OK, 2 + ids.length * (3 + WIDTH)), frame.gwId, ids).array();
        }
        NvControlPoint nv = device(frame.gwId, d.getShort(0));
        if (nv == null) return reply(INVALID_DEVICE, 0).array();
        nv.value = d.getLong(2);
        return values(reply(OK, 2 + 3 + WIDTH), frame.gwId, nv.nvId).array();
    }

    private ByteBuffer values(ByteBuffer r, int gwId, short... nvIds) {
        r.put((byte) WIDTH).put((byte) nvIds.length);
        for (short id : nvIds) {
            NvControlPoint nv = device(gwId, id);
            r.putShort(id).put((byte) (nv == null ? 1 : 0)).putLong(nv == null ? 0 : nv.value);
        }
        return r;
    }

    /** Changes a device's value on the gateway's side and reports it (0x81) to the signed-in owner. */
    public synchronized void setValue(int gwId, short nvId, long value) throws IOException {
        device(gwId, nvId).value = value;
        for (Account a : accounts.values()) {
            if (a.userId != homeUserId || a.session == 0 || a.address == null) continue;
            DataPacket f = new DataPacket();
            f.sourceId = SERVER_ID;
            f.gwId = f.userId = gwId;
            f.kind = (byte) 0x81;
            f.width = serialNo += 3;
            Short lic = licCodes.get(gwId);
            f.height = lic == null ? 0 : lic;
            send(f, values(ByteBuffer.allocate(2 + 3 + WIDTH).order(ByteOrder.LITTLE_ENDIAN), gwId, nvId).array(), a.address);
        }
    }

    // Body bytes 1..len as the app wrote them before CommEncrypt.EncodeBuf with the key in byte 0
    private static ByteBuffer decode(byte[] body, int len) {
        byte[] d = Arrays.copyOfRange(body, 1, 1 + len);
        CommEncrypt.EncodeBuf(d, (short) len, body[0]);
        return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String text(ByteBuffer b, int len) {
        byte[] s = new byte[len];
        b.get(s);
        int n = 0;
        while (n < len && s[n] != 0) n++;
        return new String(s, 0, n, StandardCharsets.UTF_8);
    }

    private static ByteBuffer reply(short result, int extra) {
        return ByteBuffer.allocate(2 + extra).order(ByteOrder.LITTLE_ENDIAN).putShort(result);
    }

    // account(30) password(20) -> result userId(8) licCode(2) wanIp(4) wanPort(2)
    private byte[] login(ByteBuffer d, DatagramPacket from) {
        Account a = accounts.get(text(d, 30));
        String password = text(d, 20);
        short result = a == null ? NO_USER : a.password.equals(password) ? OK : BAD_PASSWORD;
        ByteBuffer r = reply(result, 16);
        if (result == OK) {
            if (a.session == 0) a.session = (short) (1 + random.nextInt(0x7FFE)); // a signed-in account keeps its session
            a.address = from.getSocketAddress();
            int ip = ByteBuffer.wrap(from.getAddress().getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            r.putLong(a.userId).putShort(a.session).putInt(ip).putShort((short) from.getPort());
        }
        return r.array();
    }

    private byte[] logout(int userId, short session) {
        for (Account a : accounts.values()) {
            if (a.session != 0 && a.session == session) { // the header names the client, not the user
                a.session = 0;
                return reply(OK, 0).array();
            }
        }
        return reply(NOT_LOGGED_IN, 0).array();
    }

    // flag(1) userId(4) account(30) -> result use(1) code(4); flags 17/18 (a brand's SMS) are uses 1/2 (register/reset)
    private byte[] checkCode(ByteBuffer d) {
        byte flag = d.get();
        d.getInt();
        int code = 100000 + random.nextInt(900000);
        checkCodes.put(text(d, 30), code);
        return reply(OK, 5).put((byte) (flag & 0x0F)).putInt(code).array();
    }

    // userId(4) account(30) password(20) code(4) -> result
    private byte[] register(ByteBuffer d, boolean reset) {
        d.getInt();
        String account = text(d, 30), password = text(d, 20);
        Integer code = checkCodes.get(account);
        if (code == null || code != d.getInt()) return reply(CODE_ERR, 0).array();
        Account a = accounts.get(account);
        if (reset ? a == null : a != null) return reply(reset ? NO_USER : USER_EXISTS, 0).array();
        checkCodes.remove(account);
        if (reset) a.password = password;
        else accounts.put(account, new Account(password, nextUserId++));
        return reply(OK, 0).array();
    }

    public static void main(String[] args) throws IOException {
        new StandinServer(args.length > 0 ? Integer.parseInt(args[0]) : 10293,
                Paths.get(args.length > 1 ? args[1] : "stubs/data/accounts.txt")).run();
    }
}
