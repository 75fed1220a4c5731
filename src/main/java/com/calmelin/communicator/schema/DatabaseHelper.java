/*
 * Keeps the app's packet-class records and account entries in one SQLite file and turns them back
 * into those objects. Most types are stored field by field in named columns, while GwCp,
 * NvControlPoint, CmdSender and AvInfo are stored as a blob beside plain key columns, which parse
 * later reverses. Most loads add to a caller's list and return a count, inserts return the new row
 * id, and updates and deletes return the rows affected. A single DATA_VERSION row keyed Version 1
 * holds eleven counters addressed by type codes 0 to 10, and insertDataVersion must create it
 * before updateDataVersion can change it.
 */
package com.calmelin.communicator.schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.AccountInfo;

import java.util.ArrayList;

/**
 * Every method opens the database itself and closes (releases) it before returning. Methods wrapped in try/catch report failure as 0, -1 or null instead of throwing.
 * The others let SQLite exceptions reach the caller.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Read once when the class loads, and it only decides whether onCreate and onUpgrade write to
     * Logcat.
     */
    private static final boolean debug =DebugFlags.debug;
    public DatabaseHelper(Context context) {
        // The file is at schema version 6. Raising the number needs a matching case in onUpgrade,
        // because that switch creates the tables each version introduced.
        super(context, "JPLRemoteControl.db", null, 6);
    }

    // CommHelper calls in from its receive thread and the UI thread at once: each caller holds its
    // own reference, so one method's close() cannot close the shared database under another.
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The base class keeps one connection and on first use opens or creates the file, running
        // onCreate or onUpgrade. The reference taken next is the one each data method gives back
        // with close(), so those calls only lower the count and leave the base helper's own
        // reference in place.
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Same reference counting as getWritableDatabase. The base class normally hands back the same
     * connection it uses for writes, so reads and writes share it.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Runs only when the file does not exist yet, and the base class then records version 6
     * directly without calling onUpgrade. A fresh install therefore gets only the tables in the
     * DbSchema lists, so a table added through onUpgrade must also appear there for new installs
     * to have it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if(debug){
            Log.d("DataBase", "DataBase onCreate");
        }
        // Statements run in list order, core tables before device tables. The base class runs
        // onCreate inside a transaction, so an exception from any execSQL rolls all of them back
        // and the open fails.
        ArrayList<String> coreSqls = DbSchema.getCoreTableSqls();
        for(int index = 0; index < coreSqls.size(); index++){
            db.execSQL(coreSqls.get(index));
        }

        ArrayList<String> deviceSqls = DbSchema.getDeviceTableSqls();
        for(int j = 0; j < deviceSqls.size(); j++){
            db.execSQL(deviceSqls.get(j));
        }

    }

    /**
     * Steps one version at a time from oldVersion + 1 to newVersion, creating what each version
     * added. From 1 to 6 it runs the cases for 2, 5 and 6, while 3 and 4 have no case and create
     * nothing. From 5 to 6 only AVCP_TABLE is created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(debug){
            Log.d("DataBase", "DataBase onUpgrade");
        }
        for (int version = oldVersion + 1; version <= newVersion; version++) {
        // Reset on every pass, so a version without a case runs no statement instead of repeating
        // the previous one.
        String sqlCmd = null;
        switch(version) {
            case 2:
                sqlCmd = "create table NVDATA_TABLE (id integer primary key autoincrement, " +
                        "GwId interger, NvId short, NvData long)";
                break;
            case 5:
                // Formats to varchar(360). SQLite does not enforce that length, and a blob put
                // into a column declared as text is stored as a blob.
                sqlCmd = String.format("create table MCMDCP_TABLE (id integer primary key autoincrement, "+
                                "UserId long, McmdId byte, McmdCp " +
                                "varchar(%d))",
                        (short) 360);
                break;
            case 6:
                // Same pattern for AVCP_TABLE, giving varchar(354).
                sqlCmd = String.format("create table AVCP_TABLE (id integer primary key autoincrement, "+
                                "UserId long, AvId byte, AvCp " +
                                "varchar(%d))",
                        354);
                break;
        }
        // execSQL runs inside the base class's upgrade transaction, so a failing statement undoes
        // every version step of this open.
        if(sqlCmd != null){
            db.execSQL(sqlCmd);
        }
        }
    }

    /**
     * The Name, Hint and Image columns hold the name, hint and image bytes.
     * loadSubType reads them back into the same fields.
     */
    public long insertSubType(HashBlock subTypeInfo) {
        // Each value goes in as it is. SQLiteDatabase.insert reports a rejected row as -1 instead
        // of throwing, so callers must check for -1 rather than catch.
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("SubType", subTypeInfo.subType);
        newRecord.put("Name", subTypeInfo.name);
        newRecord.put("SubPp", subTypeInfo.subPp);
        newRecord.put("Cp", subTypeInfo.cp);
        newRecord.put("Hint", subTypeInfo.hint);
        newRecord.put("Image", subTypeInfo.image);

        // The result is the new row's rowid.
        long deviceId = sqlite.insert("SUBTYPE_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Stores one ChType/NvType/SubType triple. deleteChNv removes a row only when all three match,
     * and loadChNv returns every stored triple.
     */
    public long insertChNv(Alarm paramAlarm) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("ChType", paramAlarm.chType);
        newRecord.put("NvType", paramAlarm.nvType);
        newRecord.put("SubType", paramAlarm.subType);

        long deviceId = sqlite.insert("CHNV_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Writes the version row from a list whose element 0 is skipped. Version is stored as 1, the
     * key queryDataVersion and updateDataVersion look up. Elements 1 to 10 go to Gw through
     * SubType, in the same order as their type codes. A list shorter than 11 returns -1 without
     * opening the database, and entries past index 10 are ignored.
     */
    public long insertDataVersion(ArrayList<Short> dataList) {
        long ret = -1;
        if (dataList.size() >= 11) {
            SQLiteDatabase sqlite = getWritableDatabase();
            ContentValues newRecord = new ContentValues();
            int curIndex = 0;
            // Fixed at 1 rather than taken from the list. The increment that follows steps past
            // element 0, so Gw reads element 1.
            newRecord.put("Version", 1);
            curIndex++;
            newRecord.put("Gw", dataList.get(curIndex));
            curIndex++;
            newRecord.put("Nv", dataList.get(curIndex));
            curIndex++;
            newRecord.put("NvPara", dataList.get(curIndex));
            curIndex++;
            newRecord.put("Gp", dataList.get(curIndex));
            curIndex++;
            newRecord.put("ChType", dataList.get(curIndex));
            curIndex++;
            newRecord.put("NvType", dataList.get(curIndex));
            curIndex++;
            newRecord.put("AbType", dataList.get(curIndex));
            curIndex++;
            newRecord.put("ChNv", dataList.get(curIndex));
            curIndex++;
            newRecord.put("NvAb", dataList.get(curIndex));
            curIndex++;
            newRecord.put("SubType", dataList.get(curIndex));
            // For example, dataList.get(10) is stored in SubType, which matches type code 10.
            ret = sqlite.insert("DATA_VERSION", null, newRecord);
            sqlite.close();
        }
        return ret;
    }

    /**
     * Adds a row for the GwId/NvId pair without looking for an existing one. NVDATA_TABLE as
     * onUpgrade creates it has no uniqueness on the pair, so a second insert leaves two rows.
     */
    public long insertNvData(int gwId, short nvId, long nvData) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("GwId", gwId);
        newRecord.put("NvId", nvId);
        newRecord.put("NvData", nvData);

        long deviceId = sqlite.insert("NVDATA_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Looks up the NvData for one GwId/NvId pair and reports it through nvPara[0], which is
     * written only when a row is found. On false the slot keeps whatever the caller put there. The
     * ids are bound as decimal text, so gwId 12 and nvId 3 become "12" and "3".
     */
    public boolean loadNvData(int gwId, short nvId, long[] nvPara) {
        SQLiteDatabase sqlite = getReadableDatabase();
        String[] columns = {"GwId", "NvId", "NvData"};
        String selection = "GwId=? and NvId=?";
        String[] selectionArgs = {gwId + "", nvId + ""};
        Cursor cursor = sqlite.query("NVDATA_TABLE", columns, selection, selectionArgs, null,
                null, null);
        boolean hasRecord;
        // Only the first matching row is read, even if several share the pair.
        if (cursor.moveToNext()) {
            hasRecord = true;
            nvPara[0] = cursor.getLong(cursor.getColumnIndex("NvData"));
        } else {
            hasRecord = false;
        }
        cursor.close();
        sqlite.close();
        return hasRecord;
    }

    /**
     * Overwrites NvData for the pair and returns the number of rows changed. A result of 0 means
     * no row existed, which is the case insertNvData covers. GwId and NvId are written back with
     * the values they were matched on.
     */
    public int updateNvData(int gwId, short nvId, long nvData) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("GwId", gwId);
        structValue.put("NvId", nvId);
        structValue.put("NvData", nvData);

        int ret = sqlite.update("NVDATA_TABLE", structValue, "GwId=? and NvId=?",
                new String[]{gwId + "", nvId + ""});
        sqlite.close();
        return ret;
    }

    /**
     * A null where clause removes every row of NVPARA_TABLE.
     */
    public int clearNvPara() {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("NVPARA_TABLE", null, null);
        sqlite.close();
        return ret;
    }

    /**
     * Removes only rows whose NvData also matches. The two-argument overload further down instead
     * drops every NvData for the pair.
     */
    public int deleteNvPara(int gwId, short nvId, long nvData) {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("NVPARA_TABLE",
                "GwId=? and NvId=? and NvData=?",
                new String[]{gwId + "", nvId + "", nvData + ""});
        sqlite.close();
        return ret;
    }

    public int clearGwCp() {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("GWCP_TABLE", null, null);
        sqlite.close();
        return ret;
    }

    /**
     * Removes the GWCP_TABLE rows for one GwId. Any exception, including a failure to open the
     * file, is printed and reported as 0, the same value as no matching row.
     */
    public int deleteGwCp(int gwId) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();

            ret = sqlite.delete("GWCP_TABLE",
                    "GwId=?",
                    new String[]{gwId + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Columns match what loadGwCp reads: the GwCp bytes go in as a blob, and Pm and PwId go in as
     * plain integers.
     */
    public long insertGwCp(int gwId, byte pm, short pwId, byte[] gwCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("GwId", gwId);
        newRecord.put("GwCp", gwCp);
        newRecord.put("Pm", pm);
        newRecord.put("PwId", pwId);

        long deviceId = sqlite.insert("GWCP_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Changes only PwId. GwId is written back with the value it was matched on, and GwCp and Pm
     * stay as they were.
     */
    public int updateGwCpPw(int gwId, short pwId) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("GwId", gwId);
        values.put("PwId", pwId);

        int ret = sqlite.update("GWCP_TABLE", values, "GwId=?",
                new String[]{gwId + ""});
        sqlite.close();
        return ret;

    }

    /**
     * Replaces the GwCp blob and Pm together and leaves PwId. Returns the rows changed, or 0 when
     * the GwId has no row.
     */
    public int updateGwCpPm(int gwId, byte[] gwCp, byte pm) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("GwId", gwId);
        values.put("GwCp", gwCp);
        values.put("Pm", pm);

        int ret = sqlite.update("GWCP_TABLE", values, "GwId=?",
                new String[]{gwId + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Replaces the GwCp blob and PwId and leaves Pm. Unlike the two methods above, it does not
     * rewrite GwId.
     */
    public int updateGwCp(int gwId, byte[] gwCp, short pwId) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("GwCp", gwCp);
        values.put("PwId", pwId);
        int ret = sqlite.update("GWCP_TABLE", values, "GwId=?", new String[]{gwId + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Fills three caller lists from every GWCP_TABLE row and returns how many GwCp records were
     * parsed, or -1 if any list is null. An exception during the read is printed, and the count so
     * far is returned.
     */
    public int loadGwCp(ArrayList<GwCp> gwIdList, ArrayList<Byte> gwPmList,
                        ArrayList<Short> gwPwList) {
        if (gwIdList == null || gwPmList == null || gwPwList == null) {
            return -1;
        }

        int recordNum = 0;
        try {
            SQLiteDatabase sqlite = getReadableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "GWCP_TABLE", null);
            // moveToFirst is false for an empty table, which skips the loop and returns 0.
            if (cursor.moveToFirst()) {
                int strLen = 0;
                do {
                    // Pm is read as a short and narrowed back to the byte insertGwCp stored, so a
                    // stored -1 comes back as -1. Pm and PwId are appended for each row before the
                    // parse result is checked.
                    gwPmList.add((byte) cursor.getShort(cursor.getColumnIndex("Pm")));
                    gwPwList.add(cursor.getShort(cursor.getColumnIndex("PwId")));
                    GwCp temp = new GwCp();
                    // parse reads the blob from offset 0, and -1 means it failed. Only records
                    // with any other result are added and counted.
                    strLen = temp.parse(cursor.getBlob(cursor.getColumnIndex("GwCp")), 0);
                    if (strLen != -1) {
                        // Adding at recordNum places the records at index 0, 1, 2 and so on, ahead
                        // of anything the list already held.
                        gwIdList.add(recordNum, temp);
                        recordNum++;
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    public int clearNvCp() {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("NVCP_TABLE", null, null);
        sqlite.close();
        return ret;
    }

    /**
     * Matches a single GwId/NvId pair. Errors are printed and give 0, the same as no match.
     */
    public int deleteNvCp(int gwId, short nvId) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();

            ret = sqlite.delete("NVCP_TABLE",
                    "GwId=? and NvId=?",
                    new String[]{gwId + "", nvId + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Rebuilds each NvControlPoint from its NvCp blob alone, through parse from offset 0. The GwId
     * and NvId columns are not read, and every row is counted whatever parse returns. Records go
     * in from index 0, ahead of existing entries.
     */
    public int loadNvCp(ArrayList<NvControlPoint> nvCpList) {

        int recordNum = 0;

        try {
            SQLiteDatabase sqlite = getReadableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "NVCP_TABLE", null);
            if (cursor.moveToFirst()) {

                do {
                    NvControlPoint temp = new NvControlPoint();
                    temp.parse(cursor.getBlob(cursor.getColumnIndex("NvCp")), 0);
                    nvCpList.add(recordNum, temp);
                    recordNum++;

                } while (cursor.moveToNext());
            }

            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    /**
     * GwId and NvId are stored beside the toBytes blob, so updateNvCp and deleteNvCp can match
     * rows without parsing it.
     */
    public long insertNvCp(NvControlPoint nvCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("GwId", nvCp.gwId);
        newRecord.put("NvId", nvCp.nvId);
        newRecord.put("NvCp", nvCp.toBytes());

        long deviceId = sqlite.insert("NVCP_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Rewrites the blob of the row matched on gwId and nvId. A control point whose ids changed
     * matches nothing and gives 0.
     */
    public int updateNvCp(NvControlPoint nvCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("GwId", nvCp.gwId);
        structValue.put("NvId", nvCp.nvId);
        structValue.put("NvCp", nvCp.toBytes());

        int ret = sqlite.update("NVCP_TABLE", structValue, "GwId=? and NvId=?",
                new String[]{nvCp.gwId + "", nvCp.nvId + ""});
        sqlite.close();
        return ret;
    }

    public int clearAccounts() {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("ACCOUNT_TABLE", null, null);
        sqlite.close();
        return ret;
    }

    /**
     * nickname and password are stored as blobs exactly as passed, and loadAccounts copies them
     * back into AccountInfo's own arrays. accid is stored, but loadAccounts does not read it back.
     * The return value is the new row id, or -1.
     */
    public long insertAccount(int accid, long account, byte[] nickname, byte[] password,
                              byte permission) {

        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("accid", accid);
        newRecord.put("account", account);
        newRecord.put("nickname", nickname);
        newRecord.put("password", password);
        newRecord.put("permission", permission);

        long mcmdId = sqlite.insert("ACCOUNT_TABLE", null, newRecord);
        sqlite.close();
        return mcmdId;
    }

    /**
     * Returns an array with one slot per ACCOUNT_TABLE row, and an empty array for an empty table.
     * If the read throws before the array is made the result is null, and if it throws later the
     * remaining slots stay null.
     */
    public AccountInfo[] loadAccounts() {

        AccountInfo[] accountList = null;
        try {
            SQLiteDatabase sqlite = getWritableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "ACCOUNT_TABLE", null);

            // Sized from getCount before any row is read, so its length is the row count even when
            // a later row fails.
            accountList = new AccountInfo[cursor.getCount()];
            byte recordNum = 0;
            if (cursor.moveToFirst()) {

                do {
                    AccountInfo temp = new AccountInfo();
                    temp.account = cursor.getLong(cursor.getColumnIndex("account"));
                    // Copied byte by byte into temp.nickName, which must be at least as long as
                    // the stored blob. A longer blob throws and ends the load.
                    byte[] tempStr = cursor.getBlob(cursor.getColumnIndex("nickname"));
                    for (byte i = 0; i < tempStr.length; i++) {
                        temp.nickName[i] = tempStr[i];
                    }
                    tempStr = cursor.getBlob(cursor.getColumnIndex("password"));
                    for (byte i = 0; i < tempStr.length; i++) {
                        temp.password[i] = tempStr[i];
                    }
                    // permission comes back as an int and is narrowed to the byte insertAccount
                    // stored.
                    temp.permission = (byte) cursor.getInt(cursor.getColumnIndex("permission"));
                    accountList[recordNum] = temp;
                    recordNum++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountList;
    }

    /**
     * Drops every NVPARA_TABLE row for the pair, whatever its NvData. Unlike the guarded deletes,
     * it lets exceptions reach the caller.
     */
    public int deleteNvPara(int gwId, short nvId) {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("NVPARA_TABLE",
                "GwId=? and NvId=?",
                new String[]{gwId + "", nvId + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Each field goes to its own column, body.length to CodeType and body.data to Content.
     * loadNvPara and updateNvPara rely on this same mapping. Content is written in full whatever
     * Size says.
     */
    public long insertNvPara(ExtendedPacket NvPara) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("GwId", NvPara.gwId);
        newRecord.put("NvId", NvPara.nvId);
        newRecord.put("CdType", NvPara.cdType);
        newRecord.put("NvData", NvPara.nvData);
        newRecord.put("Size", NvPara.size);
        newRecord.put("CodeType", NvPara.body.length);
        newRecord.put("Content", NvPara.body.data);

        long deviceId = sqlite.insert("NVPARA_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Rows are matched on GwId, NvId and NvData, so a packet whose nvData changed since insertion
     * matches nothing and 0 is returned.
     */
    public int updateNvPara(ExtendedPacket NvPara) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("GwId", NvPara.gwId);
        structValue.put("NvId", NvPara.nvId);
        structValue.put("CdType", NvPara.cdType);
        structValue.put("NvData", NvPara.nvData);
        structValue.put("Size", NvPara.size);
        structValue.put("CodeType", NvPara.body.length);
        structValue.put("Content", NvPara.body.data);

        int ret = sqlite.update("NVPARA_TABLE", structValue,
                "GwId=? and NvId=? and NvData=?",
                new String[]{NvPara.gwId + "", NvPara.nvId + "",
                        NvPara.nvData + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Rebuilds every NVPARA_TABLE row into a new ExtendedPacket, column for column as insertNvPara
     * wrote them. Each record is added at index recordNum, so loaded rows come before existing
     * entries. An exception is printed, and the count of rows already added is returned.
     */
    public int loadNvPara(ArrayList<ExtendedPacket> nvParaList) {

        int recordNum = 0;

        try {
            SQLiteDatabase sqlite = getReadableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "NVPARA_TABLE", null);
            if (cursor.moveToFirst()) {

                do {
                    // The new packet's body and body.data must already exist, since the fields
                    // below are written into them rather than replaced.
                    ExtendedPacket temp = new ExtendedPacket();
                    temp.gwId = cursor.getInt(cursor.getColumnIndex("GwId"));
                    temp.nvId = cursor.getShort(cursor.getColumnIndex("NvId"));
                    temp.cdType = cursor.getShort(cursor.getColumnIndex("CdType"));
                    temp.nvData = cursor.getLong(cursor.getColumnIndex("NvData"));
                    temp.size = cursor.getShort(cursor.getColumnIndex("Size"));
                    // CodeType restores body.length, the value insertNvPara stored there.
                    temp.body.length = cursor.getShort(cursor.getColumnIndex("CodeType"));
                    byte[] tempContent = cursor.getBlob(cursor.getColumnIndex("Content"));
                    // Only Size bytes are copied. The stored Content must be at least size
                    // long and body.data must have room for it; otherwise arraycopy throws and
                    // loading stops with the rows read so far.
                    System.arraycopy(tempContent, 0, temp.body.data, 0, temp.size);
                    nvParaList.add(recordNum, temp);
                    recordNum++;

                } while (cursor.moveToNext());
            }

            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    public int clearMcmdCp() {
        SQLiteDatabase sqlite = getWritableDatabase();

        int ret = sqlite.delete("MCMDCP_TABLE", null, null);
        sqlite.close();
        return ret;
    }

    /**
     * Matched on UserId and McmdId. The blob is rebuilt with toBytes, so the row reflects the
     * whole current command. Returns the rows changed, or 0 when none match.
     */
    public int updateMcmdCp(CmdSender mcmdCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("UserId", mcmdCp.userId);
        structValue.put("McmdId", mcmdCp.mcmdId);
        structValue.put("McmdCp", mcmdCp.toBytes());

        int ret = sqlite.update("MCMDCP_TABLE", structValue,
                "UserId=? and McmdId=?",
                new String[]{mcmdCp.userId + "", mcmdCp.mcmdId + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Reads only this user's rows and selects only the McmdCp blob, so each CmdSender is rebuilt
     * by parse from the blob alone. Records are inserted from index 0, ahead of any existing list
     * entries.
     */
    public int loadMcmdCp(ArrayList<CmdSender> mcmdCpList, long userId) {
        int recordNum = 0;

        try {
            SQLiteDatabase sqlite = getReadableDatabase();

            String[] columns = {"McmdCp"};
            String selection = "UserId=?";
            String[] selectionArgs = {String.valueOf(userId)};
            Cursor cursor = sqlite.query("MCMDCP_TABLE", columns, selection, selectionArgs,
                    null, null, null);


            if (cursor.moveToFirst()) {

                do {
                    CmdSender temp = new CmdSender();
                    temp.parse(cursor.getBlob(cursor.getColumnIndex("McmdCp")), 0);
                    mcmdCpList.add(recordNum, temp);
                    recordNum++;

                } while (cursor.moveToNext());
            }

            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    /**
     * UserId and McmdId are kept as plain columns, so update, delete and the per-user load can
     * select rows without parsing the McmdCp blob. Returns the row id, or -1.
     */
    public long insertMcmdCp(CmdSender cmdCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("UserId", cmdCp.userId);
        newRecord.put("McmdId", cmdCp.mcmdId);
        newRecord.put("McmdCp", cmdCp.toBytes());

        long mcmdId = sqlite.insert("MCMDCP_TABLE", null, newRecord);
        sqlite.close();
        return mcmdId;
    }

    /**
     * String.valueOf on the byte gives its signed decimal text, so -5 becomes "-5", the same
     * number insertMcmdCp stored from the byte.
     */
    public int deleteMcmdCp(long userId, byte mcmdId) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();
            ret = sqlite.delete("MCMDCP_TABLE",
                    "UserId=? and McmdId=?",
                    new String[]{String.valueOf(userId), String.valueOf(mcmdId)});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same pattern as deleteMcmdCp, applied to AVCP_TABLE. Errors are printed and return 0.
     */
    public int deleteAvCp(long userId, byte avId) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();
            ret = sqlite.delete("AVCP_TABLE",
                    "UserId=? and AvId=?",
                    new String[]{String.valueOf(userId), String.valueOf(avId)});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads only this userId's AvCp blobs and rebuilds each AvInfo with parse from offset 0.
     * Records go in from index 0, ahead of existing entries. The count of added records is
     * returned, also when an exception cuts the read short.
     */
    public int loadAvCp(ArrayList<AvInfo> mcmdCpList, long userId) {
        int recordNum = 0;

        try {
            SQLiteDatabase sqlite = getReadableDatabase();

            String[] columns = {"AvCp"};
            String selection = "UserId=?";
            String[] selectionArgs = {String.valueOf(userId)};
            Cursor cursor = sqlite.query("AVCP_TABLE", columns, selection, selectionArgs,
                    null, null, null);

            if (cursor.moveToFirst()) {

                do {
                    AvInfo temp = new AvInfo();
                    temp.parse(cursor.getBlob(cursor.getColumnIndex("AvCp")), 0);
                    mcmdCpList.add(recordNum, temp);
                    recordNum++;

                } while (cursor.moveToNext());
            }

            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    /**
     * UserId and AvId sit beside the toBytes blob, so rows can be selected per user and per id.
     */
    public long insertAvCp(AvInfo avCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("UserId", avCp.userId);
        newRecord.put("AvId", avCp.avId);
        newRecord.put("AvCp", avCp.toBytes());

        long mcmdId = sqlite.insert("AVCP_TABLE", null, newRecord);
        sqlite.close();
        return mcmdId;
    }

    /**
     * Matched on UserId and AvId as insertAvCp stored them. Returns the rows changed.
     */
    public int updateAvCp(AvInfo avCp) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("UserId", avCp.userId);
        structValue.put("AvId", avCp.avId);
        structValue.put("AvCp", avCp.toBytes());

        int ret = sqlite.update("AVCP_TABLE", structValue,
                "UserId=? and AvId=?",
                new String[]{avCp.userId + "", avCp.avId + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Deletes by the NvType key. Errors are printed and reported as 0.
     */
    public int deleteNvType(short NvType) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();

            ret = sqlite.delete("NVTYPE_TABLE",
                    "NvType=?",
                    new String[]{NvType + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * name goes to Name, icon to Icon and hint to Hint, and loadNvType copies them back into those
     * arrays.
     */
    public long insertNvType(ResponseBlock nvTypeInfo) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("NvType", nvTypeInfo.nvType);
        newRecord.put("Name", nvTypeInfo.name);
        newRecord.put("NvPp", nvTypeInfo.nvPp);
        newRecord.put("Icon", nvTypeInfo.icon);
        newRecord.put("Hint", nvTypeInfo.hint);
        newRecord.put("NvData", nvTypeInfo.nvData);

        long deviceId = sqlite.insert("NVTYPE_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * NvType is the match key, so changing nvType on the object makes this update match nothing
     * and return 0.
     */
    public int updateNvType(ResponseBlock nvTypeInfo) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("NvType", nvTypeInfo.nvType);
        structValue.put("Name", nvTypeInfo.name);
        structValue.put("NvPp", nvTypeInfo.nvPp);
        structValue.put("Icon", nvTypeInfo.icon);
        structValue.put("Hint", nvTypeInfo.hint);
        structValue.put("NvData", nvTypeInfo.nvData);

        int ret = sqlite.update("NVTYPE_TABLE", structValue, "NvType=?",
                new String[]{nvTypeInfo.nvType + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Loads every NVTYPE_TABLE row, reversing insertNvType column by column. name, icon and hint
     * must each be at least as long as their stored blob. An exception is printed, and the count
     * of rows added so far is returned.
     */
    public int loadNvType(ArrayList<ResponseBlock> nvTypeList) {
        int recordNum = 0;
        try {
            SQLiteDatabase sqlite = getWritableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "NVTYPE_TABLE", null);
            // For an empty table nothing is added and 0 is returned.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ResponseBlock temp = new ResponseBlock();
                        temp.nvType = cursor.getShort(cursor.getColumnIndex("NvType"));
                        byte[] tempStr = cursor.getBlob(cursor.getColumnIndex("Name"));
                        for (byte i = 0; i < tempStr.length; i++) {
                            temp.name[i] = tempStr[i];
                        }
                        temp.nvPp = cursor.getShort(cursor.getColumnIndex("NvPp"));
                        tempStr = cursor.getBlob(cursor.getColumnIndex("Icon"));
                        for (byte i = 0; i < tempStr.length; i++) {
                            temp.icon[i] = tempStr[i];
                        }
                        tempStr = cursor.getBlob(cursor.getColumnIndex("Hint"));
                        for (short i = 0; i < tempStr.length; i++) {
                            temp.hint[i] = tempStr[i];
                        }
                        // NvData is read as a long, the type insertNvType stored.
                        temp.nvData = cursor.getLong(cursor.getColumnIndex("NvData"));
                        nvTypeList.add(recordNum, temp);
                        recordNum++;
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    /**
     * Deletes by the AbType key. Errors are printed and reported as 0.
     */
    public int deleteAbType(short abType) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();
            ret = sqlite.delete("ABTYPE_TABLE",
                    "AbType=?",
                    new String[]{abType + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * abType is the AbType key, and each field goes to its own column. loadAbType and updateAbType
     * use the same mapping.
     */
    public long insertAbType(SessionHeader abTypeInfo) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("AbType", abTypeInfo.abType);
        newRecord.put("Min", abTypeInfo.min);
        newRecord.put("Max", abTypeInfo.max);
        newRecord.put("Pos", abTypeInfo.pos);
        newRecord.put("Count", abTypeInfo.count);
        newRecord.put("Cp", abTypeInfo.cp);
        newRecord.put("Name", abTypeInfo.name);
        newRecord.put("Icon", abTypeInfo.icon);
        newRecord.put("Hint", abTypeInfo.hint);

        long deviceId = sqlite.insert("ABTYPE_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * Reverses the insertAbType mapping. name and icon must be at least as long as the
     * Name and Icon blobs, which the byte counters limit to 127 bytes.
     */
    public int loadAbType(ArrayList<SessionHeader> abTypeList) {
        int recordNum = 0;
        try {
            SQLiteDatabase sqlite = getWritableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "ABTYPE_TABLE", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        SessionHeader temp = new SessionHeader();
                        temp.abType = cursor.getShort(cursor.getColumnIndex("AbType"));
                        temp.min = cursor.getShort(cursor.getColumnIndex("Min"));
                        temp.max = cursor.getShort(cursor.getColumnIndex("Max"));
                        temp.pos = cursor.getShort(cursor.getColumnIndex("Pos"));
                        temp.count = cursor.getShort(cursor.getColumnIndex("Count"));
                        // Cp is read as a long, while the other numeric columns come back as
                        // shorts.
                        temp.cp = cursor.getLong(cursor.getColumnIndex("Cp"));
                        byte[] tempStr = cursor.getBlob(cursor.getColumnIndex("Name"));
                        for (byte i = 0; i < tempStr.length; i++) {
                            temp.name[i] = tempStr[i];
                        }
                        tempStr = cursor.getBlob(cursor.getColumnIndex("Icon"));
                        for (byte i = 0; i < tempStr.length; i++) {
                            temp.icon[i] = tempStr[i];
                        }
                        tempStr = cursor.getBlob(cursor.getColumnIndex("Hint"));
                        for (short i = 0; i < tempStr.length; i++) {
                            temp.hint[i] = tempStr[i];
                        }
                        abTypeList.add(recordNum, temp);
                        recordNum++;
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    /**
     * Deletes by the SubType key. Errors are printed and reported as 0.
     */
    public int deleteSubType(short subType) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();

            ret = sqlite.delete("SUBTYPE_TABLE",
                    "SubType=?",
                    new String[]{subType + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * SubType is both written and used as the key, so a changed subType matches nothing and
     * returns 0.
     */
    public int updateSubType(HashBlock subTypeInfo) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        structValue.put("SubType", subTypeInfo.subType);
        structValue.put("Name", subTypeInfo.name);
        structValue.put("SubPp", subTypeInfo.subPp);
        structValue.put("Cp", subTypeInfo.cp);
        structValue.put("Hint", subTypeInfo.hint);
        structValue.put("Image", subTypeInfo.image);

        int ret = sqlite.update("SUBTYPE_TABLE", structValue, "SubType=?",
                new String[]{subTypeInfo.subType + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Name fills name, Hint fills hint and Image fills image. Each HashBlock
     * array must be at least as long as its blob, and Name is limited to 127 bytes by its byte
     * counter.
     */
    public int loadSubType(ArrayList<HashBlock> subTypeList) {
        int recordNum = 0;
        try {
            SQLiteDatabase sqlite = getWritableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "SUBTYPE_TABLE", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        HashBlock temp = new HashBlock();
                        temp.subType = cursor.getShort(cursor.getColumnIndex("SubType"));
                        byte[] tempStr = cursor.getBlob(cursor.getColumnIndex("Name"));
                        for (byte i = 0; i < tempStr.length; i++) {
                            temp.name[i] = tempStr[i];
                        }
                        temp.subPp = cursor.getShort(cursor.getColumnIndex("SubPp"));
                        temp.cp = cursor.getLong(cursor.getColumnIndex("Cp"));
                        tempStr = cursor.getBlob(cursor.getColumnIndex("Hint"));
                        for (short i = 0; i < tempStr.length; i++) {
                            temp.hint[i] = tempStr[i];
                        }
                        tempStr = cursor.getBlob(cursor.getColumnIndex("Image"));
                        for (short i = 0; i < tempStr.length; i++) {
                            temp.image[i] = tempStr[i];
                        }
                        subTypeList.add(recordNum, temp);
                        recordNum++;
                    }
                    while (cursor.moveToNext());
                }
            }
            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordNum;
    }

    /**
     * Removes a single NvPp/AbType link. Errors are printed and reported as 0.
     */
    public int deleteNvAb(short NvPp, short AbType) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();

            ret = sqlite.delete("NVAB_TABLE",
                    "NvPp=? and AbType=?",
                    new String[]{NvPp + "", AbType + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores one NvPp/AbType link, the pair that deleteNvAb matches and loadNvAb returns.
     */
    public long insertNvAb(AliasEntry nvAb) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues newRecord = new ContentValues();
        newRecord.put("NvPp", nvAb.nvPp);
        newRecord.put("AbType", nvAb.abType);

        long deviceId = sqlite.insert("NVAB_TABLE", null, newRecord);
        sqlite.close();
        return deviceId;
    }

    /**
     * A row is removed only when all three values match.
     */
    public int deleteChNv(short ChType, short NvType, short SubType) {
        SQLiteDatabase sqlite = null;
        int ret = 0;
        try {
            sqlite = getWritableDatabase();

            ret = sqlite.delete("CHNV_TABLE",
                    "ChType=? and NvType=? and SubType=?",
                    new String[]{ChType + "", NvType + "", SubType + ""});
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns every CHNV_TABLE triple in table order, added from index 0 ahead of existing
     * entries. An exception is printed, and the count so far is returned.
     */
    public int loadChNv(ArrayList<Alarm> ChNvList) {
        int number = 0;
        try {
            SQLiteDatabase sqlite = getWritableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "CHNV_TABLE", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Alarm temp = new Alarm();
                        temp.chType = cursor.getShort(cursor.getColumnIndex("ChType"));
                        temp.nvType = cursor.getShort(cursor.getColumnIndex("NvType"));
                        temp.subType = cursor.getShort(cursor.getColumnIndex("SubType"));
                        ChNvList.add(number, temp);
                        number++;
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * Returns every NvPp/AbType link, added from index 0 ahead of existing entries. An exception
     * is printed, and the count so far is returned.
     */
    public int loadNvAb(ArrayList<AliasEntry> NvAbList) {
        int number = 0;
        try {
            SQLiteDatabase sqlite = getWritableDatabase();
            Cursor cursor = sqlite.rawQuery("select * from " + "NVAB_TABLE", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        AliasEntry temp = new AliasEntry();
                        temp.nvPp = cursor.getShort(cursor.getColumnIndex("NvPp"));
                        temp.abType = cursor.getShort(cursor.getColumnIndex("AbType"));
                        NvAbList.add(number, temp);
                        number++;
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * Rewrites every column of the ABTYPE_TABLE row from the object, using the same mapping as
     * insertAbType.
     */
    public int updateAbType(SessionHeader abTypeInfo) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();

        structValue.put("AbType", abTypeInfo.abType);
        structValue.put("Min", abTypeInfo.min);
        structValue.put("Max", abTypeInfo.max);
        structValue.put("Pos", abTypeInfo.pos);
        structValue.put("Count", abTypeInfo.count);
        structValue.put("Cp", abTypeInfo.cp);
        structValue.put("Name", abTypeInfo.name);
        structValue.put("Icon", abTypeInfo.icon);
        structValue.put("Hint", abTypeInfo.hint);

        // abType is the match key, so a changed AbType finds no row and 0 is returned.
        int ret = sqlite.update("ABTYPE_TABLE", structValue, "AbType=?",
                new String[]{abTypeInfo.abType + ""});
        sqlite.close();
        return ret;
    }

    /**
     * Reads one counter from the DATA_VERSION row whose Version is 1. Type 0 reads Version itself,
     * and types 1 to 10 read Gw, Nv, NvPara, Gp, ChType, NvType, AbType, ChNv, NvAb and SubType,
     * in insertDataVersion's list order; type 3, for example, returns the NvPara column. The
     * result is -1 when the row is missing or the type is outside 0 to 10, so a stored -1 looks
     * the same as no row.
     */
    public int queryDataVersion(int type) {
        SQLiteDatabase sqlite = getReadableDatabase();
        int dataVersion = -1;
        Cursor cursor = null;
        switch (type) {
            case 0:
                // Type 0 returns 1 when the version row exists and -1 otherwise, so it works as an
                // existence check before updateDataVersion.
                cursor = sqlite.query("DATA_VERSION", new String[]{"Version"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("Version"));
                }
                break;
            case 1:
                cursor = sqlite.query("DATA_VERSION", new String[]{"Gw"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("Gw"));
                }
                break;
            case 2:
                cursor = sqlite.query("DATA_VERSION", new String[]{"Nv"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("Nv"));
                }
                break;
            case 3:
                cursor = sqlite.query("DATA_VERSION", new String[]{"NvPara"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("NvPara"));
                }
                break;
            case 4:
                cursor = sqlite.query("DATA_VERSION", new String[]{"Gp"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("Gp"));
                }
                break;
            case 5:
                cursor = sqlite.query("DATA_VERSION", new String[]{"ChType"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("ChType"));
                }
                break;
            case 6:
                cursor = sqlite.query("DATA_VERSION", new String[]{"NvType"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("NvType"));
                }
                break;
            case 7:
                cursor = sqlite.query("DATA_VERSION", new String[]{"AbType"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("AbType"));
                }
                break;
            case 8:
                cursor = sqlite.query("DATA_VERSION", new String[]{"ChNv"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("ChNv"));
                }
                break;
            case 9:
                cursor = sqlite.query("DATA_VERSION", new String[]{"NvAb"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("NvAb"));
                }
                break;
            case 10:
                cursor = sqlite.query("DATA_VERSION", new String[]{"SubType"}, "Version=?",
                        new String[]{String.valueOf(1)}, null, null, null);
                if (cursor.moveToNext()) {
                    dataVersion = cursor.getInt(cursor.getColumnIndex("SubType"));
                }
                break;
        }
        // unknown types run no query
        if (cursor != null) {
            cursor.close();
        }
        // Exceptions from query are not caught here and reach the caller.
        sqlite.close();
        return dataVersion;
    }

    /**
     * Sets one counter on the Version 1 row, using the same type codes as queryDataVersion; type 5
     * with value 7 stores 7 in ChType. Returns the rows changed, 0 when insertDataVersion has not
     * yet created the row, and -1 for a type outside 0 to 10.
     */
    public int updateDataVersion(int type, int value) {
        SQLiteDatabase sqlite = getWritableDatabase();
        ContentValues structValue = new ContentValues();
        int ret = -1;
        switch (type) {
            case 0:
                // the version row is always keyed by 1
                structValue.put("Version", 1);
                break;
            case 1:
                structValue.put("Gw", value);
                break;
            case 2:
                structValue.put("Nv", value);
                break;
            case 3:
                structValue.put("NvPara", value);
                break;
            case 4:
                structValue.put("Gp", value);
                break;
            case 5:
                structValue.put("ChType", value);
                break;
            case 6:
                structValue.put("NvType", value);
                break;
            case 7:
                structValue.put("AbType", value);
                break;
            case 8:
                structValue.put("ChNv", value);
                break;
            case 9:
                structValue.put("NvAb", value);
                break;
            case 10:
                structValue.put("SubType", value);
                break;
        }
        // SQLiteDatabase.update throws on empty values, so an unknown type skips the call and
        // keeps -1.
        if (structValue.size() > 0) {
            ret = sqlite.update("DATA_VERSION", structValue, "Version=?",
                    new String[]{String.valueOf(1)});
        }
        sqlite.close();
        return ret;
    }
}
