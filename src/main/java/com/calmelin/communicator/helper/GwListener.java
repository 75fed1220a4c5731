/*
 * Listener for gateway binding, scanning, state, data-version and fetch results. Several of its
 * methods match methods in UserListener, LockResultListener or DeviceResultListener by exact
 * signature, so a class implementing those interfaces together satisfies each shared method once.
 */
package com.calmelin.communicator.helper;

import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.parameters.DataVersionItem;
import com.calmelin.net.udp.Endpoint;

import java.util.ArrayList;

public interface GwListener {
	void HandleStartGwCpWrSvr (short mPacketID, int iStatus);
	void HandleTmCmdAirKissReady (short mPacketID, byte bGwId, int iVersion);
	/**
	 * Takes no packet id, only flags, an int and two Endpoint objects.
	 */
	void HandleScanLocalDevice (int iFlags, int iPacketNumber, Endpoint pAddr, Endpoint pLocal);
	void HandleLoginResult (short mPacketID, boolean bResult);
	void HandleBindGw (short mPacketID, byte bState, GwCp pCp);
	void HandleBindGwWithShareCode (short mPacketID, byte bState, GwCp pCp);
	/**
	 * The status here is a short, whereas the neighbouring handlers use int or byte.
	 */
	void HandleRpWrSvrResult (short mPacketID, short iStatus, int iHwVersion, int iSvrVersion, short mShareCode);
	void HandleGwStateUpdate (int iStatus, byte bOnline, boolean bLocal);
	void HandleDataVersion (short mPacketID, ArrayList<DataVersionItem> vItems);
	void HandleFetchDataComplete (short mPacketID, short mOffset, byte Data[], int iCount);
	void HandleChangeGwAdmin (short mPacketID);
	void HandleGwWifiState (short mPacketID, byte bGwId, byte bState);
	void HandleGetGwWip (short mPacketID, PacketHeader pPacket[]);
	/**
	 * Identical to LockResultListener.HandleReadGwBind; the ChipSummary array arrives with an int
	 * and a share code.
	 */
	void HandleReadGwBind (short mPacketID, int iAkExt, short mShareCode, ChipSummary pChip[]);
	void HandleShareCode (short mPacketID, int iAkExt);
	void HandleGetGwLicCode (short mPacketID, int iStatus, short mParaId);
}
