package com.calmelin.communicator.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.Credentials;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.LockParam;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes DeviceCallback results to the listener that matches the current interface mode, and keeps
 * in-memory copies of gateways, NV items, data items, aliases and links. Results that arrive in a
 * mode with no matching branch are logged at most, never forwarded.
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    private static final boolean DEBUG = DebugFlags.debug;
    public static byte INTERFACE_UNDEF = 0;
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_GATEWAY = 3;
    public static byte INTERFACE_ADMIN = 4;
    public static byte INTERFACE_GW_CONTROL = 6;

    public static byte INTERFACE_NV = 7;
    public static byte INTERFACE_CHIP = 8;
    public static byte INTERFACE_OTHER = 9;
    private byte mode;
    private CommProtocol commandSender;
    private DatabaseHelper dataStore;
    private Context context;
    private UserListener aliListener;
    private LockResultListener lockListener;
    private DeviceResultListener adminCallback;
    private GwListener airKissListener;
    private EditMcmdListener editMcmdListener;
    private AccountInfo account;
    private ClientInfo clientInfo;
    private ArrayList<Short> dataVersions;
    private List<Integer> gwWipList;
    private ReceiveBuffer dataFetchState;
    private LockParam pendingOperation;
    public RunStatus runStatus;
    public OperaAction operaAction;
    private TimerHelper timerHelper;
    public int pendingCount;
    public int syncCount;
    public ArrayList<NvControlPoint> nvItems;
    public ArrayList<CellValue> nvStates;
    public ArrayList<ExtendedPacket> channels;
    public ArrayList<GwCp> gateways;
    public ArrayList<GatewayState> gatewayStates;
    public ArrayList<CmdSender> mcmdList;
    public int[] cpCounts;
    public ArrayList<AvInfo> avControls;
    public int[] avIndexes;
    public ArrayList<ResponseBlock> aliCps;
    public ArrayList<HashBlock> dataItems;
    public ArrayList<SessionHeader> aliases;
    public ArrayList<Alarm> alarms;
    public ArrayList<AliasEntry> gwDataLinks;

    @Override
    public void onEditGwResult(short code, byte sub, GwCp gw) {
        FileLogger.log("CommHelper", "EditGwResult:" + code + ",SubCmd:" + sub);
        if (mode == INTERFACE_ADMIN) {
            if (adminCallback != null) adminCallback.HandleEditGwResult(code, sub, gw);
        } else if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleEditGwResult(code, sub);
        }
    }

    @Override
    public void onFetchCompleteResult(short code, int seq) {
        FileLogger.log("CommHelper", "FetchCompleteResult, result:" + code + ",DataId:" + seq);
        // When the current action is not a refresh, the method returns before the reset below, so
        // the receive buffer keeps its partial data.
        if (operaAction != OperaAction.OPERAACTION_REFRESH) {
            FileLogger.log("CommHelper", "DataFetchReadyResult___cancel_complete");
            return;
        }
        // The received data is forwarded only when the completed id matches the session being
        // assembled. The version bookkeeping and the reset below still run when it does not match.
        if (seq == dataFetchState.getSessionId()) {
            if (mode == INTERFACE_MAIN) {
                if (aliListener != null)
                    aliListener.HandleFetchDataComplete(code, dataFetchState.getType(), dataFetchState.getData(), dataFetchState.getReceivedLength());
            } else if (mode == INTERFACE_GATEWAY) {
                if (airKissListener != null)
                    airKissListener.HandleFetchDataComplete(code, dataFetchState.getType(), dataFetchState.getData(), dataFetchState.getReceivedLength());
            }
        }
        // Types 1 to 3 drop the pending version list without saving it. Every other type saves the
        // entry at the position equal to its type, so type 5 stores dataVersions.get(5).
        if (dataFetchState.getType() == 1 || dataFetchState.getType() == 2 || dataFetchState.getType() == 3) {
            if (dataVersions != null) {
                dataVersions.clear();
                dataVersions = null;
            }
        } else {
            if (dataVersions != null && dataVersions.size() > 0) {
                FileLogger.log("CommHelper", "DataVersion save type:" + dataFetchState.getType());
                dataStore.updateDataVersion((int) dataFetchState.getType(), (int) dataVersions.get(dataFetchState.getType()).shortValue());
            }
        }
        // The buffer is reset after every completion that reaches this point, matched or not, so
        // the next fetch starts empty.
        dataFetchState.reset();
    }

    @Override
    public void onGetNewNvId(short code, short value) {
        if (adminCallback != null) adminCallback.HandleGetNewNvId(code, value);
    }
    public void sendAccountCommand(byte[] oldValue, byte[] newValue) {
        commandSender.sendChangeUserPass(account.id, account.key, oldValue, newValue, getCommandParams(1609998348, (byte) 0));
    }

    public boolean loadAvCpList(long gwId) {
        avControls.clear();
        dataStore.loadAvCp(avControls, gwId);
        // Only the first avControls.size() slots are zeroed, so avIndexes must be at least that
        // long.
        for (int j = 0; j < avControls.size(); j++) avIndexes[j] = 0;
        if (DEBUG) FileLogger.log("CommHelper", "LoadAvCpList, AvSize:" + avControls.size());
        return true;
    }

    // Returns the lowest index below 32 not yet used by the gateway, or -1 when all are taken.
    public byte allocAvIndex(long gwId) {
        // An empty list gives 0 for any gateway.
        if (avControls.size() == 0) return 0;
        for (byte idx = 0; idx < 32; idx++) {
            short j;
            for (j = 0; j < avControls.size(); j++) {
                if (gwId == avControls.get(j).gwId && idx == avControls.get(j).index) break;
            }
            // The inner loop runs to the end only when no entry of this gateway uses idx, so idx
            // is free. Results lie in 0..31, or -1 when all are taken.
            if (j == avControls.size()) return idx;
        }
        return -1;
    }

    // Packs two bytes of the Android id and two bytes of the serial number into one int.
    public int computeDeviceKey() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        FileLogger.log("CommHelper", "AndroidId:" + androidId + ",Serial:" + Build.SERIAL);
        // The low 16 bits come from the first two Android id bytes and the high 16 bits from the
        // first two serial bytes, low byte first. For example, 0x31,0x32 and 0x41,0x42 give
        // 0x42413231. Each source needs at least two bytes, and a byte of 0x80 or more is
        // sign-extended by the shift before the OR.
        int result = 0;
        byte[] aidBytes = stringToBytes(androidId);
        byte[] sBytes = stringToBytes(Build.SERIAL);
        for (byte j = 0; j < 2; j++) {
            result |= (aidBytes[j] << (8 * j));
        }
        for (byte j = 0; j < 2; j++) {
            result |= (sBytes[j] << (8 * (j + 2)));
        }
        return result;
    }

    public int findAvIndex(long gwId, byte chip) {
        for (int j = 0; j < avControls.size(); j++) {
            if (gwId == avControls.get(j).gwId && chip == avControls.get(j).index) {
                return j;
            }
        }
        return -1;
    }

    public ResponseBlock findNvField(short nvCode) {
        for (int j = 0; j < aliCps.size(); j++) {
            if (aliCps.get(j).id == nvCode) {
                return aliCps.get(j);
            }
        }
        return null;
    }

    public void requestGwInfo(int index) {
        commandSender.sendReadGwBindSimple(index, getCommandParams(1609998348, (byte) 0));
    }

    public void sendNvQuery(int index, short nvCode) {
        commandSender.sendEditAliasDs(nvCode, buildCommandParams(index, (byte) 0));
    }

    public void saveNvValue(int index, short nvCode, long value) {
        long[] curVal = {0};
        // The loaded value is not used. Whether the row exists decides between update and insert.
        if (dataStore.loadNvData(index, nvCode, curVal)) {
            dataStore.updateNvData(index, nvCode, value);
        } else {
            dataStore.insertNvData(index, nvCode, value);
        }
    }

    public void sendNvWrite(int index, short nvCode, short subIndex) {
        commandSender.sendEditAliasFss(nvCode, subIndex, buildCommandParams(index, (byte) 0));
    }

    public void syncNvLinks(ArrayList<Alarm> amLinks) {
        for (int j = 0; j < amLinks.size(); j++) {
            addAlarm(amLinks.get(j));
        }
        // Local entries are pruned only when there are more of them than incoming ones. The walk
        // goes from the end so that a removal does not shift entries not yet visited.
        if (alarms.size() > amLinks.size()) {
            for (int j = alarms.size() - 1; j >= 0; j--) {
                boolean find = false;
                for (int i = 0; i < amLinks.size(); i++) {
                    if (alarms.get(j).entryId == amLinks.get(i).entryId && alarms.get(j).nvId == amLinks.get(i).nvId && alarms.get(j).dataId == amLinks.get(i).dataId) {
                        find = true;
                    }
                }
                if (!find) {
                    this.removeAlarm(j);
                }
            }
        }
        // Duplicates of (entryId, nvId, dataId) are removed and the first occurrence is kept. k
        // counts down so that removing index k leaves the lower indices unchanged.
        for (int j = 0; j < alarms.size() - 1; j++) {
            for (int k = alarms.size() - 1; k > j; k--) {
                if (alarms.get(j).entryId == alarms.get(k).entryId && alarms.get(j).nvId == alarms.get(k).nvId && alarms.get(j).dataId == alarms.get(k).dataId) {
                    this.removeAlarm(k);
                }
            }
        }
    }

    @Override
    public void onEditAliNvResult(short code, byte sub) {
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleEditAliNv(code, sub);
        }
    }

    @Override
    public void onStartGwCpWrSvrResult(short code, int value) {
        FileLogger.log("CommHelper", "GetStartGwCpWrSvr:" + code + ",chip_id:" + value);
        if (airKissListener != null) airKissListener.HandleStartGwCpWrSvr(code, value);
    }

    // Clamps each bit field of the capability word to its allowed range.
    public long normalizeFlags(long caps) {
        // Bits 8-11 are capped at 3. For example, 0x0500 becomes 0x0300.
        if ((caps & 0x0F00) > 0x0300) {
            // An int literal with bit 31 set sign-extends when widened to long, so this mask keeps
            // bits 32-63 of caps.
            caps &= 0xFFFFF0FF;
            caps |= 0x0300;
        }
        // Bits 12-15 are capped at 3.
        if ((caps & 0x0000F000) > 0x00003000) {
            caps &= 0xFFFF0FFF;
            caps |= 0x00003000;
        }
        // Bits 16-23 must lie in 0x10..0x1E, and anything outside becomes 0x19. For example,
        // 0x00050000 becomes 0x00190000.
        if ((caps & 0x00FF0000) < 0x00100000 || (caps & 0x00FF0000) > 0x001E0000) {
            caps &= 0xFF00FFFF;
            caps |= 0x00190000;
        }
        // A value above 1 in bits 24-27 clears the field to 0.
        if ((caps & 0x0F000000) > 0x01000000) {
            caps &= 0xF0FFFFFF;
        }
        // 0xF0000000 widens to a long with bits 32-63 set, so this test also sees those bits.
        // 0x0FFFFFFF clears bits 28-63.
        if ((caps & 0xF0000000) > 0x10000000) {
            caps &= 0x0FFFFFFF;
        }
        return caps;
    }

    public HashBlock findDataItem(short index) {
        for (int j = 0; j < dataItems.size(); j++) {
            if (dataItems.get(j).id == index) {
                return dataItems.get(j);
            }
        }
        return null;
    }

    public NvControlPoint findNvItem(int gwId, short nvCode) {
        for (int j = 0; j < nvItems.size(); j++) {
            if (gwId == nvItems.get(j).gwId && nvCode == nvItems.get(j).nvId) {
                return nvItems.get(j);
            }
        }
        return null;
    }

    public String getAccountString() {
        // With no account, this returns an empty string, while getAccountKey returns null.
        if (account == null) return "";
        return bytesToHex(account.key);
    }

    public void sendLogin(int clientIndex) {
        commandSender.sendRequestShareCode(account.id, clientIndex, getCommandParams(1609998348, (byte) 0));
    }

    public void sendNvRestore(int index, short nvCode, short subIndex) {
        commandSender.sendEditAliasGss(nvCode, subIndex, buildCommandParams(index, (byte) 0));
    }

    public void syncGwDataLinks(ArrayList<AliasEntry> lines) {
        for (int j = 0; j < lines.size(); j++) {
            addAliasEntry(lines.get(j));
        }
        if (gwDataLinks.size() > lines.size()) {
            for (int j = gwDataLinks.size() - 1; j >= 0; j--) {
                boolean find = false;
                for (int i = 0; i < lines.size(); i++) {
                    if (gwDataLinks.get(j).slot == lines.get(i).slot && gwDataLinks.get(j).headerId == lines.get(i).headerId) {
                        find = true;
                    }
                }
                if (!find) {
                    this.removeAliasEntry(j);
                }
            }
        }
        for (int j = 0; j < gwDataLinks.size() - 1; j++) {
            for (int k = gwDataLinks.size() - 1; k > j; k--) {
                if (gwDataLinks.get(j).slot == gwDataLinks.get(k).slot && gwDataLinks.get(j).headerId == gwDataLinks.get(k).headerId) {
                    this.removeAliasEntry(k);
                }
            }
        }
    }

    @Override
    public void onLockBindResult(short code, byte sub) {
        FileLogger.log("CommHelper", "LockBindResult:" + code + ",SubCmd:" + sub + ",Interface:" + mode);
        if (mode == INTERFACE_ADMIN) {
            if (adminCallback != null) adminCallback.HandleLockBind(code, sub);
        }
    }

    public int indexOfNvItem(int gwId, short nvCode) {
        for (int j = 0; j < nvItems.size(); j++) {
            if (gwId == nvItems.get(j).gwId && nvCode == nvItems.get(j).nvId) {
                return j;
            }
        }
        return -1;
    }

    public SessionHeader findFieldDef(short code) {
        for (int j = 0; j < aliases.size(); j++) {
            if (aliases.get(j).id == code) {
                return aliases.get(j);
            }
        }
        return null;
    }

    public void sendNvDelete(int index) {
        commandSender.sendBindGwWithShareCode(account.id, index, getCommandParams(1609998348, (byte) 0));
    }

    public void sendNvUpdate(int index, short nvCode, short subIndex) {
        commandSender.sendEditAliasHss(nvCode, subIndex, buildCommandParams(index, (byte) 0));
    }

    @Override
    public void onLockEditFingerResult(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockEditFinger(code, sub);
        }
    }

    public byte[] getAccountKey() {
        if (account == null) return null;
        return account.key;
    }

    public long getNvValue(int gwId, short nvCode) {
        long value = 0;
        for (int j = 0; j < nvItems.size(); j++) {
            if (nvItems.get(j).gwId == gwId && nvItems.get(j).nvId == nvCode) {
                for (int i = 0; i < dataItems.size(); i++) {
                    if (dataItems.get(i).id == nvItems.get(j).dataId) {
                        // When several data items match, the last one wins. The method returns 0
                        // when the NV item or its data item is absent.
                        value = dataItems.get(i).value;
                    }
                }
            }
        }
        return value;
    }

    public ArrayList<SessionHeader> getLinkedFieldDefs(short slot) {
        ArrayList<SessionHeader> masked = new ArrayList<>();
        for (int j = 0; j < gwDataLinks.size(); j++) {
            // Results follow gwDataLinks order, with at most one alias added per link.
            if (slot == gwDataLinks.get(j).slot) {
                for (int i = 0; i < aliases.size(); i++) {
                    if (aliases.get(i).id == gwDataLinks.get(j).headerId) {
                        masked.add(aliases.get(i));
                        break;
                    }
                }
            }
        }
        return masked;
    }

    public void sendGwQuery(int index) {
        commandSender.sendFetchReadyNvCp(index, getCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void onLockEditCardResult(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockEditCard(code, sub);
        }
    }

    public byte[] getAccountToken() {
        if (account == null) return null;
        return account.token;
    }

    public byte getAccountStatus() {
        if (account == null) return 0;
        return account.status;
    }

    public String getLinkedName(short slot) {
        for (int j = 0; j < gwDataLinks.size(); j++) {
            if (slot == gwDataLinks.get(j).slot) {
                for (int i = 0; i < aliases.size(); i++) {
                    // Only an alias with bit 16 of its flags set supplies the name, and the first
                    // such alias wins. The method returns null when there is none.
                    if (aliases.get(i).id == gwDataLinks.get(j).headerId && (aliases.get(i).flags & 0x10000L) != 0) {
                        return bytesToHex(aliases.get(i).label);
                    }
                }
            }
        }
        return null;
    }

    public void sendGwRemove(int index) {
        commandSender.sendFetchComplete(index, getCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void onLockOperationResult(short code, byte sub) {
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleLockOperation(code, sub);
        } else if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockOperation(code, sub);
        }
        // The pending operation is cleared on every result, even when no listener was called.
        pendingOperation = null;
    }

    public boolean removePendingEdit(int gwId, short nvCode) {
        // The stored parameter is deleted before the in-memory channel entries. The method always
        // returns true.
        dataStore.deleteNvPara(gwId, nvCode);
        for (int j = 0; j < channels.size(); j++) {
            if (channels.get(j).gwId == gwId && channels.get(j).nvId == nvCode) {
                channels.remove(j);
            }
        }
        return true;
    }

    public long getAccountId() {
        if (account == null) return 0;
        return account.id;
    }

    public void sendNvSync(int index) {
        commandSender.sendFirmwareUpdate(buildCommandParams(index, (byte) 0));
    }

    @Override
    public void onUserRegisterResult(short code) {
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleUserRegisterResult(code);
        }
    }

    @Override
    public void onLockCommandResult(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockOperation(code, sub);
        }
        pendingOperation = null;
    }

    public boolean isNvWritable(int gwId, short nvCode) {
        NvControlPoint nvItem = findNvItem(gwId, nvCode);
        if (nvItem != null) {
            // An unknown NV item counts as writable. An item with data id 0x32 and bit 0x40 set is
            // writable, and so is any item with neither 0x80 nor 0x100 set. Otherwise it is
            // writable only while a matching channel entry exists.
            if (nvItem.dataId == 0x32) {
                if ((nvItem.flags & 0x40) != 0) return true;
            }
            if ((nvItem.flags & 0x80) == 0 && (nvItem.flags & 0x100) == 0) return true;
            for (int j = 0; j < channels.size(); j++) {
                if (channels.get(j).gwId == gwId && channels.get(j).nvId == nvCode) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    public long loadNvValue(int index, short nvCode) {
        // -1 is returned unless loadNvData writes into the slot.
        long[] value = {-1};
        dataStore.loadNvData(index, nvCode, value);
        return value[0];
    }

    public void clearSession() {
        commandSender.sendLogout(getCommandParams(1609998348, (byte) 0));
        timerHelper.stop();
    }

    public void delayedRefresh(int delay) {
        // The resend runs on the main thread after delay milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                commandSender.resendPending();
            }
        }, delay);
    }

    @Override
    public void onCancellationResult(short code) {
        if (DEBUG) FileLogger.log("CommHelper", "CancellationResult:" + code);
        // Local stores are wiped only when the code is 0, but the listener hears every code.
        if (code == 0) {
            dataStore.clearMcmdCp();
            dataStore.clearGwCp();
            dataStore.clearNvCp();
            dataStore.clearNvPara();
            gateways.clear();
            gatewayStates.clear();
            nvItems.clear();
            nvStates.clear();
            channels.clear();
            runStatus = RunStatus.RUNSTATUS_UNDEF;
            FileLogger.log("CommHelper", "del account");
        }
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleCancellationResult(code);
        }
    }

    @Override
    public void onLockEditAdmPwResult(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockEditAdmPw(code);
        }
    }

    public ArrayList<HashBlock> findDataItemsByNv(int gwId, short nvCode) {
        ArrayList<HashBlock> dataList = new ArrayList<>();
        Credentials creds = this.getCredentials(gwId);
        for (int j = 0; j < alarms.size(); j++) {
            if (alarms.get(j).nvId == nvCode) {
                // The scan stops at creds.count or at the first null entry, whichever comes first.
                for (int k = 0; k < creds.count; k++) {
                    if (creds.entries[k] == null) break;
                    if (creds.entries[k].id == alarms.get(j).entryId) {
                        for (int m = 0; m < dataItems.size(); m++) {
                            // contains() keeps each data item in the result at most once.
                            if (dataItems.get(m).id == alarms.get(j).dataId && !dataList.contains(dataItems.get(m))) {
                                dataList.add(dataItems.get(m));
                            }
                        }
                    }
                }
            }
        }
        return dataList;
    }

    // Queries each gateway one second apart: its WIP while unknown, otherwise its licence code.
    public void sendHeartbeats() {
        byte j;
        for (j = 0; j < gateways.size(); j++) {
            final int index = j;
            // Gateway j is queried j seconds after the call, spreading the requests one second
            // apart.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The index is checked again when the task runs because the gateway list may
                    // have shrunk in the meantime. gatewayStates is read at the same index, so the
                    // two lists must stay parallel.
                    if (index >= 0 && index < gateways.size()) {
                        if (gatewayStates.get(index).wipFetched == false) {
                            FileLogger.log("CommHelper", "Heartbeat GetWip, GwId:" + gateways.get(index).gwId);
                            sendSensorRequest((short) 1, new int[]{gateways.get(index).gwId});
                        } else {
                            FileLogger.log("CommHelper", "Heartbeat GetLicCode, GwId:" + gateways.get(index).gwId);
                            requestGwLicCode(gateways.get(index).gwId, (byte) 1);
                        }
                    }
                }
            }, j * 1000);
        }
    }

    public void fetchGwNvData(int gwIndex) {
        short itemCount = 0;
        // The index is checked against gatewayStates but also used on gateways, so both lists must
        // have the same length.
        if (gwIndex < 0 || gwIndex >= gatewayStates.size()) return;
        if (mode == INTERFACE_UNDEF) {
            FileLogger.log("CommHelper", "INTERFACE_UNDEF_2");
            return;
        }
        FileLogger.log("CommHelper", "INTERFACE_UNDEF_4");
        // Only codes with both 0x08 and 0x40 set are collected. 200 such codes go out as 90, 90
        // and 20. The array is reused after each send, and slots past itemCount are stale.
        short max_count = 90;
        short[] nvCodes = new short[max_count];
        if (gatewayStates.get(gwIndex).online == true) {
            itemCount = 0;
            for (int j = 0; j < nvItems.size(); j++) {
                if (gateways.get(gwIndex).gwId == nvItems.get(j).gwId) {
                    if ((nvItems.get(j).flags & 0x00000008) != 0) {
                        if ((nvItems.get(j).flags & 0x00000040) != 0) {
                            nvCodes[itemCount++] = nvItems.get(j).nvId;
                        }
                    }
                    // Send in batches of at most max_count codes.
                    if (itemCount >= max_count) {
                        // The code list is built and logged only in debug builds.
                        StringBuffer hex = new StringBuffer();
                        if (DEBUG) {
                            for (int k = 0; k < itemCount; k++) {
                                hex.append(nvCodes[k] + "/");
                            }
                            FileLogger.log("CommHelper", "FetchNvDataWithGw over128, gw_id:" + gateways.get(gwIndex).gwId + ",count:" + itemCount + ",Tab:" + hex.toString());
                        }
                        sendNvData(gateways.get(gwIndex).gwId, (byte) itemCount, nvCodes);
                        itemCount = 0;
                    }
                }
            }
            // Sends the remainder that did not fill a whole batch.
            if (itemCount > 0) {
                sendNvData(gateways.get(gwIndex).gwId, (byte) itemCount, nvCodes);
            }
        } else {
            FileLogger.log("CommHelper", "FetchOnLineGwNvData:offline");
        }
    }

    @Override
    public void onPasswordResetResult(short code) {
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandlePasswordResetResult(code);
        }
    }

    @Override
    public void onNvFullControlSwitchResult(short code, byte sub) {
        if (adminCallback != null) adminCallback.HandleNvFullControlSwitch(code, sub);
    }

    public GwCp findGateway(int gwId) {
        for (int j = 0; j < gateways.size(); j++) {
            if (gateways.get(j).gwId == gwId) {
                return gateways.get(j);
            }
        }
        return null;
    }

    public void sendPasswordCheck() {
        commandSender.sendLogin(clientInfo.userName, clientInfo.password, getCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void onLogoutResult(short status) {
        // The account must already be set, because the status is cleared before the listener is
        // told.
        account.status = 0;
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleLogoutResult(status);
        }
    }

    public void fetchGwWipList() {
        // The WIP list is replaced with an empty one even when there are no gateways. In that case
        // no request is sent.
        gwWipList = new ArrayList<>();
        if (gateways.size() > 0) {
            int[] gwIds = new int[gateways.size()];
            for (int j = 0; j < gateways.size(); j++) {
                gwIds[j] = gateways.get(j).gwId;
                FileLogger.log("CommHelper", "FetchGwWip index:" + j + ",GwId:" + gwIds[j]);
            }
            // All gateway ids go out in a single request.
            sendSensorRequest((short) gwIds.length, gwIds);
        }
    }

    @Override
    public void onChangeGwAdminResult(short status) {
        if (airKissListener != null) airKissListener.HandleChangeGwAdmin(status);
    }

    public boolean hasGateway(int index) {
        for (short j = 0; j < gateways.size(); j++) {
            if (gateways.get(j).gwId == index) {
                return true;
            }
        }
        return false;
    }

    public short indexOfGateway(int index) {
        for (short j = 0; j < gateways.size(); j++) {
            if (gateways.get(j).gwId == index) {
                return j;
            }
        }
        // -1 means no gateway has this id.
        return -1;
    }

}
