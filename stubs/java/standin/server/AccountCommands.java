/*
 * Stands in for the cloud server's account commands (part of StandinServer): change password 0x1E
 * and cancel the account 0x50, answered from the server's accounts.
 */
package standin.server;

import com.calmelin.communicator.ndk.CommEncrypt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class AccountCommands {
    static final short OLD_PW_ERROR = 0x42;

    static void register(StandinServer s) {
        // userId(8) account(30) new password(20) old password(20), with the session's lic code -> result
        s.commands.put(0x1E, (frame, d, from) -> {
            StandinServer.Account a = s.accounts.get(text(d.array(), 8, 30));
            short r = a == null || a.session == 0 || a.session != frame.height || a.userId != d.getLong(0) ? StandinServer.NOT_LOGGED_IN
                    : a.password.equals(text(d.array(), 58, 20)) ? StandinServer.OK : OLD_PW_ERROR;
            if (r == StandinServer.OK) a.password = text(d.array(), 38, 20);
            return reply(r);
        });
        // key, then account(30) password(20) encoded with it -> result; the account is deleted
        s.commands.put(0x50, (frame, d, from) -> {
            byte[] b = Arrays.copyOfRange(d.array(), 1, 51);
            CommEncrypt.EncodeBuf(b, (short) 50, d.get(0));
            StandinServer.Account a = s.accounts.get(text(b, 0, 30));
            short r = a == null ? StandinServer.NO_USER : a.password.equals(text(b, 30, 20)) ? StandinServer.OK : StandinServer.BAD_PASSWORD;
            if (r == StandinServer.OK) s.accounts.remove(text(b, 0, 30));
            return reply(r);
        });
    }

    private static String text(byte[] b, int at, int len) {
        int n = 0;
        while (n < len && b[at + n] != 0) n++;
        return new String(b, at, n, StandardCharsets.UTF_8);
    }

    private static byte[] reply(short result) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(result).array();
    }
}
