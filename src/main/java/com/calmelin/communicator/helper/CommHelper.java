package com.calmelin.communicator.helper;

import android.content.Context;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.LockParam;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    private static final boolean DEBUG = DebugFlags.debug;

    private static CommHelper instance = null;

    private DatabaseHelper dataStore;
    private Context context;

    private CommProtocol commandSender;

    private AccountInfo account;
    private ClientInfo clientInfo;
    private final String serverUrl;
    private final String primaryIp;
    private final short primaryPort;
    private final String secondaryIp;
    private final short secondaryPort;

    private ArrayList<Short> dataVersions;

    public static byte INTERFACE_UNDEF = 0;
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_GATEWAY = 3;
    public static byte INTERFACE_ADMIN = 4;
    public static byte MODE_DEL_MCMD = 5;
    public static byte INTERFACE_GW_CONTROL = 6;
    public static byte INTERFACE_NV = 7;
    public static byte INTERFACE_CHIP = 8;
    public static byte INTERFACE_OTHER = 9;

    public RunStatus runStatus = RunStatus.RUNSTATUS_UNDEF;

    private byte mode;
    public OperaAction operaAction = OperaAction.OPERAACTION_NONE;

    private TimerHelper heartbeatTimer;
    private TimerHelper retryTimer;
    private final int maxPacketSize;

    public byte mcmdSource;
    public byte mcmdStep;
    public CmdSender currentMcmd;
    public int mcmdTimer;
    public ArrayList<String> nvStrings;
    public int pendingCount;
    public int syncCount;
    public ArrayList<String> names;
    public int eventCount;

    public ArrayList<NvControlPoint> nvItems;
    public ArrayList<CellValue> nvStates;
    private Timer timer;
    private McmdTimerTask timerTask;
    private DeviceResultListener adminCallback;
    public ArrayList<ExtendedPacket> channels;

    public ArrayList<String> roomNames;
    private GwListener airKissListener;

    public ArrayList<GwCp> gateways;

    private List<Integer> gwWipList;
    private boolean gwWipTimeout = false;
    public ArrayList<GatewayState> gatewayStates;
    public ArrayList<CmdSender> mcmdList;
    public int[] cpCounts;

    private DelMcmdListener controlListener;
    private EditMcmdListener editMcmdListener;
    private DelAvListener configListener;
    private EditAvListener commCallback;
    private StatusListener statusListener;

    public ArrayList<AvInfo> avControls;
    private DeviceOpListener bindListener;
    public int[] avIndexes;
    public ArrayList<ResponseBlock> aliCps;

    public ArrayList<HashBlock> dataItems;
    public ArrayList<SessionHeader> aliases;
    public ArrayList<Alarm> alarms;
    public ArrayList<AliasEntry> gwDataLinks;
    private NvControlPoint lastAlarmNv;
    private LockParam pendingOperation;

    private LockResultListener lockListener;
    private ReceiveBuffer dataFetchState;
    private byte busyFlag = -1;
    public short lastSubCmd;
    public long currentUserId;
    public boolean loggedIn;

    private short lastP2pResult = -1;

    // Countdown and flags set when a gateway reports a changed password id
    private byte updatePassCountdown = 0;
    private boolean updatePassPending = false;
    private boolean updatePassPendingHi = false;

    // Chooses local or P2P communication for a gateway, unless the phone is on mobile data or offline
    private void setP2pParameter(int index) {
        FileLogger.log("CommHelper", "start SetP2PParameter");
        if (index >= 0 && index < gatewayStates.size()) {
            // Acts only while f is 0. Every branch below sets f to 1, 2 or 3, so repeated calls do
            // nothing until f is cleared.
            if (gatewayStates.get(index).f == 0) {
                int networkType = NetworkUtils.getNetworkType(context);
                // Per the log text, types 0 and 1 are no network and mobile data; P2P is not
                // attempted then.
                if (networkType == 1 || networkType == 0) {
                    FileLogger.log("CommHelper", "NetworkType is mobile or none, no try P2P");
                    gatewayStates.get(index).f = 1;
                } else {
                    if (gatewayStates.get(index).o != 0) {
                        int gwLocalIp = gatewayStates.get(index).o;
                        int localIp = clientInfo.e;
                        gatewayStates.get(index).j = 2;
                        gatewayStates.get(index).i = 1;
                        gatewayStates.get(index).h = 1;
                        // Equal values on gateway and client select local mode (f = 2); otherwise
                        // P2P mode (f = 3).
                        if (gwLocalIp == localIp) {
                            gatewayStates.get(index).f = 2;
                            FileLogger.log("CommHelper", "P2P:set to local,GwId:" + gateways.get(index).b + ",retry:" + gatewayStates.get(index).j);
                        } else {
                            gatewayStates.get(index).f = 3;
                            FileLogger.log("CommHelper", "P2P:set to P2P,GwId:" + gateways.get(index).b + ",retry:" + gatewayStates.get(index).j);
                        }
                    } else {
                        FileLogger.log("CommHelper", "Gw offline, scan local, GwId:" + gateways.get(index).b);
                        gatewayStates.get(index).j = 2;
                        gatewayStates.get(index).i = 1;
                        gatewayStates.get(index).h = 1;
                        gatewayStates.get(index).f = 2;
                        // The flag lets scanSubnet(1) start only once, however many offline
                        // gateways pass through here; it is not cleared in this class.
                        if (!gwWipTimeout) {
                            gwWipTimeout = true;
                            scanSubnet(1);
                        }
                    }
                }
            }
        }
    }

    private long buildBitMask(int start, int count) {
        long mask = 0;
        // Sets bits start to start + count - 1; start 2, count 3 gives binary 11100 = 28. The top
        // bit must stay below 64, since a long shift uses only the low six bits of its count.
        for (int i = start; i < start + count; i++) {
            mask = mask | (long) (1L << i);
        }
        return mask;
    }

    private String removeSubstring(String src, String sub) {
        if (null == src) {
            return null;
        }
        int start;
        int length = sub.length();
        String tmp = src;
        while (true) {
            // Searches the whole string again after each cut, so pieces that meet after a removal
            // are removed too: "aabb" minus "ab" gives "ab", then "".
            start = tmp.indexOf(sub);
            if (start == -1) {
                break;
            }
            tmp = tmp.substring(0, start) + tmp.substring(start + length);
        }
        return tmp;
    }

    private String readCString(byte[] ptr) {
        int i = 0;
        // Stops at the first zero byte or the array end, so an unterminated buffer yields the
        // whole array. The platform default charset decodes it.
        while (i < ptr.length && ptr[i] != 0) {
            i++;
        }
        return new String(ptr, 0, i);
    }

    private void checkPasswordChange(int curGwId, int index, byte newPw) {
        if (index >= 0 && index < gatewayStates.size()) {
            // Masked to 0..255 because byte is signed; without it, ids from 128 up would never
            // equal the stored value.
            int newPwId = newPw & 0xFF;
            if (newPwId != gatewayStates.get(index).t) {
                FileLogger.log("CommHelper", "Password Changed, NewPwId:" + newPwId + ",OldPwId:" + gatewayStates.get(index).t);
                // An old id of 0 means no id was recorded yet, so the new one is only stored and
                // no update is flagged.
                if (gatewayStates.get(index).t != 0) {
                    // The low and high four bits are compared separately, each setting its own
                    // pending flag, so a change in either half is tracked on its own.
                    if ((gatewayStates.get(index).t & 0x0f) != (newPw & 0x0f)) {
                        updatePassPending = true;
                    }
                    if ((gatewayStates.get(index).t & 0xf0) != (newPw & 0xf0)) {
                        updatePassPendingHi = true;
                    }
                    if (updatePassCountdown <= 0) {
                        // Countdown length grows with the number of gateways. For 4 gateways it is
                        // 12 / 10 + 12 % 10 + 1 = 1 + 2 + 1 = 4; with none it is 1. It is
                        // restarted only when no countdown is already running, so a second change
                        // seen mid-countdown does not extend it.
                        updatePassCountdown = (byte) (gateways.size() * 3 / 10 + gateways.size() * 3 % 10 + 1);
                        sendHeartbeats();
                    }
                }
                // Stored only after the comparisons, so the next call compares against this id.
                gatewayStates.get(index).t = (short) newPwId;
                dataStore.updateGwCpPw(curGwId, gatewayStates.get(index).t);
            }
        }
    }

    private void onP2pResult(short result, int gwId, int index) {
        if (index >= 0 && index < gatewayStates.size()) {
            if (result == 0) {
                // Only gateways in local (2) or P2P (3) mode record a result; any other f returns
                // without touching the counters.
                if (gatewayStates.get(index).f == 2) {
                    FileLogger.log("CommHelper", "P2P:try local success,GwId:" + gwId + "，index:" + index);
                    // e chooses the route in buildGwCommandParams: 2 uses m/n, 3 uses o/p,
                    // anything else goes through the relay with q/r.
                    gatewayStates.get(index).e = 2;
                } else if (gatewayStates.get(index).f == 3) {
                    FileLogger.log("CommHelper", "P2P:try P2P success,GwId:" + gwId + "，index:" + index);
                    gatewayStates.get(index).e = 3;
                } else {
                    return;
                }
                gatewayStates.get(index).g = 3;
                gatewayStates.get(index).j = 0;
                gatewayStates.get(index).i = 0;
                gatewayStates.get(index).h = 0;
            } else {
                FileLogger.log("CommHelper", "Try P2P failed:" + result);
            }
        }
    }

    private boolean matchBytes(byte[] packet, int ptr, byte[] buf, int bufOffset, int maxLen) {
        // Returns false when exactly one side has at least maxLen bytes left, or when both have
        // fewer than maxLen but differ in length. Otherwise it compares at most maxLen bytes,
        // stopping at either array's end.
        if (packet.length - ptr < maxLen && buf.length - bufOffset >= maxLen
                || packet.length - ptr >= maxLen && buf.length - bufOffset < maxLen
                || packet.length - ptr != buf.length - bufOffset
                && packet.length - ptr < maxLen
                && buf.length - bufOffset < maxLen) {
            return false;
        }
        for (int i = 0; i < maxLen && i + ptr < packet.length && i + bufOffset < buf.length; i++) {
            if (packet[i + ptr] != buf[i + bufOffset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates one shared instance on first use. The second null check inside the lock stops two
     * racing threads from each creating one.
     */
    public static CommHelper getInstance() {
        if (instance == null) {
            synchronized (CommHelper.class) {
                if (instance == null) {
                    instance = new CommHelper();
                }
            }
        }
        return instance;
    }

    public CommHelper() {
        serverUrl = "https://cloud-server.example";
        primaryIp = "203.0.113.10";
        primaryPort = 10293;
        secondaryIp = "203.0.113.11";
        secondaryPort = 10293;
        maxPacketSize = 1350;
        heartbeatTimer = new TimerHelper(this);
        heartbeatTimer.setTimerName("HeartBeat");
        retryTimer = new TimerHelper(this);
        retryTimer.setTimerName("MiscTimer");
        mcmdSource = -1;
        mcmdStep = -1;
        currentMcmd = new CmdSender();
        mcmdTimer = 0;
        nvStrings = new ArrayList<>();
        pendingCount = 0;
        // Starting value kept as given; pendingCount and eventCount start at zero.
        syncCount = 0x07FFFFFF;
        names = new ArrayList<>();
        eventCount = 0;
        nvItems = new ArrayList<>();
        nvStates = new ArrayList<>();
        channels = new ArrayList<>();
        roomNames = new ArrayList<>();
        gateways = new ArrayList<>();
        gatewayStates = new ArrayList<>();
        mcmdList = new ArrayList<>();
        // Sized 32, the same cap addAvCp and addMcmdCp place on their lists.
        cpCounts = new int[32];
        avControls = new ArrayList<>();
        avIndexes = new int[32];
        aliCps = new ArrayList<>();
        dataItems = new ArrayList<>();
        aliases = new ArrayList<>();
        alarms = new ArrayList<>();
        gwDataLinks = new ArrayList<>();
        lastAlarmNv = null;
        // Called last, after both timers and every list exist.
        this.setTimerEnabled(true);
    }

    private ArrayList<String> splitString(String src, String delim) {
        String cpySrc = new String(src);
        ArrayList<String> ret = new ArrayList<String>();
        while (true) {
            int start;
            // Empty pieces are kept: "a,,b" gives ["a", "", "b"], and "a," gives ["a", ""].
            if ((start = cpySrc.indexOf(delim)) != -1) {
                ret.add(cpySrc.substring(0, start));
                // Skips only one character after each match, so delim must be a single character.
                cpySrc = cpySrc.substring(start + 1, cpySrc.length());
            } else {
                break;
            }
        }
        ret.add(cpySrc);
        return ret;
    }

    private byte[] toBytes(String src) {
        if (null == src) {
            // Null becomes a zero-length array rather than failing.
            src = "";
        }
        return src.getBytes();
    }

    private CommandParams buildCommandParams(int cpId, byte route) {
        CommandParams params = new CommandParams();
        // a and d both carry cpId. b and c are zero, and the address comes from the account.
        params.a = cpId;
        params.b = 0;
        params.c = 0;
        params.d = cpId;
        params.e = clientInfo.a;
        params.f = account.j;
        params.g = route;
        params.h = account.h;
        params.i = account.i;
        return params;
    }

    // Addresses the gateway directly when on the local network or P2P, otherwise via the relay
    private CommandParams buildGwCommandParams(int gwId, byte route) {
        // gatewayStates is read with the same index as gateways; addGwCp appends to both together
        // to keep them aligned.
        int index = -1;
        for (int i = 0; i < gateways.size(); i++) {
            if (gwId == gateways.get(i).b) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            CommandParams params = new CommandParams();
            params.a = gateways.get(index).a;
            params.d = gateways.get(index).b;
            params.e = clientInfo.a;
            params.f = gatewayStates.get(index).s;
            params.g = route;
            byte state = gatewayStates.get(index).e;
            if (state == 2) {
                FileLogger.log("CommHelper", "Local communication,GwId:" + gwId);
                params.b = 0;
                params.c = 0;
                params.h = gatewayStates.get(index).m;
                params.i = gatewayStates.get(index).n;
            } else if (state == 3) {
                FileLogger.log("CommHelper", "P2P communication,GwId:" + gwId);
                params.b = 0;
                params.c = 0;
                params.h = gatewayStates.get(index).o;
                params.i = gatewayStates.get(index).p;
            } else if (state == 4) {
                FileLogger.log("CommHelper", "Trans communication,GwId:" + gwId);
                params.b = gatewayStates.get(index).o;
                params.c = gatewayStates.get(index).p;
                params.h = gatewayStates.get(index).q;
                params.i = gatewayStates.get(index).r;
            } else {
                FileLogger.log("CommHelper", "Unknow, trans communication,GwId:" + gwId);
                params.b = gatewayStates.get(index).o;
                params.c = gatewayStates.get(index).p;
                params.h = gatewayStates.get(index).q;
                params.i = gatewayStates.get(index).r;
            }
            return params;
        }
        // Returns null when gwId is not in the gateway list.
        return null;
    }

    private byte[] longToBytes(long src) {
        byte[] bytes = new byte[8];
        byte i = 0;
        for (; i < 8; i++, i = (byte) i) {
            // Little-endian: the lowest byte goes first, so 0x0102 gives bytes[0] = 0x02 and
            // bytes[1] = 0x01.
            bytes[i] = (byte) (src >> (8 * i));
        }
        return bytes;
    }

    private void dispatchNvCommand(int gwId, short route) {
        commandSender.sendEditAliasEs(route, buildGwCommandParams(gwId, (byte) 0));
    }

    private boolean containsNvEntry(int gwId, short cpId) {
        // Only cpId 3 can match; any other id returns false without searching.
        if (cpId == 3) {
            for (int i = 0; i < this.nvItems.size(); i++) {
                if (gwId == nvItems.get(i).a && cpId == nvItems.get(i).c) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean loadSubTypes() {
        this.dataItems.clear();
        dataStore.loadSubType(this.dataItems);
        FileLogger.log("CommHelper", "LoadSubTypes,size:" + this.dataItems.size());
        return true;
    }

    public boolean removeSubType(int index) {
        if (index < this.dataItems.size() && index >= 0) {
            // Deletes from the store before the list, while the entry's key can still be read. An
            // out-of-range index returns false and changes nothing.
            this.dataStore.deleteSubType(this.dataItems.get(index).a);
            this.dataItems.remove(index);
            return true;
        }
        return false;
    }

    public boolean loadAbTypes() {
        this.aliases.clear();
        dataStore.loadAbType(aliases);
        FileLogger.log("CommHelper", "LoadAbTypes,size:" + this.aliases.size());
        return true;
    }

    public boolean removeAbType(int index) {
        if (index < this.aliases.size() && index >= 0) {
            this.dataStore.deleteAbType(this.aliases.get(index).a);
            this.aliases.remove(index);
            return true;
        }
        return false;
    }

    public boolean loadAlarms() {
        this.alarms.clear();
        dataStore.loadChNv(alarms);
        return true;
    }

    public boolean removeAlarm(int index) {
        if (index < this.alarms.size() && index >= 0) {
            this.dataStore.deleteChNv(this.alarms.get(index).a, this.alarms.get(index).b, this.alarms.get(index).c);
            this.alarms.remove(index);
            return true;
        }
        return false;
    }

    public boolean loadGwDataLinks() {
        this.gwDataLinks.clear();
        dataStore.loadNvAb(gwDataLinks);
        return true;
    }

    public boolean removeGwDataLink(int index) {
        if (index < this.gwDataLinks.size() && index >= 0) {
            this.dataStore.deleteNvAb(this.gwDataLinks.get(index).a, this.gwDataLinks.get(index).b);
            this.gwDataLinks.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for null, 1 when the id already exists (updated only if it differs), and 0 when
     * appended and inserted into the store.
     */
    public byte addAlias(SessionHeader newAlias) {
        if (newAlias == null) {
            return -1;
        }
        for (int i = 0; i < this.aliases.size(); i++) {
            if (newAlias.a == aliases.get(i).a) {
                if (!aliases.get(i).equals(newAlias)) {
                    this.setConfigAt(i, newAlias);
                }
                return 1;
            }
        }
        this.aliases.add(newAlias);
        this.dataStore.insertAbType(newAlias);
        return 0;
    }

    public byte addAliCp(ResponseBlock newAliCp) {
        if (newAliCp == null) {
            return -1;
        }
        for (int i = 0; i < this.aliCps.size(); i++) {
            if (newAliCp.a == aliCps.get(i).a) {
                if (!aliCps.get(i).equals(newAliCp)) {
                    this.setDeviceAt(i, newAliCp);
                }
                return 1;
            }
        }
        this.aliCps.add(newAliCp);
        this.dataStore.insertNvType(newAliCp);
        return 0;
    }

    public byte addDataItem(HashBlock newAliItem) {
        if (newAliItem == null) {
            return -1;
        }
        for (int i = 0; i < this.dataItems.size(); i++) {
            if (newAliItem.a == dataItems.get(i).a) {
                if (!dataItems.get(i).equals(newAliItem)) {
                    this.setRuleAt(i, newAliItem);
                }
                return 1;
            }
        }
        this.dataItems.add(newAliItem);
        this.dataStore.insertSubType(newAliItem);
        return 0;
    }

    /**
     * Returns -1 once 32 entries exist. Entries match on both a and b.
     */
    public byte addAvCp(AvInfo newAvCp) {
        if (avControls.size() >= 32) {
            return -1;
        }
        for (int i = 0; i < avControls.size(); i++) {
            if (avControls.get(i).a == newAvCp.a && avControls.get(i).b == newAvCp.b) {
                if (!avControls.get(i).equals(newAvCp)) {
                    this.setGroupAt(i, newAvCp);
                    FileLogger.log("CommHelper", "AddAvCp,UserId:" + newAvCp.a + ",AvId:" + newAvCp.b + ",Update:" + i);
                }
                return 1;
            }
        }
        this.avControls.add(newAvCp);
        this.dataStore.insertAvCp(newAvCp);
        FileLogger.log("CommHelper", "AddAvCp,UserId:" + newAvCp.a + ",AvId:" + newAvCp.b + ",add");
        return 0;
    }

    public byte addAlarm(Alarm newAlarm) {
        if (newAlarm == null) {
            return -1;
        }
        for (int i = 0; i < alarms.size(); i++) {
            // A matching alarm is never updated; the caller just gets 1.
            if (newAlarm.a == alarms.get(i).a && newAlarm.b == alarms.get(i).b && newAlarm.c == alarms.get(i).c) {
                return 1;
            }
        }
        this.alarms.add(newAlarm);
        this.dataStore.insertChNv(newAlarm);
        return 0;
    }

    public byte addGwCp(GwCp newGwCp, byte mode) {
        // At most 50 gateways; a 51st returns -1.
        if (newGwCp == null || gateways.size() >= 50) {
            return -1;
        }
        int size = gateways.size();
        for (int i = 0; i < size; i++) {
            if (gateways.get(i).b == newGwCp.b) {
                // An existing gateway is rewritten when its data differs or it arrives with a
                // different mode.
                if (!gateways.get(i).equals(newGwCp) || mode != this.gatewayStates.get(i).l) {
                    this.setGatewayAt(i, newGwCp, mode);
                    this.gatewayStates.get(i).l = mode;
                }
                return 1;
            }
        }
        // Written to the store before the lists, with a password id of 0, which
        // checkPasswordChange treats as not yet recorded.
        this.dataStore.insertGwCp(newGwCp.b, mode, (short) 0, newGwCp.a());
        this.gateways.add(this.gateways.size(), newGwCp);
        GatewayState gatewayState = new GatewayState();
        gatewayState.q = newGwCp.h;
        // Same port number as primaryPort.
        gatewayState.r = 10293;
        gatewayState.l = mode;
        // Appended at the same index as the gateway, keeping gatewayStates parallel to gateways.
        this.gatewayStates.add(this.gatewayStates.size(), gatewayState);
        return 0;
    }

    public byte addMcmdCp(CmdSender newMcmdCp) {
        if (mcmdList.size() >= 32) {
            return -1;
        }
        for (int i = 0; i < mcmdList.size(); i++) {
            if (mcmdList.get(i).a == newMcmdCp.a && mcmdList.get(i).b == newMcmdCp.b) {
                if (!mcmdList.get(i).equals(newMcmdCp)) {
                    this.setUserInfoAt(i, newMcmdCp);
                    FileLogger.log("CommHelper", "AddMcmdCp,UserId:" + newMcmdCp.a + ",McmdId:" + newMcmdCp.b + ",Update:" + i);
                }
                return 1;
            }
        }
        mcmdList.add(newMcmdCp);
        dataStore.insertMcmdCp(newMcmdCp);
        FileLogger.log("CommHelper", "AddMcmdCp,UserId:" + newMcmdCp.a + ",McmdId:" + newMcmdCp.b + ",add");
        return 0;
    }

    public byte addGwDataLink(AliasEntry newItem) {
        if (newItem == null) {
            return -1;
        }
        for (int i = 0; i < gwDataLinks.size(); i++) {
            if (newItem.a == gwDataLinks.get(i).a && newItem.b == gwDataLinks.get(i).b) {
                return 1;
            }
        }
        gwDataLinks.add(newItem);
        dataStore.insertNvAb(newItem);
        return 0;
    }

    public byte addNvCp(NvControlPoint newNvCp) {
        // At most 1000 points; entries match on both a and b.
        if (nvItems.size() >= 1000) {
            return -1;
        }
        for (int i = 0; i < nvItems.size(); i++) {
            if (nvItems.get(i).a == newNvCp.a && nvItems.get(i).b == newNvCp.b) {
                if (!nvItems.get(i).equals(newNvCp)) {
                    this.setNvAt(i, newNvCp);
                    FileLogger.log("CommHelper", "AddNvCp,GwId:" + newNvCp.a + ",NvId:" + newNvCp.b + ",Update:" + i);
                }
                return 1;
            }
        }
        nvItems.add(newNvCp);
        // nvStates grows alongside nvItems, so both lists share indexes.
        nvStates.add(new CellValue((byte) 0, newNvCp.g, 0L));
        dataStore.insertNvCp(newNvCp);
        // Points with i == -1 add their name to roomNames, and each name is added only once.
        if (newNvCp.i == -1 && !roomNames.contains(readCString(newNvCp.l))) {
            roomNames.add(readCString(newNvCp.l));
        }
        FileLogger.log("CommHelper", "AddNvCp,GwId:" + newNvCp.a + ",NvId:" + newNvCp.b + ",add");
        return 0;
    }

    // Returns the offset of the little-endian header magic at or after ptr, or -1
    public int indexOfMagic(byte[] packet, int ptr) {
        for (int i = ptr; i < packet.length - 4; ++i) {
            int num = 0;
            for (int j = 0; j < 4; j++) {
                // Builds the value with packet[i] as the lowest byte. The 0xFF mask keeps sign
                // bits of negative bytes out of the higher bytes.
                num = (int) (num | ((packet[i + j] & 0x00FF) << (j * 8)));
            }
            // Returns the first match, so later copies are found by calling again with a larger
            // ptr.
            if (1609998348 == num) {
                return i;
            }
        }
        return -1;
    }

    public CmdSender findMcmdCp(long userId, byte mCmdId) {
        // Returns the first entry matching both user id and command id, or null when none does.
        for (int i = 0; i < mcmdList.size(); i++) {
            if (userId == mcmdList.get(i).a && mCmdId == mcmdList.get(i).b) {
                return mcmdList.get(i);
            }
        }
        return null;
    }
}
