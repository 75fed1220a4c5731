/*
 * Exercises the two UDP buffers directly: RingBuffer hands out slots in turn and overwrites the
 * oldest frame, while PacketWindow stores each sent packet at its cursor slot and answers -1 when
 * it cannot take the packet normally.
 */
package com.calmelin.net.udp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpBuffersTest {

    @Test
    public void ringBufferFillsThenOverwritesOldest() {
        RingBuffer rx = new RingBuffer(2);
        Frame[] f = {new Frame(1), new Frame(2), new Frame(3), new Frame(4), new Frame(5)};
        int[] slots = new int[5];
        for (int i = 0; i < 5; i++)
            slots[i] = rx.push(f[i]);
        // Capacity 2: pushes land in 0, 1, 0, 1, 0, so after five pushes slot 0 holds the fifth
        // frame and slot 1 the fourth; index 2 is out of range and gives null.
        assertArrayEquals(new int[]{0, 1, 0, 1, 0}, slots);
        assertSame(f[4].data, rx.getData(0));
        assertSame(f[3].data, rx.getData(1));
        assertNull(rx.getData(2));
        rx.clear();
        assertNull(rx.getData(1)); // a frame cleared before the parser took it
        // After clear the next push starts again at slot 0.
        assertEquals(0, rx.push(f[0]));
    }

    @Test
    public void packetWindowUsesTheCursorSlot() {
        PacketWindow tx = new PacketWindow((byte) 3);
        byte[] data = {1, 2, 3, 4};
        assertEquals(-1, tx.send(Packet.build((short) 9, (byte) 0, 0, (short) 0, 0, data), (byte) 0));
        int[] cursors = new int[3];
        for (short seq = 1; seq <= 3; seq++)
            cursors[seq - 1] = tx.send(Packet.build(seq, (byte) 1, 0x0100007F, (short) 9000, 4, data), (byte) 0);
        // send returns the cursor after the write: slots 0, 1 and 2 are filled and the cursor
        // wraps to 0.
        assertArrayEquals(new int[]{1, 2, 0}, cursors);
        Packet first = tx.getPacket((byte) 0);
        assertEquals(1, first.seqNo);
        assertEquals(9000, first.port);
        // The int 0x0100007F is read with its low byte first, giving 127.0.0.1.
        assertEquals("/127.0.0.1", first.address.toString());
        // window full: the packet still overwrites the slot at the cursor, but -1 tells so
        assertEquals(-1, tx.send(Packet.build((short) 4, (byte) 1, 0, (short) 0, 4, data), (byte) 0));
        assertEquals(4, first.seqNo);
        // an acknowledged slot is free again
        tx.resetPacket(1);
        tx.resetPacket(3);
        // After the two resets the next packet lands in slot 1 and send returns 2, the slot after
        // it.
        assertEquals(2, tx.send(Packet.build((short) 5, (byte) 1, 0, (short) 0, 4, data), (byte) 0));
        assertEquals(5, tx.getPacket((byte) 1).seqNo);
    }
}
