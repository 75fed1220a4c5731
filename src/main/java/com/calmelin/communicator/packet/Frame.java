/*
 * Maps a fixed 200-byte frame to nested objects and back: a version byte, four KeyBlocks (major,
 * minor, 16-byte token), a status byte, a counter, four Slot entries, three flag bytes with a
 * 25-byte payload, a flag byte with three SequenceField records, and two flag bytes with a 53-byte
 * trailer. The constructor allocates every nested object that parse and serialize index into, and
 * serialize writes the fields in the same order parse reads them.
 */
package com.calmelin.communicator.packet;

public class Frame {
    public byte version = 0;

    public KeyBlock blocks[];
    public byte status;
    public int counter;
    public Slot entries[];

    public byte flagA;
    public byte flagB;
    public byte flagC;
    public byte payload[];

    public byte flagD;
    public SequenceField records[];

    public byte flagE;
    public byte flagF;
    public byte trailer[];

    public Frame() {

        // parse and serialize walk these arrays by their lengths and by fixed counts, so the 4
        // blocks, 4 entries, 3 records, 25-byte payload and 53-byte trailer together fix the
        // 200-byte size.
        blocks = new KeyBlock[4];
        for (byte i = 0; i < blocks.length; i++) {
            blocks[i] = new KeyBlock();
        }

        status = 0;
        counter = 0;

        entries = new Slot[4];
        for (byte i = 0; i < entries.length; i++) {
            entries[i] = new Slot();
        }

        flagA = 0;
        flagB = 0;
        flagC = 0;
        payload = new byte[25];

        flagD = 0;
        records = new SequenceField[3];
        for (byte i = 0; i < records.length; i++) {
            records[i] = new SequenceField();
        }

        flagE = 0;
        flagF = 0;
        trailer = new byte[53];
    }

    /**
     * There is no bounds check or catch, so fewer than 200 bytes after idx throws
     * ArrayIndexOutOfBoundsException to the caller. counter, entries and records are ORed in, so
     * they rely on the constructor's zeros; parsing twice into one Frame mixes the values.
     */
    public int parse(byte[] data, int idx) {

        version = data[idx++];

        for (byte i = 0; i < blocks.length; i++) {
            blocks[i].major = data[idx++];
            blocks[i].minor = data[idx++];
            // Assumes each KeyBlock token holds at least 16 bytes.
            for (byte j = 0; j < 16; j++) {
                blocks[i].token[j] = data[idx++];
            }
        }

        status = data[idx++];

        // Multi-byte fields are little-endian.
        for (byte i = 0; i < 4; i++) {
            counter |= ((data[idx++] & 0xFF)) << (i * 8);
        }

        // Each entry takes 5 bytes, a 4-byte value then its flag, so the 4 entries span 20 bytes.
        for (byte i = 0; i < 4; i++) {
            for (byte j = 0; j < 4; j++) {
                entries[i].value |= ((data[idx++] & 0xFF)) << (j * 8);
            }
            entries[i].flag = data[idx++];
        }

        flagA = data[idx++];
        flagB = data[idx++];
        flagC = data[idx++];
        for (byte i = 0; i < 25; i++) {
            payload[i] = data[idx++];
        }

        flagD = data[idx++];

        // Each record is 6 bytes, a 2-byte version then a 4-byte value, so the 3 records span 18
        // bytes.
        for (byte i = 0; i < 3; i++) {
            for (byte j = 0; j < 2; j++) {
                records[i].version |= ((data[idx++] & 0xFF)) << (j * 8);
            }
            for (byte j = 0; j < 4; j++) {
                records[i].value |= ((data[idx++] & 0xFF)) << (j * 8);
            }
        }

        flagE = data[idx++];
        flagF = data[idx++];
        for (byte i = 0; i < 53; i++) {
            trailer[i] = data[idx++];
        }

        return idx;
    }

    public byte[] serialize() {
        // 200 is exactly the sum of the fields written below, so idx ends at data.length; adding a
        // field means enlarging this array.
        byte[] data = new byte[200];
        int idx = 0;

        data[idx++] = version;

        for (byte i = 0; i < blocks.length; i++) {
            data[idx++] = blocks[i].major;
            data[idx++] = blocks[i].minor;
            for (byte j = 0; j < 16; j++) {
                data[idx++] = blocks[i].token[j];
            }
        }

        data[idx++] = status;

        for (byte i = 0; i < 4; i++) {
            data[idx++] = (byte) ((counter >> (i * 8)) & 0xFF);
        }

        for (byte i = 0; i < 4; i++) {
            for (byte j = 0; j < 4; j++) {
                data[idx++] = (byte) ((entries[i].value >> (j * 8)) & 0xFF);
            }
            data[idx++] = entries[i].flag;
        }

        data[idx++] = flagA;
        data[idx++] = flagB;
        data[idx++] = flagC;
        for (byte i = 0; i < 25; i++) {
            data[idx++] = payload[i];
        }

        data[idx++] = flagD;

        for (byte i = 0; i < 3; i++) {
            for (byte j = 0; j < 2; j++) {
                data[idx++] = (byte) ((records[i].version >> (j * 8)) & 0xFF);
            }
            for (byte j = 0; j < 4; j++) {
                data[idx++] = (byte) ((records[i].value >> (j * 8)) & 0xFF);
            }
        }

        data[idx++] = flagE;
        data[idx++] = flagF;
        for (byte i = 0; i < 53; i++) {
            data[idx++] = trailer[i];
        }

        return data;
    }
}
