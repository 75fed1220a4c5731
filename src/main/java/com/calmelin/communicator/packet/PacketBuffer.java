/*
 * Encodes outgoing request fields into, and decodes reply fields out of, the one public byte array
 * that every method shares. Each put writes a value or a copied block at a fixed offset, and each
 * get reads one back, so a request is built by calling the puts for one command on the same
 * instance, and a received frame is read through the matching gets. Nothing resets the array, so
 * bytes from earlier puts survive until overwritten. Methods for different commands share offsets
 * such as byte 0 or bytes 1 to 4, so a later call replaces an earlier one. Reply getters mostly
 * find a 16-bit result at 0 to 1 and a type at 2. Most list getters take a count from the frame,
 * cap it, parse records at a fixed stride or by chaining the offset each parse returns, and return
 * fixed-size arrays with null past the count.
 */
package com.calmelin.communicator.packet;

/**
 * A fixed 1420-byte frame with one method per field access. Every multi-byte value is
 * little-endian: the lowest index holds the least significant byte. Each method is named after the
 * command field it puts or gets, as CommProtocol calls it. No method checks an
 * index against the buffer length, so any access past byte 1419 throws
 * ArrayIndexOutOfBoundsException.
 */
public class PacketBuffer {
    /**
     * Every accessor reads or writes this array in place. No method clears it, so bytes left by an
     * earlier put or an earlier frame stay until something overwrites them. Because the field is
     * public, a caller can also fill or replace it directly before calling the getters.
     */
    public byte[] data = new byte[1420];

    /**
     * This reads the reply result code at bytes 0 to 1, the slot the other short ...Result getters
     * also read. Each byte is masked with 0xFF before the shift, so a negative byte adds its 8
     * bits rather than sign-extended ones. The compound |= narrows back to short: bytes 0x34, 0x12
     * give 0x1234 = 4660, and 0xFF, 0xFF give -1.
     */
    public short getLicCodeResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Byte 9 of the Mcmd request sits between the id that putMcmdId writes at 1 to 8 and the key
     * that putMcmdKey writes at 10 to 13. putMcmdType sets byte 0.
     */
    public void putMcmdRoot(byte value) {
        data[9] = value;
    }

