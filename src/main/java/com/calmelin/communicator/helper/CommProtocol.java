/*
 * Builds, queues, retries and dispatches the UDP command frames of a device protocol, reporting
 * outcomes to a DeviceCallback. Each send method validates its CommandParams, fills the shared
 * txFrame header, stamps a sequence number, serializes the frame and queues a Packet in txQueue. A
 * RetryTimerTask running every 2 ms counts down the queued packets, retransmits through UdpSocket
 * and calls onSendFailed when retries run out. UdpSocket calls onReceive, which drops repeats,
 * matches responses to queued requests, copies each datagram into rxBuffers and posts its slot to
 * RxHandler on a HandlerThread. RxHandler parses the datagram into rxFrame and routes it by
 * command byte, first as a response and otherwise as a broadcast.
 */
package com.calmelin.communicator.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calmelin.communicator.AppCredentials;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.packet.SessionKeys;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.DataChunk;
import com.calmelin.communicator.packet.DataPacket;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.CommandParams;
import com.calmelin.net.udp.Endpoint;
import com.calmelin.net.udp.Frame;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.net.udp.Packet;
import com.calmelin.net.udp.PacketWindow;
import com.calmelin.net.udp.ReceiveListener;
import com.calmelin.net.udp.RingBuffer;
import com.calmelin.net.udp.UdpSocket;
import com.calmelin.utils.FileLogger;

import java.util.Timer;
import java.util.TimerTask;

public class CommProtocol implements ReceiveListener {
    /**
     * Gates only the verbose per-frame logging in onSendTimeOut, onReceive and RxHandler; the
     * other FileLogger calls run whatever this flag holds.
     */
    private static final boolean logEnabled = AppCredentials.debug;

    /**
     * Request remembered by keepPendingFrame when its response carried sub-command 14, 53, 54 or
     * 55, so that resendTmpFrame can queue the same Packet again later; it is set from onReceive
     * and never cleared here.
     */
    private Packet pendingFrame;
    /**
     * Created together with timerTask by setTimerEnabled(true); both are cancelled and nulled
     * together by setTimerEnabled(false).
     */
    private Timer timer;
    private RetryTimerTask timerTask;
    /**
     * Slot counts for rxBuffers and txQueue; both are 20, so the byte loop counters that walk
     * those slots stay well inside their range.
     */
    private final byte rxBufCount;
    private final byte txBufCount;
    /**
     * Receiver of every result and failure report; each call into it is guarded by a null check,
     * so a null delegate silently drops results.
     */
    private DeviceCallback delegate;
    /**
     * Socket that calls onReceive for incoming datagrams; release() nulls it and start() builds a
     * new one in that case.
     */
    private UdpSocket transport;
    /**
     * Single reusable outgoing frame; its header fields carry over between sends unless
     * reassigned, which is why each send method sets sourceId, target address, gwId, userId,
     * width, height, format, kind and dataLength before serializing.
     */
    private DataPacket txFrame;
    /**
     * Incoming frame that RxHandler resets and parses each datagram into; only handleMessage
     * touches it, so it is used on rxThread alone.
     */
    private DataPacket rxFrame;
    /**
     * Running sequence number stamped into txFrame.width; seeded between 0 and 999 and advanced by
     * 3 per new request, it wraps into negative values once the short passes 32767.
     */
    private short serialNo;
    /**
     * Copies of received datagrams waiting for RxHandler; onReceive also scans these slots to
     * recognise repeats.
     */
    private RingBuffer rxBuffers;
    /**
     * Outstanding requests; RetryTimerTask counts them down and retransmits them, and onReceive
     * resets a slot when a matching response arrives.
     */
    private PacketWindow txQueue;
    /**
     * Thread whose Looper runs RxHandler, so parsing and delegate callbacks happen on it rather
     * than on the thread that calls onReceive; onReceive rebuilds it if it is missing or dead.
     */
    private HandlerThread rxThread;
    private RxHandler rxHandler;

    /**
     * Wires up the whole pipeline at once: the socket is started, the shared frames, sequence seed
     * and 20-slot buffers are created, the parsing thread is started and the retry timer is
     * scheduled, so the object can send as soon as it is constructed and start() is only needed
     * after release().
     */
    public CommProtocol(DeviceCallback result) {
        rxBufCount = 20;
        txBufCount = 20;
        this.delegate = result;
        transport = new UdpSocket(this);
        transport.start();

        txFrame = new DataPacket();
        rxFrame = new DataPacket();
        // Math.random() in [0, 1) scaled by 1000 gives a seed from 0 to 999, so separate instances
        // rarely begin at the same sequence number.
        serialNo = (short) (Math.random() * 1000);
        rxBuffers = new RingBuffer(rxBufCount);
        txQueue = new PacketWindow(txBufCount);

        rxThread = new HandlerThread("UdpRxHandleThread");
        rxThread.start();
        // HandlerThread.getLooper() blocks until the thread has prepared its Looper, so rxHandler
        // is bound to a live Looper once this line returns.
        rxHandler = new RxHandler(rxThread.getLooper());

        // start timer immediately
        this.setTimerEnabled(true);
    }

    // Send flag used by the transmit queue for a command
    private byte cmdFlag(byte command) {
        // Picks how many retry rounds a command gets: resendTmpFrame stores the value in
        // Packet.flags, and RetryTimerTask decrements flags each time it reloads ackNo and reports
        // failure only once flags is 0. Commands in the second list, such as -55 or 16, get 3;
        // those in the first, such as -64, get 2; anything else, such as 35, gets 1.
        switch (command) {
            case 112:
            case -64:
            case -62:
            case -61:
            case 64:
            case 65:
                return 2;

            case -128:
            case -92:
            case -89:
            case -58:
            case 31:
            case -55:
            case -54:
            case -63:
            case -60:
            case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23:
            case 27: case 28: case 29:
            case 66: case 67: case 68: case 69: case 70: case 71: case 72:
                return 3;

            default:
                return 1;
        }
    }

    // Retry timeout in milliseconds for a command
    private short retryTimeout(byte command, byte subCommand) {
        // Chooses a base count per command and multiplies it by 50 below: -128 gives 40 × 50 =
        // 2000, -96 gives 15 × 50 = 750, 21 gives 50 × 50 = 2500, and unlisted commands give 20 ×
        // 50 = 1000. The largest product, 2500, fits the short return type.
        int basicSeqNo;
        switch (command) {
            case -128:
            case -58:
            case -54:
            case -63:
            case -60:
            case 16: case 17: case 18: case 19: case 20:
            case 29:
                basicSeqNo = 40;
                break;

            case -92:
            case -89:
            case 31:
            case -95:
            case 26:
            case 27:
            case 66: case 67: case 68: case 69: case 70: case 71: case 72:
                basicSeqNo = 30;
                break;

            case -96:
                basicSeqNo = 15;
                break;

            case 21:
            case 28:
                basicSeqNo = 50;
                break;

            // Only -55 looks at subCommand: 5, 6, 7, 8, 11 and 16 give 50 × 50 = 2500, any other
            // value 30 × 50 = 1500, so the lock senders that pass 12 or 13 all get 1500.
            case -55:
                basicSeqNo = (subCommand == 5 || subCommand == 6 || subCommand == 7 || subCommand == 8
                        || subCommand == 11 || subCommand == 16) ? 50 : 30;
                break;

            default:
                basicSeqNo = 20;
                break;
        }

        int milliSecond = basicSeqNo * 50;
        return (short) milliSecond;
    }

    /**
     * Reports a request whose retries ran out, calling handleBundleResult with its command byte
     * and, for some commands, a Bundle of fields read back from the raw bytes; RetryTimerTask is
     * its only caller, and it does so only for packets with a positive length.
     */
    private void onSendFailed(byte[] frame) {
        FileLogger.log("CommProtocol", "didSendFailed, delegate:" + delegate);
        if (delegate != null) {
            Bundle extra = null;
            byte command;
            // Frames starting with bytes 0x31 0x61 use a layout with the command at offset 6 and
            // get no extra fields; every other frame carries the command at offset 18.
            if (frame[0] == 0x31 && frame[1] == 0x61) {
                FileLogger.log("CommProtocol", "didSendFailed,cmd:0x" + Integer.toHexString(frame[6] & 0xFF));
                command = frame[6];
            } else {
                int tmpId;
                // The extra fields depend on the command: a SubCmd from offset 28 or 26, a GwId
                // with or without an Sn, or a CodeType; any command not listed reports a null
                // Bundle.
                switch (frame[18]) {
                    case -124:
                        extra = new Bundle();
                        extra.putByte("SubCmd", frame[28]);
                        break;

                    case -95:
                        tmpId = 0;
                        // GwId is read little-endian from offsets 10 to 13: bytes 0x78, 0x56,
                        // 0x34, 0x12 give 0x12345678.
                        for (int i = 0; i < 4; i++) {
                            tmpId |= ((frame[10 + i] & 0xFF) << (i * 8));
                        }
                        extra = new Bundle();
                        extra.putInt("GwId", tmpId);
                        short tmpSn = 0;
                        // Sn is the little-endian pair at offsets 19 and 20; for -95
                        // RetryTimerTask never bumps offset 19, so this stays the sequence number
                        // that sendGetLicCode returned.
                        for (int i = 0; i < 2; i++) {
                            tmpSn |= ((frame[19 + i] & 0xFF) << (i * 8));
                        }
                        extra.putShort("Sn", tmpSn);
                        break;

                    case 19:
                    case 70:
                    case 16:
                    case 17:
                    case 32:
                    case 33:
                    case -56:
                    case -55:
                    case -54:
                        extra = new Bundle();
                        extra.putByte("SubCmd", frame[26]);
                        break;

                    case 64:
                    case -64:
                    case -62:
                    case -61:
                        tmpId = 0;
                        // Same little-endian GwId read from offsets 10 to 13 as for -95, without
                        // the Sn.
                        for (int i = 0; i < 4; i++) {
                            tmpId |= ((frame[10 + i] & 0xFF) << (i * 8));
                        }
                        extra = new Bundle();
                        extra.putInt("GwId", tmpId);
                        break;

                    case -63:
                        short chNo = 0;
                        // CodeType is the little-endian pair at offsets 38 and 39, so for example
                        // 0x02, 0x01 gives 0x0102.
                        for (byte k = 0; k < 2; k++) {
                            chNo |= ((frame[38 + k] & 0xff) << (k * 8));
                        }
                        extra = new Bundle();
                        extra.putShort("CodeType", chNo);
                        break;

                    default:
                        break;
                }
                command = frame[18];
            }

            delegate.handleBundleResult(command, extra);
        }
    }

