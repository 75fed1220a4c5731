package com.calmelin.communicator.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.Identifier;
import com.calmelin.communicator.packet.Item;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.packet.Token;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.ndk.CommEncrypt;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.ClientInfo;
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
import java.util.List;

/**
 * Receives device replies and passes each to the listener for the current mode; most replies for
 * another mode, or with no listener set, are dropped.
 */
public class CommHelper implements DeviceCallback, TimerHelper.TickListener{

    private static final boolean DEBUG = DebugFlags.debug;
    /**
     * mode is compared with these values to route replies; they are not final, so reassigning one
     * changes routing.
     */
    public static byte INTERFACE_MAIN = 1;
    public static byte INTERFACE_LOCK = 2;
    public static byte INTERFACE_GATEWAY = 3;
    public static byte INTERFACE_ADMIN = 4;
    public static byte INTERFACE_GW_CONTROL = 6;
    public static byte INTERFACE_NV = 7;
    public static byte INTERFACE_OTHER = 9;

    private Context context;

    private byte mode;
    private UserListener aliListener;
    private DeviceOpListener bindListener;
    private LockResultListener lockListener;
    private GwListener airKissListener;
    private DeviceResultListener adminCallback;

    public boolean pendingReply;
    private CommProtocol commandSender;

    private AccountInfo account;
    private List<Integer> gwWipList;
    private ClientInfo clientInfo;
    private ReceiveBuffer dataFetchState;
    private DatabaseHelper dataStore;
    private LockParam pendingOperation;
    public RunStatus runStatus;

    public OperaAction operaAction;
    private byte busyFlag;
    private short lastP2pResult;
    private ArrayList<Short> dataVersions;
    private TimerHelper retryTimer;

    public ArrayList<NvControlPoint> nvItems;
    public ArrayList<CellValue> nvStates;
    public ArrayList<ExtendedPacket> channels;
    public ArrayList<GwCp> gateways;
    public ArrayList<GatewayState> gatewayStates;
    public ArrayList<CmdSender> mcmdList;
    public ArrayList<AvInfo> avControls;
    public int[] avIndexes;
    public ArrayList<HashBlock> dataItems;
    public ArrayList<Alarm> alarms;

    public void sendRequest(short aApiType)
    {
        commandSender.sendFetchReadyXxType(aApiType,buildCommand(0x5FF6A00C,(byte)0));
    }

