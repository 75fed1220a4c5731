/*
 * Listener for edit, learn, bind and lock results that pass decoded packets, control points or raw
 * byte arrays.
 */
package com.calmelin.communicator.helper;

import com.calmelin.communicator.packet.CsInfo;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.parameters.McmdItem;

import java.util.ArrayList;

public interface DeviceResultListener {
	/**
	 * Most handlers lead with the packet id; HandleChLearnResult and HandleLockBindGwResult put a
	 * status byte first instead.
	 */
	void HandleSendRfCode (short mPacketID, int iStatus);
	void HandleEditNvPara (short mPacketID, byte SubId, ExtendedPacket pPacket);
	/**
	 * Has the same name as LockResultListener.HandleEditGwResult but takes an extra GwCp, so a
	 * class implementing both interfaces must provide two overloads.
	 */
	void HandleEditGwResult (short mPacketID, byte bStatus, GwCp pCp);
	void HandleEditNv (short mPacketID, byte bStatus, NvControlPoint pNv);
	void HandleChLearnResult (byte iStatus, short mPacketID, ExtendedPacket pNv);
	/**
	 * Identical in signature to GwListener.HandleGetGwLicCode, so one implementation satisfies
	 * both interfaces.
	 */
	void HandleGetGwLicCode (short mPacketID, int iStatus, short mParaId);
	void HandleGeneraParaContent (short mPacketID, byte bStatus, ExtendedPacket pPacket);
	void HandleEditCs (short mPacketID, byte bStatus, int iNvId, CsInfo pCs[]);
	void HandleGetNewNvId (short mPacketID, short mNvId);
	/**
	 * The second parameter is a short despite its byte-style prefix.
	 */
	void HandleChLearnReady (short mPacketID, short bNvId); 
	/**
	 * Reports a byte array together with a sub id, an int time offset and an int firmware value.
	 */
	void HandleLockGetCtei (short mPacketID, byte iStatus, byte Ctei[], byte SubId, int iTimeOffset, int iFwVer);
	void HandleLockBind (short mPacketID, byte SubId);
	void HandleLockBindGwResult (byte iStatus, short mPacketID, byte bStatus);
	void HandleRfLearnTest (ArrayList<McmdItem> vItems);
	void HandleFirmwareUpdateResult (short mPacketID);
	void HandleGwRpInfo (short mPacketID, byte Ck[]);
	void HandleNvFullControlSwitch (short mPacketID, byte bStatus);
}
