package com.calmelin.communicator.helper;

import android.content.Context;
import android.os.Bundle;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.SessionKeys;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.LockParam;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TimerHelper;

import java.util.ArrayList;

/**
 * Receives device callbacks and timer ticks. Each result is passed only to the listener that
 * matches the current interface mode.
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener {
    static private final boolean DEBUG = DebugFlags.debug;
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_GATEWAY = 3;
    public static byte INTERFACE_ADMIN = 4;
    public static byte INTERFACE_GW_CONTROL = 6;
    public static byte INTERFACE_NV = 7;
    public static byte INTERFACE_OTHER = 9;
    /**
     * Mode 0 matches none of the INTERFACE_ constants, so every mode-gated callback stays silent
     * until a mode is set.
     */
    private byte mode = 0;
    private Context context;
    private DeviceResultListener adminCallback;
    private DelMcmdListener controlListener;
    private UserListener aliListener;
    private GwListener airKissListener;
    private DeviceOpListener bindListener;
    private LockResultListener lockListener;
    private CommProtocol commandSender;
    public RunStatus runStatus;
    public OperaAction operaAction;
    public int[] avIndexes;
    public ArrayList<CellValue> nvStates;
    public ArrayList<GwCp> gateways;
    public ArrayList<GatewayState> gatewayStates;
    private ReceiveBuffer dataFetchState;
    private ArrayList<Short> dataVersions;
    private short lastP2pResult;
    private boolean gwWipTimeout;
    private LockParam pendingOperation;
    private byte busyFlag;

    @Override
    public void handleBundleResult(byte requestType, Bundle payload) {
        // Masking with 0xFF logs negative command bytes as unsigned hex, so -124 is logged as
        // 0x84.
        FileLogger.log("CommHelper", "didSendFailed,Cmd:0x" + Integer.toHexString(requestType & 0xFF));

        byte subCommand;
        int targetGwId;
        switch (requestType) {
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

                    // -128+4 is -124, the same value as the outer case label.
                    case -128+4:  // card add
                        if (mode == INTERFACE_LOCK && lockListener != null) {
                            lockListener.HandleLockAddCardGwResult(subCommand, (byte) -1, null);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 68:
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleLoginResult((short) -1, false);
                }
                break;

            case -92:
                FileLogger.log("CommHelper", "P2P request timeout");
                break;

            // Timeouts for gateways missing from the list (index -1) are ignored.
            case -95:
                targetGwId = payload.getInt("GwId");
                short sn = payload.getShort("Sn");
                short gwIndex = indexOfGateway(targetGwId);
                if (gwIndex == -1) break;

                // A timeout whose Sn differs from lastP2pResult is treated as a failed
                // licence-code request: the code is marked invalid and the listener for the
                // current mode gets -1. A matching Sn only logs which connection attempt timed
                // out.
                if (sn != lastP2pResult) {
                    FileLogger.log("CommHelper", "GetGwLicCodeResult TimeOut, GwId:" + targetGwId);
                    gatewayStates.get(gwIndex).licCodeValid = false;
                    // retryCount is refilled to 4 only once it has run out, so a countdown still
                    // in progress is not restarted by a repeated timeout.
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
                // This case and cases 19, 20, 27, 32 and 33 report whenever the listener is set,
                // whatever the mode.
                if (adminCallback != null) {
                    subCommand = payload.getByte("SubCmd");
                    adminCallback.HandleEditNv((short) -1, subCommand, null);
                }
                break;

            case 32:
                if (aliListener != null) {
                    subCommand = payload.getByte("SubCmd");
                    // Sub-command 4 is the read variant and goes to the callback that takes the
                    // extra read fields.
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
                // gwWipTimeout lets only the first GetTmWip timeout start a local scan. Nothing in
                // this class clears it, so later timeouts for any gateway are ignored once it is
                // set.
                if (wipIndex != -1 && !gwWipTimeout) {
                    if (DEBUG) FileLogger.log("CommHelper", "GetTmWip timeout, scan Gw local ip");
                    // The gateway state is set before startLocalScan runs. tryType 2 is the value
                    // that the -95 branch logs as a local-try timeout.
                    gatewayStates.get(wipIndex).ipState = 2;
                    gatewayStates.get(wipIndex).scanStep = 1;
                    gatewayStates.get(wipIndex).scanFlag = 1;
                    gatewayStates.get(wipIndex).tryType = 2;
                    gwWipTimeout = true;
                    startLocalScan(1);
                }
                break;

            case 65:
                FileLogger.log("CommHelper", "GetGwWipResult, TimeOut");
                break;

            // The same failure reaches a different listener in each mode. In admin mode it is
            // reported as an RF-code send result.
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
                short nvIndex = indexOfGateway(nvGwId);
                // The NV data is reloaded only for a known gateway whose reloadNvData flag is set.
                // This runs after the listener has already been told of the failure.
                if (nvIndex != -1 && gatewayStates.get(nvIndex).reloadNvData) {
                    loadNvData(nvGwId, (byte) 0);
                }
                break;

            case -61:
                if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleNvDataRd((short) -1, null);
                } else if (mode == INTERFACE_LOCK && lockListener != null) {
                    lockListener.HandleNvDataRd((short) -1, null);
                }
                // Only a busyFlag of -1 is reset to 0; any other value is left as it was.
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
                // Several sub-commands share one callback per listener. The sub-command is passed
                // on so the listener can tell which one failed.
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
                        // pendingOperation is cleared once the failure is reported, so a later
                        // 0x11 failure does not report the same operation twice.
                        pendingOperation = null;
                        break;

                    case 0x11:
                        // 0x11 has no callback of its own. It reports under the opType of the
                        // pending operation, and reports nothing when none is pending.
                        if (pendingOperation != null) {
                            switch (pendingOperation.opType) {
                                case 0x10:
                                    if (mode == INTERFACE_MAIN && aliListener != null) {
                                        aliListener.HandleLockOperation((short) -1, (byte) 0x10);
                                    } else if (mode == INTERFACE_LOCK && lockListener != null) {
                                        lockListener.HandleLockOperation((short) -1, (byte) 0x10);
                                    }
                                    break;
                                case 0x17:
                                    if (mode == INTERFACE_MAIN && lockListener != null) {
                                        lockListener.HandleLockOperation((short) -1, (byte) 0x17);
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
                        // Cleared as in 0x10, so 0x11 will not report this operation again.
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

            case 21:
            case 22:
            case 23:
                // dataType falls back to 0 when no fetch state exists.
                short dataType = 0;
                if (dataFetchState != null) {
                    dataType = dataFetchState.getType();
                }
                if (mode == INTERFACE_GATEWAY && airKissListener != null) {
                    airKissListener.HandleFetchDataComplete((short) -1, dataType, null, 0);
                } else if (mode == INTERFACE_MAIN && aliListener != null) {
                    aliListener.HandleFetchDataComplete((short) -1, dataType, null, 0);
                }
                // A failed fetch drops the collected versions and resets the receive state, so the
                // next fetch starts empty.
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
        // The mask logs the NV number as unsigned, so -1 is logged as 65535.
        FileLogger.log("CommHelper", "TmCmd_EditNvPara,SubCmd:" + subCmd + ",GwId:" + data.sessionKey + ",Nv:" + (data.statusCode & 0xFFFF));

        // Every sender in this class builds its parameters with the same getCommandParams
        // arguments.
        commandSender.sendEditNvPara(
                subCmd,
                data,
                getCommandParams(1609998348, (byte) 0)
        );
    }

    public void sendAliCommand(byte subCmd, SessionKeys sessionKeys) {
        commandSender.sendSessionKeys(
                subCmd,
                sessionKeys,
                getCommandParams(1609998348, (byte) 0)
        );
    }

    public void editNv(byte subCmd, AvInfo data) {
        FileLogger.log("CommHelper", "TmCmd_EditNv,SubCmd:" + subCmd + "UserId:" + data.userId + ",AvId:" + (int) data.avId);

        commandSender.sendAvStep(
                subCmd,
                data,
                getCommandParams(1609998348, (byte) 0)
        );
    }

    public void sendPCommand(byte subCmd, GwCp data) {
        CommandParams params = getCommandParams(1609998348, (byte) 0);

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
                getCommandParams(1609998348, (byte) 0)
        );
    }

    /**
     * Sends the string in a fixed 30-byte field. Input longer than 30 bytes is cut at 30, and
     * shorter input is padded with zeros. For example, 12 source bytes are sent as those 12 bytes
     * plus 18 zero bytes.
     */
    public void sendPaddedString(byte subCmd, String input) {
        try {
            byte[] buffer = new byte[30];
            byte[] src = stringToBytes(input);
            // A byte index is enough because the buffer length of 30 stays below 127.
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
                    getCommandParams(1609998348, (byte) 0)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleLockBindGwResult(byte nc, short size, byte data) {
        if (mode == INTERFACE_ADMIN && adminCallback != null) {
            adminCallback.HandleLockBindGwResult(nc, size, data);
        }
    }

    @Override
    public void handleLockAddCardGwResult(byte nc, short size, byte data, CardUser info) {
        if (mode == INTERFACE_LOCK && lockListener != null) {
            lockListener.HandleLockAddCardGwResult(nc, data, info);
        }
    }
}
