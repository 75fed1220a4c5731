/*
 * Listener for lock reads and edits, warning records, sensor states and channel or data updates.
 * Its read handlers share one shape (packet id, status, short total, byte count, then the record
 * array), and the count is passed separately from the array. Several methods share exact
 * signatures with DeviceOpListener, UserListener and GwListener, so one class can serve all of
 * these with one method per shared signature.
 */
package com.calmelin.communicator.helper;

import com.calmelin.communicator.packet.AuthBlock;
import com.calmelin.communicator.packet.CardUser;
import com.calmelin.communicator.packet.ChipSummary;
import com.calmelin.communicator.packet.FingerRecord;
import com.calmelin.communicator.packet.LockRecRecord;
import com.calmelin.communicator.packet.StatusRecord;
import com.calmelin.communicator.packet.UserRecord;
import com.calmelin.communicator.parameters.McmdItem;

import java.util.ArrayList;

public interface LockResultListener {
	/**
	 * Read handlers for finger, card, app, password and record data all pass the total as a short
	 * and the count in this reply as a byte.
	 */
	void HandleLockRdFinger (short mPacketID, byte bStatus, short mTotal, byte nCount, FingerRecord pFinger[]);
	void HandleLockRdCard (short mPacketID, byte bStatus, short mTotal, byte nCount, CardUser pCard[]);
	void HandleLockRdApp (short mPacketID, byte bStatus, short mTotal, byte nCount, AuthBlock pApp[]);
	void HandleLockRdPw (short mPacketID, byte bStatus, short mTotal, byte nCount, UserRecord pPw[]);
	void HandleLockRdRec (short mPacketID, byte bStatus, short mTotal, byte nCount, LockRecRecord pRec[]);
	void HandleLockEditFinger (short mPacketID, byte bStatus);
	void HandleLockEditCard (short mPacketID, byte bStatus);
	void HandleLockEditApp (short mPacketID, byte bStatus);
	/**
	 * Unlike the other edit handlers, this one also returns a short id and the edited UserRecord.
	 */
	void HandleLockEditPw (short mPacketID, byte bStatus, short mId, UserRecord pPw);
	void HandleLockEditAdmPw (short mPacketID);
	/**
	 * The add-by-gateway results lead with status and a sub id and carry no packet id.
	 */
	void HandleLockAddFingerGwResult (byte bStatus, byte SubId, FingerRecord pRec);
	void HandleLockAddCardGwResult (byte bStatus, byte SubId, CardUser pCard);
	void HandleReadWarnRecResult (short mPacketID, byte bStatus, int iCount, short mRecId, StatusRecord pRec[]);
	void HandleChOperate (short mPacketID, int iChOp, ArrayList<McmdItem> vItems);
	void HandleNvDataDn (short mPacketID, int iNvData, ArrayList<McmdItem> vItems);
	void HandleNvDataUp (ArrayList<McmdItem> vItems);
	void HandleLockOperation (short mPacketID, byte SubId);
	/**
	 * Shares its name with DeviceResultListener.HandleEditGwResult but omits the GwCp, making the
	 * two distinct overloads.
	 */
	void HandleEditGwResult (short mPacketID, byte bStatus);
	/**
	 * Sensor states arrive as an int array plus a long event count.
	 */
	void HandleReadSensorStates (short mPacketID, int iStatus[], long iEventCount);
	void HandleNvDataRd (short mPacketID, ArrayList<McmdItem> vItems);
	void HandleReadGwBind (short mPacketID, int iAkExt, short mShareCode, ChipSummary pChip[]);
}
