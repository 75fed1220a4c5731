/*
 * Carries one data packet: a 26-byte little-endian header (source id, target IP and port, gateway
 * id, user id, kind, width, height, format, body length) followed by dataLength body bytes held in
 * body.data. parse fills the fields from a buffer, serialize writes them into a fixed 1446-byte
 * array, and reset zeroes everything so the object can be parsed again.
 */
package com.calmelin.communicator.packet;

public class DataPacket {
    public int sourceId;
    public int targetIp;
    public short targetPort;
    public int gwId;
    public int userId;
    public byte kind;

    public short width;
    public short height;
    public byte format;
    public short dataLength;

    /**
     * Receives the payload bytes; parse checks dataLength against body.data's length, and reset
     * clears its first 1420 entries.
     */
    public PacketBuffer body = new PacketBuffer();

    public int parse(byte[] buffer, int start) {
        try {
            int idx = start;
            for (byte i = 0; i < 4; i++) {
                // Fields are ORed into rather than assigned, so a second parse on the same object
                // mixes old and new bits unless reset runs first.
                sourceId |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            for (byte i = 0; i < 4; i++) {
                targetIp |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            for (byte i = 0; i < 2; i++) {
                // Compound |= on a short narrows implicitly, so a port of 0x8000 or above reads
                // back negative.
                targetPort |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            for (byte i = 0; i < 4; i++) {
                gwId |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            for (byte i = 0; i < 4; i++) {
                userId |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            kind = buffer[idx++];

            for (byte i = 0; i < 2; i++) {
                width |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            for (byte i = 0; i < 2; i++) {
                height |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            format = buffer[idx++];
            for (byte i = 0; i < 2; i++) {
                // Because dataLength is a short, a length word of 0x8000 or more reads as negative
                // and is rejected by the check below.
                dataLength |= ((buffer[idx++] & 0xFF)) << (i * 8);
            }
            // Rejects a negative length, one larger than body.data, or one running past the end of
            // buffer, and returns start so the caller sees nothing consumed, though the header
            // fields are already set. Example: starting at 0 in a 100-byte buffer, idx is 26, so a
            // dataLength of 80 exceeds the 74 bytes left and is refused.
            if (dataLength < 0 || dataLength > body.data.length || dataLength > buffer.length - idx) {
                return start;
            }
            for (short i = 0; i < dataLength; i++) {
                body.data[i] = buffer[idx++];
            }

            return idx;
        } catch (Exception e) {
            // Reached on any other out-of-range read, e.g. a buffer shorter than the 26-byte
            // header.
            e.printStackTrace();
        }
        return start;
    }

    public byte[] serialize() {
        // 1446 = 26 header bytes plus 1420 body bytes; bytes past dataLength stay zero, and the
        // result always has this length.
        byte[] buffer = new byte[1446];

        int idx = 0;
        for (byte i = 0; i < 4; i++) {
            buffer[idx++] = (byte) ((sourceId >> (i * 8)) & 0xFF);
        }
        for (byte i = 0; i < 4; i++) {
            buffer[idx++] = (byte) ((targetIp >> (i * 8)) & 0xFF);
        }
        for (byte i = 0; i < 2; i++) {
            buffer[idx++] = (byte) ((targetPort >> (i * 8)) & 0xFF);
        }
        for (byte i = 0; i < 4; i++) {
            buffer[idx++] = (byte) ((gwId >> (i * 8)) & 0xFF);
        }
        for (byte i = 0; i < 4; i++) {
            buffer[idx++] = (byte) ((userId >> (i * 8)) & 0xFF);
        }
        buffer[idx++] = kind;
        for (byte i = 0; i < 2; i++) {
            buffer[idx++] = (byte) ((width >> (i * 8)) & 0xFF);
        }
        for (byte i = 0; i < 2; i++) {
            buffer[idx++] = (byte) ((height >> (i * 8)) & 0xFF);
        }
        buffer[idx++] = format;
        for (byte i = 0; i < 2; i++) {
            buffer[idx++] = (byte) ((dataLength >> (i * 8)) & 0xFF);
        }
        // The body holds at most 1420 bytes after the 26-byte header.
        for (short i = 0; i < dataLength; i++) {
            if (i < 1420) buffer[idx++] = body.data[i];
        }

        return buffer;
    }

    /**
     * Must run before reusing the object for parse, since parse ORs into the fields.
     */
    public void reset() {
        sourceId = 0;
        targetIp = 0;
        targetPort = 0;
        gwId = 0;
        userId = 0;
        kind = 0;
        width = 0;
        height = 0;
        format = 0;
        dataLength = 0;
        for (int i = 0; i < 1420; i++) {
            body.data[i] = 0;
        }
    }
}
