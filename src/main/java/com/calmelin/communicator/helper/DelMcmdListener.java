/*
 * Single-method callback that receives a packet id and a status byte.
 */
package com.calmelin.communicator.helper;

public interface DelMcmdListener {
	void HandleDelMcmdResult (short mPacketID, byte bStatus);
}