    /**
     * Called by onReceive for each matched request, before its slot is reset, to decide whether
     * the request should be remembered for resendTmpFrame. Requests in the 0x31 0x61 layout are
     * never kept. The return value is ignored by that caller; only the change to pendingFrame
     * matters.
     */
    private boolean keepPendingFrame(Packet request, byte[] response) {
        if (request == null) {
            return false;
        }

        if ((request.data[0] == 0x31) && (request.data[1] == 0x61)) {
            return false;
        }
        if (pendingFrame != null) {
            // If the stored pendingFrame has the same command byte as the request now answered,
            // that byte is overwritten with 0xFF and nothing new is stored; later comparisons then
            // stop matching it, and resendTmpFrame would compute timeout and flags for -1, which
            // fall to the defaults of 1000 ms and 1.
            if (pendingFrame.data[18] == request.data[18]) {
                pendingFrame.data[18] = (byte) 0xFF;
                return false;
            }
        }

        // The sub-command read next needs offsets 26 and 27, so a missing response or one shorter
        // than 28 bytes never updates pendingFrame.
        if (response == null || response.length < 28) {
            return false;
        }

        // Little-endian sub-command: bytes 0x35, 0x00 at offsets 26 and 27 give 53, which keeps
        // the request.
        short tmpSubCmd = (short) ((response[26] & 0xFF) | ((response[27] & 0xFF) << 8));
        switch (tmpSubCmd) {
            case 14:
            case 53:
            case 54:
            case 55:
                pendingFrame = request;
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Queues a -95 request and returns the sequence number stamped into it, which the caller can
     * compare with the width value handleComplexResult later receives. On an unusable param it
     * returns -1 and, only when param itself is non-null, reports -1 through handleComplexResult.
     */
    public short sendGetLicCode(long gwId, byte codeType, byte[] content, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetLicCode, BaseParam is null, dst ip is null");
            // param.gwId can only be read when param is non-null, so a null param gets the -1
            // return value without a delegate call.
            if ((delegate != null) && (param != null)) {
                delegate.handleComplexResult((short) -1, param.gwId, (short) 0, (byte) 0, (byte) 0, (short) 0);
            }
            return -1;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        // Each new request advances the shared counter by 3; the compound assignment keeps the
        // short type, so 32766 + 3 wraps to -32767.
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -95;
        txFrame.dataLength = 15;
        txFrame.body.putLicGwId(gwId);
        txFrame.body.putLicType(codeType);
        txFrame.body.putLicData(content);

        byte[] data = txFrame.serialize();
        // The packet gets the retry timeout (-95 gives 30 × 50 = 1500), the retry flag (1, since
        // -95 is in neither cmdFlag list), the socket address, and a total length of the 15-byte
        // body plus 26 header bytes, 41 in all.
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        // send returns the slot index, logged as push_i; RetryTimerTask and onReceive find the
        // packet through that slot.
        int index = txQueue.send(newFrame, (byte) 0);

        FileLogger.log("CommProtocol", "GetLicCode,GwId:" + param.gwId + ",t_ip:" + NetworkUtils.intToIp(param.targetIp)
                + ",t_port:" + (int) param.targetPort + ",Socket_ip:" + NetworkUtils.intToIp(param.socketIp)
                + ",Socket_port:" + (int) param.socketPort + ",push_i:" + index);

        return txFrame.width;
    }

    /**
     * Restarts sending after release(): builds a new socket if release() nulled it, starts it and
     * schedules a fresh timer. rxThread is not rebuilt here; onReceive does that on the next
     * datagram when the thread is null or dead.
     */
    public void start() {
        if (transport == null) {
            transport = new UdpSocket(this);
        }
        transport.start();
        setTimerEnabled(true);
    }

    /**
     * Queues a 33 request with an 8-byte body and the default 1000 ms and one retry round. With no
     * usable param it only logs and the delegate hears nothing; the answer reaches
     * onEditAliNvResult unless its alias type is 4.
     */
    public void sendEditAlias(byte aliasType, byte flag, int aliasId, short index, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 33;
        txFrame.dataLength = 8;
        txFrame.body.putAliasType(aliasType);
        txFrame.body.putAliasFlag(flag);
        txFrame.body.putAliasId(aliasId);
        txFrame.body.putAliasIndex(index);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -93 request with a 19-byte body, retried at the default 1000 ms for one round; the
     * answer goes to onStartGwCpWrSvrResult. A missing param or socket address is only logged.
     */
    public void sendStartGwCpWrSvr(byte type, int id, long time, int length, short port, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "StartGwCpWrSvr, BaseParam is null,, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -93;
        txFrame.dataLength = 19;
        txFrame.body.putGwCpWrType(type);
        txFrame.body.putGwCpWrId(id);
        txFrame.body.putGwCpWrTime(time);
        txFrame.body.putGwCpWrLength(length);
        txFrame.body.putGwCpWrPort(port);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 19 request that reads or deletes an NV parameter; 19 gets 40 × 50 = 2000 ms and 3
     * retry rounds. An unusable param is reported at once as onEditNvParaResult(-1, delFlag,
     * null).
     */
    public void sendRdDelNvPara(byte delFlag, int nvId, short pptyId, long timeSign, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "RdDelNvPara, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.onEditNvParaResult((short) -1, delFlag, null);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 19;
        // The body is 7 bytes when delFlag is 3 and 15 otherwise; the extra 8 bytes match the long
        // timeSign written only in that case, so length and body stay in step.
        txFrame.dataLength = (short) ((delFlag == 0x03) ? 7 : 15);
        txFrame.body.putNvParaFlag(delFlag);
        txFrame.body.putNvParaId(nvId);
        txFrame.body.putNvParaPpty(pptyId);
        if (delFlag != 0x03) {
            txFrame.body.putNvParaTime(timeSign);
        }

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 17 request with a 7-byte body, 2000 ms timeout and 3 retry rounds; an unusable
     * param is reported as handleNvResult(-1, delFlag, null), and a real answer arrives through
     * handleNvResult too.
     */
    public void sendRdDelNv(byte delFlag, int nvId, short pptyId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "RdDelNv, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.handleNvResult((short) -1, delFlag, null);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 17;
        txFrame.dataLength = 7;
        txFrame.body.putNvFlag(delFlag);
        txFrame.body.putNvId(nvId);
        txFrame.body.putNvPpty(pptyId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 29 request with a 14-byte body at 2000 ms and 3 retry rounds; failure before
     * sending is reported as onEditMcmdResult(-1, type), the same callback the response uses.
     */
    public void sendEditMcmd(byte type, long inputs, byte userRootXr, int usrKey, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditMcmd, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.onEditMcmdResult((short) -1, type);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 29;
        txFrame.dataLength = 14;
        txFrame.body.putMcmdType(type);
        txFrame.body.putMcmdId(inputs);
        txFrame.body.putMcmdRoot(userRootXr);
        txFrame.body.putMcmdKey(usrKey);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 35 request with a 10-byte body at the default 1000 ms and one retry round; an
     * unusable param is reported as onEditAvResult(-1, addType), the callback the 35 response also
     * reaches.
     */
    public void sendEditAv(byte addType, long secondSecret, byte passWord, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAv, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.onEditAvResult((short) -1, addType);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 35;
        txFrame.dataLength = 10;
        txFrame.body.putAvType(addType);
        txFrame.body.putAvId(secondSecret);
        txFrame.body.putAvPass(passWord);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 70 request whose 14-byte body ends with the role byte; 70 gets 30 × 50 = 1500 ms
     * and 3 retry rounds. Without a usable param it only logs.
     */
    public void sendBindGw(byte addType, long gwId, int gwCode, byte userRootId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "BindGw, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 70;
        txFrame.dataLength = 14;
        txFrame.body.putBindType(addType);
        txFrame.body.putBindGwId(gwId);
        txFrame.body.putBindCode(gwCode);
        txFrame.body.putBindRole(userRootId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Same 70 request without the role byte, so the body is one byte shorter at 13 and the packet
     * 39 bytes; the answer reaches handleGwResult unless its bind type is 4.
     */
    public void sendBindGw(byte addType, long gwId, int gwCode, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "BindGw, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 70;
        txFrame.dataLength = 13;
        txFrame.body.putBindType(addType);
        txFrame.body.putBindGwId(gwId);
        txFrame.body.putBindCode(gwCode);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 19 request carrying an ExtendedPacket, sized from its contents: a size of 20 gives
     * 20 + 19 = 39 body bytes and a 65-byte packet. An unusable param is reported through
     * onEditNvParaResult, while a null exPtyData returns silently before a sequence number is
     * used.
     */
    public void sendEditNvPara(byte propType, ExtendedPacket exPtyData, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditNvPara, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.onEditNvParaResult((short) -1, propType, null);
            }
            return;
        }
        if (exPtyData == null) {
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 19;
        txFrame.dataLength = (short) (exPtyData.size + 19);
        txFrame.body.putNvParaPropType(propType);
        txFrame.body.putNvParaData(exPtyData);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 73 request with a fixed 104-byte body at the default 1000 ms and one retry round;
     * without a usable param it only logs. Replies to 73 reach onAirkissResult whether they come
     * back as a response or a broadcast.
     */
    public void sendAirkiss(byte type, SessionKeys inputs, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "zqyairkiss, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 73;
        txFrame.dataLength = 104;
        txFrame.body.putAirkissType(type);
        txFrame.body.putAirkissParams(inputs);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 35 request with a 355-byte AvInfo body, 381 bytes in all; it shares command 35 and
     * therefore the onEditAvResult callback with sendEditAv, and reports -1 there when param is
     * unusable.
     */
    public void sendAvStep(byte type, AvInfo inputs, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAv, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.onEditAvResult((short) -1, type);
            }
            return;
        }
        FileLogger.log("CommProtocol", "avstep  m_1 ");
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 35;
        txFrame.dataLength = 355;
        txFrame.body.putAvStepType(type);
        txFrame.body.putAvInfo(inputs);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -56 request with a 5-byte body; -56 is in neither table, so it gets 1000 ms and one
     * retry round. A -56 answer whose type is not 4 reaches handleCsArray as a one-element array.
     */
    public void sendEditCsInfo(byte inputNum, CsInfo inputs, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -56;
        txFrame.dataLength = 5;
        txFrame.body.putCsType(inputNum);
        txFrame.body.putCsInfo(inputs);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 16 request with a 317-byte GwCp body, 2000 ms and 3 retry rounds; an unusable param
     * is reported as onEditGwResult(-1, addType, null).
     */
    public void sendEditGw(byte addType, GwCp inputs, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditGw, BaseParam is null,dst ip is null");
            if (delegate != null) {
                delegate.onEditGwResult((short) -1, addType, null);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 16;
        txFrame.dataLength = 317;
        txFrame.body.putGwType(addType);
        txFrame.body.putGwCp(inputs);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 29 request with a 365-byte body (391 bytes in all) holding the CmdSender and its
     * serial number; it shares command 29 with sendEditMcmd, so both answers reach
     * onEditMcmdResult.
     */
    public void sendMcmdStep(byte type, CmdSender inputs, int cmdSerialNum, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditMcmd, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.onEditMcmdResult((short) -1, type);
            }
            return;
        }
        FileLogger.log("CommProtocol", "mcmdstep  m_1 ");
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 29;
        txFrame.dataLength = 365;
        txFrame.body.putMcmdStepType(type);
        txFrame.body.putCmdSender(inputs);
        txFrame.body.putMcmdSerial(cmdSerialNum);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 26 request with a 1-byte body at 30 × 50 = 1500 ms. The literal retry flag 1 equals
     * what cmdFlag returns for 26; the answer reaches handleNArray.
     */
    public void sendGetDataVersion(byte addType, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetDataVersion, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 26;
        txFrame.dataLength = 1;
        txFrame.body.putDataVersionType(addType);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), (byte) 1, param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 lock request with a 49-byte body; the timeout follows subCmd, so 5 gives 2500
     * ms and 3 gives 1500 ms, and -55 always gets 3 retry rounds. The answer is routed by the lock
     * sub-command in RxHandler.
     */
    public void sendLockEntry(byte subCmd, short id, UserRecord entry, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 49;
        txFrame.body.putLockEntrySubCmd(subCmd);
        txFrame.body.putLockEntryId(id);
        txFrame.body.putLockEntry(entry);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, subCmd), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 lock request with a 40-byte AuthBlock body; timeout follows subCmd as in
     * sendLockEntry, and the answer is routed by the sub-command echoed in the response.
     */
    public void sendLockRecord(byte subCmd, short id, AuthBlock record, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 40;
        txFrame.body.putLockRecordSubCmd(subCmd);
        txFrame.body.putLockRecordId(id);
        txFrame.body.putLockRecord(record);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, subCmd), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 lock request with a 27-byte CardUser body; the subCmd passed in also selects
     * the retry timeout, for example 7 gives 2500 ms and 4 gives 1500 ms.
     */
    public void sendLockItem(byte subCmd, short id, CardUser item, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 27;
        txFrame.body.putLockItemSubCmd(subCmd);
        txFrame.body.putLockItemId(id);
        txFrame.body.putLockItem(item);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, subCmd), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 lock request with a 27-byte FingerRecord body; as with the other lock senders,
     * a missing param or socket address is only logged.
     */
    public void sendLockInfo(byte subCmd, short id, FingerRecord info, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 27;
        txFrame.body.putLockInfoSubCmd(subCmd);
        txFrame.body.putLockInfoId(id);
        txFrame.body.putLockInfo(info);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, subCmd), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 17 request with a 168-byte body, 2000 ms and 3 retry rounds; an unusable param is
     * reported as handleNvResult(-1, type, null).
     */
    public void sendEditNv(byte type, short pptyId, NvControlPoint inputs, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditNv, BaseParam is null, dst ip is null");
            if (delegate != null) {
                delegate.handleNvResult((short) -1, type, null);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 17;
        txFrame.dataLength = 168;
        txFrame.body.putNvInfoType(type);
        txFrame.body.putNvInfo(inputs);
        txFrame.body.putNvInfoPpty(pptyId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 lock data request: sub-command 1 carries the content in a 6-byte body,
     * sub-command 2 sends only sub-command and id in 3 bytes. Both sub-commands fall outside the
     * 2500 ms set, so the timeout is 1500 ms.
     */
    public void sendLockData(byte subCmd, short id, byte[] content, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        if (subCmd == 1) {
            txFrame.dataLength = 6;
            txFrame.body.putLockDataSubCmd(subCmd);
            txFrame.body.putLockDataId(id);
            txFrame.body.putLockData(content);
        } else if (subCmd == 2) {
            txFrame.dataLength = 3;
            txFrame.body.putLockDataSubCmd(subCmd);
            txFrame.body.putLockDataId(id);
        }

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, subCmd), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 71 request whose 36-byte body starts with a random key byte followed by content
     * encoded with that key; 71 gets 1500 ms and 3 retry rounds, and the answer reaches
     * handleIntResult.
     */
    public void sendGetCheckCode(byte codeFlag, byte[] content, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetCheckCode, BaseParam is null, dst ip is null");
            return;
        }

        // Math.random() * 0xff is below 255, so the narrowing gives a key byte from 0 to 254.
        byte rand_key = (byte) (Math.random() * 0xff);
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.kind = 71;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.dataLength = 36;
        txFrame.body.putCheckCodeKey(rand_key);
        txFrame.body.putCheckCodeFlag(codeFlag);
        txFrame.body.putCheckCodeUserId(param.userId);
        txFrame.body.putCheckCodeContent(content);

        byte[] data = txFrame.serialize();
        // encrypt the payload that follows the key byte
        byte[] tmpArray = new byte[35];
        // The body begins at offset 26 with the key byte, so offsets 27 to 61 are the other 35
        // body bytes (36 − 1); the key byte itself is left unencoded.
        for (int i = 0; i < tmpArray.length; i++) {
            tmpArray[i] = data[27 + i];
        }
        // The encoded bytes in tmpArray are then copied back over offsets 27 to 61 of data before
        // the packet is built, so the queued frame and every retransmission carry the encoded
        // form.
        CommEncrypt.EncodeBuf(tmpArray, (short) tmpArray.length, rand_key);
        for (int i = 0; i < tmpArray.length; i++) {
            data[27 + i] = tmpArray[i];
        }

        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 22 request with a 14-byte body; 22 is not in the timeout table, so 1000 ms, but it
     * gets 3 retry rounds. The answer reaches handleRawResult.
     */
    public void sendFetchData(int fetchNum, int targetLength, int acceptLength, short fetchStatus, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchData, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 22;
        txFrame.dataLength = 14;
        txFrame.body.putFetchNum(fetchNum);
        txFrame.body.putFetchTarget(targetLength);
        txFrame.body.putFetchAccepted(acceptLength);
        txFrame.body.putFetchStatus(fetchStatus);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 31 request with a 20-byte body at 1500 ms and 3 retry rounds; the answer carries
     * the bind list to onChangeGwAdminResult.
     */
    public void sendReadGwBindList(int type, long begin, long next, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "ReadGwBind, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 31;
        txFrame.dataLength = 20;
        txFrame.body.putGwBindListType(type);
        txFrame.body.putGwBindListBegin(begin);
        txFrame.body.putGwBindListNext(next);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 70 request with sub-command 4 and a 5-byte body; answers whose bind type is 4 go to
     * handleBindArray instead of handleGwResult.
     */
    public void sendReadGwBind(int gwId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "ReadGwBind, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 70;
        txFrame.dataLength = 5;
        txFrame.body.putGwBindSubCmd((byte) 4);
        txFrame.body.putGwBindId(gwId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -92 request with a 12-byte body at 1500 ms and 3 retry rounds; the answer reaches
     * onEditGwParamsResult.
     */
    public void sendEditGwParams(int first, short firstLen, int second, short secondLen, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -92;
        txFrame.dataLength = 12;
        txFrame.body.putGwParamsFirst(first);
        txFrame.body.putGwParamsFirstLen(firstLen);
        txFrame.body.putGwParamsSecond(second);
        txFrame.body.putGwParamsSecondLen(secondLen);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 64 request with a 6-byte body; 64 gets the default 1000 ms but 2 retry rounds, and
     * the answer reaches handleShortByteResult.
     */
    public void sendGetTmWip(int fromTime, short maxLength, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetTmWip, BaseParam is null, dst ip  is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 64;
        txFrame.dataLength = 6;
        txFrame.body.putTmWipFrom(fromTime);
        txFrame.body.putTmWipMax(maxLength);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 19 request with sub-command 6 and a 19-byte body at 2000 ms and 3 rounds; 19
     * answers of type 6 go to handleParaResult rather than onEditNvParaResult. The short length is
     * widened to int for the body.
     */
    public void sendGeneraParaContent(int id, short pptyId, short index, long time, short length, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GeneraParaContent, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 19;
        txFrame.dataLength = 19;
        txFrame.body.putParaContentSubCmd((byte) 6);
        txFrame.body.putParaContentId(id);
        txFrame.body.putParaContentPpty(pptyId);
        txFrame.body.putParaContentIndex(index);
        txFrame.body.putParaContentTime(time);
        txFrame.body.putParaContentLength((int) length);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 27 request with a 12-byte body at 1500 ms and 3 retry rounds; the answer reaches
     * handleIntCodeResult.
     */
    public void sendRequestShareCode(long gwId, int type, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "RequestShareCode, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 27;
        txFrame.dataLength = 12;
        txFrame.body.putShareCodeType(type);
        txFrame.body.putShareCodeGwId(gwId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 21 fetch-ready request of type 1 with a 10-byte body; 21 gets 50 × 50 = 2500 ms and
     * 3 retry rounds, and a 12-byte answer reaches handleBulkResult with no list data.
     */
    public void sendFetchReadyGwCp(long recordId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchReadyGwCp, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 21;
        txFrame.dataLength = 10;
        txFrame.body.putFetchGwCpType((short) 1);
        txFrame.body.putFetchGwCpId(recordId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 30 request carrying user id and three password arrays in a 78-byte body, sent
     * without the key-byte encoding used by the login-style requests; 1000 ms and one retry round.
     */
    public void sendChangeUserPass(long userId, byte[] oldPass, byte[] newPass, byte[] conPass, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "ChangeUserPass, BaseParam is null,or dst ip is null");
            return;
        }
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 30;
        txFrame.dataLength = 78;
        txFrame.body.putUserId(userId);
        txFrame.body.putOldPass(oldPass);
        txFrame.body.putNewPass(newPass);
        txFrame.body.putConfirmPass(conPass);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Sends a -96 request directly through the socket instead of txQueue, with timeout and flags
     * of 0, so it is never retried and never matched as a response; replies reach handleScanResult
     * through the broadcast branch of RxHandler.
     */
    public void sendScanDasIp(CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "ScanDasIP, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.kind = -96;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.dataLength = 0;

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build((short) 0, (byte) 0, param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        transport.send(newFrame);
    }

    /**
     * Retransmits a queued packet exactly as it now stands in its buffer, including any sequence
     * byte RetryTimerTask has just bumped; the GwId is decoded from offsets 10 to 13 only for the
     * log line.
     */
    public void onSendTimeOut(Packet frame) {
        if (logEnabled) {
            int gwId = 0;
            for (int i = 0; i < 4; i++) {
                gwId |= ((frame.data[i + 10] & 0xFF) << (i * 8));
            }
            FileLogger.log("CommProtocol", "didSendTimeOut, retry cmd:0x" + Integer.toHexString(frame.data[18] & 0xFF)
                    + ",GwId:" + gwId);
        }
        transport.send(frame);
    }

    /**
     * Queues a -55 request with a 3-byte body; the timeout is computed with sub-command 13, giving
     * 1500 ms whatever subCmd is, with 3 retry rounds.
     */
    public void sendLockCommand(short id, byte subCmd, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 3;
        txFrame.body.putLockCommandSubCmd(subCmd);
        txFrame.body.putLockCommandId(id);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 23 and a 13-byte body at 1500 ms; the answer with
     * sub-command 23 reaches onLockSubCmd23Result.
     */
    public void sendLockSubCmd23(short id, byte length, byte[] content, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 13;
        txFrame.body.putLock23SubCmd((byte) 23);
        txFrame.body.putLock23Id(id);
        txFrame.body.putLock23Length(length);
        txFrame.body.putLock23Data(content);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -62 request with a 10-byte body at 1000 ms and 2 retry rounds, logging the slot
     * used; an unusable param is reported through handleStateResult2 only when param is non-null,
     * since its gwId is passed along.
     */
    public void sendSetNvDataDn(short id, long value, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "SetNvDataDn, BaseParam is null, dst ip is null");
            if (delegate != null && param != null) {
                delegate.handleStateResult2((short) -1, param.gwId, (byte) 0, (byte) 0, null);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -62;
        txFrame.dataLength = 10;
        txFrame.body.putNvDataDnId(id);
        txFrame.body.putNvDataDnValue(value);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);

        int index = txQueue.send(newFrame, (byte) 0);
        FileLogger.log("CommProtocol", "SetNvDataDn, push_i:" + index);
    }

    /**
     * Queues a -64 request whose body is chNumber + 2 bytes: 8 channels give 10 body bytes and 36
     * in all. An unusable param with a non-null value is reported through
     * onChOperateChannelResult, which -64 replies also reach as response or broadcast.
     */
    public void sendChOperateChannel(short chNumber, DataChunk inputs, CommandParams param) {
        if (param == null || param.socketPort == 0 || param.socketIp == 0) {
            FileLogger.log("CommProtocol", "ChOperateChannel, BaseParam is null, dst ip is null");
            if (delegate != null && param != null) {
                delegate.onChOperateChannelResult((short) -1, param.gwId);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -64;
        txFrame.dataLength = (short) (chNumber + 2);
        txFrame.body.putChNumber(chNumber);
        txFrame.body.putChInputs(inputs, chNumber);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 21 fetch-ready request with only the 2-byte type, 2500 ms and 3 retry rounds.
     */
    public void sendFetchReadyXxType(short subCmd, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchReadyXxType, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 21;
        txFrame.dataLength = 2;
        txFrame.body.putFetchXxType(subCmd);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 16 and a 15-byte body; the timeout is computed with
     * 13, so it gets 1500 ms, and the answer reaches onLockOperationResult.
     */
    public void sendLockSubCmd16(short id, short index, byte length, byte[] content, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 15;
        txFrame.body.putLock16SubCmd((byte) 16);
        txFrame.body.putLock16Id(id);
        txFrame.body.putLock16Index(index);
        txFrame.body.putLock16Length(length);
        txFrame.body.putLock16Data(content);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -63 request with a 14-byte body at 2000 ms and 3 retry rounds; the answer reaches
     * onChLearnReadyResult.
     */
    public void sendSetChLearnReady(short chNo, short type, long time, short code, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "SetChLearnReady, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -63;
        txFrame.dataLength = 14;
        txFrame.body.putChLearnNo(chNo);
        txFrame.body.putChLearnType(type);
        txFrame.body.putChLearnTime(time);
        txFrame.body.putChLearnCode(code);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -127 frame with a 2-byte body, using the caller's sn instead of advancing serialNo;
     * -127 broadcasts pass their width to handleStateResult, so that value can be sent back here.
     * Timeout 1000 ms, one retry round.
     */
    public void sendGetNvDataUp(short pptSet, short sn, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetNvDataUp, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = sn;
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -127;
        txFrame.dataLength = 2;
        txFrame.body.putNvDataUpSet(pptSet);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 22 and a 21-byte body holding the two arrays; 1500 ms,
     * and the answer reaches onLockEditAdmPwResult.
     */
    public void sendLockSubCmd22(short id, byte[] first, byte[] second, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 21;
        txFrame.body.putLock22SubCmd((byte) 22);
        txFrame.body.putLock22Id(id);
        txFrame.body.putLock22First(first);
        txFrame.body.putLock22Second(second);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 65 request whose body is maxLength × 4 + 2 bytes, one int per time plus the count:
     * maxLength 3 gives 14 body bytes and 40 in all. 1000 ms, 2 retry rounds.
     */
    public void sendGetGwWip(short maxLength, int[] fromTime, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetGwWip, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 65;
        // The caller must pass at least maxLength entries in fromTime, since the length is
        // computed from maxLength, not from the array.
        txFrame.dataLength = (short) (maxLength * 4 + 2);
        txFrame.body.putGwWipMax(maxLength);
        txFrame.body.putGwWipTimes(fromTime);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * true schedules a new RetryTimerTask with no delay and a 2 ms period; false cancels and
     * forgets both the timer and its task.
     */
    public void setTimerEnabled(boolean enabled) {
        if (enabled) {
            timer = new Timer();
            timerTask = new RetryTimerTask();
            timer.schedule(timerTask, 0L, 2L);
        } else if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Receive path for each datagram from UdpSocket: drops repeats, marks responses to queued
     * requests, copies the bytes into rxBuffers and posts the slot to RxHandler. A length of 0 or
     * less is only logged.
     */
    @Override
    public void onReceive(byte[] data, int length, String ip, int port) {
        if (length > 0) {
            if (length > 20) {
                if (logEnabled)
                    FileLogger.log("CommProtocol", "judge didReceive frame, cmd:0x" + Integer.toHexString(data[18] & 0xFF)
                            + "  sn:" + data[19]);
            } else if (logEnabled) {
                FileLogger.log("CommProtocol", "didReceive" + " head:" + (System.currentTimeMillis() % 1000L) + "ms");
            }

            // Frames of 20 bytes or fewer lack the offsets compared below, so they skip both
            // checks and are always posted with arg1 0, as broadcasts.
            boolean hasHeader = length > 20 && data.length > 20;

            // drop frames already held in the receive buffers
            for (byte i = 0; hasHeader && i < rxBuffers.count; ++i) {
                Frame item = rxBuffers.slots[i];
                if (item != null && item.data != null && item.data.length > 20 && item.data[10] == data[10]
                        && item.data[11] == data[11] && item.data[12] == data[12] && item.data[13] == data[13]
                        && item.data[18] == data[18] && item.data[19] == data[19] && item.data[20] == data[20]) {
                    FileLogger.log("CommProtocol", "repeat frame,cmd:0x" + Integer.toHexString(data[18] & 0xFF));
                    return;
                }
            }

            // response frame or broadcast frame
            Packet[] packets = txQueue.getPackets();
            int isResponse = 0;
            // A response is the first queued packet with the same bytes at 18, 19 and 20;
            // keepPendingFrame sees the request before resetPacket clears its slot, since it may
            // keep that Packet as pendingFrame.
            for (byte i = 0; hasHeader && i < txQueue.getSize(); ++i) {
                if (packets[i] != null && packets[i].length > 0 && packets[i].data != null
                        && packets[i].data[18] == data[18] && packets[i].data[19] == data[19] && packets[i].data[20] == data[20]) {
                    FileLogger.log("CommProtocol", "judge response frame, cmd:0x" + Integer.toHexString(packets[i].data[18] & 0xFF)
                            + "  sn:" + (int) packets[i].data[19]);
                    keepPendingFrame(packets[i], data);
                    txQueue.resetPacket(i);
                    isResponse = 1;
                    break;
                }
            }

            // Copies at most length bytes, and no more than data holds, into a Frame sized by
            // length, so the stored copy no longer depends on the caller's array.
            Frame response = new Frame(length);
            for (int i = 0; i < length && i < data.length; i++) {
                response.data[i] = data[i];
            }

            // push returns the slot index, which travels as Message.what so RxHandler can read the
            // copy back from rxBuffers.
            int index = rxBuffers.push(response);
            // The parser thread is rebuilt when it was never created, was quit by release(), or
            // has died, so the message below always has a live Looper.
            if (rxThread == null || !rxThread.isAlive()) {
                FileLogger.log("CommProtocol", "Cmd parser is die");
                if (rxThread != null) {
                    rxThread.interrupt();
                }

                rxThread = new HandlerThread("UdpRxHandleThread");
                rxThread.start();
                rxHandler = new RxHandler(rxThread.getLooper());
            }
            // arg1 carries the response mark that RxHandler tests; obj carries the sender's
            // address as an Endpoint, which the -96 and 117 broadcasts hand to the delegate.
            Message msg = rxHandler.obtainMessage(index);
            msg.arg1 = isResponse;
            msg.arg2 = 0;
            msg.obj = new Endpoint(NetworkUtils.ipToInt(ip), (short) port);
            rxHandler.sendMessage(msg);

            FileLogger.log("CommProtocol", "ReceiveData, Push buf index:" + index);
        } else {
            FileLogger.log("CommProtocol", "didReceive error");
        }
    }

    /**
     * Queues a 66 request whose 59-byte body starts with a random key byte followed by the user
     * id, account, password and code, encoded with that key; 1500 ms and 3 retry rounds, answer to
     * onUserRegisterResult.
     */
    public void sendUserRegister(byte[] account, byte[] password, int code, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "UserRegister, BaseParam is null, dst ip is null");
            return;
        }

        byte rand_key = (byte) (Math.random() * 0xff);
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.kind = 66;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.dataLength = 59;
        txFrame.body.putRegisterKey(rand_key);
        txFrame.body.putRegisterUserId(param.userId);
        txFrame.body.putRegisterAccount(account);
        txFrame.body.putRegisterPass(password);
        txFrame.body.putRegisterCode(code);

        byte[] data = txFrame.serialize();
        // encrypt the payload that follows the key byte
        byte[] tmpArray = new byte[58];
        // The 58 bytes after the key byte, offsets 27 to 84, are encoded as a block and written
        // back in place.
        for (int i = 0; i < tmpArray.length; i++) {
            tmpArray[i] = data[27 + i];
        }
        CommEncrypt.EncodeBuf(tmpArray, (short) tmpArray.length, rand_key);
        for (int i = 0; i < tmpArray.length; i++) {
            data[27 + i] = tmpArray[i];
        }

        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 68 request: a random key byte and the two 16-byte-named arrays in a 51-byte body,
     * the last 50 bytes encoded. Unlike most senders it passes 1 as the second argument of
     * txQueue.send; the answer reaches handleLongResult.
     */
    public void sendLogin(byte[] acc16_Key, byte[] passwd16_Key, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "Login, BaseParam is null, dst ip is null");
            return;
        }

        byte rand_key = (byte) (Math.random() * 0xff);
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 68;
        txFrame.dataLength = 51;
        txFrame.body.putLoginKey(rand_key);
        txFrame.body.putLoginAccount(acc16_Key);
        txFrame.body.putLoginPass(passwd16_Key);

        byte[] data = txFrame.serialize();
        // encrypt the payload that follows the key byte
        byte[] tmpArray = new byte[50];
        // Offsets 27 to 76 are the 50 body bytes after the key byte (51 − 1).
        for (int i = 0; i < tmpArray.length; ++i) {
            tmpArray[i] = data[27 + i];
        }
        CommEncrypt.EncodeBuf(tmpArray, (short) tmpArray.length, rand_key);

        for (int i = 0; i < tmpArray.length; ++i) {
            data[27 + i] = tmpArray[i];
        }

        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 1);
    }

    /**
     * Queues a -61 request whose body is one count byte plus two bytes per id: pkgType 5 gives 11
     * body bytes. Returns false without queuing when param is unusable and true once queued; 1000
     * ms and 2 retry rounds.
     */
    public boolean sendGetNvDataRd(byte pkgType, short[] streamIds, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetNvDataRd, BaseParam is null, dst ip is null");
            return false;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -61;
        // pkgType is both the count written to the body and the number of ids sized here, so
        // streamIds must hold at least that many.
        txFrame.dataLength = (short) (pkgType * 2 + 1);
        txFrame.body.putNvDataRdCount(pkgType);
        txFrame.body.putNvDataRdIds(streamIds);

        FileLogger.log("CommProtocol", "GetNvDataRd, GwId:" + param.gwId + ",LicCode:" + (int) param.licCode + ",Sn:" + (int) txFrame.width);
        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);

        return true;
    }

    /**
     * Stops the socket first so no new datagrams arrive, then cancels the timer, empties both
     * buffers and quits the parser thread; start() can bring the socket and timer back afterwards.
     */
    public void release() {
        if (transport != null) {
            transport.stop();
            transport = null;
        }
        setTimerEnabled(false);
        clearRxTxBuf();
        if (rxThread != null) {
            rxThread.quit();
            rxThread = null;
        }
    }

    /**
     * Queues a 33 request with sub-command 4 and a 2-byte body; 33 answers whose alias type is 4
     * go to handleNvArrayResult rather than onEditAliNvResult.
     */
    public void sendEditAliasType(byte addType, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 33;
        txFrame.dataLength = 2;
        txFrame.body.putAliasTypeSubCmd((byte) 4);
        txFrame.body.putAliasTypeValue(addType);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 20 request with a 4-byte body at 2000 ms and 3 retry rounds; the answer reaches
     * onGetNewNvIdResult.
     */
    public void sendGetNewNvId(int typeNo, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetNewNvId, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 20;
        txFrame.dataLength = 4;
        txFrame.body.putNewNvIdType(typeNo);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 21 fetch-ready request of type 3 with an 8-byte body; 2500 ms and 3 retry rounds
     * like the other 21 requests.
     */
    public void sendFetchReadyNvPara(int nvId, short pptyId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchReadyNvPara, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 21;
        txFrame.dataLength = 8;
        txFrame.body.putFetchNvParaType((short) 3);
        txFrame.body.putFetchNvParaId(nvId);
        txFrame.body.putFetchNvParaPpty(pptyId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 28 request with a 12-byte body; 28 gets 50 × 50 = 2500 ms and 3 retry rounds, and
     * the answer reaches onBindGwWithShareCodeResult.
     */
    public void sendBindGwWithShareCode(long shareCode, int identityId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "BindGwWithShareCode, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 28;
        txFrame.dataLength = 12;
        txFrame.body.putShareBindCode(shareCode);
        txFrame.body.putShareBindId(identityId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 21 fetch-ready request of type 12 with a 10-byte body and the 2500 ms timeout of
     * command 21.
     */
    public void sendFetchReadyMcmdCp(long recordId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchReadyMcmdCp, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 21;
        txFrame.dataLength = 10;
        txFrame.body.putFetchMcmdCpType((short) 12);
        txFrame.body.putFetchMcmdCpId(recordId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 69 request with an empty body; the timeout is computed for command 0, so the
     * default 1000 ms, while cmdFlag(69) gives 3 retry rounds. The length 26 is the header alone.
     */
    public void sendLogout(CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "Logout, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 69;
        txFrame.dataLength = 0;

        byte[] data = txFrame.serialize();

        Packet newFrame = Packet.build(retryTimeout((byte) 0, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -54 request with a 5-byte body whose last value is always 0; -54 ignores the
     * sub-command in retryTimeout, so 2000 ms, with 3 retry rounds.
     */
    public void sendLockControl(short id, byte subCmd, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -54;
        txFrame.dataLength = 5;
        txFrame.body.putLockControlSubCmd(subCmd);
        txFrame.body.putLockControlId(id);
        txFrame.body.putLockControlValue((short) 0);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -60 request with a 2-byte body at 2000 ms and 3 retry rounds; the answer reaches
     * handleWarnRecords.
     */
    public void sendReadWarnRec(short avNum, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "ReadWarnRec, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -60;
        txFrame.dataLength = 2;
        txFrame.body.putWarnRecCount(avNum);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -128 frame with the caller's sn rather than a new sequence number; -128 broadcasts
     * pass their width to handleRecordResult, so that value can be echoed here. 2000 ms and 3
     * retry rounds.
     */
    public void sendSetChLearnResult(short result, short sn, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "SetChLearnResult, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = sn;
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -128;
        txFrame.dataLength = 2;
        txFrame.body.putChLearnResult(result);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 72 request laid out like sendUserRegister: key byte, then 58 encoded bytes; 1500
     * ms, 3 retry rounds, answer to onPasswordResetResult.
     */
    public void sendPasswordReset(byte[] account, byte[] password, int code, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "PasswordReset, BaseParam is null, dst ip is null");
            return;
        }

        byte rand_key = (byte) (Math.random() * 0xff);
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.kind = 72;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.dataLength = 59;
        txFrame.body.putResetKey(rand_key);
        txFrame.body.putResetUserId(param.userId);
        txFrame.body.putResetAccount(account);
        txFrame.body.putResetPass(password);
        txFrame.body.putResetCode(code);

        byte[] data = txFrame.serialize();
        // encrypt the payload that follows the key byte
        byte[] tmpArray = new byte[58];
        // The 58 bytes after the key byte, offsets 27 to 84, are encoded and written back.
        for (int i = 0; i < tmpArray.length; i++) {
            tmpArray[i] = data[27 + i];
        }
        CommEncrypt.EncodeBuf(tmpArray, (short) tmpArray.length, rand_key);
        for (int i = 0; i < tmpArray.length; i++) {
            data[27 + i] = tmpArray[i];
        }

        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues an 80 request laid out like sendLogin, key byte plus 50 encoded bytes, and likewise
     * passes 1 to txQueue.send; 80 gets 1000 ms and one retry round, and the answer reaches
     * onCancellationResult.
     */
    public void sendCancellation(byte[] acc16_Key, byte[] passwd16_Key, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "Cancellation, BaseParam is null, dst ip is null");
            return;
        }

        byte rand_key = (byte) (Math.random() * 0xff);
        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 80;
        txFrame.dataLength = 51;
        txFrame.body.putCancelKey(rand_key);
        txFrame.body.putCancelAccount(acc16_Key);
        txFrame.body.putCancelPass(passwd16_Key);

        byte[] data = txFrame.serialize();
        // encrypt the payload that follows the key byte
        byte[] tmpArray = new byte[50];
        // Offsets 27 to 76, the 50 bytes after the key byte, are encoded as one block.
        for (int i = 0; i < tmpArray.length; i++) {
            tmpArray[i] = data[27 + i];
        }
        CommEncrypt.EncodeBuf(tmpArray, (short) tmpArray.length, rand_key);
        for (int i = 0; i < tmpArray.length; ++i) {
            data[27 + i] = tmpArray[i];
        }

        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 1);
    }

    /**
     * Empties both queues, so outstanding requests are no longer retried or matched and unparsed
     * datagrams are discarded; RxHandler logs and skips a posted slot whose data is then null.
     */
    public void clearRxTxBuf() {
        FileLogger.log("CommProtocol", "ClearRxTxBuf");
        if (txQueue != null) {
            txQueue.clear();
        }
        if (rxBuffers != null) {
            rxBuffers.clear();
        }
    }

    /**
     * Queues a 21 fetch-ready request of type 2 with a 6-byte body and the 2500 ms timeout of
     * command 21.
     */
    public void sendFetchReadyNvCp(int cType, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchReadyNvCp, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 21;
        txFrame.dataLength = 6;
        txFrame.body.putFetchNvCpType((short) 2);
        txFrame.body.putFetchNvCpId(cType);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 21 fetch-ready request of type 13 with a 10-byte body; a 12-byte answer is passed
     * on without list data.
     */
    public void sendFetchReadyAvCp(long avId, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchReadyAvCp, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 21;
        txFrame.dataLength = 10;
        txFrame.body.putFetchAvCpType((short) 13);
        txFrame.body.putFetchAvCpId(avId);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -89 request with an empty body at 1500 ms and 3 retry rounds; the answer reaches
     * handleSimpleResult.
     */
    public void sendGetGwWifiState(CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "GetGwWifiState, BaseParam is null,, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -89;
        txFrame.dataLength = 0;

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -58 request with a 2-byte body at 2000 ms and 3 retry rounds; the answer reaches
     * handleSensorResult.
     */
    public void sendReadSensorStates(short avNum, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "ReadSensorStates, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -58;
        txFrame.dataLength = 2;
        txFrame.body.putSensorStatesNo(avNum);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -126 frame carrying the caller's sn, which -126 broadcasts hand to
     * handleTimedResult as width; 1000 ms and one retry round.
     */
    public void sendSetRpWrSvrResult(short result, short sn, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "SetRpWrSvrResult, BaseParam is null,dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = sn;
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -126;
        txFrame.dataLength = 2;
        txFrame.body.putRpWrSvrResult(result);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Requires transport to exist; release() sets it to null until start() builds a new one.
     */
    public short getTransportPort() {
        return transport.port;
    }

    /**
     * Queues a 23 request with a 4-byte body; 23 gets the default 1000 ms but 3 retry rounds, and
     * the answer reaches onFetchCompleteResult.
     */
    public void sendFetchComplete(int targetLength, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FetchComplete, BaseParam is null, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 23;
        txFrame.dataLength = 4;
        txFrame.body.putFetchCompleteLength(targetLength);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -57 request with an empty body at the default 1000 ms and one retry round; the
     * answer reaches onFirmwareUpdateResult.
     */
    public void sendFirmwareUpdate(CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "FirmwareUpdate, BaseParam is null,, dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -57;
        txFrame.dataLength = 0;

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -56 query with type 4 and a 3-byte body; -56 answers of type 4 go to handleCsState
     * rather than handleCsArray.
     */
    public void sendReadCsInfo(short devKey, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -56;
        txFrame.dataLength = 3;
        txFrame.body.putCsQuery((byte) 4, devKey);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 12 and a 5-byte body; 12 is outside the 2500 ms set,
     * so 1500 ms, and the answer reaches handleCardArray.
     */
    public void sendLockSubCmd12(short id, short value, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 5;
        txFrame.body.putLock12SubCmd((byte) 12);
        txFrame.body.putLock12Id(id);
        txFrame.body.putLock12Value(value);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 12), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Requeues the remembered request with a timeout and retry flag computed again from its
     * current command byte, which may have become 0xFF. pendingFrame is not cleared, so each call
     * queues the same Packet again.
     */
    public void resendTmpFrame() {
        if (pendingFrame != null) {
            FileLogger.log("CommProtocol", "resendTmpFrame");
            byte command = pendingFrame.data[18];
            pendingFrame.setTimeout(retryTimeout(command, (byte) 0));
            pendingFrame.flags = cmdFlag(command);
            txQueue.send(pendingFrame, (byte) 0);
        }
    }

    /**
     * Queues a 16 request with sub-command 4 and a 5-byte body; an unusable param is reported as
     * onEditGwResult(-1, 4, null).
     */
    public void sendEditGwType(int gwType, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditGw, BaseParam is null,dst ip is null");
            if (delegate != null) {
                delegate.onEditGwResult((short) -1, (byte) 4, null);
            }
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 16;
        txFrame.dataLength = 5;
        txFrame.body.putGwTypeSubCmd((byte) 4);
        txFrame.body.putGwTypeValue(gwType);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a 32 request of type 4 with a 1-byte body at 1000 ms and one retry round; 32 answers
     * of type 4 go to handleAliIdArray.
     */
    public void sendAliasRequest(CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = 32;
        txFrame.dataLength = 1;
        txFrame.body.putAliasRequestType((byte) 4);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 0), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 17 and a 3-byte body at 1500 ms; the answer reaches
     * handleBytesResult.
     */
    public void sendLockSubCmd17(short id, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 3;
        txFrame.body.putLock17SubCmd((byte) 17);
        txFrame.body.putLock17Id(id);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 13 and a 5-byte body at 1500 ms; the answer reaches
     * handlePwArray.
     */
    public void sendLockSubCmd13(short id, short value, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 5;
        txFrame.body.putLock13SubCmd((byte) 13);
        txFrame.body.putLock13Id(id);
        txFrame.body.putLock13Value(value);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 14 and a 5-byte body; the answer reaches
     * handleAppArray.
     */
    public void sendLockSubCmd14(short id, short value, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 5;
        txFrame.body.putLock14SubCmd((byte) 14);
        txFrame.body.putLock14Id(id);
        txFrame.body.putLock14Value(value);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 21 and a 5-byte body; the answer reaches
     * handleFingerArray.
     */
    public void sendLockSubCmd21(short id, short value, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 5;
        txFrame.body.putLock21SubCmd((byte) 21);
        txFrame.body.putLock21Id(id);
        txFrame.body.putLock21Value(value);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Queues a -55 request with sub-command 15 and a 5-byte body; the answer reaches
     * handleRecArray.
     */
    public void sendLockSubCmd15(short id, short value, CommandParams param) {
        if (param == null || param.socketIp == 0 || param.socketPort == 0) {
            FileLogger.log("CommProtocol", "EditAliId, BaseParam is null,or dst ip is null");
            return;
        }

        txFrame.sourceId = param.sourceId;
        txFrame.targetIp = param.targetIp;
        txFrame.targetPort = param.targetPort;
        txFrame.gwId = param.gwId;
        txFrame.userId = param.userId;
        txFrame.width = (short) (serialNo += 3);
        txFrame.height = param.licCode;
        txFrame.format = param.cp;
        txFrame.kind = -55;
        txFrame.dataLength = 5;
        txFrame.body.putLock15SubCmd((byte) 15);
        txFrame.body.putLock15Id(id);
        txFrame.body.putLock15Value(value);

        byte[] data = txFrame.serialize();
        Packet newFrame = Packet.build(retryTimeout(txFrame.kind, (byte) 13), cmdFlag(txFrame.kind), param.socketIp, param.socketPort, txFrame.dataLength + 26, data);
        txQueue.send(newFrame, (byte) 0);
    }

    /**
     * Retry clock run by the Timer every 2 ms: ackNo is a per-packet tick countdown, seqNo the
     * value it is reloaded to, and flags the retry rounds left.
     */
    class RetryTimerTask extends TimerTask {
        private Packet currentFrame;

        /**
         * Walks the queue each tick and returns after the first retransmission, so at most one
         * packet is resent per tick and packets later in the queue skip that tick.
         */
        @Override
        public void run() {
            if (txQueue.getSize() > 0) {
                for (byte pointer = 0; pointer < txQueue.getSize(); ++pointer) {
                    currentFrame = txQueue.getPacket(pointer);
                    // A running countdown loses one tick; ackNo equal to seqNo − 1 means this is
                    // the first tick after a reload, which is when the packet is resent. Example
                    // with seqNo 40: reload to 40, next tick 39 triggers the resend.
                    if (currentFrame.ackNo > 0) {
                        currentFrame.ackNo--;
                        if (currentFrame.ackNo == currentFrame.seqNo - 1) {
                            FileLogger.log("CommProtocol", "judge i:" + pointer
                                    + "  cmd:" + Integer.toHexString(currentFrame.data[18] & 0xFF)
                                    + "  sn:" + (int) currentFrame.data[19]);
                            // Before the resend, offset 19 is bumped when offset 23 is 0, at most
                            // 2 rounds remain and the command is not -95; a reply must then carry
                            // the new byte to match in onReceive.
                            if ((currentFrame.data[23] == 0) && currentFrame.flags <= 2
                                    && (currentFrame.data[18] != -95))
                                currentFrame.data[19]++;
                            onSendTimeOut(currentFrame);
                            return;
                        }
                        // Reaching 1 with no rounds left ends the packet: the failure is reported
                        // and ackNo set to 0, and with flags also 0 neither branch touches the
                        // slot again.
                        if (currentFrame.ackNo == 1 && currentFrame.flags == 0) {
                            if (currentFrame.length > 0)
                                onSendFailed(currentFrame.data);
                            FileLogger.log("CommProtocol", "Udp time out,send failed");
                            currentFrame.ackNo = 0;
                        }
                    } else if (currentFrame.flags > 0) {
                        currentFrame.ackNo = currentFrame.seqNo;
                        currentFrame.flags--;
                    }
                }
            }
        }
    }

    /**
     * Handler bound to rxThread's Looper; every datagram posted by onReceive is parsed and
     * dispatched here, one at a time.
     */
    class RxHandler extends Handler {

        public RxHandler(Looper looper) {
            super(looper);
        }

        /**
         * Reads the datagram back from its rxBuffers slot, parses it into rxFrame and calls the
         * delegate method for its command; arg1 from onReceive decides whether the response or the
         * broadcast table is used.
         */
        @Override
        public void handleMessage(Message message) {
            // A slot emptied by clearRxTxBuf between posting and handling yields null and is
            // skipped.
            byte[] rxData = rxBuffers.getData(message.what);
            if (rxData == null) {
                FileLogger.log("CommProtocol", "PopRx null: buf_index:" + message.what);
                return;
            }
            // rxFrame is reused for every datagram, so it is reset before parsing to keep values
            // from the previous frame out of this one.
            rxFrame.reset();
            rxFrame.parse(rxData, 0);
            if (logEnabled) {
                FileLogger.log("CommProtocol", "ParseData, buf index:" + message.what
                        + ",isResponse:" + message.arg1
                        + ",cmd:0x" + Integer.toHexString(rxFrame.kind & 0xFF)
                        + ",Cp:" + (int) rxFrame.format);
            }

            // Only frames whose format is 1 and that matched a queued request use the response
            // table; each case there returns, so such frames never reach the broadcast table.
            if (rxFrame.format == 1 && message.arg1 == 1) {
                FileLogger.log("CommProtocol", "response frame,cmd:0x" + Integer.toHexString(rxFrame.kind & 0xFF));
                // A response command missing from this switch reaches the default and is dropped.
                switch (rxFrame.kind) {
                    case -95:
                        if (delegate != null)
                            delegate.handleComplexResult(rxFrame.body.getLicCodeResult(), rxFrame.userId, rxFrame.body.getLicCodeValue(),
                                    rxFrame.body.getLicCodeType(), rxFrame.body.getLicCodeData(), rxFrame.width);
                        return;
                    case -89:
                        if (delegate != null)
                            delegate.handleSimpleResult(rxFrame.body.getWifiStateResult(), rxFrame.body.getWifiStateId(), rxFrame.body.getWifiStateValue());
                        return;
                    case 35:
                        if (delegate != null) {
                            FileLogger.log("CommProtocol", "av res  n_1 ");
                            delegate.onEditAvResult(rxFrame.body.getEditAvResult(), rxFrame.body.getEditAvType());
                        }
                        return;
                    case 80:
                        if (delegate != null)
                            delegate.onCancellationResult(rxFrame.body.getCancellationResult());
                        return;
                    // 112 responses are acknowledged by matching in onReceive and need no
                    // callback.
                    case 112:
                        return;
                    case 115:
                        if (delegate != null)
                            delegate.actionN1(rxFrame.body.getDeviceReportData());
                        return;
                    case -93:
                        if (delegate != null)
                            delegate.onStartGwCpWrSvrResult(rxFrame.body.getGwCpWrSvrResult(), rxFrame.body.getGwCpWrSvrType());
                        return;
                    case -92:
                        if (delegate != null)
                            delegate.onEditGwParamsResult(rxFrame.body.getGwParamsResult());
                        return;
                    case 16:
                        if (delegate != null)
                            delegate.onEditGwResult(rxFrame.body.getEditGwResult(), rxFrame.body.getEditGwType(), rxFrame.body.getEditGwData());
                        return;
                    case 17:
                        if (delegate != null)
                            delegate.handleNvResult(rxFrame.body.getRdDelNvResult(), rxFrame.body.getRdDelNvType(), rxFrame.body.getRdDelNvData());
                        return;
                    case -64:
                        if (delegate != null)
                            delegate.onChOperateChannelResult(rxFrame.body.getChOperateResult(), rxFrame.userId);
                        return;
                    case -63:
                        if (delegate != null)
                            delegate.onChLearnReadyResult(rxFrame.body.getChLearnReadyResult(), rxFrame.body.getChLearnReadyType());
                        return;
                    case -62:
                        if (delegate != null)
                            delegate.handleStateResult2(rxFrame.body.getNvDataDnResult(), rxFrame.userId, rxFrame.body.getNvDataDnType(),
                                    rxFrame.body.getNvDataDnIndex(), rxFrame.body.getNvDataDnValue());
                        return;
                    case -61:
                        if (delegate != null)
                            delegate.onNvDataRdResult(rxFrame.body.getNvDataRdResult(), rxFrame.userId, rxFrame.body.getNvDataRdCount(),
                                    rxFrame.body.getNvDataRdIds(), rxFrame.body.getNvDataRdValues());
                        return;
                    case -60:
                        if (delegate != null)
                            delegate.handleWarnRecords(rxFrame.body.getWarnRecResult(), rxFrame.body.getWarnRecCount(), rxFrame.body.getWarnRecIndex(),
                                    rxFrame.body.getWarnRecTime(), rxFrame.body.getWarnRecData());
                        return;
                    case -58:
                        if (delegate != null)
                            delegate.handleSensorResult(rxFrame.body.getSensorStatesResult(), rxFrame.body.getSensorStatesCount(),
                                    rxFrame.body.getSensorStatesData());
                        return;
                    case -57:
                        if (delegate != null)
                            delegate.onFirmwareUpdateResult(rxFrame.body.getFirmwareUpdateResult());
                        return;
                    case -56:
                        if (delegate != null) {
                            // Type 4 answers the query sent by sendReadCsInfo and goes to
                            // handleCsState; any other type is wrapped as a one-element CsInfo
                            // array with count 1.
                            if (rxFrame.body.getCsInfoType() == 4) {
                                delegate.handleCsState(rxFrame.body.getCsStateResult(), rxFrame.body.getCsStateType(),
                                        rxFrame.body.getCsStateId(), rxFrame.body.getCsStateValue());
                                return;
                            }
                            delegate.handleCsArray(rxFrame.body.getCsInfoResult(), rxFrame.body.getCsInfoType(), 1,
                                    new CsInfo[]{rxFrame.body.getCsInfo()});
                        }
                        return;
                    case -55:
                        if (delegate != null) {
                            byte subcmd = rxFrame.body.getLockSubCmd();
                            FileLogger.log("CommProtocol", "Lock subcmd:0x" + Integer.toHexString(subcmd & 0xff));
                            // Lock responses share command -55 and are told apart by the
                            // sub-command in the body; sub-commands not listed are dropped.
                            switch (subcmd) {
                                case 64:
                                case 65:
                                    delegate.handleFetchResult(rxFrame.body.getLockEventResult(), rxFrame.body.getLockEventType(),
                                            rxFrame.body.getLockEventId(), rxFrame.body.getLockEventTime(), rxFrame.body.getLockEventCount(),
                                            rxFrame.body.getLockEventIndex(), rxFrame.body.getLockEventData());
                                    return;
                                case 1:
                                case 2:
                                    delegate.onLockBindResult(rxFrame.body.getLockStateResult(), rxFrame.body.getLockStateType());
                                    return;
                                case 3:
                                case 6:
                                case 9:
                                    delegate.onLockEditFingerResult(rxFrame.body.getLockRecordResult(), rxFrame.body.getLockSubCmd());
                                    return;
                                case 4:
                                case 7:
                                case 10:
                                    delegate.onLockEditCardResult(rxFrame.body.getLockItemResult(), rxFrame.body.getLockItemType());
                                    return;
                                case 5:
                                case 8:
                                case 11:
                                    delegate.handlePwResult(rxFrame.body.getLockInfoResult(), rxFrame.body.getLockInfoType(),
                                            rxFrame.body.getLockInfoId(), rxFrame.body.getLockInfoData());
                                    return;
                                case 12:
                                    delegate.handleCardArray(rxFrame.body.getLock12Result(), rxFrame.body.getLock12Type(), rxFrame.body.getLock12Id(),
                                            rxFrame.body.getLock12Time(), rxFrame.body.getLock12Count(), rxFrame.body.getLock12Index(),
                                            rxFrame.body.getLock12Data());
                                    return;
                                case 13:
                                    delegate.handlePwArray(rxFrame.body.getLock13Result(), rxFrame.body.getLock13Type(), rxFrame.body.getLock13Id(),
                                            rxFrame.body.getLock13Time(), rxFrame.body.getLock13Count(), rxFrame.body.getLock13Index(),
                                            rxFrame.body.getLock13Data());
                                    return;
                                case 14:
                                    delegate.handleAppArray(rxFrame.body.getLock14Result(), rxFrame.body.getLock14Type(), rxFrame.body.getLock14Id(),
                                            rxFrame.body.getLock14Time(), rxFrame.body.getLock14Count(), rxFrame.body.getLock14Index(),
                                            rxFrame.body.getLock14Data());
                                    return;
                                case 15:
                                    delegate.handleRecArray(rxFrame.body.getLock15Result(), rxFrame.body.getLock15Type(), rxFrame.body.getLock15Id(),
                                            rxFrame.body.getLock15Time(), rxFrame.body.getLock15Count(), rxFrame.body.getLock15Index(),
                                            rxFrame.body.getLock15Data());
                                    return;
                                case 16:
                                    delegate.onLockOperationResult(rxFrame.body.getLock16Result(), rxFrame.body.getLock16Type());
                                    return;
                                case 17:
                                    delegate.handleBytesResult(rxFrame.body.getLock17Result(), rxFrame.body.getLock17Type(), rxFrame.body.getLock17Data());
                                    return;
                                case 18:
                                case 20:
                                case 51:
                                    delegate.handleDataResult(rxFrame.body.getLockAckResult(), rxFrame.body.getLockAckType(),
                                            rxFrame.body.getLockAckId(), rxFrame.body.getLockAckData());
                                    return;
                                case 21:
                                    delegate.handleFingerArray(rxFrame.body.getLock21Result(), rxFrame.body.getLock21Type(), rxFrame.body.getLock21Id(),
                                            rxFrame.body.getLock21Time(), rxFrame.body.getLock21Count(), rxFrame.body.getLock21Index(),
                                            rxFrame.body.getLock21Data());
                                    return;
                                case 22:
                                    delegate.onLockEditAdmPwResult(rxFrame.body.getLock22Result(), rxFrame.body.getLock22Type());
                                    return;
                                case 23:
                                    delegate.onLockSubCmd23Result(rxFrame.body.getLock23Result(), rxFrame.body.getLock23Type());
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    case -54:
                        if (delegate != null)
                            delegate.onLockControlResult(rxFrame.body.getLockControlResult(), rxFrame.body.getLockControlType());
                        return;
                    case 19:
                        if (delegate != null) {
                            // Type 6 answers sendGeneraParaContent and carries content for
                            // handleParaResult; other types are edit or delete answers.
                            if (rxFrame.body.getNvParaType() == 6) {
                                delegate.handleParaResult(rxFrame.body.getParaContentResult(), rxFrame.body.getParaContentId(),
                                        rxFrame.body.getParaContentData());
                                return;
                            }
                            delegate.onEditNvParaResult(rxFrame.body.getNvParaResult(), rxFrame.body.getNvParaType(), rxFrame.body.getNvParaData());
                        }
                        return;
                    case 20:
                        if (delegate != null)
                            delegate.onGetNewNvIdResult(rxFrame.body.getNewNvIdResult(), rxFrame.body.getNewNvId());
                        return;
                    case 21:
                        if (delegate != null) {
                            // A 12-byte body carries no list, so handleBulkResult gets a count and
                            // index of 0 and null data; longer bodies carry count, index and data.
                            if (rxFrame.dataLength == 12) {
                                delegate.handleBulkResult(rxFrame.body.getFetchReadyResult(), rxFrame.body.getFetchReadyType(),
                                        rxFrame.body.getFetchReadyId(), rxFrame.body.getFetchReadyLength(), 0, (short) 0, null);
                                return;
                            }
                            delegate.handleBulkResult(rxFrame.body.getFetchReadyResult(), rxFrame.body.getFetchReadyType(),
                                    rxFrame.body.getFetchReadyId(), rxFrame.body.getFetchReadyLength(), rxFrame.body.getFetchReadyCount(),
                                    rxFrame.body.getFetchReadyIndex(), rxFrame.body.getFetchReadyData());
                        }
                        return;
                    case 22:
                        if (delegate != null)
                            delegate.handleRawResult(rxFrame.body.getFetchDataResult(), rxFrame.body.getFetchDataNum(),
                                    rxFrame.body.getFetchDataTarget(), rxFrame.body.getFetchDataAccepted(),
                                    rxFrame.body.getFetchDataStatus(), rxFrame.body.getFetchDataContent());
                        return;
                    case 23:
                        if (delegate != null)
                            delegate.onFetchCompleteResult(rxFrame.body.getFetchCompleteResult(), rxFrame.body.getFetchCompleteLength());
                        return;
                    case 24:
                        if (delegate != null)
                            delegate.handleHArray(rxFrame.body.getFetchReportResult(), rxFrame.body.getFetchReportType(),
                                    rxFrame.body.getFetchReportId(), rxFrame.body.getFetchReportData());
                        return;
                    case 25:
                        if (delegate != null)
                            delegate.handleWArray(rxFrame.body.getFetchSummaryResult(), rxFrame.body.getFetchSummaryType(),
                                    rxFrame.body.getFetchSummaryId(), rxFrame.body.getFetchSummaryData());
                        return;
                    case 26:
                        if (delegate != null)
                            delegate.handleNArray(rxFrame.body.getDataVersionResult(), rxFrame.body.getDataVersionType(),
                                    rxFrame.body.getDataVersion());
                        return;
                    case 27:
                        if (delegate != null)
                            delegate.handleIntCodeResult(rxFrame.body.getShareCodeResult(), rxFrame.body.getShareCode());
                        return;
                    case 28:
                        if (delegate != null)
                            delegate.onBindGwWithShareCodeResult(rxFrame.body.getShareBindResult(), rxFrame.body.getShareBindGwId(),
                                    rxFrame.body.getShareBindData());
                        return;
                    case 29:
                        if (delegate != null) {
                            FileLogger.log("CommProtocol", "mcmdstep  n_1 ");
                            delegate.onEditMcmdResult(rxFrame.body.getEditMcmdResult(), rxFrame.body.getEditMcmdType());
                        }
                        return;
                    case 30:
                        if (delegate != null)
                            delegate.onChangeUserPassResult(rxFrame.body.getChangePassResult());
                        return;
                    case 31:
                        if (delegate != null)
                            delegate.onChangeGwAdminResult(rxFrame.body.getGwBindList());
                        return;
                    case 32:
                        if (delegate != null) {
                            // Type 4 answers the request from sendAliasRequest and goes to
                            // handleAliIdArray; other types reach onEditAliIdResult.
                            if (rxFrame.body.getAliasType() == 4) {
                                delegate.handleAliIdArray(rxFrame.body.getAliasInfoResult(), rxFrame.body.getAliasInfoType(),
                                        rxFrame.body.getAliasInfoId(), rxFrame.body.getAliasInfoData());
                                return;
                            }
                            delegate.onEditAliIdResult(rxFrame.body.getAliasResult(), rxFrame.body.getAliasType(), rxFrame.body.getAliasData());
                        }
                        return;
                    case 33:
                        if (delegate != null) {
                            // Type 4 answers sendEditAliasType and goes to handleNvArrayResult
                            // with a count; other types reach onEditAliNvResult.
                            if (rxFrame.body.getEditAliasType() == 4) {
                                delegate.handleNvArrayResult(rxFrame.body.getEditAliasInfoResult(), rxFrame.body.getEditAliasInfoType(),
                                        rxFrame.body.getEditAliasInfoId(), rxFrame.body.getEditAliasInfoCount(),
                                        rxFrame.body.getEditAliasInfoData());
                                return;
                            }
                            delegate.onEditAliNvResult(rxFrame.body.getEditAliasResult(), rxFrame.body.getEditAliasType());
                        }
                        return;
                    case 64:
                        if (delegate != null)
                            delegate.handleShortByteResult(rxFrame.body.getTmWipResult(), rxFrame.body.getTmWipTime(), rxFrame.body.getTmWipCount(),
                                    rxFrame.body.getTmWipData());
                        return;
                    case 65:
                        if (delegate != null)
                            delegate.handleAkArray(rxFrame.body.getGwWipResult(), rxFrame.body.getGwWipCount(), rxFrame.body.getGwWipData());
                        return;
                    case 66:
                        if (delegate != null)
                            delegate.onUserRegisterResult(rxFrame.body.getRegisterResult());
                        return;
                    case 68:
                        if (delegate != null)
                            delegate.handleLongResult(rxFrame.body.getLoginResult(), rxFrame.body.getLoginUserId(), rxFrame.body.getLoginType(),
                                    rxFrame.body.getLoginKey(), rxFrame.body.getLoginData());
                        return;
                    case 69:
                        if (delegate != null)
                            delegate.onLogoutResult(rxFrame.body.getLogoutResult());
                        return;
                    case 70:
                        if (delegate != null) {
                            // Type 4 answers sendReadGwBind and goes to handleBindArray; other
                            // types reach handleGwResult.
                            if (rxFrame.body.getBindGwType() == 4) {
                                delegate.handleBindArray(rxFrame.body.getGwBindResult(), rxFrame.body.getGwBindId(),
                                        rxFrame.body.getGwBindCode(), rxFrame.body.getGwBindData());
                                return;
                            }
                            delegate.handleGwResult(rxFrame.body.getBindGwResult(), rxFrame.body.getBindGwType(), rxFrame.body.getBindGwData());
                        }
                        return;
                    case 71:
                        if (delegate != null)
                            delegate.handleIntResult(rxFrame.body.getCheckCodeResult(), rxFrame.body.getCheckCodeType(),
                                    rxFrame.body.getCheckCode());
                        return;
                    case 72:
                        if (delegate != null)
                            delegate.onPasswordResetResult(rxFrame.body.getPasswordResetResult());
                        return;
                    case 73:
                        if (delegate != null) {
                            FileLogger.log("CommProtocol", "zqyairkiss res");
                            delegate.onAirkissResult(rxFrame.body.getAirkissResult(), rxFrame.body.getAirkissType(), rxFrame.body.getAirkissData());
                        }
                        return;
                    default:
                        return;
                }
            }

            // Frames that are not matched responses, including short ones and those whose format
            // is not 1, are handled by command here; commands not listed are dropped.
            FileLogger.log("CommProtocol", "broadcast frame,Cmd:0x" + Integer.toHexString(rxFrame.kind & 0xFF));
            switch (rxFrame.kind) {
                case -124:
                    if (delegate != null) {
                        byte subcmd = rxFrame.body.getLockReportType();
                        FileLogger.log("CommProtocol", "Lock subcmd:0x" + Integer.toHexString(subcmd & 0xff));
                        // Lock reports under -124 are split by the report type byte: -127, -125
                        // and -124 each have their own callback, other types are dropped.
                        switch (subcmd) {
                            case -127:
                                delegate.handleByteResult(rxFrame.body.getLockReportType(), rxFrame.body.getLockReportId(),
                                        rxFrame.body.getLockReportData());
                                return;
                            case -125:
                                delegate.handleFingerResult(rxFrame.body.getLockRecordReportId(), rxFrame.body.getLockRecordReportType(),
                                        rxFrame.body.getLockRecordReportTime(), rxFrame.body.getLockRecordReportData());
                                return;
                            case -124:
                                delegate.handleCardResult(rxFrame.body.getLockEventReportId(), rxFrame.body.getLockEventReportType(),
                                        rxFrame.body.getLockEventReportTime(), rxFrame.body.getLockEventReportData());
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case -123:
                    if (delegate != null)
                        delegate.handleByteArrayResult(rxFrame.body.getGwReportType(), rxFrame.body.getGwReportData());
                    return;
                // Scan replies never match a queued request, since sendScanDasIp bypasses txQueue;
                // the delegate gets both the address advertised in the body and the address the
                // datagram came from.
                case -96:
                    if (delegate != null)
                        delegate.handleScanResult(rxFrame.body.getScanGwId(), rxFrame.body.getScanType(),
                                new Endpoint(rxFrame.body.getScanIp(), rxFrame.body.getScanPort()), (Endpoint) message.obj);
                    return;
                // -64 is also in the response table, so channel results reach
                // onChOperateChannelResult whether or not they matched a request.
                case -64:
                    if (delegate != null)
                        delegate.onChOperateChannelResult(rxFrame.body.getChOperateResult(), rxFrame.userId);
                    return;
                case 73:
                    if (delegate != null) {
                        FileLogger.log("CommProtocol", "zqyairkiss broadcast ");
                        delegate.onAirkissResult(rxFrame.body.getAirkissResult(), rxFrame.body.getAirkissType(), rxFrame.body.getAirkissData());
                    }
                    return;
                // Reports the frame's userId with the sender's IP and port taken from the Endpoint
                // that onReceive attached.
                case 117:
                    if (delegate != null) {
                        Endpoint addr = (Endpoint) message.obj;
                        delegate.handleIntShortResult(rxFrame.userId, addr.ip, addr.port);
                    }
                    return;
                // The width passed on is the sequence number that sendSetChLearnResult can send
                // back as its sn.
                case -128:
                    if (delegate != null)
                        delegate.handleRecordResult(rxFrame.body.getChLearnResult(), rxFrame.width, rxFrame.body.getChLearnData());
                    return;
                // The width here is what sendGetNvDataUp can take as its sn to answer this report.
                case -127:
                    if (delegate != null)
                        delegate.handleStateResult(rxFrame.userId, rxFrame.width, rxFrame.body.getNvDataUpType(), rxFrame.body.getNvDataUpCount(),
                                rxFrame.body.getNvDataUpData());
                    return;
                // The width here is what sendSetRpWrSvrResult can take as its sn to answer this
                // report.
                case -126:
                    if (delegate != null)
                        delegate.handleTimedResult(rxFrame.body.getRpWrSvrResult(), rxFrame.width, rxFrame.body.getRpWrSvrType(),
                                rxFrame.body.getRpWrSvrId(), rxFrame.body.getRpWrSvrData());
                    return;
                default:
                    return;
            }
        }
    }
}
