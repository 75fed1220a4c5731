package com.calmelin.communicator.helper;

import android.content.Context;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.DataChunk;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.NvDataItem;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.net.udp.Endpoint;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;

/**
 * Receives device results through DeviceCallback and timer ticks through TickListener. Each result
 * goes only to the listener that matches the current mode. The public lists are in-memory copies
 * that the set and sync methods keep in step with dataStore.
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    private static final boolean DEBUG = DebugFlags.debug;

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

    public RunStatus runStatus;
    public OperaAction operaAction;

    private boolean gwWipTimeout;
    private short lastP2pResult;

    private byte updatePassCountdown;
    private boolean updatePassPending;
    private TimerHelper heartbeatTimer;
    private TimerHelper retryTimer;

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

    public boolean pendingReply;

    @Override
    public void handleFingerResult(byte cmd, short gwId, byte subCmd, FingerRecord record) {
        if(mode == INTERFACE_LOCK) {
            if(lockListener != null) {
                lockListener.HandleLockAddFingerGwResult(cmd, subCmd, record);
            }
        }
    }

    @Override
    public void handleRecordResult(byte cmd, short gwId, ExtendedPacket record) {
        FileLogger.log("CommHelper","ChLearnResult,result:"+cmd);
        if(adminCallback != null) {
            adminCallback.HandleChLearnResult(cmd, gwId, record);
        }
    }

    public void editNv(byte cmd, short subCmd, NvControlPoint nv){
        FileLogger.log("CommHelper","TmCmd_EditNv,SubCmd:"+cmd+"GwId:"+nv.a+",Nv:"+(nv.b&0xFFFF));
        CommandParams params = makeCommonParams(1609998348, (byte)0);
        commandSender.a(cmd, subCmd, nv, params);
    }

    public void scanSubnet(final int interval){
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommandParams commandParams = new CommandParams();
                // Probe every host address of the local /24 subnet
                String ip = NetworkUtils.intToIp(clientInfo.c);
                ip = ip.substring(0, ip.lastIndexOf(".")) + ".";
                for (int i = 1; i < 255; i++){
                    // One CommandParams object is reused for every probe, and only h changes
                    // between hosts.
                    commandParams.a = 1609998339;
                    commandParams.b = 0;
                    commandParams.c = 0;
                    commandParams.d = 1609998339;

                    commandParams.e = clientInfo.a;
                    commandParams.f = -1;
                    commandParams.g = 0;

                    commandParams.h = NetworkUtils.ipToInt(ip + i);
                    commandParams.i = 10291;
                    commandSender.a(commandParams);

                    // The scan takes about 254 × interval ms; interval = 20 gives roughly 5 s. An
                    // interrupt is only printed, and the scan goes on.
                    try {
                        Thread.sleep(interval);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared only after every host has been probed, and on the scan thread.
                gwWipTimeout = false;
            }
        }).start();
    }

    public void sendGwCommandK(int subCmd, byte cmd, CsInfo avChars){
        commandSender.a(cmd, avChars, makeGwParams(subCmd, (byte) 0));
    }

    public void sendGwShort(int subCmd, byte cmd, short shortValue){
        commandSender.b((short) cmd, shortValue, makeGwParams(subCmd, (byte) 0));
    }

    public void sendGwIntsShort(int a, int b, int c, short d){
        commandSender.a(a, b, c, d, makeCommonParams(1609998348, (byte)0));
    }

    @Override
    public void handleScanResult(int subCmd, int gwId, Endpoint mainAddr, Endpoint commAddr) {
        FileLogger.log("CommHelper","ScanGwIpResult:"+mode+",GwId:"+gwId+",ip:"+NetworkUtils.intToIp(commAddr.ip)+",port:"+commAddr.port+",RunStatus:"+runStatus+",OperaAction:"+operaAction);
        // In config mode, a scan result is a newly found local device, and only the GATEWAY
        // listener gets it. In any other mode it is taken as a known gateway answering locally.
        if(operaAction == OperaAction.OPERAACTION_CONFIG) {
            if(mode == INTERFACE_GATEWAY) {
                if(airKissListener != null) {
                    airKissListener.HandleScanLocalDevice(subCmd, gwId, mainAddr, commAddr);
                }
            }
        }else{
            FileLogger.log("CommHelper","Device offline, try local,LicCode");
            short gwIndex = indexOfGateway(gwId);
            // -1 means the gateway is not in the list, and such results are ignored.
            if(gwIndex != -1) {
                // A license code is requested from the answering address only while the gateway's
                // a flag is false.
                if(!gatewayStates.get(gwIndex).a) {
                    lastP2pResult = requestGwLicCodeFromIp(subCmd, gwId, (byte) 0, commAddr);
                }
            }
        }
    }

    @Override
    public void handleIntShortResult(int gwId, int ip, short port) {
        FileLogger.log("CommHelper","ReceiveGwP2PTest, GwId:"+gwId+",IP:"+NetworkUtils.intToIp(ip)+",Port:"+port);
        short gwIndex = indexOfGateway(gwId);
        if(gwIndex != -1) {
            // Every known gateway that answers is marked with k. The address is stored only when f
            // is 3 (into o and p) or 2 (into m and n); other f values leave the stored addresses
            // as they are.
            gatewayStates.get(gwIndex).k = true;
            if(gatewayStates.get(gwIndex).f == 3) {
                FileLogger.log("CommHelper","Set P2P wip");
                gatewayStates.get(gwIndex).o = ip;
                gatewayStates.get(gwIndex).p = port;
            }else if(gatewayStates.get(gwIndex).f == 2) {
                FileLogger.log("CommHelper","Set P2P lip");
                gatewayStates.get(gwIndex).m = ip;
                gatewayStates.get(gwIndex).n = port;
            }
        }
    }

    public void sendToGwWithParams(int index, int cmd, short subCmd, int intValue, short shortValue){
        // The index is checked only against gateways, but gatewayStates is read at the same index.
        // So gatewayStates must stay the same length and order as gateways. An out-of-range index
        // sends nothing.
        if(index >= 0 && index < gateways.size()) {
            CommandParams params = new CommandParams();
            params.e = clientInfo.a;
            params.g = 0;
            params.a = gateways.get(index).a;
            params.d = gateways.get(index).b;

            params.f = gatewayStates.get(index).s;
            params.b = gatewayStates.get(index).o;
            params.c = gatewayStates.get(index).p;

            params.h = gatewayStates.get(index).q;
            params.i = gatewayStates.get(index).r;
            commandSender.a(cmd, subCmd, intValue, shortValue, params);
        }
    }

    public  void sendGwAddress(int a, int b, short c, Endpoint d){
        CommandParams params = new CommandParams();
        params.a = a;
        params.b = 0;
        params.c = 0;
        params.d = b;

        params.e = clientInfo.a;
        params.f = c;
        params.g = 0;

        params.h = d.ip;
        params.i = d.port;
        commandSender.c(params);
    }

    public void sendGwLongs(int a, long b, long c){
        commandSender.a(a, b, c, makeCommonParams(1609998348, (byte)0));
    }

    public void setConfigAt(int index, SessionHeader para){
        // An out-of-range index changes nothing, in memory or in dataStore.
        if(index < aliases.size() && index >= 0) {
            aliases.set(index, para);
            dataStore.b(para);
        }
    }

    public void setChannelAt(int index, ExtendedPacket channel){
        if(index < channels.size() && index >= 0) {
            channels.set(index, channel);
            dataStore.b(channel);
        }
    }

    public void setDeviceAt(int index, ResponseBlock cp){
        if(index < aliCps.size() && index >= 0) {
            aliCps.set(index, cp);
            dataStore.b(cp);
        }
    }

    public void setRuleAt(int index, HashBlock item){
        if(index < dataItems.size() && index >= 0) {
            dataItems.set(index, item);
            dataStore.b(item);
        }
    }

    public void setGroupAt(int index, AvInfo group){
        if(index < avControls.size() && index >= 0) {
            // Calls a(...) on the stored element instead of replacing it, so the list keeps the
            // same object.
            avControls.get(index).a(group);
            dataStore.b(group);
        }
    }

    public void setGatewayAt(int index, GwCp gateway, byte avIndex){
        if(index < gateways.size() && index >= 0) {
            // Updates the matching gatewayStates entry, so it relies on the two lists being
            // parallel. r gets the same value that init gives account.i.
            gatewayStates.get(index).q = gateway.h;
            gatewayStates.get(index).r = 10293;
            gateways.get(index).a(gateway);
            dataStore.a(gateway.b, gateway.a(), avIndex);
        }
    }

    public void setUserInfoAt(int index, CmdSender mcmd) {
        if(index < mcmdList.size() && index >= 0) {
            mcmdList.get(index).a(mcmd);
            dataStore.b(mcmd);
        }
    }

    public void setNvAt(int index, NvControlPoint nv) {
        if(index < nvItems.size() && index >= 0) {
            nvItems.get(index).a(nv);
            dataStore.b(nv);
        }
    }

    /**
     * Works in three passes. First every received entry is added. Then local entries of this
     * gateway that are missing from nvList are dropped, matching on a and b. Last, duplicates are
     * removed and the first occurrence is kept. An empty nvList removes every entry of gwId.
     */
    public void syncNvList(int gwId, ArrayList<NvControlPoint> nvList){
        FileLogger.log("CommHelper","SyncNvCp");
        boolean match;
        for(int i = 0; i < nvList.size(); i ++){
            addNvCpEntry(nvList.get(i));
        }
        // Runs backwards so that a removal never shifts an index still to be visited.
        for(int i = nvItems.size() - 1; i >= 0; i --){
            if(nvItems.get(i).a == gwId) {
                match = false;
                for (int j = 0; j < nvList.size(); j++) {
                    if (nvItems.get(i).a == nvList.get(j).a && nvItems.get(i).b == nvList.get(j).b) {
                        match = true;
                    }
                }
                if (!match) {
                    removeNvControl(i);
                }
            }
        }
        // The bound is read again on every pass, so removals inside the inner loop are taken into
        // account.
        for(int k = 0; k < nvItems.size() - 1; k ++) {
            for (int j = nvItems.size() - 1; j > k; j--) {
                if (nvItems.get(k).a == nvItems.get(j).a && nvItems.get(k).b == nvItems.get(j).b) {
                    removeNvControl(j);
                }
            }
        }
    }

    public void sendIntShort(int value, short shortValue){
        commandSender.b(value, shortValue, makeCommonParams(1609998348, (byte)0));
    }

    public void sendGwShortByte(int gwId, short cmd, byte value){
        commandSender.a(cmd, value, makeGwParams(gwId, (byte)0));
    }

    @Override
    public void handleNvDataUpResult(int gwId, short seq, byte type, byte count, Item data) {
        FileLogger.log("CommHelper","GetNvDataUpResult,GwId"+gwId+",count:"+count+",Interface:"+mode);
        ArrayList<NvDataItem> list = parseNvDataUp(gwId, type, count, data);
        // Any mode other than MAIN, OTHER or LOCK sets pendingReply, and in ADMIN mode the list is
        // handed on as an RF learn test.
        if(mode == INTERFACE_MAIN) {
            if(aliListener != null) {
                aliListener.HandleNvDataUp(list);
            }
        }else if(mode == INTERFACE_OTHER) {
            if(bindListener != null) {
                bindListener.HandleNvDataUp(list);
            }
        }else if(mode == INTERFACE_LOCK) {
            if(lockListener != null) {
                lockListener.HandleNvDataUp(list);
            }
        }else{
            pendingReply = true;
            if(mode == INTERFACE_ADMIN) {
                if(adminCallback != null) {
                    adminCallback.HandleRfLearnTest(list);
                }
            }
        }
        // Acknowledge the received data to the gateway
        sendGwShorts(gwId, (short) 0, seq);
    }

    public void sendGwCommandAf(int a1, short a2, byte cmd, UserRecord record) {
        commandSender.a(cmd, a2, record, makeGwParams(a1, (byte)0));
    }

    public void sendGwCommandD(int a1, short a2, byte cmd, AuthBlock authPacket) {
        commandSender.a(cmd, a2, authPacket, makeGwParams(a1, (byte)0));
    }

    public void sendGwCommandG(int a1, short a2, byte cmd, CardUser record) {
        commandSender.a(cmd, a2, record, makeGwParams(a1, (byte)0));
    }

    public void sendGwCommandO(int a1, short a2, byte cmd, FingerRecord record) {
        commandSender.a(cmd, a2, record, makeGwParams(a1, (byte)0));
    }

    public void sendGwBytes(int a1, short a2, byte cmd, byte[] dataBytes) {
        commandSender.a(cmd, a2, dataBytes, makeGwParams(a1, (byte)0));
    }

    public void sendGwLong(int gwId, short cmd, long longValue){
        CommandParams params = makeGwParams(gwId, (byte)0);
        commandSender.a(cmd, longValue, params);
    }

    public void sendRfCode(int a, short b, DataChunk c){
        int i;
        if(DEBUG) {
            // Logs bytes 0 to b-3 of c.b. For example, b = 10 logs 8 bytes. c.b must hold at least
            // one byte, and at least b-2 bytes when b is above 3.
            StringBuffer sb = new StringBuffer("0x" + Integer.toHexString(c.b[ 0 ] & 0xFF));
            for (i = 1; i < b - 2; i++) {
                sb.append(", 0x" + Integer.toHexString(c.b[ i ] & 0xFF));
            }
            FileLogger.log("CommHelper", "Send rf, CodeType:" + c.a + ", Code:" + sb.toString());
        }
        commandSender.a(b, c, makeGwParams(a, (byte)0));
    }

    /**
     * Pruning is limited to channels with this gwId and id, and within that scope a channel
     * matches on d only. The duplicate pass compares a, b and d together.
     */
    public void syncChannels(int gwId, short id, ArrayList<ExtendedPacket> channelList){
        boolean match;
        for(int i = 0; i < channelList.size(); i ++){
            addNvPara(channelList.get(i));
        }
        for(int i = channels.size() - 1; i >= 0; i --){
            if(channels.get(i).a == gwId && channels.get(i).b == id) {
                match = false;
                for (int j = 0; j < channelList.size(); j++) {
                    if (channels.get(i).d == (channelList.get(j).d)) {
                        match = true;
                    }
                }
                if (!match) {
                    removeNvParam(i);
                }
            }
        }
        for(int k = 0; k < channels.size() - 1; k ++) {
            for (int j = channels.size() - 1; j > k; j--) {
                if (channels.get(k).a == channels.get(j).a && channels.get(k).b == channels.get(j).b &&
                        channels.get(k).d == channels.get(j).d) {
                    removeNvParam(j);
                }
            }
        }
    }

    public void sendGwShorts(int gwId, short a, short b){
        commandSender.a(a, b, makeGwParams(gwId, (byte)0));
    }

    public void sendGwShortsBytes(int gwId, short a, short b, byte c, byte[] d) {
        commandSender.a(a, b, c, d, makeGwParams(gwId, (byte)0));
    }

    public void sendGwShortsLong(int gwId, short a, short b, long c, short d){
        commandSender.a(a, b, c, d, makeGwParams(gwId, (byte)0));
    }

    public void sendGwBytePair(int gwId, short cmd, byte[] a1, byte[] a2){
        commandSender.a(cmd, a1, a2, makeGwParams(gwId, (byte)0));
    }

    /**
     * The mcmdList parameter hides the field, so this.mcmdList is the stored list and mcmdList is
     * the received one.
     */
    public void syncUserInfos(long mergeIndex, ArrayList<CmdSender> mcmdList){
        boolean match;
        for(int i = 0; i < mcmdList.size(); i ++){
            addUserEntry(mcmdList.get(i));
        }
        for(int i = this.mcmdList.size() - 1; i >= 0; i --){
            if(this.mcmdList.get(i).a == mergeIndex) {
                match = false;
                for (int j = 0; j < mcmdList.size(); j++) {
                    if (this.mcmdList.get(i).a == mcmdList.get(j).a && this.mcmdList.get(i).b == mcmdList.get(j).b) {
                        match = true;
                    }
                }
                if (!match) {
                    removeMcmdItem(i);
                }
            }
        }
        for(int k = 0; k < this.mcmdList.size() - 1; k ++) {
            for (int j = this.mcmdList.size() - 1; j > k; j--) {
                if (this.mcmdList.get(k).a == this.mcmdList.get(j).a && this.mcmdList.get(k).b == this.mcmdList.get(j).b) {
                    removeMcmdItem(j);
                }
            }
        }
    }

    public void saveUserInfo(long subCmd, byte[] account, byte[] password, byte flags){
        dataStore.a();
        dataStore.a(0, subCmd, account, password, flags);
        if(DEBUG) {
            AccountInfo[] accounts = dataStore.b();
            for (int i = 0; i < accounts.length; i++) {
                FileLogger.log("CommHelper", "SaveUserInfo:" + accounts[i].a + "," + bytesToString(accounts[i].c) + "," + accounts[i].e);
            }
        }
    }

    /**
     * Must be called before any other method, because the sender, store, account and clientInfo
     * are created here. Only the application context is kept as a field.
     */
    public void init(Context context, int type){
        FileLogger.log("CommHelper", "CommHelper init:"+type);
        this.context = context.getApplicationContext();
        dataStore = new DatabaseHelper(context);
        commandSender = new CommProtocol(this);

        account = new AccountInfo();
        // type 1 selects the first server address, and any other value selects the second.
        if(type == 1) {
            account.h = NetworkUtils.ipToInt("203.0.113.1");
        }else {
            account.h = NetworkUtils.ipToInt("203.0.113.2");
        }
        account.i = 10293;

        clientInfo = new ClientInfo();
        clientInfo.a = getNetworkType();
        // The local IP, stored as an int, is what scanSubnet derives its subnet from.
        clientInfo.c = NetworkUtils.ipToInt(NetworkUtils.getLocalIp(this.context, NetworkUtils.getNetworkType(this.context)));
        clientInfo.d = commandSender.d();
    }

    public void setCommCallback(EditAvListener listener){
        commCallback = listener;
    }

    public void setConfigListener(DelAvListener listener){
        configListener = listener;
    }

    public void setNvListener(DeviceOpListener listener){
        bindListener = listener;
    }

    public void setRfListener(DeviceResultListener admin){
        adminCallback = admin;
    }

    public void setLockListener(LockResultListener lockListener){
        this.lockListener = lockListener;
    }

    public void setSceneListener(GwListener listener){
        airKissListener = listener;
    }

    public void setMainListener(UserListener aliListener){
        this.aliListener = aliListener;
    }

    public void setScheduleListener(EditMcmdListener editMcmdListener){
        this.editMcmdListener = editMcmdListener;
    }

    public void setControlListener(DelMcmdListener controlListener){
        this.controlListener = controlListener;
    }

    @Override
    public void onTick(TimerHelper timerHelper) {
        if(timerHelper == heartbeatTimer){
            // Heartbeats are sent only while no password-update countdown is running.
            if(updatePassCountdown <= 0) {
                sendHeartbeats();
            }
        }else if(timerHelper == retryTimer) {
            // A gateway is retried only while its c flag is false and its d counter is above zero.
            // Each retry tick takes one off d, and whether the new d is even or odd picks which
            // request goes out.
            byte i;
            for (i = 0; i < gatewayStates.size(); i++) {
                if (!gatewayStates.get(i).c) {
                    if (gatewayStates.get(i).d > 0) {
                        gatewayStates.get(i).d--;
                        // Alternate between WAN IP lookup and license code request while retrying
                        if (gatewayStates.get(i).d % 2 == 0) {
                            if (DEBUG)
                                FileLogger.log("CommHelper", "Gw Offline retry GetWip, GwId:" + gateways.get(i).b + ",CheckCount:" + gatewayStates.get(i).d);

                            sendSensorRequest((short) 1, new int[]{gateways.get(i).b});
                        } else {
                            if (DEBUG)
                                FileLogger.log("CommHelper", "Gw Offline retry LicCode, GwId:" + gateways.get(i).b + ",CheckCount:" + gatewayStates.get(i).d);

                            requestGwLicCode(gateways.get(i).b, (byte) 0);
                        }
                        // d reaches zero on the same tick that sent the last request. For example,
                        // d = 4 gives 3 (LicCode), 2 (GetWip), 1 (LicCode), then 0 (GetWip), after
                        // which the gateway is reset and relogin starts.
                        if (gatewayStates.get(i).d == 0) {
                            gatewayStates.get(i).c = false;
                            if (DEBUG)
                                FileLogger.log("CommHelper", "Gw Offline confirm, reset P2P login");
                            runStatus = RunStatus.RUNSTATUS_RELOGIN;
                            gatewayStates.get(i).e = 0x04;
                            gatewayStates.get(i).f = 0;
                            gatewayStates.get(i).g = 0;
                            gatewayStates.get(i).j = 0;
                            // Clears both h and i in one statement.
                            gatewayStates.get(i).i = (gatewayStates.get(i).h = 0);
                            gatewayStates.get(i).k = false;
                            sendPasswordCheck();
                            // Listeners hear about the gateway going offline only when
                            // updateNvOnlineState returns true, and only in MAIN or GATEWAY mode.
                            if (updateNvOnlineState((byte) 0x02, gateways.get(i).b)) {
                                if (mode == INTERFACE_MAIN && aliListener != null) {
                                    aliListener.HandleGwStateUpdate(gateways.get(i).b, (byte) 0, false);
                                } else if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                                    airKissListener.HandleGwStateUpdate(gateways.get(i).b, (byte) 0, false);
                                }
                            }
                        }
                    }
                }
            }

            advanceP2PConnect();

            boolean reinit = clientInfo.g;
            // updatePassCountdown counts retry ticks. While it is above zero, heartbeats are held
            // back. HandleUpdatePass fires once, on the tick it reaches zero, and only if an
            // update was pending.
            if(updatePassCountdown > 0) {
                updatePassCountdown --;
                if(updatePassCountdown == 0 && updatePassPending){
                    updatePassPending = false;
                    if(mode == INTERFACE_MAIN && aliListener != null){
                        aliListener.HandleUpdatePass();
                    }
                }
            }
        }
    }

    /**
     * Sends the same probe as one step of scanSubnet, to a single address.
     */
    public void sendPing(String ip){
        CommandParams commandParams = new CommandParams();
        commandParams.a = 1609998339;
        commandParams.b = 0;
        commandParams.c = 0;
        commandParams.d = 1609998339;

        commandParams.e = clientInfo.a;
        commandParams.f = -1;
        commandParams.g = 0;

        commandParams.h = NetworkUtils.ipToInt(ip);
        commandParams.i = 10291;
        commandSender.a(commandParams);
    }

    public void sendRegister(String name, String password, String token){
        if(DEBUG)
            FileLogger.log("CommHelper","Send register, Name:" + name + ",ck:"+token);
        try {
            // The name is written into 30 bytes and the password into 20. Longer strings are cut
            // off, and shorter ones are padded with zeros.
            byte[] nameBytes = new byte[ 30 ];
            byte[] pwBytes = new byte[ 20 ];
            byte[] strBytes = encodeString(name);
            for (byte i = 0; i < nameBytes.length; i++) {
                if (i < strBytes.length) {
                    nameBytes[i] = strBytes[i];
                } else {
                    nameBytes[i] = 0;
                }
            }
            strBytes = encodeString(password);
            for (byte i = 0; i < pwBytes.length; i++) {
                if (i < strBytes.length) {
                    pwBytes[i] = strBytes[i];
                } else {
                    pwBytes[i] = 0;
                }
            }
            // Set before the token is parsed, so it stays 0 even when parsing fails.
            account.e = 0;
            // The token must be a decimal int. Otherwise NumberFormatException is caught below,
            // and nothing is sent.
            int intToken = Integer.valueOf(token);
            commandSender.a(nameBytes, pwBytes, intToken, makeCommonParams(1609998348, (byte)0));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void syncDevices(ArrayList<ResponseBlock> nvList){
        boolean match;
        for(int i = 0; i < nvList.size(); i ++){
            addDeviceEntry(nvList.get(i));
        }

        // Stale devices are pruned only when the local list is longer than the received one.
        // Entries are compared by a alone.
        if(aliCps.size() > nvList.size()) {
            for (int i = aliCps.size() - 1; i >= 0; i--) {
                match = false;
                for (int j = 0; j < nvList.size(); j++) {
                    if (aliCps.get(i).a == nvList.get(j).a) {
                        match = true;
                    }
                }
                if (!match) {
                    removeNvType(i);
                }
            }
        }
        for(int k = 0; k < aliCps.size() - 1; k ++) {
            for (int j = aliCps.size() - 1; j > k; j--) {
                if (aliCps.get(k).a == aliCps.get(j).a) {
                    removeNvType(j);
                }
            }
        }
    }

}
