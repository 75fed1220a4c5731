package com.calmelin.communicator.helper;

import android.content.Context;
import com.calmelin.communicator.ExpressionParser;
import com.calmelin.communicator.ResourceIds;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwAlarmTable;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.McmdStep;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.NvValue;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.GwLinkInfo;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.net.udp.Endpoint;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;

public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_ADMIN = 4;
    /**
     * 7 equals MAIN | LOCK | ADMIN (1 | 2 | 4).
     */
    public static byte INTERFACE_NV = 7;

    private byte mode;
    private CommProtocol commandSender;
    private Context context;
    private UserListener aliListener;
    private EditMcmdListener editMcmdListener;
    private AccountInfo account;
    private ClientInfo clientInfo;

    public RunStatus runStatus;
    public OperaAction operaAction;

    public ArrayList<CellValue> nvStates;
    public ArrayList<ExtendedPacket> channels;

    public ArrayList<GwCp> gateways;
    public ArrayList<GatewayState> gatewayStates;

    public int[] cpCounts;
    public int[] avIndexes;
    public ArrayList<ResponseBlock> aliCps;
    public ArrayList<HashBlock> dataItems;
    public ArrayList<SessionHeader> aliases;
    public ArrayList<Alarm> alarms;

    private NvControlPoint lastAlarmNv;

    public NvControlPoint buildNvCp(NvCpBaseInfo cpInfo, byte newAddr, ArrayList<SessionHeader> aliases) {
        NvControlPoint cp = new NvControlPoint();

        cp.gwId = cpInfo.gwId;
        cp.nvId = cpInfo.nvId;
        cp.nvType = cpInfo.nvType;
        cp.nvPp = cpInfo.nvPp;
        cp.subType = cpInfo.subType;

        // name, desc and area are copied as fixed 20-byte blocks, so both sides must hold at least
        // 20 bytes.
        System.arraycopy(cpInfo.name, 0, cp.name, 0, 20);

        // The type must resolve to a field block, because its nvData is read directly.
        ResponseBlock conv = findNvField(cpInfo.nvType);
        cp.nvData = conv.nvData;

        cp.flags = cpInfo.flags;
        // These bits are ORed onto the copied flags, so bits already set in cpInfo stay set.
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

        // An address of -1 is stored as 0.
        cp.addr = newAddr == -1 ? 0 : newAddr;
        System.arraycopy(cpInfo.area, 0, cp.area, 0, 20);

        // Main aliases: supported types first, otherwise up to three plain aliases
        byte mainCount = 0;

        ArrayList<Short> typeList = FrameCodes.getSupportedTypes();
        // At most one alias is taken per supported type, in the order of typeList rather than of
        // aliases. mainAliases must hold one slot per matched type.
        for (int i = 0; i < typeList.size(); ++i) {
            for (int m = 0; m < aliases.size(); ++m) {
                if (typeList.get(i).shortValue() == aliases.get(m).aliasId) {
                    cp.mainAliases[mainCount] = aliases.get(m).aliasId;
                    mainCount++;
                    break;
                }
            }
        }

        if (mainCount == 0) {
            // This fallback runs only when no supported type matched. It skips expression aliases
            // and stops at three.
            for (int i = 0; i < aliases.size(); ++i) {
                if ((aliases.get(i).flags & 0x10000L) == 0) {
                    cp.mainAliases[mainCount++] = aliases.get(i).aliasId;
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
        for (int i = 0; i < aliases.size(); ++i) {
            int m;
            // Every alias whose id matches a main entry is excluded, including duplicates.
            // extAliases may need as many slots as there are aliases.
            for (m = 0; m < cp.mainCount && cp.mainAliases[m] != aliases.get(i).aliasId; ++m) {
            }

            if (m >= cp.mainCount) {
                cp.extAliases[cpCount++] = aliases.get(i).aliasId;
            }
        }

        cp.extCount = cpCount;
        cp.extFlag = 1;

        FileLogger.log("CommHelper", "GeneraNvCp, GwId:" + cp.gwId + ",NvId:" + (int) cp.nvId + ",NvType:" + (int) cp.nvType
                + ",SubType:" + (int) cp.subType + ",NvPp:" + (int) cp.nvPp + ",MainCount:" + (int) cp.mainCount
                + ",ExtCount:" + (int) cp.extCount + ",NvData:" + cp.nvData);

        return cp;
    }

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

        // Any other nonzero error code returns with message and state still unset, skipping the
        // defaults applied at the end.
        if (dataError != 0x00) {
            return newState;
        }

        String tmp;
        ArrayList<SessionHeader> list = getRelatedAliases(cp);

        for (int i = 0; i < list.size(); ++i) {
            SessionHeader info = list.get(i);

            // Alias described by an expression
            if ((info.flags & 0x10000L) != 0) {
                NvControlPoint nvCp = cp;
                if (cp.nvPp == 5) {
                    // For nvPp 5, bits 16-31 of nvValue name the control point whose name prefixes
                    // the message; for example 0x00070004 looks up nvId 7.
                    nvCp = findNvItem(cp.gwId, (short) ((nvValue >> 16) & 0xFFFF));
                }

                // A missing point ends the whole expression pass, not just this alias, so later
                // expression aliases are skipped.
                if (nvCp == null) {
                    FileLogger.log("CommHelper", "Update Nv messHandleLockEditPwage is NULL,GwId:" + cp.gwId + ",NvId:" + (int) cp.nvId);
                    break;
                }

                newState.message = ExpressionParser.parseExpre(bytesToString(info.expression), nvValue, " ",
                        (cp.subType == 6) ? (byte) 1 : (cp.subType == 4 ? (byte) 0 : (byte) 2));
                // An empty expression result counts as normal, but a later expression alias may
                // still overwrite both fields.
                if (newState.message == null || newState.message.equals("")) {
                    newState.message = "";
                    newState.state = NvStateEnum.NVSTATE_NORMAL;
                    continue;
                }

                if (cp.nvPp == 5 && nvCp != null) {
                    newState.message = bytesToString(nvCp.name) + ":" + newState.message;

                    // Alarm when any two-bit field at bits 2-3, 4-5, 8-9 or 10-11 reads 01; for
                    // example 0x10 gives (0x10 & 0x30) == 0x10. Otherwise low bits 11 mean normal,
                    // and any other value leaves the state unchanged.
                    if (((nvValue & 0x0C) == 0x04) || ((nvValue & 0x30) == 0x10)
                            || ((nvValue & 0x300) == 0x100) || ((nvValue & 0xC00) == 0x400)) {
                        newState.state = NvStateEnum.NVSTATE_ALARM;
                    } else if ((nvValue & 0x03) == 0x03) {
                        newState.state = NvStateEnum.NVSTATE_NORMAL;
                    }
                }
                else if (cp.nvPp == 13) {
                    // Low byte 3 means alarm; otherwise the second byte decides: 0x0402 has byte
                    // 4, which is below 5, so it gives WARN.
                    if ((nvValue & 0xFF) != 0x03) {
                        newState.state = ((nvValue >> 8) & 0xFF) < 5
                                ? NvStateEnum.NVSTATE_WARN
                                : NvStateEnum.NVSTATE_NORMAL;
                    }
                    else {
                        newState.state = NvStateEnum.NVSTATE_ALARM;
                    }
                }
                else if (info.aliasId == 506) {
                    // Value 0 keeps only the first space-separated word, so splitText must return
                    // at least one element.
                    if (nvValue == 0) {
                        String newBuf = newState.message;
                        ArrayList<String> outList = splitText(newBuf, " ");

                        newState.message = outList.get(0);
                        newState.state = NvStateEnum.NVSTATE_NORMAL;
                    } else {
                        newState.state = NvStateEnum.NVSTATE_HIGHLIGHT;

                        tmp = " 0\u2103";
                        if (newState.message.contains(tmp)) {
                            newState.message = removeAll(newState.message, tmp);
                        }
                    }
                }
                else {
                    newState.state = NvStateEnum.NVSTATE_NORMAL;
                }
            }
        }

        // A non-empty expression message wins; only when every expression produced nothing does
        // the plain-value pass below run.
        if (newState.message != null && !newState.message.equals("")) {
            return newState;
        }

        for (int i = 0; i < list.size(); ++i) {
            SessionHeader info = list.get(i);

            long value = parseLong(info.bitOffset, info.bitLength);
            value = value & nvValue;

            // Plain value alias
            if (((info.flags & 0x10000L) == 0) && (info.bitLength <= 8) && (info.bitOffset == 0)) {
                // Only values between abMin and abMax match this alias
                FileLogger.log("ResConsts", "Update Nv state,data:" + value
                        + ",abMin:" + (int) info.abMin + ",abMax:" + (int) info.abMax);
                // The range is inclusive at both ends, and the first matching alias wins because
                // of the break below.
                if (value >= info.abMin && value <= info.abMax) {
                    HashBlock ctl = findDataItem(cp.subType);
                    // The text is shown only when the data item has both 0x40 and 0x8 set;
                    // otherwise the message stays empty and becomes "" below.
                    if (ctl != null && ((ctl.flags & 0x40) != 0) && (ctl.flags & 0x8) != 0) {
                        newState.message = bytesToString(info.text);
                    }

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

    public String getLightName(short type, byte index) {
        // Name of light
        ResponseBlock conv = findNvField(type);
        if (conv != null) {
            return bytesToString(conv.name) + "_" + index;
        } else {
            // Used when the type has no field block.
            return "dev1_light_" + index;
        }
    }

    public ArrayList<McmdItem> parseMcmdUpdate(byte item, int itemIndex, McmdStep step) {
        ArrayList<McmdItem> list = new ArrayList<>();

        int index = indexOfNvItem(step.gwId, step.nvId);
        if (index != -1) {
            NvControlPoint nvCp = getNvControl(index);
            // An item is produced only when setNvState returns true.
            if (setNvState(index, (byte) 0x00, step.value)) {
                McmdInfo newState = buildNvState(context, nvCp, (byte) 0x00, step.value);
                newState.message = String.format("%s.%s\n%s", bytesToString(nvCp.area), bytesToString(nvCp.name), newState.message);

                // The built state is replaced: step item 1 is highlighted and all others are shown
                // as normal.
                newState.state = itemIndex == 1 ? NvStateEnum.NVSTATE_HIGHLIGHT : NvStateEnum.NVSTATE_NORMAL;
                FileLogger.log("CommHelper", "ParseMcmdDataUpdateInfo,Message:" + newState.message + ",NvState:" + newState.state);

                // Multi-command items are always reported with gateway id 0.
                list.add(new McmdItem(0, (short) item, newState));
            }
        }

        return list;
    }

    public ArrayList<McmdItem> parseNvUpdate(int gwId, byte cmdFlag, byte itemCount, Item item) {
        FileLogger.log("CommHelper", "ParseNvDataUpdateInfo_0");
        for (int i = 0; i < gateways.size(); ++i) {
            if (gateways.get(i).gwId == gwId) {
                // Marked as responded before parsing, so even an update with invalid data counts
                // as a reply. gatewayStates is indexed in parallel with gateways.
                gatewayStates.get(i).responded = true;
            }
        }

        NvValue[] nvValues = item.parseValues(itemCount, cmdFlag);
        if (nvValues == null) {
            FileLogger.log("CommHelper", "ParseNvDataUpdateInfo, Invalid data");
            // Invalid data returns null, while an update with no known points returns an empty
            // list.
            return null;
        }

        ArrayList<McmdItem> list = new ArrayList<>();

        // Masking treats itemCount as unsigned, so 0xFF means 255 items; parseValues must return
        // at least that many entries.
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

                        // Only an alarm state replaces lastAlarmNv; later normal updates leave it
                        // pointing at the last alarmed point.
                        if (newState.state == NvStateEnum.NVSTATE_ALARM) {
                            lastAlarmNv = nvCp;
                        }
                        // The listener is called for every accepted nvPp 5 or 13 update, with
                        // sound 0 when there is nothing to play.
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

    public ArrayList<ResponseBlock> getGwTypes(int gwId, boolean unusedOnly) {
        // The table must exist for this gateway, since it is read without a check.
        GwAlarmTable table = getGwAlarmTable(gwId);
        ArrayList<ResponseBlock> list = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            // Entries are read up to count or the first null, whichever comes first.
            for (int m = 0; m < table.count && table.entries[m] != null; m++) {
                if (table.entries[m].alarmId == alarms.get(i).id) {
                    for (int n = 0; n < aliCps.size(); n++) {
                        // Optionally skip types already in use on this gateway
                        if (alarms.get(i).type == aliCps.get(n).type && !list.contains(aliCps.get(n))
                                && (unusedOnly && !isTypeUsed(gwId, aliCps.get(n).type) || !unusedOnly)) {
                            list.add(aliCps.get(n));
                        }
                    }
                }
            }
        }
        return list;
    }

    public short getGwLicCode(int gwId, byte cmdType) {
        FileLogger.log("CommHelper", "TmCmd_GetGwLicCode1:" + gwId);
        return commandSender.getGwLicCode(account.userId, cmdType, NetworkUtils.getLocalAddress(context),
                buildGwCmdParams(gwId, (byte) 0));
    }

    public short getGwLicCode(int accountId, int gwId, byte cmdType, Endpoint endpoint) {
        FileLogger.log("CommHelper",
                "TmCmd_GetGwLicCode2:" + gwId + "ip:" + NetworkUtils.ipToString(endpoint.ip) + ":" + (int) endpoint.port);
        CommandParams params = new CommandParams();
        params.accountId = accountId;
        params.channel = 0;
        params.index = 0;
        params.gwId = gwId;
        params.clientId = clientInfo.clientId;
        // This variant targets the given endpoint directly with session -1, instead of the gateway
        // parameters built for gwId.
        params.sessionId = -1;
        params.retries = 0;
        params.ip = endpoint.ip;
        params.port = endpoint.port;
        return commandSender.getGwLicCode(account.userId, cmdType, NetworkUtils.getLocalAddress(context), params);
    }

    public short findAlarmId(short type, short subType) {
        for (int i = 0; i < alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            if (alarm.type == type && alarm.subType == subType) {
                return alarm.id;
            }
        }
        // Returns -1 when no alarm has this type and subtype; otherwise it returns the first
        // match.
        return -1;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void sendNvCmd(byte subCmd, byte option, int gwId, short nvId) {
        commandSender.sendNvCmd(subCmd, option, gwId, nvId, buildCmdParams(1609998348, (byte) 0));
    }

    public void sendNvCmd(byte subCmd, int gwId, long value, int index, short nvId, GwLinkInfo linkInfo) {
        CommandParams params = new CommandParams();
        params.accountId = linkInfo.accountId;
        params.channel = 0;
        params.index = 0;
        params.gwId = linkInfo.gwId;
        params.clientId = clientInfo.clientId;
        params.sessionId = linkInfo.sessionId;
        params.retries = 0;
        params.ip = linkInfo.ip;
        params.port = linkInfo.port;
        // The gwId argument goes into the command, while params carries linkInfo.gwId; the two are
        // not required to match.
        commandSender.sendNvCmd(subCmd, gwId, value, index, nvId, params);
    }

    public void sendNvCmd(byte subCmd, int gwId, short nvId) {
        commandSender.sendNvCmd(subCmd, gwId, nvId, buildCmdParams(1609998348, (byte) 0));
    }

    public void sendNvCmd(byte subCmd, int gwId, short nvId, long value) {
        commandSender.sendNvCmd(subCmd, gwId, nvId, value, buildCmdParams(1609998348, (byte) 0));
    }

    public void sendEditCmd(byte subCmd, long userId, byte avId) {
        FileLogger.log("CommHelper", "TmCmd_EditNv,SubCmd:" + (int) subCmd + "UserId:" + userId + ",AvId:" + (int) avId);
        commandSender.sendEditCmd(subCmd, userId, avId, buildCmdParams(1609998348, (byte) 0));
    }

    public void sendEditCmd(byte subCmd, long userId, byte mcmdId, int oldGwId) {
        FileLogger.log("CommHelper",
                "TmCmd_EditNv,SubCmd:" + (int) subCmd + "UserId:" + userId + ",McmdId:" + (int) mcmdId + ",OldGwId:" + oldGwId);
        commandSender.sendEditCmd(subCmd, userId, mcmdId, oldGwId, buildCmdParams(1609998348, (byte) 0));
    }

    public void sendUserCmd(byte subCmd, long userId, int gwId) {
        commandSender.sendUserCmd(subCmd, userId, gwId, buildCmdParams(1609998348, (byte) 0));
    }

    public void sendUserCmd(byte subCmd, long userId, int gwId, byte option) {
        commandSender.sendUserCmd(subCmd, userId, gwId, option, buildCmdParams(1609998348, (byte) 0));
    }
}
