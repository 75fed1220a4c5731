package com.calmelin.communicator.helper;

import android.content.Context;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.DataChunk;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.NvRecord;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.LockParam;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Holds the cached gateway, control point and alias lists. It forwards device callbacks to the
 * listener that belongs to the current mode.
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    private static CommHelper instance;
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_GATEWAY = 3;
    public static byte INTERFACE_ADMIN = 4;
    public static byte MODE_DEL_MCMD = 5;
    public static byte INTERFACE_GW_CONTROL = 6;
    public static byte INTERFACE_NV = 7;
    public static byte INTERFACE_CHIP = 8;
    public static byte INTERFACE_OTHER = 9;
    public short lastSubCmd;
    public long lastNvData;
    public boolean pendingReply;
    private Timer timer;
    private McmdTimerTask timerTask;
    private byte mode;
    private CommProtocol commandSender;
    private DatabaseHelper dataStore;
    private Context ctx;
    private UserListener aliListener;

    private DeviceOpListener bindListener;

    private LockResultListener lockListener;

    private DeviceResultListener adminCallback;

    private GwListener airKissListener;

    private DelMcmdListener controlListener;

    private EditMcmdListener editMcmdListener;

    private DelAvListener configListener;

    private EditAvListener commCallback;
    private AccountInfo account;
    private ClientInfo clientInfo;
    private LockParam pendingOperation;
    public RunStatus runStatus;
    public OperaAction operaAction;
    public ArrayList<String> nvStrings;
    public ArrayList<NvControlPoint> nvItems;
    public ArrayList<CellValue> nvStates;
    public ArrayList<ExtendedPacket> channels;
    public ArrayList<GwCp> gateways;
    public ArrayList<GatewayState> gatewayStates;
    public ArrayList<CmdSender> mcmdList;
    public ArrayList<AvInfo> avControls;
    public int[] avIndexes;
    public ArrayList<ResponseBlock> aliCps;
    public ArrayList<HashBlock> dataItems;
    public ArrayList<SessionHeader> aliases;
    public ArrayList<Alarm> alarms;
    public ArrayList<AliasEntry> gwDataLinks;

    /**
     * Returns -1 when the control point or its subtype cannot be found, and 0 when the channel
     * route finds nothing to send. It returns 1 when something was sent, and also when neither
     * flag bit is set.
     */
    public byte handleNodeClicked(int gwId, short nvId, long nvData) {
        FileLogger.log("CommHelper", "handleNodeClicked, GwId:" + gwId + ", NvId:" + nvId + ",NvData:0x" + Long.toHexString(nvData));
        int nvIndex = indexOfNvItem(gwId, nvId);
        if ((nvIndex < 0) || (nvIndex >= this.nvItems.size()))
            return -1;
        NvControlPoint nvCp = this.nvItems.get(nvIndex);
        if (nvCp == null) {
            FileLogger.log("CommHelper", "handleNodeClicked,nv_cp is NULL");
            return -1;
        }
        HashBlock subtypeInfo = findDataItem(nvCp.subType);
        if (subtypeInfo == null) {
            FileLogger.log("CommHelper", "handleNodeClicked,subtype_info is NULL");
            return -1;
        }

        // This bit is tested before 0x10, so an entry with both bits set takes the direct data
        // route and never reaches the channel lookup.
        if ((nvCp.flags & 0x4) != 0) {
            FileLogger.log("CommHelper", "handleNodeClicked, TmCmd_NvDataDn");
            sendGwLong(gwId, nvId, nvData);
            return 1;
        }

        if ((nvCp.flags & 0x10) != 0) {
            FileLogger.log("CommHelper", "handleNodeClicked, TmCmd_OperateChannel");
            boolean hasMatch = false;
            // Only the first channel whose sessionKey and statusCode match is used. A type 1 entry
            // whose subtype checksum is not 5, or any type 2 entry, ends the search with nothing
            // sent, so the method returns 0. Other types also need stamp to equal nvData.
            for (int i = 0; i < this.channels.size(); i++) {
                if ((this.channels.get(i).sessionKey != gwId) || (this.channels.get(i).statusCode != nvId)) {
                    continue;
                }
                int dataLen = this.channels.get(i).bodyLength;
                DataChunk smdData = new DataChunk(dataLen);
                if (this.channels.get(i).typeCode == 1) {
                    if (subtypeInfo.checksum == 5) {
                        smdData.length = this.channels.get(i).body.length;
                        System.arraycopy(this.channels.get(i).body.data, 0, smdData.data, 0, this.channels.get(i).bodyLength);
                        // Index 9 is patched only when the frame has at least 12 bytes (dataLen -
                        // 2 >= 10). The mask clears bits 4 to 6, so a byte of 0x7F becomes 0x0F
                        // before the mapped code is ORed in.
                        if (dataLen - 2 >= 10) {
                            smdData.data[9] &= ~0x70;
                            smdData.data[9] |= FrameCodes.mapAuthCode((byte)nvData);
                        }
                    } else
                        break;
                } else if (this.channels.get(i).typeCode == 2) {
                    break;
                } else {
                    if (this.channels.get(i).stamp != nvData) {
                        continue;
                    } else {
                        smdData.length = this.channels.get(i).body.length;
                        System.arraycopy(this.channels.get(i).body.data, 0, smdData.data, 0, this.channels.get(i).bodyLength);
                        if ((smdData.length == 0x33) && ((nvData == 0xd01) || (nvData == 0xe01))) {
                            // Bits 27 to 30 of the control point flags give a value from 0 to 15.
                            // For example, flags of 0x18000000 pass 3 to encodeFlags.
                            byte[] flags = encodeFlags((nvCp.flags & 0x78000000) >>> 27);
                            if (flags[0] > 0) {
                                // One extra byte is appended to the frame
                                dataLen = (short) (dataLen + 1);
                                // After the increment the write lands at the old dataLen - 2. With
                                // a bodyLength of 51, the length becomes 52 and the flag byte goes
                                // to index 49.
                                smdData.data[dataLen - 2 - 1] = flags[0];
                            }
                        }
                    }
                }
                sendRfCode(gwId, (short) dataLen, smdData);
                // These are recorded only after a send. onOperateChannelResult reads them to build
                // the state update, so they always describe the most recent channel send.
                this.lastNvData = nvData;
                this.lastSubCmd = nvId;
                hasMatch = true;
                break;
            }
            if (!hasMatch) {
                FileLogger.log("CommHelper", "handleNodeClicked,Send null para");
                return 0;
            }
        }
        return 1;
    }

    /**
     * Returns the lowest index from 0 to 31 not yet used by this gwId in mcmdList. Returns 0 for
     * an empty list and -1 when all 32 are taken.
     */
    public byte findFreeIndex(long gwId) {
        if (this.mcmdList.size() == 0) {
            return 0;
        }
        for (byte i = 0; i < 32; i = (byte) (i + 1)) {
            short j = 0;
            while (j < this.mcmdList.size()) {
                if ((gwId == this.mcmdList.get(j).gwId) && (i == this.mcmdList.get(j).index)) {
                    break;
                }
                j = (short) (j + 1);
            }
            if (j == this.mcmdList.size()) {
                return (byte)i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 and stores nothing while gateways holds 4000 or more entries. An entry with the
     * same sessionKey, statusCode and stamp is replaced only if its content differs, returning 1.
     * A new entry is appended, persisted, and returns 0.
     */
    public byte addNvPara(ExtendedPacket newPara) {
        if (this.gateways.size() >= 4000)
            return -1;
        FileLogger.log("CommHelper", "AddNvPara, GwId:" + newPara.sessionKey + ",NvId:" + newPara.statusCode + ", NvData:" + newPara.stamp);
        for (int j = 0; j < this.channels.size(); j++) {
            if ((newPara.sessionKey == this.channels.get(j).sessionKey) &&
                    (newPara.statusCode == this.channels.get(j).statusCode) &&
                    (newPara.stamp == this.channels.get(j).stamp)) {
                if (!this.channels.get(j).equals(newPara))
                    setChannelAt(j, newPara);
                return 1;
            }
        }
        this.channels.add(newPara);
        this.dataStore.insertNvPara(newPara);
        return 0;
    }

    /**
     * Position in mcmdList of the entry with this gwId and index, or -1.
     */
    public int indexOfParam(long gwId, byte nvId) {
        for (int i = 0; i < this.mcmdList.size(); i++)
            if ((gwId == this.mcmdList.get(i).gwId) &&
                    (nvId == this.mcmdList.get(i).index))
                return i;
        return -1;
    }

    /**
     * Returns null for an index outside the gateway list.
     */
    public GwCp getNode(short nodeIndex) {
        if ((nodeIndex < this.gateways.size()) && (nodeIndex >= 0))
            return this.gateways.get(nodeIndex);
        return null;
    }

    public void sendByteCommand(byte value) {
        this.commandSender.sendByteCommand(value, buildCommandParams(1609998348, (byte)0));
    }

    public void sendIntCommand(int value) {
        CommandParams params = buildCommandParams(1609998348, (byte)0);
        this.commandSender.sendIntCommand(value, params);
    }

    /**
     * gatewayStates is indexed in step with gateways, and the bound is checked against gateways
     * only. The memory copy changes before the store is updated.
     */
    public void setNodeFlag(int gwId, byte pm) {
        if ((gwId < this.gateways.size()) && (gwId >= 0)) {
            this.gatewayStates.get(gwId).pm = pm;
            GwCp tmp = getNode((short) gwId);
            this.dataStore.updateGwCpPm(tmp.id, tmp.getKey(), pm);
        }
    }

    public void sendShortCommand(int value, short subId)
    {
        this.commandSender.sendShortCommand(subId, buildGatewayParams(value, (byte)0));
    }

    public void sendCommandWithByte(int value, short subId, byte flag) {
        this.commandSender.sendCommandWithByte(subId, flag, buildGatewayParams(value, (byte)0));
    }

    public void sendCommandWithData(int subId, short cmdType, byte paramId, byte[] cmdData) {
        this.commandSender.sendCommandWithData(cmdType, paramId, cmdData, buildGatewayParams(subId, (byte)0));
    }

    public void sendShortPair(int value, short subId, short param) {
        this.commandSender.sendShortPair(subId, param, buildGatewayParams(value, (byte)0));
    }

    public void sendChannelCommand(int gwId, short subId, short payloadId, long params, short cmdType)
    {
        this.commandSender.sendChannelCommand(gwId, subId, payloadId, params, cmdType, buildCommandParams(1609998348, (byte)0));
    }

    /**
     * Merges the incoming list, then drops this gateway's entries missing from it, then removes
     * duplicates. The steps must stay in this order: the removal pass compares against avCps, not
     * against what was added.
     */
    public void syncAvCps(long gwId, ArrayList<AvInfo> avCps) {
        FileLogger.log("CommHelper", "SyncAvCp");
        int i, j;
        for (i = 0; i < avCps.size(); i++) {
            addAvCp(avCps.get(i));
        }

        // Walking backwards lets removeAvControl shift only the entries already visited. Entries
        // belonging to other gateways are left alone.
        for (i = this.avControls.size() - 1; i >= 0; i--) {
            if (this.avControls.get(i).gwId == gwId) {
                boolean found = false;
                for (j = 0; j < avCps.size(); j++) {
                    if ((this.avControls.get(i).gwId != avCps.get(j).gwId) ||
                            (this.avControls.get(i).index != avCps.get(j).index))
                        continue;
                    found = true;
                }

                if (!found)
                    removeAvControl(i);
            }
        }

        // Duplicates with the same gwId and index are removed from the end, so the earliest entry
        // is kept. Removing at j leaves positions i to j-1 unchanged.
        for (i = 0; i < this.avControls.size() - 1; i++)
            for (j = this.avControls.size() - 1; j > i; j--) {
                if ((this.avControls.get(i).gwId != this.avControls.get(j).gwId) ||
                        (this.avControls.get(i).index != this.avControls.get(j).index))
                    continue;
                removeAvControl(j);
            }
    }

    public void sendNameAndValue(String name, String value, String cmdValue)
    {
        try {
            // The name is cut or zero-padded to 30 bytes and the value to 20.
            byte[] hostName = new byte[30];
            byte[] userName = new byte[20];
            byte[] hostNameData = stringToBytes(name);
            int i;
            for (i = 0; i < 30; i = (byte) (i + 1)) {
                if (i < hostNameData.length)
                    hostName[i] = hostNameData[i];
                else
                    hostName[i] = 0;
            }

            hostNameData = stringToBytes(value);
            for (i = 0; i < 20; i= (byte)(i + 1)) {
                if (i < hostNameData.length)
                    userName[i] = hostNameData[i];
                else {
                    userName[i] = 0;
                }

            }
            // cmdValue must be a decimal int. A parse failure is caught, and then nothing is sent.
            int cmdValueInt = Integer.valueOf(cmdValue).intValue();

            this.commandSender.sendNameAndValue(hostName, userName, cmdValueInt, buildCommandParams(1609998348, (byte)0));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are matched by subType across all gateways. The removal pass runs only when the
     * local list is longer than the incoming one.
     */
    public void syncNvCps(ArrayList<HashBlock> nvCps) {
        int i, j;
        for (i = 0; i < nvCps.size(); i++) {
            addSubType(nvCps.get(i));
        }
        if (this.dataItems.size() > nvCps.size()) {
            for (i = this.dataItems.size() - 1; i >= 0; i--) {
                boolean found = false;
                for (j = 0; j < nvCps.size(); j++) {
                    if (this.dataItems.get(i).subType != nvCps.get(j).subType)
                        continue;
                    found = true;
                }

                if (!found)
                    removeDataItem(i);
            }
        }
        for (i = 0; i < this.dataItems.size() - 1; i++)
            for (j = this.dataItems.size() - 1; j > i; j--) {
                if (this.dataItems.get(i).subType != this.dataItems.get(j).subType)
                    continue;
                removeDataItem(j);
            }
    }

    @Override
    public void onMcmdResult(short gwId, byte result) {
        // The delete listener is reached only with result 9, and the edit listener only with
        // result 8.
        if (this.mode == MODE_DEL_MCMD) {
            if ((this.controlListener != null) && (result != 8) && (result == 9))
                this.controlListener.HandleDelMcmdResult(gwId, result);
        }
        else if (this.mode == INTERFACE_GW_CONTROL) {
            if ((this.editMcmdListener != null) && (result == 8))
                this.editMcmdListener.HandleEditMcmdResult(gwId, result);
        }
    }

    @Override
    public void onEditAliIdResult(short gwId, byte result, byte payloadLength) {
        if (this.mode == INTERFACE_MAIN) {
            if (this.aliListener != null) {
                this.aliListener.HandleEditAliId(gwId, result, payloadLength);
            }
        }
    }

    @Override
    public void onAirKissReady(short result, byte subCmd, int value) {
        if ((this.mode == INTERFACE_GATEWAY) && (this.airKissListener != null)) {
            FileLogger.log("CommHelper", "lxjairkiss HOST ");
            this.airKissListener.HandleTmCmdAirKissReady(result, subCmd, value);
        }
    }

    @Override
    public void onEditNvParaResult(short result, byte subCmd, ExtendedPacket nvPara) {
        if (this.adminCallback != null)
            this.adminCallback.HandleEditNvPara(result, subCmd, nvPara);
    }

    @Override
    public void onBindGwWithShareCode(short result, byte subCmd, GwCp gwCp) {
        if (this.mode == INTERFACE_GATEWAY) {
            if (this.airKissListener != null)
                this.airKissListener.HandleBindGwWithShareCode(result, subCmd, gwCp);
        }
    }

    @Override
    public void onOperateChannelResult(short result, int gwId) {
        FileLogger.log("CommHelper", "ChOperateChannelResult:" + result + ",GwId:" + gwId);
        if ((this.mode == INTERFACE_MAIN) || (this.mode == INTERFACE_LOCK)) {
            ArrayList<McmdItem> linkedParas = null;
            if (result == 0) {
                // The record is rebuilt from the last values sent by handleNodeClicked. The long
                // value is narrowed to int.
                int paraIndex = indexOfNvItem(gwId, this.lastSubCmd);
                NvRecord record = new NvRecord();
                record.nvId = this.lastSubCmd;
                record.kind = this.nvStates.get(paraIndex).kind;
                record.value.data = (int) this.lastNvData;
                linkedParas = parseNvUpdate(gwId, (byte) 4, (byte) 1, new Item(record));
            }
            if (this.mode == INTERFACE_MAIN) {
                if (this.aliListener != null)
                    this.aliListener.HandleChOperate(result, gwId, linkedParas);
            }
            else if ((this.mode == INTERFACE_LOCK) && (this.lockListener != null))
                this.lockListener.HandleChOperate(result, gwId, linkedParas);
        }
        else if (this.mode == INTERFACE_ADMIN) {
            if (this.adminCallback != null)
                this.adminCallback.HandleSendRfCode(result, gwId);
        }

        // This runs after the listeners for every mode. It asks for sensor data while the gateway
        // has not yet been synced.
        short gwIndex = indexOfGateway(gwId);
        if (!this.gatewayStates.get(gwIndex).synced) {
            sendSensorRequest((short)1, new int[gwId]);
        }
    }

    @Override
    public void onNvDataRdResult(short result, int gwId, byte currentSeq, byte maxSeq, Item data) {
        FileLogger.log("CommHelper", "SetNvDataRdResult:" + result + ",GwId:" +
                gwId + ",BitMd:" + currentSeq + ",Count:" + maxSeq);
        ArrayList<McmdItem> dataArray = null;
        if (result == 0) {
            dataArray = parseNvUpdate(gwId, currentSeq, maxSeq, data);
        }
        if (result == 14) {
            // The user went offline: log in again and refresh shortly after
            FileLogger.log("CommHelper", "NvDataRd, user offline");
            instance.setConfigKeys(account.userName, account.password);
            instance.delayedRefresh(1500);
        }
        else if (this.mode == INTERFACE_MAIN) {
            if (this.aliListener != null)
                this.aliListener.HandleNvDataRd(result, dataArray);
        }
        else if (this.mode == INTERFACE_LOCK) {
            if (this.lockListener != null)
                this.lockListener.HandleNvDataRd(result, dataArray);
        }
        else
            this.pendingReply = true;
    }

    @Override
    public void onChLearnReady(short result, short nvId) {
        if (this.adminCallback != null)
            this.adminCallback.HandleChLearnReady(result, nvId);
    }

    public void setTimerEnabled(boolean enable)
    {
        // The task runs at once and then every 100 ms. A cancelled Timer cannot be reused, so
        // disabling clears both references and the next enable builds new ones.
        if (enable) {
            this.timer = new Timer();
            this.timerTask = new McmdTimerTask();
            this.timer.schedule(this.timerTask, 0L, 100L);
        }
        else if (this.timer != null) {
            this.timer.cancel();
            this.timerTask.cancel();
            this.timer = null;
            this.timerTask = null;
        }
    }

    public void setPairCode(byte[] macAddr, byte[] deviceId) {
        // The comparison must run before the loop below, which overwrites userName.
        if (!copyRange(this.account.userName, 0, macAddr, 0, 30)) {
            this.account.changed = 1;
        }
        int i = 0;
        // Credentials are fixed at 30 and 20 bytes. Longer input is cut and shorter input is
        // zero-padded.
        while (i < 30) {
            if (i < macAddr.length)
                this.account.userName[i] = macAddr[i];
            else
                this.account.userName[i] = 0;
            i = (byte)(i + 1);
        }
        if (!copyRange(this.account.password, 0, deviceId, 0, 20)) {
            this.account.changed = 1;
        }
        for (i = 0; i < 20; i= (byte)(i + 1)) {
            if (i < deviceId.length)
                this.account.password[i] = deviceId[i];
            else
                this.account.password[i] = 0;
        }
        this.commandSender.sendPairCode(this.account.userName, this.account.password,
                buildCommandParams(1609998348, (byte) 0));
    }

    /**
     * Returns false for an unknown nvType or a subType not listed for that gateway. As a side
     * effect it copies nvClass from the matching type. When linkedNvId is set and the subtype has
     * flag 0x200, linkedNvId is replaced by the matching control's nvId.
     */
    public boolean checkNvCp(NvControlPoint nvCp) {
        ArrayList<HashBlock> dataItems;
        int i;
        int typeIndex = -1;
        for (i = 0; i < this.aliCps.size(); i++) {
            if (nvCp.nvType == this.aliCps.get(i).nvType) {
                typeIndex = i;
                nvCp.nvClass = this.aliCps.get(i).nvClass;
                break;
            }
        }
        if (typeIndex == -1) {
            FileLogger.log("CommHelper", "CheckNvCp:NvType error,GwId:" +
                    nvCp.gwId + ",NvId:" + nvCp.nvId);
            return false;
        }
        int subIndex = -1;
        dataItems = findDataItemsByNv(nvCp.gwId, nvCp.nvType);
        for (i = 0; dataItems != null && i < dataItems.size(); i++) {
            if (dataItems.get(i).subType == nvCp.subType) {
                subIndex = i;
                break;
            }
        }
        if (subIndex == -1) {
            FileLogger.log("CommHelper", "CheckNvCp:SubType error,GwId:" +
                    nvCp.gwId + ",NvId:" + nvCp.nvId);
            return false;
        }

        if ((nvCp.linkedNvId != -1) && ((dataItems.get(subIndex).flags &
                0x200) != 0)) {
            NvControlPoint nvCp2 = findMatchingNvControl(nvCp.gwId);
            if (nvCp2 != null)
                nvCp.linkedNvId = nvCp2.nvId;
        }
        return true;
    }

    /**
     * Type 0 entries must also match the stamp. Any other type matches on gateway and id alone,
     * and the first one in list order wins.
     */
    public ExtendedPacket findNvPara(int gwId, short nvId, long stamp)
    {
        for (int i = 0; i < this.channels.size(); i++)
            if ((this.channels.get(i).sessionKey == gwId) && (this.channels.get(i).statusCode == nvId)) {
                if (this.channels.get(i).typeCode == 0) {
                    if (this.channels.get(i).stamp == stamp)
                    {
                        return this.channels.get(i);
                    }
                }
                else
                    return this.channels.get(i);
            }

        return null;
    }

    public AvInfo findAvCp(long gwId, byte parIndex)
    {
        for (int i = 0; i < this.avControls.size(); i++)
            if ((gwId == this.avControls.get(i).gwId) &&
                    (parIndex == this.avControls.get(i).index)) {
                return this.avControls.get(i);
            }
        return null;
    }

    /**
     * Returns null for an index at or past the end.
     */
    public GatewayState getNodeInfo(short index) {
        if (index < this.gatewayStates.size())
            return this.gatewayStates.get(index);
        return null;
    }

    /**
     * Reads at most the first 5 aliIds and the first 30 extAliIds. An alias matching several ids
     * is added once per match. A null argument gives an empty list.
     */
    public ArrayList<SessionHeader> getRelatedAliases(NvControlPoint paramNvControl) {
        ArrayList<SessionHeader> relatedAlis = new ArrayList<>();

        if (paramNvControl == null) {
            return relatedAlis;
        }
        for (int i = 0; (i < 5) && (i < paramNvControl.aliIdCount); i++) {
            for (int j = 0; j < this.aliases.size(); j++) {
                if (paramNvControl.aliIds[i] == this.aliases.get(j).id) {
                    relatedAlis.add(this.aliases.get(j));
                }
            }
        }

        for (int i = 0; (i < 30) && (i < paramNvControl.extAliIdCount); i++) {
            for (int j = 0; j < this.aliases.size(); j++) {
                if (paramNvControl.extAliIds[i] == this.aliases.get(j).id) {
                    relatedAlis.add(this.aliases.get(j));
                }
            }
        }

        return relatedAlis;
    }


    public void refreshNetwork() {
        this.commandSender.stop();
        this.commandSender.start();
        // The sender is restarted before the local port is read, so clientInfo gets the port of
        // the new socket.
        int networkType = NetworkUtils.getNetworkType(this.ctx);
        clientInfo.localIp = NetworkUtils.ipToInt(NetworkUtils.getLocalIp(this.ctx, networkType));
        clientInfo.localPort = this.commandSender.getLocalPort();
        FileLogger.log("CommHelper", "refreshNetWork, network type:" + networkType);
        for (short i = 0; i < this.gatewayStates.size(); i= (short)(i+1)) {
            this.gatewayStates.get(i).linkState = 4;
            // Network types 2 and 3 use link mode 0, and every other type uses 1. All counters and
            // the login flag are reset, so each gateway has to log in again.
            if ((networkType == 2) || (networkType == 3)) {
                this.gatewayStates.get(i).linkMode = 0;
            }
            else {
                this.gatewayStates.get(i).linkMode = 1;
            }
            this.gatewayStates.get(i).sendCount = 0;

            this.gatewayStates.get(i).retryCount = 0;

            this.gatewayStates.get(i).lostCount = 0;
            this.gatewayStates.get(i).recvCount = 0;

            this.gatewayStates.get(i).loggedIn = false;
        }
    }

    public void sendCode(byte paramByte) {
        this.commandSender.sendCode(paramByte, buildCommandParams(1609998348, (byte)0));
    }

    public void sendIntCode(int paramInt) {
        this.commandSender.sendIntCode(paramInt, buildCommandParams(1609998348, (byte)0));
    }

    public void sendShortCmd(int paramInt1, short paramShort) {
        this.commandSender.sendShortCmd(paramShort, buildGatewayParams(paramInt1, (byte)0));
    }

    public void cacheTriggerData(int gwId, short nvId, byte dataType, byte[] dataValue) {
        int nvIndex = indexOfNvItem(gwId, nvId);
        if ((nvIndex < 0) || (nvIndex >= this.nvItems.size()))
            return;
        NvControlPoint nvCp = this.nvItems.get(nvIndex);
        if (nvCp == null)
            return;
        // Only class 13 control points are cached. There is a single pendingOperation, so a new
        // trigger overwrites the previous one, and at most 3 data bytes are copied.
        if (nvCp.nvClass == 13) {
            if (this.pendingOperation == null)
                this.pendingOperation = new LockParam();
            this.pendingOperation.dataType = dataType;
            this.pendingOperation.gwId = gwId;
            this.pendingOperation.nvId = nvId;
            for (byte i = 0; (i < 3) && (i < dataValue.length); i = (byte)(i+1))
                this.pendingOperation.data[i] = dataValue[i];
            sendLockRequest(gwId, nvId);
        }
    }

    public void sendShortPairCode(int gwId, short subId, short paramCode) {
        this.commandSender.sendShortPairCode(subId, paramCode, buildGatewayParams(gwId, (byte)0));
    }

    /**
     * Same three steps as syncAvCps, keyed by alias id. Stale entries are pruned only when the
     * local list is longer.
     */
    public void syncAliases(ArrayList<SessionHeader> AliCp)
    {
        int i;
        for (i = 0; i < AliCp.size(); i++) {
            addAlias(AliCp.get(i));
        }

        if (this.aliases.size() > AliCp.size()) {
            for (i = this.aliases.size() - 1; i >= 0; i--) {
                boolean found = false;
                for (int j = 0; j < AliCp.size(); j++) {
                    if (this.aliases.get(i).id == AliCp.get(j).id)
                        found = true;
                }
                if (!found) {
                    removeAlias(i);
                }
            }
        }
        for (i = 0; i < this.aliases.size() - 1; i++)
            for (int j = this.aliases.size() - 1; j > i; j--) {
                if (this.aliases.get(i).id != this.aliases.get(j).id)
                    continue;
                removeAlias(j);
            }
    }

    @Override
    public void onAvResult(short deviceId, byte commandId)
    {
        FileLogger.log("CommHelper", "av n_2 " + deviceId + ",SubCmd:" + commandId);
        // Delete results (3) go out only in mode 7 and edit results (2) only in mode 8. Anything
        // else is dropped.
        if (this.mode == INTERFACE_NV) {
            if ((this.configListener != null) && (commandId == 3))
                this.configListener.HandleDelAvResult(deviceId, commandId);
        }
        else if (this.mode == INTERFACE_CHIP)
            if ((this.commCallback != null) && (commandId == 2))
                this.commCallback.HandleEditAvResult(deviceId, commandId);
    }

}
