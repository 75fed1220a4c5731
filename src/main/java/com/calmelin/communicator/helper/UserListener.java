/*
 * Listener for account actions (registration, login, logout, password reset) and alias edits, plus
 * the data-version, fetch, gateway-state and channel updates that other listeners also declare.
 * Methods with matching signatures in GwListener, DeviceOpListener and LockResultListener collapse
 * into one implementation when a class implements these interfaces together.
 */
package com.calmelin.communicator.helper;

import com.calmelin.communicator.packet.Identifier;
import com.calmelin.communicator.packet.PacketHeader;
import com.calmelin.communicator.packet.Token;
import com.calmelin.communicator.parameters.McmdItem;
import com.calmelin.communicator.parameters.DataVersionItem;

import java.util.ArrayList;

public interface UserListener {
	void HandleCancellationResult (short mPacketID);
	void HandleUserRegisterResult (short mPacketID);
	/**
	 * The only handler here that passes both a sub id byte and an int status.
	 */
	void HandleGetCheckCodeResult (short mPacketID, byte SubId, int iStatus);
	void HandlePasswordResetResult (short mPacketID);
	/**
	 * Takes no arguments at all, so it carries neither a packet id nor a status.
	 */
	void HandleUpdatePass ();
	/**
	 * Carries the sound as a String, along with an int, a short operation and a byte mute flag.
	 */
	void HandleAlarmSound (int iNvData, short mOperation, byte bMute, String Sound);
	void HandleLoginResult (short mPacketID, boolean bResult);
	void HandleLogoutResult (short mPacketID);
	void HandleEditUserInfo (short mPacketID);
	void HandleEditAliNv (short mPacketID, byte bStatus);
	/**
	 * The Identifier array comes with a byte count that is passed apart from the array length.
	 */
	void HandleEditAliNvRd (short mPacketID, byte SubId, byte bStatus, byte nCount, Identifier Aliid[]);
	void HandleEditAliId (short mPacketID, byte SubId, byte bStatus);
	void HandleEditAliIdRd (short mPacketID, byte SubId, byte Aliid, Token Alitoken[]);
	void HandleDataVersion (short mPacketID, ArrayList<DataVersionItem> vItems);
	void HandleFetchDataComplete (short mPacketID, short mOffset, byte Data[], int iCount);
	void HandleLockOperation (short mPacketID, byte SubId);
	void HandleGwStateUpdate (int iStatus, byte bOnline, boolean bLocal);
	void HandleChOperate (short mPacketID, int iChOp, ArrayList<McmdItem> vItems);
	void HandleNvDataDn (short mPacketID, int iNvData, ArrayList<McmdItem> vItems);
	void HandleNvDataUp (ArrayList<McmdItem> vItems);
	/**
	 * Same signature as DeviceOpListener.HandleMcmdState, keyed by a byte id rather than a packet
	 * id.
	 */
	void HandleMcmdState (byte bAvId, ArrayList<McmdItem> vItems);
	void HandleNvDataRd (short mPacketID, ArrayList<McmdItem> vItems);
	void HandleGetGwWip (short mPacketID, PacketHeader pPacket[]);
}
