package com.calmelin.communicator.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.ResourceIds;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.ResponseBlock;
import com.calmelin.communicator.packet.HashBlock;
import com.calmelin.communicator.packet.CmdSender;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.communicator.packet.Alarm;
import com.calmelin.communicator.packet.Credentials;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.schema.DatabaseHelper;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.ClientInfo;
import com.calmelin.communicator.parameters.CellValue;
import com.calmelin.communicator.parameters.GatewayState;
import com.calmelin.communicator.parameters.McmdInfo;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.NvStateEnum;
import com.calmelin.communicator.parameters.OperaAction;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.net.udp.Endpoint;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.TickListener;

import java.util.ArrayList;
import java.util.TimerTask;

/*
 * Holds the gateway, NV control point, mcmd and AV lists, drives the P2P
 * connection to the gateways and runs queued mcmd steps on a timer.
 */
public class CommHelper implements DeviceCallback, TickListener
{
	private static final boolean DEBUG = DebugFlags.debug;
	
	public static byte INTERFACE_MAIN = 1;
	public static byte INTERFACE_LOCK = 2;
	public static byte INTERFACE_ADMIN = 4;
	public static byte INTERFACE_GW_CONTROL = 6;
	public static byte INTERFACE_NV = 7;
	public static byte INTERFACE_CHIP = 8;
	public static byte INTERFACE_OTHER = 9;
	
	private byte mode;
	private CommProtocol commandSender;
	private DatabaseHelper dataStore;
	private Context context;
	//Callback objects
	private UserListener aliListener;
	private DeviceOpListener bindListener;
	private DeviceResultListener adminCallback;
	
	private AccountInfo account;
	private ClientInfo clientInfo;
	public RunStatus runStatus;
	public OperaAction operaAction;
	private byte busyFlag;
	private short lastP2pResult;
	public byte mcmdSource;
	public byte mcmdStep;
	public CmdSender currentMcmd;
	public int mcmdTimer;
	public ArrayList<NvControlPoint> nvItems;
	public ArrayList<CellValue> nvStates;
	public ArrayList<ExtendedPacket> channels;
	public ArrayList<String> roomNames;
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
	private NvControlPoint lastAlarmNv;
	
	public void resetState()
	{
		sendByteCommand((byte)0);
	}
	
	@Override
	public void actionN1(short paramErr)
	{
	}
	
	public void sendAddUser()
	{
		commandSender.sendFetchReadyGwCp(account.a, buildCommandParams(1609998348, (byte)0));
	}
	
	/*
	 * 用户信息修改结果回调
	 */
	@Override
	public void actionO1(short paramErr)
	{
		if(mode == INTERFACE_MAIN)
		{	if(aliListener != null)
				aliListener.HandleEditUserInfo(paramErr);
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
			// Removing an NV shifts later entries down, so i steps back to recheck the same index.
			for(int i=0;i<nvItems.size();i++)
			{
				if(targetGwcp.b == nvItems.get(i).a)
				{
					removeNvControl(i);
					i--;
				}
			}
			// gateways and gatewayStates are parallel by index and must lose the same slot. The
			// list entries are removed even when the database deletes no row, and false is then
			// returned.
			int iDelResult=dataStore.deleteGwCp(gateways.get(index).b);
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
			if(gateways.get(i).b == id){
				gws=gatewayStates.get(i);
				break;
			}
		}
		return gws;
	}
	
	public void actionP1()
	{
		commandSender.sendFetchReadyMcmdCp(account.a, buildCommandParams(1609998348, (byte)0));
	}
	
	/*
	 * P2P请求结果回调
	 */
	@Override
	public void actionP1(short paramErr)
	{
		if(paramErr == 0)
		{
			// busyFlag is the index of the gateway being connected. At -1 no connection is in
			// progress, and a success result changes nothing.
			if(busyFlag != -1)
			{
				FileLogger.log("CommHelper","P2PRequest success, GwId:"+gateways.get(busyFlag).b);
				gatewayStates.get(busyFlag).g=2;
			}
		}
		else
			FileLogger.log("CommHelper","P2PRequest failed, try later:"+paramErr);
	}
	
	/*
	 * 根据网关ID获取网关信息
	 */
	public Credentials getGatewayInfo(int index)
	{
		Credentials ci = null;
		
		// There is no break, so with duplicate gateway ids the last match is returned, while
		// getGatewayStateById returns the first. Returns null when nothing matches.
		for(int i=0;i<gateways.size();i++)
		{
			if(index == gateways.get(i).b)
				ci=gateways.get(i).j;
		}
		return ci;
	}
	
