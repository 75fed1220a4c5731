/*
 * Keeps the app's in-memory and persisted model of gateways, their NV control points, channel
 * parameters, scenes, AV entries and the type tables, and turns UI requests into commands for
 * CommProtocol. Outbound calls build CommandParams in one of two ways: for the login server
 * through buildCommandParams, or for one gateway through buildGwCommandParams, whose route follows
 * that gateway's linkState. Inbound results arrive through the DeviceCallback methods, which
 * update the lists and dataStore and then pass the outcome to the listener chosen by mode. Two
 * TimerHelper instances drive heartbeats and the offline-retry and P2P steps, and a 100 ms Timer
 * runs McmdTimerTask to play scene steps. init must run before nearly every other method, and
 * gateways/gatewayStates and nvItems/nvStates are parallel lists that must change together.
 */
package com.calmelin.communicator.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.ExpressionParser;
import com.calmelin.communicator.ResourceIds;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.AliasEntry;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.DataChunk;
import com.calmelin.communicator.packet.DataVersionEntry;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.GwAlarmTable;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.Identifier;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.McmdStep;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.NvValue;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.packet.SessionKeys;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.packet.Token;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.DataVersionItem;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.LockParam;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.communicator.parameters.NvParamsEx;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.net.udp.Endpoint;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton reached through getInstance. It is the DeviceCallback passed to CommProtocol in init,
 * so every parsed reply and every send failure lands here. It is also the TickListener of both
 * TimerHelper instances, which onTick tells apart by identity.
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    /**
     * Copied from DebugFlags.debug when the class loads. It only gates extra log lines and never
     * changes what is sent.
     */
    private static final boolean DEBUG = DebugFlags.debug;

    /**
     * Assigned only inside getInstance. Code that calls the public constructor directly gets a
     * separate object with its own timers and lists.
     */
    private static CommHelper instance = null;

    /**
     * Created in init with the caller's context and null until then. Every add, set, remove and
     * clear method below writes through to it, so the lists here mirror its tables.
     */
    private DatabaseHelper dataStore;
    private Context context;

    /**
     * Replaced in init and restarted in refreshNetwork. Every send method goes through it, and it
     * reports back to this object through the DeviceCallback methods.
     */
    private CommProtocol commandSender;

    /**
     * Login identity. setConfigKeys, setPairCode and loadHostInfo fill nickName and password as
     * fixed 30-byte and 20-byte zero-padded arrays. state 1 marks keys that handleLongResult must
     * save after the next successful login.
     */
    private AccountInfo account;
    /**
     * The phone's own side: clientId, local address and port, the WAN address reported by login
     * and by the WIP reply, and the enabled flag set by setGwFlag.
     */
    private ClientInfo clientInfo;
    private final String serverUrl;
    private final String primaryIp;
    private final short primaryPort;
    private final String secondaryIp;
    private final short secondaryPort;

    /**
     * Server data versions, 11 slots indexed by data type, created by handleNArray. It goes back
     * to null when a fetch fails or when a fetch of type 1, 2 or 3 ends. When any other type
     * finishes, its slot is read to save that version.
     */
    private ArrayList<Short> dataVersions;

    /**
     * Values compared with mode. Each result callback checks mode before choosing a listener, so a
     * reply that arrives while mode names a different screen is not delivered.
     */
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

    /**
     * Login phase. handleLongResult, onTick and handleShortByteResult set it. handleAkArray and
     * handleComplexResult read it to decide whether to keep walking gateways through WIP lookup,
     * license code and NV fetch.
     */
    public RunStatus runStatus = RunStatus.RUNSTATUS_UNDEF;

    /**
     * Set by setMode. Most result callbacks deliver only to the listener that matches this value.
     */
    private byte mode;
    /**
     * REFRESH is required before handleBulkResult, handleRawResult or onFetchCompleteResult touch
     * the fetch buffer. CONFIG sends scan replies to the gateway setup listener instead of the
     * offline-recovery path.
     */
    public OperaAction operaAction = OperaAction.OPERAACTION_NONE;

    /**
     * handleAkArray starts heartbeatTimer with 700 and 25000 and clearSession stops it; each of
     * its ticks sends a heartbeat round. retryTimer is started with 200 and 10000 after every
     * login reply and runs the offline retries and P2P steps.
     */
    private TimerHelper heartbeatTimer;
    private TimerHelper retryTimer;
    /**
     * Holds 1350, the same chunk size the fetch code writes as a literal.
     */
    private final int maxPacketSize;

    /**
     * Scene playback state shared with McmdTimerTask. mcmdStep and mcmdSource are -1 while idle,
     * currentMcmd is the scene being played, and mcmdTimer counts 100 ms runs until the next step
     * fires.
     */
    public byte mcmdSource;
    public byte mcmdStep;
    public CmdSender currentMcmd;
    public int mcmdTimer;
    public ArrayList<String> nvStrings;
    public int pendingCount;
    public int syncCount;
    public ArrayList<String> names;
    public int eventCount;

    /**
     * nvItems and nvStates are parallel. addNvCp appends to both and removeNvControl removes the
     * same index from both. setNvState and updateNvOnlineState index nvStates with an nvItems
     * position.
     */
    public ArrayList<NvControlPoint> nvItems;
    public ArrayList<CellValue> nvStates;
    /**
     * The Timer that runs McmdTimerTask every 100 ms; setTimerEnabled creates and cancels both.
     */
    private Timer timer;
    private McmdTimerTask timerTask;
    private DeviceResultListener adminCallback;
    /**
     * Channel parameters keyed by gwId, nvId and nvData and persisted as NvPara rows.
     * handleNodeClicked reads them to build RF frames.
     */
    public ArrayList<ExtendedPacket> channels;

    /**
     * Distinct location names of NV points. loadRoomNames puts three fixed entries first, and
     * addNvCp appends new names.
     */
    public ArrayList<String> roomNames;
    private GwListener airKissListener;

    /**
     * gateways and gatewayStates are parallel. Every add and remove touches both at the same
     * index, and a lookup by gwId returns an index valid in both.
     */
    public ArrayList<GwCp> gateways;

    /**
     * Gateway ids whose license code is awaited during login. fetchGwWipList creates it empty,
     * handleAkArray fills it and handleComplexResult drains it. When it empties, the phase becomes
     * CONTROL and the list goes back to null.
     */
    private List<Integer> gwWipList;
    /**
     * True while a subnet scan thread runs, so setP2pParameter and the WIP timeout start at most
     * one scan. scanSubnet clears it after its last probe.
     */
    private boolean gwWipTimeout = false;
    public ArrayList<GatewayState> gatewayStates;
    public ArrayList<CmdSender> mcmdList;
    /**
     * One counter per scene slot; loadMcmdCpList zeroes one entry per loaded scene. avIndexes
     * plays the same role for AV entries in loadAvCpList.
     */
    public int[] cpCounts;

    /**
     * Listeners for scene and AV edit results, chosen by mode in onEditMcmdResult and
     * onEditAvResult.
     */
    private DelMcmdListener controlListener;
    private EditMcmdListener editMcmdListener;
    private DelAvListener configListener;
    private EditAvListener commCallback;
    private UserListener aliListener;

    public ArrayList<AvInfo> avControls;
    private DeviceOpListener bindListener;
    public int[] avIndexes;
    /**
     * NV type table, one entry per nvType, read by findNvField and checkNvCp.
     */
    public ArrayList<ResponseBlock> aliCps;

    /**
     * Subtype table keyed by subType. Its cp bits steer buildNvState, findMatchingNvControl and
     * checkNvCp.
     */
    public ArrayList<HashBlock> dataItems;
    /**
     * Alias definitions keyed by abType. NV points hold abType lists that getRelatedAliases
     * resolves against this list.
     */
    public ArrayList<SessionHeader> aliases;
    /**
     * chType, nvType and subType triples that tie a gateway's channel types to NV types and
     * subtypes. getGwTypes and findDataItemsByNv join through them.
     */
    public ArrayList<Alarm> alarms;
    /**
     * nvPp and abType pairs used by getLinkedFieldDefs and getLinkedName.
     */
    public ArrayList<AliasEntry> gwDataLinks;
    /**
     * Last NV point whose update produced an ALARM state in parseNvUpdate; getSelectedNv returns
     * it.
     */
    private NvControlPoint lastAlarmNv;
    /**
     * Lock operation waiting for its reply. cacheTriggerData fills it, handleBytesResult reads it,
     * and lock results and failures clear it.
     */
    private LockParam pendingOperation;

    private LockResultListener lockListener;
    /**
     * Reassembly buffer for chunked data fetches, created on the first handleBulkResult.
     * handleRawResult and onFetchCompleteResult expect it to exist.
     */
    private ReceiveBuffer dataFetchState;
    /**
     * Index of the gateway advanceP2PConnect is working on, -1 when idle. It becomes 0 after an NV
     * read timeout, or 20 s after the login WIP list empties, which starts the P2P walk from the
     * first gateway.
     */
    private byte busyFlag = -1;
    /**
     * nvId and value of the last channel frame sent by handleNodeClicked. onChOperateChannelResult
     * turns them into a state update when the send succeeds.
     */
    public short lastSubCmd;
    public long lastNvData;
    /**
     * Set when an NV result arrives while mode has no listener for it.
     */
    public boolean pendingReply;
    public long currentUserId;
    public boolean loggedIn;

    /**
     * Sequence number returned by the last directed license request, sent by handleScanResult or
     * advanceP2PConnect. A license reply or timeout with the same number counts as a P2P try
     * rather than a normal lookup; -1 means no such request is outstanding.
     */
    private short lastP2pResult = -1;

    // Countdown and flags set when a gateway reports a changed password id
    private byte updatePassCountdown = 0;
    /**
     * checkPasswordChange sets this when the low nibble of a gateway's password id changes. When
     * the countdown reaches zero with this set, onTick calls HandleUpdatePass. updatePassPendingHi
     * is set the same way for the high nibble.
     */
    private boolean updatePassPending = false;
    private boolean updatePassPendingHi = false;

    // Chooses local or P2P communication for a gateway, unless the phone is on mobile data or offline
    private void setP2pParameter(int index) {
        FileLogger.log("CommHelper", "start SetP2PParameter");
        if (index >= 0 && index < gatewayStates.size()) {
            // Acts only while tryType is 0. Every branch below sets tryType to 1, 2 or 3, so repeated calls do
            // nothing until tryType is cleared.
            if (gatewayStates.get(index).tryType == 0) {
                // Network types 0 and 1 count as mobile or none, as the log line says. They get
                // tryType 1, which advanceP2PConnect skips.
                int networkType = NetworkUtils.getNetworkType(context);
                if (networkType == 1 || networkType == 0) {
                    FileLogger.log("CommHelper", "NetworkType is mobile or none, no try P2P");
                    gatewayStates.get(index).tryType = 1;
                } else {
                    // A zero WAN address means the gateway has none, so the code falls back to a
                    // local try and a subnet scan.
                    if (gatewayStates.get(index).wanIp != 0) {
                        int gwWanIp = gatewayStates.get(index).wanIp;
                        int clientWanIp = clientInfo.wanIp;
                        // Once the gateway's P2P request has been accepted, these values make
                        // advanceP2PConnect send a directed license request on each of its next
                        // two counting calls. On the third call it gives up and sets tryType 1.
                        gatewayStates.get(index).p2pRetry = 2;
                        gatewayStates.get(index).p2pTimeout = 1;
                        gatewayStates.get(index).p2pReload = 1;
                        // Equal values on gateway and client select local mode (tryType = 2); otherwise
                        // P2P mode (tryType = 3).
                        if (gwWanIp == clientWanIp) {
                            gatewayStates.get(index).tryType = 2;
                            FileLogger.log("CommHelper", "P2P:set to local,GwId:" + gateways.get(index).gwId + ",retry:" + gatewayStates.get(index).p2pRetry);
                        } else {
                            gatewayStates.get(index).tryType = 3;
                            FileLogger.log("CommHelper", "P2P:set to P2P,GwId:" + gateways.get(index).gwId + ",retry:" + gatewayStates.get(index).p2pRetry);
                        }
                    } else {
                        FileLogger.log("CommHelper", "Gw offline, scan local, GwId:" + gateways.get(index).gwId);
                        gatewayStates.get(index).p2pRetry = 2;
                        gatewayStates.get(index).p2pTimeout = 1;
                        gatewayStates.get(index).p2pReload = 1;
                        gatewayStates.get(index).tryType = 2;
                        // Only one scan runs at a time; scanSubnet clears gwWipTimeout when its
                        // thread finishes.
                        if (!gwWipTimeout) {
                            gwWipTimeout = true;
                            scanSubnet(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets bits start through start+count-1. For start 2 and count 3 the loop sets bits 2, 3 and
     * 4, giving 0x1C; count 0 gives 0. Java masks a long shift to its low six bits, so bit
     * positions of 64 and up wrap around.
     */
    private long buildBitMask(int start, int count) {
        long mask = 0;
        for (int i = start; i < start + count; i++) {
            mask = mask | (1L << i);
        }
        return mask;
    }

    /**
     * Removes every occurrence and rescans from the start after each cut, so cuts that join into a
     * new match are removed too. Removing "ab" from "aabb" gives "ab" and then "". A null source
     * gives null.
     */
    private String removeSubstring(String src, String sub) {
        if (null == src) {
            return null;
        }
        int start;
        int length = sub.length();
        String tmp = src;
        while (true) {
            start = tmp.indexOf(sub);
            if (start == -1) {
                break;
            }
            tmp = tmp.substring(0, start) + tmp.substring(start + length);
        }
        return tmp;
    }

    /**
     * Decodes bytes up to the first zero with the platform's default charset. With no zero byte
     * the whole array is used, and a zero in the first byte gives "".
     */
    private String readCString(byte[] ptr) {
        int i = 0;
        while (i < ptr.length && ptr[i] != 0) {
            i++;
        }
        return new String(ptr, 0, i);
    }

    /**
     * curGwId is the gateway id used for the store update, and index is the position in
     * gatewayStates. A stored pwId of 0 counts as not yet known, so the first value seen is stored
     * without flagging a change.
     */
    private void checkPasswordChange(int curGwId, int index, byte newPw) {
        if (index >= 0 && index < gatewayStates.size()) {
            // Masking with 0xFF treats the byte as unsigned, so 0xA3 compares as 163 rather than
            // -93.
            int newPwId = newPw & 0xFF;
            if (newPwId != gatewayStates.get(index).pwId) {
                FileLogger.log("CommHelper", "Password Changed, NewPwId:" + newPwId + ",OldPwId:" + gatewayStates.get(index).pwId);
                if (gatewayStates.get(index).pwId != 0) {
                    // The low and high nibbles are compared separately. An old pwId 0x12 and a new
                    // 0x13 differ only in the low nibble, so only updatePassPending is set.
                    if ((gatewayStates.get(index).pwId & 0x0f) != (newPw & 0x0f)) {
                        updatePassPending = true;
                    }
                    if ((gatewayStates.get(index).pwId & 0xf0) != (newPw & 0xf0)) {
                        updatePassPendingHi = true;
                    }
                    // A countdown starts only if none is running. For 4 gateways it is 12/10 +
                    // 12%10 + 1 = 1 + 2 + 1 = 4 retry ticks. onTick counts it down and skips
                    // heartbeat rounds meanwhile, so the round sent here is the only one until it
                    // ends.
                    if (updatePassCountdown <= 0) {
                        updatePassCountdown = (byte) (gateways.size() * 3 / 10 + gateways.size() * 3 % 10 + 1);
                        sendHeartbeats();
                    }
                }
                // The new id is stored and persisted even when it is the first value, so the next
                // reply compares against it.
                gatewayStates.get(index).pwId = (short) newPwId;
                dataStore.updateGwCpPw(curGwId, gatewayStates.get(index).pwId);
            }
        }
    }

    /**
     * Handles the reply to a directed license request. On success the link state takes the tried
     * route: tryType 2 gives linkState 2, which buildGwCommandParams sends to the LAN address, and
     * tryType 3 gives 3, the WAN address. The counters are then cleared, so advanceP2PConnect
     * stops counting for this gateway.
     */
    private void onP2pResult(short result, int gwId, int index) {
        if (index >= 0 && index < gatewayStates.size()) {
            if (result == 0) {
                if (gatewayStates.get(index).tryType == 2) {
                    FileLogger.log("CommHelper", "P2P:try local success,GwId:" + gwId + "，index:" + index);
                    gatewayStates.get(index).linkState = 2;
                } else if (gatewayStates.get(index).tryType == 3) {
                    FileLogger.log("CommHelper", "P2P:try P2P success,GwId:" + gwId + "，index:" + index);
                    gatewayStates.get(index).linkState = 3;
                } else {
                    // Any other tryType leaves the state untouched.
                    return;
                }
                gatewayStates.get(index).p2pState = 3;
                gatewayStates.get(index).p2pRetry = 0;
                gatewayStates.get(index).p2pTimeout = 0;
                gatewayStates.get(index).p2pReload = 0;
            } else {
                // A failed try is only logged. The counters keep running, and advanceP2PConnect
                // later retries or gives up.
                FileLogger.log("CommHelper", "Try P2P failed:" + result);
            }
        }
    }

    /**
     * Compares up to maxLen bytes of packet from ptr with buf from bufOffset. It fails at once if
     * only one side has maxLen bytes left, or if both are shorter and their remaining lengths
     * differ. Otherwise the loop stops at maxLen or at the shorter end. A 30-byte array against a
     * 10-byte key at maxLen 30 is therefore unequal even when the first 10 bytes match, while two
     * equal 5-byte arrays match.
     */
    private boolean matchBytes(byte[] packet, int ptr, byte[] buf, int bufOffset, int maxLen) {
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
     * Creates the object on first use; the class lock stops two first calls from each building
     * one.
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

    /**
     * Sets the packet limit and timer names and creates empty lists. The 100 ms scene timer starts
     * here, before init, and its task does nothing while mcmdTimer is 0.
     */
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
        // 32 slots each, matching the 32-entry limits in addMcmdCp and addAvCp.
        cpCounts = new int[32];
        avControls = new ArrayList<>();
        avIndexes = new int[32];
        aliCps = new ArrayList<>();
        dataItems = new ArrayList<>();
        aliases = new ArrayList<>();
        alarms = new ArrayList<>();
        gwDataLinks = new ArrayList<>();
        lastAlarmNv = null;
        this.setTimerEnabled(true);
    }

    /**
     * Cuts at each occurrence of delim and steps one character past it, which suits the
     * single-space delimiter used in this class. The remainder is always added, so "ab cd" gives
     * ["ab", "cd"], a string without the delimiter gives one element, and "" gives [""].
     */
    private ArrayList<String> splitString(String src, String delim) {
        String cpySrc = new String(src);
        ArrayList<String> ret = new ArrayList<String>();
        while (true) {
            int start;
            if ((start = cpySrc.indexOf(delim)) != -1) {
                ret.add(cpySrc.substring(0, start));
                cpySrc = cpySrc.substring(start + 1, cpySrc.length());
            } else {
                break;
            }
        }
        ret.add(cpySrc);
        return ret;
    }

    /**
     * null becomes an empty array; bytes use the platform default charset.
     */
    private byte[] toBytes(String src) {
        if (null == src) {
            src = "";
        }
        return src.getBytes();
    }

    /**
     * True when any NV point on gwId already has nvType; getGwTypes uses it to hide types already
     * in use.
     */
    private boolean isTypeUsed(int gwId, short nvType) {
        for (NvControlPoint cp : nvItems) {
            if (cp.gwId == gwId && cp.nvType == nvType) return true;
        }
        return false;
    }

    private int getNetworkType() {
        return NetworkUtils.getNetworkType(context);
    }

    /**
     * Parameters for a request to the login server. Almost every caller passes the same value
     * indexOfMagic searches for; a few pass their index argument, which then becomes both sourceId
     * and gwId. userId, licCode and the socket address come from clientInfo and account, so init
     * must have run.
     */
    private CommandParams buildCommandParams(int cpId, byte route) {
        CommandParams params = new CommandParams();
        // sourceId and gwId both carry cpId. targetIp and targetPort are zero, and the address comes from the account.
        params.sourceId = cpId;
        params.targetIp = 0;
        params.targetPort = 0;
        params.gwId = cpId;
        params.userId = clientInfo.clientId;
        params.licCode = account.licCode;
        params.cp = route;
        params.socketIp = account.serverIp;
        params.socketPort = account.serverPort;
        return params;
    }

    // Addresses the gateway directly when on the local network or P2P, otherwise via the relay
    private CommandParams buildGwCommandParams(int gwId, byte route) {
        // Linear search by gwId. For an id not in gateways the method returns null and no route is
        // built.
        int index = -1;
        for (int i = 0; i < gateways.size(); i++) {
            if (gwId == gateways.get(i).gwId) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            CommandParams params = new CommandParams();
            // sourceId is the gateway record's magic field, and licCode is the code stored by
            // handleComplexResult.
            params.sourceId = gateways.get(index).magic;
            params.gwId = gateways.get(index).gwId;
            params.userId = clientInfo.clientId;
            params.licCode = gatewayStates.get(index).licCode;
            params.cp = route;
            // linkState 2 sends straight to the LAN address and 3 straight to the WAN address. 4
            // or any other value sends to the relay server with the gateway's WAN address as the
            // target.
            byte state = gatewayStates.get(index).linkState;
            if (state == 2) {
                FileLogger.log("CommHelper", "Local communication,GwId:" + gwId);
                params.targetIp = 0;
                params.targetPort = 0;
                params.socketIp = gatewayStates.get(index).lanIp;
                params.socketPort = gatewayStates.get(index).lanPort;
            } else if (state == 3) {
                FileLogger.log("CommHelper", "P2P communication,GwId:" + gwId);
                params.targetIp = 0;
                params.targetPort = 0;
                params.socketIp = gatewayStates.get(index).wanIp;
                params.socketPort = gatewayStates.get(index).wanPort;
            } else if (state == 4) {
                FileLogger.log("CommHelper", "Trans communication,GwId:" + gwId);
                params.targetIp = gatewayStates.get(index).wanIp;
                params.targetPort = gatewayStates.get(index).wanPort;
                params.socketIp = gatewayStates.get(index).serverIp;
                params.socketPort = gatewayStates.get(index).serverPort;
            } else {
                FileLogger.log("CommHelper", "Unknow, trans communication,GwId:" + gwId);
                params.targetIp = gatewayStates.get(index).wanIp;
                params.targetPort = gatewayStates.get(index).wanPort;
                params.socketIp = gatewayStates.get(index).serverIp;
                params.socketPort = gatewayStates.get(index).serverPort;
            }
            return params;
        }
        return null;
    }

    /**
     * Little-endian, with the lowest byte first: 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
     * handleBytesResult feeds the result to CRC16A001, and handleNodeClicked reads byte 0.
     */
    private byte[] longToBytes(long src) {
        byte[] bytes = new byte[8];
        byte i = 0;
        for (; i < 8; i++) {
            bytes[i] = (byte) (src >> (8 * i));
        }
        return bytes;
    }

    /**
     * Sends lock sub-command 17 for the NV given as route, over the gateway's own link;
     * cacheTriggerData calls it after filling pendingOperation.
     */
    private void dispatchNvCommand(int gwId, short route) {
        commandSender.sendLockSubCmd17(route, buildGwCommandParams(gwId, (byte) 0));
    }

    /**
     * Only a cpId of 3 can match, and then any NV on gwId whose kind is 3 counts.
     */
    private boolean containsNvEntry(int gwId, short cpId) {
        if (cpId == 3) {
            for (int i = 0; i < this.nvItems.size(); i++) {
                if (gwId == nvItems.get(i).gwId && cpId == nvItems.get(i).kind) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the cached subtype list with the stored rows; the result is always true.
     */
    public boolean loadSubTypes() {
        this.dataItems.clear();
        dataStore.loadSubType(this.dataItems);
        FileLogger.log("CommHelper", "LoadSubTypes,size:" + this.dataItems.size());
        return true;
    }

    /**
     * dataStore.deleteSubType removes rows by subType, while the list loses only the entry at
     * index.
     */
    public boolean removeSubType(int index) {
        if (index < this.dataItems.size() && index >= 0) {
            this.dataStore.deleteSubType(this.dataItems.get(index).subType);
            this.dataItems.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Same reload as loadSubTypes, for the alias table.
     */
    public boolean loadAbTypes() {
        this.aliases.clear();
        dataStore.loadAbType(aliases);
        FileLogger.log("CommHelper", "LoadAbTypes,size:" + this.aliases.size());
        return true;
    }

    public boolean removeAbType(int index) {
        if (index < this.aliases.size() && index >= 0) {
            this.dataStore.deleteAbType(this.aliases.get(index).abType);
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

    /**
     * Deletes by the full chType, nvType and subType key.
     */
    public boolean removeAlarm(int index) {
        if (index < this.alarms.size() && index >= 0) {
            this.dataStore.deleteChNv(this.alarms.get(index).chType, this.alarms.get(index).nvType, this.alarms.get(index).subType);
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
            this.dataStore.deleteNvAb(this.gwDataLinks.get(index).nvPp, this.gwDataLinks.get(index).abType);
            this.gwDataLinks.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Upsert keyed by abType. It returns -1 for null and 1 when an entry exists, rewriting it
     * through setConfigAt only if its content differs. It returns 0 when the alias is appended and
     * inserted. addAliCp and addDataItem follow the same scheme, keyed by nvType and subType.
     */
    public byte addAlias(SessionHeader newAlias) {
        if (newAlias == null) {
            return -1;
        }
        for (int i = 0; i < this.aliases.size(); i++) {
            if (newAlias.abType == aliases.get(i).abType) {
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
            if (newAliCp.nvType == aliCps.get(i).nvType) {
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
            if (newAliItem.subType == dataItems.get(i).subType) {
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

    public byte addAvCp(AvInfo newAvCp) {
        // The 32-entry cap is checked first, and newAvCp must not be null. Entries match on userId
        // and avId, and setGroupAt copies a changed entry in place.
        if (avControls.size() >= 32) {
            return -1;
        }
        for (int i = 0; i < avControls.size(); i++) {
            if (avControls.get(i).userId == newAvCp.userId && avControls.get(i).avId == newAvCp.avId) {
                if (!avControls.get(i).equals(newAvCp)) {
                    this.setGroupAt(i, newAvCp);
                    FileLogger.log("CommHelper", "AddAvCp,UserId:" + newAvCp.userId + ",AvId:" + newAvCp.avId + ",Update:" + i);
                }
                return 1;
            }
        }
        this.avControls.add(newAvCp);
        this.dataStore.insertAvCp(newAvCp);
        FileLogger.log("CommHelper", "AddAvCp,UserId:" + newAvCp.userId + ",AvId:" + newAvCp.avId + ",add");
        return 0;
    }

    public byte addAlarm(Alarm newAlarm) {
        // A duplicate on the full triple returns 1 and changes nothing; there is no update path.
        if (newAlarm == null) {
            return -1;
        }
        for (int i = 0; i < alarms.size(); i++) {
            if (newAlarm.chType == alarms.get(i).chType && newAlarm.nvType == alarms.get(i).nvType && newAlarm.subType == alarms.get(i).subType) {
                return 1;
            }
        }
        this.alarms.add(newAlarm);
        this.dataStore.insertChNv(newAlarm);
        return 0;
    }

    public byte addGwCp(GwCp newGwCp, byte mode) {
        // At most 50 gateways. An existing gwId returns 1 and is rewritten when its record or its
        // permission mode differs.
        if (newGwCp == null || gateways.size() >= 50) {
            return -1;
        }
        int size = gateways.size();
        for (int i = 0; i < size; i++) {
            if (gateways.get(i).gwId == newGwCp.gwId) {
                if (!gateways.get(i).equals(newGwCp) || mode != this.gatewayStates.get(i).permission) {
                    this.setGatewayAt(i, newGwCp, mode);
                    this.gatewayStates.get(i).permission = mode;
                }
                return 1;
            }
        }
        // A new gateway is stored with pwId 0. It is then appended to gateways and gatewayStates
        // at the same position, so the two lists stay parallel.
        this.dataStore.insertGwCp(newGwCp.gwId, mode, (short) 0, newGwCp.toBytes());
        this.gateways.add(this.gateways.size(), newGwCp);
        GatewayState gatewayState = new GatewayState();
        gatewayState.serverIp = newGwCp.serverIp;
        // The same port as the login server.
        gatewayState.serverPort = account.serverPort;
        gatewayState.permission = mode;
        this.gatewayStates.add(this.gatewayStates.size(), gatewayState);
        return 0;
    }

    public byte addMcmdCp(CmdSender newMcmdCp) {
        // At most 32 scenes, keyed by userId and mcmdId; findFreeIndex hands out ids in the same 0
        // to 31 range.
        if (mcmdList.size() >= 32) {
            return -1;
        }
        for (int i = 0; i < mcmdList.size(); i++) {
            if (mcmdList.get(i).userId == newMcmdCp.userId && mcmdList.get(i).mcmdId == newMcmdCp.mcmdId) {
                if (!mcmdList.get(i).equals(newMcmdCp)) {
                    this.setUserInfoAt(i, newMcmdCp);
                    FileLogger.log("CommHelper", "AddMcmdCp,UserId:" + newMcmdCp.userId + ",McmdId:" + newMcmdCp.mcmdId + ",Update:" + i);
                }
                return 1;
            }
        }
        mcmdList.add(newMcmdCp);
        dataStore.insertMcmdCp(newMcmdCp);
        FileLogger.log("CommHelper", "AddMcmdCp,UserId:" + newMcmdCp.userId + ",McmdId:" + newMcmdCp.mcmdId + ",add");
        return 0;
    }

    public byte addGwDataLink(AliasEntry newItem) {
        // Keyed by nvPp and abType; an existing pair returns 1 unchanged.
        if (newItem == null) {
            return -1;
        }
        for (int i = 0; i < gwDataLinks.size(); i++) {
            if (newItem.nvPp == gwDataLinks.get(i).nvPp && newItem.abType == gwDataLinks.get(i).abType) {
                return 1;
            }
        }
        gwDataLinks.add(newItem);
        dataStore.insertNvAb(newItem);
        return 0;
    }

    public byte addNvCp(NvControlPoint newNvCp) {
        // At most 1000 points; entries match on both gwId and nvId.
        if (nvItems.size() >= 1000) {
            return -1;
        }
        for (int i = 0; i < nvItems.size(); i++) {
            if (nvItems.get(i).gwId == newNvCp.gwId && nvItems.get(i).nvId == newNvCp.nvId) {
                if (!nvItems.get(i).equals(newNvCp)) {
                    this.setNvAt(i, newNvCp);
                    FileLogger.log("CommHelper", "AddNvCp,GwId:" + newNvCp.gwId + ",NvId:" + newNvCp.nvId + ",Update:" + i);
                }
                return 1;
            }
        }
        nvItems.add(newNvCp);
        // The state entry is appended in step with nvItems, starting with state 0 and the point's
        // own value.
        nvStates.add(new CellValue((byte) 0, newNvCp.value, 0L));
        dataStore.insertNvCp(newNvCp);
        // Points with matchNvId == -1 add their name to roomNames, and each name is added only once.
        if (newNvCp.matchNvId == -1 && !roomNames.contains(readCString(newNvCp.location))) {
            roomNames.add(readCString(newNvCp.location));
        }
        FileLogger.log("CommHelper", "AddNvCp,GwId:" + newNvCp.gwId + ",NvId:" + newNvCp.nvId + ",add");
        return 0;
    }

    // Returns the offset of the little-endian header magic at or after ptr, or -1
    public int indexOfMagic(byte[] packet, int ptr) {
        // Assembles four bytes little-endian at each offset and stops when fewer than four remain,
        // so a packet shorter than four bytes returns -1.
        for (int i = ptr; i <= packet.length - 4; ++i) {
            int num = 0;
            for (int j = 0; j < 4; j++) {
                num = num | ((packet[i + j] & 0x00FF) << (j * 8));
            }
            if (1609998348 == num) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first scene with this userId and mcmdId, or null.
     */
    public CmdSender findMcmdCp(long userId, byte mCmdId) {
        for (int i = 0; i < mcmdList.size(); i++) {
            if (userId == mcmdList.get(i).userId && mCmdId == mcmdList.get(i).mcmdId) {
                return mcmdList.get(i);
            }
        }
        return null;
    }

    /**
     * Builds a new NV point from base info and the aliases offered for it; newAddr -1 means none
     * and becomes address 0. Main aliases are picked first, and every alias not picked as main
     * goes to extAliases. For aliases A, B and C where only B is a supported type, the point gets
     * main [B] and ext [A, C].
     */
    public NvControlPoint buildNvCp(NvCpBaseInfo cpInfo, byte newAddr, ArrayList<SessionHeader> aliases) {
        NvControlPoint cp = new NvControlPoint();

        cp.gwId = cpInfo.gwId;
        cp.nvId = cpInfo.nvId;
        cp.nvType = cpInfo.nvType;
        cp.nvPp = cpInfo.nvPp;
        cp.subType = cpInfo.subType;

        // Name, description and area are each copied as exactly 20 bytes, so source and target
        // must hold at least 20.
        System.arraycopy(cpInfo.name, 0, cp.name, 0, 20);

        // The type must be in aliCps; its nvData is copied into the point.
        ResponseBlock conv = findNvField(cpInfo.nvType);
        cp.nvData = conv.nvData;

        cp.flags = cpInfo.flags;
        // On top of the given flags, nvPp 3 with pollMode 1 adds 0x10000 and nvPp 5 adds
        // 0x1000000.
        if (cp.nvPp == (byte) 0x03 && cpInfo.pollMode == 0x01) {
            cp.flags |= 0x10000L;
        }
        else if (cp.nvPp == (byte) 0x05) {
            cp.flags |= 0x1000000L;
        }

        // Look up the matching control point
        if ((cpInfo.flags & 0x200L) != 0) {
            NvControlPoint cpt = findMatchingNvControl(cp.gwId);
            cp.matchNvId = cpt != null ? cpt.nvId : -1;
        }
        else {
            cp.matchNvId = -1;
        }

        System.arraycopy(cpInfo.desc, 0, cp.desc, 0, 20);

        cp.addr = newAddr == -1 ? 0 : newAddr;
        System.arraycopy(cpInfo.area, 0, cp.location, 0, 20);

        // Main aliases: supported types first, otherwise up to three plain aliases
        byte mainCount = 0;

        ArrayList<Short> typeList = FrameCodes.getSupportedTypes();
        // At most one alias is taken per supported type, in the order of typeList rather than of
        // aliases. aliases must hold one slot per matched type.
        for (int i = 0; i < typeList.size(); ++i) {
            for (int m = 0; m < aliases.size(); ++m) {
                if (typeList.get(i).shortValue() == aliases.get(m).abType) {
                    cp.aliases[mainCount] = aliases.get(m).abType;
                    mainCount++;
                    break;
                }
            }
        }

        // Without any supported type, up to three aliases that lack the expression bit 0x10000
        // become main aliases, in list order.
        if (mainCount == 0) {
            for (int i = 0; i < aliases.size(); ++i) {
                if ((aliases.get(i).cp & 0x10000L) == 0) {
                    cp.aliases[mainCount++] = aliases.get(i).abType;
                    if (mainCount >= 3) {
                        break;
                    }
                }
            }
        }

        cp.mainFlag = 1;
        cp.mainCount = mainCount;

        // All remaining aliases become external aliases
        byte cpCount = 0;
        // An abType already among the first mainCount entries is skipped. Every other alias,
        // duplicates included, is appended to extAliases.
        for (int i = 0; i < aliases.size(); ++i) {
            int m;
            for (m = 0; m < cp.mainCount && cp.aliases[m] != aliases.get(i).abType; ++m) {
            }

            if (m >= cp.mainCount) {
                cp.extAliases[cpCount++] = aliases.get(i).abType;
            }
        }

        cp.extCount = cpCount;
        cp.extFlag = 1;

        FileLogger.log("CommHelper", "GeneraNvCp, GwId:" + cp.gwId + ",NvId:" + (int) cp.nvId + ",NvType:" + (int) cp.nvType
                + ",SubType:" + (int) cp.subType + ",NvPp:" + (int) cp.nvPp + ",MainCount:" + (int) cp.mainCount
                + ",ExtCount:" + (int) cp.extCount + ",NvData:" + cp.nvData);

        return cp;
    }

    /**
     * Turns a raw value into the text and state shown for a point. dataError 1 and 2 give the
     * invalid and offline strings, and any other non-zero error returns an McmdInfo with nothing
     * set. With no error, a first pass over expression aliases (cp bit 0x10000) builds the
     * message. Only if it produced none does a second pass match plain value ranges. A message or
     * state still missing at the end becomes "" or NORMAL.
     */
    public McmdInfo buildNvState(Context context, NvControlPoint cp, byte dataError, long nvValue) {
        if (cp == null) {
            return null;
        }

        McmdInfo newState = new McmdInfo();

        // Invalid state
        if (dataError == 0x01) {
            newState.message = context.getResources().getString(ResourceIds.StringIds.invalid);
            newState.state = NvStateEnum.NVSTATE_INVALID;
            return newState;
        }

        // Offline
        if (dataError == (byte) 0x02) {
            newState.message = context.getResources().getString(ResourceIds.StringIds.offline);
            newState.state = NvStateEnum.NVSTATE_OFFLINE;
            return newState;
        }

        if (dataError != 0x00) {
            return newState;
        }

        String tmp;
        // Main aliases come first, then external ones, in the order getRelatedAliases returns
        // them.
        ArrayList<SessionHeader> list = getRelatedAliases(cp);

        for (int i = 0; i < list.size(); ++i) {
            SessionHeader info = list.get(i);

            // Alias described by an expression
            if ((info.cp & 0x10000L) != 0) {
                NvControlPoint nvCp = cp;
                // For nvPp 5, the value's upper 16 bits name another NV on the same gateway, whose
                // name later prefixes the message. If that NV is missing, the first pass ends.
                if (cp.nvPp == 5) {
                    nvCp = findNvItem(cp.gwId, (short) ((nvValue >> 16) & 0xFFFF));
                }

                if (nvCp == null) {
                    FileLogger.log("CommHelper", "Update Nv messHandleLockEditPwage is NULL,GwId:" + cp.gwId + ",NvId:" + (int) cp.nvId);
                    break;
                }

                // The expression gets the alias hint text. The last argument is 1 for subType 6, 0
                // for subType 4 and 2 otherwise.
                newState.message = ExpressionParser.parseExpre(readCString(info.hint), nvValue, " ",
                        (cp.subType == 6) ? (byte) 1 : (cp.subType == 4 ? (byte) 0 : (byte) 2));
                // An empty result sets NORMAL and moves on, so a later alias can still supply the
                // message.
                if (newState.message == null || newState.message.equals("")) {
                    newState.message = "";
                    newState.state = NvStateEnum.NVSTATE_NORMAL;
                    continue;
                }

                if (cp.nvPp == 5 && nvCp != null) {
                    newState.message = readCString(nvCp.name) + ":" + newState.message;

                    // ALARM when any of the two-bit fields at bits 2-3, 4-5, 8-9 or 10-11 holds
                    // 01. For value 0x14, bits 2-3 are 01, so the state is ALARM. For 0x03 no
                    // field is 01 and bits 0-1 are 11, so the state is NORMAL.
                    if (((nvValue & 0x0C) == 0x04) || ((nvValue & 0x30) == 0x10)
                            || ((nvValue & 0x300) == 0x100) || ((nvValue & 0xC00) == 0x400)) {
                        newState.state = NvStateEnum.NVSTATE_ALARM;
                    } else if ((nvValue & 0x03) == 0x03) {
                        newState.state = NvStateEnum.NVSTATE_NORMAL;
                    }
                }
                else if (cp.nvPp == 13) {
                    // For nvPp 13, a low byte of 3 means ALARM; otherwise a second byte below 5
                    // means WARN. Value 0x0402 has second byte 4 and gives WARN, while 0x0A02
                    // gives NORMAL.
                    if ((nvValue & 0xFF) != 0x03) {
                        newState.state = ((nvValue >> 8) & 0xFF) < 5
                                ? NvStateEnum.NVSTATE_WARN
                                : NvStateEnum.NVSTATE_NORMAL;
                    }
                    else {
                        newState.state = NvStateEnum.NVSTATE_ALARM;
                    }
                }
                else if (info.abType == 506) {
                    // Value 0 keeps only the first space-separated word, so splitString must return
                    // at least one element.
                    if (nvValue == 0) {
                        String newBuf = newState.message;
                        ArrayList<String> outList = splitString(newBuf, " ");

                        newState.message = outList.get(0);
                        newState.state = NvStateEnum.NVSTATE_NORMAL;
                    } else {
                        // A non-zero value highlights the text and strips " 0℃" wherever it
                        // appears.
                        newState.state = NvStateEnum.NVSTATE_HIGHLIGHT;

                        tmp = " 0\u2103";
                        if (newState.message.contains(tmp)) {
                            newState.message = removeSubstring(newState.message, tmp);
                        }
                    }
                }
                else {
                    newState.state = NvStateEnum.NVSTATE_NORMAL;
                }
            }
        }

        // A message from the first pass wins, and the plain value aliases are not consulted.
        if (newState.message != null && !newState.message.equals("")) {
            return newState;
        }

        for (int i = 0; i < list.size(); ++i) {
            SessionHeader info = list.get(i);

            // The alias selects count bits starting at pos. With pos 0 and count 4, value 0x1235
            // yields 0x5.
            long value = buildBitMask(info.pos, info.count);
            value = value & nvValue;

            // Plain value alias
            if (((info.cp & 0x10000L) == 0) && (info.count <= 8) && (info.pos == 0)) {
                // Only values between abMin and abMax match this alias
                FileLogger.log("ResConsts", "Update Nv state,data:" + value
                        + ",abMin:" + (int) info.min + ",abMax:" + (int) info.max);
                if (value >= info.min && value <= info.max) {
                    // The alias name becomes the message only when the subtype's cp has both 0x40
                    // and 0x08; otherwise only the state is set.
                    HashBlock ctl = findDataItem(cp.subType);
                    if (ctl != null && ((ctl.cp & 0x40) != 0) && (ctl.cp & 0x8) != 0) {
                        newState.message = readCString(info.name);
                    }

                    // nvPp 5: value 3 is NORMAL and anything else HIGHLIGHT. nvPp 12 and 15 to 19
                    // are always NORMAL. For other types, 0 is NORMAL, 2 is WARN and the rest
                    // HIGHLIGHT.
                    if (cp.nvPp == 5) {
                        if (value == 0x03) {
                            newState.state = NvStateEnum.NVSTATE_NORMAL;
                        }
                        else {
                            newState.state = NvStateEnum.NVSTATE_HIGHLIGHT;
                        }
                    }
                    else if (cp.nvPp == 15 || cp.nvPp == 16 || cp.nvPp == 17 || cp.nvPp == 18 || cp.nvPp == 19 || cp.nvPp == 12) {
                        newState.state = NvStateEnum.NVSTATE_NORMAL;
                    }
                    else if (value == 0) {
                        newState.state = NvStateEnum.NVSTATE_NORMAL;
                    }
                    else if (value == 0x02) {
                        newState.state = NvStateEnum.NVSTATE_WARN;
                    }
                    else {
                        newState.state = NvStateEnum.NVSTATE_HIGHLIGHT;
                    }

                    // The first alias whose range holds the value decides; later ones are not
                    // checked.
                    break;
                }
            }
        }

        if (newState.message == null) {
            newState.message = "";
        }
        if (newState.state == null) {
            newState.state = NvStateEnum.NVSTATE_NORMAL;
        }

        return newState;
    }

    /**
     * The type's icon name plus "_" and the index, or a fixed fallback prefix when the type is
     * unknown.
     */
    public String getLightName(short type, byte index) {
        // Name of light
        ResponseBlock conv = findNvField(type);
        if (conv != null) {
            return readCString(conv.icon) + "_" + index;
        } else {
            return "dev1_light_" + index;
        }
    }

    /**
     * Builds the display entry for one scene step. The step's value is stored as a normal reading,
     * and the message is prefixed with "location.name" and a line break. The state is then forced:
     * HIGHLIGHT when itemIndex is 1, as McmdTimerTask passes, NORMAL otherwise. The list stays
     * empty when the step's point is unknown.
     */
    public ArrayList<McmdItem> parseMcmdUpdate(byte item, int itemIndex, McmdStep step) {
        ArrayList<McmdItem> list = new ArrayList<>();

        int index = indexOfNvItem(step.gwId, step.nvId);
        if (index != -1) {
            NvControlPoint nvCp = getNvControl(index);
            if (setNvState(index, (byte) 0x00, step.value)) {
                McmdInfo newState = buildNvState(context, nvCp, (byte) 0x00, step.value);
                newState.message = String.format("%s.%s\n%s", readCString(nvCp.location), readCString(nvCp.name), newState.message);

                newState.state = itemIndex == 1 ? NvStateEnum.NVSTATE_HIGHLIGHT : NvStateEnum.NVSTATE_NORMAL;
                FileLogger.log("CommHelper", "ParseMcmdDataUpdateInfo,Message:" + newState.message + ",NvState:" + newState.state);

                // gwId 0 with the scene id as item marks the entry as a scene report rather than a
                // point update.
                list.add(new McmdItem(0, (short) item, newState));
            }
        }

        return list;
    }

    /**
     * Decodes itemCount values from item and stores each one in nvStates. Ids that match no cached
     * point are skipped, and the method returns null when decoding fails. Every cached gateway
     * with gwId is marked responded first, even if decoding then fails.
     */
    public ArrayList<McmdItem> parseNvUpdate(int gwId, byte cmdFlag, byte itemCount, Item item) {
        FileLogger.log("CommHelper", "ParseNvDataUpdateInfo_0");
        for (int i = 0; i < gateways.size(); ++i) {
            if (gateways.get(i).gwId == gwId) {
                gatewayStates.get(i).responded = true;
            }
        }

        NvValue[] nvValues = item.parseValues(itemCount, cmdFlag);
        if (nvValues == null) {
            FileLogger.log("CommHelper", "ParseNvDataUpdateInfo, Invalid data");
            return null;
        }

        ArrayList<McmdItem> list = new ArrayList<>();

        // The byte is read as unsigned, so a count byte of 0xC8 processes 200 values rather than a
        // negative number; parseValues must return at least that many.
        short count = (short) ((itemCount & 0x00FF));

        for (int i = 0; i < count; ++i) {
            int index = indexOfNvItem(gwId, nvValues[i].nvId);
            if (index != -1) {
                NvControlPoint nvCp = getNvControl(index);
                if (setNvState(index, nvValues[i].dataError, nvValues[i].value)) {
                    McmdInfo newState = buildNvState(context, nvCp, nvValues[i].dataError, nvValues[i].value);
                    FileLogger.log("CommHelper", "ParseNvDataUpdateInfo,Message:"
                            + newState.message + ",NvState:" + newState.state);

                    list.add(new McmdItem(gwId, nvCp.nvId, newState));

                    // nvPp 5 and 13 also tell the main listener which sound to play: 1 for an nvPp
                    // 5 ALARM, 2 for an nvPp 13 value whose low byte is 3, and 0 otherwise. The
                    // call happens for every update of these types, including sound 0.
                    if (nvCp.nvPp == 5 || nvCp.nvPp == 13) {
                        int alarmSound = 0;
                        if (nvCp.nvPp == 5) {
                            if (newState.state == NvStateEnum.NVSTATE_ALARM) {
                                alarmSound = 1;
                            }
                        }
                        else if (nvCp.nvPp == 13) {
                            if ((nvValues[i].value & 0xFF) == 3) {
                                alarmSound = 2;
                            }
                        }

                        if (newState.state == NvStateEnum.NVSTATE_ALARM) {
                            lastAlarmNv = nvCp;
                        }
                        if (aliListener != null) {
                            aliListener.HandleAlarmSound(nvCp.gwId, nvCp.nvId, (byte) alarmSound,
                                    newState.message);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Lists the NV types usable on a gateway. For each alarm whose chType appears in the gateway's
     * table, every aliCps entry with the alarm's nvType is added once. The gateway must be known,
     * because its table is read without a null check. With unusedOnly, types already held by a
     * point on gwId are left out.
     */
    public ArrayList<ResponseBlock> getGwTypes(int gwId, boolean unusedOnly) {
        GwAlarmTable table = getGatewayInfo(gwId);
        ArrayList<ResponseBlock> list = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            // The table is scanned up to count entries or up to its first null entry.
            for (int m = 0; m < table.count && table.entries[m] != null; m++) {
                if (table.entries[m].chType == alarms.get(i).chType) {
                    for (int n = 0; n < aliCps.size(); n++) {
                        // Optionally skip types already in use on this gateway
                        if (alarms.get(i).nvType == aliCps.get(n).nvType && !list.contains(aliCps.get(n))
                                && (unusedOnly && !isTypeUsed(gwId, aliCps.get(n).nvType) || !unusedOnly)) {
                            list.add(aliCps.get(n));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * License code request over the gateway's current route. sendHeartbeats passes cmdType 1 and
     * other callers pass 0. The returned sequence identifies the reply in handleComplexResult.
     */
    public short getGwLicCode(int gwId, byte cmdType) {
        FileLogger.log("CommHelper", "TmCmd_GetGwLicCode1:" + gwId);
        return commandSender.sendGetLicCode(account.account, cmdType, NetworkUtils.getLocalAddress(context),
                buildGwCommandParams(gwId, (byte) 0));
    }

    /**
     * Directed license request to a given endpoint, used for local and P2P tries. There is no
     * license code yet (-1) and no target address, because the gateway is addressed directly.
     * Callers store the returned sequence in lastP2pResult.
     */
    public short getGwLicCode(int accountId, int gwId, byte cmdType, Endpoint endpoint) {
        FileLogger.log("CommHelper",
                "TmCmd_GetGwLicCode2:" + gwId + "ip:" + NetworkUtils.intToIp(endpoint.ip) + ":" + (int) endpoint.port);
        CommandParams params = new CommandParams();
        params.sourceId = accountId;
        params.targetIp = 0;
        params.targetPort = 0;
        params.gwId = gwId;
        params.userId = clientInfo.clientId;
        params.licCode = -1;
        params.cp = 0;
        params.socketIp = endpoint.ip;
        params.socketPort = endpoint.port;
        return commandSender.sendGetLicCode(account.account, cmdType, NetworkUtils.getLocalAddress(context), params);
    }

    /**
     * First matching chType, or -1.
     */
    public short findAlarmId(short type, short subType) {
        for (int i = 0; i < alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            if (alarm.nvType == type && alarm.subType == subType) {
                return alarm.chType;
            }
        }
        return -1;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void sendNvCmd(byte subCmd, byte option, int gwId, short nvId) {
        // This group of sends uses the server route, built from the same value indexOfMagic
        // searches for.
        commandSender.sendEditAlias(subCmd, option, gwId, nvId, buildCommandParams(1609998348, (byte) 0));
    }

    /**
     * Sends the request straight to the server named in linkInfo, with that server's svrId, gwId
     * and licCode.
     */
    public void sendNvCmd(byte subCmd, int gwId, long value, int index, short nvId, NvParamsEx linkInfo) {
        CommandParams params = new CommandParams();
        params.sourceId = linkInfo.svrId;
        params.targetIp = 0;
        params.targetPort = 0;
        params.gwId = linkInfo.gwId;
        params.userId = clientInfo.clientId;
        params.licCode = linkInfo.licCode;
        params.cp = 0;
        params.socketIp = linkInfo.ip;
        params.socketPort = linkInfo.port;
        commandSender.sendStartGwCpWrSvr(subCmd, gwId, value, index, nvId, params);
    }

    public void sendNvCmd(byte subCmd, int gwId, short nvId) {
        commandSender.sendRdDelNv(subCmd, gwId, nvId, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendNvCmd(byte subCmd, int gwId, short nvId, long value) {
        commandSender.sendRdDelNvPara(subCmd, gwId, nvId, value, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendEditCmd(byte subCmd, long userId, byte avId) {
        FileLogger.log("CommHelper", "TmCmd_EditNv,SubCmd:" + (int) subCmd + "UserId:" + userId + ",AvId:" + (int) avId);
        commandSender.sendEditAv(subCmd, userId, avId, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendEditCmd(byte subCmd, long userId, byte mcmdId, int oldGwId) {
        FileLogger.log("CommHelper",
                "TmCmd_EditNv,SubCmd:" + (int) subCmd + "UserId:" + userId + ",McmdId:" + (int) mcmdId + ",OldGwId:" + oldGwId);
        commandSender.sendEditMcmd(subCmd, userId, mcmdId, oldGwId, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendUserCmd(byte subCmd, long userId, int gwId) {
        commandSender.sendBindGw(subCmd, userId, gwId, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendUserCmd(byte subCmd, long userId, int gwId, byte option) {
        commandSender.sendBindGw(subCmd, userId, gwId, option, buildCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void handleBundleResult(byte requestType, Bundle payload) {
        FileLogger.log("CommHelper", "didSendFailed,Cmd:0x" + Integer.toHexString(requestType & 0xFF));

        byte subCommand;
        int targetGwId;
        switch (requestType) {
            // Command -124 wraps several sub-commands, and the sub-command picks which failure is
            // reported.
            case -124:
                subCommand = payload.getByte("SubCmd");
                switch (subCommand) {
                    case -127:  // gateway bind
                        if (mode == INTERFACE_ADMIN && adminCallback != null) {
                            adminCallback.HandleLockBindGwResult(subCommand, (short) 0, (byte) -1);
                        }
                        break;

                    case -125:  // finger add
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockAddFingerGwResult(subCommand, (byte) -1, null);
                        }
                        break;

                    // -128+4 evaluates to -124.
                    case -128+4:  // card add
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockAddCardGwResult(subCommand, (byte) -1, null);
                        }
                        break;

                    default:
                        break;
                }
                break;

            // A login failure is reported as result -1 with no account change.
            case 68:
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleLoginResult((short) -1, false);
                }
                break;

            case -92:
                FileLogger.log("CommHelper", "P2P request timeout");
                break;

            // License code timeout. If Sn differs from lastP2pResult, it was an ordinary lookup:
            // the license is marked invalid, and unless a countdown already runs, retryCount 4
            // starts onTick's retries. If Sn matches, it was a directed P2P try; only the tried
            // route is logged, and advanceP2PConnect counts the try down.
            case -95:
                targetGwId = payload.getInt("GwId");
                short sn = payload.getShort("Sn");
                short gwIndex = indexOfGateway(targetGwId);
                if (gwIndex == -1) break;

                if (sn != lastP2pResult) {
                    FileLogger.log("CommHelper", "GetGwLicCodeResult TimeOut, GwId:" + targetGwId);
                    gatewayStates.get(gwIndex).licValid = false;
                    if (gatewayStates.get(gwIndex).retryCount <= 0) {
                        gatewayStates.get(gwIndex).retryCount = 4;
                    }

                    if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                        airKissListener.HandleGetGwLicCode((short) -1, targetGwId, (short) 0);
                    } else if (mode == INTERFACE_ADMIN && adminCallback != null) {
                        adminCallback.HandleGetGwLicCode((short) -1, targetGwId, (short) 0);
                    }
                } else {
                    if (gatewayStates.get(gwIndex).tryType == 2) {
                        FileLogger.log("CommHelper", "P2P:Try local timeout, GwId:" + targetGwId);
                    } else if (gatewayStates.get(gwIndex).tryType == 3) {
                        FileLogger.log("CommHelper", "P2P:Try P2P timeout,GwId:" + targetGwId);
                    } else {
                        FileLogger.log("CommHelper", "P2P:Try other timeout, type:" + gatewayStates.get(gwIndex).tryType + ",GwId:" + targetGwId);
                    }
                }
                break;

            case -89:  // WiFi query failed
                if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                    airKissListener.HandleGwWifiState((short) -1, (byte) -1, (byte) -1);
                }
                break;

            case 70:
                if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                    subCommand = payload.getByte("SubCmd");
                    airKissListener.HandleBindGw((short) -1, subCommand, null);
                }
                break;

            case 73:
                // no callback is reported for this command
                break;

            case 16:
                if (mode == INTERFACE_LOCK && lockListener != null) {
                    subCommand = payload.getByte("SubCmd");
                    lockListener.HandleEditGwResult((short) -1, subCommand);
                } else if (mode == INTERFACE_ADMIN && adminCallback != null) {
                    subCommand = payload.getByte("SubCmd");
                    adminCallback.HandleEditGwResult((short) -1, subCommand, null);
                }
                break;

            case 17:
                if (adminCallback != null) {
                    subCommand = payload.getByte("SubCmd");
                    adminCallback.HandleEditNv((short) -1, subCommand, null);
                }
                break;

            case 32:
                if (aliListener != null) {
                    subCommand = payload.getByte("SubCmd");
                    if (subCommand == 4) {
                        aliListener.HandleEditAliIdRd((short) -1, subCommand, (byte) 0, null);
                    } else {
                        aliListener.HandleEditAliId((short) -1, subCommand, (byte) 0);
                    }
                }
                break;

            case 33:
                if (aliListener != null) {
                    subCommand = payload.getByte("SubCmd");
                    if (subCommand == 4) {
                        aliListener.HandleEditAliNvRd((short) -1, subCommand, (byte) 0, (byte) 0, null);
                    } else {
                        aliListener.HandleEditAliNv((short) -1, subCommand);
                    }
                }
                break;

            case 64:
                short wipIndex = indexOfGateway(payload.getInt("GwId"));
                if (wipIndex != -1 && !gwWipTimeout) {
                    if (DEBUG) FileLogger.log("CommHelper", "GetTmWip timeout, scan Gw local ip");
                    // The gateway state is set before scanSubnet runs. tryType 2 is the value
                    // that the -95 branch logs as a local-try timeout.
                    gatewayStates.get(wipIndex).p2pRetry = 2;
                    gatewayStates.get(wipIndex).p2pTimeout = 1;
                    gatewayStates.get(wipIndex).p2pReload = 1;
                    gatewayStates.get(wipIndex).tryType = 2;
                    gwWipTimeout = true;
                    scanSubnet(1);
                }
                break;

            case 65:
                FileLogger.log("CommHelper", "GetGwWipResult, TimeOut");
                break;

            case -64:
                targetGwId = payload.getInt("GwId");
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleChOperate((short) -1, targetGwId, null);
                } else if (mode == INTERFACE_OTHER && bindListener != null) {
                    bindListener.HandleChOperate((short) -1, targetGwId, null);
                } else if (mode == INTERFACE_LOCK && lockListener != null) {
                    lockListener.HandleChOperate((short) -1, targetGwId, null);
                } else if (mode == INTERFACE_ADMIN && adminCallback != null) {
                    adminCallback.HandleSendRfCode((short) -1, targetGwId);
                }
                break;

            case -63:
                if (adminCallback != null) {
                    short codeType = payload.getShort("CodeType");
                    adminCallback.HandleChLearnReady((short) -1, codeType);
                }
                break;

            case -62:
                int nvGwId = payload.getInt("GwId");
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleNvDataDn((short) -1, nvGwId, null);
                } else if (mode == INTERFACE_LOCK && lockListener != null) {
                    lockListener.HandleNvDataDn((short) -1, nvGwId, null);
                }
                // After the failure is reported, NV data are fetched again for that gateway if its
                // state asks for a reload.
                short nvIndex = indexOfGateway(nvGwId);
                if (nvIndex != -1 && gatewayStates.get(nvIndex).reloadNvData) {
                    fetchGwNvData(nvIndex);
                }
                break;

            case -61:
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleNvDataRd((short) -1, null);
                } else if (mode == INTERFACE_LOCK && lockListener != null) {
                    lockListener.HandleNvDataRd((short) -1, null);
                }
                // An NV read timeout also starts the P2P walk from gateway 0 when the walk is
                // idle.
                if (busyFlag == -1) busyFlag = 0;
                break;

            case -60:
                if (mode == INTERFACE_LOCK && lockListener != null) {
                    lockListener.HandleReadWarnRecResult((short) -1, (byte) 0, 0, (short) 0, null);
                }
                break;

            case -58:
                if (mode == INTERFACE_LOCK && lockListener != null) {
                    lockListener.HandleReadSensorStates((short) -1, null, 0L);
                }
                break;

            case -57:
                if (mode == INTERFACE_ADMIN && adminCallback != null) {
                    adminCallback.HandleFirmwareUpdateResult((short) -1);
                }
                break;

            case -56:
                if (mode == INTERFACE_ADMIN && adminCallback != null) {
                    subCommand = payload.getByte("SubCmd");
                    adminCallback.HandleEditCs((short) -1, subCommand, 0, null);
                }
                break;

            case -55:  // lock operation
                subCommand = payload.getByte("SubCmd");
                FileLogger.log("CommHelper", "Lock SubCmd:" + subCommand);
                // Sub-commands fall into groups that share one failure report: bind, finger edits,
                // card edits, password edits, the four reads, app edits, and the open and 0x17
                // operations.
                switch (subCommand) {
                    case 0x01:
                    case 0x02:
                        if (mode == INTERFACE_ADMIN && adminCallback != null) {
                            adminCallback.HandleLockBind((short) -1, subCommand);
                        }
                        break;

                    case 0x03:
                    case 0x06:
                    case 0x09:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockEditFinger((short) -1, subCommand);
                        }
                        break;

                    case 0x04:
                    case 0x07:
                    case 0x0A:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockEditCard((short) -1, subCommand);
                        }
                        break;

                    case 0x0B:
                    case 0x08:
                    case 0x05:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockEditPw((short) -1, subCommand, (short) 0, null);
                        }
                        break;

                    case 0x0C:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockRdFinger((short) -1, (byte) 0, (short) 0, (byte) 0, null);
                        }
                        break;

                    case 0x0D:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockRdCard((short) -1, (byte) 0, (short) 0, (byte) 0, null);
                        }
                        break;

                    case 0x0E:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockRdPw((short) -1, (byte) 0, (short) 0, (byte) 0, null);
                        }
                        break;

                    case 0x0F:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockRdRec((short) -1, (byte) 0, (short) 0, (byte) 0, null);
                        }
                        break;

                    case 0x10:
                        if (mode == INTERFACE_MAIN && aliListener != null) {
                            aliListener.HandleLockOperation((short) -1, (byte) 0x10);
                        } else if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockOperation((short) -1, (byte) 0x10);
                        }
                        // The pending lock operation is dropped, so a later code reply finds
                        // nothing to finish.
                        pendingOperation = null;
                        break;

                    case 0x11:
                        // When sub-command 0x11 fails, the report uses the pending operation's
                        // data type, 0x10 or 0x17; other types are dropped without a report.
                        if (pendingOperation != null) {
                            switch (pendingOperation.dataType) {
                                case 0x10:
                                    if (mode == INTERFACE_MAIN && aliListener != null) {
                                        aliListener.HandleLockOperation((short) -1, (byte) 0x10);
                                    } else if (mode == INTERFACE_LOCK && lockListener != null) {
                                        lockListener.HandleLockOperation((short) -1, (byte) 0x10);
                                    }
                                    break;
                                case 0x17:
                                    if (mode == INTERFACE_MAIN && aliListener != null) {
                                        aliListener.HandleLockOperation((short) -1, (byte) 0x17);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            pendingOperation = null;
                        }
                        break;

                    case 0x12:
                    case 0x14:
                    case 0x33:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockEditApp((short) -1, subCommand);
                        }
                        break;

                    case 0x15:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockRdApp((short) -1, (byte) 0, (short) 0, (byte) 0, null);
                        }
                        break;

                    case 0x16:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockEditAdmPw((short) -1);
                        }
                        break;

                    case 0x17:
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockOperation((short) -1, (byte) 0x17);
                        }
                        pendingOperation = null;
                        break;

                    case 0x40:
                    case 0x41:
                        if (mode == INTERFACE_ADMIN && adminCallback != null) {
                            adminCallback.HandleLockGetCtei((short) -1, subCommand, null, (byte) 0, 0, 0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 19:
                if (adminCallback != null) {
                    subCommand = payload.getByte("SubCmd");
                    adminCallback.HandleEditNvPara((short) -1, subCommand, null);
                }
                break;

            case 20:
                if (adminCallback != null) {
                    adminCallback.HandleGetNewNvId((short) -1, (short) 0);
                }
                break;

            // A fetch timeout reports -1 with the buffer's data type, or 0 when no buffer exists.
            // It then drops the version slots and resets the buffer.
            case 21:
            case 22:
            case 23:
                short dataType = 0;
                if (dataFetchState != null) {
                    dataType = dataFetchState.getType();
                }
                if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                    airKissListener.HandleFetchDataComplete((short) -1, dataType, null, 0);
                } else if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleFetchDataComplete((short) -1, dataType, null, 0);
                }
                if (dataVersions != null) {
                    dataVersions.clear();
                    dataVersions = null;
                }
                if (dataFetchState != null) {
                    dataFetchState.reset();
                }
                break;

            case 26:  // data version failed
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleDataVersion((short) -1, null);
                } else if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                    airKissListener.HandleDataVersion((short) -1, null);
                }
                break;

            case 27:  // share code failed
                if (airKissListener != null) {
                    airKissListener.HandleShareCode((short) -1, 0);
                }
                break;

            case 28:
                if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                    airKissListener.HandleBindGwWithShareCode((short) -1, (byte) -1, null);
                }
                break;

            default:
                break;
        }
    }

    public void editNvPara(byte subCmd, ExtendedPacket data) {
        FileLogger.log("CommHelper", "TmCmd_EditNvPara,SubCmd:" + subCmd + ",GwId:" + data.gwId + ",Nv:" + (data.nvId & 0xFFFF));

        // Every sender in this class builds its parameters with the same buildCommandParams
        // arguments.
        commandSender.sendEditNvPara(
                subCmd,
                data,
                buildCommandParams(1609998348, (byte) 0)
        );
    }

    public void sendAliCommand(byte subCmd, SessionKeys sessionKeys) {
        commandSender.sendAirkiss(
                subCmd,
                sessionKeys,
                buildCommandParams(1609998348, (byte) 0)
        );
    }

    public void editNv(byte subCmd, AvInfo data) {
        FileLogger.log("CommHelper", "TmCmd_EditNv,SubCmd:" + subCmd + "UserId:" + data.userId + ",AvId:" + (int) data.avId);

        commandSender.sendAvStep(
                subCmd,
                data,
                buildCommandParams(1609998348, (byte) 0)
        );
    }

    public void sendPCommand(byte subCmd, GwCp data) {
        CommandParams params = buildCommandParams(1609998348, (byte) 0);

        commandSender.sendEditGw(
                subCmd,
                data,
                params
        );
    }

    public void editNvWithOldGw(byte subCmd, CmdSender rootSender, int gwId) {
        FileLogger.log("CommHelper", "TmCmd_EditNv,SubCmd:" + subCmd + "UserId:" + rootSender.userId + ",McmdId:" + (int) rootSender.mcmdId + ",OldGwId:" + gwId);

        commandSender.sendMcmdStep(
                subCmd,
                rootSender,
                gwId,
                buildCommandParams(1609998348, (byte) 0)
        );
    }

    /**
     * Copies input into a 30-byte zero-padded buffer and cuts longer strings, so "abc" gives 3
     * bytes and 27 zeros. Any exception is printed and nothing more is sent.
     */
    public void sendPaddedString(byte subCmd, String input) {
        try {
            byte[] buffer = new byte[30];
            byte[] src = toBytes(input);
            for (byte i = 0; i < buffer.length; i++) {
                if (i < src.length) {
                    buffer[i] = src[i];
                } else {
                    buffer[i] = 0;
                }
            }
            commandSender.sendGetCheckCode(
                    subCmd,
                    buffer,
                    buildCommandParams(1609998348, (byte) 0)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleByteResult(byte nc, short size, byte data) {
        if (mode == INTERFACE_ADMIN && adminCallback != null) {
            adminCallback.HandleLockBindGwResult(nc, size, data);
        }
    }

    @Override
    public void handleCardResult(byte nc, short size, byte data, CardUser info) {
        if (mode == INTERFACE_LOCK && lockListener != null) {
            lockListener.HandleLockAddCardGwResult(nc, data, info);
        }
    }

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
        // Forwarded to the admin listener whatever the mode.
        FileLogger.log("CommHelper","ChLearnResult,result:"+cmd);
        if(adminCallback != null) {
            adminCallback.HandleChLearnResult(cmd, gwId, record);
        }
    }

    public void editNv(byte cmd, short subCmd, NvControlPoint nv){
        FileLogger.log("CommHelper","TmCmd_EditNv,SubCmd:"+cmd+"GwId:"+nv.gwId+",Nv:"+(nv.nvId&0xFFFF));
        CommandParams params = buildCommandParams(1609998348, (byte)0);
        commandSender.sendEditNv(cmd, subCmd, nv, params);
    }

    /**
     * From a new thread, probes hosts 1 to 254 of the phone's /24 network on port 10291, sleeping
     * interval milliseconds between probes. With interval 1 the scan takes at least a quarter
     * second plus send time. clientInfo.localIp must hold the phone's address, and gwWipTimeout is
     * cleared only after the last probe.
     */
    public void scanSubnet(final int interval){
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommandParams commandParams = new CommandParams();
                // Probe every host address of the local /24 subnet
                String ip = NetworkUtils.intToIp(clientInfo.localIp);
                // Keeps everything up to and including the last dot; the host number is appended
                // for each probe.
                ip = ip.substring(0, ip.lastIndexOf(".")) + ".";
                for (int i = 1; i < 255; i++){
                    // One CommandParams object is reused for every probe, and only socketIp changes
                    // between hosts.
                    commandParams.sourceId = 1609998339;
                    commandParams.targetIp = 0;
                    commandParams.targetPort = 0;
                    commandParams.gwId = 1609998339;

                    commandParams.userId = clientInfo.clientId;
                    commandParams.licCode = -1;
                    commandParams.cp = 0;

                    commandParams.socketIp = NetworkUtils.ipToInt(ip + i);
                    commandParams.socketPort = 10291;
                    commandSender.sendScanDasIp(commandParams);

                    try {
                        Thread.sleep(interval);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                gwWipTimeout = false;
            }
        }).start();
    }

    /**
     * The first argument is passed as the gateway id for routing; sendGwShort does the same.
     */
    public void sendGwCommandK(int subCmd, byte cmd, CsInfo avChars){
        commandSender.sendEditCsInfo(cmd, avChars, buildGwCommandParams(subCmd, (byte) 0));
    }

    public void sendGwShort(int subCmd, byte cmd, short shortValue){
        commandSender.sendSetChLearnResult((short) cmd, shortValue, buildGwCommandParams(subCmd, (byte) 0));
    }

    /**
     * Requests one chunk of a data fetch: a is the data id, b the total size, c the offset and d
     * the chunk length, as handleRawResult and handleBulkResult pass them.
     */
    public void sendGwIntsShort(int a, int b, int c, short d){
        commandSender.sendFetchData(a, b, c, d, buildCommandParams(1609998348, (byte)0));
    }

    @Override
    public void handleScanResult(int subCmd, int gwId, Endpoint mainAddr, Endpoint commAddr) {
        FileLogger.log("CommHelper","ScanGwIpResult:"+mode+",GwId:"+gwId+",ip:"+NetworkUtils.intToIp(commAddr.ip)+",port:"+commAddr.port+",RunStatus:"+runStatus+",OperaAction:"+operaAction);
        if(operaAction == OperaAction.OPERAACTION_CONFIG) {
            if(mode == INTERFACE_GATEWAY) {
                if(airKissListener != null) {
                    airKissListener.HandleScanLocalDevice(subCmd, gwId, mainAddr, commAddr);
                }
            }
        }else{
            FileLogger.log("CommHelper","Device offline, try local,LicCode");
            short gwIndex = indexOfGateway(gwId);
            if(gwIndex != -1) {
                // A license code is requested from the answering address only while the gateway's
                // licValid flag is false.
                if(!gatewayStates.get(gwIndex).licValid) {
                    lastP2pResult = getGwLicCode(subCmd, gwId, (byte) 0, commAddr);
                }
            }
        }
    }

    @Override
    public void handleIntShortResult(int gwId, int ip, short port) {
        FileLogger.log("CommHelper","ReceiveGwP2PTest, GwId:"+gwId+",IP:"+NetworkUtils.intToIp(ip)+",Port:"+port);
        short gwIndex = indexOfGateway(gwId);
        if(gwIndex != -1) {
            // Every known gateway that answers is marked as responded. The address is stored only
            // when tryType is 3 (into wanIp and wanPort) or 2 (into lanIp and lanPort); other
            // tryType values leave the stored addresses as they are.
            gatewayStates.get(gwIndex).responded = true;
            if(gatewayStates.get(gwIndex).tryType == 3) {
                FileLogger.log("CommHelper","Set P2P wip");
                gatewayStates.get(gwIndex).wanIp = ip;
                gatewayStates.get(gwIndex).wanPort = port;
            }else if(gatewayStates.get(gwIndex).tryType == 2) {
                FileLogger.log("CommHelper","Set P2P lip");
                gatewayStates.get(gwIndex).lanIp = ip;
                gatewayStates.get(gwIndex).lanPort = port;
            }
        }
    }

    /**
     * Sends the phone's addresses to the gateway at index, always through the relay server with
     * the gateway's WAN address as the target. advanceP2PConnect passes the local IP and port,
     * then the WAN IP and port, as the four values.
     */
    public void sendToGwWithParams(int index, int cmd, short subCmd, int intValue, short shortValue){
        if(index >= 0 && index < gateways.size()) {
            CommandParams params = new CommandParams();
            params.userId = clientInfo.clientId;
            params.cp = 0;
            params.sourceId = gateways.get(index).magic;
            params.gwId = gateways.get(index).gwId;

            params.licCode = gatewayStates.get(index).licCode;
            params.targetIp = gatewayStates.get(index).wanIp;
            params.targetPort = gatewayStates.get(index).wanPort;

            params.socketIp = gatewayStates.get(index).serverIp;
            params.socketPort = gatewayStates.get(index).serverPort;
            commandSender.sendEditGwParams(cmd, subCmd, intValue, shortValue, params);
        }
    }

    /**
     * Sends the Wi-Fi state query straight to endpoint d; a becomes sourceId, b gwId and c
     * licCode.
     */
    public  void sendGwAddress(int a, int b, short c, Endpoint d){
        CommandParams params = new CommandParams();
        params.sourceId = a;
        params.targetIp = 0;
        params.targetPort = 0;
        params.gwId = b;

        params.userId = clientInfo.clientId;
        params.licCode = c;
        params.cp = 0;

        params.socketIp = d.ip;
        params.socketPort = d.port;
        commandSender.sendGetGwWifiState(params);
    }

    public void sendGwLongs(int a, long b, long c){
        commandSender.sendReadGwBindList(a, b, c, buildCommandParams(1609998348, (byte)0));
    }

    /**
     * Replaces the entry in place and persists it; an index out of range is ignored. setChannelAt,
     * setDeviceAt and setRuleAt do the same for their lists.
     */
    public void setConfigAt(int index, SessionHeader para){
        if(index < aliases.size() && index >= 0) {
            aliases.set(index, para);
            dataStore.updateAbType(para);
        }
    }

    public void setChannelAt(int index, ExtendedPacket channel){
        if(index < channels.size() && index >= 0) {
            channels.set(index, channel);
            dataStore.updateNvPara(channel);
        }
    }

    public void setDeviceAt(int index, ResponseBlock cp){
        if(index < aliCps.size() && index >= 0) {
            aliCps.set(index, cp);
            dataStore.updateNvType(cp);
        }
    }

    public void setRuleAt(int index, HashBlock item){
        if(index < dataItems.size() && index >= 0) {
            dataItems.set(index, item);
            dataStore.updateSubType(item);
        }
    }

    public void setGroupAt(int index, AvInfo group){
        if(index < avControls.size() && index >= 0) {
            // Calls copy(...) on the stored element instead of replacing it, so the list keeps the
            // same object.
            avControls.get(index).copy(group);
            dataStore.updateAvCp(group);
        }
    }

    public void setGatewayAt(int index, GwCp gateway, byte avIndex){
        if(index < gateways.size() && index >= 0) {
            // Updates the matching gatewayStates entry, so it relies on the two lists being
            // parallel. serverPort gets the same value that init gives account.serverPort.
            gatewayStates.get(index).serverIp = gateway.serverIp;
            gatewayStates.get(index).serverPort = account.serverPort;
            gateways.get(index).copy(gateway);
            dataStore.updateGwCpPm(gateway.gwId, gateway.toBytes(), avIndex);
        }
    }

    /**
     * Copies into the stored object, so references held elsewhere see the change; setNvAt works
     * the same way.
     */
    public void setUserInfoAt(int index, CmdSender mcmd) {
        if(index < mcmdList.size() && index >= 0) {
            mcmdList.get(index).copy(mcmd);
            dataStore.updateMcmdCp(mcmd);
        }
    }

    public void setNvAt(int index, NvControlPoint nv) {
        if(index < nvItems.size() && index >= 0) {
            nvItems.get(index).copy(nv);
            dataStore.updateNvCp(nv);
        }
    }

    /**
     * Merges a gateway's NV list from the server in three passes. Each incoming point is upserted;
     * then this gateway's cached points missing from nvList are dropped; then later duplicates of
     * any gwId and nvId are dropped. Removals go through removeNvControl, which also deletes the
     * point's channels and state.
     */
    public void syncNvList(int gwId, ArrayList<NvControlPoint> nvList){
        FileLogger.log("CommHelper","SyncNvCp");
        boolean match;
        for(int i = 0; i < nvList.size(); i ++){
            addNvCp(nvList.get(i));
        }
        // Walking backwards keeps the remaining indexes valid after a removal.
        for(int i = nvItems.size() - 1; i >= 0; i --){
            if(nvItems.get(i).gwId == gwId) {
                match = false;
                for (int j = 0; j < nvList.size(); j++) {
                    if (nvItems.get(i).gwId == nvList.get(j).gwId && nvItems.get(i).nvId == nvList.get(j).nvId) {
                        match = true;
                    }
                }
                if (!match) {
                    removeNvControl(i);
                }
            }
        }
        // For each k, duplicates are removed from the end down, so the first copy of a key
        // survives.
        for(int k = 0; k < nvItems.size() - 1; k ++) {
            for (int j = nvItems.size() - 1; j > k; j--) {
                if (nvItems.get(k).gwId == nvItems.get(j).gwId && nvItems.get(k).nvId == nvItems.get(j).nvId) {
                    removeNvControl(j);
                }
            }
        }
    }

    /**
     * Server-routed request that prepares the NvPara data for a fetch.
     */
    public void sendIntShort(int value, short shortValue){
        commandSender.sendFetchReadyNvPara(value, shortValue, buildCommandParams(1609998348, (byte)0));
    }

    public void sendGwShortByte(int gwId, short cmd, byte value){
        commandSender.sendLockCommand(cmd, value, buildGwCommandParams(gwId, (byte)0));
    }

    @Override
    public void handleStateResult(int gwId, short seq, byte type, byte count, Item data) {
        FileLogger.log("CommHelper","GetNvDataUpResult,GwId"+gwId+",count:"+count+",Interface:"+mode);
        ArrayList<McmdItem> list = parseNvUpdate(gwId, type, count, data);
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

    /**
     * This group sends lock commands over the route of the gateway named by a1.
     */
    public void sendGwCommandAf(int a1, short a2, byte cmd, UserRecord record) {
        commandSender.sendLockEntry(cmd, a2, record, buildGwCommandParams(a1, (byte)0));
    }

    public void sendGwCommandD(int a1, short a2, byte cmd, AuthBlock authPacket) {
        commandSender.sendLockRecord(cmd, a2, authPacket, buildGwCommandParams(a1, (byte)0));
    }

    public void sendGwCommandG(int a1, short a2, byte cmd, CardUser record) {
        commandSender.sendLockItem(cmd, a2, record, buildGwCommandParams(a1, (byte)0));
    }

    public void sendGwCommandO(int a1, short a2, byte cmd, FingerRecord record) {
        commandSender.sendLockInfo(cmd, a2, record, buildGwCommandParams(a1, (byte)0));
    }

    public void sendGwBytes(int a1, short a2, byte cmd, byte[] dataBytes) {
        commandSender.sendLockData(cmd, a2, dataBytes, buildGwCommandParams(a1, (byte)0));
    }

    public void sendGwLong(int gwId, short cmd, long longValue){
        CommandParams params = buildGwCommandParams(gwId, (byte)0);
        commandSender.sendSetNvDataDn(cmd, longValue, params);
    }

    public void sendRfCode(int a, short b, DataChunk c){
        int i;
        if(DEBUG) {
            // Logs bytes 0 to b-3 of c.data. For example, b = 10 logs 8 bytes. c.data must hold at least
            // one byte, and at least b-2 bytes when b is above 3.
            StringBuffer sb = new StringBuffer("0x" + Integer.toHexString(c.data[ 0 ] & 0xFF));
            for (i = 1; i < b - 2; i++) {
                sb.append(", 0x" + Integer.toHexString(c.data[ i ] & 0xFF));
            }
            FileLogger.log("CommHelper", "Send rf, Length:" + c.length + ", Code:" + sb.toString());
        }
        commandSender.sendChOperateChannel(b, c, buildGwCommandParams(a, (byte)0));
    }

    /**
     * Same three-pass merge as syncNvList, for one NV's channels. Pruning only looks at channels
     * with this gwId and id and matches them by nvData alone. The duplicate pass matches gwId,
     * nvId and nvData.
     */
    public void syncChannels(int gwId, short id, ArrayList<ExtendedPacket> channelList){
        boolean match;
        for(int i = 0; i < channelList.size(); i ++){
            addNvPara(channelList.get(i));
        }
        for(int i = channels.size() - 1; i >= 0; i --){
            if(channels.get(i).gwId == gwId && channels.get(i).nvId == id) {
                match = false;
                for (int j = 0; j < channelList.size(); j++) {
                    if (channels.get(i).nvData == (channelList.get(j).nvData)) {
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
                if (channels.get(k).gwId == channels.get(j).gwId && channels.get(k).nvId == channels.get(j).nvId &&
                        channels.get(k).nvData == channels.get(j).nvData) {
                    removeNvParam(j);
                }
            }
        }
    }

    /**
     * Sends NvDataUp with a and b; handleStateResult passes 0 and the received sequence as its
     * acknowledgement.
     */
    public void sendGwShorts(int gwId, short a, short b){
        commandSender.sendGetNvDataUp(a, b, buildGwCommandParams(gwId, (byte)0));
    }

    public void sendGwShortsBytes(int gwId, short a, short b, byte c, byte[] d) {
        commandSender.sendLockSubCmd16(a, b, c, d, buildGwCommandParams(gwId, (byte)0));
    }

    public void sendGwShortsLong(int gwId, short a, short b, long c, short d){
        commandSender.sendSetChLearnReady(a, b, c, d, buildGwCommandParams(gwId, (byte)0));
    }

    public void sendGwBytePair(int gwId, short cmd, byte[] a1, byte[] a2){
        commandSender.sendLockSubCmd22(cmd, a1, a2, buildGwCommandParams(gwId, (byte)0));
    }

    /**
     * Same three-pass merge for scenes, pruning only scenes whose userId equals mergeIndex.
     */
    public void syncUserInfos(long mergeIndex, ArrayList<CmdSender> mcmdList){
        boolean match;
        for(int i = 0; i < mcmdList.size(); i ++){
            addMcmdCp(mcmdList.get(i));
        }
        for(int i = this.mcmdList.size() - 1; i >= 0; i --){
            if(this.mcmdList.get(i).userId == mergeIndex) {
                match = false;
                for (int j = 0; j < mcmdList.size(); j++) {
                    if (this.mcmdList.get(i).userId == mcmdList.get(j).userId && this.mcmdList.get(i).mcmdId == mcmdList.get(j).mcmdId) {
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
                if (this.mcmdList.get(k).userId == this.mcmdList.get(j).userId && this.mcmdList.get(k).mcmdId == this.mcmdList.get(j).mcmdId) {
                    removeMcmdItem(j);
                }
            }
        }
    }

    /**
     * Keeps a single stored account: all rows are cleared before this one is inserted, so
     * loadHostInfo reads this one back.
     */
    public void saveUserInfo(long subCmd, byte[] account, byte[] password, byte flags){
        dataStore.clearAccounts();
        dataStore.insertAccount(0, subCmd, account, password, flags);
        if(DEBUG) {
            AccountInfo[] accounts = dataStore.loadAccounts();
            for (int i = 0; i < accounts.length; i++) {
                FileLogger.log("CommHelper", "SaveUserInfo:" + accounts[i].account + "," + readCString(accounts[i].nickName) + "," + accounts[i].permission);
            }
        }
    }

    /**
     * Binds the helper to a context and builds its store, sender, account and client records; any
     * send or load method needs it first.
     */
    public void init(Context context, int serverIndex){
        FileLogger.log("CommHelper", "CommHelper init:"+serverIndex);
        // Keeps the application context, so the helper does not hold on to the activity passed in.
        this.context = context.getApplicationContext();
        dataStore = new DatabaseHelper(context);
        // init runs again from MainActivity: the old sender's receiver would share the one socket
        if (commandSender != null) commandSender.release();
        commandSender = new CommProtocol(this);

        account = new AccountInfo();
        // serverIndex 1 selects the first server address, and any other value selects the second.
        if(serverIndex == 1) {
            account.serverIp = NetworkUtils.ipToInt("203.0.113.1");
        }else {
            account.serverIp = NetworkUtils.ipToInt("203.0.113.2");
        }
        account.serverPort = 10293;
        // A server address kept beside ServerSelect replaces the chosen one (e.g. a test server).
        SharedPreferences sp = this.context.getSharedPreferences("ServerSetting", Context.MODE_PRIVATE);
        if (sp.contains("ServerAddress")) {
            account.serverIp = NetworkUtils.ipToInt(sp.getString("ServerAddress", ""));
            // The stored int is cast to short, so a port above 32767 is kept as a negative short
            // with the same bit pattern.
            account.serverPort = (short) sp.getInt("ServerPort", 10293);
        }

        clientInfo = new ClientInfo();
        // clientId is filled with the network type code.
        clientInfo.clientId = getNetworkType();
        clientInfo.localIp = NetworkUtils.ipToInt(NetworkUtils.getLocalIp(this.context, NetworkUtils.getNetworkType(this.context)));
        // The local port can only be read once the new sender exists.
        clientInfo.localPort = commandSender.getTransportPort();
    }

    /**
     * Stores the AV edit listener, which gets command 2 in INTERFACE_CHIP mode.
     */
    public void setCommCallback(EditAvListener listener){
        commCallback = listener;
    }

    /**
     * Listener for AV deletions, which gets command 3 in INTERFACE_NV mode.
     */
    public void setConfigListener(DelAvListener listener){
        configListener = listener;
    }

    /**
     * The listener used for INTERFACE_OTHER results.
     */
    public void setNvListener(DeviceOpListener listener){
        bindListener = listener;
    }

    /**
     * The admin listener, used for INTERFACE_ADMIN results and for several results in any mode.
     */
    public void setRfListener(DeviceResultListener admin){
        adminCallback = admin;
    }

    public void setLockListener(LockResultListener lockListener){
        this.lockListener = lockListener;
    }

    /**
     * The gateway setup listener, used in INTERFACE_GATEWAY mode and for a few results in any
     * mode.
     */
    public void setSceneListener(GwListener listener){
        airKissListener = listener;
    }

    /**
     * The main screen listener used in INTERFACE_MAIN mode; it also hears alarm sounds in any
     * mode.
     */
    public void setMainListener(UserListener aliListener){
        this.aliListener = aliListener;
    }

    /**
     * Listener for scene edits, which gets result 8 in INTERFACE_GW_CONTROL mode.
     */
    public void setScheduleListener(EditMcmdListener editMcmdListener){
        this.editMcmdListener = editMcmdListener;
    }

    /**
     * Listener for scene deletions, which gets result 9 in MODE_DEL_MCMD mode.
     */
    public void setControlListener(DelMcmdListener controlListener){
        this.controlListener = controlListener;
    }

    @Override
    public void onTick(TimerHelper timerHelper) {
        if(timerHelper == heartbeatTimer){
            if(updatePassCountdown <= 0) {
                sendHeartbeats();
            }
        }else if(timerHelper == retryTimer) {
            // A gateway is retried only while its licValid flag is false and its retryCount is above zero.
            // Each retry tick takes one off retryCount, and whether the new count is even or odd picks which
            // request goes out.
            byte i;
            for (i = 0; i < gatewayStates.size(); i++) {
                if (!gatewayStates.get(i).licValid) {
                    if (gatewayStates.get(i).retryCount > 0) {
                        gatewayStates.get(i).retryCount--;
                        // Alternate between WAN IP lookup and license code request while retrying
                        if (gatewayStates.get(i).retryCount % 2 == 0) {
                            if (DEBUG)
                                FileLogger.log("CommHelper", "Gw Offline retry GetWip, GwId:" + gateways.get(i).gwId + ",CheckCount:" + gatewayStates.get(i).retryCount);

                            sendSensorRequest((short) 1, new int[]{gateways.get(i).gwId});
                        } else {
                            if (DEBUG)
                                FileLogger.log("CommHelper", "Gw Offline retry LicCode, GwId:" + gateways.get(i).gwId + ",CheckCount:" + gatewayStates.get(i).retryCount);

                            getGwLicCode(gateways.get(i).gwId, (byte) 0);
                        }
                        // d reaches zero on the same tick that sent the last request. For example,
                        // retryCount = 4 gives 3 (LicCode), 2 (GetWip), 1 (LicCode), then 0 (GetWip), after
                        // which the gateway is reset and relogin starts.
                        if (gatewayStates.get(i).retryCount == 0) {
                            gatewayStates.get(i).licValid = false;
                            if (DEBUG)
                                FileLogger.log("CommHelper", "Gw Offline confirm, reset P2P login");
                            // The gateway goes back to the relay route with tryType 0, so
                            // setP2pParameter can choose a route again after the new login.
                            runStatus = RunStatus.RUNSTATUS_RELOGIN;
                            gatewayStates.get(i).linkState = 0x04;
                            gatewayStates.get(i).tryType = 0;
                            gatewayStates.get(i).p2pState = 0;
                            gatewayStates.get(i).p2pRetry = 0;
                            // Clears both p2pReload and p2pTimeout in one statement.
                            gatewayStates.get(i).p2pTimeout = (gatewayStates.get(i).p2pReload = 0);
                            gatewayStates.get(i).responded = false;
                            // A new login request with the stored keys.
                            sendLogin();
                            // State 2 is the one buildNvState shows as offline; the listener hears
                            // of it only when updateNvOnlineState returns true.
                            if (updateNvOnlineState((byte) 0x02, gateways.get(i).gwId)) {
                                if (mode == INTERFACE_MAIN && aliListener != null) {
                                    aliListener.HandleGwStateUpdate(gateways.get(i).gwId, (byte) 0, false);
                                } else if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                                    airKissListener.HandleGwStateUpdate(gateways.get(i).gwId, (byte) 0, false);
                                }
                            }
                        }
                    }
                }
            }

            // Each retry tick moves the P2P walk one step.
            advanceP2PConnect();

            boolean reinit = clientInfo.enabled;
            // Counts down the window started by checkPasswordChange; when it reaches zero, the
            // main listener hears of a low-nibble change.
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
     * Sends one scan probe to a single address, with the same fixed ids and port as scanSubnet.
     */
    public void sendPing(String ip){
        CommandParams commandParams = new CommandParams();
        commandParams.sourceId = 1609998339;
        commandParams.targetIp = 0;
        commandParams.targetPort = 0;
        commandParams.gwId = 1609998339;

        commandParams.userId = clientInfo.clientId;
        commandParams.licCode = -1;
        commandParams.cp = 0;

        commandParams.socketIp = NetworkUtils.ipToInt(ip);
        commandParams.socketPort = 10291;
        commandSender.sendScanDasIp(commandParams);
    }

    /**
     * Registers a user with a 30-byte name and a 20-byte password, both zero-padded and cut to
     * length. token must parse as an int; otherwise the exception is printed and nothing is sent.
     */
    public void sendRegister(String name, String password, String token){
        if(DEBUG)
            FileLogger.log("CommHelper","Send register, Name:" + name + ",ck:"+token);
        try {
            byte[] nameBytes = new byte[ 30 ];
            byte[] pwBytes = new byte[ 20 ];
            byte[] strBytes = toBytes(name);
            for (byte i = 0; i < nameBytes.length; i++) {
                if (i < strBytes.length) {
                    nameBytes[i] = strBytes[i];
                } else {
                    nameBytes[i] = 0;
                }
            }
            strBytes = toBytes(password);
            for (byte i = 0; i < pwBytes.length; i++) {
                if (i < strBytes.length) {
                    pwBytes[i] = strBytes[i];
                } else {
                    pwBytes[i] = 0;
                }
            }
            // A new registration starts with permission 0.
            account.permission = 0;
            int intToken = Integer.valueOf(token);
            commandSender.sendUserRegister(nameBytes, pwBytes, intToken, buildCommandParams(1609998348, (byte)0));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same merge for the NV type table, keyed by nvType. Pruning runs only when more types are
     * cached than were received.
     */
    public void syncDevices(ArrayList<ResponseBlock> nvList){
        boolean match;
        for(int i = 0; i < nvList.size(); i ++){
            addAliCp(nvList.get(i));
        }

        if(aliCps.size() > nvList.size()) {
            for (int i = aliCps.size() - 1; i >= 0; i--) {
                match = false;
                for (int j = 0; j < nvList.size(); j++) {
                    if (aliCps.get(i).nvType == nvList.get(j).nvType) {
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
                if (aliCps.get(k).nvType == aliCps.get(j).nvType) {
                    removeNvType(j);
                }
            }
        }
    }

    /**
     * 0x5FF6A00C is the same value as 1609998348, the id that the other server sends use.
     */
    public void sendRequest(short aApiType)
    {
        commandSender.sendFetchReadyXxType(aApiType,buildCommandParams(0x5FF6A00C,(byte)0));
    }

    /**
     * Merges the gateway list from the server; categories gives each gateway's permission mode at
     * the same index. Afterwards, points of gateways no longer present are removed, then duplicate
     * gateways.
     */
    public void syncNodes(ArrayList<GwCp> gws,ArrayList<Byte> categories)
    {
        boolean add = false;
        //遍历新获取的列表
        for(int i=0;i<gws.size();i++)
        {
            //更新或插入
            GwCp gw = gws.get(i);
            // categories must hold an entry for every gateway in gws.
            byte index = categories.get(i);
            addGwCp(gw,index);
        }
        //如果总数量不一致移除不存在的gw

            if(gateways.size() > gws.size())
            {
                // Pruning runs only when more gateways are cached than were received;
                // removeGateway also drops their points.
                for(int i=gateways.size()-1;i>=0;i--)
                {
                    add = false;
                    for(int k=0;k<gws.size();k++)
                    {
                        if(gateways.get(i).gwId == gws.get(k).gwId)
                        {
                            add = true;
                            break;
                        }
                    }
                    if(!add)
                    {
                        removeGateway(i);
                    }
                }
            }


        //移除nv列表里对应不存在的控制点
        for(int i=nvItems.size()-1;i>=0;i--)
        {
            add = false;
            NvControlPoint nv = nvItems.get(i);
            for(int j=0;j<gateways.size();j++)
            {
                if(gateways.get(j).gwId == nv.gwId)
                {
                    add = true;
                    break;
                }
            }

            if(!add)
            {
                removeNvControl(i);
            }
        }

        //移除重复插入
        for(int i=0;i<gateways.size()-1;i++)
        {
            for(int j=gateways.size()-1;j>i;j--)
            {
                if(gateways.get(i).gwId == gateways.get(j).gwId)
                {
                    removeGateway(j);
                }
            }

        }


    }

    @Override
    public void handleSimpleResult(short result, byte subCmd, byte param) {
        if(mode==INTERFACE_GATEWAY) {
            if(airKissListener !=null)
                airKissListener.HandleGwWifiState(result,subCmd,param);
        }
    }

    @Override
    public void handleNvArrayResult(short result, byte subCmd, byte finish, byte count, Identifier[] items) {
        if(mode==INTERFACE_MAIN) {
            if(aliListener !=null)
                aliListener.HandleEditAliNvRd(result,subCmd,finish,count, items);
        }
    }

    @Override
    public void handleAliIdArray(short result, byte subCmd, byte finish, Token[] aliIds) {
        if(mode==INTERFACE_MAIN) {
            if(aliListener !=null)
                aliListener.HandleEditAliIdRd(result,subCmd,finish,aliIds);
        }
    }

    @Override
    public void handleIntResult(short result, byte subCmd, int code) {
        if(mode==INTERFACE_MAIN) {
            if(aliListener !=null)
                aliListener.HandleGetCheckCodeResult(result,subCmd,code);
        }
    }

    @Override
    public void handleWarnRecords(short result, byte finish, int index, short count, StatusRecord[] items) {
        FileLogger.log("CommHelper","ReadWarnRecResult, result:"+result+",Finish:"+finish+",Index:"+index+",Count:"+count);
        if(mode== INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleReadWarnRecResult(result,finish,index,count,items);
        }
    }

    @Override
    public void handleCsArray(short result, byte subCmd, int radioType, CsInfo[] items) {
        if(mode== INTERFACE_ADMIN) {
            if(adminCallback !=null)
                adminCallback.HandleEditCs(result,subCmd,radioType,items);
        }
    }

    @Override
    public void handleCsState(short result, byte subCmd, short count, CsInfo[] items) {
        // count is passed on in the radioType position.
        handleCsArray(result, subCmd, count, items);
    }

    @Override
    public void handleParaResult(short result, byte subCmd, ExtendedPacket cp) {
            // Forwarded whatever the mode.
            if(adminCallback !=null)
                adminCallback.HandleGeneraParaContent(result,subCmd,cp);
    }

    @Override
    public void handleGwResult(short result, byte subCmd, GwCp gwCp) {
        FileLogger.log("CommHelper","BindGwResult, result:"+result+",SubCmd:"+subCmd+",Interface:"+mode);
        if(mode==INTERFACE_GATEWAY) {
            if(airKissListener !=null)
                airKissListener.HandleBindGw(result,subCmd,gwCp);
        }
    }

    @Override
    public void handleNvResult(short result, byte subCmd, NvControlPoint ncp) {
        if(adminCallback !=null)
            adminCallback.HandleEditNv(result,subCmd,ncp);
    }

    @Override
    public void handlePwArray(short result, byte subCmd, short userId, byte finish, short index, byte count,UserRecord[] items) {
        if(mode== INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockRdPw(result,finish,index,count,items);
        }
    }

    @Override
    public void handleAppArray(short result, byte subCmd, short items, byte finish, short index, byte count, AuthBlock[] records) {
        if(mode== INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockRdApp(result,finish,index,count,records);
        }
    }

    @Override
    public void handleCardArray(short result, byte subCmd, short items, byte finish, short index, byte count, CardUser[] records) {
        if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockRdCard(result,finish,index,count,records);
        }
    }

    @Override
    public void handleFingerArray(short result, byte subCmd, short items, byte finish, short index, byte count, FingerRecord[] records) {
        if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockRdFinger(result,finish,index,count,records);
        }
    }

    @Override
    public void handleRecArray(short result, byte subCmd, short items, byte finish, short index, byte count, LockRecRecord[] records) {
        if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockRdRec(result,finish,index,count,records);
        }
    }

    @Override
    public void handleDataResult(short result, byte subCmd, short userId, byte[] data) {
        if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockEditApp(result,subCmd);
        }
    }

    @Override
    public void handleFetchResult(short result, byte subCmd, short userId, byte[] code, byte uCode1, int length, int delay) {
        if(mode==INTERFACE_ADMIN) {
            if(adminCallback !=null)
                adminCallback.HandleLockGetCtei(result,subCmd,code,uCode1,length,delay);
        }
    }

    @Override
    public void handlePwResult(short result, byte subCmd, short userId, UserRecord lus) {
        if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleLockEditPw(result,subCmd,userId,lus);
        }
    }

    @Override
    public void handleBytesResult(short result, byte subCmd, byte[] code) {
        FileLogger.log("CommHelper","LockRandNumResult:"+result+",SubCmd:"+subCmd);
        if(pendingOperation==null) {
            FileLogger.log("CommHelper","LockRandNumResult,mLockParam is null");
            return;
        }
        byte[] pw = new byte[9];
        CommEncrypt.LockPwEncode(pw,pendingOperation.data,(byte)(code[5]-41));
        switch(pendingOperation.dataType) {
            // Data type 0x17: on success the encoded bytes go out as sub-command 23 with code byte
            // 7. A failure is reported as operation 23, to the main listener only.
            case 0x17: {
                if(result==0) {
                    sendCommandWithData(pendingOperation.gwId, pendingOperation.nvId, code[7], pw);
                }
                else {
                    if(mode== INTERFACE_MAIN)
                    {
                        if(aliListener !=null)
                            aliListener.HandleLockOperation(result,(byte)23);
                    }
                }
                break;
            }
            case 0x10: {
                //开关锁(如果出错就直接以lockOperation方式向上一层)
                if(result==0) {
                    // The user id is CRC16A001 over the account id's 8 little-endian bytes from
                    // longToBytes.
                    short userId = CommEncrypt.CRC16A001(longToBytes(account.account), 8);
                    FileLogger.log("CommHelper","LockOpen, UserId:"+userId);
                    // Sent as sub-command 16 with code byte 7 and the encoded bytes.
                    sendGwShortsBytes(pendingOperation.gwId, pendingOperation.nvId, userId,code[7], pw);
                }
                else {
                    if(mode== INTERFACE_MAIN)
                    {
                        if(aliListener !=null)
                            aliListener.HandleLockOperation(result,(byte)16);
                    }
                    else if(mode==INTERFACE_OTHER) {
                        if(bindListener !=null)
                            bindListener.HandleLockOperation(result,(byte)16);
                    }
                    else if(mode== INTERFACE_LOCK) {
                        if(lockListener !=null)
                            lockListener.HandleLockOperation(result,(byte)16);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void handleIntCodeResult(short result, int gwID) {
        if(airKissListener !=null)
            airKissListener.HandleShareCode(result,gwID);
    }

    @Override
    public void handleStateResult2(short result,int nvId,byte aReqIndex,byte index, Item state) {
        ArrayList<McmdItem> items=null;
        if(result==0) {
            items = parseNvUpdate(nvId,aReqIndex,index,state);
        }
        if(mode==INTERFACE_MAIN) {
            if(aliListener !=null)
                aliListener.HandleNvDataDn(result,nvId, items);
        }
        else if(mode==INTERFACE_OTHER) {
            if(bindListener !=null)
                bindListener.HandleNvDataDn(result,nvId,items);
        }
        else if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleNvDataDn(result,nvId,items);
        }
        else if(mode==INTERFACE_ADMIN) {
            if(adminCallback !=null)
                adminCallback.HandleRfLearnTest(items);
        }
        else {
            pendingReply = true;
        }
    }

    @Override
    public void handleRawResult(short result, int pos, int total, int delay, short size, byte[] memory) {
        if(DEBUG) {
            FileLogger.log("CommHelper","FetchDataResult:"+result+",total:"+total+",id:"+pos+",index:"+delay+",size:"+size);
        }
        if(operaAction!=OperaAction.OPERAACTION_REFRESH) {
            FileLogger.log("CommHelper","DataFetchReadyResult___cancel_data");
            return;
        }
        if(result==0) {
            if(dataFetchState.write(delay,memory,size)) {
                FileLogger.log("CommHelper","FetchDataResult, ReceiveSize:"+dataFetchState.getReceivedLength());


                int offset = dataFetchState.findGapOffset();
                if(offset>0) {
                    // Requests 1350 bytes, or only what remains when the next offset is within
                    // 1350 of total. With total 3000 and 2700 bytes received at offset 2700, 2700
                    // + 1350 >= 3000, so 300 bytes are requested.
                    short fetchSize = (offset+1350)>=total?((short)(total-dataFetchState.getReceivedLength())):((short)1350);
                    //继续接收下一个
                    sendGwIntsShort(pos,total, offset, fetchSize);
                    return;
                }
                else if(offset==-2) {
                    //数据不全取消操作

                    sendFetchComplete(pos);
                    return;
                }
                else {

                    if(mode==INTERFACE_MAIN) {
                        if(aliListener !=null)
                            aliListener.HandleFetchDataComplete((short)-1,dataFetchState.getType(),null,0);
                    }
                    else if(mode==INTERFACE_GATEWAY) {
                        if(airKissListener !=null)
                            airKissListener.HandleFetchDataComplete((short)-1,dataFetchState.getType(),null,0);
                    }
                }
            }
            else {
                if(mode==INTERFACE_MAIN) {
                    if(aliListener !=null)
                        aliListener.HandleFetchDataComplete((short)-1,dataFetchState.getType(),null,0);
                }
                else if(mode==INTERFACE_GATEWAY) {
                    if(airKissListener !=null)
                        airKissListener.HandleFetchDataComplete((short)-1,dataFetchState.getType(),null,0);
                }

            }
        }
        else {
            if(mode==INTERFACE_MAIN) {
                if(aliListener !=null)
                    aliListener.HandleFetchDataComplete(result,dataFetchState.getType(),null,0);
            }
            else if(mode==INTERFACE_GATEWAY) {
                airKissListener.HandleFetchDataComplete(result,dataFetchState.getType(),null,0);
            }
            // A failed chunk drops the version slots and resets the buffer, which ends the fetch.
            if(dataVersions!=null) {
                dataVersions.clear();
                dataVersions = null;
            }
            dataFetchState.reset();
        }

    }

    @Override
    public void handleShortByteResult(short result, int id, short size, byte action) {
        FileLogger.log("CommHelper","GetTmWipResult:"+result+", ip:"+ NetworkUtils.intToIp(id)+",port:"+size+",state:"+action);
        if(result==0) {
            clientInfo.wanIp = id;
            clientInfo.wanPort = size;
            clientInfo.linkState = action;
            if(clientInfo.linkState!=1) {
                FileLogger.log("CommHelper","GetTmWipResult, user offline, relogin");
                runStatus = RunStatus.RUNSTATUS_RELOGIN;
                setConfigKeys(account.nickName,account.password);
            }

        }
    }

    @Override
    public void handleComplexResult(short result, int pos, short count, byte funcType, byte index, short action) {
        FileLogger.log("CommHelper","GetGwLicCodeResult, res:"+result+",GwId:"+pos+",LicCode:"+(0xFFFF & count)+",PwId:"+funcType+",GwState:"+index+",Sn:"+action);
        short gw_index = indexOfGateway(pos);
        if(gw_index!=-1) {
            if(result == 0) {
                gatewayStates.get(gw_index).licCode=count;
                gatewayStates.get(gw_index).licValid=true;
                gatewayStates.get(gw_index).state=index;
                gatewayStates.get(gw_index).online=true;
                gatewayStates.get(gw_index).retryCount = 0;
                boolean update = updateNvOnlineState((byte) 0, pos);
                if((update)&&(mode==INTERFACE_MAIN)) {
                    if(aliListener !=null)
                        aliListener.HandleGwStateUpdate(pos,index,true);
                }

                //刷新模块状态
                if((runStatus==RunStatus.RUNSTATUS_GETWIP)||(runStatus==RunStatus.RUNSTATUS_RELOGIN)||(runStatus==RunStatus.RUNSTATUS_FETCH_STATUS)) {
                    FileLogger.log("CommHelper", "INTERFACE_UNDEF_0  gw_index:" + gw_index + "   status:" + runStatus);
                    fetchGwNvData((int) gw_index);
                    if (gwWipList != null) {
                        // Boxing the id selects List.remove(Object), so the gateway id is removed
                        // by value rather than used as an index.
                        gwWipList.remove(new Integer(pos));
                        if (gwWipList.size() == 0) {
                            runStatus = RunStatus.RUNSTATUS_CONTROL;
                            gwWipList = null;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busyFlag = 0;
                                }
                            }, 20000);
                        }
                    }
                }
                checkPasswordChange(pos,gw_index,funcType);
            }
            //序号与之前记录的请求相同时单独处理
            if(action==lastP2pResult) {
                lastP2pResult = -1;
                onP2pResult(result,pos,gw_index);
                return;
            }
            if(mode==INTERFACE_GATEWAY) {
                if(airKissListener !=null)
                    airKissListener.HandleGetGwLicCode(result,pos,count);
            }
            else if(mode==INTERFACE_ADMIN) {
                if(adminCallback !=null)
                    adminCallback.HandleGetGwLicCode(result,pos,count);
            }

        }
    }

    /**
     * 返回当前网关绑定设备的数量
     */
    @Override
    public void handleBindArray(short result, int gwId, short count, ChipSummary[] items) {
        FileLogger.log("CommHelper","ReadBindGwResult, result:"+result+"GwId:"+gwId+",Count:"+count+",Interface:"+mode);
        if(mode==INTERFACE_GATEWAY) {
            if(airKissListener !=null)
                airKissListener.HandleReadGwBind(result,gwId,count,items);
        }
        else if(mode==INTERFACE_LOCK) {
            if(lockListener !=null)
                lockListener.HandleReadGwBind(result,gwId,count,items);
        }

    }

    @Override
    public void handleLongResult(short result, long id, short licCode, int ip, short userId) {
        if(DEBUG) {
            FileLogger.log("CommHelper", "LoginResult:" + result + ",UserId:" + id + ",LicCode:" + (licCode & 0xFF) + ",Wip:" + NetworkUtils.intToIp(ip) + ",Wport:" + userId);
            FileLogger.log("CommHelper","mRunStatus:"+runStatus);
        }
        boolean change_account = false;
        if(result==0) {
            if(account.account !=id) {
                account.state = 1;
                change_account = true;
            }
            account.account = id;
            account.sessionFlag = 1;
            account.status = 1;
            account.licCode = licCode;
            clientInfo.wanIp = ip;
            clientInfo.wanPort = userId;
            // state is 1 after the keys changed or the account id changed; the keys are saved then
            // and the flag is cleared.
            if(account.state==1) {
                //只有在state为1的时候才保存,然后state设置为0
                saveUserInfo(account.account,account.nickName,account.password,account.permission);
                account.state = 0;
            }
            if(change_account) {
                dataStore.clearMcmdCp();
                dataStore.clearGwCp();
                dataStore.clearNvCp();
                dataStore.clearNvPara();
                gateways.clear();//把老的网关记录清除
                gatewayStates.clear();
                nvItems.clear();
                nvStates.clear();
                channels.clear();
                mcmdList.clear();
                avControls.clear();
                runStatus = RunStatus.RUNSTATUS_FETCH;
                operaAction = OperaAction.OPERAACTION_REFRESH;

                // resetState sends a data version request with value 0.
                resetState();
                FileLogger.log("CommHelper", "change account");
            }
            else {
                FileLogger.log("CommHelper", "same account, RunStatus:"+runStatus);
                runStatus = RunStatus.RUNSTATUS_GETWIP;
                // runStatus GETWIP is the phase handleAkArray checks before choosing routes.
                fetchGwWipList();
            }
        }
        else if((result!=6)&&(runStatus!=RunStatus.RUNSTATUS_LOGIN)) {
            // Any failure other than 6, which getErrorMessage maps to the error_pass text, retries
            // the login after 30 s unless the phase is LOGIN.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    FileLogger.log("CommHelper","Background login failure, relogin:"+runStatus);
                    setConfigKeys(account.nickName,account.password);
                }
            },30000);
        }
        // The retry timer is started after every login reply, success or failure.
        retryTimer.start(200,10000);

        if(mode==INTERFACE_MAIN) {
            if(aliListener !=null)
                aliListener.HandleLoginResult(result,change_account);
        }
        else if(mode==INTERFACE_GATEWAY) {
            if(airKissListener !=null)
                airKissListener.HandleLoginResult(result,change_account);
        }
    }

    @Override
    public void handleBulkResult(short result, short type, int nodeId, int total, int offset, short chunkLen, byte[] data) {
        FileLogger.log("CommHelper", "DataFetchReadyResult:" + result + ",DataType:" + type + ",DataId:" + nodeId + ",Total:" + total);
        if(operaAction != OperaAction.OPERAACTION_REFRESH){
            FileLogger.log("CommHelper", "DataFetchReadyResult___cancel_ready");
            return;
        }

        if(dataFetchState == null)
            dataFetchState = new ReceiveBuffer();
        if(result == 0){

            if(!dataFetchState.start(nodeId, type, total)){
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
                    // positive offset asks for more data, and -2 sends sendFetchComplete. Zero or any
                    // other value reports -1 to the listener.
                    offset = dataFetchState.findGapOffset();
                    if(offset > 0){
                        if((offset + 1350) >= total)
                            sendGwIntsShort(nodeId, total, offset, (short)(total - dataFetchState.getReceivedLength()));
                        else
                            sendGwIntsShort(nodeId, total, offset, (short) 1350);
                    }
                    else if(offset == -2){
                        sendFetchComplete(nodeId);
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
                return;
            }
            else{
                // Without an inline chunk, the first request asks for 1350 bytes, or for total
                // when that is smaller: total 2000 asks for 1350 and total 800 asks for 800.
                if(total > 1350) {
                    sendGwIntsShort(nodeId, total, 0, (short)1350);
                    return;
                }
                else if(total > 0) {
                    sendGwIntsShort(nodeId, total, 0, (short)total);
                    return;
                }
                else {
                    // total 0 means there is nothing to fetch, and the result goes to the listener
                    // with no data.
                    if(mode == INTERFACE_MAIN){
                        if(aliListener != null)
                            aliListener.HandleFetchDataComplete(result, dataFetchState.getType(), null, 0);
                    }
                    else if(mode == INTERFACE_GATEWAY){
                        airKissListener.HandleFetchDataComplete(result, dataFetchState.getType(), null, 0);
                    }

                    // Types 1 to 3 drop the version slots. Other types save their version slot to
                    // the store, so the type must be below 11.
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
        // Reached only when no further chunk was requested.
        dataFetchState.reset();
    }

    @Override
    public void handleTimedResult(short result, short remainSec, int gwId, int wId, short status) {
        FileLogger.log("CommHelper", "GetRpWrSvrResult:" + result + ",gw_id:" +
                gwId + ",chip_id:" + wId + ",remian:" + status);
        if(airKissListener != null)
            airKissListener.HandleRpWrSvrResult(result, remainSec, gwId, wId, status);
    }

    /**
     * 按目标参数组装命令参数并发送
     */
    public void sendTargetCommand(short type, short subType, NvParamsEx target){
        // targetIp, targetPort and cp are always 0 here. clientInfo must not be null.
        CommandParams params = new CommandParams();
        params.sourceId = target.svrId;
        params.targetIp = 0;
        params.targetPort = 0;
        params.gwId = target.gwId;
        params.userId = clientInfo.clientId;
        params.licCode = target.licCode;
        params.cp = 0;
        params.socketIp = target.ip;
        params.socketPort = target.port;
        params.socketIp = target.ip;
        params.socketPort = target.port;
        commandSender.sendSetRpWrSvrResult(type, subType, params);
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
            for (int i = 0; i < gateways.size(); i++){
                for (int j = 0; j < count; j++){
                    if(items[j].gwId == gateways.get(i).gwId){
                        // State 2 marks the gateway offline, any other state online. The flag is
                        // updated even when the address fields are locked.
                        gatewayStates.get(i).online = (items[j].state != 2);
                        gatewayStates.get(i).lastOnline = gatewayStates.get(i).online;
                        if(!gatewayStates.get(i).locked) {
                            gatewayStates.get(i).wanIp = items[j].wanIp;
                            gatewayStates.get(i).wanPort = items[j].wanPort;
                            gatewayStates.get(i).lanIp = items[j].lanIp;
                            gatewayStates.get(i).lanPort = items[j].lanPort;
                            if(DEBUG) {
                                FileLogger.log("CommHelper", "GetGwWipResult GwInfoUnLock" + ",GwId:" + items[j].gwId + ",GwWip:" + NetworkUtils.intToIp(gatewayStates.get(i).wanIp)
                                        + ",GwWport:" + gatewayStates.get(i).wanPort + ",GwLip:" + NetworkUtils.intToIp(gatewayStates.get(i).lanIp) + ",GwLport:" + gatewayStates.get(i).lanPort + ",State:" + gatewayStates.get(i).online);
                            }
                        }
                        else if(DEBUG) {
                            FileLogger.log("CommHelper", "GetGwWipResult GwInfoLock" + ",GwId:" + items[j].gwId + ",State:" + gatewayStates.get(i).online);
                        }

                        // Only a gateway with all four address parts known continues the login
                        // walk. In GETWIP and RELOGIN, setP2pParameter first chooses a route;
                        // FETCH_STATUS only asks for the license code. The id then joins
                        // gwWipList, which handleComplexResult drains.
                        if (items[j].wanIp != 0 && items[j].wanPort != 0 && items[j].lanIp != 0 && items[j].lanPort != 0) {
                            FileLogger.log("CommHelper", "GetGwWipResult, mRunStatus:" + runStatus);
                            if (runStatus == RunStatus.RUNSTATUS_GETWIP || runStatus == RunStatus.RUNSTATUS_RELOGIN) {
                                setP2pParameter(i);
                                getGwLicCode(gateways.get(i).gwId, (byte) 0);

                                if (gwWipList != null)
                                    gwWipList.add(gateways.get(i).gwId);
                            } else if (runStatus == RunStatus.RUNSTATUS_FETCH_STATUS) {
                                getGwLicCode(gateways.get(i).gwId, (byte) 0);
                                if (gwWipList != null)
                                    gwWipList.add(gateways.get(i).gwId);
                            }
                        }
                        break;
                    }
                }
            }
            // Heartbeats start, or restart, after every successful reply.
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
                for(int i = 0; i < 11 ; i++) {
                    dataVersions.add((short)0);
                }
            }
            for (int i = 0; i < count; i++){
                String name = readCString(entries[i].nameBytes);
                FileLogger.log("CommHelper", "DataVersionResult:" + name + ",version:" + entries[i].version);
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

            if(dataStore.queryDataVersion(0) == -1){//数据不存在
                dataStore.insertDataVersion(dataVersions);
                updateFlags.add(new DataVersionItem(6, 6, dataVersions.get(6).shortValue()));
                updateFlags.add(new DataVersionItem(10, 10, dataVersions.get(10).shortValue()));
                updateFlags.add(new DataVersionItem(7, 7, dataVersions.get(7).shortValue()));
                updateFlags.add(new DataVersionItem(8, 8, dataVersions.get(8).shortValue()));
                updateFlags.add(new DataVersionItem(9, 9, dataVersions.get(9).shortValue()));
            }
            else{ //判断版本号，决定是否更新数据
                // count is reused as the slot index for each check.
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
        // The account state becomes 1 when the first 30 bytes change. The key is copied and zero-padded; a
        // 10-byte key leaves bytes 10 to 29 as 0. Login is sent whether or not anything changed.
        if(!matchBytes(account.nickName, 0, key1, 0,30)){
            account.state = 1;
        }
        for (byte j = 0; j < 30; j++){
            if(j < key1.length){
                account.nickName[j] = key1[j];
            }
            else{
                account.nickName[j] = 0;
            }
        }

        // Same rule for the 20-byte key: state 1 on change, and zero padding past the key's
        // length.
        if(!matchBytes(account.password, 0, key2, 0, 20)){
            account.state = 1;
        }
        for (byte j = 0; j < 20; j++){
            if(j < key2.length){
                account.password[j] = key2[j];
            }
            else{
                account.password[j] = 0;
            }
        }
        //send data
        commandSender.sendLogin(account.nickName,account.password, buildCommandParams(1609998348, (byte)0));
    }

    /**
     * 判断账户、数据存储和客户端信息是否都已初始化
     * @return true-已初始化，false-未初始化
     */
    public boolean isReady(){
        // init creates all three, so false means init has not run.
        boolean flag = true;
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
        // Stops at the first point already in state. Earlier points of the gateway are already
        // changed, and later ones stay as they were. With points in states 2, 0 and 2 and state 0,
        // the first becomes 0 and the call returns false at the second, so the third stays 2. A
        // gateway with no points returns true.
        FileLogger.log("CommHelper", "UpdateNvOnlineState_1" + ",GwId:" + gatewayId + ",State:" + state + ",Interface:" + mode);
        for (int i = 0; i < nvItems.size(); i++){
            if(nvItems.get(i).gwId == gatewayId){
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
        // For nvType 26, 14 and 27 the value is also written into the point. When the value's low
        // byte is non-zero and its upper bits differ from the saved ones, saveNvValue persists the
        // upper bits. Every type then gets the new state and value, and only the low byte of bits
        // is replaced. With bits 0x1200 and data 0x0305, type 14 saves 0x0300 and ends with bits
        // 0x0305; another type ends with 0x1205.
        boolean flag = false;
        if(nvIndex < nvStates.size() && nvIndex >= 0){
            FileLogger.log("CommHelper", "SetNvState" + ",GwId:" + nvItems.get(nvIndex).gwId + ",NvId:" + (int) nvItems.get(nvIndex).nvId + ",State:" + (int) state
                    + ", data:" + (int) data + ", old_data:" + (int) nvStates.get(nvIndex).value);
            if(nvItems.get(nvIndex).nvType == 26 || nvItems.get(nvIndex).nvType == 14 || nvItems.get(nvIndex).nvType == 27){
                if((data & 0xFF) > 0 && (nvStates.get(nvIndex).bits & 0xFFFFFFFFFFFFFF00L) != (data & 0xFFFFFFFFFFFFFF00L)){
                    saveNvValue(nvItems.get(nvIndex).gwId, nvItems.get(nvIndex).nvId, data & 0xFFFFFFFFFFFFFF00L);
                    nvStates.get(nvIndex).bits = data;
                }
                nvItems.get(nvIndex).value = data;
            }
            nvStates.get(nvIndex).state = state;
            nvStates.get(nvIndex).value = data;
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
        // nvIndex is used as the gateway id for routing, and type is the number of codes in params
        // to read. params may be longer, since fetchGwNvData passes its full 90-slot array.
        return commandSender.sendGetNvDataRd(type, params, buildGwCommandParams(nvIndex, (byte)0));
    }

    /**
     * 加载Mcmd的CP列表，并清零计数
     * @param gwId：加载所用的ID
     * @return 总是返回true
     */
    public boolean loadMcmdCpList(long gwId){
        // Reloads the scenes stored for gwId and zeroes one cpCounts entry per scene.
        mcmdList.clear();
        dataStore.loadMcmdCp(mcmdList, gwId);
        for (int i = 0; i < mcmdList.size(); i++) {
            cpCounts[i] = 0;
        }
        if(DEBUG)
            FileLogger.log("CommHelper", "LoadMcmdCpList, McmdSize:" + mcmdList.size());
        return true;
    }

    /**
     * 判断新接收到的数据是否已经存在
     * @param nvPara：新接收到的数据项
     * @return true-新数据项是重复的；false-新数据项不是重复的
     */
    public boolean isDuplicateEntry(ExtendedPacket nvPara){
        for (int i = 0; i < channels.size(); i++) {
            // A match needs an equal gwId, cdType and size but a different nvId. Bodies of size
            // 50 or more never count as duplicates.
            if(channels.get(i).gwId == nvPara.gwId && channels.get(i).nvId != nvPara.nvId
                    && channels.get(i).cdType == nvPara.cdType && channels.get(i).size == nvPara.size){
                if(nvPara.body.length >= 50)
                    continue;

                // The comparison length is the bit length rounded up to whole bytes, so a length
                // of 20 compares 3 bytes.
                if(channels.get(i).body.toPacket().kind == nvPara.body.toPacket().kind
                        && channels.get(i).body.toPacket().length == nvPara.body.toPacket().length
                        && matchBytes(channels.get(i).body.toPacket().data, 0, nvPara.body.toPacket().data, 0,
                        nvPara.body.toPacket().length/8 + ((nvPara.body.toPacket().length % 8 > 0)? 1 : 0))){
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
        // Sets the same magic value on every record passed in, before setGwCp stores it.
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
        // Unlike setGatewayAt, this replaces the stored object; it is persisted with the gateway's
        // current pwId.
        if(nvIndex < gateways.size() && nvIndex >= 0) {
            normalizeCpId(gwCp);
            gateways.set(nvIndex, gwCp);
            gatewayStates.get(nvIndex).serverIp = gwCp.serverIp;
            gatewayStates.get(nvIndex).serverPort = account.serverPort;

            dataStore.updateGwCp(gateways.get(nvIndex).gwId, gateways.get(nvIndex).toBytes(), gatewayStates.get(nvIndex).pwId);
            return true;
        }
        return false;
    }

    /**
     * Acts on a tap on a point. It returns -1 when the point or its subtype is unknown, 0 when the
     * point uses channels but none could be sent, and 1 otherwise. Flag 0x4 sends nvData straight
     * down and flag 0x10 sends a stored channel frame. A point with neither flag returns 1 without
     * sending.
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

        if ((nvCp.flags & 0x4) != 0) {
            FileLogger.log("CommHelper", "handleNodeClicked, TmCmd_NvDataDn");
            sendGwLong(gwId, nvId, nvData);
            return 1;
        }

        if ((nvCp.flags & 0x10) != 0) {
            FileLogger.log("CommHelper", "handleNodeClicked, TmCmd_OperateChannel");
            boolean hasMatch = false;
            // Only the first channel whose gwId and nvId match is used. A type 1 entry
            // whose subtype checksum is not 5, or any type 2 entry, ends the search with nothing
            // sent, so the method returns 0. Other types also need nvData to match.
            for (int i = 0; i < this.channels.size(); i++) {
                if ((this.channels.get(i).gwId != gwId) || (this.channels.get(i).nvId != nvId)) {
                    continue;
                }
                int dataLen = this.channels.get(i).size;
                // The frame buffer is sized to the channel's size.
                DataChunk smdData = new DataChunk(dataLen);
                if (this.channels.get(i).cdType == 1) {
                    if (subtypeInfo.subPp == 5) {
                        smdData.length = this.channels.get(i).body.length;
                        System.arraycopy(this.channels.get(i).body.data, 0, smdData.data, 0, this.channels.get(i).size);
                        // In frames of at least 12 bytes, bits 4 to 6 of byte 9 are replaced by
                        // FrameCodes.mapAuthCode of nvData's low byte.
                        if (dataLen - 2 >= 10) {
                            smdData.data[9] &= ~0x70;
                            smdData.data[9] |= FrameCodes.mapAuthCode((byte)nvData);
                        }
                    } else
                        break;
                } else if (this.channels.get(i).cdType == 2) {
                    break;
                } else {
                    if (this.channels.get(i).nvData != nvData) {
                        continue;
                    } else {
                        smdData.length = this.channels.get(i).body.length;
                        System.arraycopy(this.channels.get(i).body.data, 0, smdData.data, 0, this.channels.get(i).size);
                        // Only frames of length 0x33 with nvData 0xd01 or 0xe01 can take the extra
                        // flag byte.
                        if ((smdData.length == 0x33) && ((nvData == 0xd01) || (nvData == 0xe01))) {
                            // Bits 27 to 30 of the control point flags give a value from 0 to 15.
                            // For example, flags of 0x18000000 pass 3 to longToBytes.
                            byte[] flags = longToBytes((nvCp.flags & 0x78000000) >>> 27);
                            if (flags[0] > 0) {
                                // One extra byte is appended to the frame
                                dataLen = (short) (dataLen + 1);
                                // After the increment the write lands at the old dataLen - 2. With
                                // a size of 51, the length becomes 52 and the flag byte goes
                                // to index 49.
                                smdData.data[dataLen - 2 - 1] = flags[0];
                            }
                        }
                    }
                }
                sendRfCode(gwId, (short) dataLen, smdData);
                // Kept so onChOperateChannelResult can report the new value once the send
                // succeeds.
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
     * Lowest scene id from 0 to 31 not used by this userId. It is 0 for an empty list and -1 when
     * all 32 are taken.
     */
    public byte findFreeIndex(long gwId) {
        if (this.mcmdList.size() == 0) {
            return 0;
        }
        for (byte i = 0; i < 32; i = (byte) (i + 1)) {
            short j = 0;
            while (j < this.mcmdList.size()) {
                if ((gwId == this.mcmdList.get(j).userId) && (i == this.mcmdList.get(j).mcmdId)) {
                    break;
                }
                j = (short) (j + 1);
            }
            if (j == this.mcmdList.size()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 and stores nothing while gateways holds 4000 or more entries. An entry with the
     * same gwId, nvId and nvData is replaced only if its content differs, returning 1.
     * A new entry is appended, persisted, and returns 0.
     */
    public byte addNvPara(ExtendedPacket newPara) {
        if (this.gateways.size() >= 4000)
            return -1;
        FileLogger.log("CommHelper", "AddNvPara, GwId:" + newPara.gwId + ",NvId:" + newPara.nvId + ", NvData:" + newPara.nvData);
        for (int j = 0; j < this.channels.size(); j++) {
            if ((newPara.gwId == this.channels.get(j).gwId) &&
                    (newPara.nvId == this.channels.get(j).nvId) &&
                    (newPara.nvData == this.channels.get(j).nvData)) {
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
     * Position of the scene with this userId and mcmdId, or -1.
     */
    public int indexOfParam(long gwId, byte nvId) {
        for (int i = 0; i < this.mcmdList.size(); i++)
            if ((gwId == this.mcmdList.get(i).userId) &&
                    (nvId == this.mcmdList.get(i).mcmdId))
                return i;
        return -1;
    }

    public GwCp getNode(short nodeIndex) {
        if ((nodeIndex < this.gateways.size()) && (nodeIndex >= 0))
            return this.gateways.get(nodeIndex);
        return null;
    }

    /**
     * Sends a data version request; resetState passes 0.
     */
    public void sendByteCommand(byte value) {
        this.commandSender.sendGetDataVersion(value, buildCommandParams(1609998348, (byte)0));
    }

    public void sendIntCommand(int value) {
        CommandParams params = buildCommandParams(1609998348, (byte)0);
        this.commandSender.sendEditGwType(value, params);
    }

    /**
     * gwId is a position in gateways, not a gateway id. The permission is stored in the state and
     * persisted with the record.
     */
    public void setNodeFlag(int gwId, byte pm) {
        if ((gwId < this.gateways.size()) && (gwId >= 0)) {
            this.gatewayStates.get(gwId).permission = pm;
            GwCp tmp = getNode((short) gwId);
            this.dataStore.updateGwCpPm(tmp.gwId, tmp.toBytes(), pm);
        }
    }

    /**
     * The first argument names the gateway route; the lock helpers below work the same way.
     */
    public void sendShortCommand(int value, short subId)
    {
        this.commandSender.sendReadWarnRec(subId, buildGwCommandParams(value, (byte)0));
    }

    public void sendCommandWithByte(int value, short subId, byte flag) {
        this.commandSender.sendLockControl(subId, flag, buildGwCommandParams(value, (byte)0));
    }

    public void sendCommandWithData(int subId, short cmdType, byte paramId, byte[] cmdData) {
        this.commandSender.sendLockSubCmd23(cmdType, paramId, cmdData, buildGwCommandParams(subId, (byte)0));
    }

    public void sendShortPair(int value, short subId, short param) {
        this.commandSender.sendLockSubCmd21(subId, param, buildGwCommandParams(value, (byte)0));
    }

    /**
     * Server-routed request for a channel parameter's content.
     */
    public void sendChannelCommand(int gwId, short subId, short payloadId, long params, short cmdType)
    {
        this.commandSender.sendGeneraParaContent(gwId, subId, payloadId, params, cmdType, buildCommandParams(1609998348, (byte)0));
    }

    /**
     * Same merge for AV entries, pruning only entries whose userId equals gwId.
     */
    public void syncAvCps(long gwId, ArrayList<AvInfo> avCps) {
        FileLogger.log("CommHelper", "SyncAvCp");
        int i, j;
        for (i = 0; i < avCps.size(); i++) {
            addAvCp(avCps.get(i));
        }

        for (i = this.avControls.size() - 1; i >= 0; i--) {
            if (this.avControls.get(i).userId == gwId) {
                boolean found = false;
                for (j = 0; j < avCps.size(); j++) {
                    if ((this.avControls.get(i).userId != avCps.get(j).userId) ||
                            (this.avControls.get(i).avId != avCps.get(j).avId))
                        continue;
                    found = true;
                }

                if (!found)
                    removeAvControl(i);
            }
        }

        for (i = 0; i < this.avControls.size() - 1; i++)
            for (j = this.avControls.size() - 1; j > i; j--) {
                if ((this.avControls.get(i).userId != this.avControls.get(j).userId) ||
                        (this.avControls.get(i).avId != this.avControls.get(j).avId))
                    continue;
                removeAvControl(j);
            }
    }

    /**
     * Password reset with a 30-byte zero-padded name and a 20-byte zero-padded value. cmdValue
     * must parse as an int; otherwise the exception is printed and nothing is sent.
     */
    public void sendNameAndValue(String name, String value, String cmdValue)
    {
        try {
            byte[] hostName = new byte[30];
            byte[] userName = new byte[20];
            byte[] hostNameData = toBytes(name);
            int i;
            for (i = 0; i < 30; i = i + 1) {
                if (i < hostNameData.length)
                    hostName[i] = hostNameData[i];
                else
                    hostName[i] = 0;
            }

            hostNameData = toBytes(value);
            for (i = 0; i < 20; i= i + 1) {
                if (i < hostNameData.length)
                    userName[i] = hostNameData[i];
                else {
                    userName[i] = 0;
                }

            }
            int cmdValueInt = Integer.valueOf(cmdValue).intValue();

            this.commandSender.sendPasswordReset(hostName, userName, cmdValueInt, buildCommandParams(1609998348, (byte)0));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same merge for the subtype table, pruning only when more subtypes are cached than were
     * received.
     */
    public void syncNvCps(ArrayList<HashBlock> nvCps) {
        int i, j;
        for (i = 0; i < nvCps.size(); i++) {
            addDataItem(nvCps.get(i));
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
                    removeSubType(i);
            }
        }
        for (i = 0; i < this.dataItems.size() - 1; i++)
            for (j = this.dataItems.size() - 1; j > i; j--) {
                if (this.dataItems.get(i).subType != this.dataItems.get(j).subType)
                    continue;
                removeSubType(j);
            }
    }

    @Override
    public void onEditMcmdResult(short gwId, byte result) {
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
    public void onAirkissResult(short result, byte subCmd, int value) {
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
    public void onBindGwWithShareCodeResult(short result, byte subCmd, GwCp gwCp) {
        if (this.mode == INTERFACE_GATEWAY) {
            if (this.airKissListener != null)
                this.airKissListener.HandleBindGwWithShareCode(result, subCmd, gwCp);
        }
    }

    @Override
    public void onChOperateChannelResult(short result, int gwId) {
        FileLogger.log("CommHelper", "ChOperateChannelResult:" + result + ",GwId:" + gwId);
        if ((this.mode == INTERFACE_MAIN) || (this.mode == INTERFACE_LOCK)) {
            ArrayList<McmdItem> linkedParas = null;
            if (result == 0) {
                int paraIndex = indexOfNvItem(gwId, this.lastSubCmd);
                NvValue record = new NvValue();
                record.nvId = this.lastSubCmd;
                record.dataError = paraIndex == -1 ? 0 : this.nvStates.get(paraIndex).state;
                // The cast keeps only the low 32 bits of the value.
                record.value = (int) this.lastNvData;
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

        short gwIndex = indexOfGateway(gwId);
        if (gwIndex != -1 && !this.gatewayStates.get(gwIndex).synced) {
            sendSensorRequest((short)1, new int[]{gwId});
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
            instance.setConfigKeys(account.nickName, account.password);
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
    public void onChLearnReadyResult(short result, short nvId) {
        if (this.adminCallback != null)
            this.adminCallback.HandleChLearnReady(result, nvId);
    }

    public void setTimerEnabled(boolean enable)
    {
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
        // The comparison must run before the loop below, which overwrites nickName.
        if (!matchBytes(this.account.nickName, 0, macAddr, 0, 30)) {
            this.account.state = 1;
        }
        int i = 0;
        while (i < 30) {
            if (i < macAddr.length)
                this.account.nickName[i] = macAddr[i];
            else
                this.account.nickName[i] = 0;
            i = i + 1;
        }
        if (!matchBytes(this.account.password, 0, deviceId, 0, 20)) {
            this.account.state = 1;
        }
        for (i = 0; i < 20; i= i + 1) {
            if (i < deviceId.length)
                this.account.password[i] = deviceId[i];
            else
                this.account.password[i] = 0;
        }
        // Sends a cancellation with the updated keys over the server route.
        this.commandSender.sendCancellation(this.account.nickName, this.account.password,
                buildCommandParams(1609998348, (byte) 0));
    }

    /**
     * Checks a point against the tables. Its type must be in aliCps, which also overwrites its
     * nvPp. Its subtype must be one that findDataItemsByNv allows for the type on its gateway.
     * Either failure returns false.
     */
    public boolean checkNvCp(NvControlPoint nvCp) {
        ArrayList<HashBlock> dataItems;
        int i;
        int typeIndex = -1;
        for (i = 0; i < this.aliCps.size(); i++) {
            if (nvCp.nvType == this.aliCps.get(i).nvType) {
                typeIndex = i;
                nvCp.nvPp = (byte) this.aliCps.get(i).nvPp;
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

        // A linked point whose subtype cp has 0x200 is relinked to the gateway's first matching
        // control point, if there is one.
        if ((nvCp.linkedNvId != -1) && ((dataItems.get(subIndex).cp &
                0x200) != 0)) {
            NvControlPoint nvCp2 = findMatchingNvControl(nvCp.gwId);
            if (nvCp2 != null)
                nvCp.linkedNvId = nvCp2.nvId;
        }
        return true;
    }

    /**
     * Type 0 entries must also match nvData. Any other type matches on gateway and id alone,
     * and the first one in list order wins.
     */
    public ExtendedPacket findNvPara(int gwId, short nvId, long nvData)
    {
        for (int i = 0; i < this.channels.size(); i++)
            if ((this.channels.get(i).gwId == gwId) && (this.channels.get(i).nvId == nvId)) {
                if (this.channels.get(i).cdType == 0) {
                    if (this.channels.get(i).nvData == nvData)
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
            if ((gwId == this.avControls.get(i).userId) &&
                    (parIndex == this.avControls.get(i).avId)) {
                return this.avControls.get(i);
            }
        return null;
    }

    /**
     * Returns the state at index, or null past the end.
     */
    public GatewayState getNodeInfo(short index) {
        if (index < this.gatewayStates.size())
            return this.gatewayStates.get(index);
        return null;
    }

    /**
     * Resolves the point's abTypes against aliases: up to 5 main slots, then up to 30 external
     * slots. Each slot adds every alias with that abType, so duplicates in aliases appear more
     * than once. A null point gives an empty list.
     */
    public ArrayList<SessionHeader> getRelatedAliases(NvControlPoint paramNvControl) {
        ArrayList<SessionHeader> relatedAlis = new ArrayList<>();

        if (paramNvControl == null) {
            return relatedAlis;
        }
        for (int i = 0; (i < 5) && (i < paramNvControl.mainCount); i++) {
            for (int j = 0; j < this.aliases.size(); j++) {
                if (paramNvControl.aliases[i] == this.aliases.get(j).abType) {
                    relatedAlis.add(this.aliases.get(j));
                }
            }
        }

        for (int i = 0; (i < 30) && (i < paramNvControl.extCount); i++) {
            for (int j = 0; j < this.aliases.size(); j++) {
                if (paramNvControl.extAliases[i] == this.aliases.get(j).abType) {
                    relatedAlis.add(this.aliases.get(j));
                }
            }
        }

        return relatedAlis;
    }

    /**
     * Restarts the transport and reads the local address again after a network change. Every
     * gateway goes back to the relay route with its counters cleared. tryType becomes 0 on network
     * types 2 and 3, so setP2pParameter can try P2P again, and 1 otherwise, which
     * advanceP2PConnect skips.
     */
    public void refreshNetwork() {
        this.commandSender.release();
        this.commandSender.start();
        int networkType = NetworkUtils.getNetworkType(this.context);
        clientInfo.localIp = NetworkUtils.ipToInt(NetworkUtils.getLocalIp(this.context, networkType));
        clientInfo.localPort = this.commandSender.getTransportPort();
        FileLogger.log("CommHelper", "refreshNetWork, network type:" + networkType);
        for (short i = 0; i < this.gatewayStates.size(); i= (short)(i+1)) {
            this.gatewayStates.get(i).linkState = 4;
            if ((networkType == 2) || (networkType == 3)) {
                this.gatewayStates.get(i).tryType = 0;
            }
            else {
                this.gatewayStates.get(i).tryType = 1;
            }
            this.gatewayStates.get(i).p2pRetry = 0;

            this.gatewayStates.get(i).retryCount = 0;

            this.gatewayStates.get(i).p2pTimeout = 0;
            this.gatewayStates.get(i).p2pReload = 0;

            this.gatewayStates.get(i).responded = false;
        }
    }

    public void sendEditAliasType(byte voiceId) {
        this.commandSender.sendEditAliasType(voiceId, buildCommandParams(1609998348, (byte)0));
    }

    public void sendGetNewNvId(int gwId) {
        this.commandSender.sendGetNewNvId(gwId, buildCommandParams(1609998348, (byte)0));
    }

    public void sendReadSensorStates(int gwId, short nvId) {
        this.commandSender.sendReadSensorStates(nvId, buildGwCommandParams(gwId, (byte)0));
    }

    /**
     * Starts a lock operation, for nvPp 13 points only. The type, gateway, NV and up to three data
     * bytes go into pendingOperation, which handleBytesResult later encodes, and sub-command 17 is
     * sent. pendingOperation.data must hold at least three bytes. Unknown points and other types
     * do nothing.
     */
    public void cacheTriggerData(int gwId, short nvId, byte dataType, byte[] dataValue) {
        int nvIndex = indexOfNvItem(gwId, nvId);
        if ((nvIndex < 0) || (nvIndex >= this.nvItems.size()))
            return;
        NvControlPoint nvCp = this.nvItems.get(nvIndex);
        if (nvCp == null)
            return;
        if (nvCp.nvPp == 13) {
            if (this.pendingOperation == null)
                this.pendingOperation = new LockParam();
            this.pendingOperation.dataType = dataType;
            this.pendingOperation.gwId = gwId;
            this.pendingOperation.nvId = nvId;
            for (byte i = 0; (i < 3) && (i < dataValue.length); i = (byte)(i+1))
                this.pendingOperation.data[i] = dataValue[i];
            dispatchNvCommand(gwId, nvId);
        }
    }

    public void sendShortPairCode(int gwId, short subId, short paramCode) {
        this.commandSender.sendLockSubCmd12(subId, paramCode, buildGwCommandParams(gwId, (byte)0));
    }

    /**
     * Same merge for aliases, pruning only when more are cached than were received.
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
                    if (this.aliases.get(i).abType == AliCp.get(j).abType)
                        found = true;
                }
                if (!found) {
                    removeAbType(i);
                }
            }
        }
        for (i = 0; i < this.aliases.size() - 1; i++)
            for (int j = this.aliases.size() - 1; j > i; j--) {
                if (this.aliases.get(i).abType != this.aliases.get(j).abType)
                    continue;
                removeAbType(j);
            }
    }

    @Override
    public void onEditAvResult(short deviceId, byte commandId)
    {
        FileLogger.log("CommHelper", "av n_2 " + deviceId + ",SubCmd:" + commandId);
        if (this.mode == INTERFACE_NV) {
            if ((this.configListener != null) && (commandId == 3))
                this.configListener.HandleDelAvResult(deviceId, commandId);
        }
        else if (this.mode == INTERFACE_CHIP)
            if ((this.commCallback != null) && (commandId == 2))
                this.commCallback.HandleEditAvResult(deviceId, commandId);
    }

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
        if (operaAction != OperaAction.OPERAACTION_REFRESH) {
            FileLogger.log("CommHelper", "DataFetchReadyResult___cancel_complete");
            return;
        }
        if (seq == dataFetchState.getSessionId()) {
            if (mode == INTERFACE_MAIN) {
                if (aliListener != null)
                    aliListener.HandleFetchDataComplete(code, dataFetchState.getType(), dataFetchState.getData(), dataFetchState.getReceivedLength());
            } else if (mode == INTERFACE_GATEWAY) {
                if (airKissListener != null)
                    airKissListener.HandleFetchDataComplete(code, dataFetchState.getType(), dataFetchState.getData(), dataFetchState.getReceivedLength());
            }
        }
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
        dataFetchState.reset();
    }

    @Override
    public void onGetNewNvIdResult(short code, short value) {
        if (adminCallback != null) adminCallback.HandleGetNewNvId(code, value);
    }

    /**
     * Changes the user password, sending the account id and name with the old and new values.
     */
    public void sendAccountCommand(byte[] oldValue, byte[] newValue) {
        commandSender.sendChangeUserPass(account.account, account.nickName, oldValue, newValue, buildCommandParams(1609998348, (byte) 0));
    }

    /**
     * Reloads the AV entries for gwId and zeroes one avIndexes entry per entry.
     */
    public boolean loadAvCpList(long gwId) {
        avControls.clear();
        dataStore.loadAvCp(avControls, gwId);
        for (int j = 0; j < avControls.size(); j++) avIndexes[j] = 0;
        if (DEBUG) FileLogger.log("CommHelper", "LoadAvCpList, AvSize:" + avControls.size());
        return true;
    }

    // Returns the lowest index below 32 not yet used by the gateway, or -1 when all are taken.
    public byte allocAvIndex(long gwId) {
        if (avControls.size() == 0) return 0;
        for (byte idx = 0; idx < 32; idx++) {
            short j;
            for (j = 0; j < avControls.size(); j++) {
                if (gwId == avControls.get(j).userId && idx == avControls.get(j).avId) break;
            }
            if (j == avControls.size()) return idx;
        }
        return -1;
    }

    // Packs two bytes of the Android id and two bytes of the serial number into one int.
    public int computeDeviceKey() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        FileLogger.log("CommHelper", "AndroidId:" + androidId + ",Serial:" + Build.SERIAL);
        int result = 0;
        byte[] aidBytes = toBytes(androidId);
        byte[] sBytes = toBytes(Build.SERIAL);
        // Bytes are sign-extended before shifting, so only bytes below 0x80 stay within their own
        // byte. First bytes '1' and '2' with serial bytes 'A' and 'B' give 0x42413231. Both
        // strings need at least two bytes.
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
            if (gwId == avControls.get(j).userId && chip == avControls.get(j).avId) {
                return j;
            }
        }
        return -1;
    }

    public ResponseBlock findNvField(short nvCode) {
        for (int j = 0; j < aliCps.size(); j++) {
            if (aliCps.get(j).nvType == nvCode) {
                return aliCps.get(j);
            }
        }
        return null;
    }

    public void requestGwInfo(int index) {
        commandSender.sendReadGwBind(index, buildCommandParams(1609998348, (byte) 0));
    }

    /**
     * index is used as cpId, so it becomes both sourceId and gwId of a server request.
     * sendNvWrite, sendNvRestore, sendNvUpdate and sendNvSync do the same.
     */
    public void sendNvQuery(int index, short nvCode) {
        commandSender.sendReadCsInfo(nvCode, buildCommandParams(index, (byte) 0));
    }

    /**
     * Updates the stored value when one exists, otherwise inserts it.
     */
    public void saveNvValue(int index, short nvCode, long value) {
        long[] curVal = {0};
        if (dataStore.loadNvData(index, nvCode, curVal)) {
            dataStore.updateNvData(index, nvCode, value);
        } else {
            dataStore.insertNvData(index, nvCode, value);
        }
    }

    public void sendNvWrite(int index, short nvCode, short subIndex) {
        commandSender.sendLockSubCmd13(nvCode, subIndex, buildCommandParams(index, (byte) 0));
    }

    /**
     * Same merge for alarm triples, pruning only when more are cached than were received.
     */
    public void syncNvLinks(ArrayList<Alarm> amLinks) {
        for (int j = 0; j < amLinks.size(); j++) {
            addAlarm(amLinks.get(j));
        }
        if (alarms.size() > amLinks.size()) {
            for (int j = alarms.size() - 1; j >= 0; j--) {
                boolean find = false;
                for (int i = 0; i < amLinks.size(); i++) {
                    if (alarms.get(j).chType == amLinks.get(i).chType && alarms.get(j).nvType == amLinks.get(i).nvType && alarms.get(j).subType == amLinks.get(i).subType) {
                        find = true;
                    }
                }
                if (!find) {
                    this.removeAlarm(j);
                }
            }
        }
        for (int j = 0; j < alarms.size() - 1; j++) {
            for (int k = alarms.size() - 1; k > j; k--) {
                if (alarms.get(j).chType == alarms.get(k).chType && alarms.get(j).nvType == alarms.get(k).nvType && alarms.get(j).subType == alarms.get(k).subType) {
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
        // Fields at bits 8-11 and 12-15 above 3 become 3. Bits 16-23 outside 0x10 to 0x1E become
        // 0x19. Bits 24-27 and 28-31 above 1 become 0. For 0x00000500, bits 8-11 drop to 3 and the
        // zero byte at bits 16-23 becomes 0x19, giving 0x00190300.
        if ((caps & 0x0F00) > 0x0300) {
            caps &= 0xFFFFF0FF;
            caps |= 0x0300;
        }
        if ((caps & 0x0000F000) > 0x00003000) {
            caps &= 0xFFFF0FFF;
            caps |= 0x00003000;
        }
        if ((caps & 0x00FF0000) < 0x00100000 || (caps & 0x00FF0000) > 0x001E0000) {
            caps &= 0xFF00FFFF;
            caps |= 0x00190000;
        }
        if ((caps & 0x0F000000) > 0x01000000) {
            caps &= 0xF0FFFFFF;
        }
        // 0xF0000000 and 0x0FFFFFFF are int literals widened to long. The first keeps bits 32 and
        // up in the test, and the second clears bits 28 through 63.
        if ((caps & 0xF0000000) > 0x10000000) {
            caps &= 0x0FFFFFFF;
        }
        return caps;
    }

    public HashBlock findDataItem(short index) {
        for (int j = 0; j < dataItems.size(); j++) {
            if (dataItems.get(j).subType == index) {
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
        if (account == null) return "";
        return readCString(account.nickName);
    }

    public void sendRequestShareCode(int gwId) {
        commandSender.sendRequestShareCode(account.account, gwId, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendNvRestore(int index, short nvCode, short subIndex) {
        commandSender.sendLockSubCmd14(nvCode, subIndex, buildCommandParams(index, (byte) 0));
    }

    /**
     * Same merge for nvPp and abType links, pruning only when more are cached than were received.
     */
    public void syncGwDataLinks(ArrayList<AliasEntry> lines) {
        for (int j = 0; j < lines.size(); j++) {
            addGwDataLink(lines.get(j));
        }
        if (gwDataLinks.size() > lines.size()) {
            for (int j = gwDataLinks.size() - 1; j >= 0; j--) {
                boolean find = false;
                for (int i = 0; i < lines.size(); i++) {
                    if (gwDataLinks.get(j).nvPp == lines.get(i).nvPp && gwDataLinks.get(j).abType == lines.get(i).abType) {
                        find = true;
                    }
                }
                if (!find) {
                    this.removeGwDataLink(j);
                }
            }
        }
        for (int j = 0; j < gwDataLinks.size() - 1; j++) {
            for (int k = gwDataLinks.size() - 1; k > j; k--) {
                if (gwDataLinks.get(j).nvPp == gwDataLinks.get(k).nvPp && gwDataLinks.get(j).abType == gwDataLinks.get(k).abType) {
                    this.removeGwDataLink(k);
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
            if (aliases.get(j).abType == code) {
                return aliases.get(j);
            }
        }
        return null;
    }

    public void sendBindGwWithShareCode(int shareCode) {
        commandSender.sendBindGwWithShareCode(account.account, shareCode, buildCommandParams(1609998348, (byte) 0));
    }

    public void sendNvUpdate(int index, short nvCode, short subIndex) {
        commandSender.sendLockSubCmd15(nvCode, subIndex, buildCommandParams(index, (byte) 0));
    }

    @Override
    public void onLockEditFingerResult(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockEditFinger(code, sub);
        }
    }

    /**
     * Returns the account's own array, so a caller that writes into it changes the stored name;
     * getAccountToken does the same for the password.
     */
    public byte[] getAccountKey() {
        if (account == null) return null;
        return account.nickName;
    }

    /**
     * The result is the cp field of the point's subtype entry, with the last match winning, or 0
     * when nothing matches.
     */
    public long getNvValue(int gwId, short nvCode) {
        long value = 0;
        for (int j = 0; j < nvItems.size(); j++) {
            if (nvItems.get(j).gwId == gwId && nvItems.get(j).nvId == nvCode) {
                for (int i = 0; i < dataItems.size(); i++) {
                    if (dataItems.get(i).subType == nvItems.get(j).subType) {
                        value = dataItems.get(i).cp;
                    }
                }
            }
        }
        return value;
    }

    /**
     * For each link with this nvPp, adds the first alias with the link's abType.
     */
    public ArrayList<SessionHeader> getLinkedFieldDefs(short slot) {
        ArrayList<SessionHeader> masked = new ArrayList<>();
        for (int j = 0; j < gwDataLinks.size(); j++) {
            if (slot == gwDataLinks.get(j).nvPp) {
                for (int i = 0; i < aliases.size(); i++) {
                    if (aliases.get(i).abType == gwDataLinks.get(j).abType) {
                        masked.add(aliases.get(i));
                        break;
                    }
                }
            }
        }
        return masked;
    }

    public void sendGwQuery(int index) {
        commandSender.sendFetchReadyNvCp(index, buildCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void onLockEditCardResult(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockEditCard(code, sub);
        }
    }

    public byte[] getAccountToken() {
        if (account == null) return null;
        return account.password;
    }

    public byte getAccountStatus() {
        if (account == null) return 0;
        return account.status;
    }

    /**
     * Name of the first expression alias (cp bit 0x10000) linked to this nvPp, or null.
     */
    public String getLinkedName(short slot) {
        for (int j = 0; j < gwDataLinks.size(); j++) {
            if (slot == gwDataLinks.get(j).nvPp) {
                for (int i = 0; i < aliases.size(); i++) {
                    if (aliases.get(i).abType == gwDataLinks.get(j).abType && (aliases.get(i).cp & 0x10000L) != 0) {
                        return readCString(aliases.get(i).name);
                    }
                }
            }
        }
        return null;
    }

    public void sendFetchComplete(int index) {
        commandSender.sendFetchComplete(index, buildCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void onLockOperationResult(short code, byte sub) {
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleLockOperation(code, sub);
        } else if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockOperation(code, sub);
        }
        pendingOperation = null;
    }

    /**
     * Deletes the point's channels from the store and the list. The index steps back after each
     * removal, so the next entry is not skipped. The result is always true.
     */
    public boolean removePendingEdit(int gwId, short nvCode) {
        dataStore.deleteNvPara(gwId, nvCode);
        for (int j = 0; j < channels.size(); j++) {
            if (channels.get(j).gwId == gwId && channels.get(j).nvId == nvCode) {
                channels.remove(j);
                j--;
            }
        }
        return true;
    }

    public long getAccountId() {
        if (account == null) return 0;
        return account.account;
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
    public void onLockSubCmd23Result(short code, byte sub) {
        if (mode == INTERFACE_LOCK) {
            if (lockListener != null) lockListener.HandleLockOperation(code, sub);
        }
        pendingOperation = null;
    }

    /**
     * Unknown points count as writable. Subtype 0x32 with flag 0x40 is writable, and so is any
     * point with neither 0x80 nor 0x100. Any other point is writable only if it has at least one
     * channel.
     */
    public boolean isNvWritable(int gwId, short nvCode) {
        NvControlPoint nvItem = findNvItem(gwId, nvCode);
        if (nvItem != null) {
            if (nvItem.subType == 0x32) {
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

    /**
     * -1 is returned when loadNvData leaves the value untouched.
     */
    public long loadNvValue(int index, short nvCode) {
        long[] value = {-1};
        dataStore.loadNvData(index, nvCode, value);
        return value[0];
    }

    /**
     * Logs out through the server route and stops the heartbeat timer; the retry timer is left as
     * it is.
     */
    public void clearSession() {
        commandSender.sendLogout(buildCommandParams(1609998348, (byte) 0));
        heartbeatTimer.stop();
    }

    /**
     * Resends the sender's buffered frame on the main thread after delay milliseconds.
     */
    public void delayedRefresh(int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                commandSender.resendTmpFrame();
            }
        }, delay);
    }

    @Override
    public void onCancellationResult(short code) {
        if (DEBUG) FileLogger.log("CommHelper", "CancellationResult:" + code);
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

    /**
     * Subtype entries allowed for an NV type on a gateway. Each alarm with that nvType whose
     * chType is in the gateway's table contributes every subtype entry with the alarm's subType,
     * once each. The gateway must be known.
     */
    public ArrayList<HashBlock> findDataItemsByNv(int gwId, short nvCode) {
        ArrayList<HashBlock> dataList = new ArrayList<>();
        GwAlarmTable creds = this.getGatewayInfo(gwId);
        for (int j = 0; j < alarms.size(); j++) {
            if (alarms.get(j).nvType == nvCode) {
                for (int k = 0; k < creds.count; k++) {
                    if (creds.entries[k] == null) break;
                    if (creds.entries[k].chType == alarms.get(j).chType) {
                        for (int m = 0; m < dataItems.size(); m++) {
                            if (dataItems.get(m).subType == alarms.get(j).subType && !dataList.contains(dataItems.get(m))) {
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
        // Gateway j is queried j seconds later on the main thread. The index is checked again at
        // that point, because the list may have shrunk.
        for (j = 0; j < gateways.size(); j++) {
            final int index = j;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (index >= 0 && index < gateways.size()) {
                        // An offline gateway gets a WIP request; an online one gets a license
                        // request with cmdType 1.
                        if (gatewayStates.get(index).online == false) {
                            FileLogger.log("CommHelper", "Heartbeat GetWip, GwId:" + gateways.get(index).gwId);
                            sendSensorRequest((short) 1, new int[]{gateways.get(index).gwId});
                        } else {
                            FileLogger.log("CommHelper", "Heartbeat GetLicCode, GwId:" + gateways.get(index).gwId);
                            getGwLicCode(gateways.get(index).gwId, (byte) 1);
                        }
                    }
                }
            }, j * 1000);
        }
    }

    /**
     * Reads the values of an online gateway's points whose flags have both 0x08 and 0x40, in
     * batches of at most 90; 200 such points give batches of 90, 90 and 20. Nothing is sent in
     * INTERFACE_UNDEF or for an offline gateway.
     */
    public void fetchGwNvData(int gwIndex) {
        short itemCount = 0;
        if (gwIndex < 0 || gwIndex >= gatewayStates.size()) return;
        if (mode == INTERFACE_UNDEF) {
            FileLogger.log("CommHelper", "INTERFACE_UNDEF_2");
            return;
        }
        FileLogger.log("CommHelper", "INTERFACE_UNDEF_4");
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
                        StringBuffer hex = new StringBuffer();
                        if (DEBUG) {
                            for (int k = 0; k < itemCount; k++) {
                                hex.append(nvCodes[k] + "/");
                            }
                            FileLogger.log("CommHelper", "FetchNvDataWithGw over128, gw_id:" + gateways.get(gwIndex).gwId + ",count:" + itemCount + ",Tab:" + hex.toString());
                        }
                        // The array is reused between batches; the count tells the sender how many
                        // codes are valid.
                        sendNvData(gateways.get(gwIndex).gwId, (byte) itemCount, nvCodes);
                        itemCount = 0;
                    }
                }
            }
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
    public void onLockControlResult(short code, byte sub) {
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

    public void sendLogin() {
        commandSender.sendLogin(account.nickName, account.password, buildCommandParams(1609998348, (byte) 0));
    }

    @Override
    public void onLogoutResult(short status) {
        account.status = 0;
        if (mode == INTERFACE_MAIN) {
            if (aliListener != null) aliListener.HandleLogoutResult(status);
        }
    }

    /**
     * Starts a fresh gwWipList, even when there are no gateways, and asks for every gateway's WIP
     * in one request.
     */
    public void fetchGwWipList() {
        gwWipList = new ArrayList<>();
        if (gateways.size() > 0) {
            int[] gwIds = new int[gateways.size()];
            for (int j = 0; j < gateways.size(); j++) {
                gwIds[j] = gateways.get(j).gwId;
                FileLogger.log("CommHelper", "FetchGwWip index:" + j + ",GwId:" + gwIds[j]);
            }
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

    /**
     * Position of the gateway with this id in both parallel lists, or -1.
     */
    public short indexOfGateway(int index) {
        for (short j = 0; j < gateways.size(); j++) {
            if (gateways.get(j).gwId == index) {
                return j;
            }
        }
        return -1;
    }

	public void resetState()
	{
		sendByteCommand((byte)0);
	}

	@Override
	public void actionN1(short paramErr)
	{
	}

	public void sendFetchReadyGwCp()
	{
		commandSender.sendFetchReadyGwCp(account.account, buildCommandParams(1609998348, (byte)0));
	}

	/*
	 * 用户信息修改结果回调
	 */
	@Override
	public void onChangeUserPassResult(short result)
	{
		if(mode == INTERFACE_MAIN)
		{	if(aliListener != null)
				aliListener.HandleEditUserInfo(result);
		}
	}

	/*
	 * 在列表中删除网关信息
	 */
	public boolean removeGateway(int index)
	{
		boolean flag=false;
		
		if(index < gateways.size() && index >= 0)
		{
			GwCp targetGwcp=gateways.get(index);
			for(int i=0;i<nvItems.size();i++)
			{
				if(targetGwcp.gwId == nvItems.get(i).gwId)
				{
					removeNvControl(i);
					i--;
				}
			}
			int iDelResult=dataStore.deleteGwCp(gateways.get(index).gwId);
			gateways.remove(index);
			gatewayStates.remove(index);
			FileLogger.log("CommHelper","DelDevice, count:"+gateways.size());
			if(iDelResult>0){	flag = true;	}
		}
		return flag;
	}

	/*
	 * 根据网关ID号返回网关状态信息
	 */
	public GatewayState getGatewayStateById(int id)
	{
		GatewayState gws=null;
		
		for(short i=0;i<gateways.size();i++)
		{
			if(gateways.get(i).gwId == id){
				gws=gatewayStates.get(i);
				break;
			}
		}
		return gws;
	}

	public void sendFetchReadyMcmdCp()
	{
		commandSender.sendFetchReadyMcmdCp(account.account, buildCommandParams(1609998348, (byte)0));
	}

	/*
	 * P2P请求结果回调
	 */
	@Override
	public void onEditGwParamsResult(short result)
	{
		if(result == 0)
		{
			if(busyFlag != -1)
			{
				FileLogger.log("CommHelper","P2PRequest success, GwId:"+gateways.get(busyFlag).gwId);
				gatewayStates.get(busyFlag).p2pState=2;
			}
		}
		else
			FileLogger.log("CommHelper","P2PRequest failed, try later:"+result);
	}

	/*
	 * 根据网关ID获取网关信息
	 */
	public GwAlarmTable getGatewayInfo(int index)
	{
		GwAlarmTable ci = null;
		
		for(int i=0;i<gateways.size();i++)
		{
			if(index == gateways.get(i).gwId)
				ci=gateways.get(i).alarmTable;
		}
		return ci;
	}

	public void sendFetchReadyAvCp()
	{
		commandSender.sendFetchReadyAvCp(account.account, buildCommandParams(1609998348, (byte)0));
	}

	/*
	 * 固件升级结果回调
	 */
	@Override
	public void onFirmwareUpdateResult(short sErrNo)
	{
		if(mode == INTERFACE_ADMIN)
		{
			if( adminCallback != null)
				adminCallback.HandleFirmwareUpdateResult(sErrNo);
		}
	}

	public String getErrorMessage(short ErrorNo)
	{
		int res = 0;
		String sMsg;
		switch (ErrorNo)
		{
		case 0x0000:
			res = ResourceIds.StringIds.successfully;
			break;
		case 0x0001:
			res = ResourceIds.StringIds.username_invalid;
			break;
		case 0x0002:
			res = ResourceIds.StringIds.password_invalid;
			break;
		case 0x0003:
			res = ResourceIds.StringIds.user_exist;
			break;
		case 0x0004:
			res = ResourceIds.StringIds.user_not_exist;
			break;
		case 0x0005:
			return "SQL_EXEC_ERR 5";
		case 0x0006:
			res = ResourceIds.StringIds.error_pass;
			break;
		case 0x0007:
			res = ResourceIds.StringIds.rec_already_exists;
			break;
		case 0x0008:
			return "ACCESS_SQL_ERR 8";
		case 0x0009:
			res = ResourceIds.StringIds.rec_not_exists;
			break;
		case 0xa:
			res = ResourceIds.StringIds.system_busy;
			break;
		case 0x000b:
			return "The data is too large and overflows 11";
		case 0x000c:
			return "The Fetching data does not exist 12";
		case 0x000d:
			return "The Fetching data does not matching 13";
		case 0x000e:
			res = ResourceIds.StringIds.not_login;
			break;
		case 0x000f:
			res = ResourceIds.StringIds.function_disabled;
			break;
		case 0x0010:
			res = ResourceIds.StringIds.learning_failed;
			break;
		case 0x0011:
			return "Command not supported 17";
		case 0x0013:
			res = ResourceIds.StringIds.gw_offline;
			break;
		case 0x0014:
			return "WRITE_DATA_TO_GW_ERR 20";
		case 0x0015:
			res = ResourceIds.StringIds.master_exists;
			break;
		case 0x0016:
			res = ResourceIds.StringIds.invalid_share_code;
			break;
		case 0x0017:
			return "DOUBLE_SHARE_CODE 23";
		case 0x0018:
			return "CODE_ERR 24";
		case 0x0019:
			res = ResourceIds.StringIds.device_offline;
			break;
		case 0x001A:
			res = ResourceIds.StringIds.devices_overflowed;
			break;
		case 0x001B:
			return "code length err 27";
		case 0x001D:
			res = ResourceIds.StringIds.invalid_device;
			break;
		case 0x0021:
			res = ResourceIds.StringIds.user_no_pm;
			break;
		case 0x0022:
			res = ResourceIds.StringIds.host_error;
			break;
		case 0x0023:
			res = ResourceIds.StringIds.function_not_support;
			break;
		case 0x0024:
			return "DEVICE_TYPE_ERROR";
		case 0x0025:
			return "DEVCE_SUB_TYPE_ERROR";
		case 0x0026:
			return "NV_PP_ERROR 38";
		case 0x0027:
			return "SUB_PP_ERROR 39";
		case 0x0028:
			res = ResourceIds.StringIds.aligenie_not_support;
			break;
		case 0x0029:
			return "ALI_PP_NONE 41";
		case 0x002A:
			return "ALI_NV_NONE 42";
		case 0x002B:
			return "ALI_ID_NONE 43";
		case 0x002D:
			return "CH_TP_NONE 45";
		case 0x002E:
			return "NV_TP_NONE 46";
		case 0x002F:
			return "SUB_TP_NONE 47";
		case 0x0030:
			return "NV_PP_NONE 48";
		case 0x0031:
			return "SUB_PP_NONE 49";
		case 0x0032:
			return "AB_TP_NONE 50";
		case 0x0033:
			res = ResourceIds.StringIds.no_adm_pm;
			break;
		case 0x0034:
			res = ResourceIds.StringIds.the_user_no_pm;
			break;
		case 0x0038:
			res = ResourceIds.StringIds.online_users_Over;
			break;
		case 0x0039:
			res = ResourceIds.StringIds.Requests_too_frequent;
			break;
		case 0x003A:
			res = ResourceIds.StringIds.verifycode_error;
			break;
		case 0x003B:
			res = ResourceIds.StringIds.Registered_users_Over;
			break;
		case 0x003C:
			res = ResourceIds.StringIds.login_error_too_more;
			break;
		case 0x003D:
			res = ResourceIds.StringIds.non_wifi_no_upgrade;
			break;
		case 0x003E:
			res = ResourceIds.StringIds.firmware_upgrade_failed;
			break;
		case 0x003F:
			res = ResourceIds.StringIds.firmware_low;
			break;
		case 0x0040:
			res = ResourceIds.StringIds.op_time_out;
			break;
		case 0x0041:
			res = ResourceIds.StringIds.already_bind;
			break;
		case 0x0042:
			res = ResourceIds.StringIds.old_pw_error;
			break;
		case 0x0043:
			res = ResourceIds.StringIds.no_permission;
			break;
		case 0x0044:
			res = ResourceIds.StringIds.password_exists;
			break;
		case 0x0045:
			res = ResourceIds.StringIds.ctei_reg_error;
			break;
		case 0x0046:
			res = ResourceIds.StringIds.in_progress;
			break;
		case 0x0047:
			res = ResourceIds.StringIds.gw_ready;
			break;
		case 0x0048:
			res = ResourceIds.StringIds.oauth_expired;
			break;
		case 0x0049:
			res = ResourceIds.StringIds.illegal_ip;
			break;
		default:
			sMsg = context.getResources().getString(ResourceIds.StringIds.err_code) + ":"
					+ ErrorNo;
			return sMsg;
		}
		return context.getResources().getString(res);
	}

	public void getSelectedNvPlaceholder()
	{
		commandSender.sendAliasRequest(buildCommandParams(1609998348, (byte)0));
	}

	/*
	 * 在列表和数据库中删除mcmd控制点
	 */
	public boolean removeMcmdItem(int index)
	{
		boolean flag=false;
		if(index < mcmdList.size() && index >= 0)
		{
			FileLogger.log("CommHelper","DelMcmdCp, index:"+index);
			CmdSender cp = mcmdList.get(index);
			dataStore.deleteMcmdCp(cp.userId, cp.mcmdId);
			mcmdList.remove(index);
			flag=true;
		}
		return flag;
	}

	/*
	 * 依次对网关发起P2P连接并处理超时重试
	 */
	public void advanceP2PConnect()
	{
		GatewayState gs;
		// An index outside the list ends the walk.
		if(busyFlag >= 0 && busyFlag < gateways.size())
		{
			gs=gatewayStates.get(busyFlag);
			// g==2 marks a gateway whose P2P request succeeded (set in onEditGwParamsResult). Any other state
			// starts a request for the first gateway from busyFlag onward that has a set, e==4 and
			// f!=1. When none is left, busyFlag becomes -1.
			if( gs.p2pState!=2 )
			{
				//skip gateways that cannot take a P2P connection
				while( !gs.licValid || gs.linkState!=4 || gs.tryType==1 )
				{
					busyFlag++;
					if(busyFlag < 0 || busyFlag >= gateways.size())
					{
						busyFlag = -1;
						return;
					}
					gs=gatewayStates.get(busyFlag);
				}
				// p2pState 1 marks the request as scheduled; the delayed send uses busyFlag as it
				// stands when it fires.
				gs.p2pState=1;
				Handler handler=new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(busyFlag >= 0 && busyFlag < gateways.size())
						{
							FileLogger.log("CommHelper", "start next P2P,index:"+busyFlag+",GwId:"+gateways.get(busyFlag).gwId);
							sendToGwWithParams((int)busyFlag, clientInfo.localIp, clientInfo.localPort, clientInfo.wanIp, clientInfo.wanPort);
						}
					}
				}, 5000);
				return;
			}
			FileLogger.log("CommHelper","try P2P connect, TimeOut:"+gs.p2pTimeout+",Retry:"+gs.p2pRetry);
			// Only tryType 2 or 3 counts down. p2pTimeout is the calls left in the current attempt and p2pRetry the
			// retries left. For example, with p2pTimeout=1, p2pRetry=1 and p2pReload=3, this call sends a retry, and three
			// calls later the gateway is given up.
			if((gs.tryType == 2 || gs.tryType == 3) && gs.p2pTimeout > 0)
			{
				gs.p2pTimeout--;
				if(gs.p2pTimeout == 0){			
					if(gs.p2pRetry > 0)
					{
						gs.p2pRetry--;
						gs.p2pTimeout=gs.p2pReload;
						FileLogger.log("CommHelper","Try P2P LicCode, GwId:"+gateways.get(busyFlag).gwId+",Type:"+gs.tryType);
						Endpoint ep=null;
						if(gs.tryType==2)
							ep=new Endpoint(gatewayStates.get(busyFlag).lanIp,gatewayStates.get(busyFlag).lanPort);
						else if(gs.tryType==3)
							ep=new Endpoint(gatewayStates.get(busyFlag).wanIp,gatewayStates.get(busyFlag).wanPort);
						else
							return;
						// The sequence is kept so the reply goes to onP2pResult.
						lastP2pResult=getGwLicCode(gateways.get(busyFlag).magic, gateways.get(busyFlag).gwId, (byte)0, ep);
					}
					else
					{
						FileLogger.log("CommHelper","Try P2P fail, LicCode, GwId:"+gateways.get(busyFlag).gwId);
						// Out of retries: p2pState 4 and tryType 1 stop P2P for this gateway, and
						// a normal license request over its current route follows.
						gs.p2pState=4;
						gs.tryType=1;
						getGwLicCode(gateways.get(busyFlag).gwId, (byte)0);
					}
				}
			}
		}
		else
		{
			this.busyFlag=(byte)-1;
		}
	}

	/*
	 * 在数据库和列表中删除相应的控制点信息
	 */
	public boolean removeAvControl(int index)
	{
		boolean flag=false;
		if(index < avControls.size() && index >= 0)
		{
			FileLogger.log("CommHelper","DelAvCp, index:"+index);
			AvInfo cp = avControls.get(index);
			dataStore.deleteAvCp(cp.userId, cp.avId);
			avControls.remove(index);
			flag=true;
		}
		return flag;
	}

	/**
	 * 获取所选的NV控制点
	 */
	public NvControlPoint getSelectedNv()
	{
		return lastAlarmNv;
	}

	/*
	 * 在数据库和列表中删除NV信息
	 */
	public boolean removeNvControl(int index)
	{
		// Deletes the point's channels and its store row, then its state and list entries at the
		// same index.
		boolean flag=false;
		if(index < nvItems.size() && index >= 0)
		{
			FileLogger.log("CommHelper", "DelNvCp, index:"+index);
			NvControlPoint cp = nvItems.get(index);
			removePendingEdit(cp.gwId, cp.nvId);
			dataStore.deleteNvCp(cp.gwId, cp.nvId);
			nvStates.remove(index);
			nvItems.remove(index);
			flag=true;
		}
		return flag;
	}

	/*
	 * 获取nv控制点
	 */
	public NvControlPoint getNvControl(int index)
	{
		if(index < nvItems.size() && index >= 0)
			return nvItems.get(index);
		else
			return null;
	}

	/*
	 * 从数据库中加载本机主机信息
	 */
	public boolean loadHostInfo()
	{
		AccountInfo[] accounts=dataStore.loadAccounts();
		boolean result=false;
		// Only the first stored account is used. nickName is filled to exactly 30 bytes and password to 20,
		// zero-padded, so a 5-byte nickName gives 5 copied bytes and 25 zeros. With no stored account,
		// false is returned and account is left as it was.
		if(accounts.length > 0)
		{
			account.account = accounts[0].account;
			for(int i=0;i<30;i++){
				if(i<accounts[0].nickName.length)
					account.nickName[i]=accounts[0].nickName[i];
				else
					account.nickName[i]=0;
			}
			for(int i=0;i<20;i++){
				if(i<accounts[0].password.length)
					account.password[i]=accounts[0].password[i];
				else
					account.password[i]=0;
			}
			account.permission = accounts[0].permission;
			result=true;
		}
		return result;
	}

	/*
	 * 根据网关ID获取相应的NV控制点
	 */
	public ArrayList<NvControlPoint> findNvControlsByType(int type)
	{
		// The argument is compared with gwId, so this returns every point on that gateway.
		ArrayList<NvControlPoint> elements=new ArrayList<NvControlPoint>();
		for(int i=0;i<nvItems.size();i++)
		{
			if(type == nvItems.get(i).gwId)
			{
				elements.add(nvItems.get(i));
			}
		}
		return elements;
	}

	/*
	 * 加载网关信息并初始化网关状态
	 */
	public boolean loadGatewayList()
	{
		// Rebuilds both parallel lists from the store, which fills the permission and pwId lists
		// in gateway order. Each state takes its server address from the gateway and its port from
		// account.
		GatewayState gs;
		gateways.clear();
		gatewayStates.clear();
		
		ArrayList<Byte> usageCount=new ArrayList<Byte>();
		ArrayList<Short> countLimit=new ArrayList<Short>();
		dataStore.loadGwCp(gateways, usageCount, countLimit);
		for(int i=0;i<gateways.size();i++)
		{
			gs=new GatewayState();
			gatewayStates.add(i,gs);
			gatewayStates.get(i).serverIp=gateways.get(i).serverIp;
			gatewayStates.get(i).serverPort=account.serverPort;
			gatewayStates.get(i).permission=usageCount.get(i);
			gatewayStates.get(i).pwId=countLimit.get(i);
		}
		FileLogger.log("CommHelper", "LoadGwCpList:"+gateways.size());
		return true;
	}

	/*
	 * 查找网关下第一个类型匹配的NV控制点
	 */
	public NvControlPoint findMatchingNvControl(int type)
	{
		// Matches only when bit 0x1000 of the subtype's cp is set and bit 0x0200 is clear; the first such NV in
		// list order is returned.
		for(int i=0;i<nvItems.size();i++)
		{
			if(type == nvItems.get(i).gwId)
				for(int k=0;k<dataItems.size();k++)
					if(dataItems.get(k).subType == nvItems.get(i).subType)
						if((dataItems.get(k).cp & 0x1200)==0x1000)
							return nvItems.get(i);
		}
		return null;
	}

	/*
	 * 加载不同的房间名
	 */
	public void loadRoomNames()
	{
		// Three fixed entries come first.
		roomNames.clear();
		roomNames.add(context.getResources().getString(ResourceIds.StringIds.all));
		roomNames.add(context.getResources().getString(ResourceIds.StringIds.mcmd));
		roomNames.add(context.getResources().getString(ResourceIds.StringIds.camera));
		NvControlPoint nv;
		String room;
		for(int i =0;i<nvItems.size();i++)
		{
			nv = nvItems.get(i);
			room = readCString(nv.location);
			// Only NVs with matchNvId == -1 add a room name, each name once, after the three fixed
			// entries.
			if(nv.matchNvId == -1){
				if(!roomNames.contains(room))
					roomNames.add(room);
			}
		}
		if(roomNames.size() == 0)
			roomNames.add(context.getResources().getString(ResourceIds.StringIds.living_room));
	}

	/*
	 * 获取NV控制点的状态
	 */
	public CellValue getNvState(int index)
	{
		if(index < nvStates.size() && index >= 0)
			return nvStates.get(index);
		else
			return null;
	}

	/*
	 * 刷新数据库中存储的NV控制点信息
	 */
	public void refreshNvControls()
	{
		// Rewrites the stored points from the cached list.
		dataStore.clearNvCp();
		for(int i = 0;i < nvItems.size();i++)
		{
			dataStore.insertNvCp(nvItems.get(i));
		}
	}

	/*
	 * 从数据库加载NV控制点信息
	 */
	public boolean loadNvControlList()
	{
		// Reloads points and channels from the store. Each point's state starts at 2, which
		// buildNvState shows as offline. Its value and bits come from the saved value, or from the
		// point itself when none is saved. Room names are rebuilt afterwards.
		nvItems.clear();
		nvStates.clear();
		channels.clear();
		roomNames.clear();
		dataStore.loadNvCp(nvItems);
		dataStore.loadNvPara(channels);
		for(int i=0;i<nvItems.size();i++)
		{
			long val=loadNvValue(nvItems.get(i).gwId, nvItems.get(i).nvId);
			if(val==-1)
				val=nvItems.get(i).value;
			nvStates.add(new CellValue((byte)2,val,val));
		}
		loadRoomNames();
		if(roomNames.size() == 0)
			roomNames.add(context.getResources().getString(ResourceIds.StringIds.living_room));
		
		if(DEBUG){
			FileLogger.log("CommHelper", "LoadNvCpList, NvSize:"+nvItems.size()+",ParaSize:"+channels.size()+",RoomSize:"+roomNames.size());
		}
		
		return true;
	}

	/*
	 * 从数据库和列表中删除NV参数
	 * @return boolean
	 */
	public boolean removeNvParam(int index)
	{
		// Deletes by gwId, nvId and nvData from the store, and the entry at index from the list.
		boolean flag=false;
		if(index < channels.size() && index >= 0)
		{
			ExtendedPacket cp = channels.get(index);
			dataStore.deleteNvPara(cp.gwId, cp.nvId, cp.nvData);
			channels.remove(index);
			flag=true;
		}
		return flag;
	}

	/*
	 * 从数据库加载NV类型
	 * @return boolean
	 */
	public boolean loadNvTypes()
	{
		aliCps.clear();
		dataStore.loadNvType(aliCps);
		FileLogger.log("CommHelper", "LoadNvTypes,size:"+aliCps.size());
		return true;
	}

	/*
	 * 在数据库和列表中删除nv类型的数据
	 */
	public boolean removeNvType(int index)
	{
		// Deletes by nvType from the store and the entry at index from the list.
		boolean flag=false;
		if(index < aliCps.size() && index >= 0)
		{
			dataStore.deleteNvType(aliCps.get(index).nvType);
			aliCps.remove(index);
			flag=true;
		}
		return flag;
	}

	/**
	 * Tick-driven mcmd runner. mcmdTimer drops by one per run, and a step fires on the run that
	 * sees 1. mcmdStep indexes currentMcmd.steps, and stepCount is the number of steps.
	 */
	class McmdTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread every 100 ms. After a step fires, mcmdTimer is set to 14
			// and drops to 13 in the same run, so the next step fires 13 runs, about 1.3 s, later.
			// The final run at stepCount leaves it at 0, and the task then does nothing.
			if(mcmdTimer > 0)
			{
				if(mcmdTimer == 1)
				{
					long val=0;
					NvControlPoint targetCp;
					// While mcmdTimer is set, mcmdStep must be a valid step index or equal to
					// stepCount.
					byte i=mcmdStep;
					if( i<currentMcmd.stepCount){
						targetCp=findNvItem(currentMcmd.steps[i].gwId, currentMcmd.steps[i].nvId);
						int nvIndex=indexOfNvItem(currentMcmd.steps[i].gwId, currentMcmd.steps[i].nvId);
						
						// A step runs only when its gateway and its point are both cached.
						if(hasGateway(currentMcmd.steps[i].gwId)
								&& nvIndex!=-1 )
						{
							//display mcmd item
							if(mode == INTERFACE_MAIN && aliListener != null)
							{
								ArrayList<McmdItem> mcmdItems = parseMcmdUpdate(currentMcmd.mcmdId, 1, currentMcmd.steps[i]);
								aliListener.HandleMcmdState(mcmdSource, mcmdItems);
							}
							// The step's low byte, and its second byte moved to bits 16 to 23:
							// value 0x0A05 gives 0x05 and 0x0A0000.
							int nvVal0=(int)((currentMcmd.steps[i].value)&0xFF);
							int nvVal1=(int)((currentMcmd.steps[i].value)<<8)&0x00FF0000;
							//控制点的状态设置
							if(targetCp.nvType != 14 && targetCp.nvType != 26)
							{
								// For a control point whose nvType is neither 14 nor 26, only the low
								// byte of the stored state is replaced, so the upper bytes keep
								// their last value and are sent along in val.
								nvStates.get(nvIndex).bits&=~0x000000FF;
								nvStates.get(nvIndex).bits|=(nvVal0);
								val=nvStates.get(nvIndex).bits;
							}
							else
							{
								// Types 14 and 26 replace bytes 0 and 2 of the state. When the low
								// byte is 0, val stays 0 and 0 is sent.
								nvStates.get(nvIndex).bits&=~0x00FF00FF;
								nvStates.get(nvIndex).bits|=(nvVal0);
								nvStates.get(nvIndex).bits|=(nvVal1);
								if(nvVal0!=0)
									val=nvStates.get(nvIndex).bits;
							}
							sendGwLong(currentMcmd.steps[i].gwId, currentMcmd.steps[i].nvId, val);
						}
						else
						{
							// A step whose gateway or NV is missing still advances. It is reported
							// as invalid_operation only when its nvId is not -1.
							if(currentMcmd.steps[i].nvId != -1)
							{
								//display invalid operation
								if(mode == INTERFACE_MAIN && aliListener != null)
								{
									ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
									McmdInfo cmdInfo=new McmdInfo();
									cmdInfo.message="invalid_operation";
									cmdInfo.index=i;
									cmdInfo.state= NvStateEnum.NVSTATE_NORMAL;
									mcmdItems.add(new McmdItem(0,(short)currentMcmd.mcmdId,cmdInfo));
									aliListener.HandleMcmdState(mcmdSource, mcmdItems);
								}
								else if(mode == INTERFACE_OTHER && bindListener != null)
								{
									ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
									McmdInfo cmdInfo=new McmdInfo();
									cmdInfo.message="invalid_operation";
									cmdInfo.index=i;
									cmdInfo.state=NvStateEnum.NVSTATE_NORMAL;
									mcmdItems.add(new McmdItem(0,(short)currentMcmd.mcmdId,cmdInfo));
									bindListener.HandleMcmdState(mcmdSource, mcmdItems);
								}
							}
						}
						// The runner advances whether or not the step could run.
						mcmdStep++;
						mcmdTimer=14;
					}
					else if(i == currentMcmd.stepCount){
						if(mode == INTERFACE_MAIN)
						{
							if(aliListener != null)
							{
								ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
								McmdInfo cmdInfo=new McmdInfo();
								cmdInfo.message="";
								cmdInfo.state=NvStateEnum.NVSTATE_NORMAL;
								mcmdItems.add(new McmdItem(0,(short)currentMcmd.mcmdId,cmdInfo));
								aliListener.HandleMcmdState(mcmdSource, mcmdItems);
							}
						}
						else if(mode == INTERFACE_OTHER){
							if(bindListener != null)
							{
								ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
								McmdInfo cmdInfo=new McmdInfo();
								cmdInfo.message="";
								cmdInfo.state=NvStateEnum.NVSTATE_NORMAL;
								mcmdItems.add(new McmdItem(0,(short)currentMcmd.mcmdId,cmdInfo));
								bindListener.HandleMcmdState(mcmdSource, mcmdItems);
							}
						}
						if(indexOfNvItem(currentMcmd.bindGwId, currentMcmd.bindNvId)!=-1)
							sendGwLong(currentMcmd.bindGwId, currentMcmd.bindNvId, 0);
						mcmdStep=mcmdSource=-1;
					}
				}
				mcmdTimer--;
			}
		}
	};
}
