package com.calmelin.communicator.helper;

import android.content.Context;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.DataVersionEntry;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.CommandTarget;
import com.calmelin.communicator.parameters.DataVersionItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 通信类
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    private static final boolean DEBUG = DebugFlags.debug;

    //常量定义
    //通信接口
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_GATEWAY = 3;
    public static byte INTERFACE_ADMIN = 4;
    public static byte INTERFACE_GW_CONTROL = 6;
    public static byte INTERFACE_NV = 7;

    //成员变量
    private AccountInfo account;
    private CommProtocol commandSender;
    private DatabaseHelper dataStore;
    private ClientInfo clientInfo;
    private byte mode;
    private UserListener aliListener;
    private GwListener airKissListener;
    private DeviceResultListener adminCallback;
    private EditAvListener commCallback;
    private LockResultListener lockListener;
    public RunStatus runStatus;
    public OperaAction operaAction;
    private TimerHelper heartbeatTimer;
    private ArrayList<Short> dataVersions;
    private ReceiveBuffer dataFetchState;
    private List<Integer> gwWipList;
    private Context context;

    public ArrayList<String> names;
    public ArrayList<NvControlPoint> nvItems;
    public ArrayList<CellValue> nvStates;
    public ArrayList<ExtendedPacket> channels;
    public ArrayList<GwCp> gateways;
    public ArrayList<GatewayState> gatewayStates;
    public ArrayList<CmdSender> mcmdList;
    public int[] cpCounts;
    public ArrayList<ResponseBlock> aliCps;
    public ArrayList<HashBlock> dataItems;
    public ArrayList<SessionHeader> aliases;
    public ArrayList<Alarm> alarms;
    public ArrayList<AliasEntry> gwDataLinks;

    @Override
    public void handleBulkResult(short result, short type, int nodeId, int total, int offset, short chunkLen, byte[] data) {
        FileLogger.log("CommHelper", "DataFetchReadyResult:" + result + ",DataType:" + type + ",DataId:" + nodeId + ",Total:" + total);
        // Results are handled only while a refresh is in progress; otherwise the call returns at
        // once, with no listener callback and no buffer reset.
        if(operaAction != OperaAction.OPERAACTION_REFRESH){
            FileLogger.log("CommHelper", "DataFetchReadyResult___cancel_ready");
            return;
        }

        if(result == 0){
            if(dataFetchState == null)
                dataFetchState = new ReceiveBuffer();

            // If the buffer will not start for this node, type and total, -1 is reported and the
            // buffer is left untouched.
            if(!dataFetchState.start(nodeId, type, total)){
                // Only MAIN notifies the user listener and only GATEWAY notifies the gateway
                // listener. Any other mode gets no completion callback.
                if(mode == INTERFACE_MAIN){
                    if(aliListener != null)
                        aliListener.HandleFetchDataComplete((short) -1, type, null, 0);
                }
                else if(mode == INTERFACE_GATEWAY){
                    if(airKissListener != null)
                        airKissListener.HandleFetchDataComplete((short) -1, type, null, 0);
                }
                return;
            }

            if(offset >= 0 && chunkLen > 0 && data != null){
                if(dataFetchState.write(offset, data, chunkLen)){
                    FileLogger.log("CommHelper", "DataFetchReadyResult, ReceiveSize:" + dataFetchState.getReceivedLength());
                    // After a chunk is stored, the next offset to request decides what follows. A
                    // positive offset asks for more data, and -2 sends sendGwRemove. Zero or any
                    // other value reports -1 to the listener.
                    offset = dataFetchState.findGapOffset();
                    if(offset > 0){
                        // Requests are capped at 1350 bytes; near the end only the remainder is
                        // asked for. For example, with total 3000, 2700 received and gap offset
                        // 2700, 2700 + 1350 >= 3000, so the request is for 300 bytes.
                        if((offset + 1350) >= total)
                            sendGwIntsShort(nodeId, total, offset, (short)(total - dataFetchState.getReceivedLength()));
                        else
                            sendGwIntsShort(nodeId, total, offset, (short) 1350);
                    }
                    else if(offset == -2){
                        sendGwRemove(nodeId);
                    }
                    else{
                        if(mode == INTERFACE_MAIN){
                            if(aliListener != null)
                                aliListener.HandleFetchDataComplete((short)-1, type, null, 0);
                        }
                        else if(mode == INTERFACE_GATEWAY){
                            if(airKissListener != null)
                                airKissListener.HandleFetchDataComplete((short)-1, type, null, 0);
                        }
                    }
                }else{
                    if(mode == INTERFACE_MAIN){
                        if(aliListener != null)
                            aliListener.HandleFetchDataComplete((short) -1, type, null, 0);
                    }
                    else if(mode == INTERFACE_GATEWAY){
                        if(airKissListener != null)
                            airKissListener.HandleFetchDataComplete((short) -1, type, null, 0);
                    }
                }
                // Every path through the chunk branch returns before the reset at the end, so
                // received chunks stay in the buffer between calls until the transfer ends.
                return;
            }
            else{
                // A call without chunk data announces the transfer. With total 4000 the first
                // request is offset 0 and length 1350; with total 800 it is offset 0 and length
                // 800. Both return before the reset.
                if(total > 1350) {
                    sendGwIntsShort(nodeId, total, 0, (short)1350);
                    return;
                }
                else if(total > 0) {
                    sendGwIntsShort(nodeId, total, 0, (short)total);
                    return;
                }
                else {
                    // Total 0 or less means nothing to fetch, so completion is reported with
                    // result 0 and the type held by the buffer.
                    if(mode == INTERFACE_MAIN){
                        if(aliListener != null)
                            aliListener.HandleFetchDataComplete(result, dataFetchState.getType(), null, 0);
                    }
                    else if(mode == INTERFACE_GATEWAY){
                        airKissListener.HandleFetchDataComplete(result, dataFetchState.getType(), null, 0);
                    }

                    // Types 1 to 3 drop the cached server versions. Other types store the version
                    // at slot "type" of the 11-entry list, so the type must lie in 0 to 10.
                    if(dataFetchState.getType() == 1 || dataFetchState.getType() == 2 || dataFetchState.getType() == 3){
                        if(dataVersions != null){
                            dataVersions.clear();
                            dataVersions = null;
                        }
                    }
                    else{
                        if(dataVersions != null && dataVersions.size() > 0){
                            FileLogger.log("CommHelper", "DataVersion save type:" + dataFetchState.getType());
                            dataStore.updateDataVersion(dataFetchState.getType(), (int)dataVersions.get(dataFetchState.getType()).shortValue());
                        }
                    }
                }
            }
        }
        else{
            // A non-zero result is passed on to the listener unchanged. The cached versions are
            // dropped, so the next version query rebuilds them from zeros.
            if(mode == INTERFACE_MAIN){
                if(aliListener != null)
                    aliListener.HandleFetchDataComplete(result, dataFetchState.getType(), null, 0);
            }
            else if(mode == INTERFACE_GATEWAY){
                airKissListener.HandleFetchDataComplete(result, dataFetchState.getType(), null, 0);
            }

            if(dataVersions != null){
                dataVersions.clear();
                dataVersions = null;
            }
        }
        // The buffer is reset only after an empty transfer or a failed result.
        dataFetchState.reset();
    }

    @Override
    public void handleTimedResult(short result, short remainSec, int gwId, int wId, short status) {
        FileLogger.log("CommHelper", "GetRpWrSvrResult:" + result + ",gw_id:" +
                gwId + ",chip_id:" + wId + ",remian:" + status);
        // This result goes only to the gateway listener, whatever the mode.
        if(airKissListener != null)
            airKissListener.HandleRpWrSvrResult(result, remainSec, gwId, wId, status);
    }

    /**
     * 按目标参数组装命令参数并发送
     */
    public void sendTargetCommand(short type, short subType, CommandTarget target){
        // gwId, nvId and flag are always 0 here. clientInfo must not be null.
        CommandParams params = new CommandParams();
        params.cpId = target.cpId;
        params.gwId = 0;
        params.nvId = 0;
        params.nodeId = target.nodeId;
        params.clientId = clientInfo.clientId;
        params.channel = target.channel;
        params.flag = 0;
        params.address = target.address;
        params.port = target.port;
        params.address = target.address;
        params.port = target.port;
        commandSender.sendTargetCommand(type, subType, params);
    }

    @Override
    public void handleHArray(short rpType, short wrType, short count, Alarm[] items) {

    }

    @Override
    public void handleWArray(short type, short subType, short count, AliasEntry[] entries) {

    }

    @Override
    public void handleAkArray(short result, short count, PacketHeader[] items) {
        FileLogger.log("CommHelper", "GetGwWipResult, result:" + result + ",count:" + count + ",WorkState:" + mode);
        if(result == 0){
            // gateways and gatewayStates are parallel by index. Each gateway takes the first item
            // with its ID; the break skips later duplicates. Items are read up to count, so the
            // array must hold at least that many.
            for (int i = 0; i < gateways.size(); i++){
                for (int j = 0; j < count; j++){
                    if(items[j].id == gateways.get(i).gatewayId){
                        // Tag 2 marks the gateway offline and any other tag online. The flag is
                        // updated even when the address fields are locked.
                        gatewayStates.get(i).online = (items[j].tag != 2);
                        gatewayStates.get(i).lastOnline = gatewayStates.get(i).online;
                        if(!gatewayStates.get(i).locked) {
                            gatewayStates.get(i).wip = items[j].timestamp;
                            gatewayStates.get(i).wPort = items[j].count;
                            gatewayStates.get(i).lip = items[j].size;
                            gatewayStates.get(i).lPort = items[j].mode;
                            if(DEBUG) {
                                FileLogger.log("CommHelper", "GetGwWipResult GwInfoUnLock" + ",GwId:" + items[j].id + ",GwWip:" + NetworkUtils.intToIp(gatewayStates.get(i).wip)
                                        + ",GwWport:" + gatewayStates.get(i).wPort + ",GwLip:" + NetworkUtils.intToIp(gatewayStates.get(i).lip) + ",GwLport:" + gatewayStates.get(i).lPort + ",State:" + gatewayStates.get(i).online);
                            }
                        }
                        else if(DEBUG) {
                            FileLogger.log("CommHelper", "GetGwWipResult GwInfoLock" + ",GwId:" + items[j].id + ",State:" + gatewayStates.get(i).online);
                        }

                        // Follow-up requests are sent only when all four address fields are
                        // non-zero. GETWIP and RELOGIN also prepare the address before requesting
                        // the code; FETCH_STATUS only requests it. IDs are recorded only when the
                        // list exists.
                        if (items[j].timestamp != 0 && items[j].count != 0 && items[j].size != 0 && items[j].mode != 0) {
                            FileLogger.log("CommHelper", "GetGwWipResult, mRunStatus:" + runStatus);
                            if (runStatus == RunStatus.RUNSTATUS_GETWIP || runStatus == RunStatus.RUNSTATUS_RELOGIN) {
                                prepareGwWip(i);
                                requestGwLicCode(gateways.get(i).gatewayId, (byte) 0);

                                if (gwWipList != null)
                                    gwWipList.add(gateways.get(i).gatewayId);
                            } else if (runStatus == RunStatus.RUNSTATUS_FETCH_STATUS) {
                                requestGwLicCode(gateways.get(i).gatewayId, (byte) 0);
                                if (gwWipList != null)
                                    gwWipList.add(gateways.get(i).gatewayId);
                            }
                        }
                        break;
                    }
                }
            }
            // The heartbeat restarts with 700 and 25000 after every successful list, even when no
            // gateway matched.
            heartbeatTimer.start(700, 25000);

            if(mode == INTERFACE_MAIN){
                if(aliListener != null)
                    aliListener.HandleGetGwWip(count, items);
            }
            else if(mode == INTERFACE_GATEWAY){
                if(airKissListener != null)
                    airKissListener.HandleGetGwWip(count, items);
            }
        }
    }

    @Override
    public void handleNArray(short result, short count, DataVersionEntry[] entries) {
        FileLogger.log("CommHelper", "GetDataVersionResult:" + result + ",Count:" + count);
        ArrayList<DataVersionItem> updateFlags = new ArrayList();
        if(result == 0){
            if(dataVersions == null){
                dataVersions = new ArrayList();
                // The list has 11 slots, indices 0 to 10, and starts at 0. It is created once and
                // later results overwrite slots in place.
                for(int i = 0; i < 11 ; i++) {
                    dataVersions.add((short)0);
                }
            }
            for (int i = 0; i < count; i++){
                String name = decodeName(entries[i].nameBytes);
                FileLogger.log("CommHelper", "DataVersionResult:" + name + ",version:" + entries[i].version);
                // Names map to slots: ch_tp 5, nv_tp 6, ab_tp 7, ch_nv 8, nv_ab 9 and sub_tp 10.
                // Unknown names are ignored.
                if(name.equals("ch_tp")){
                    dataVersions.set(5, entries[i].version);
                }else if(name.equals("nv_tp")){
                    dataVersions.set(6, entries[i].version);
                }else if(name.equals("sub_tp")){
                    dataVersions.set(10, entries[i].version);
                }else if(name.equals("ab_tp")){
                    dataVersions.set(7, entries[i].version);
                }else if(name.equals("ch_nv")){
                    dataVersions.set(8, entries[i].version);
                }else if(name.equals("nv_ab")){
                    dataVersions.set(9, entries[i].version);
                }
            }

            // If slot 0 has no stored row, all versions are inserted and slots 6, 10, 7, 8 and 9
            // are flagged for update; slot 5 is not flagged.
            if(dataStore.queryDataVersion(0) == -1){//数据不存在
                dataStore.insertDataVersion(dataVersions);
                updateFlags.add(new DataVersionItem(6, 6, dataVersions.get(6).shortValue()));
                updateFlags.add(new DataVersionItem(10, 10, dataVersions.get(10).shortValue()));
                updateFlags.add(new DataVersionItem(7, 7, dataVersions.get(7).shortValue()));
                updateFlags.add(new DataVersionItem(8, 8, dataVersions.get(8).shortValue()));
                updateFlags.add(new DataVersionItem(9, 9, dataVersions.get(9).shortValue()));
            }
            else{ //判断版本号，决定是否更新数据
                // count is reused as the slot index. A slot is flagged when its stored version is
                // lower, e.g. 3 against 4, or when its local list is empty.
                count = 6;
                if(dataStore.queryDataVersion(count) < (short)dataVersions.get(count) || aliCps.size() == 0){
                    updateFlags.add(new DataVersionItem(count, count, dataVersions.get(count).shortValue()));
                    FileLogger.log("CommHelper", "update nv_type");
                }
                count = 10;
                if(dataStore.queryDataVersion(count) < (short)dataVersions.get(count) || dataItems.size() == 0){
                    updateFlags.add(new DataVersionItem(count, count, dataVersions.get(count).shortValue()));
                    FileLogger.log("CommHelper", "update sub_type");
                }
                count = 7;
                if(dataStore.queryDataVersion(count) < (short)dataVersions.get(count) || aliases.size() == 0){
                    updateFlags.add(new DataVersionItem(count, count, dataVersions.get(count).shortValue()));
                    FileLogger.log("CommHelper", "update ab_type");
                }
                count = 8;
                if(dataStore.queryDataVersion(count) < (short)dataVersions.get(count) || alarms.size() == 0){
                    updateFlags.add(new DataVersionItem(count, count, dataVersions.get(count).shortValue()));
                    FileLogger.log("CommHelper", "update ch_nv");
                }
                count = 9;
                if(dataStore.queryDataVersion(count) < (short)dataVersions.get(count) || gwDataLinks.size() == 0){
                    updateFlags.add(new DataVersionItem(count, count, dataVersions.get(count).shortValue()));
                    FileLogger.log("CommHelper", "update nv_ab");
                }
            }
        }

        // The listener is called on failure too, with an empty flag list.
        if(mode == INTERFACE_MAIN){
            if(aliListener != null)
                aliListener.HandleDataVersion(result, updateFlags);
        }
        else if(mode == INTERFACE_GATEWAY){
            if(airKissListener != null)
                airKissListener.HandleDataVersion(result, updateFlags);
        }
    }

    @Override
    public void handleByteArrayResult(short result, byte[] data) {
        FileLogger.log("CommHelper", "GwRpInfoResult,result:" + result);
        if(adminCallback != null){
            adminCallback.HandleGwRpInfo(result, data);
        }
    }

    /**
     * 读取传感器状态
     * @param type：读取类型
     * @param ids：读取ID列表
     */
    public void sendSensorRequest(short type, int[] ids){
        commandSender.sendGetGwWip(type, ids, buildCommandParams(1609998348, (byte)0));
    }

    @Override
    public void handleSensorResult(short result, int[] values, long states) {
        FileLogger.log("CommHelper", "ReadSensorStates, result:" + result + ",states:" + states);
        // Sensor states are forwarded only in LOCK mode.
        if(mode == INTERFACE_LOCK){
            if(lockListener != null)
                lockListener.HandleReadSensorStates(result, values, states);
        }
    }

    /**
     * 设置客户端标志
     * @param flag 写入客户端信息的标志值
     */
    public void setGwFlag(boolean flag){
        if(clientInfo != null){
            clientInfo.enabled = flag;
        }
    }

    /**
     * 设置密钥并发送
     * @param key1：30字节的密钥
     * @param key2：20字节的密钥
     */
    public void setConfigKeys(byte[] key1, byte[] key2){
        // Status becomes 1 when the first 30 bytes change. The key is copied and zero-padded; a
        // 10-byte key leaves bytes 10 to 29 as 0. Login is sent whether or not anything changed.
        if(!compareBytes(account.secretA, 0, key1, 0,30)){
            account.status = 1;
        }
        for (byte j = 0; j < 30; j++){
            if(j < key1.length){
                account.secretA[j] = key1[j];
            }
            else{
                account.secretA[j] = 0;
            }
        }

        // Same rule for the 20-byte key: status 1 on change, and zero padding past the key's
        // length.
        if(!compareBytes(account.secretB, 0, key2, 0, 20)){
            account.status = 1;
        }
        for (byte j = 0; j < 20; j++){
            if(j < key2.length){
                account.secretB[j] = key2[j];
            }
            else{
                account.secretB[j] = 0;
            }
        }
        //send data
        commandSender.sendLogin(account.secretA,account.secretB, buildCommandParams(1609998348, (byte)0));
    }

    /**
     * 判断账户、数据存储和客户端信息是否都已初始化
     * @return true-已初始化，false-未初始化
     */
    public boolean isReady(){
        boolean flag = true;
        // Ready only when the account, the data store and the client info are all set.
        flag = flag && (account != null);
        flag = flag && (dataStore != null);
        flag = flag && (clientInfo != null);
        return flag;
    }

    /**
     * 更新指定节点的所有相关Nv在线状态
     * @param gatewayId: 指定更新的设备ID
     * @param state: 更新的设备状态
     * @return true-已更新；false-遇到状态未变化的Nv
     */
    public boolean updateNvOnlineState(byte state, int gatewayId){
        FileLogger.log("CommHelper", "UpdateNvOnlineState_1" + ",GwId:" + gatewayId + ",State:" + state + ",Interface:" + mode);
        for (int i = 0; i < nvItems.size(); i++){
            if(nvItems.get(i).gwId == gatewayId){
                // Stops at the first matching NV whose state is already equal. Matching NVs before
                // it keep the new state and later ones are not updated. nvItems and nvStates are
                // parallel lists.
                if(nvStates.get(i).state == state){
                    return false;
                }
                nvStates.get(i).state = state;
            }
        }
        return true;
    }

    /**
     * 设置NV状态
     * @param nvIndex: NVItems数组中的下标索引
     * @param state: 更新的NV状态
     * @param data: 更新的Nv数值
     * @return true-更新成功；false-更新失败
     */
    public boolean setNvState(int nvIndex, byte state, long data){
        boolean flag = false;
        if(nvIndex < nvStates.size() && nvIndex >= 0){
            FileLogger.log("CommHelper", "SetNvState" + ",GwId:" + nvItems.get(nvIndex).gwId + ",NvId:" + (int) nvItems.get(nvIndex).nvId + ",State:" + (int) state
                    + ", data:" + (int) data + ", old_data:" + (int) nvStates.get(nvIndex).value);
            if(nvItems.get(nvIndex).nvType == 26 || nvItems.get(nvIndex).nvType == 14 || nvItems.get(nvIndex).nvType == 27){
                // For NV types 26, 14 and 27 the upper 56 bits are persisted only when the low
                // byte of data is non-zero and those bits differ from the stored ones. For
                // example, bits 0x1205 and data 0x3401 save 0x3400 and leave bits at 0x3401.
                if((data & 0xFF) > 0 && (nvStates.get(nvIndex).bits & 0xFFFFFFFFFFFFFF00L) != (data & 0xFFFFFFFFFFFFFF00L)){
                    saveNvValue(nvItems.get(nvIndex).gwId, nvItems.get(nvIndex).nvId, data & 0xFFFFFFFFFFFFFF00L);
                    nvStates.get(nvIndex).bits = data;
                }
                nvItems.get(nvIndex).value = data;
            }
            nvStates.get(nvIndex).state = state;
            nvStates.get(nvIndex).value = data;
            // The upper bits are kept and only the low byte is replaced by the low byte of data.
            // For another type, bits 0x1205 and data 0x3401 give 0x1201.
            nvStates.get(nvIndex).bits = nvStates.get(nvIndex).bits & 0xFFFFFFFFFFFFFF00L;
            nvStates.get(nvIndex).bits = nvStates.get(nvIndex).bits | (data & 0xFFL);
            flag = true;
        }
        return flag;
    }

    /**
     * 发送Nv读命令
     * @param nvIndex: nv的下标索引
     * @param type: Nv的子类型
     * @param params: 发送Nv读命令所需的参数集合
     * @return 返回发送Nv读命令的发送结果
     */
    public boolean sendNvData(int nvIndex, byte type, short[] params){
        return commandSender.sendGetNvDataRd(type, params, buildNvCommandParams(nvIndex, (byte)0));
    }

    /**
     * 加载Mcmd的CP列表，并清零计数
     * @param gwId：加载所用的ID
     * @return 总是返回true
     */
    public boolean loadMcmdCpList(long gwId){
        mcmdList.clear();
        dataStore.loadMcmdCp(mcmdList, gwId);
        // cpCounts must have at least as many entries as the loaded list; only that many are
        // cleared.
        for (int i = 0; i < mcmdList.size(); i++) {
            cpCounts[i] = 0;
        }
        if(DEBUG)
            FileLogger.log("CommHelper", "LoadMcmdCpList, McmdSize:" + mcmdList.size());
        return true;
    }

    /**
     * 判断新接收到的数据是否已经存在
     * @param sess：新接收到的数据项
     * @return true-新数据项是重复的；false-新数据项不是重复的
     */
    public boolean isDuplicateEntry(ExtendedPacket sess){
        for (int i = 0; i < channels.size(); i++) {
            // A match needs an equal session key, type and body length but a different status
            // code. Bodies of size 50 or more never count as duplicates.
            if(channels.get(i).sessionKey == sess.sessionKey && channels.get(i).statusCode != sess.statusCode
                    && channels.get(i).typeCode == sess.typeCode && channels.get(i).bodyLength == sess.bodyLength){
                if(sess.body.size >= 50)
                    continue;

                // ceil(bitCount / 8) bytes are compared; a bitCount of 12 compares 2 bytes.
                if(channels.get(i).body.getHeader().id == sess.body.getHeader().id
                        && channels.get(i).body.getHeader().bitCount == sess.body.getHeader().bitCount
                        && compareBytes(channels.get(i).body.getHeader().bits, 0, sess.body.getHeader().bits, 0,
                        sess.body.getHeader().bitCount/8 + ((sess.body.getHeader().bitCount % 8 > 0)? 1 : 0))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 更新CP中的设备标识
     * @param gwCp: 网关CP
     * @return 总是返回true
     */
    public boolean normalizeCpId(GwCp gwCp){
        if(gwCp.magic != 1609998348)
            gwCp.magic = 1609998348;
        return true;
    }

    /**
     * 更新网关的CP信息
     * @param nvIndex: 网关下标索引
     * @param gwCp: 网关CP
     * @return true-更新成功；false-更新失败
     */
    public boolean setGwCp(short nvIndex, GwCp gwCp){
        if(nvIndex < gateways.size() && nvIndex >= 0) {
            // The marker value is set before the CP is stored and persisted, so the serialized
            // form always carries it.
            normalizeCpId(gwCp);
            gateways.set(nvIndex, gwCp);
            gatewayStates.get(nvIndex).pairCode = gwCp.pairCode;
            gatewayStates.get(nvIndex).magicValue = 10293;

            // The CP is persisted under the gateway ID of the replacing entry, together with the
            // existing session key.
            dataStore.updateGwCp(gateways.get(nvIndex).gatewayId, gateways.get(nvIndex).serialize(), gatewayStates.get(nvIndex).sessionKey);
            return true;
        }
        return false;
    }
}
