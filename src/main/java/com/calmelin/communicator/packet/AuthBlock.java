/*
 * Converts an authentication record to and from a fixed 37-byte layout: userCrc (2), type, name
 * (20), checksum, password (9) and a 32-bit extra stored low byte first. parse reads that layout
 * into the arrays the constructor allocates, and serialize writes the same order back, so a parsed
 * block re-serializes to the same bytes.
 */
package com.calmelin.communicator.packet;

public class AuthBlock {
    public byte userCrc[];
    public byte type;
    public byte name[];
    public byte checksum;
    public byte password[];
    public int extra;


    public AuthBlock() {
        userCrc = new byte[2];

        name = new byte[20];
        password = new byte[9];
    }

    public int parse(byte[] buffer, int start) {
        try {
            int idx = start;

            for (byte i = 0; i < 2; i++) {
                userCrc[i] = buffer[idx++];
            }
            type = buffer[idx++];

            for (byte i = 0; i < 20; i++) {
                name[i] = buffer[idx++];
            }
            checksum = buffer[idx++];
            for (byte i = 0; i < 9; i++) {
                password[i] = buffer[idx++];
            }
            extra = 0;
            for (byte i = 0; i < 4; i++) {
                // Masking with 0xFF stops a negative byte from sign-extending into the higher
                // bits; e.g. bytes 0x01, 0x00, 0x00, 0x80 give 0x80000001.
                extra |= (((int) buffer[idx++] & 0xFF)) << (i * 8);
            }

            return idx;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public byte[] serialize() {

        byte[] data = new byte[37];
        int idx = 0;

        for (byte i = 0; i < 2; i++) {
            data[idx++] = userCrc[i];
        }
        data[idx++] = type;
        for (byte i = 0; i < 20; i++) {
            // Pads with zeros if name was replaced by a shorter array.
            data[idx++] = (i < name.length) ? name[i] : 0;
        }
        data[idx++] = checksum;
        for (byte i = 0; i < 9; i++) {
            data[idx++] = (i < password.length) ? password[i] : 0;
        }
        for (byte i = 0; i < 4; i++) {
            // Low byte first; the cast keeps only bits 0-7 of each shifted value.
            data[idx++] = (byte) (extra >> (i * 8));
        }

        return data;
    }
};
