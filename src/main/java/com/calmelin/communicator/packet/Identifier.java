/*
 * Reads a 6-byte little-endian identifier, a 32-bit value then a 16-bit word, and returns the
 * index just past it.
 */
package com.calmelin.communicator.packet;

public class Identifier {
    public int value = 0;
    public short word = 0;

    public int parse(byte[] buffer, int start) {
        int idx = start;
        try {
            // Bytes are ORed into value and word, so a reused object must be zeroed first; a short
            // buffer leaves them partly filled.
            for (int i = 0; i < 4; i++) {
                value |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            for (int i = 0; i < 2; i++) {
                word |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }

            return idx;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure, returns the position reached, including the failed read.
        return idx;
    }
};