    /**
     * The request counter goes at 0 to 3. The fetch request mirrors the FetchData reply fields two
     * bytes lower: putFetchTarget writes 4 to 7, putFetchAccepted 8 to 11 and putFetchStatus 12 to
     * 13, while the reply keeps num, target, accepted and status at 2, 6, 10 and 14, after its
     * result code.
     */
    public void putFetchNum(int value) {
        for (short i = 0; i < 4; i++) {
            // The byte cast keeps only the low 8 bits either way. For value 0x01020304 the loop
            // stores 04, 03, 02, 01 at 0 to 3.
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The first params length goes at 4 to 5, right after the int that putGwParamsFirst writes at
     * 0 to 3. The second pair follows as putGwParamsSecond at 6 to 9 and putGwParamsSecondLen at
     * 10 to 11.
     */
    public void putGwParamsFirstLen(short value) {
        for (byte i = 0; i < 2; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The 32-bit reply type sits at 2 to 5, after the result code. On the last pass the shift
     * moves byte 5 into bits 24 to 31, so a byte 5 of 0x80 or more makes the int negative.
     */
    public int getGwCpWrSvrType() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The alias request puts this type byte at 0, putAliasFlag at 1, putAliasId at 2 to 5 and
     * putAliasIndex at 6 to 7. Many other one-byte type and subcommand setters write the same byte
     * 0, so the last one called wins.
     */
    public void putAliasType(byte value) {
        data[0] = value;
    }

    public void putAliasId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putGwParamsSecondLen(short value) {
        for (byte i = 0; i < 2; i++) {
            data[10 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The Lock12 reply layout is also read by the Lock13, Lock14, Lock15 and Lock21 getters:
     * result at 0 to 1, type at 2, id at 3 to 4, time at 5, this count at 6 to 7, index at 8, then
     * records from 9. The index byte at 8 is the same byte getLock12Data uses as its record count.
     */
    public short getLock12Count() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The GwCpWr request puts this type at 0, the id at 1 to 4, the time at 5 to 12, the length at
     * 13 to 16 and the port at 17 to 18.
     */
    public void putGwCpWrType(byte value) {
        data[0] = value;
    }

    /**
     * The GwBindList request puts this 32-bit type at 0 to 3, then putGwBindListBegin at 4 to 11
     * and putGwBindListNext at 12 to 19.
     */
    public void putGwBindListType(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The two-byte fetch type goes at 0 to 1, followed by the 64-bit id from putFetchGwCpId at 2
     * to 9. The Mcmd and Av fetch setters have the same shape. The Nv cp and Nv para fetch setters
     * put a 32-bit id at 2 to 5 instead.
     */
    public void putFetchGwCpType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The byte comes back signed: an index byte of 0xC8 is returned as -56, so mask it with 0xFF
     * to get 200.
     */
    public byte getLock12Index() {
        return data[8];
    }

    public void putAliasFlag(byte value) {
        data[1] = value;
    }

    public void putGwParamsSecond(int value) {
        for (byte i = 0; i < 4; i++) {
            data[6 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Every putLock...Id setter uses this shape: a subcommand byte at 0 from a put...SubCmd
     * method, this 16-bit id at 1 to 2, then a value or a data block from 3. The cast alone
     * truncates to the low byte, giving the same bytes as the & 0xFF form used elsewhere: 0x0102
     * stores 02 at 1 and 01 at 2.
     */
    public void putLockEntryId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The WifiState reply has the result at 0 to 1, an id byte at 2 (getWifiStateId) and a value
     * byte at 3 (getWifiStateValue).
     */
    public short getWifiStateResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * This writes byte 0 of an Nv request. putNvParaId or putNvId then fill 1 to 4, putNvParaPpty
     * or putNvPpty fill 5 to 6, and putNvParaTime fills 7 to 14.
     */
    public void putNvParaFlag(byte value) {
        data[0] = value;
    }

    public void putLockRecordId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The LicCode reply has the result at 0 to 1, this value at 2 to 3, a type byte at 4 and a
     * data byte at 5.
     */
    public short getLicCodeValue() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The CheckCode request puts the key byte at 0 (putCheckCodeKey), this flag at 1, the user id
     * at 2 to 5 and 30 content bytes at 6 to 35.
     */
    public void putCheckCodeFlag(byte value) {
        data[1] = value;
    }

    public void putLockItemId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public void putNvFlag(byte value) {
        data[0] = value;
    }

    public void putLockInfoId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The count comes from bytes 2 to 3, the same bytes getGwWipCount returns, and that many
     * 17-byte PacketHeader records are parsed from 4, capped at 58. With count 3 the headers parse
     * at 4, 21 and 38, and the 58th would start at 4 + 57 * 17 = 973. The stride is fixed here
     * rather than taken from each parse. The array is always 58 long; slots past the count stay
     * null, and a zero or negative count leaves every slot null.
     */
    public PacketHeader[] getGwWipData() {
        PacketHeader[] headers = new PacketHeader[58];
        int RECORD_SIZE = 17;
        short count = (short) ((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
        for (short i = 0; i < count && i < 58; i++) {
            headers[i] = new PacketHeader();
            headers[i].parse(data, 4 + i * RECORD_SIZE);
        }
        return headers;
    }

    /**
     * The EditAv reply has the result at 0 to 1 and a type byte at 2 (getEditAvType).
     */
    public short getEditAvResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putMcmdType(byte value) {
        data[0] = value;
    }

    public void putLockDataId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public byte getWifiStateId() {
        return data[2];
    }

    /**
     * The Av request puts this type at 0, the 64-bit id from putAvId at 1 to 8 and the pass byte
     * from putAvPass at 9.
     */
    public void putAvType(byte value) {
        data[0] = value;
    }

    public void putLockCommandId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The GwBind reply holds this id at 3 to 6 and a code at 7 to 8. getGwBindData also uses the
     * code bytes as its record count.
     */
    public int getGwBindId() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The Bind request puts this type at 0, putBindGwId at 1 to 8, putBindCode at 9 to 12 and
     * putBindRole at 13.
     */
    public void putBindType(byte value) {
        data[0] = value;
    }

    /**
     * The Lock16 request has the subcommand at 0, the id at 1 to 2, this index at 3 to 4,
     * putLock16Length at 5 and the nine putLock16Data bytes at 6 to 14.
     */
    public void putLock16Index(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getCancellationResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putNvParaPropType(byte value) {
        data[0] = value;
    }

    /**
     * The Lock23 request has the id at 1 to 2, the putLock23Length byte at 3 and the nine
     * putLock23Data bytes at 4 to 12.
     */
    public void putLock23Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * This reads bytes 0 to 1, the slot that holds the result code in the other replies.
     */
    public short getDeviceReportData() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The Airkiss request puts this type at 0 and the 103 parameter bytes from putAirkissParams at
     * 1 to 103. The reply has the result at 0 to 1, a type at 2 and a 32-bit value at 3 to 6.
     */
    public void putAirkissType(byte value) {
        data[0] = value;
    }

    /**
     * The value goes at 3 to 4, after the id that putLockControlId writes at 1 to 2.
     * putLock12Value through putLock21Value share this slot.
     */
    public void putLockControlValue(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getGwCpWrSvrResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putAvStepType(byte value) {
        data[0] = value;
    }

    public void putLock16Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The Login reply has the result at 0 to 1, this user id at 2 to 9, the type at 10 to 11, the
     * key at 12 to 15 and the data at 16 to 17.
     */
    public long getLoginUserId() {
        long value = 0;
        for (byte i = 0; i < 8; i++) {
            // Each byte is widened to long before the shift. An int shift takes its distance mod
            // 32, so bytes 4 to 7 would land on bits 0 to 31 again instead of 32 to 63. The & 0xFF
            // also drops the sign bits that widening a negative byte adds.
            value |= (((long) data[2 + i]) & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * The Cs request puts this type at 0. putCsQuery writes a byte at 0 and a short at 1 to 2, and
     * putCsInfo writes two shorts at 1 to 4.
     */
    public void putCsType(byte value) {
        data[0] = value;
    }

    public void putLock12Value(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getLoginType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[10 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The Gw request puts this type at 0, and putGwTypeValue writes an int at 1 to 4.
     */
    public void putGwType(byte value) {
        data[0] = value;
    }

    public void putLock22Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The FetchReady reply has the result at 0 to 1, the type at 2 to 3, the id at 4 to 7, the
     * length at 8 to 11, this count at 12 to 15, the index at 16 to 17, and data from 18.
     */
    public int getFetchReadyCount() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[12 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putMcmdStepType(byte value) {
        data[0] = value;
    }

    public void putLock13Value(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * These are the same two bytes that getFetchReadyData reads as its payload length.
     */
    public short getFetchReadyIndex() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[16 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * This sets the DataVersion request type at 0. The reply is read by getDataVersionResult,
     * getDataVersionType and getDataVersion.
     */
    public void putDataVersionType(byte value) {
        data[0] = value;
    }

    public void putLockControlId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getGwParamsResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The LockEntry request has this subcommand at 0, putLockEntryId at 1 to 2, then the
     * UserRecord bytes from 3 via putLockEntry.
     */
    public void putLockEntrySubCmd(byte value) {
        data[0] = value;
    }

    public void putLock14Value(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getEditGwResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The LockRecord request has the subcommand at 0, the id at 1 to 2 and the AuthBlock bytes
     * from 3 via putLockRecord.
     */
    public void putLockRecordSubCmd(byte value) {
        data[0] = value;
    }

    public void putLock12Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getRdDelNvResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLock16Length(byte value) {
        data[5] = value;
    }

    public void putLock17Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public byte getEditAvType() {
        return data[2];
    }

    /**
     * The LockItem request has the subcommand at 0, the id at 1 to 2 and the CardUser bytes from 3
     * via putLockItem.
     */
    public void putLockItemSubCmd(byte value) {
        data[0] = value;
    }

    public void putLock21Value(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The RdDelNv reply has the result at 0 to 1 and a type byte at 2 (getRdDelNvType). The
     * NvControlPoint is parsed from offset 5 of the whole frame.
     */
    public NvControlPoint getRdDelNvData() {
        NvControlPoint cp = new NvControlPoint();
        cp.parse(data, 5);
        return cp;
    }

    /**
     * The LockInfo request has the subcommand at 0, the id at 1 to 2 and the FingerRecord bytes
     * from 3 via putLockInfo.
     */
    public void putLockInfoSubCmd(byte value) {
        data[0] = value;
    }

    public void putLock13Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getChOperateResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLock23Length(byte value) {
        data[3] = value;
    }

    public void putLock14Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The ChLearnReady reply has the result at 0 to 1 and this type at 2 to 3.
     */
    public short getChLearnReadyType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The NvInfo request puts this type at 0, the NvControlPoint bytes from 1 via putNvInfo, and
     * putNvInfoPpty at 166 to 167.
     */
    public void putNvInfoType(byte value) {
        data[0] = value;
    }

    public void putLock21Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public short getChLearnReadyResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The LockData request has the subcommand at 0, the id at 1 to 2 and the three bytes from
     * putLockData at 3 to 5.
     */
    public void putLockDataSubCmd(byte value) {
        data[0] = value;
    }

    public void putLock15Id(short value) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) (value >> (8 * i));
        }
    }

    public byte getEditGwType() {
        return data[2];
    }

    public void putLock15Value(short value) {
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * The Scan reply has no result code: the id is at 0 to 3, the type at 4 to 7, the ip at 8 to
     * 11 and the port at 12 to 13.
     */
    public int getScanGwId() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The license request puts the 64-bit gw id from putLicGwId at 0 to 7, this type at 8 and the
     * six putLicData bytes at 9 to 14.
     */
    public void putLicType(byte value) {
        data[8] = value;
    }

    /**
     * One call writes a byte at 0 and a little-endian short at 1 to 2. For s = 0x0102 the bytes
     * are 02 then 01.
     */
    public void putCsQuery(byte b, short s) {
        data[0] = b;
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) ((s >> (8 * i)) & 0xFF);
        }
    }

    public void putGwParamsFirst(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putLicGwId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Exactly 1020 bytes of the packet's serialized form are copied into 1 to 1020, and byte 0 is
     * left for the type or flag setter. toBytes must return at least 1020 bytes or the copy throws
     * ArrayIndexOutOfBoundsException. Anything past 1020 is dropped.
     */
    public void putNvParaData(ExtendedPacket packet) {
        byte[] packetBytes = packet.toBytes();
        for (short i = 0; i < 1020; i++)
            data[1 + i] = packetBytes[i];
    }

    /**
     * The copy takes the smaller of size and 1002 bytes of chunk.toBytes(size) and puts them from
     * 2 on, after the channel number that putChNumber writes at 0 to 1. Size 10 fills 2 to 11, and
     * size 5000 stops after 1002 bytes, at index 1003. A zero or negative size copies nothing.
     */
    public void putChInputs(DataChunk chunk, short size) {
        byte[] chunkBytes = chunk.toBytes(size);
        for (short i = 0; i < size && i < 1000 + 2; i++)
            data[2 + i] = chunkBytes[i];
    }

    /**
     * The whole serialized record is copied from offset 3 with no length cap, after the subcommand
     * at 0 and the id at 1 to 2. The record's own length decides how far the write reaches.
     */
    public void putLockEntry(UserRecord record) {
        byte[] recordBytes = record.toBytes();
        for (int i = 0; i < recordBytes.length; i++)
            data[3 + i] = recordBytes[i];
    }

    /**
     * Exactly 103 bytes go to 1 to 103, so keys.serialize() must return at least that many.
     */
    public void putAirkissParams(SessionKeys keys) {
        byte[] keyBytes = keys.serialize();
        for (short i = 0; i < 103; i++)
            data[1 + i] = keyBytes[i];
    }

    /**
     * The placement matches putLockEntry: the serialized bytes start at 3, and all of them are
     * copied.
     */
    public void putLockRecord(AuthBlock block) {
        byte[] blockBytes = block.serialize();
        for (int i = 0; i < blockBytes.length; i++)
            data[3 + i] = blockBytes[i];
    }

    /**
     * AvInfo.SIZE bytes go from 1 on, and byte 0 is left for the type setter.
     */
    public void putAvInfo(AvInfo avInfo) {
        byte[] avBytes = avInfo.toBytes();
        for (short i = 0; i < AvInfo.SIZE; i++)
            data[1 + i] = avBytes[i];
    }

    public void putLockItem(CardUser user) {
        byte[] userBytes = user.toBytes();
        // Copied from offset 3 with no cap, like putLockEntry.
        for (int i = 0; i < userBytes.length; i++)
            data[3 + i] = userBytes[i];
    }

    /**
     * The two shorts go to 1 to 2 and 3 to 4. The reply reader getCsInfo takes them from 3 to 4
     * and 5 to 6, after the reply's result code at 0 to 1 and its type byte at 2.
     */
    public void putCsInfo(CsInfo csInfo) {
        for (byte i = 0; i < 2; i++) {
            data[1 + i] = (byte) ((csInfo.first >> (8 * i)) & 0xFF);
        }
        for (byte i = 0; i < 2; i++) {
            data[3 + i] = (byte) ((csInfo.second >> (8 * i)) & 0xFF);
        }
    }

    public void putLockInfo(FingerRecord record) {
        byte[] recordBytes = record.toBytes();
        for (int i = 0; i < recordBytes.length; i++)
            data[3 + i] = recordBytes[i];
    }

    /**
     * GwCp.SIZE bytes go from 1 on. getEditGwData, getShareBindData and getBindGwData parse a GwCp
     * from offset 3 of a reply.
     */
    public void putGwCp(GwCp gwCp) {
        byte[] gwCpBytes = gwCp.toBytes();
        for (short i = 0; i < GwCp.SIZE; i++)
            data[1 + i] = gwCpBytes[i];
    }

    /**
     * CmdSender.SIZE bytes go from 1 on, leaving byte 0 free.
     */
    public void putCmdSender(CmdSender cmdSender) {
        byte[] cmdSenderBytes = cmdSender.toBytes();
        for (short i = 0; i < CmdSender.SIZE; i++)
            data[1 + i] = cmdSenderBytes[i];
    }

    public void putNvInfo(NvControlPoint cp) {
        byte[] cpBytes = cp.toBytes();
        for (int i = 0; i < NvControlPoint.SIZE; i++)
            data[1 + i] = cpBytes[i];
    }

    /**
     * The NvDataDn request puts this id at 0 to 1 and the 64-bit value from putNvDataDnValue at 2
     * to 9.
     */
    public void putNvDataDnId(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Exactly six bytes are copied, so a shorter array throws.
     */
    public void putLicData(byte[] bytes) {
        for (byte i = 0; i < 6; i++)
            data[9 + i] = bytes[i];
    }

    /**
     * Up to 58 ints are written, four bytes each, from offset 2: ints[i] goes to 2 + 4i through 5
     * + 4i, so the 58th fills 230 to 233. Extra entries are ignored, and bytes 0 to 1 stay for
     * putGwWipMax.
     */
    public void putGwWipTimes(int[] ints) {
        for (short i = 0; i < ints.length && i < 58; i++) {
            for (byte j = 0; j < 4; j++) {
                data[2 + 4 * i + j] = (byte) ((ints[i] >> (8 * j)) & 0xFF);
            }
        }
    }

    /**
     * Up to 250 shorts are written, low byte first, from 1: shorts[i] goes to 1 + 2i and 2 + 2i,
     * so 250 ids end at 500. Byte 0 holds the count from putNvDataRdCount, which this method does
     * not set.
     */
    public void putNvDataRdIds(short[] shorts) {
        for (short i = 0; i < shorts.length && i < 250; i++) {
            data[1 + 2 * i] = (byte) (shorts[i] & 0xFF);
            data[1 + 2 * i + 1] = (byte) ((shorts[i] >> 8) & 0xFF);
        }
    }

    public int getLoginKey() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[12 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getLoginData() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[16 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The length is the 16-bit index at 16 to 17. A set sign bit gives a negative short and null,
     * and so does 1402 or more. A length of 0 gives an empty array, and 5 copies bytes 18 to 22.
     * The largest length accepted, 1401, reads up to index 1418.
     */
    public byte[] getFetchReadyData() {
        short payload_length = (short) ((data[16] & 0xFF) | ((data[17] & 0xFF) << 8));
        if (payload_length < 0 || payload_length >= 1400 + 2) return null;
        byte[] payload = new byte[payload_length];
        for (short i = 0; i < payload_length; i++)
            payload[i] = data[18 + i];
        return payload;
    }

    /**
     * The NvDataDn reply has the result at 0 to 1, a type byte at 2 and an index byte at 3.
     */
    public short getNvDataDnResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The FetchData reply has the result at 0 to 1, this num at 2 to 5, the target at 6 to 9,
     * accepted at 10 to 13, the status at 14 to 15, then content from 16.
     */
    public int getFetchDataNum() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getFetchDataTarget() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getFetchDataAccepted() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[10 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The same two bytes serve as the content length in getFetchDataContent.
     */
    public short getFetchDataStatus() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[14 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte[] getFetchDataContent() {
        // The result is always 1350 bytes long, the largest chunk CommHelper asks for. Bytes past
        // the stored length stay zero. A negative or zero length at 14 to 15 gives an all-zero
        // array, and a longer length is cut to 1350 (indexes 16 to 1365).
        byte[] text = new byte[1350];
        short length = (short) ((data[14] & 0xFF) | ((data[15] & 0xFF) << 8));
        for (short i = 0; i < length && i < 1350; i++)
            text[i] = data[16 + i];
        return text;
    }

    public short getNvDataRdResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The FetchComplete reply holds this length at 2 to 5, after the result. The request setter
     * putFetchCompleteLength puts the length at 0 to 3 instead.
     */
    public int getFetchCompleteLength() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The WarnRec reply has the result at 0 to 1, a count byte at 2, the index at 3 to 4, a time
     * byte at 5 and records from 6.
     */
    public short getWarnRecResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * This follows the result code that getNewNvIdResult reads at 0 to 1.
     */
    public short getNewNvId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * These bytes are also the alarm count that getFetchReportData reads.
     */
    public short getFetchReportId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count comes from bytes 4 to 5, and the smaller of that count and 41 Alarm records of 24
     * bytes are parsed from 6. Count 2 parses at 6 and 30, and the 41st would start at 966. The
     * array is always 41 long with null past the count; a zero or negative count parses none.
     */
    public Alarm[] getFetchReportData() {
        Alarm[] alarms = new Alarm[41];
        short alarmCount = (short) ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
        for (byte i = 0; i < alarmCount && i < 41; i++) {
            alarms[i] = new Alarm();
            alarms[i].parse(data, 6 + i * 24);
        }
        return alarms;
    }

    /**
     * The SensorStates reply has the result at 0 to 1, 32 ints at 2 to 129 and a long at 130 to
     * 137.
     */
    public short getSensorStatesResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getFetchReadyType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * These bytes are also the entry count used by getFetchSummaryData.
     */
    public short getFetchSummaryId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count comes from bytes 4 to 5, and the smaller of that count and 45 AliasEntry records
     * of 22 bytes are parsed from 6. The 45th starts at 6 + 44 * 22 = 974. Slots past the count
     * stay null, and a negative count parses none.
     */
    public AliasEntry[] getFetchSummaryData() {
        AliasEntry[] entries = new AliasEntry[45];
        short entryCount = (short) ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
        for (byte i = 0; i < entryCount && i < 45; i++) {
            entries[i] = new AliasEntry();
            entries[i].parse(data, 6 + i * 22);
        }
        return entries;
    }

    public short getFirmwareUpdateResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getRdDelNvType() {
        return data[2];
    }

    public byte getWifiStateValue() {
        return data[3];
    }

    /**
     * The CsState reply has the result at 0 to 1, a type at 2, an id or count at 3 to 4, then
     * 4-byte CsInfo items from 5.
     */
    public short getCsStateResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getNvDataDnType() {
        return data[2];
    }

    /**
     * These are the same bytes as getLockEventId, which getCsStateValue uses as its item count.
     */
    public short getCsStateId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The byte at 5 is widened to short with sign extension, so 0xF0 gives -16, not 240.
     */
    public short getWarnRecTime() {
        return data[5];
    }

    /**
     * Parses from offset 3, the same as getParaContentData.
     */
    public ExtendedPacket getNvParaData() {
        ExtendedPacket packet = new ExtendedPacket();
        packet.parse(data, 3);
        return packet;
    }

    public short getCsInfoResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The NvDataRd reply has the result at 0 to 1, this count at 2, a byte at 3 (getNvDataRdIds)
     * and values from 4 via getNvDataRdValues.
     */
    public byte getNvDataRdCount() {
        return data[2];
    }

    /**
     * The ParaContent reply has the result at 0 to 1, an id byte at 2 (getParaContentId) and this
     * packet from 3.
     */
    public ExtendedPacket getParaContentData() {
        ExtendedPacket packet = new ExtendedPacket();
        packet.parse(data, 3);
        return packet;
    }

    /**
     * The LockEvent reply has the result at 0 to 1, a type at 2, the id at 3 to 4, then the time
     * block, count, index and data at 5 to 33.
     */
    public short getLockEventResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getWarnRecCount() {
        return data[2];
    }

    /**
     * The CheckCode reply has the result at 0 to 1, a type at 2 and this code at 3 to 6.
     */
    public int getCheckCode() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getLockStateResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getCsStateType() {
        return data[2];
    }

    /**
     * The edit, share-bind and bind-gw replies all place a GwCp at offset 3, after the result and
     * the type.
     */
    public GwCp getEditGwData() {
        GwCp gwCp = new GwCp();
        gwCp.parse(data, 3);
        return gwCp;
    }

    public short getLockRecordResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getAirkissData() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * These bytes are also the record count for getGwBindData.
     */
    public short getGwBindCode() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[7 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The records vary in length: each ChipSummary.parse returns the offset just past itself,
     * which becomes the start of the next, beginning at 9. The count comes from bytes 7 to 8,
     * capped at 34. If it says 3, summaries 0 to 2 are parsed and 3 to 33 stay null.
     */
    public ChipSummary[] getGwBindData() {
        int offset = 9;
        short summaryCount = (short) ((data[7] & 0xFF) | ((data[8] & 0xFF) << 8));
        ChipSummary[] summaries = new ChipSummary[34];
        for (byte i = 0; i < summaryCount && i < 34; i++) {
            summaries[i] = new ChipSummary();
            offset = summaries[i].parse(data, offset);
        }
        return summaries;
    }

    public short getLockItemResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The ShareCode reply has the result at 0 to 1 and this code at 2 to 5.
     */
    public int getShareCode() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getLockInfoResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getCsInfoType() {
        return data[2];
    }

    public GwCp getShareBindData() {
        GwCp gwCp = new GwCp();
        gwCp.parse(data, 3);
        return gwCp;
    }

    public short getLock12Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getFetchReportType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The parse chains as in getGwBindData: each DataVersionEntry.parse returns the next offset,
     * starting at 4. The count comes from bytes 2 to 3, the same bytes getDataVersionType returns,
     * capped at 83. A zero or negative count gives 83 nulls.
     */
    public DataVersionEntry[] getDataVersion() {
        int offset = 4;
        short entryCount = (short) ((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
        DataVersionEntry[] entries = new DataVersionEntry[83];
        for (short i = 0; i < entryCount && i < 83; i++) {
            entries[i] = new DataVersionEntry();
            offset = entries[i].parse(data, offset);
        }
        return entries;
    }

    public short getLock13Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getFetchSummaryType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getFetchReadyId() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getFetchReadyLength() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[8 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getScanType() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[4 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putCheckCodeKey(byte value) {
        data[0] = value;
    }

    public void putCheckCodeUserId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The id goes after the fetch type at 0 to 1. putFetchMcmdCpId and putFetchAvCpId write the
     * same 2 to 9 range.
     */
    public void putFetchGwCpId(long value) {
        for (short i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The ChInputs request puts this channel number at 0 to 1, then the chunk from 2 via
     * putChInputs.
     */
    public void putChNumber(short value) {
        for (short i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Exactly 30 bytes go to 6 to 35, so a shorter array throws.
     */
    public void putCheckCodeContent(byte[] bytes) {
        for (byte i = 0; i < 30; i++)
            data[6 + i] = bytes[i];
    }

    public short getLock14Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockEventType() {
        return data[2];
    }

    public byte getNvDataDnIndex() {
        return data[3];
    }

    public byte getLicCodeType() {
        return data[4];
    }

    /**
     * The Identifier records chain from offset 5, each parse returning where the next starts. The
     * count is the unsigned byte at 4, the same byte getEditAliasInfoCount returns signed, capped
     * at 42. A count of 200 still parses only 42.
     */
    public Identifier[] getEditAliasInfoData() {
        int offset = 5;
        int identifierCount = data[4] & 0xFF;
        Identifier[] ids = new Identifier[42];
        for (byte i = 0; i < identifierCount && i < 42; i++) {
            ids[i] = new Identifier();
            offset = ids[i].parse(data, offset);
        }
        return ids;
    }

    public short getLock15Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getLock16Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The 32 little-endian ints are read with ints[i] at 2 + 4i through 5 + 4i, so ints[0] comes
     * from 2 to 5 and ints[31] from 126 to 129. Each element of the new array starts at zero, so
     * the ORs build it byte by byte.
     */
    public int[] getSensorStatesCount() {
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
     * read by getSensorStatesCount (2 + 32 * 4 = 130).
     */
    public long getSensorStatesData() {
        long pin = 0;
        for (byte i = 0; i < 8; i++) {
            // The long cast comes before the shift, for the same reason as in getLoginUserId.
            pin |= (((long) data[130 + i] & 0xFF) << (8 * i));
        }
        return pin;
    }

    public short getLock17Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getLockAckResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockStateType() {
        return data[2];
    }

    /**
     * A fresh CsInfo gets first from bytes 3 to 4 and second from 5 to 6, ORed one byte at a time
     * into its fields.
     */
    public CsInfo getCsInfo() {
        CsInfo csInfo = new CsInfo();
        for (byte i = 0; i < 2; i++) {
            csInfo.first |= (data[3 + i] & 0xFF) << (8 * i);
        }
        for (byte i = 0; i < 2; i++) {
            csInfo.second |= (data[5 + i] & 0xFF) << (8 * i);
        }
        return csInfo;
    }

    public short getLock21Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockSubCmd() {
        return data[2];
    }

    /**
     * The id at 3 to 4 doubles as the item count in getCsStateValue.
     */
    public short getLockEventId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The count comes from bytes 3 to 4 and is clamped to 0 to 250, and the items are 4 bytes each
     * from 5. Unlike the other list readers, the array has exactly count entries and none is null.
     * Count 3 gives items at 5, 9 and 13, count -7 gives an empty array, and count 400 gives 250
     * items, the last at 1001 to 1004.
     */
    public CsInfo[] getCsStateValue() {
        short itemCount = getLockEventId();
        if (itemCount > 250) itemCount = 250;
        if (itemCount < 0) itemCount = 0;
        CsInfo[] items = new CsInfo[itemCount];
        for (short i = 0; i < itemCount; i++) {
            items[i] = new CsInfo();
            items[i].parse(data, 5 + 4 * i);
        }
        return items;
    }

    public short getLock22Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockItemType() {
        return data[2];
    }

    /**
     * Lock report frames have no result code: a type byte at 0, the id at 1 to 2, a byte at 3,
     * then a record from 4 in the record and event variants.
     */
    public byte getLockReportType() {
        return data[0];
    }

    public short getLockReportId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[1 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getNvDataRdIds() {
        return data[3];
    }

    public short getLock23Result() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockInfoType() {
        return data[2];
    }

    /**
     * The LockRecord report has an id byte at 0, the type at 1 to 2, a time byte at 3 and a
     * FingerRecord from 4.
     */
    public byte getLockRecordReportId() {
        return data[0];
    }

    public short getLockRecordReportType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[1 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * All 41 StatusRecord slots are parsed from offset 6, with offsets chained through the value
     * each parse returns. Every slot is non-null, and the count byte at 2 that getWarnRecCount
     * returns is not consulted here.
     */
    public StatusRecord[] getWarnRecData() {
        int offset = 6;
        StatusRecord[] records = new StatusRecord[41];
        for (byte i = 0; i < 41; i++) {
            records[i] = new StatusRecord();
            offset = records[i].parse(data, offset);
        }
        return records;
    }

    public short getLockControlResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getParaContentResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getNvParaResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The TmWip reply has the result at 0 to 1, this time at 2 to 5, the count at 6 to 7 and a
     * data byte at 8.
     */
    public int getTmWipTime() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getNewNvIdResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The RpWrSvr reply has the result at 0 to 1, this type at 2 to 5, the id at 6 to 9 and the
     * data at 10 to 11.
     */
    public int getRpWrSvrType() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getRpWrSvrId() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getRpWrSvrData() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[10 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getFetchReadyResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock12Type() {
        return data[2];
    }

    public GwCp getBindGwData() {
        GwCp gwCp = new GwCp();
        gwCp.parse(data, 3);
        return gwCp;
    }

    public short getFetchDataResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock13Type() {
        return data[2];
    }

    public short getFetchCompleteResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock14Type() {
        return data[2];
    }

    public short getFetchReportResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getFetchSummaryResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock15Type() {
        return data[2];
    }

    /**
     * The AliasInfo reply has the result at 0 to 1 and a type at 2. Byte 3 is read by this method,
     * by getAliasData and as the token count in getAliasInfoData.
     */
    public byte getAliasInfoId() {
        return data[3];
    }

    public short getDataVersionResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock16Type() {
        return data[2];
    }

    public byte getAliasData() {
        return data[3];
    }

    /**
     * The Token parse chains from 4, with the count from the unsigned byte at 3, capped at 10. A
     * byte of 0xFF means 255 but still parses only 10 tokens.
     */
    public Token[] getAliasInfoData() {
        Token[] tokens = new Token[10];
        int offset = 4;
        int tokenCount = data[3] & 0xFF;
        for (byte i = 0; i < tokenCount && i < 10; i++) {
            tokens[i] = new Token();
            offset = tokens[i].parse(data, offset);
        }
        return tokens;
    }

    public short getShareCodeResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock17Type() {
        return data[2];
    }

    public int getScanIp() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[8 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putGwBindSubCmd(byte value) {
        data[0] = value;
    }

    /**
     * The int goes at 1 to 4, after the type that putGwCpWrType writes at 0.
     */
    public void putGwCpWrId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putGwBindListBegin(long value) {
        for (byte i = 0; i < 8; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The two-byte type goes at 0 to 1.
     */
    public void putFetchXxType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putRegisterAccount(byte[] bytes) {
        // Copies at most 30 bytes to offsets 5 to 34. A shorter array leaves the remaining bytes
        // as they were. They are not zeroed as in putOldPass.
        for (byte i = 0; i < bytes.length && i < 30; i++) {
            data[5 + i] = bytes[i];
        }
    }

    public byte getLicCodeData() {
        return data[5];
    }

    public short getLock13Count() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock13Index() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at 8, which getLock12Index returns signed. Up to 41 CardUser
     * records of 24 bytes are parsed from 9: count 2 parses at 9 and 33, and the 41st would start
     * at 969. The remaining slots stay null.
     */
    public CardUser[] getLock12Data() {
        short recordCount = (short) (data[8] & 0xFF);
        CardUser[] cards = new CardUser[41];
        for (short i = 0; i < recordCount && i < cards.length; i++) {
            cards[i] = new CardUser();
            cards[i].parse(data, 9 + i * 24);
        }
        return cards;
    }

    public short getShareBindResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockAckType() {
        return data[2];
    }

    public short getLockInfoId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock12Time() {
        return data[5];
    }

    public short getLock14Count() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock14Index() {
        return data[8];
    }

    /**
     * The 46-byte records start at 9, up to 41 of them. The third condition stops before a record
     * that would end past the frame: at i = 29 the end is 9 + 30 * 46 = 1389, so it parses; at i =
     * 30 the end would be 1435 > 1420, so it stops. At most 30 records are read, and slots 30 to
     * 40 stay null.
     */
    public UserRecord[] getLock13Data() {
        short recordCount = (short) (data[8] & 0xFF);
        UserRecord[] recs = new UserRecord[41];
        for (short i = 0; i < recordCount && i < recs.length && 9 + (i + 1) * 46 <= data.length; i++) {
            recs[i] = new UserRecord();
            recs[i].parse(data, 9 + i * 46);
        }
        return recs;
    }

    public short getEditMcmdResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock21Type() {
        return data[2];
    }

    public short getLock12Id() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock13Time() {
        return data[5];
    }

    public short getLock15Count() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock15Index() {
        return data[8];
    }

    /**
     * The AuthBlock records are 37 bytes each from 9, with the count from the unsigned byte at 8,
     * capped at 27. The 27th starts at 971.
     */
    public AuthBlock[] getLock14Data() {
        int recordCount = data[8] & 0xFF;
        AuthBlock[] blocks = new AuthBlock[27];
        for (int i = 0; i < recordCount && i < blocks.length; i++) {
            blocks[i] = new AuthBlock();
            blocks[i].parse(data, 9 + i * 37);
        }
        return blocks;
    }

    public short getChangePassResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock22Type() {
        return data[2];
    }

    public short getLock13Id() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock14Time() {
        return data[5];
    }

    public short getLock21Count() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock21Index() {
        return data[8];
    }

    /**
     * The LockRecRecord records are 44 bytes each from 9, with the count from the unsigned byte at
     * 8, capped at 22. The 22nd starts at 933.
     */
    public LockRecRecord[] getLock15Data() {
        int recordCount = data[8] & 0xFF;
        LockRecRecord[] records = new LockRecRecord[22];
        for (int i = 0; i < recordCount && i < records.length; i++) {
            records[i] = new LockRecRecord();
            records[i].parse(data, 9 + i * 44);
        }
        return records;
    }

    /**
     * This reads 0 to 1, the slot that carries the result code in the other replies.
     */
    public short getGwBindList() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getEditAliasInfoId() {
        return data[3];
    }

    /**
     * The FingerRecord starts at 4, after the id byte at 0, the type at 1 to 2 and the time byte
     * at 3.
     */
    public FingerRecord getLockRecordReportData() {
        FingerRecord rec = new FingerRecord();
        rec.parse(data, 4);
        return rec;
    }

    public short getAliasInfoResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock23Type() {
        return data[2];
    }

    public byte getLockEventReportId() {
        return data[0];
    }

    public short getLockEventReportType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[1 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockReportData() {
        return data[3];
    }

    /**
     * In the event report the CardUser starts at 4, the same place getLockRecordReportData parses
     * its FingerRecord.
     */
    public CardUser getLockEventReportData() {
        CardUser rec = new CardUser();
        rec.parse(data, 4);
        return rec;
    }

    public short getAliasResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLockControlType() {
        return data[2];
    }

    public short getLock14Id() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * The UserRecord starts at 5, after the result at 0 to 1, the type at 2 and the id at 3 to 4
     * (getLockInfoId).
     */
    public UserRecord getLockInfoData() {
        UserRecord rec = new UserRecord();
        rec.parse(data, 5);
        return rec;
    }

    public short getEditAliasInfoResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getParaContentId() {
        return data[2];
    }

    public short getLock15Id() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * A new two-byte copy of 5 to 6 is returned, so changing the result leaves data untouched.
     * These bytes follow the ack id at 3 to 4.
     */
    public byte[] getLockAckData() {
        byte[] subarray = new byte[2];
        for (byte i = 0; i < 2; i++) {
            subarray[i] = data[5 + i];
        }
        return subarray;
    }

    public short getEditAliasResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getNvParaType() {
        return data[2];
    }

    public short getLockAckId() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getLock15Time() {
        return data[5];
    }

    /**
     * This count sits at 6 to 7, between the time at 2 to 5 and the data byte at 8.
     */
    public short getTmWipCount() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[6 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getTmWipData() {
        return data[8];
    }

    /**
     * The count is the unsigned byte at 8, capped at 41. Records are 24 bytes from offset 9, the
     * same stride as getLock12Data.
     */
    public FingerRecord[] getLock21Data() {
        short recordCount = (short) (data[8] & 0xFF);
        FingerRecord[] records = new FingerRecord[41];
        for (short i = 0; i < recordCount && i < records.length; i++) {
            records[i] = new FingerRecord();
            records[i].parse(data, 9 + i * 24);
        }
        return records;
    }

    public short getTmWipResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getShareBindGwId() {
        return data[2];
    }

    public short getLock21Id() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getScanPort() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[12 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putParaContentSubCmd(byte value) {
        data[0] = value;
    }

    /**
     * The int goes at 55 to 58, right after the 20 password bytes at 35 to 54. putResetCode uses
     * the same slot.
     */
    public void putRegisterCode(int value) {
        for (byte i = 0; i < 4; i++) {
            data[55 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The ParaContent request has the subcommand at 0, the id at 1 to 4, the ppty at 5 to 6, the
     * index at 7 to 8, this time at 9 to 16 and the length at 17 to 18.
     */
    public void putParaContentTime(long value) {
        for (byte i = 0; i < 8; i++) {
            data[9 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putChLearnNo(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putRegisterPass(byte[] bytes) {
        // Up to 20 bytes at 35 to 54, which ends just before the int written by putRegisterCode at 55
        // to 58. Unwritten bytes keep their old values.
        for (byte i = 0; i < bytes.length && i < 20; i++) {
            data[35 + i] = bytes[i];
        }
    }

    public byte getEditMcmdType() {
        return data[2];
    }

    /**
     * The nine bytes at 3 to 11 are the same span that putLock22First fills in a request.
     */
    public byte[] getLock17Data() {
        byte[] trailer = new byte[9];
        for (int i = 0; i < trailer.length; i++) {
            trailer[i] = data[3 + i];
        }
        return trailer;
    }

    public short getGwWipResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getAliasInfoType() {
        return data[2];
    }

    public short getRegisterResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getAliasType() {
        return data[2];
    }

    public short getLoginResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getEditAliasInfoType() {
        return data[2];
    }

    public short getLogoutResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getEditAliasType() {
        return data[2];
    }

    /**
     * The index sits at 3 to 4, between the count byte at 2 and the time byte at 5.
     */
    public short getWarnRecIndex() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[3 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Copies bytes 5 to 24. getLockEventCount, getLockEventIndex (26 to 29) and getLockEventData (30 to 33) continue
     * directly after it.
     */
    public byte[] getLockEventTime() {
        byte[] block20 = new byte[20];
        for (byte i = 0; i < 20; i++) {
            block20[i] = data[5 + i];
        }
        return block20;
    }

    public byte getLockEventCount() {
        return data[25];
    }

    public int getLockEventIndex() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[26 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public int getLockEventData() {
        int value = 0;
        for (byte i = 0; i < 4; i++) {
            value |= ((data[30 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public short getGwBindResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public byte getBindGwType() {
        return data[2];
    }

    public short getBindGwResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putAliasTypeValue(byte value) {
        data[1] = value;
    }

    /**
     * putNvId, putParaContentId, putGwBindId, putRegisterUserId and others write the same bytes 1
     * to 4, so a later call overwrites an earlier one.
     */
    public void putNvParaId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The time goes at 7 to 14, after the ppty at 5 to 6.
     */
    public void putNvParaTime(long value) {
        for (byte i = 0; i < 8; i++) {
            data[7 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * This goes after putChLearnNo at 0 to 1. putChLearnTime then fills 4 to 11 and putChLearnCode
     * 12 to 13.
     */
    public void putChLearnType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The reset request matches the register layout: key at 0, user id at 1 to 4, up to 30 account
     * bytes at 5 to 34, up to 20 password bytes at 35 to 54, and the code at 55 to 58. Bytes not
     * written keep their earlier values.
     */
    public void putResetAccount(byte[] bytes) {
        for (byte i = 0; i < bytes.length && i < 30; i++) {
            data[5 + i] = bytes[i];
        }
    }

    public short getDataVersionType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLockCommandSubCmd(byte value) {
        data[0] = value;
    }

    public void putResetCode(int value) {
        for (byte i = 0; i < 4; i++) {
            data[55 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The Mcmd id goes at 1 to 8, between the type at 0 and the root byte at 9.
     */
    public void putMcmdId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchStatus(short value) {
        for (byte i = 0; i < 2; i++) {
            data[12 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putResetPass(byte[] bytes) {
        for (byte i = 0; i < bytes.length && i < 20; i++) {
            data[35 + i] = bytes[i];
        }
    }

    public byte getEditAliasInfoCount() {
        return data[4];
    }

    public void putLock23SubCmd(byte value) {
        data[0] = value;
    }

    public void putNvId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The gw id goes at 4 to 11, after the 32-bit type that putShareCodeType writes at 0 to 3.
     */
    public void putShareCodeGwId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putNvDataUpSet(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putLoginAccount(byte[] bytes) {
        // Exactly 30 bytes at 1 to 30. putLoginPass starts on the next byte.
        for (byte i = 0; i < 30; i++) {
            data[1 + i] = bytes[i];
        }
    }

    public byte getLock21Time() {
        return data[5];
    }

    public void putLock16SubCmd(byte value) {
        data[0] = value;
    }

    public void putTmWipFrom(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The user id goes at 0 to 7, followed by the old password that putOldPass writes at 8 to 37.
     */
    public void putUserId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The TmWip request puts the start at 0 to 3 and this max at 4 to 5.
     */
    public void putTmWipMax(short value) {
        for (byte i = 0; i < 2; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Twenty bytes go at 31 to 50, after the 30-byte account, so the array must have at least 20
     * entries.
     */
    public void putLoginPass(byte[] bytes) {
        for (byte i = 0; i < 20; i++) {
            data[31 + i] = bytes[i];
        }
    }

    public short getCheckCodeResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLock22SubCmd(byte value) {
        data[0] = value;
    }

    public void putGwBindId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putNvDataDnValue(long value) {
        for (byte i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The GwWip request puts this max at 0 to 1, then the times from 2 via putGwWipTimes.
     */
    public void putGwWipMax(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The cancel request has the same layout as login: key at 0, exactly 30 account bytes at 1 to
     * 30, then putCancelPass at 31 to 50.
     */
    public void putCancelAccount(byte[] bytes) {
        for (byte i = 0; i < 30; i++) {
            data[1 + i] = bytes[i];
        }
    }

    public short getPasswordResetResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putRegisterKey(byte value) {
        data[0] = value;
    }

    /**
     * The method takes an int but writes only its low 16 bits, at 17 to 18. 70000 (0x11170) is
     * stored as 0x1170 and reads back as 4464.
     */
    public void putParaContentLength(int value) {
        for (byte i = 0; i < 2; i++) {
            data[17 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchMcmdCpId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Bytes 166 to 167 are a fixed slot that does not depend on NvControlPoint.SIZE. If putNvInfo
     * copies more than 165 bytes, whichever call runs second decides these two bytes.
     */
    public void putNvInfoPpty(short value) {
        for (byte i = 0; i < 2; i++) {
            data[166 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putCancelPass(byte[] bytes) {
        for (byte i = 0; i < 20; i++) {
            data[31 + i] = bytes[i];
        }
    }

    public byte getCheckCodeType() {
        return data[2];
    }

    public void putLoginKey(byte value) {
        data[0] = value;
    }

    public void putParaContentId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchAvCpId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putNvParaPpty(short value) {
        for (byte i = 0; i < 2; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * All 30 bytes at 8 to 37 are written every time: array entries first, zeros after them, and a
     * longer array is cut at 30. An empty array zeroes the whole field.
     */
    public void putOldPass(byte[] bytes) {
        for (short i = 0; i < 30; i++) {
            if (i < bytes.length) {
                data[8 + i] = bytes[i];
            } else {
                data[8 + i] = 0;
            }
        }
    }

    public byte getLockRecordReportTime() {
        return data[3];
    }

    public void putNvDataRdCount(byte value) {
        data[0] = value;
    }

    public void putBindCode(int value) {
        for (byte i = 0; i < 4; i++) {
            data[9 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The ShareBind request puts this code at 0 to 7 and the id from putShareBindId at 8 to 11.
     */
    public void putShareBindCode(long value) {
        for (short i = 0; i < 8; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putNvPpty(short value) {
        for (byte i = 0; i < 2; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putNewPass(byte[] bytes) {
        // Twenty bytes at 38 to 57, zero-padded. The field starts right after the putOldPass
        // range.
        for (short i = 0; i < 20; i++) {
            if (i < bytes.length) {
                data[38 + i] = bytes[i];
            } else {
                data[38 + i] = 0;
            }
        }
    }

    /**
     * The length is count times (term + 3), where the count is the unsigned byte at 3 and the term
     * the signed byte at 2. Term 5 with count 10 copies 80 bytes from 4. A term below -3 makes the
     * product negative, so nothing is copied. The copy stops at 1000 bytes, reaching index 1003.
     */
    public Item getNvDataDnValue() {
        Item item = new Item();
        int length = (data[3] & 0xFF) * (data[2] + 3);
        for (short i = 0; i < length && i < 1000; i++)
            item.data[i] = data[4 + i];
        return item;
    }

    public void putAliasTypeSubCmd(byte value) {
        data[0] = value;
    }

    public void putRegisterUserId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putGwCpWrTime(long value) {
        for (byte i = 0; i < 8; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putParaContentIndex(short value) {
        for (byte i = 0; i < 2; i++) {
            data[7 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putConfirmPass(byte[] bytes) {
        // Twenty bytes at 58 to 77, zero-padded. The field follows the putNewPass range.
        for (short i = 0; i < 20; i++) {
            if (i < bytes.length) {
                data[58 + i] = bytes[i];
            } else {
                data[58 + i] = 0;
            }
        }
    }

    public byte getChLearnResult() {
        return data[0];
    }

    public void putLockControlSubCmd(byte value) {
        data[0] = value;
    }

    public void putShareCodeType(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putAvId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putParaContentPpty(short value) {
        for (byte i = 0; i < 2; i++) {
            data[5 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Exactly three bytes go at 3 to 5, after the id at 1 to 2.
     */
    public void putLockData(byte[] bytes) {
        for (byte i = 0; i < 3; i++) {
            data[3 + i] = bytes[i];
        }
    }

    public byte getNvDataUpCount() {
        return data[1];
    }

    public void putResetKey(byte value) {
        data[0] = value;
    }

    public void putFetchAccepted(int value) {
        for (byte i = 0; i < 4; i++) {
            data[8 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putBindGwId(long value) {
        for (byte i = 0; i < 8; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchNvParaType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Exactly nine bytes go at 6 to 14, so the array needs at least nine entries.
     */
    public void putLock16Data(byte[] bytes) {
        for (byte i = 0; i < 9; i++) {
            data[6 + i] = bytes[i];
        }
    }

    public Item getNvDataUpData() {
        Item item = new Item();
        // Same rule as getNvDataDnValue, shifted two bytes down: the count is at 1, the signed term at 0,
        // and the copy starts at offset 2.
        int length = (data[1] & 0xFF) * (data[0] + 3);
        for (short i = 0; i < length && i < 1000; i++)
            item.data[i] = data[2 + i];
        return item;
    }

    public void putBindRole(byte value) {
        data[13] = value;
    }

    /**
     * The Nv para fetch puts the type at 0 to 1, this id at 2 to 5 and the ppty from
     * putFetchNvParaPpty at 6 to 7.
     */
    public void putFetchNvParaId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putChLearnTime(long value) {
        for (byte i = 0; i < 8; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchMcmdCpType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * Up to nine bytes go at 3 to 11, and a shorter array leaves the rest untouched.
     * putLock22Second continues at 12.
     */
    public void putLock22First(byte[] bytes) {
        for (byte i = 0; i < bytes.length && i < 9; i++) {
            data[3 + i] = bytes[i];
        }
    }

    public short getAirkissResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putCancelKey(byte value) {
        data[0] = value;
    }

    public void putFetchNvCpId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putGwBindListNext(long value) {
        for (byte i = 0; i < 8; i++) {
            data[12 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putWarnRecCount(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putLock22Second(byte[] bytes) {
        // The target is 3 + 9 = 12, the byte after the range of putLock22First, so up to 9 bytes
        // fill 12 to 20.
        for (byte i = 0; i < bytes.length && i < 9; i++) {
            data[3 + 9 + i] = bytes[i];
        }
    }

    public byte getAirkissType() {
        return data[2];
    }

    public void putLock12SubCmd(byte value) {
        data[0] = value;
    }

    /**
     * The type goes at 0 to 3. The reply gives the result at 0 to 1 and the new id at 2 to 3.
     */
    public void putNewNvIdType(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * This writes a short to 0 to 1, while the reply reader getChLearnResult reads only byte 0.
     */
    public void putChLearnResult(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putLock23Data(byte[] bytes) {
        for (byte i = 0; i < 9; i++) {
            data[4 + i] = bytes[i];
        }
    }

    public byte getLockEventReportTime() {
        return data[3];
    }

    public void putGwTypeSubCmd(byte value) {
        data[0] = value;
    }

    public void putFetchTarget(int value) {
        for (byte i = 0; i < 4; i++) {
            data[4 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchNvCpType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public Item getNvDataRdValues() {
        Item item = new Item();
        // Same layout and limits as getNvDataDnValue: the count is at 3, the signed term at 2, and the copy
        // starts at 4.
        int length = (data[3] & 0xFF) * (data[2] + 3);
        for (short i = 0; i < length && i < 1000; i++)
            item.data[i] = data[4 + i];
        return item;
    }

    public void putAliasRequestType(byte value) {
        data[0] = value;
    }

    public void putShareBindId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[8 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The index goes at 6 to 7, after the alias id at 2 to 5.
     */
    public void putAliasIndex(short value) {
        for (byte i = 0; i < 2; i++) {
            data[6 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The GwReport frame has this type at 0 to 1 and 1000 data bytes at 2 to 1001.
     */
    public short getGwReportType() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLock17SubCmd(byte value) {
        data[0] = value;
    }

    public void putFetchCompleteLength(int value) {
        for (byte i = 0; i < 4; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchAvCpType(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * These bytes are also the record count for getGwWipData.
     */
    public short getGwWipCount() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[2 + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLock13SubCmd(byte value) {
        data[0] = value;
    }

    public void putResetUserId(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putChLearnCode(short value) {
        for (byte i = 0; i < 2; i++) {
            data[12 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * This reads the same bytes 0 to 1 that putRpWrSvrResult writes, so a value set through that
     * setter reads back unchanged.
     */
    public short getRpWrSvrResult() {
        short value = 0;
        for (byte i = 0; i < 2; i++) {
            value |= ((data[0 + i + 0] & 0xFF) << (8 * i));
        }
        return value;
    }

    public void putLock14SubCmd(byte value) {
        data[0] = value;
    }

    /**
     * The length goes at 13 to 16, between the time at 5 to 12 and the port at 17 to 18.
     */
    public void putGwCpWrLength(int value) {
        for (byte i = 0; i < 4; i++) {
            data[13 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putSensorStatesNo(short value) {
        for (short i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putAvPass(byte value) {
        data[9] = value;
    }

    public void putGwTypeValue(int value) {
        for (byte i = 0; i < 4; i++) {
            data[1 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putGwCpWrPort(short value) {
        for (byte i = 0; i < 2; i++) {
            data[17 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * A fresh 1000-byte copy of 2 to 1001 is returned every time; no length field is read to
     * shorten it.
     */
    public byte[] getGwReportData() {
        byte[] byte1000 = new byte[1000];
        for (int i = 0; i < 1000; i++) {
            byte1000[i] = data[2 + i];
        }
        return byte1000;
    }

    public byte getNvDataUpType() {
        return data[0];
    }

    public void putLock21SubCmd(byte value) {
        data[0] = value;
    }

    /**
     * The serial goes at 361 to 364, far past the key at 10 to 13. No Mcmd setter writes bytes 14
     * to 360.
     */
    public void putMcmdSerial(int value) {
        for (byte i = 0; i < 4; i++) {
            data[361 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putRpWrSvrResult(short value) {
        for (byte i = 0; i < 2; i++) {
            data[0 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    /**
     * The packet is parsed from 1, right after the result byte at 0 that getChLearnResult reads.
     */
    public ExtendedPacket getChLearnData() {
        ExtendedPacket packet = new ExtendedPacket();
        packet.parse(data, 1);
        return packet;
    }

    public void putLock15SubCmd(byte value) {
        data[0] = value;
    }

    public void putMcmdKey(int value) {
        for (byte i = 0; i < 4; i++) {
            data[10 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }

    public void putFetchNvParaPpty(short value) {
        for (byte i = 0; i < 2; i++) {
            data[6 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }
}
