package com.calmelin.communicator.packet;

public class HashBlock {
    public short subType = 0;
    public long cp = 0;
    public short subPp = 0;
    public byte name[] = new byte[20];
    public byte hint[] = new byte[255];
    public byte image[] = new byte[255];
    // the frame kind a generated code is checked against (FrameCodes.isSpecialFrame); the record carries none, so it stays empty
    public DataChunk frameType = new DataChunk();

    /**
     * Reads 542 bytes: subType, name(20), subPp, cp, then hint and image (255 bytes each). Wire
     * order differs from field declaration order.
     */
    public int read(byte[] buffer, int start) {
        int idx = start;
        try {
            for (int i = 0; i < 2; i++) {
                subType |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }

            for (int i = 0; i < 20; i++) {
                name[i] = buffer[idx++];
            }

            for (int i = 0; i < 2; i++) {
                subPp |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }

            for (int i = 0; i < 8; i++) {
                // The long cast is needed: an int shift by 32 or more wraps, so byte 4 would land
                // on bits 0-7.
                cp |= ((long) (buffer[idx++] & 0xFF)) << (i * 8);
            }

            for (int i = 0; i < 255; i++) {
                hint[i] = buffer[idx++];
            }

            for (int i = 0; i < 255; i++) {
                image[i] = buffer[idx++];
            }

            return idx;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure, returns the position reached, including the failed read.
        return idx;
    }
};
