/*
 * Listener for channel operations, command state and data updates. Its methods have the same
 * signatures as methods in LockResultListener and UserListener, so one class can implement all of
 * these interfaces with a single method for each shared signature.
 */
package com.calmelin.communicator.helper;

import com.calmelin.communicator.parameters.McmdItem;

import java.util.ArrayList;

public interface DeviceOpListener {
	/**
	 * The McmdItem list holds the decoded items, and the int carries the operation value.
	 */
	void HandleChOperate (short mPacketID, int iChOp, ArrayList<McmdItem> vItems);
	void HandleMcmdState (byte bAvId, ArrayList<McmdItem> vItems);
	void HandleNvDataDn (short mPacketID, int iNvData, ArrayList<McmdItem> vItems);
	void HandleNvDataUp (ArrayList<McmdItem> vItems);
	void HandleLockOperation (short mPacketID, byte SubId);
}