	public void actionQ1()
	{
		commandSender.sendFetchReadyAvCp(account.a, buildCommandParams(1609998348, (byte)0));
	}
	
	/*
	 * 固件升级结果回调
	 */
	@Override
	public void actionQ1(short sErrNo)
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
			// Codes without a case show the localized err_code text followed by the number, for
			// example "...:18" for 0x12. Some known codes return fixed English text instead of a
			// resource string.
			sMsg = context.getResources().getString(ResourceIds.StringIds.err_code) + ":"
					+ ErrorNo;
			return sMsg;
		}
		String s = context.getResources().getString(res);
		return s;
	}
	
	public void getSelectedNvPlaceholder()
	{
		commandSender.sendEditAliasE(buildCommandParams(1609998348, (byte)0));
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
			dataStore.deleteMcmdCp(cp.a, cp.b);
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
		if(busyFlag >= 0 && busyFlag < gateways.size())
		{
			gs=gatewayStates.get(busyFlag);
			// g==2 marks a gateway whose P2P request succeeded (set in actionP1). Any other state
			// starts a request for the first gateway from busyFlag onward that has a set, e==4 and
			// f!=1. When none is left, busyFlag becomes -1.
			if( gs.g!=2 )
			{
				//skip gateways that cannot take a P2P connection
				while( !gs.a || gs.e!=4 || gs.f==1 )
				{
					busyFlag++;
					if(busyFlag < 0 || busyFlag >= gateways.size())
					{
						busyFlag = -1;
						return;
					}
					gs=gatewayStates.get(busyFlag);
				}
				gs.g=1;
				// The request runs on the main looper after 5000 ms and reads busyFlag only then.
				// It targets whatever index busyFlag holds at that moment and does nothing if
				// busyFlag is -1.
				Handler handler=new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(busyFlag >= 0 && busyFlag < gateways.size())
						{
							FileLogger.log("CommHelper", "start next P2P,index:"+busyFlag+",GwId:"+gateways.get(busyFlag).b);
							sendGwIntsShort((int)busyFlag, clientInfo.c, clientInfo.d, clientInfo.e, clientInfo.f);
						}
					}
				}, 5000);
				return;
			}
			FileLogger.log("CommHelper","try P2P connect, TimeOut:"+gs.i+",Retry:"+gs.j);
			// Only f of 2 or 3 counts down. i is the calls left in the current attempt and j the
			// retries left. For example, with i=1, j=1 and h=3, this call sends a retry, and three
			// calls later the gateway is given up.
			if((gs.f == 2 || gs.f == 3) && gs.i > 0)
			{
				gs.i--;
				if(gs.i == 0){			
					if(gs.j > 0)
					{
						gs.j--;
						gs.i=gs.h;
						FileLogger.log("CommHelper","Try P2P LicCode, GwId:"+gateways.get(busyFlag).b+",Type:"+gs.f);
						// The retry goes to endpoint m/n when f==2 and to o/p when f==3.
						Endpoint ep=null;
						if(gs.f==2)
							ep=new Endpoint(gatewayStates.get(busyFlag).m,gatewayStates.get(busyFlag).n);
						else if(gs.f==3)
							ep=new Endpoint(gatewayStates.get(busyFlag).o,gatewayStates.get(busyFlag).p);
						else
							return;
						lastP2pResult=requestGwLicCodeFromIp(gateways.get(busyFlag).a, gateways.get(busyFlag).b, (byte)0, ep);
					}
					else
					{
						// Retries are used up. g=4 and f=1 mark the gateway failed, and f==1 also
						// makes the scan above skip it. busyFlag is not advanced here.
						FileLogger.log("CommHelper","Try P2P fail, LicCode, GwId:"+gateways.get(busyFlag).b);
						gs.g=4;
						gs.f=1;
						requestGwLicCode(gateways.get(busyFlag).b, (byte)0);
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
			dataStore.deleteAvCp(cp.a, cp.b);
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
		boolean flag=false;
		if(index < nvItems.size() && index >= 0)
		{
			FileLogger.log("CommHelper", "DelNvCp, index:"+index);
			NvControlPoint cp = nvItems.get(index);
			removePendingEdit(cp.a, cp.b);
			dataStore.deleteNvCp(cp.a, cp.b);
			// nvStates is parallel to nvItems by index, so both drop the same slot.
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
		// Only the first stored account is used. c is filled to exactly 30 bytes and d to 20,
		// zero-padded, so a 5-byte c gives 5 copied bytes and 25 zeros. With no stored account,
		// false is returned and account is left as it was.
		if(accounts.length > 0)
		{
			account.a = accounts[0].a;
			for(int i=0;i<30;i++){
				if(i<accounts[0].c.length)
					account.c[i]=accounts[0].c[i];
				else
					account.c[i]=0;
			}
			for(int i=0;i<20;i++){
				if(i<accounts[0].d.length)
					account.d[i]=accounts[0].d[i];
				else
					account.d[i]=0;
			}
			account.e = accounts[0].e;
			result=true;
		}
		return result;
	}
	
	/*
	 * 根据网关ID获取相应的NV控制点
	 */
	public ArrayList<NvControlPoint> findNvControlsByType(int type)
	{
		// Compares against field a, the same field removeGateway matches against a gateway's b.
		ArrayList<NvControlPoint> elements=new ArrayList<NvControlPoint>();
		for(int i=0;i<nvItems.size();i++)
		{
			if(type == nvItems.get(i).a)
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
		GatewayState gs;
		gateways.clear();
		gatewayStates.clear();
		
		ArrayList<Byte> usageCount=new ArrayList<Byte>();
		ArrayList<Short> countLimit=new ArrayList<Short>();
		dataStore.loadGwCp(gateways, usageCount, countLimit);
		// usageCount and countLimit come back parallel to gateways, one entry per gateway at the
		// same index.
		for(int i=0;i<gateways.size();i++)
		{
			gs=new GatewayState();
			gatewayStates.add(i,gs);
			gatewayStates.get(i).q=gateways.get(i).h;
			gatewayStates.get(i).r=0x2835;
			gatewayStates.get(i).l=usageCount.get(i);
			gatewayStates.get(i).t=countLimit.get(i);
		}
		FileLogger.log("CommHelper", "LoadGwCpList:"+gateways.size());
		return true;
	}
	
	/*
	 * 查找网关下第一个类型匹配的NV控制点
	 */
	public NvControlPoint findMatchingNvControl(int type)
	{
		// Matches only when bit 0x1000 of d is set and bit 0x0200 is clear; the first such NV in
		// list order is returned.
		for(int i=0;i<nvItems.size();i++)
		{
			if(type == nvItems.get(i).a)
				for(int k=0;k<dataItems.size();k++)
					if(dataItems.get(k).a == nvItems.get(i).e)
						if((dataItems.get(k).d & 0x1200)==0x1000)
							return nvItems.get(i);
		}
		return null;
	}
	
	/*
	 * 加载不同的房间名
	 */
	public void loadRoomNames()
	{
		roomNames.clear();
		roomNames.add(context.getResources().getString(ResourceIds.StringIds.all));
		roomNames.add(context.getResources().getString(ResourceIds.StringIds.mcmd));
		roomNames.add(context.getResources().getString(ResourceIds.StringIds.camera));
		NvControlPoint nv;
		String room;
		for(int i =0;i<nvItems.size();i++)
		{
			nv = nvItems.get(i);
			room = bytesToString(nv.l);
			// Only NVs with i == -1 add a room name, each name once, after the three fixed
			// entries.
			if(nv.i == -1){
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
		// The table is emptied and rewritten from nvItems, so afterwards it holds exactly the
		// in-memory list.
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
		nvItems.clear();
		nvStates.clear();
		channels.clear();
		roomNames.clear();
		dataStore.loadNvCp(nvItems);
		dataStore.loadNvPara(channels);
		for(int i=0;i<nvItems.size();i++)
		{
			// -1 from loadNvValue means no stored value, so the NV's g becomes its initial state.
			long val=loadNvValue(nvItems.get(i).a, nvItems.get(i).b);
			if(val==-1)
				val=nvItems.get(i).g;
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
		boolean flag=false;
		if(index < channels.size() && index >= 0)
		{
			ExtendedPacket cp = channels.get(index);
			dataStore.deleteNvPara(cp.a, cp.b, cp.d);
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
		boolean flag=false;
		if(index < aliCps.size() && index >= 0)
		{
			dataStore.deleteNvType(aliCps.get(index).a);
			aliCps.remove(index);
			flag=true;
		}
		return flag;
	}
	
	/**
	 * Tick-driven mcmd runner. mcmdTimer drops by one per run, and a step fires on the run that
	 * sees 1. mcmdStep indexes currentMcmd.h, and g is the number of steps.
	 */
	class McmdTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			if(mcmdTimer > 0)
			{
				if(mcmdTimer == 1)
				{
					long val=0;
					NvControlPoint targetCp;
					byte i=mcmdStep;
					if( i<currentMcmd.g){
						targetCp=findNvItem(currentMcmd.h[i].a, currentMcmd.h[i].b);
						int nvIndex=indexOfNvItem(currentMcmd.h[i].a, currentMcmd.h[i].b);
						
						if(hasGateway(currentMcmd.h[i].a)
								&& nvIndex!=-1 )
						{
							//display mcmd item
							if(mode == INTERFACE_MAIN && aliListener != null)
							{
								ArrayList<McmdItem> mcmdItems = parseMcmdUpdate(currentMcmd.b, 1, currentMcmd.h[i]);
								aliListener.HandleMcmdState(mcmdSource, mcmdItems);
							}
							// nvVal0 keeps the low byte of the step value and nvVal1 moves its
							// second byte up to bits 16-23; for c=0x1234, nvVal0=0x34 and
							// nvVal1=0x120000.
							int nvVal0=((currentMcmd.h[i].c)&0xFF);
							int nvVal1=((currentMcmd.h[i].c)<<8)&0x00FF0000;
							//控制点的状态设置
							if(targetCp.d != 14 && targetCp.d != 26)
							{
								// For a control point whose d is neither 14 nor 26, only the low
								// byte of the stored state is replaced, so the upper bytes keep
								// their last value and are sent along in val.
								nvStates.get(nvIndex).c&=~0x000000FF;
								nvStates.get(nvIndex).c|=(nvVal0);
								val=nvStates.get(nvIndex).c;
							}
							else
							{
								// For d of 14 or 26, bytes 0 and 2 are both replaced, but val
								// stays 0 when the low byte is 0, so such a step sends 0 rather
								// than the merged state.
								nvStates.get(nvIndex).c&=~0x00FF00FF;
								nvStates.get(nvIndex).c|=(nvVal0);
								nvStates.get(nvIndex).c|=(nvVal1);
								if(nvVal0!=0)
									val=nvStates.get(nvIndex).c;
							}
							sendGwLong(currentMcmd.h[i].a, currentMcmd.h[i].b, val);
						}
						else
						{
							// A step whose gateway or NV is missing still advances. It is reported
							// as invalid_operation only when its b is not -1.
							if(currentMcmd.h[i].b != -1)
							{
								//display invalid operation
								if(mode == INTERFACE_MAIN && aliListener != null)
								{
									ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
									McmdInfo cmdInfo=new McmdInfo();
									cmdInfo.a="invalid_operation";
									cmdInfo.c=i;
									cmdInfo.b= NvStateEnum.NVSTATE_NORMAL;
									mcmdItems.add(new McmdItem(0,(short)currentMcmd.b,cmdInfo));
									aliListener.HandleMcmdState(mcmdSource, mcmdItems);
								}
								else if(mode == INTERFACE_OTHER && bindListener != null)
								{
									ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
									McmdInfo cmdInfo=new McmdInfo();
									cmdInfo.a="invalid_operation";
									cmdInfo.c=i;
									cmdInfo.b=NvStateEnum.NVSTATE_NORMAL;
									mcmdItems.add(new McmdItem(0,(short)currentMcmd.b,cmdInfo));
									bindListener.HandleMcmdState(mcmdSource, mcmdItems);
								}
							}
						}
						mcmdStep++;
						// Set to 14 and decremented at once to 13, so the next step fires 13 runs
						// later.
						mcmdTimer=14;
					}
					else if(i == currentMcmd.g){
						if(mode == INTERFACE_MAIN)
						{
							if(aliListener != null)
							{
								ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
								McmdInfo cmdInfo=new McmdInfo();
								cmdInfo.a="";
								cmdInfo.b=NvStateEnum.NVSTATE_NORMAL;
								mcmdItems.add(new McmdItem(0,(short)currentMcmd.b,cmdInfo));
								aliListener.HandleMcmdState(mcmdSource, mcmdItems);
							}
						}
						else if(mode == INTERFACE_OTHER){
							if(bindListener != null)
							{
								ArrayList<McmdItem> mcmdItems=new ArrayList<McmdItem>();
								McmdInfo cmdInfo=new McmdInfo();
								cmdInfo.a="";
								cmdInfo.b=NvStateEnum.NVSTATE_NORMAL;
								mcmdItems.add(new McmdItem(0,(short)currentMcmd.b,cmdInfo));
								bindListener.HandleMcmdState(mcmdSource, mcmdItems);
							}
						}
						// After the last step, a final 0 goes to NV (d, e) if it is still listed.
						// Both fields are then reset to -1, and mcmdTimer falls to 0, which halts
						// the runner.
						if(indexOfNvItem(currentMcmd.d, currentMcmd.e)!=-1)
							sendGwLong(currentMcmd.d, currentMcmd.e, 0);
						mcmdStep=mcmdSource=-1;
					}
				}
				mcmdTimer--;
			}
		}
	};
	
}
