/*
 * Stands in for the cloud UDP server the app signs in to (port 10293 in the app); here it listens
 * on 127.0.0.1 on the port given to the constructor or as the first command-line argument.
 * Accounts are kept in memory, seeded from stubs/data/accounts.txt ("account password userId").
 * It answers login 0x44, logout 0x45, check code 0x47, register 0x42 and password reset 0x48 from
 * that state, and "command not supported" (17) to anything else. Frames use the app's DataPacket
 * layout and the account frames the app's CommEncrypt encoding.
 */
package standin.server;

import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.packet.DataPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class StandinServer implements Runnable {
    static final short OK = 0, NO_USER = 1, BAD_PASSWORD = 2, USER_EXISTS = 3, NOT_LOGGED_IN = 14, NOT_SUPPORTED = 17, CODE_ERR = 24;

    static class Account {
        String password;
        final long userId;
        short session;

        Account(String password, long userId) {
            this.password = password;
            this.userId = userId;
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Integer> checkCodes = new HashMap<>();
    private final Random random = new Random();
    private final DatagramSocket socket;
    private long nextUserId = 20001;

    public StandinServer(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) accounts.put(f[0], new Account(f[1], Long.parseLong(f[2])));
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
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
                frame.dataLength = (short) body.length;
                System.arraycopy(body, 0, frame.body.data, 0, body.length);
                socket.send(new DatagramPacket(frame.serialize(), 26 + body.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    synchronized byte[] answer(DataPacket frame, DatagramPacket from) {
        byte[] b = frame.body.data;
        switch (frame.kind) {
            case 0x44: return login(decode(b, 50), from);
            case 0x45: return logout(frame.userId, frame.height);
            case 0x47: return checkCode(decode(b, 35));
            case 0x42: return register(decode(b, 58), false);
            case 0x48: return register(decode(b, 58), true);
            default: return reply(NOT_SUPPORTED, 0).array();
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
            a.session = (short) (1 + random.nextInt(0x7FFE));
            int ip = ByteBuffer.wrap(from.getAddress().getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            r.putLong(a.userId).putShort(a.session).putInt(ip).putShort((short) from.getPort());
        }
        return r.array();
    }

    private byte[] logout(int userId, short session) {
        for (Account a : accounts.values()) {
            if (a.userId == userId && a.session != 0 && a.session == session) {
                a.session = 0;
                return reply(OK, 0).array();
            }
        }
        return reply(NOT_LOGGED_IN, 0).array();
    }

    // flag(1) userId(4) account(30) -> result flag(1) code(4)
    private byte[] checkCode(ByteBuffer d) {
        byte flag = d.get();
        d.getInt();
        int code = 100000 + random.nextInt(900000);
        checkCodes.put(text(d, 30), code);
        return reply(OK, 5).put(flag).putInt(code).array();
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
