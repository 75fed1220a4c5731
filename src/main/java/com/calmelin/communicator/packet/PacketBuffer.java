package com.calmelin.communicator.packet;

/**
 * A fixed 1420-byte frame with one method per field access. Every multi-byte value is
 * little-endian: the lowest index holds the least significant byte. The number right after the
 * type word in a method name is the first byte offset the method touches. No method checks an
 * index against the buffer length, so any access past byte 1419 throws
 * ArrayIndexOutOfBoundsException.
 */
public class PacketBuffer {
    /**
     * The buffer is public and starts all zero. Nothing here clears it between uses, so bytes from
     * an earlier frame remain wherever a later write does not reach.
     */
    public byte[] data = new byte[1420];

    public short readShort0() {
        // The compound |= narrows the int result back to short, so bytes 0xFF 0xFF read as -1.
        // Callers that need 0 to 65535 must mask with 0xFFFF. Example: data[0] = 0x34 and data[1]
        // = 0x12 give 0x1234, or 4660.
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte9(byte value) {
        data[9] = value;
    }

    public void writeInt0(int value) {
        // Example: 0x01020304 is stored as 0x04, 0x03, 0x02, 0x01 at offsets 0 to 3.
        for (short i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort4(short value) {
        for (byte i = 0; i < 2; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The fourth byte is shifted into bits 24 to 31, so a byte 5 of 0x80 or more makes the result
     * negative.
     */
    public int readInt2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0(byte value) {
        data[0] = value;
    }

    public void writeInt2(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort10(short value) {
        for (byte i = 0; i < 2; i++) {
            data[10 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public short readShort6() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_2(byte value) {
        data[0] = value;
    }

    public void writeInt0_2(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public byte readByte8() {
        return data[8];
    }

    public void writeByte1(byte value) {
        data[1] = value;
    }

    public void writeInt6(int value) {
        for (byte i = 0; i < 4; i++) {
            data[6 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Without & 0xFF the result is the same: the (byte) cast keeps only the low 8 bits of the
     * shifted value.
     */
    public void writeShort1(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_3(byte value) {
        data[0] = value;
    }

    public void writeShort1_2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte1_2(byte value) {
        data[1] = value;
    }

    public void writeShort1_3(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public void writeByte0_4(byte value) {
        data[0] = value;
    }

    public void writeShort1_4(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Up to 58 fixed 17-byte headers from offset 4, so the last byte read is at most 4 + 58 * 17 -
     * 1 = 989. The count at 2 to 3 is a signed short, so a negative value parses nothing. Unused
     * slots stay null.
     */
    public PacketHeader[] readPacketHeaders() {
        PacketHeader[] headers = new PacketHeader[58];
        int RECORD_SIZE = 17;
        short count = (short) ((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
        for (short i = 0; i < count && i < 58; i++) {
            headers[i] = new PacketHeader();
            headers[i].parse(data, 4 + i * RECORD_SIZE);
        }
        return headers;
    }

    public short readShort0_3() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_5(byte value) {
        data[0] = value;
    }

    public void writeShort1_5(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public byte readByte2() {
        return data[2];
    }

    public void writeByte0_6(byte value) {
        data[0] = value;
    }

    public void writeShort1_6(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public int readInt3() {
        short value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_7(byte value) {
        data[0] = value;
    }

    public void writeShort3(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_4() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_8(byte value) {
        data[0] = value;
    }

    public void writeShort1_7(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_5() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_9(byte value) {
        data[0] = value;
    }

    public void writeShort3_2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_6() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_10(byte value) {
        data[0] = value;
    }

    public void writeShort1_8(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public long readLong2() {
        long value = 0;
        for (byte i = 0; i < 8; i++) {
            // Each byte is widened to long before the shift. Java masks an int shift distance to
            // five bits, so without the cast, shifts of 32 to 56 would wrap and fold the upper
            // four bytes onto the lower ones.
            value |= (((long) data[2 + i]) & 0xFF) << (8 * i);
        }
        return value;
    }

    public void writeByte0_11(byte value) {
        data[0] = value;
    }

    public void writeShort3_3(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort10() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[10 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_12(byte value) {
        data[0] = value;
    }

    public void writeShort1_9(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public int readInt12() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[12 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_13(byte value) {
        data[0] = value;
    }

    public void writeShort3_4(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort16() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[16 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_14(byte value) {
        data[0] = value;
    }

    public void writeShort1_10(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_7() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_15(byte value) {
        data[0] = value;
    }

    public void writeShort3_5(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_8() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_16(byte value) {
        data[0] = value;
    }

    public void writeShort1_11(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_9() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte5(byte value) {
        data[5] = value;
    }

    public void writeShort1_12(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public byte readByte2_2() {
        return data[2];
    }

    public void writeByte0_17(byte value) {
        data[0] = value;
    }

    public void writeShort3_6(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Parsing starts at offset 5.
     */
    public NvControlPoint readNvControlPoint() {
        NvControlPoint cp = new NvControlPoint();
        cp.parse(data, 5);
        return cp;
    }

    public void writeByte0_18(byte value) {
        data[0] = value;
    }

    public void writeShort1_13(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_10() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte3(byte value) {
        data[3] = value;
    }

    public void writeShort1_14(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort2_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_19(byte value) {
        data[0] = value;
    }

    public void writeShort1_15(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short readShort0_11() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_20(byte value) {
        data[0] = value;
    }

    public void writeShort1_16(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public byte readByte2_3() {
        return data[2];
    }

    public void writeShort3_7(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public int readInt() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte8(byte value) {
        data[8] = value;
    }

    /**
     * The byte goes to offset 0, then the short to 1 to 2. Example: b = 7 and s = 0x0102 give 7,
     * 0x02, 0x01.
     */
    public void writeByteAndShort(byte b, short s) {
        data[0] = b;
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) ((s >> (8 * i)) & 0xFF);
        }
    }

    public void writeInt(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Eight bytes at 0 to 7, low byte first. This overlaps every field that starts below offset 8.
     */
    public void putLong(long value) {
        for (byte i = 0; i < 8; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeExtendedPacket(ExtendedPacket packet) {
        byte[] packetBytes = packet.toBytes();
        // Always copies exactly 1020 bytes to offsets 1 to 1020. toBytes must return at least 1020
        // bytes, or the copy throws partway and leaves the frame partly written.
        for (short i = 0; i < 1020; i++)
            data[1 + i] = packetBytes[i];
    }

    public void writeDataChunk(DataChunk chunk, short size) {
        byte[] chunkBytes = chunk.toBytes(size);
        // Copies the smaller of size and 1002 bytes, starting at offset 2, so the last index is at
        // most 1003. The chunk's bytes must hold at least that many. A size of zero or less copies
        // nothing.
        for (short i = 0; i < size && i < 1000 + 2; i++)
            data[2 + i] = chunkBytes[i];
    }

    public void writeUserRecord(UserRecord record) {
        byte[] recordBytes = record.toBytes();
        // The whole serialized record is copied from offset 3 with no cap, so it must be 1417
        // bytes or fewer to fit.
        for (int i = 0; i < recordBytes.length; i++)
            data[3 + i] = recordBytes[i];
    }

    public void writeSessionKeys(SessionKeys keys) {
        byte[] keyBytes = keys.serialize();
        // Exactly 103 bytes go to offsets 1 to 103. The serialized keys must be at least that
        // long.
        for (short i = 0; i < 103; i++)
            data[1 + i] = keyBytes[i];
    }

    public void writeAuthBlock(AuthBlock block) {
        byte[] blockBytes = block.serialize();
        // Copied from offset 3 with no cap. The block must fit in 1417 bytes.
        for (int i = 0; i < blockBytes.length; i++)
            data[3 + i] = blockBytes[i];
    }

    public void writeAvInfo(AvInfo avInfo) {
        byte[] avBytes = avInfo.toBytes();
        // Exactly 354 bytes go to offsets 1 to 354.
        for (short i = 0; i < 354; i++)
            data[1 + i] = avBytes[i];
    }

    public void writeCardUser(CardUser user) {
        byte[] userBytes = user.toBytes();
        // Copied from offset 3 with no cap, like writeUserRecord.
        for (int i = 0; i < userBytes.length; i++)
            data[3 + i] = userBytes[i];
    }

    /**
     * first goes to bytes 1 to 2 and second to bytes 3 to 4, each as a little-endian 16-bit value.
     * Only the low 16 bits of each field are kept.
     */
    public void writeCsInfo(CsInfo csInfo) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) ((csInfo.first >> (8 * i)) & 0xFF);
        }
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) ((csInfo.second >> (8 * i)) & 0xFF);
        }
    }

    public void writeFingerRecord(FingerRecord record) {
        byte[] recordBytes = record.toBytes();
        // Copied from offset 3 with no cap. The record must fit in 1417 bytes.
        for (int i = 0; i < recordBytes.length; i++)
            data[3 + i] = recordBytes[i];
    }

    public void writeGwCp(GwCp gwCp) {
        byte[] gwCpBytes = gwCp.toBytes();
        // Exactly 312 bytes go to offsets 1 to 312.
        for (short i = 0; i < 312; i++)
            data[1 + i] = gwCpBytes[i];
    }

    public void writeCmdSender(CmdSender cmdSender) {
        byte[] cmdSenderBytes = cmdSender.toBytes();
        // Exactly 360 bytes go to offsets 1 to 360.
        for (short i = 0; i < 360; i++)
            data[1 + i] = cmdSenderBytes[i];
    }

    public void writeNvControlPoint(NvControlPoint cp) {
        byte[] cpBytes = cp.toBytes();
        // Exactly 165 bytes go to offsets 1 to 165.
        for (int i = 0; i < 165; i++)
            data[1 + i] = cpBytes[i];
    }

    public void putShort(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putBytes(byte[] bytes) {
        // Exactly 6 bytes go to offsets 9 to 14. A shorter array throws, and extra bytes are
        // ignored.
        for (byte i = 0; i < 6; i++)
            data[9 + i] = bytes[i];
    }

    /**
     * Writes at most 58 ints from offset 2, so the last byte is at most 2 + 58 * 4 - 1 = 233.
     * Extra array elements are dropped without error.
     */
    public void writeInts(int[] ints) {
        for (short i = 0; i < ints.length && i < 58; i++) {
            for (byte j = 0; j < 4; j++) {
                data[2 + 4 * i + j] = (byte) ((ints[i] >> (8 * j)) & 0xFF);
            }
        }
    }

    /**
     * Writes at most 250 shorts from offset 1, low byte first, so the last index is 500. Extra
     * elements are dropped.
     */
    public void writeShorts(short[] shorts) {
        for (short i = 0; i < shorts.length && i < 250; i++) {
            data[1 + 2 * i] = (byte) (shorts[i] & 0xFF);
            data[1 + 2 * i + 1] = (byte) ((shorts[i] >> 8) & 0xFF);
        }
    }

    public int readInt12_2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[12 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort16_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[16 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte[] getPayload() {
        // The length is the signed little-endian short at 16 to 17. A byte 17 of 0x80 or more
        // makes it negative.
        short payload_length = (short) ((data[16] & 0xFF) | ((data[17] & 0xFF) << 8));
        // Returns null instead of throwing for a negative length or one of 1402 or more. The
        // largest accepted length, 1401, reads up to index 18 + 1400 = 1418, which is inside the
        // 1420-byte buffer.
        if (payload_length < 0 || payload_length >= 1400 + 2) return null;
        byte[] payload = new byte[payload_length];
        for (short i = 0; i < payload_length; i++)
            payload[i] = data[18 + i];
        return payload;
    }

    public short readShort0_12() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt2_2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt6() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt10() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[10 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort14() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[14 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte[] getTextField() {
        // The result is always 1000 bytes long. Bytes past the stored length stay zero. A negative
        // or zero length at 14 to 15 gives an all-zero array, and a length over 1000 is cut to
        // 1000 (indexes 16 to 1015).
        byte[] text = new byte[1000];
        short length = (short) ((data[14] & 0xFF) | ((data[15] & 0xFF) << 8));
        for (short i = 0; i < length && i < 1000; i++)
            text[i] = data[16 + i];
        return text;
    }

    public short readShort0_13() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt2_3() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_14() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort2_3() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort4() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count is the signed short at 4 to 5, capped at 41. Each alarm is 24 bytes from offset 6,
     * so 41 alarms end at 6 + 41 * 24 = 990. Unused slots are null.
     */
    public Alarm[] readAlarms() {
        Alarm[] alarms = new Alarm[41];
        short alarmCount = (short) ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
        for (byte i = 0; i < alarmCount && i < 41; i++) {
            alarms[i] = new Alarm();
            alarms[i].parse(data, 6 + i * 24);
        }
        return alarms;
    }

    public short readShort0_15() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort2_4() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort4_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count is at 4 to 5, capped at 45. Entries are 22 bytes from offset 6, so 45 entries end
     * at 996. Unused slots are null.
     */
    public AliasEntry[] readAliasEntries() {
        AliasEntry[] entries = new AliasEntry[45];
        short entryCount = (short) ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
        for (byte i = 0; i < entryCount && i < 45; i++) {
            entries[i] = new AliasEntry();
            entries[i].parse(data, 6 + i * 22);
        }
        return entries;
    }

    public short readShort0_16() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_4() {
        return data[2];
    }

    public byte readByte3() {
        return data[3];
    }

    public short readShort0_17() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_5() {
        return data[2];
    }

    public short readShort3() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort5() {
        return data[5];
    }

    /**
     * Parses from offset 3, the same as readExtendedPacket.
     */
    public ExtendedPacket readExtendedPacket_3() {
        ExtendedPacket packet = new ExtendedPacket();
        packet.parse(data, 3);
        return packet;
    }

    public short readShort0_18() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_6() {
        return data[2];
    }

    public ExtendedPacket readExtendedPacket() {
        ExtendedPacket packet = new ExtendedPacket();
        packet.parse(data, 3);
        return packet;
    }

    public short readShort0_19() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_7() {
        return data[2];
    }

    public int readInt3_3() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_20() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_8() {
        return data[2];
    }

    public GwCp readGwCp() {
        GwCp gwCp = new GwCp();
        gwCp.parse(data, 3);
        return gwCp;
    }

    public short readShort0_21() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt3_2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort7() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[7 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count is the signed short at 7 to 8, capped at 34. Entries have variable length: each
     * parse call returns the next offset. A negative count yields an array of 34 nulls.
     */
    public ChipSummary[] readChipSummaries() {
        int offset = 9;
        short summaryCount = (short) ((data[7] & 0xFF) | ((data[8] & 0xFF) << 8));
        ChipSummary[] summaries = new ChipSummary[34];
        for (byte i = 0; i < summaryCount && i < 34; i++) {
            summaries[i] = new ChipSummary();
            offset = summaries[i].parse(data, offset);
        }
        return summaries;
    }

    public short readShort0_22() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt2_4() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_23() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_9() {
        return data[2];
    }

    public GwCp readGwCp_2() {
        GwCp gwCp = new GwCp();
        gwCp.parse(data, 3);
        return gwCp;
    }

    public short readShort0_24() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort2_5() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count is the signed short at 2 to 3, capped at 83. Entries are variable-length and
     * chained through the offset returned by parse. The loop index is a short because the cap is
     * above what a byte would safely hold in other readers.
     */
    public Entry[] readEntries() {
        int offset = 4;
        short entryCount = (short) ((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
        Entry[] entries = new Entry[83];
        for (short i = 0; i < entryCount && i < 83; i++) {
            entries[i] = new Entry();
            offset = entries[i].parse(data, offset);
        }
        return entries;
    }

    public short readShort0_25() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort2_6() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt4() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt8() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[8 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt4_2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_21(byte value) {
        data[0] = value;
    }

    public void writeInt2_2(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Eight bytes at 2 to 9, little-endian. This overwrites any int written at 2 to 5 and any
     * short at 6 to 7.
     */
    public void writeLong2(long value) {
        for (short i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_2(short value) {
        for (short i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Exactly 30 bytes go to offsets 6 to 35, so the array must hold at least 30.
     */
    public void writeBytes6(byte[] bytes) {
        for (byte i = 0; i < 30; i++)
            data[6 + i] = bytes[i];
    }

    public short readShort0_26() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_10() {
        return data[2];
    }

    public byte readByte3_2() {
        return data[3];
    }

    public byte readByte4() {
        return data[4];
    }

    /**
     * The count is one unsigned byte at offset 4 (0 to 255), capped at 42. Identifiers are
     * variable-length and chained from offset 5.
     */
    public Identifier[] readIdentifiers() {
        int offset = 5;
        int identifierCount = data[4] & 0xFF;
        Identifier[] ids = new Identifier[42];
        for (byte i = 0; i < identifierCount && i < 42; i++) {
            ids[i] = new Identifier();
            offset = ids[i].parse(data, offset);
        }
        return ids;
    }

    public short readShort0_27() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_28() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Always decodes 32 ints from offsets 2 to 129, whatever the frame holds.
     */
    public int[] getIntArray() {
        int[] ints = new int[32];
        for (byte i = 0; i < 32; i++) {
            for (byte j = 0; j < 4; j++) {
                ints[i] |= ((data[2 + 4 * i + j] & 0xFF) << (8 * j));
            }
        }
        return ints;
    }

    /**
     * Reads 8 bytes at 130 to 137, little-endian. Offset 130 is the first byte after the 32 ints
     * read by getIntArray (2 + 32 * 4 = 130).
     */
    public long getLong() {
        long pin = 0;
        for (byte i = 0; i < 8; i++) {
            // The long cast comes before the shift, for the same reason as in readLong2.
            pin |= (((long) data[130 + i] & 0xFF) << (8 * i));
        }
        return pin;
    }

    public short readShort0_29() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_30() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_11() {
        return data[2];
    }

    /**
     * first is read from bytes 3 to 4 and second from 5 to 6. The bytes are ORed into the fields
     * of the new CsInfo, so they keep whatever value its constructor set.
     */
    public CsInfo readCsInfo() {
        CsInfo csInfo = new CsInfo();
        for (byte i = 0; i < 2; i++) {
            csInfo.first |= (data[3 + i] & 0xFF) << (8 * i);
        }
        for (byte i = 0; i < 2; i++) {
            csInfo.second |= (data[5 + i] & 0xFF) << (8 * i);
        }
        return csInfo;
    }

    public short readShort0_31() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_12() {
        return data[2];
    }

    public short readShort3_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public CsInfo[] getItems() {
        short itemCount = readShort3_2();
        // The count at 3 to 4 is clamped to 0..250 before allocation. The returned array is
        // exactly that long, with no null slots, unlike the other array readers. With 250 items of
        // 4 bytes from offset 5, the last byte read is 1004.
        if (itemCount > 250) itemCount = 250;
        if (itemCount < 0) itemCount = 0;
        CsInfo[] items = new CsInfo[itemCount];
        for (short i = 0; i < itemCount; i++) {
            items[i] = new CsInfo();
            items[i].parse(data, 5 + 4 * i);
        }
        return items;
    }

    public short readShort0_32() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_13() {
        return data[2];
    }

    public byte readByte0() {
        return data[0];
    }

    public short readShort1() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[1 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte3_3() {
        return data[3];
    }

    public short readShort0_33() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_14() {
        return data[2];
    }

    public byte readByte0_2() {
        return data[0];
    }

    public short readShort1_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[1 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Always parses all 41 records, with no count field. Each parse returns the offset where the
     * next record starts, so records may differ in length.
     */
    public StatusRecord[] readStatusRecords() {
        int offset = 6;
        StatusRecord[] records = new StatusRecord[41];
        // Every slot is filled. Callers never see null entries here.
        for (byte i = 0; i < 41; i++) {
            records[i] = new StatusRecord();
            offset = records[i].parse(data, offset);
        }
        return records;
    }

    public short readShort0_34() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_35() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_36() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt2_5() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_37() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt2_6() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt6_2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort10_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[10 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_38() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_15() {
        return data[2];
    }

    public GwCp readGwCp_3() {
        GwCp gwCp = new GwCp();
        gwCp.parse(data, 3);
        return gwCp;
    }

    public short readShort0_39() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_16() {
        return data[2];
    }

    public short readShort0_40() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_17() {
        return data[2];
    }

    public short readShort0_41() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_42() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_18() {
        return data[2];
    }

    public byte readByte3_4() {
        return data[3];
    }

    public short readShort0_43() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_19() {
        return data[2];
    }

    public byte readByte3_5() {
        return data[3];
    }

    /**
     * The count is the unsigned byte at offset 3, capped at 10. Tokens are variable-length and
     * chained from offset 4.
     */
    public Token[] readTokens() {
        Token[] tokens = new Token[10];
        int offset = 4;
        int tokenCount = data[3] & 0xFF;
        for (byte i = 0; i < tokenCount && i < 10; i++) {
            tokens[i] = new Token();
            offset = tokens[i].parse(data, offset);
        }
        return tokens;
    }

    public short readShort0_44() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_20() {
        return data[2];
    }

    public int readInt8_2() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[8 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_22(byte value) {
        data[0] = value;
    }

    public void writeInt1(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong4(long value) {
        for (byte i = 0; i < 8; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_3(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes5(byte[] bytes) {
        // Copies at most 30 bytes to offsets 5 to 34. A shorter array leaves the remaining bytes
        // as they were. They are not zeroed as in writeBytes8.
        for (byte i = 0; i < bytes.length && i < 30; i++) {
            data[5 + i] = bytes[i];
        }
    }

    public byte readByte5() {
        return data[5];
    }

    public short readShort6_2() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte8_2() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at 8, capped by the 41-slot array. Users are 24 bytes from
     * offset 9, so 41 users end at 993.
     */
    public CardUser[] readCardUsers() {
        short recordCount = (short) (data[8] & 0xFF);
        CardUser[] cards = new CardUser[41];
        for (short i = 0; i < recordCount && i < cards.length; i++) {
            cards[i] = new CardUser();
            cards[i].parse(data, 9 + i * 24);
        }
        return cards;
    }

    public short readShort0_45() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_21() {
        return data[2];
    }

    public short readShort3_3() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte5_2() {
        return data[5];
    }

    public short readShort6_3() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte8_3() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at offset 8 (0 to 255). Records are 46 bytes each, starting
     * at offset 9. Slots after the last parsed record stay null.
     */
    public UserRecord[] readUserRecords() {
        short recordCount = (short) (data[8] & 0xFF);
        UserRecord[] recs = new UserRecord[41];
        // The third condition stops before a 46-byte record would run past the 1420-byte buffer.
        // Record i ends at 9 + (i + 1) * 46, so i = 29 ends at 1389 and i = 30 would end at 1435.
        // At most 30 records are filled, even though the array has 41 slots and the count byte can
        // reach 255.
        for (short i = 0; i < recordCount && i < recs.length && 9 + (i + 1) * 46 <= data.length; i++) {
            recs[i] = new UserRecord();
            recs[i].parse(data, 9 + i * 46);
        }
        return recs;
    }

    public short readShort0_46() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_22() {
        return data[2];
    }

    public short readShort3_4() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte5_3() {
        return data[5];
    }

    public short readShort6_4() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte8_4() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at 8, capped at 27. Blocks are 37 bytes from offset 9, so 27
     * blocks end at 9 + 27 * 37 = 1008.
     */
    public AuthBlock[] readAuthBlocks() {
        int recordCount = data[8] & 0xFF;
        AuthBlock[] blocks = new AuthBlock[27];
        for (int i = 0; i < recordCount && i < blocks.length; i++) {
            blocks[i] = new AuthBlock();
            blocks[i].parse(data, 9 + i * 37);
        }
        return blocks;
    }

    public short readShort0_47() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_23() {
        return data[2];
    }

    public short readShort3_5() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte5_4() {
        return data[5];
    }

    public short readShort6_5() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte8_5() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at 8, capped at 22. Records are 44 bytes from offset 9, so 22
     * records end at 977.
     */
    public LockRecRecord[] readLockRecords() {
        int recordCount = data[8] & 0xFF;
        LockRecRecord[] records = new LockRecRecord[22];
        for (int i = 0; i < recordCount && i < records.length; i++) {
            records[i] = new LockRecRecord();
            records[i].parse(data, 9 + i * 44);
        }
        return records;
    }

    public short readShort0_48() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte3_6() {
        return data[3];
    }

    public FingerRecord readFingerRecord() {
        FingerRecord rec = new FingerRecord();
        rec.parse(data, 4);
        return rec;
    }

    public short readShort0_49() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_24() {
        return data[2];
    }

    public byte readByte0_3() {
        return data[0];
    }

    public short readShort1_3() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[1 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte3_7() {
        return data[3];
    }

    public CardUser readCardUser() {
        CardUser rec = new CardUser();
        rec.parse(data, 4);
        return rec;
    }

    public short readShort0_50() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_25() {
        return data[2];
    }

    public short readShort3_6() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public UserRecord readUserRecord() {
        UserRecord rec = new UserRecord();
        rec.parse(data, 5);
        return rec;
    }

    public short readShort0_51() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_26() {
        return data[2];
    }

    public short readShort3_7() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Two raw bytes at 5 to 6, returned unassembled.
     */
    public byte[] getByteSlice() {
        byte[] subarray = new byte[2];
        for (byte i = 0; i < 2; i++) {
            subarray[i] = data[5 + i];
        }
        return subarray;
    }

    public short readShort0_52() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_27() {
        return data[2];
    }

    public short readShort3_8() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte5_5() {
        return data[5];
    }

    public short readShort6_6() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte8_6() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at 8, capped at 41. Records are 24 bytes from offset 9, the
     * same stride as readCardUsers.
     */
    public FingerRecord[] readFingerRecords() {
        short recordCount = (short) (data[8] & 0xFF);
        FingerRecord[] records = new FingerRecord[41];
        for (short i = 0; i < recordCount && i < records.length; i++) {
            records[i] = new FingerRecord();
            records[i].parse(data, 9 + i * 24);
        }
        return records;
    }

    public short readShort0_53() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_28() {
        return data[2];
    }

    public short readShort3_9() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort12() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[12 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_23(byte value) {
        data[0] = value;
    }

    public void writeInt55(int value) {
        for (byte i = 0; i < 4; i++) {
            data[55 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong9(long value) {
        for (byte i = 0; i < 8; i++) {
            data[9 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_4(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes35(byte[] bytes) {
        // Up to 20 bytes at 35 to 54, which ends just before the int written by writeInt55 at 55
        // to 58. Unwritten bytes keep their old values.
        for (byte i = 0; i < bytes.length && i < 20; i++) {
            data[35 + i] = bytes[i];
        }
    }

    public byte readByte2_29() {
        return data[2];
    }

    /**
     * Nine bytes from offsets 3 to 11.
     */
    public byte[] getTrailerBytes() {
        byte[] trailer = new byte[9];
        for (int i = 0; i < trailer.length; i++) {
            trailer[i] = data[3 + i];
        }
        return trailer;
    }

    public short readShort0_54() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_30() {
        return data[2];
    }

    public short readShort0_55() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_31() {
        return data[2];
    }

    public short readShort0_56() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_32() {
        return data[2];
    }

    public short readShort0_57() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_33() {
        return data[2];
    }

    public short readShort3_10() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Copies bytes 5 to 24. readByte25, readInt26 (26 to 29) and readInt30 (30 to 33) continue
     * directly after it.
     */
    public byte[] getBlock20() {
        byte[] block20 = new byte[20];
        for (byte i = 0; i < 20; i++) {
            block20[i] = data[5 + i];
        }
        return block20;
    }

    public byte readByte25() {
        return data[25];
    }

    public int readInt26() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[26 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int readInt30() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[30 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short readShort0_58() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte readByte2_34() {
        return data[2];
    }

    public short readShort0_59() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte1_3(byte value) {
        data[1] = value;
    }

    public void writeInt1_2(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong7(long value) {
        for (byte i = 0; i < 8; i++) {
            data[7 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes5_2(byte[] bytes) {
        for (byte i = 0; i < bytes.length && i < 30; i++) {
            data[5 + i] = bytes[i];
        }
    }

    public short readShort2_7() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_24(byte value) {
        data[0] = value;
    }

    public void writeInt55_2(int value) {
        for (byte i = 0; i < 4; i++) {
            data[55 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong1(long value) {
        for (byte i = 0; i < 8; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort12(short value) {
        for (byte i = 0; i < 2; i++) {
            data[12 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes35_2(byte[] bytes) {
        for (byte i = 0; i < bytes.length && i < 20; i++) {
            data[35 + i] = bytes[i];
        }
    }

    public byte readByte4_2() {
        return data[4];
    }

    public void writeByte0_25(byte value) {
        data[0] = value;
    }

    public void writeInt1_3(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong4_2(long value) {
        for (byte i = 0; i < 8; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_5(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes1(byte[] bytes) {
        // Exactly 30 bytes at 1 to 30. writeBytes31 starts on the next byte.
        for (byte i = 0; i < 30; i++) {
            data[1 + i] = bytes[i];
        }
    }

    public byte readByte5_6() {
        return data[5];
    }

    public void writeByte0_26(byte value) {
        data[0] = value;
    }

    public void writeInt0_3(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong0(long value) {
        for (byte i = 0; i < 8; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort4_2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes31(byte[] bytes) {
        // Exactly 20 bytes at 31 to 50. A shorter array throws.
        for (byte i = 0; i < 20; i++) {
            data[31 + i] = bytes[i];
        }
    }

    public short readShort0_60() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_27(byte value) {
        data[0] = value;
    }

    public void writeInt1_4(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong2_2(long value) {
        for (byte i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_6(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes1_2(byte[] bytes) {
        for (byte i = 0; i < 30; i++) {
            data[1 + i] = bytes[i];
        }
    }

    public short readShort0_61() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_28(byte value) {
        data[0] = value;
    }

    /**
     * Only two bytes, at 17 to 18, are written: the loop runs twice. The upper 16 bits of value
     * are not stored.
     */
    public void writeInt17(int value) {
        for (byte i = 0; i < 2; i++) {
            data[17 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong2_3(long value) {
        for (byte i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort166(short value) {
        for (byte i = 0; i < 2; i++) {
            data[166 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes31_2(byte[] bytes) {
        for (byte i = 0; i < 20; i++) {
            data[31 + i] = bytes[i];
        }
    }

    public byte readByte2_35() {
        return data[2];
    }

    public void writeByte0_29(byte value) {
        data[0] = value;
    }

    public void writeInt1_5(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong2_4(long value) {
        for (byte i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort5(short value) {
        for (byte i = 0; i < 2; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes8(byte[] bytes) {
        // Always writes all 30 bytes at 8 to 37, padding with zeros past the end of the array, so
        // no bytes from an earlier frame survive in the field. Extra input bytes are dropped.
        for (short i = 0; i < 30; i++) {
            if (i < bytes.length) {
                data[8 + i] = bytes[i];
            } else {
                data[8 + i] = 0;
            }
        }
    }

    public byte readByte3_8() {
        return data[3];
    }

    public void writeByte0_30(byte value) {
        data[0] = value;
    }

    public void writeInt9(int value) {
        for (byte i = 0; i < 4; i++) {
            data[9 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong0_2(long value) {
        for (short i = 0; i < 8; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort5_2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes38(byte[] bytes) {
        // Twenty bytes at 38 to 57, zero-padded. The field starts right after the writeBytes8
        // range.
        for (short i = 0; i < 20; i++) {
            if (i < bytes.length) {
                data[38 + i] = bytes[i];
            } else {
                data[38 + i] = 0;
            }
        }
    }

    public Item getItem() {
        Item item = new Item();
        // The length is the unsigned count at offset 3 times (signed data[2] + 3). Example:
        // data[3] = 4 and data[2] = 5 give 4 * 8 = 32 bytes copied from offset 4. If data[2] is -4
        // or lower, the product is zero or negative and nothing is copied.
        int length = (data[3] & 0xFF) * (data[2] + 3);
        // The copy is capped at 1000 bytes, whatever the product.
        for (short i = 0; i < length && i < 1000; i++)
            item.data[i] = data[4 + i];
        return item;
    }

    public void writeByte0_31(byte value) {
        data[0] = value;
    }

    public void writeInt1_6(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong5(long value) {
        for (byte i = 0; i < 8; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort7(short value) {
        for (byte i = 0; i < 2; i++) {
            data[7 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes58(byte[] bytes) {
        // Twenty bytes at 58 to 77, zero-padded. The field follows the writeBytes38 range.
        for (short i = 0; i < 20; i++) {
            if (i < bytes.length) {
                data[58 + i] = bytes[i];
            } else {
                data[58 + i] = 0;
            }
        }
    }

    public byte readByte0_4() {
        return data[0];
    }

    public void writeByte0_32(byte value) {
        data[0] = value;
    }

    public void writeInt0_4(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong1_2(long value) {
        for (byte i = 0; i < 8; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort5_3(short value) {
        for (byte i = 0; i < 2; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes3(byte[] bytes) {
        // Exactly 3 bytes at 3 to 5.
        for (byte i = 0; i < 3; i++) {
            data[3 + i] = bytes[i];
        }
    }

    public byte readByte1() {
        return data[1];
    }

    public void writeByte0_33(byte value) {
        data[0] = value;
    }

    public void writeInt8(int value) {
        for (byte i = 0; i < 4; i++) {
            data[8 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong1_3(long value) {
        for (byte i = 0; i < 8; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_7(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes6_2(byte[] bytes) {
        // Exactly 9 bytes at 6 to 14.
        for (byte i = 0; i < 9; i++) {
            data[6 + i] = bytes[i];
        }
    }

    public Item readItem() {
        Item item = new Item();
        // Same rule as getItem, shifted two bytes down: the count is at 1, the signed term at 0,
        // and the copy starts at offset 2.
        int length = (data[1] & 0xFF) * (data[0] + 3);
        for (short i = 0; i < length && i < 1000; i++)
            item.data[i] = data[2 + i];
        return item;
    }

    public void writeByte13(byte value) {
        data[13] = value;
    }

    public void writeInt2_3(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong4_3(long value) {
        for (byte i = 0; i < 8; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_8(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes3_2(byte[] bytes) {
        // Up to 9 bytes at 3 to 11, with no zero padding.
        for (byte i = 0; i < bytes.length && i < 9; i++) {
            data[3 + i] = bytes[i];
        }
    }

    public short readShort0_62() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_34(byte value) {
        data[0] = value;
    }

    public void writeInt2_4(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeLong12(long value) {
        for (byte i = 0; i < 8; i++) {
            data[12 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_9(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes12(byte[] bytes) {
        // The target is 3 + 9 = 12, the byte after the range of writeBytes3_2, so up to 9 bytes
        // fill 12 to 20.
        for (byte i = 0; i < bytes.length && i < 9; i++) {
            data[3 + 9 + i] = bytes[i];
        }
    }

    public byte readByte2_36() {
        return data[2];
    }

    public void writeByte0_35(byte value) {
        data[0] = value;
    }

    public void writeInt0_5(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_10(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes4(byte[] bytes) {
        // Exactly 9 bytes at 4 to 12. The array must have at least 9.
        for (byte i = 0; i < 9; i++) {
            data[4 + i] = bytes[i];
        }
    }

    public byte readByte3_9() {
        return data[3];
    }

    public void writeByte0_36(byte value) {
        data[0] = value;
    }

    public void writeInt4(int value) {
        for (byte i = 0; i < 4; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_11(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public Item readItem_2() {
        Item item = new Item();
        // Same layout and limits as getItem: the count is at 3, the signed term at 2, and the copy
        // starts at 4.
        int length = (data[3] & 0xFF) * (data[2] + 3);
        for (short i = 0; i < length && i < 1000; i++)
            item.data[i] = data[4 + i];
        return item;
    }

    public void writeByte0_37(byte value) {
        data[0] = value;
    }

    public void writeInt8_2(int value) {
        for (byte i = 0; i < 4; i++) {
            data[8 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort6(short value) {
        for (byte i = 0; i < 2; i++) {
            data[6 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public short readShort0_63() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_38(byte value) {
        data[0] = value;
    }

    public void writeInt0_6(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_12(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public short readShort2_8() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_39(byte value) {
        data[0] = value;
    }

    public void writeInt1_7(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort12_2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[12 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public short readShort0_64() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i + 0] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void writeByte0_40(byte value) {
        data[0] = value;
    }

    public void writeInt13(int value) {
        for (byte i = 0; i < 4; i++) {
            data[13 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_13(short value) {
        for (short i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeByte9_2(byte value) {
        data[9] = value;
    }

    public void writeInt1_8(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort17(short value) {
        for (byte i = 0; i < 2; i++) {
            data[17 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Bytes 2 to 1001, regardless of any length field.
     */
    public byte[] getRawBytes1000() {
        byte[] byte1000 = new byte[1000];
        for (int i = 0; i < 1000; i++) {
            byte1000[i] = data[2 + i];
        }
        return byte1000;
    }

    public byte readByte0_5() {
        return data[0];
    }

    public void writeByte0_41(byte value) {
        data[0] = value;
    }

    public void writeInt361(int value) {
        for (byte i = 0; i < 4; i++) {
            data[361 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort0_14(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Parses from offset 1, not 3 like the other ExtendedPacket readers.
     */
    public ExtendedPacket readExtendedPacket_2() {
        ExtendedPacket packet = new ExtendedPacket();
        packet.parse(data, 1);
        return packet;
    }

    public void writeByte0_42(byte value) {
        data[0] = value;
    }

    public void writeInt10(int value) {
        for (byte i = 0; i < 4; i++) {
            data[10 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void writeShort6_2(short value) {
        for (byte i = 0; i < 2; i++) {
            data[6 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }
}