    public void syncNodes(ArrayList<GwCp> gws,ArrayList<Byte> categories)
    {
        boolean add = false;
        //遍历新获取的列表
        for(int i=0;i<gws.size();i++)
        {
            //更新或插入
            GwCp gw = gws.get(i);
            // categories is read by the same index as gws, so it must have at least as many
            // entries.
            byte index = categories.get(i);
            upsertGateway(gw,index);
        }
        //如果总数量不一致移除不存在的gw

            if(gateways.size() > gws.size())
            {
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
            // Control points whose gateway is no longer listed are removed, walking backwards so
            // each removal leaves lower indexes valid.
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
            // The first entry for each gwId is kept; later duplicates are removed from the end
            // inward so no index is skipped.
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
    public void handleParaResult(short result, byte subCmd, ExtendedPacket cp) {
            // Delivered in every mode, as are the NV edit and share-code replies.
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
        // Without a pending lock operation the reply cannot be used, so it is dropped whatever its
        // result.
        if(pendingOperation==null) {
            FileLogger.log("CommHelper","LockRandNumResult,mLockParam is null");
            return;
        }
        byte[] pw = new byte[9];
        // The encoding runs before result is checked, so code must be non-null with at least 6
        // bytes even on failure, and at least 8 on success since code[7] is sent. pw is the 9-byte
        // buffer given to LockPwEncode and then sent.
        CommEncrypt.LockPwEncode(pw,pendingOperation.key,(byte)(code[5]-41));
        // Only opcodes 0x17 (23) and 0x10 (16) are handled, and the byte passed to
        // HandleLockOperation repeats the opcode. Any other opcode ends with no reply to any
        // listener.
        switch(pendingOperation.opCode) {
            case 0x17: {
                if(result==0) {
                    sendLockModifyPw(pendingOperation.devId, pendingOperation.slot, code[7], pw);
                }
                else {
                    if(mode== INTERFACE_MAIN)
                    {
                        if(lockListener !=null)
                            lockListener.HandleLockOperation(result,(byte)23);
                    }
                }
                break;
            }
            case 0x10: {
                //开关锁(如果出错就直接以lockOperation方式向上一层)
                if(result==0) {
                    // The gateway receives a 16-bit CRC of the 8 bytes from
                    // longToBytes(account.userId), not the full 64-bit id.
                    short userId = CommEncrypt.CRC16A001(longToBytes(account.userId), 8);
                    FileLogger.log("CommHelper","LockOpen, UserId:"+userId);
                    sendGwShortsBytes(pendingOperation.devId, pendingOperation.slot, userId,code[7], pw);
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
        // items is null when result is nonzero. Modes without a listener branch only set
        // pendingReply.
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
        // Chunks that arrive while no refresh is in progress are dropped without being written or
        // answered.
        if(operaAction!=OperaAction.OPERAACTION_REFRESH) {
            FileLogger.log("CommHelper","DataFetchReadyResult___cancel_data");
            return;
        }
        if(result==0) {
            if(dataFetchState.write(delay,memory,size)) {
                FileLogger.log("CommHelper","FetchDataResult, ReceiveSize:"+dataFetchState.getReceivedLength());


                // A positive offset is the next position to request and -2 aborts the transfer.
                // Any other value, 0 included, ends with -1 and no data reported to the listener.
                int offset = dataFetchState.findGapOffset();
                if(offset>0) {
                    // Chunks are 1350 bytes, and the last one asks only for what is still missing.
                    // With total 3000, offset 1350 gives 1350+1350=2700 < 3000, so 1350 is
                    // requested; offset 2700 gives 4050 >= 3000, so 3000 minus the 2700 received,
                    // 300, is requested.
                    short fetchSize = (offset+1350)>=total?((short)(total-dataFetchState.getReceivedLength())):((short)1350);
                    //继续接收下一个
                    sendGwIntsShort(pos,total, offset, fetchSize);
                    return;
                }
                else if(offset==-2) {
                    //数据不全取消操作

                    sendGwRemove(pos);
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
            // After a failed chunk the version list and receive buffer are discarded, so the next
            // fetch starts from an empty buffer.
            if(dataVersions!=null) {
                dataVersions.clear();
                dataVersions = null;
            }
            dataFetchState.reset();
        }

    }


    @Override
    public void handleShortByteResult(short result, int id, short size, byte action) {
        // Here id is the WAN IP, size the port and action the link state.
        FileLogger.log("CommHelper","GetTmWipResult:"+result+", ip:"+ NetworkUtils.intToIp(id)+",port:"+size+",state:"+action);
        if(result==0) {
            clientInfo.wanIp = id;
            clientInfo.wanPort = size;
            clientInfo.linkState = action;
            // Any link state other than 1 is treated as offline: the run state becomes relogin and
            // a login is sent with the stored credentials.
            if(clientInfo.linkState!=1) {
                FileLogger.log("CommHelper","GetTmWipResult, user offline, relogin");
                runStatus = RunStatus.RUNSTATUS_RELOGIN;
                doLogin(account.userName,account.password);
            }

        }
    }



    @Override
    public void handleComplexResult(short result, int pos, short count, byte funcType, byte index, short action) {
        FileLogger.log("CommHelper","GetGwLicCodeResult, res:"+result+",GwId:"+pos+",LicCode:"+(0xFFFF & count)+",PwId:"+funcType+",GwState:"+index+",Sn:"+action);
        // Replies for a gwId not in the local list are ignored entirely. gw_index is also used on
        // gatewayStates, so that list must stay in the same order as the gateway list.
        short gw_index = indexOfGateway(pos);
        if(gw_index!=-1) {
            if(result == 0) {
                gatewayStates.get(gw_index).licCode=count;
                gatewayStates.get(gw_index).licValid=true;
                gatewayStates.get(gw_index).state=index;
                gatewayStates.get(gw_index).online=true;
                gatewayStates.get(gw_index).failCount = 0;
                // The main listener is told only when updateNvOnlineState reports a change.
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
                        // Boxing pos into an Integer makes this List.remove(Object), which removes
                        // the gateway id; a bare int would call remove(int) and drop an entry by
                        // position instead.
                        gwWipList.remove(new Integer(pos));
                        if (gwWipList.size() == 0) {
                            runStatus = RunStatus.RUNSTATUS_CONTROL;
                            gwWipList = null;
                            // new Handler() uses the calling thread's Looper, so this reply must
                            // arrive on a thread that has one.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busyFlag = 0;
                                }
                            }, 20000);
                        }
                    }
                }
                applyGwState(pos,gw_index,funcType);
            }
            //序号与之前记录的请求相同时单独处理
            if(action==lastP2pResult) {
                lastP2pResult = -1;
                retryLicRequest(result,pos,gw_index);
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
            // A different user id marks the account as new, which forces the save below.
            if(account.userId !=id) {
                account.state = 1;
                change_account = true;
            }
            account.userId = id;
            account.sessionFlag = 1;
            account.licCode = licCode;
            clientInfo.wanIp = ip;
            clientInfo.wanPort = userId;
            // state 1 may also be set before this reply; either way the credentials are saved once
            // and state goes back to 0.
            if(account.state==1) {
                //只有在state为1的时候才保存,然后state设置为0
                saveUserInfo(account.userId,account.userName,account.password,account.userInfo);
                account.state = 0;
            }
            // A new account drops every cached list in storage and memory and starts a full
            // refresh; the same account only re-fetches gateway WAN addresses.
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
                runStatus = RunStatus.RUNSTATUS_FETCH;
                operaAction = OperaAction.OPERAACTION_REFRESH;

                resetState();
                FileLogger.log("CommHelper", "change account");
            }
            else {
                FileLogger.log("CommHelper", "same account, RunStatus:"+runStatus);
                runStatus = RunStatus.RUNSTATUS_GETWIP;
                fetchGwWipList();
            }
        }
        else if((result!=6)&&(runStatus!=RunStatus.RUNSTATUS_LOGIN)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    FileLogger.log("CommHelper","Background login failure, relogin:"+runStatus);
                    doLogin(account.userName,account.password);
                }
            },30000);
        }
        // The timer is restarted after every login reply, success or failure.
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



}
