/*
 * Checks CommEncrypt's helpers on fixed inputs: EncodeBuf applied twice with one key gives back
 * the input, the lock password field survives encode then decode, and the CRC gives a fixed check
 * value.
 */
package com.calmelin.communicator.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class CommEncryptTest {
    @Test
    public void encodeBufTwiceRestoresTheBody() {
        byte[] plain = Arrays.copyOf("13800000001".getBytes(StandardCharsets.US_ASCII), 50);
        byte[] buf = plain.clone();
        CommEncrypt.EncodeBuf(buf, (short) 50, (byte) 0x5A);
        assertFalse(Arrays.equals(plain, buf));
        CommEncrypt.EncodeBuf(buf, (short) 50, (byte) 0x5A);
        assertArrayEquals(plain, buf);
    }

    @Test
    public void lockPasswordDecodesToWhatWasEncoded() {
        byte[] bcd = {0x12, 0x34, 0x56};
        byte[] field = new byte[9];
        CommEncrypt.LockPwEncode(field, bcd, (byte) 0x29);
        // The key byte is stored first in the 9-byte field, and LockPwDecode is given no key
        // argument.
        assertEquals(0x29, field[0]);
        byte[] back = new byte[3];
        CommEncrypt.LockPwDecode(back, field);
        assertArrayEquals(bcd, back);
    }

    @Test
    public void crcUsesReflectedPolynomialA001() {
        assertEquals((short) 0x4B37, CommEncrypt.CRC16A001("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        // Ten bytes with a length of 9 give the same CRC, so only the first length bytes are read.
        assertEquals((short) 0x4B37, CommEncrypt.CRC16A001("1234567890".getBytes(StandardCharsets.US_ASCII), 9));
    }
}
