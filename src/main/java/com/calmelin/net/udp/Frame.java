/*
 * Wraps a byte array of fixed length, the unit RingBuffer stores in its slots.
 */
package com.calmelin.net.udp;

public class Frame {
    public byte[] data;

    public Frame(int length) {
        data = new byte[length];
    }
}
